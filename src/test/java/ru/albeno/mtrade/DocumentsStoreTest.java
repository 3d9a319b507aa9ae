package ru.albeno.mtrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Documents written through DataExchange's save calls come back the same through its load calls,
 * on the provider's own schema.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentsStoreTest {

    // Folders G0 (top level) and G1 (in G0); goods A in G1 (weight 0.5, flags 4) and B in G0
    // (weight 2).
    static final String NOMENCLATURE = "1\n0\n"
            + "@@@\nG0\n1\n\ng0\nGoods\nGoods\n"
            + "@@@\nG1\n1\nG0\ng1\nDrinks\nDrinks\n"
            + "@@@\nA\n2\nG1\na\nWater\nWater\npc\nbox\n1\n6\n0\n0\n0\n0\n1\n0\n0.5\n3\n0\n0\n0\n4\n"
            + "@@@\nB\n2\nG0\nb\nBread\nBread\npc\nbox\n1\n6\n0\n0\n0\n0\n1\n0\n2\n12\n0\n0\n0\n0\n";

    ContentResolver cr;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MTradeContentProvider.class, MTradeContentProvider.AUTHORITY);
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        DataExchange.importNomenclature(cr, new MyDatabase(), NOMENCLATURE, false);
    }

    @After
    public void tearDown() {
        AppState.Settings config = AppState.getInstance().config;
        config.usePlaces = config.simpleDiscounts = config.useOrganizations = config.distrPointsEnabled = false;
        config.curatorMode = false;
        AppState.getInstance().documents.orderEditing = new MyDatabase.OrderRecord();
        AppState.getInstance().documents.shipmentEditing = new MyDatabase.RefundRecord();
    }

    // Gives every plain field of a record a value of its own, so that a field saved under one
    // column and read from another does not come back the same.
    static <T> T filled(T record) throws IllegalAccessException {
        int n = 0;
        for (Field f : record.getClass().getFields()) {
            n++;
            Class<?> t = f.getType();
            if (Modifier.isStatic(f.getModifiers())) continue;
            if (t == String.class) f.set(record, f.getName() + n);
            else if (t == int.class) f.setInt(record, n);
            else if (t == double.class) f.setDouble(record, n + 0.25);
            else if (t == MyDatabase.MyID.class) f.set(record, new MyDatabase.MyID("id" + n));
        }
        return record;
    }

    // Compares the public fields other than lists and the skipped ones.
    static void assertSameFields(Object expected, Object actual, String... skipped) throws IllegalAccessException {
        List<String> skip = Arrays.asList(skipped);
        for (Field f : expected.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || List.class.isAssignableFrom(f.getType()) || skip.contains(f.getName())) continue;
            assertEquals(f.getName(), f.get(expected), f.get(actual));
        }
    }

    static MyDatabase.OrderLine orderLine(String nomenclatureId, double quantity) throws IllegalAccessException {
        MyDatabase.OrderLine line = filled(new MyDatabase.OrderLine());
        line.nomenclatureId = new MyDatabase.MyID(nomenclatureId);
        line.coefficient = 1;
        line.quantity = quantity;
        return line;
    }

    void insert(Uri uri, String... columnsAndValues) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) cv.put(columnsAndValues[i], columnsAndValues[i + 1]);
        cr.insert(uri, cv);
    }

    String column(Uri uri, String column) {
        Cursor c = cr.query(uri, new String[] {column}, null, null, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    @Test
    public void orderSavedIsLoadedBackWithLinesAndPlaces() throws Exception {
        AppState.getInstance().config.usePlaces = true;
        AppState.getInstance().config.simpleDiscounts = true;
        insert(MTradeContentProvider.DESCR_URI, "id", "P1", "descr", "Table 1");
        MyDatabase.OrderRecord order = filled(new MyDatabase.OrderRecord());
        order.state = E_ORDER_STATE.E_ORDER_STATE_QUERY_CANCEL;
        order.bw = E_BW.E_BW_TARA;
        order.trade_type = E_TRADE_TYPE.E_TRADE_TYPE_ROZN;
        order.create_client = 1;
        order.stuff_places = "Table 1";
        order.lines.add(orderLine("A", 3));
        order.lines.add(orderLine("B", 2));
        MyDatabase.OrderPlace place = new MyDatabase.OrderPlace();
        place.placeId = new MyDatabase.MyID("P1");
        order.places.add(place);

        long id = DataExchange.saveOrder(cr, order, 0, 0);
        MyDatabase.OrderRecord loaded = new MyDatabase.OrderRecord();
        assertTrue(DataExchange.loadOrder(cr, loaded, id));

        // gpstype is read but never written; the staff discount is neither.
        assertSameFields(order, loaded, "gpstype", "stuff_discount_procent");
        assertEquals(2, loaded.lines.size());
        for (int i = 0; i < 2; i++)
            assertSameFields(order.lines.get(i), loaded.lines.get(i), "previousQuantity", "nomenclDescr", "flags", "weight");
        assertEquals("Water", loaded.lines.get(0).nomenclDescr);
        assertEquals(4, loaded.lines.get(0).flags);
        assertEquals(3 * 0.5 + 2 * 2, DataExchange.calcOrderWeight(cr, loaded, null, false), 1e-9);
        assertEquals("P1", loaded.places.get(0).placeId.value);
        assertEquals("Table 1", loaded.places.get(0).descr);
    }

    @Test
    public void refundSavedIsLoadedBackWithLines() throws Exception {
        MyDatabase.RefundRecord refund = filled(new MyDatabase.RefundRecord());
        refund.state = E_REFUND_STATE.E_REFUND_STATE_ACKNOWLEDGED;
        refund.bw = E_BW.E_BW_BPZ;
        refund.trade_type = E_TRADE_TYPE.E_TRADE_TYPE_BEZNAL;
        for (String nomenclature : new String[] {"A", "B"}) {
            MyDatabase.RefundLineRecord line = filled(new MyDatabase.RefundLineRecord());
            line.nomenclatureId = new MyDatabase.MyID(nomenclature);
            line.coefficient = 2;
            line.quantity = 1;
            refund.lines.add(line);
        }

        long id = DataExchange.saveRefund(cr, refund, 0);
        MyDatabase.RefundRecord loaded = new MyDatabase.RefundRecord();
        assertTrue(DataExchange.loadRefund(cr, loaded, id));

        assertSameFields(refund, loaded);
        assertEquals(2, loaded.lines.size());
        for (int i = 0; i < 2; i++)
            assertSameFields(refund.lines.get(i), loaded.lines.get(i),
                    "previousQuantity", "nomenclDescr", "flags", "weight", "price", "total", "comment", "reason");
        assertEquals("Bread", loaded.lines.get(1).nomenclDescr);
        assertEquals(2 * 0.5 + 2 * 2, DataExchange.calcRefundWeight(cr, loaded, null, false), 1e-9);
    }

    @Test
    public void cashPaymentSavedIsLoadedBack() throws Exception {
        MyDatabase.CashPaymentRecord payment = filled(new MyDatabase.CashPaymentRecord());
        payment.state = E_PAYMENT_STATE.E_PAYMENT_STATE_COMPLETED;

        long id = DataExchange.saveCashPayment(cr, new MyDatabase(), payment, 0);
        MyDatabase.CashPaymentRecord loaded = new MyDatabase.CashPaymentRecord();
        assertTrue(DataExchange.loadCashPayment(cr, loaded, id));

        assertSameFields(payment, loaded);
    }

    @Test
    public void distribsSavedIsLoadedBackWithLines() throws Exception {
        DataExchange.importDistribContracts(cr, new MyDatabase(), "1\n0\n@@@\nK1\nk1\nShelf\n1\n@@@\nK2\nk2\nStand\n2\n", false);
        MyDatabase.DistribsRecord distribs = filled(new MyDatabase.DistribsRecord());
        distribs.state = E_DISTRIBS_STATE.E_DISTRIBS_STATE_CANCELED;
        for (String contract : new String[] {"K2", "K1"}) {
            MyDatabase.DistribsLineRecord line = filled(new MyDatabase.DistribsLineRecord());
            line.contractId = new MyDatabase.MyID(contract);
            distribs.lines.add(line);
        }

        long id = DataExchange.saveDistribs(cr, distribs, 0);
        MyDatabase.DistribsRecord loaded = new MyDatabase.DistribsRecord();
        assertTrue(DataExchange.loadDistribsRecord(cr, loaded, id));

        // gpstype is read but never written.
        assertSameFields(distribs, loaded, "gpstype");
        assertEquals(2, loaded.lines.size());
        for (int i = 0; i < 2; i++)
            assertSameFields(distribs.lines.get(i), loaded.lines.get(i), "contractDescr");
        assertEquals("Stand", loaded.lines.get(0).contractDescr);
    }

    @Test
    public void messageSavedIsLoadedBack() throws Exception {
        MyDatabase.MessageRecord message = filled(new MyDatabase.MessageRecord());

        DataExchange.saveMessage(cr, new MyDatabase(), message, 0);
        message.text = "changed";
        DataExchange.saveMessage(cr, new MyDatabase(), message, 0);
        long id = Long.parseLong(column(MTradeContentProvider.MESSAGES_CONTENT_URI, "_id"));
        MyDatabase.MessageRecord loaded = new MyDatabase.MessageRecord();
        assertTrue(DataExchange.loadMessage(cr, new MyDatabase(), loaded, id));

        // The report is written by the message importers, not by saveMessage.
        assertSameFields(message, loaded, "report");
        assertEquals("", loaded.report);
    }

    @Test
    public void orderLinesAndFieldsAreWrittenInPlace() throws Exception {
        MyDatabase.OrderRecord order = new MyDatabase.OrderRecord();
        order.lines.add(orderLine("A", 1));
        order.lines.add(orderLine("B", 1));
        long id = DataExchange.saveOrder(cr, order, 0, 0);

        MyDatabase.OrderLine changed = orderLine("B", 7);
        changed.lineno = 2;
        DataExchange.upsertOrderLine(cr, id, order, changed);
        MyDatabase.OrderLine added = orderLine("A", 5);
        added.lineno = 3;
        DataExchange.upsertOrderLine(cr, id, order, added);
        DataExchange.deleteOrderLine(cr, id, 1);
        order.comment = "urgent";
        order.bw = E_BW.E_BW_BOTH;
        order.trade_type = E_TRADE_TYPE.E_TRADE_TYPE_CONSIGNATION;
        order.client_id = new MyDatabase.MyID("C9");
        order.dont_need_send = 1;
        DataExchange.updateOrderRecord(cr, order, id, new String[] {"comment", "bw", "trade_type", "client_id", "dont_need_send"});

        MyDatabase.OrderRecord loaded = new MyDatabase.OrderRecord();
        DataExchange.loadOrder(cr, loaded, id);
        assertEquals(2, loaded.lines.size());
        assertSameFields(changed, loaded.lines.get(0), "previousQuantity", "nomenclDescr", "flags", "weight");
        assertSameFields(added, loaded.lines.get(1), "previousQuantity", "nomenclDescr", "flags", "weight");
        assertEquals("urgent", loaded.comment);
        assertEquals(E_BW.E_BW_BOTH, loaded.bw);
        assertEquals(E_TRADE_TYPE.E_TRADE_TYPE_CONSIGNATION, loaded.trade_type);
        assertEquals("C9", loaded.client_id.value);
        assertEquals(1, loaded.dont_need_send);

        DataExchange.deleteOrderLines(cr, id);
        DataExchange.loadOrder(cr, loaded, id);
        assertEquals(0, loaded.lines.size());
    }

    @Test
    public void editedDocumentChoicesBecomeDefaults() {
        AppState app = AppState.getInstance();
        app.config.useOrganizations = true;
        app.config.distrPointsEnabled = true;
        insert(MTradeContentProvider.AGREEMENTS_CONTENT_URI, "id", "AG", "organization_id", "ORG");
        MyDatabase.OrderRecord order = app.documents.orderEditing;
        order.stock_id = new MyDatabase.MyID("S1");
        order.agreement_id = new MyDatabase.MyID("AG");
        order.client_id = new MyDatabase.MyID("C1");
        order.distr_point_id = new MyDatabase.MyID("D1");
        order.price_type_id = new MyDatabase.MyID("PT");

        DataExchange.insertOrderRecords(cr);

        for (Uri uri : new Uri[] {MTradeContentProvider.DEFAULTS_CONTENT_URI, MTradeContentProvider.CLIENT_DEFAULTS_CONTENT_URI}) {
            assertEquals("S1", column(uri, "stock_id"));
            assertEquals("ORG", column(uri, "organization_id"));
            assertEquals("C1", column(uri, "client_id"));
            assertEquals("D1", column(uri, "distr_point_id"));
        }
        assertEquals("PT", column(MTradeContentProvider.PRICE_TYPE_CONTENT_URI, "price_type_id"));

        app.config.curatorMode = true;
        app.documents.shipmentEditing.curator_id = new MyDatabase.MyID("K1");
        DataExchange.insertShipmentRecords(cr);
        assertEquals("K1", column(MTradeContentProvider.CURATOR_DEFAULTS_CONTENT_URI, "curator_id"));
        assertEquals(MyDatabase.MyID.EMPTY, column(MTradeContentProvider.CURATOR_PRICE_TYPE_CONTENT_URI, "price_type_id"));
    }

    @Test
    public void backupCopyIsNotEditableAndNewestDocumentIsLatest() {
        MyDatabase.OrderRecord order = new MyDatabase.OrderRecord();
        order.datedoc = "20240101120000";
        DataExchange.saveOrder(cr, order, 0, 0);
        order.datedoc = "20240103120000";
        long backup = DataExchange.saveOrder(cr, order, 0, 1);
        // a second main row with the same uid, as a failed save can leave (999 is no row id)
        order.datedoc = "20240102120000";
        long main = DataExchange.saveOrder(cr, order, 999, 0);

        assertEquals(main, DataExchange.findEditableId(cr, order.uid.toString()));
        assertEquals(backup, DataExchange.findLatestId(cr, MTradeContentProvider.ORDERS_CONTENT_URI, order.uid.toString()));
        assertEquals(-1, DataExchange.findEditableId(cr, UUID.randomUUID().toString()));
        // the backup saved again is rewritten in its own row
        order.comment = "again";
        assertEquals(backup, DataExchange.saveOrder(cr, order, 0, 1));
        assertEquals("again", ImportRulesTest.column(cr, MTradeContentProvider.ORDERS_CONTENT_URI, "comment", "_id=?", Long.toString(backup)));
    }
}
