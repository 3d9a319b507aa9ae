/*
 * Plays a server answer end to end: files left in the exchange folder are imported by tapping the
 * answer button, and the listed order is opened. OrderActivity then shows the order's lines, each
 * with that line's sales to the same client below it. The second test skips the files and the main
 * screen: it imports sales directly and puts an order into the shared AppState before building the
 * adapter.
 */
package ru.albeno.mtrade;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class OrderScreenTest {

    // An order for client C1 of two lines: N1 in packs of 12 (price 100, discount 5) as requested,
    // N2 by the piece, 3 of the 5 requested.
    static final String ORDERS = "0\r\n7\r\n@@@\r\n" + UUID.randomUUID() + "\r\n1\r\n0\r\nO1\r\n17\r\n20240301\r\nC1\r\n"
            + "\r\n0\r\n0\r\nS1\r\nK1\r\n\r\n0\r\n0\r\n0\r\nA1\r\nP1\r\nT1\r\n\r\n1\r\n0\r\n\r\n\r\n\r\n\r\n"
            + "N1\r\n2\r\n12\r\nуп\r\n100;5\r\n190\r\n"
            + "N2\r\n3;5\r\n1\r\nшт\r\n10\r\n30\r\n";

    // sales: date#number#document#client#curator#point#item#quantity#price
    static final String SALES = "20240110#Р-1#D1#C1#K1#P1#N1#24#95\r\n"
            + "20240205093000#Р-2#D2#C1#K1#P1#N1#12#96\r\n"
            + "20240220#Р-3#D3#C2#K1#P1#N1#60#90\r\n";

    // the answer as the server leaves it in the exchange folder
    static void answer(Context context) throws Exception {
        // This is the folder the import reads from; mkdirs covers a first run where it does not
        // exist yet.
        File dir = Exchange.folder(context);
        dir.mkdirs();
        Files.write(new File(dir, "Nomenclature.xml").toPath(), ("<Nomenclature ver=\"1\">"
                + "<NomenclatureRecord nomenclature_id=\"N1\" isFolder=\"0\" parent_id=\"\" descr=\"Сок яблочный\"/>"
                + "<NomenclatureRecord nomenclature_id=\"N2\" isFolder=\"0\" parent_id=\"\" descr=\"Вода\"/>"
                + "</Nomenclature>").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "importOrders.txt").toPath(), ORDERS.getBytes(StandardCharsets.UTF_8));
        // The header before the sales, 1 and a random UUID, matches the arguments the second test
        // passes to importMovements directly.
        Files.write(new File(dir, "importMovements.txt").toPath(),
                ("1\r\n" + UUID.randomUUID() + "\r\n" + SALES).getBytes(StandardCharsets.UTF_8));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void layout(View v) {
        // ExpandableListView makes row views only when laid out, so without an exact measure and
        // layout getChildCount stays 0; 1600 pixels is tall enough for every row checked.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 1600);
    }

    @Test
    public void tappedOrderShowsLinesAndTheirSalesToTheClient() throws Exception {
        answer(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The import runs from this tap, and the test expects the order list to be filled when the
        // click returns.
        MainActivityTest.find(main.findViewById(android.R.id.content), "Получить ответ").performClick();
        MainActivityTest.find(main.findViewById(R.id.orders), "№ 17 от 01.03.2024, C1").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The intent started by the tap carries which order to open; setup takes the screen
        // through create, start and resume.
        OrderActivity screen = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        ExpandableListView list = (ExpandableListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        layout(list);
        assertEquals(2, list.getChildCount());

        View juice = list.getChildAt(0);
        assertEquals("Сок яблочный", text(juice, R.id.textViewOrderLineNomenclature));
        // N1 is 2 packs at 100 less 5 percent, so 200 less 10 gives 190; the full requested
        // quantity gets a transparent background.
        assertEquals("5.000%", text(juice, R.id.textViewOrderLineDiscount));
        assertEquals("190.000", text(juice, R.id.textViewOrderLineSum));
        assertEquals("2.000 уп", text(juice, R.id.textViewOrderDate));
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) juice.findViewById(R.id.textViewOrderDate).getBackground()).getColor());

        View water = list.getChildAt(1);
        assertEquals("Вода", text(water, R.id.textViewOrderLineNomenclature));
        // N2 has no discount, so its discount field is GONE; 3 of the 5 requested at 10 gives 30,
        // and the shortfall shows as "of 5.000" on red.
        assertEquals(View.GONE, water.findViewById(R.id.textViewOrderLineDiscount).getVisibility());
        assertEquals("30.000", text(water, R.id.textViewOrderLineSum));
        assertEquals("3.000 шт из 5.000", text(water, R.id.textViewOrderDate));
        assertEquals(Color.RED, ((ColorDrawable) water.findViewById(R.id.textViewOrderDate).getBackground()).getColor());

        // the sales of N1 to C1, newest first, in packs of 12; the sale to C2 is not shown
        list.expandGroup(0);
        layout(list);
        // Expanding N1 puts its two sales to C1 between the two groups, making four rows.
        assertEquals(4, list.getChildCount());
        assertEquals("Р-2; 05.02.2024 09:30:00", text(list.getChildAt(1), R.id.textViewOrderSalesLineNomenclature));
        // Sale quantities are divided by the coefficient 12, so 12 pieces show as 1 pack and 24 as
        // 2.
        assertEquals("1.000уп", text(list.getChildAt(1), R.id.textViewOrderSalesLineQuantity));
        assertEquals("96.000", text(list.getChildAt(1), R.id.textViewOrderSalesLineSum));
        assertEquals("Р-1; 10.01.2024", text(list.getChildAt(2), R.id.textViewOrderSalesLineNomenclature));
        assertEquals("2.000уп", text(list.getChildAt(2), R.id.textViewOrderSalesLineQuantity));
    }

    @Test
    public void saleQuantityIsShownAsItIsWhenTheUnitCoefficientIsNotAboveOneThousandth() {
        Context context = RuntimeEnvironment.getApplication();
        // Sales go straight in, bypassing the files; the order's client and item pick out the two
        // C1 sales of N1.
        DataExchange.importMovements(context.getContentResolver(), new MyDatabase(), SALES, UUID.randomUUID(), 1);
        MyDatabase.OrderRecord order = new MyDatabase.OrderRecord();
        order.client_id = new MyDatabase.MyID("C1");
        MyDatabase.OrderLine line = new MyDatabase.OrderLine();
        line.nomenclatureId = new MyDatabase.MyID("N1");
        // A coefficient of 0.001 is not above one thousandth, so nothing is divided and the sale's
        // 24 shows as 24.000.
        line.coefficient = 0.001;
        line.ed = "уп";
        order.lines.add(line);
        // The adapter takes no order argument, so the order must be in the shared AppState before
        // the adapter is built.
        AppState.getInstance().orderState.order = order;
        OrderLinesAdapter adapter = new OrderLinesAdapter(context, Color.BLACK);
        assertEquals(2, adapter.getChildrenCount(0));
        // Child 1 is the older sale because the newest comes first; a null convert view and parent
        // make the adapter build a fresh row.
        View row = adapter.getChildView(0, 1, false, null, null);
        assertEquals("24.000", text(row, R.id.textViewOrderSalesLineQuantity));
    }
}
