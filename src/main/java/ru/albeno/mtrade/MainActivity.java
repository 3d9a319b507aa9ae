package ru.albeno.mtrade;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

/**
 * The launcher: the exchange buttons, the settings sheet, the exchange instruction and the update
 * banner.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        findViewById(R.id.update_banner).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { EviUpdates.open(MainActivity.this); }
        });
        findViewById(R.id.button_settings).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { settings(); }
        });
        findViewById(R.id.button_instruction).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { EviUpdates.instruction(MainActivity.this); }
        });
        EviUpdates.auto(this);
    }

    void settings() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        EviUpdates.addSettings(this, root, dialog);
        dialog.setContentView(root);
        EviDialogStyle.apply(this, 15, dialog);
        dialog.show();
    }
}
