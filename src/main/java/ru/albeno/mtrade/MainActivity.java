/*
 * Starts the app by loading the stored load versions into db and building the exchange on that
 * same db, so Exchange must be created after loadVersions. It then wires the buttons to the
 * exchange and to the update helpers. The order list is rebuilt in onResume and after each
 * receive, and each row opens the order screen for its _id.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The launcher: the exchange buttons, the settings sheet, the exchange instruction and the update
 * banner.
 */
public class MainActivity extends Activity {

    MyDatabase db;
    Exchange exchange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The app's MyDatabase: the versions the importers stored, so that loads stay incremental.
        db = new MyDatabase();
        db.loadVersions(getContentResolver());
        // Any failure while reading the installed version is ignored, and config.mtradeVersion
        // keeps its earlier value.
        try { AppState.getInstance().config.mtradeVersion = EviUpdates.installed(this); } catch (Exception ignored) {}
        exchange = new Exchange(this, db);
        findViewById(R.id.button_request_all).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { status(exchange.request()); }
        });
        findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { status(exchange.send()); }
        });
        findViewById(R.id.button_receive).setOnClickListener(new View.OnClickListener() {
            // Receiving may add or replace orders, so the list is rebuilt after the status text is
            // set. Request and send leave it as is.
            @Override public void onClick(View v) { status(exchange.receive()); showOrders(); }
        });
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
        Exchange.addSettings(this, root);
        dialog.setContentView(root);
        // Both settings sections go into one vertical layout, the update ones first. The style is
        // applied before show so the dialog opens already styled.
        EviDialogStyle.apply(this, 15, dialog);
        dialog.show();
    }

    void status(String text) {
        ((TextView) findViewById(R.id.exchange_status)).setText(text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showOrders();
    }

    /**
     * Lists the stored orders, newest first, one row each: number, date and client as stored.
     * Editing backups are left out. Tapping a row opens the order screen.
     */
    void showOrders() {
        LinearLayout list = findViewById(R.id.orders);
        // Cleared first, because this runs on every resume and after each receive; otherwise the
        // rows would pile up.
        list.removeAllViews();
        Cursor c = getContentResolver().query(MTradeContentProvider.ORDERS_CONTENT_URI,
                new String[] {"_id", "numdoc", "datedoc", "client_id"}, "editing_backup=0", null, "datedoc desc");
        while (c.moveToNext()) {
            // Copied into a final local so that each row's listener opens its own order after the
            // cursor has moved on.
            final long id = c.getLong(0);
            String date = c.getString(2);
            // A 14-character value takes the date-and-time form, "20240131093005" giving
            // "31.01.2024 09:30:05". Any other value goes to formatDate, which converts 8
            // characters and returns anything else unchanged.
            date = date != null && date.length() == 14 ? FormatUtils.formatDateTime(date) : FormatUtils.formatDate(date);
            TextView row = new TextView(this);
            row.setPadding(24, 16, 24, 16);
            row.setText("№ " + c.getString(1) + " от " + date + ", " + c.getString(3));
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, OrderActivity.class).putExtra(OrderActivity.ORDER_ID, id));
                }
            });
            list.addView(row);
        }
        // Closed once every row is built, since the rows keep only copied values.
        c.close();
    }
}
