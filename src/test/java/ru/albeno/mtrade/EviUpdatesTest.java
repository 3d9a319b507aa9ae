package ru.albeno.mtrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EviUpdatesTest {
    static final byte[] APK = "stand-in apk".getBytes(StandardCharsets.UTF_8);
    static final Signature KEY = new Signature("0a0b0c"), OTHER = new Signature("0d0e0f");
    static UpdateServer server;

    /**
     * Started in the first test, not in @BeforeClass: Robolectric installs Conscrypt as the first
     * security provider only when a test is set up, and the JVM's default TLS context must be made
     * after that (one made before, JSSE, fails once Conscrypt is in).
     */
    @Before public void serve() throws Exception { if (server == null) server = new UpdateServer(); }
    @AfterClass public static void stop() { server.stop(); }

    /** Waits for the app's worker threads (named EviTrade-…) and runs what they posted to the main thread. */
    static void settle() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("EviTrade-")) try { t.join(30000); } catch (InterruptedException e) { throw new RuntimeException(e); }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("evi_updates", Context.MODE_PRIVATE); }

    static View banner() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        settle();
        return main.findViewById(android.R.id.content).findViewWithTag("evi_update_banner");
    }

    static EviUpdateActivity open() {
        EviUpdateActivity screen = Robolectric.setupActivity(EviUpdateActivity.class);
        settle();
        return screen;
    }

    static String download(EviUpdateActivity screen) {
        screen.download.performClick();
        settle();
        return screen.status.getText().toString();
    }

    /**
     * Robolectric reads no package or signatures from an archive (getPackageArchiveInfo with
     * GET_SIGNATURES gives null), so the shadow gives them for the download's path; the installed
     * app is signed with KEY.
     */
    static void archive(String pkg, int code, Signature key) {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {KEY};
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = code;
        info.signatures = new Signature[] {key};
        shadowOf(pm).setPackageArchiveInfo(EviUpdates.apk(app).getAbsolutePath(), info);
    }

    @Test
    public void bannerShowsNewerBuildAndOpensUpdateScreen() throws Exception {
        server.offer(2, APK);
        View banner = banner();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertNotNull(MainActivityTest.find(banner, "Доступно обновление · сборка 2"));
        assertEquals(server.manifest, prefs().getString("manifest", ""));
        banner.performClick();
        assertEquals(EviUpdateActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bannerStaysHiddenForInstalledBuild() throws Exception {
        server.offer(1, APK);
        assertEquals(View.GONE, banner().getVisibility());
        assertEquals(1, server.requests);
    }

    @Test
    public void cachedManifestShowsBannerWithoutNetworkWithinSixHours() throws Exception {
        server.offer(1, APK);
        prefs().edit().putString("manifest", UpdateServer.manifest(2, APK).toString()).putLong("last_check", System.currentTimeMillis()).commit();
        assertEquals(View.VISIBLE, banner().getVisibility());
        assertEquals(0, server.requests);
    }

    @Test
    public void updateScreenDownloadsVerifiesAndHandsOverToInstaller() throws Exception {
        server.offer(2, APK);
        EviUpdateActivity screen = open();
        assertEquals("Установлена сборка 1", screen.build.getText().toString());
        assertEquals("Доступна сборка 2 (2.0)\n\nСборка 2 для проверки обновления", screen.offer.getText().toString());
        archive("ru.albeno.mtrade", 2, KEY);
        assertEquals("APK проверен. Подтвердите установку", download(screen));
        assertArrayEquals(APK, Files.readAllBytes(EviUpdates.apk(screen).toPath()));
        assertEquals(1, screen.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void updateScreenSaysInstalledBuildIsCurrent() throws Exception {
        server.offer(1, APK);
        EviUpdateActivity screen = open();
        assertEquals("Установлена последняя сборка", screen.status.getText().toString());
        assertEquals(View.GONE, screen.download.getVisibility());
    }

    @Test
    public void updateScreenShowsServerFailure() throws Exception {
        server.offer(2, APK).manifest = "";
        assertEquals("Ошибка: Сервер обновлений: HTTP 404", open().status.getText().toString());
    }

    @Test
    public void downloadStopsAtEachFailingVerificationRule() throws Exception {
        Object[][] cases = {
                {"sizeBytes", APK.length - 1, "ru.albeno.mtrade", 2, KEY, "APK больше, чем указано в update.json"},
                {"sizeBytes", APK.length + 1, "ru.albeno.mtrade", 2, KEY, "Размер APK не совпадает"},
                {"sha256", EviUpdates.hex(new byte[32]), "ru.albeno.mtrade", 2, KEY, "Контрольная сумма APK не совпадает"},
                {null, null, "ru.albeno.other", 2, KEY, "APK не подходит для обновления"},
                {null, null, "ru.albeno.mtrade", 3, KEY, "APK не подходит для обновления"},
                {null, null, "ru.albeno.mtrade", 2, OTHER, "APK подписан другим ключом"},
        };
        for (Object[] c : cases) {
            if (c[0] != null) server.offer(2, APK).manifest = UpdateServer.manifest(2, APK).put((String) c[0], c[1]).toString();
            else server.offer(2, APK);
            archive((String) c[2], (Integer) c[3], (Signature) c[4]);
            EviUpdateActivity screen = open();
            assertEquals(c[0] + " " + c[1] + " " + c[2] + " " + c[3], "Ошибка: " + c[5], download(screen));
            assertFalse(EviUpdates.apk(screen).exists());
        }
    }

    @Test
    public void releaseRejectsEachBadField() throws Exception {
        Object[][] bad = {
                {"packageName", "ru.albeno.other", "Неверное приложение в update.json"},
                {"versionCode", 0, "Неверная версия"},
                {"versionCode", 1L + Integer.MAX_VALUE, "Неверная версия"},
                {"versionName", null, "No value for versionName"},
                {"apkUrl", "http://updates.example/EviTrade.apk", "Загрузка разрешена только по HTTPS с updates.example"},
                {"sha256", "abc", "В update.json нет корректной контрольной суммы"},
                {"sizeBytes", 0, "Недопустимый размер APK"},
                {"sizeBytes", EviUpdates.MAX_APK + 1, "Недопустимый размер APK"},
        };
        for (Object[] b : bad) {
            try { new EviUpdates.Release(UpdateServer.manifest(2, APK).put((String) b[0], b[1]).toString()); fail(b[0] + "=" + b[1]); }
            catch (Exception e) { assertEquals(b[2], e.getMessage()); }
        }
        JSONObject upper = UpdateServer.manifest(2, APK);
        assertEquals(upper.getString("sha256"), new EviUpdates.Release(upper.put("sha256", upper.getString("sha256").toUpperCase()).toString()).hash);
    }

    @Test
    public void validateUrlRefusesAllButHttpsToUpdatesExample() throws Exception {
        for (String url : new String[] {"http://updates.example/a.apk", "ftp://updates.example/a.apk", "https://evil.example/a.apk",
                "https://updates.example.evil/a.apk", "https://updates.example:8443/a.apk", "https://user@updates.example/a.apk", "https://updates.example/a.apk#x"})
            try { EviUpdates.validateUrl(url); fail(url); }
            catch (IOException e) { assertEquals(url, "Загрузка разрешена только по HTTPS с updates.example", e.getMessage()); }
        EviUpdates.validateUrl("https://UPDATES.example:443/a.apk");
    }
}
