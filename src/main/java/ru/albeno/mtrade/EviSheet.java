/*
 * Static helpers for the bottom sheets that pass colour and dp lookups straight to EviUpdates, and
 * look up resource ids by name in this app's own package.
 */
package ru.albeno.mtrade;

import android.content.Context;

/**
 * Sizes, colours and resources for the bottom sheets. Colour and size come from EviUpdates, so the
 * sheets and the update UI share one implementation.
 */
public final class EviSheet {
    public static int color(Context c, String name, int fallback) { return EviUpdates.color(c, name, fallback); }

    public static int dp(Context c, int v) { return EviUpdates.dp(c, v); }

    /** The id of a resource of this package by name and type, or 0 when there is none. */
    public static int res(Context c, String name, String type) { return c.getResources().getIdentifier(name, type, c.getPackageName()); }
}
