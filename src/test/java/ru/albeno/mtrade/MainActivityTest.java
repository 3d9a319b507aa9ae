/*
 * Starts MainActivity under Robolectric and finds its views by visible text. It checks the main
 * buttons and the hidden update banner, and that the Instruction and Settings buttons each open a
 * sheet that closes from its own button.
 */
package ru.albeno.mtrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Depth-first search for the first TextView whose text contains the given part; a Button is a
     * TextView, so buttons match too, and null comes back when nothing does.
     */
    static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void mainScreenShowsButtonsAndHiddenBanner() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View content = activity.findViewById(android.R.id.content);
        // Each label must lead to a Button, not a plain TextView, and the label is used as the
        // failure message.
        for (String name : new String[] {"Запросить всё", "Получить ответ", "Отправить изменения", "Настройки", "Инструкция"})
            assertTrue(name, find(content, name) instanceof Button);
        // The banner is found by its tag and starts hidden as GONE.
        View banner = content.findViewWithTag("evi_update_banner");
        assertTrue(banner instanceof TextView);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void instructionOpensSheetWithText() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        find(activity.findViewById(android.R.id.content), "Инструкция").performClick();
        // Running the posted main-thread work first lets the sheet be shown before the latest
        // dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertNotNull(find(sheet.getWindow().getDecorView(), EviUpdates.INSTRUCTION));
        find(sheet.getWindow().getDecorView(), "Понятно").performClick();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void settingsSheetOpensUpdateScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        find(activity.findViewById(android.R.id.content), "Настройки").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The window has bottom gravity, so the sheet sits at the foot of the screen.
        assertEquals(Gravity.BOTTOM, sheet.getWindow().getAttributes().gravity);
        find(sheet.getWindow().getDecorView(), "Проверить обновления").performClick();
        assertFalse(sheet.isShowing());
        // One tap both closes the sheet and starts the update screen.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EviUpdateActivity.class.getName(), started.getComponent().getClassName());
    }
}
