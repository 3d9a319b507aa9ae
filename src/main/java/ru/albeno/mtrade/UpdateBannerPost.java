/*
 * Runnable posted to the UI thread that shows the update banner if the activity still exists.
 */
package ru.albeno.mtrade;

import android.app.Activity;

import java.lang.ref.WeakReference;

class UpdateBannerPost implements Runnable {
    private final EviUpdates.Release release;
    private final WeakReference ref;
    UpdateBannerPost(EviUpdates.Release r, WeakReference w) { release = r; ref = w; }
    /**
     * The weak reference may be cleared by the time this runs, and a collected activity is
     * skipped.
     */
    @Override public void run() { Activity live = (Activity) ref.get(); if (live != null) EviUpdates.banner(live, release); }
}
