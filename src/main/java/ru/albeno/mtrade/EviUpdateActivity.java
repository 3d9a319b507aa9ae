/*
 * onCreate builds the views in code and shows the installed build. It then either handles a report
 * from the installer or starts a manifest check on a worker thread. When check finds a newer
 * build, it stores it in release, and show, back on the UI thread, reveals the offer and the
 * button. The button runs the same worker path with install set. That path downloads the file to
 * EviUpdates.apk, passes it to EviUpdates.verify and writes it into a PackageInstaller session.
 * The installer's answer returns to this activity as an INSTALL_STATUS intent.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * The update screen that EviUpdates.open starts: the installed build, the manifest's offer, and a
 * button that downloads, verifies and hands the APK to the system installer. Network and file work
 * runs on a worker thread; its result, or the message of whatever failed, comes back as the status.
 */
public class EviUpdateActivity extends Activity {
    /**
     * Marks intents that come back from the installer; handOver sets it as the action, and
     * installStatus checks for it.
     */
    static final String INSTALL_STATUS = "ru.albeno.mtrade.INSTALL_STATUS";
    TextView build, offer, status;
    Button download;
    /**
     * Volatile because the worker thread writes it in check while the UI thread reads it in show.
     * It stays null until a newer build is found, so until then the offer and button stay hidden.
     */
    volatile EviUpdates.Release release;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(EviUpdates.dp(this, 16), EviUpdates.dp(this, 16), EviUpdates.dp(this, 16), EviUpdates.dp(this, 16));
        build = new TextView(this);
        offer = new TextView(this);
        offer.setVisibility(View.GONE);
        download = new Button(this);
        download.setText("Загрузить и установить");
        download.setVisibility(View.GONE);
        download.setOnClickListener(new View.OnClickListener() {
            // work disables the button before starting, so taps during a download cannot start a
            // second one.
            @Override public void onClick(View v) { work("Загрузка…", true); }
        });
        status = new TextView(this);
        root.addView(build);
        root.addView(offer);
        root.addView(download);
        root.addView(status);
        setContentView(root);
        // Any exception from EviUpdates.installed leaves a generic text instead of stopping the
        // screen.
        try { build.setText("Установлена сборка " + EviUpdates.installed(this)); }
        catch (Exception e) { build.setText("Установленная сборка неизвестна"); }
        // An activity created from the installer's PendingIntent carries INSTALL_STATUS, so no new
        // check is started; any other launch checks at once.
        if (!installStatus(getIntent())) work("Проверка обновлений…", false);
    }

    /**
     * Checks the manifest or, with install, downloads, verifies and installs the offered release,
     * then shows the outcome; a failed download leaves no file behind.
     */
    void work(String busy, final boolean install) {
        status.setText(busy);
        // Only show enables the button again, and only when a release is known. After a failed
        // install the release is still set, so the user can retry.
        download.setEnabled(false);
        new Thread(new Runnable() {
            @Override public void run() {
                String result;
                try { result = install ? install() : check(); }
                catch (Exception e) {
                    // Removes a partly downloaded or rejected APK; a failed check never wrote the
                    // file, and deleting a missing file does nothing.
                    if (install) EviUpdates.apk(EviUpdateActivity.this).delete();
                    // An exception without a message shows its class name, for example "Ошибка:
                    // NullPointerException".
                    result = "Ошибка: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                }
                final String text = result;
                // Views may be touched only on the UI thread, so the result is posted there.
                runOnUiThread(new Runnable() { @Override public void run() { show(text); } });
            }
        }, "EviTrade-update-screen").start();
    }

    String check() throws Exception {
        EviUpdates.Release r = new EviUpdates.Release(EviUpdates.manifest());
        // An equal build code counts as up to date, and release keeps its previous value, which is
        // null on the first check.
        if (r.code <= EviUpdates.installed(this)) return "Установлена последняя сборка";
        release = r;
        // Empty status text, because show displays the offer instead.
        return "";
    }

    void show(String text) {
        status.setText(text);
        EviUpdates.Release r = release;
        if (r == null) return;
        // Release notes are added after a blank line only when there are any.
        offer.setText("Доступна сборка " + r.code + " (" + r.name + ")" + (r.notes.isEmpty() ? "" : "\n\n" + r.notes));
        offer.setVisibility(View.VISIBLE);
        download.setVisibility(View.VISIBLE);
        download.setEnabled(true);
    }

    /** Reading stops past release.size, so the file never holds more than the manifest allows. */
    String install() throws Exception {
        EviUpdates.Release r = release;
        File file = EviUpdates.apk(this);
        // The result of mkdirs is ignored; if the folder cannot be made, FileOutputStream throws
        // and work reports the error.
        file.getParentFile().mkdirs();
        HttpURLConnection http = EviUpdates.connect(r.url);
        try {
            InputStream in = http.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                long total = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // The total is checked before the chunk is written. With a size of 1000 and
                    // chunks of 800 then 400, the second chunk makes 1200, so it is never written,
                    // and work deletes the file.
                    if ((total += n) > r.size) throw new IOException("APK больше, чем указано в update.json");
                    out.write(buffer, 0, n);
                }
            } finally { out.close(); in.close(); }
        } finally { http.disconnect(); }
        // Runs only after the file is complete and closed. If it throws, handOver is skipped and
        // work deletes the file.
        EviUpdates.verify(this, file, r);
        handOver(file);
        // This reports only the hand-over; the installer's own result arrives later through
        // installStatus.
        return "APK проверен. Подтвердите установку";
    }

    /**
     * Writes the file into a PackageInstaller session; the installer reports back to this screen
     * (FLAG_MUTABLE lets it add the status, SINGLE_TOP brings it to onNewIntent).
     */
    void handOver(File file) throws Exception {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(getPackageName());
        // The session id is also used as the PendingIntent request code below.
        int id = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(id);
        try {
            // The declared length is the exact size of the verified file.
            OutputStream out = session.openWrite("EviTrade-update.apk", 0, file.length());
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                // Flushes the written bytes to the session's storage before the streams close and
                // the session is committed.
                session.fsync(out);
            } finally { in.close(); out.close(); }
            Intent back = new Intent(this, EviUpdateActivity.class).setAction(INSTALL_STATUS).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // From API 31 a PendingIntent must state its mutability, so FLAG_MUTABLE is added only
            // there.
            int mutable = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
            session.commit(PendingIntent.getActivity(this, id, back, PendingIntent.FLAG_UPDATE_CURRENT | mutable).getIntentSender());
        } catch (Exception e) { session.abandon(); throw e; }
        finally { session.close(); }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        installStatus(intent);
    }

    /** The installer's report: its confirmation screen is started, a failure is shown. */
    boolean installStatus(Intent intent) {
        if (!INSTALL_STATUS.equals(intent.getAction())) return false;
        // A missing status defaults to STATUS_FAILURE, so an intent without extras is shown as an
        // error.
        int code = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // A success changes nothing here, so the status keeps the text that install returned.
        if (code == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null) startActivity(confirm);
        else if (code != PackageInstaller.STATUS_SUCCESS) status.setText("Ошибка установки: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        // true tells onCreate that the intent was an installer report, so no check is started.
        return true;
    }
}
