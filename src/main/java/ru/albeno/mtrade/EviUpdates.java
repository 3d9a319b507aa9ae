/*
 * Runs the in-app update check and provides the shared styling helpers for its screens. auto()
 * first shows a banner from the cached update manifest. At most every six hours it also starts an
 * UpdateCheck thread, which fetches the manifest through connect(), parses it into a Release and
 * posts the banner back on the UI thread. The static checking flag keeps a second thread from
 * starting while one runs, and that thread clears it. Both the manifest endpoint and the APK link
 * must pass validateUrl before use, and verify() checks a downloaded APK against a Release by
 * size, SHA-256, package, version and signing certificates.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;

public final class EviUpdates {
    static final String ENDPOINT = "https://updates.example/update.json";
    /**
     * Upper bound on the advertised APK size, 100 MiB = 104,857,600 bytes, enforced when a Release
     * is parsed.
     */
    static final long MAX_APK = 100L * 1024L * 1024L;
    /**
     * Body text of the exchange instruction dialog shown by instruction().
     */
    static final String INSTRUCTION = "Для начала работы нажмите кнопку «Запросить всё» и подождите 15–20 минут. Именно столько времени сервер обрабатывает файл обмена. По истечении этого времени нажмите «Получить ответ».\n\n" +
            "Если программа сообщает «Данных к получению нет», подождите ещё немного и снова нажмите «Получить ответ». Повторяйте это действие до тех пор, пока данные не появятся.\n\n" +
            "Обратите внимание: повторное нажатие кнопки «Запросить всё» перезапишет файл обмена на сервере, и процедуру придётся начинать заново.\n\n" +
            "Кнопку «Отправить изменения» используйте только при отправке заказов.";

    public static void open(Activity activity) {
        // Any failure to start the update screen is reported with a toast instead of propagating
        // to the caller.
        try { activity.startActivity(new Intent(activity, EviUpdateActivity.class)); }
        catch (Exception ignored) { Toast.makeText(activity, "Не удалось открыть проверку обновлений", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Converts dp to pixels, rounding to nearest: with density 1.5, 13 dp gives 19.5 + 0.5 = 20
     * px.
     */
    public static int dp(Context c, int v) { return (int) (v * c.getResources().getDisplayMetrics().density + .5f); }

    public static int color(Context c, String name, int fallback) {
        TypedValue value = new TypedValue();
        // The attribute is looked up by name at run time, so a theme that lacks it yields id 0 and
        // the fallback colour.
        int id = c.getResources().getIdentifier(name, "attr", c.getPackageName());
        if (id != 0 && c.getTheme().resolveAttribute(id, value, true)) {
            // A reference to a colour resource is loaded from resources, while an inline colour
            // value is already held in data.
            return value.resourceId != 0 ? c.getResources().getColor(value.resourceId) : value.data;
        }
        return fallback;
    }

    /**
     * Gives a text view the shared card look: 16sp primary text, padding and a rounded
     * surface-coloured background.
     */
    public static void style(TextView view) {
        Context c = view.getContext();
        view.setTextSize(16);
        view.setTextColor(color(c, "mtPrimaryText", 0xffe5edf9));
        view.setPadding(dp(c, 16), dp(c, 13), dp(c, 16), dp(c, 13));
        view.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color(c, "mtSurface", 0xff19283f));
        bg.setCornerRadius(dp(c, 14));
        view.setBackground(bg);
    }

    /**
     * Adds an update-check row to a settings layout; tapping it dismisses the given dialog before
     * opening the update screen.
     */
    public static void addSettings(final Activity a, LinearLayout root, final Dialog d) {
        TextView update = new TextView(a);
        update.setText("↓  Проверить обновления");
        style(update);
        update.setMinimumHeight(dp(a, 56));
        update.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { d.dismiss(); open(a); }
        });
        root.addView(update);
    }

    /**
     * Shows the exchange instructions as a bottom sheet with a title, a scrollable body and a
     * close button.
     */
    public static void instruction(Activity a) {
        final Dialog dialog = new Dialog(a);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(a, 22), dp(a, 20), dp(a, 22), dp(a, 20));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color(a, "mtSurface", 0xff19283f));
        bg.setCornerRadius(dp(a, 24));
        root.setBackground(bg);

        TextView title = new TextView(a);
        title.setText("Инструкция по обмену");
        title.setTextSize(22);
        title.setTextColor(color(a, "mtPrimaryText", 0xffe5edf9));
        root.addView(title);

        android.widget.ScrollView scroll = new android.widget.ScrollView(a);
        TextView body = new TextView(a);
        body.setText(INSTRUCTION);
        body.setTextSize(16);
        body.setLineSpacing(dp(a, 4), 1f);
        body.setTextColor(color(a, "mtPrimaryText", 0xffe5edf9));
        body.setPadding(0, dp(a, 18), 0, dp(a, 18));
        scroll.addView(body);
        // Height 0 with weight 1 lets the scroll view take the height left by the title and
        // button, so long text scrolls instead of pushing the button off screen.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        TextView ok = new TextView(a);
        ok.setText("Понятно");
        style(ok);
        ok.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dialog.dismiss(); } });
        root.addView(ok);

        dialog.setContentView(root);
        // A transparent window background leaves only the rounded root background visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        // The animation style is optional and looked up by name; when it is absent, the default
        // window animation stays.
        int id = a.getResources().getIdentifier("EviSheetAnimation", "style", a.getPackageName());
        if (id != 0) dialog.getWindow().setWindowAnimations(id);
        dialog.show();
        // The window is sized after show() to full width and 82% of screen height, e.g. 1640 px on
        // a 2000 px tall display.
        dialog.getWindow().setLayout(-1, (int) (a.getResources().getDisplayMetrics().heightPixels * 0.82));
    }

    static int installed(Context c) throws Exception {
        // versionCode of the running app, the baseline an update must exceed.
        return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
    }

    /**
     * Accepts only https on host updates.example (any case) with the default or an explicit 443
     * port, no user info and no fragment; anything else throws, as does a malformed URL in the
     * constructor.
     */
    static void validateUrl(String value) throws Exception {
        URL url = new URL(value);
        if (!"https".equals(url.getProtocol()) || !"updates.example".equalsIgnoreCase(url.getHost())
                || (url.getPort() != -1 && url.getPort() != 443)
                || url.getUserInfo() != null || url.getRef() != null)
            throw new IOException("Загрузка разрешена только по HTTPS с updates.example");
    }

    /**
     * Opens a validated connection and returns it only after a 200 response; the caller then owns
     * it and must disconnect it.
     */
    static HttpURLConnection connect(String value) throws Exception {
        validateUrl(value);
        HttpURLConnection http = (HttpURLConnection) new URL(value).openConnection();
        http.setConnectTimeout(15000);
        http.setReadTimeout(20000);
        http.setUseCaches(false);
        // Redirects are not followed, so a 3xx response fails the 200 check below instead of
        // reaching a host that was never validated.
        http.setInstanceFollowRedirects(false);
        // Asks for an uncompressed body so the bytes read are the stored file itself.
        http.setRequestProperty("Accept-Encoding", "identity");
        http.setRequestProperty("User-Agent", "EviTrade-Update/403");
        int code = http.getResponseCode();
        // The connection is closed here because a failed call hands nothing back for the caller to
        // disconnect.
        if (code != 200) { http.disconnect(); throw new IOException("Сервер обновлений: HTTP " + code); }
        return http;
    }

    /**
     * Downloads the manifest as UTF-8 text, closing the stream and the connection whether the read
     * succeeds or throws.
     */
    static String manifest() throws Exception {
        HttpURLConnection http = connect(ENDPOINT);
        try {
            InputStream in = http.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] data = new byte[4096];
                for (int n; (n = in.read(data)) != -1; ) {
                    // The size is checked before writing, so the buffer never holds more than
                    // 65,536 bytes, and a larger manifest aborts the read.
                    if (out.size() + n > 64 * 1024) throw new IOException("Файл версии слишком большой");
                    out.write(data, 0, n);
                }
                return out.toString("UTF-8");
            } finally { in.close(); }
        } finally { http.disconnect(); }
    }

    /**
     * Parsed manifest entry; the constructor throws on the first bad field, so a constructed
     * Release has every checked field within its rules.
     */
    static class Release {
        int code; String name, url, hash, notes; long size;
        Release(String raw) throws Exception {
            JSONObject o = new JSONObject(raw);
            if (!"ru.albeno.mtrade".equals(o.getString("packageName"))) throw new IOException("Неверное приложение в update.json");
            // Read as a long and range-checked so a value above Integer.MAX_VALUE is rejected
            // rather than wrapping on the int cast.
            long c = o.getLong("versionCode"); if (c < 1 || c > Integer.MAX_VALUE) throw new IOException("Неверная версия");
            code = (int) c; name = o.getString("versionName"); url = o.getString("apkUrl"); validateUrl(url);
            // Lower-casing first lets an upper-case digest pass and makes the later comparison
            // with the lower-case output of hex() exact.
            hash = o.getString("sha256").toLowerCase(Locale.US); if (!hash.matches("[0-9a-f]{64}")) throw new IOException("В update.json нет корректной контрольной суммы");
            size = o.getLong("sizeBytes"); if (size < 1 || size > MAX_APK) throw new IOException("Недопустимый размер APK");
            // Release notes are optional and are cut to 4000 characters.
            notes = o.optString("releaseNotes", ""); if (notes.length() > 4000) notes = notes.substring(0, 4000);
        }
    }

    /**
     * Touches views, so it must run on the UI thread; it does nothing if the activity is
     * finishing, has no content view, or lacks a TextView tagged evi_update_banner.
     */
    static void banner(final Activity a, final Release r) {
        if (a.isFinishing() || a.findViewById(android.R.id.content) == null) return;
        View banner = a.findViewById(android.R.id.content).findViewWithTag("evi_update_banner");
        if (banner instanceof TextView) {
            ((TextView) banner).setText("↓ Доступно обновление · сборка " + r.code);
            banner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True while an UpdateCheck thread runs; it is set here before the thread starts and cleared
     * in that thread's finally block.
     */
    static volatile boolean checking;
    public static void auto(final Activity a) {
        try {
            final SharedPreferences p = a.getSharedPreferences("evi_updates", Context.MODE_PRIVATE);
            String cached = p.getString("manifest", "");
            // A cached manifest shows the banner at once without network access; a corrupt cache
            // or a lookup failure is ignored.
            if (!cached.isEmpty()) try { Release cachedRelease = new Release(cached); if (cachedRelease.code > installed(a)) banner(a, cachedRelease); } catch (Exception ignored) {}
            long age = System.currentTimeMillis() - p.getLong("last_check", 0);
            // Checks at most once per six hours (21,600,000 ms); a negative age, caused by the
            // clock moving back, forces a check.
            if (checking || age >= 0 && age < 6 * 60 * 60 * 1000L) return;
            checking = true;
            // The thread gets the application context and a weak reference, so it does not keep
            // the activity alive.
            final android.content.Context app = a.getApplicationContext();
            final WeakReference<Activity> ref = new WeakReference<Activity>(a);
            new Thread(new UpdateCheck(app, p, ref), "EviTrade-update-check").start();
        } catch (Exception e) { checking = false; }
    }

    /**
     * Masking with 0xff avoids sign extension, so byte -1 prints as "ff" and every byte gives
     * exactly two lower-case digits.
     */
    static String hex(byte[] data) { StringBuilder s = new StringBuilder(); for (byte b : data) s.append(String.format(Locale.US, "%02x", b & 0xff)); return s.toString(); }
    /**
     * Fixed download target inside the app cache directory.
     */
    static File apk(Context c) { return new File(new File(c.getCacheDir(), "updates"), "EviTrade-update.apk"); }

    /**
     * Throws unless the file matches the Release and may replace the running app; the cheap size
     * check runs before the whole file is hashed.
     */
    static void verify(Context c, File file, Release r) throws Exception {
        if (file.length() != r.size) throw new IOException("Размер APK не совпадает");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream in = new FileInputStream(file);
        try { byte[] buffer = new byte[16384]; for (int n; (n = in.read(buffer)) != -1; ) digest.update(buffer, 0, n); }
        finally { in.close(); }
        if (!hex(digest.digest()).equals(r.hash)) throw new IOException("Контрольная сумма APK не совпадает");
        PackageManager pm = c.getPackageManager();
        // Archive info is null when the file is not a readable package, and the next check rejects
        // that case.
        PackageInfo update = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo current = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
        // The APK must carry this package name and exactly the manifest's versionCode, and that
        // code must be higher than the installed one.
        if (update == null || !c.getPackageName().equals(update.packageName) || update.versionCode != r.code || update.versionCode <= current.versionCode)
            throw new IOException("APK не подходит для обновления");
        // The two sets of signing certificates must be equal; a missing or empty set for the
        // installed app also fails.
        if (current.signatures == null || current.signatures.length == 0 || update.signatures == null ||
                !new HashSet<Signature>(Arrays.asList(current.signatures)).equals(new HashSet<Signature>(Arrays.asList(update.signatures))))
            throw new IOException("APK подписан другим ключом");
    }

}
