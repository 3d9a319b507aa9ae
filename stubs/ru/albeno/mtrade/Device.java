/*
 * Stand-in for the device and the user's hand (the app's host here is Robolectric): it launches the
 * launcher activity, taps the buttons named in -Dtaps (comma-separated, in order), starts each
 * activity the app asks for, and prints what the screen then shows: the texts of the visible views,
 * open dialogs, the last toast and started activities. It waits for the app's worker threads before
 * each look. With -Dupdate.apk=FILE it first starts the stand-in update server (UpdateServer) offering
 * FILE as build -Dupdate.version (2 unless given). Last it prints the exchange folder's files (the
 * back office's stand-in; -Dexchange.dir=DIR makes DIR the folder, so answer files put there are
 * read by «Получить ответ»).
 * Run: mvn -q test -Dtest=Device -Dtaps="Инструкция"
 */
package ru.albeno.mtrade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Device {
    Activity screen;

    @Test
    public void start() throws Exception {
        String apk = System.getProperty("update.apk");
        UpdateServer server = apk == null ? null : new UpdateServer().offer(Integer.getInteger("update.version", 2), Files.readAllBytes(Paths.get(apk)));
        try { run(); } finally { if (server != null) server.stop(); }
    }

    void run() throws Exception {
        // -Dexchange.dir=DIR: the exchange folder (the back office's stand-in) is DIR
        if (System.getProperty("exchange.dir") != null)
            RuntimeEnvironment.getApplication().getSharedPreferences(Exchange.PREFS, 0).edit()
                    .putString(Exchange.FOLDER, new File(System.getProperty("exchange.dir")).getAbsolutePath()).commit();
        screen = Robolectric.setupActivity(MainActivity.class);
        EviUpdatesTest.settle();
        String taps = System.getProperty("taps", "");
        for (String name : taps.split(",")) {
            if (name.trim().isEmpty()) continue;
            View target = MainActivityTest.find(top(), name.trim());
            System.out.println("> tap «" + name.trim() + "»" + (target == null ? ": not on the screen" : ""));
            if (target != null) target.performClick();
            settle();
        }
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        File[] files = Exchange.folder(screen).listFiles();
        System.out.println("== exchange folder " + Exchange.folder(screen) + (files == null || files.length == 0 ? ": empty" : ""));
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.length() > 4096) { System.out.println("  " + f.getName() + ", " + f.length() + " bytes"); continue; }
                System.out.println("  " + f.getName() + ":");
                for (String line : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\r?\n")) System.out.println("    " + line);
            }
        }
    }

    View top() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return screen.getWindow().getDecorView();
    }

    void settle() {
        EviUpdatesTest.settle();
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            System.out.println("> started " + next.getComponent().getShortClassName());
            try {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            } catch (ClassNotFoundException e) { System.out.println("> no such activity"); }
            EviUpdatesTest.settle();
        }
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
    }
}
