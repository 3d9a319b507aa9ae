package ru.albeno.mtrade;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The update screen that EviUpdates.open starts. */
public class EviUpdateActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView status = new TextView(this);
        status.setText("Проверка обновлений");
        setContentView(status);
    }
}
