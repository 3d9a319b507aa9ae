/*
 * Background task that fetches and parses the update manifest, caches it with the check time, and
 * posts the banner when the release is newer than the installed version.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;

class UpdateCheck implements Runnable {
    private final android.content.Context app;
    private final SharedPreferences p;
    private final WeakReference ref;
    UpdateCheck(android.content.Context app, SharedPreferences p, WeakReference ref) { this.app = app; this.p = p; this.ref = ref; }
    @Override public void run() {
        try {
            String raw = EviUpdates.manifest();
            EviUpdates.Release r = new EviUpdates.Release(raw);
            int installed = EviUpdates.installed(app);
            // Cache and timestamp are saved only after the manifest parses, so a failed fetch
            // leaves last_check unchanged and the next auto() call tries again.
            p.edit().putString("manifest", raw).putLong("last_check", System.currentTimeMillis()).apply();
            if (r.code > installed) {
                Activity live = (Activity) ref.get();
                if (live != null) live.runOnUiThread(new UpdateBannerPost(r, ref));
            }
        } catch (Exception ignored) {}
        finally { EviUpdates.checking = false; }
    }
}
