/*
 * Opens one stored order by its _id from the intent and shows its lines in an expandable list, or
 * closes when loadOrder finds no order.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ExpandableListView;

/**
 * The order screen: the lines of one stored order, each with its sales history to the order's
 * client as children (OrderLinesAdapter).
 */
public class OrderActivity extends Activity {

    // the order's _id in the orders table
    static final String ORDER_ID = "order_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This record is the single instance held by AppState. loadOrder fills it in place, so the
        // loaded order remains there after this screen closes.
        MyDatabase.OrderRecord order = AppState.getInstance().orderState.order;
        // loadOrder leaves the record untouched when the order is gone, so there is nothing to show
        if (!DataExchange.loadOrder(getContentResolver(), order, getIntent().getLongExtra(ORDER_ID, 0))) {
            finish();
            return;
        }
        setTitle("№ " + order.numdoc);
        ExpandableListView list = new ExpandableListView(this);
        list.setAdapter(new OrderLinesAdapter(this, Color.BLACK));
        setContentView(list);
    }
}
