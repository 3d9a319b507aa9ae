/*
 * Robolectric tests that each push one small input through a DataExchange importer, XML loader or
 * writer and then check the result. Results are read back through the content resolver with
 * ImportRulesTest.column, or taken from MyDatabase's version fields. JUnit builds a new instance
 * for each test, so every test gets its own MyDatabase. The helpers make fixed 36-character ids
 * and order texts, so each test can recognise its own rows by value.
 */
package ru.albeno.mtrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static ru.albeno.mtrade.ImportRulesTest.column;
import static ru.albeno.mtrade.ImportRulesTest.text;
import static ru.albeno.mtrade.ImportRulesTest.xml;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plain slips of issue 9, each through the importer, parser or writer the exchange calls.
 */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = context.getContentResolver();
    private final MyDatabase db = new MyDatabase();

    // A 36-character id made of one digit.
    private static String guid(char c) {
        // guid('1') gives "11111111-1111-1111-1111-111111111111". The hyphens stay at positions 8,
        // 13, 18 and 23, so UUID.fromString accepts the result, as the distribs and payment tests
        // need.
        return "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx".replace('x', c);
    }

    private static final String U1 = guid('1');
    private static final String U2 = guid('2');

    // An order in importOrders' text layout: header positions 0..25, then one line of six fields.
    private static String order(String uid, String nomenclature) {
        // "D" + uid.charAt(0) gives "D1" for U1 and "D2" for U2, so two orders built here never
        // share that field. The nomenclature is the only line field a caller chooses; the other
        // five are fixed.
        return text("@@@", uid, "1", "0", "D" + uid.charAt(0), "1", "20240101120000", "C1", "", "0", "0", "S1",
                "K1", "", "0", "0", "0", "A1", "P1", "T1", "", "0", "0", "", "", "", "",
                nomenclature, "2", "1", "шт", "10", "20");
    }

    /**
     * Finds the order's _id by uid, then reads nomenclature_id from the lines whose order_id is
     * that _id. An order with one expected line must therefore compare equal to exactly that one
     * value, so an extra or foreign line fails the assertion.
     */
    private String linesOf(String uid) {
        String id = column(cr, MTradeContentProvider.ORDERS_CONTENT_URI, "_id", "uid=?", uid);
        return column(cr, MTradeContentProvider.ORDERS_LINES_CONTENT_URI, "nomenclature_id", "order_id=?", id);
    }

    // Items 1 and 2: each order is saved on its own stored state, with its own lines.
    @Test
    public void importOrdersSavesEachOrderOnItsOwnStateWithItsOwnLines() {
        // Both orders come in one text separated by CRLF, and the call must count 2. Each order's
        // lines must then hold only its own nomenclature: N1 for U1 and N2 for U2.
        assertEquals(2, DataExchange.importOrders(cr, db, order(U1, "N1") + "\r\n" + order(U2, "N2"), 0, false));
        assertEquals("N1", linesOf(U1));
        assertEquals("N2", linesOf(U2));

        // Loading U1 again with N3 must leave only N3. Both a leftover N1 line and a line added
        // beside N1 would make the joined value differ.
        assertEquals(1, DataExchange.importOrders(cr, db, order(U1, "N3"), 1, false));
        assertEquals("N3", linesOf(U1));
    }

    // Item 3
    @Test
    public void curatorToDeleteDeletesByCuratorId() {
        // The curator is loaded with the last argument false, then deleted with it true. The
        // delete names only curator_id, so it can match only through that field.
        xml(context, db, "<Curators ver=\"1\"><Curator curator_id=\"K1\" isFolder=\"0\" parent_id=\"\" code=\"1\" descr=\"Иванов\"/>"
                + "</Curators>", false);
        xml(context, db, "<Curators ver=\"2\"><CuratorToDelete curator_id=\"K1\"/></Curators>", true);
        assertEquals("", column(cr, MTradeContentProvider.CURATORS_CONTENT_URI, "id", null));
    }

    // Item 4: the 301st delete must not resend the first 300 after the records are inserted.
    @Test
    public void debtsExtDeletesAreSentOnce() {
        // All 300 deletes carry the same key as the record added at the end. Running any of them
        // again after the insert would remove that record, and the assertion would then see an
        // empty result.
        StringBuilder sb = new StringBuilder("<DebtsExt ver=\"1\">");
        for (int i = 0; i < 300; i++)
            sb.append("<DebtExtToDelete client_id=\"C1\" agreement_id=\"A1\" document_id=\"D1\" manager_id=\"M1\"/>");
        // The 301st delete has its own C2 key and matches no stored row, so it only pushes the
        // count past 300.
        sb.append("<DebtExtToDelete client_id=\"C2\" agreement_id=\"A2\" document_id=\"D2\" manager_id=\"M2\"/>");
        sb.append("<DebtsExtRecord client_id=\"C1\" agreement_id=\"A1\" document_id=\"D1\" manager_id=\"M1\" saldo=\"5\"/>");
        xml(context, db, sb.append("</DebtsExt>").toString(), true);
        assertEquals("C1", column(cr, MTradeContentProvider.SALDO_EXTENDED_CONTENT_URI, "client_id", null));
    }

    // Item 5
    @Test
    public void incrementalDistribsContractsKeepTheirVersion() {
        // The element is empty, so the version attribute is the only thing the loader can store.
        xml(context, db, "<DistribsContracts ver=\"6\"/>", true);
        assertEquals(6, db.distribsContractsVersion);
    }

    // Item 6
    @Test
    public void fullEquipmentLoadKeepsItsVersion() {
        xml(context, db, "<Equipment ver=\"4\"/>", false);
        assertEquals(4, db.equipmentVersion);
    }

    // Item 7
    @Test
    public void updatedDistribsKeepTheirLines() {
        // The stored distribs record has U1 as uid and no lines. The update that follows targets
        // it by distribs_uid and carries one line, which must end up in the lines table.
        MyDatabase.DistribsRecord stored = new MyDatabase.DistribsRecord();
        stored.uid = UUID.fromString(U1);
        DataExchange.saveDistribs(cr, stored, 0);
        xml(context, db, "<DistribsM><DistribsRecord distribs_uid=\"" + U1 + "\" distribs_id=\"R1\" numdoc=\"1\" "
                + "datedoc=\"20240101120000\" client_id=\"C1\" distr_point_id=\"P1\" curator_id=\"K1\" comment=\"\" "
                + "version=\"2\" versionPDA=\"0\" version_ack=\"2\" versionPDA_ack=\"0\" state=\"Загружен\">"
                + "<Line distribs_contract_id=\"DC1\" quantity=\"3\"/></DistribsRecord></DistribsM>", true);
        assertEquals("DC1", column(cr, MTradeContentProvider.DISTRIBS_LINES_CONTENT_URI, "contract_id", null));
    }

    // Item 8
    @Test
    public void sendMessagesWithOnlyFileMessagesWritesNothing() throws Exception {
        // Only fname is set on the message. With nothing else to send, serializeSendMessages must
        // return false.
        MyDatabase.MessageRecord message = new MyDatabase.MessageRecord();
        message.fname = "photo.jpg";
        DataExchange.saveMessage(cr, db, message, 0);
        assertFalse(DataExchange.serializeSendMessages(new ByteArrayOutputStream(), cr, db, true));
    }

    // Item 9
    @Test
    public void lastAgreementKeepsItsManager() {
        // The agreement is the only and last record in the text. M1 is its second-to-last field
        // and must land in default_manager_id.
        DataExchange.loadAgreements(cr, db, text("1", "0", "@@@", "A1", "O1", "001", "Договор", "PT", "SL", "0", "0",
                "ORG", "M1", "0"), false);
        assertEquals("M1", column(cr, MTradeContentProvider.AGREEMENTS_CONTENT_URI, "default_manager_id", null));
    }

    // Item 10
    @Test
    public void paymentUpdateReadsVicariousPowerText() {
        // Only the uid is set on the stored payment. The update must fill vicarious_power_descr
        // from the XML attribute's text.
        MyDatabase.CashPaymentRecord stored = new MyDatabase.CashPaymentRecord();
        stored.uid = UUID.fromString(U1);
        DataExchange.saveCashPayment(cr, db, stored, 0);
        xml(context, db, "<PaymentsM><PaymentRecord payment_uid=\"" + U1 + "\" payment_id=\"PM1\" numdoc=\"1\" "
                + "datedoc=\"20240101120000\" version=\"2\" versionPDA=\"0\" version_ack=\"2\" versionPDA_ack=\"0\" "
                + "state=\"Загружен\" client_id=\"C1\" agreement_id=\"A1\" manager_id=\"M1\" sumDoc=\"100\" "
                + "vicarious_power_id=\"V1\" vicarious_power_descr=\"Доверенность 7\"/></PaymentsM>", true);
        assertEquals("Доверенность 7", column(cr, MTradeContentProvider.CASH_PAYMENTS_CONTENT_URI, "vicarious_power_descr", null));
    }

    // Item 11: the ids collected for the sent visits are row ids, in the text and the XML writer.
    @Test
    public void visitWritersCollectRowIds() throws Exception {
        ContentValues date = new ContentValues();
        date.put("uid", U1);
        date.put("id", "R1");
        date.put("route_id", "RT1");
        date.put("route_date", "20240101");
        long dateId = ContentUris.parseId(cr.insert(MTradeContentProvider.REAL_ROUTES_DATES_CONTENT_URI, date));
        ContentValues line = new ContentValues();
        // The line points at the date row through the row id that the date insert returned. Its
        // versionPDA of 1 is above its versionPDA_ack of 0.
        line.put("real_route_id", dateId);
        line.put("lineno", 5);
        line.put("distr_point_id", "P1");
        line.put("start_visit_time", "0900");
        line.put("end_visit_time", "0930");
        line.put("datecoord", "20240101090000");
        line.put("version", 0);
        line.put("version_ack", 0);
        line.put("versionPDA", 1);
        line.put("versionPDA_ack", 0);
        Uri lineUri = cr.insert(MTradeContentProvider.REAL_ROUTES_LINES_CONTENT_URI, line);
        // The expected list holds the line's own row id from its insert Uri, not lineno 5 and not
        // the date row's id.
        ArrayList<Long> expected = new ArrayList<>(Arrays.asList(ContentUris.parseId(lineUri)));

        ArrayList<Long> ids = new ArrayList<>();
        DataExchange.writeVisitsText(new BufferedWriter(new StringWriter()), cr, db, ids);
        assertEquals(expected, ids);
        // The list is cleared so the XML writer's ids are compared on their own, without the text
        // writer's.
        ids.clear();
        DataExchange.writeVisitsXml(new ByteArrayOutputStream(), cr, db, ids);
        assertEquals(expected, ids);
    }

    // Item 12
    @Test
    public void fullPricesAgreementsLoadKeepsPricesVersion() {
        // The full PricesAgreements30 load must set only pricesAgreements30Version, to 8, and
        // leave pricesVersion at 3.
        db.pricesVersion = 3;
        xml(context, db, "<PricesAgreements30 ver=\"8\"/>", false);
        assertEquals(3, db.pricesVersion);
        assertEquals(8, db.pricesAgreements30Version);
    }

    // Items 15 and 16: long-id deletes of 149 and 185 characters match, and the equipment rests
    // keep their own version apart from the stock rests'.
    @Test
    public void equipmentRestsLongDeletesAndVersion() {
        // 73-character nomenclature ids, as the long-id deletes of importPrices and importStockRests cut them
        String client = U1, agreement = U2, nom1 = guid('3') + "/" + guid('4'), nom2 = guid('5') + "/" + guid('6');
        String doc1 = guid('7'), doc2 = guid('8');
        // Two rest rows share the client and agreement but differ in nomenclature and document.
        // Each nomenclature is 36 + 1 + 36 = 73 characters.
        DataExchange.importRests(cr, db, text("5", "0",
                "@@@", client, nom1, "P1", "1", "10", "0", agreement, doc1, "Док 1", "20240101", "20240102",
                "@@@", client, nom2, "P1", "1", "10", "0", agreement, doc2, "Док 2", "20240101", "20240102"), false);
        assertEquals(nom1 + "," + nom2, column(cr, MTradeContentProvider.EQUIPMENT_RESTS_CONTENT_URI, "nomenclature_id", null));

        // restsVersion is set to 10 so that the test can show the equipment load leaves it alone.
        db.restsVersion = 10;
        // "@@@#" plus 36 + 36 + 73 characters is 149, a key without a document that removes the
        // nom1 row. Adding doc2's 36 characters gives 185, a key that removes the nom2 row. Once
        // both match, the table is empty. The header's first field, 6, must become
        // equipmentRestsVersion.
        DataExchange.importRests(cr, db, text("6", "0", "@@@#" + client + agreement + nom1,
                "@@@#" + client + agreement + nom2 + doc2), true);
        assertEquals("", column(cr, MTradeContentProvider.EQUIPMENT_RESTS_CONTENT_URI, "nomenclature_id", null));
        assertEquals(10, db.restsVersion);
        assertEquals(6, db.equipmentRestsVersion);
    }
}
