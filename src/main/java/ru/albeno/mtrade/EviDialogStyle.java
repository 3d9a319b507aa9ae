/*
 * Restyles a dialog's window as a rounded, bottom-anchored sheet, but only when style is 15. Any
 * other style, or a dialog without a window, is left as it is.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

public class EviDialogStyle {
    public static void apply(Activity activity, int style, Dialog dialog) {
        if (style != 15) return;
        Window w = dialog.getWindow();
        if (w == null) return;
        GradientDrawable bd = new GradientDrawable();
        // The color is looked up by name through EviSheet, with 0xFF182233 passed as the default
        // argument.
        bd.setColor(EviSheet.color(activity, "mtSurface", 0xFF182233));
        bd.setCornerRadius(EviSheet.dp(activity, 24));
        w.setBackgroundDrawable(bd);
        w.setGravity(Gravity.BOTTOM);
        w.setWindowAnimations(EviSheet.res(activity, "EviSheetAnimation", "style"));
        // The sheet's width is the screen's pixel width less EviSheet.dp(activity, 24), and its
        // height wraps the content.
        int width = activity.getResources().getDisplayMetrics().widthPixels
                - EviSheet.dp(activity, 24);
        w.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
