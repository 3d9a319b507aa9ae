/*
 * Checks DataExchange's read helpers against data put in through the importers or straight into
 * provider tables. setUp registers the provider and loads one nomenclature tree for every test. In
 * that tree A lies under G1, which lies under G0, and B lies under G0 but not under G1. The price
 * rules and catalogue groups lean on that tree, so changing the shared nomenclature changes these
 * expectations.
 */
package ru.albeno.mtrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;

/**
 * DataExchange's lookups answer what the reference data loaded through the importers says.
 */
@RunWith(RobolectricTestRunner.class)
public class LookupsTest {

    /**
     * Version 1, then two client records of nine fields each after the marker; the test expects
     * the fifth field, Shop One or Shop Two, as the description.
     */
    static final String CLIENTS = "1\n0\n"
            + "@@@\nC1\n2\n\nc1\nShop One\nShop One Ltd\naddr\naddr2\n0\n"
            + "@@@\nC2\n2\n\nc2\nShop Two\nShop Two Ltd\naddr\naddr2\n0\n";

    ContentResolver cr;

    @Before
    public void setUp() {
        // This must run before any resolver call, or the URIs under AUTHORITY have no provider to
        // reach.
        Robolectric.setupContentProvider(MTradeContentProvider.class, MTradeContentProvider.AUTHORITY);
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        DataExchange.importNomenclature(cr, new MyDatabase(), DocumentsStoreTest.NOMENCLATURE, false);
    }

    void insert(android.net.Uri uri, Object... columnsAndValues) {
        ContentValues cv = new ContentValues();
        // Values go in as strings through toString, so a flag of 5 is stored as "5"; an odd count
        // of arguments throws on the missing value.
        for (int i = 0; i < columnsAndValues.length; i += 2) cv.put((String) columnsAndValues[i], columnsAndValues[i + 1].toString());
        cr.insert(uri, cv);
    }

    @Test
    public void nearestPriceRuleUpTheNomenclatureTreeWins() {
        // Client C1: rules on G0 and G1; curator K1: rules on G0 and on goods A itself.
        DataExchange.importClientPrices(cr, new MyDatabase(), "1\n0\n@@@\nG0\nC1\n10\n1\n@@@\nG1\nC1\n5\n2\n", false);
        // Rule records are nomenclature, owner, percent and addition, so C1's G1 record gives 5
        // and 2, as checked below.
        DataExchange.loadCuratorPrices(cr, new MyDatabase(), "1\n0\n@@@\nG0\nK1\n7\n0\n@@@\nA\nK1\n3\n0\n", false);
        MyDatabase.MyID a = new MyDatabase.MyID("A");
        MyDatabase.MyID b = new MyDatabase.MyID("B");

        // Both G1 and G0 cover A; G1 is the nearer ancestor, so its 5 percent and addition 2 win
        // over G0's 10 and 1.
        MyDatabase.ClientPriceRecord clientRule = DataExchange.findPriceRule(cr, new MyDatabase.MyID("C1"), a);
        assertEquals("G1", clientRule.nomenclatureId.value);
        assertEquals(5, clientRule.priceProcent, 0);
        assertEquals(2, clientRule.priceAdd, 0);
        assertEquals("G0", DataExchange.findPriceRule(cr, new MyDatabase.MyID("C1"), b).nomenclatureId.value);
        // C2 has no rules at all, so the result is null rather than a default record.
        assertNull(DataExchange.findPriceRule(cr, new MyDatabase.MyID("C2"), a));

        // K1's rule on A itself is nearer than its G0 rule.
        MyDatabase.CuratorPriceRecord curatorRule = DataExchange.findPriceRule2(cr, new MyDatabase.MyID("K1"), a);
        assertEquals("A", curatorRule.nomenclatureId.value);
        assertEquals(3, curatorRule.priceProcent, 0);
        assertEquals("G0", DataExchange.findPriceRule2(cr, new MyDatabase.MyID("K1"), b).nomenclatureId.value);
        assertNull(DataExchange.findPriceRule2(cr, new MyDatabase.MyID("K1"), new MyDatabase.MyID("X")));
    }

    @Test
    public void balancesAndDescriptionsComeFromClientsAndSaldo() {
        DataExchange.importClients(cr, new MyDatabase(), CLIENTS, false);
        // Saldo records are id, balance and past balance, so C1 gets 100.5 and 20.
        DataExchange.importSaldo(cr, new MyDatabase(), "1\n0\n@@@\nC1\n100.5\n20\n@@@\nC2\n-3\n0\n", false);
        // Two links sit under one id ORD, inserted in reverse order, and both owners must come
        // back.
        insert(MTradeContentProvider.OWNER_LINKS_CONTENT_URI, "id", "ORD", "owner_id", "C2");
        insert(MTradeContentProvider.OWNER_LINKS_CONTENT_URI, "id", "ORD", "owner_id", "C1");

        // C3 has no client or saldo row, so it is left out of the map instead of mapped to zeros,
        // hence size 2.
        HashMap<String, DataExchange.Balance> balances = DataExchange.Balance.loadBalances(cr, Arrays.asList("C1", "C2", "C3"));
        assertEquals(2, balances.size());
        assertEquals("Shop One", balances.get("C1").descr);
        assertEquals(100.5, balances.get("C1").saldo, 0);
        assertEquals(20, balances.get("C1").saldoPast, 0);
        assertEquals(-3, balances.get("C2").saldo, 0);

        HashMap<String, String> owners = DataExchange.loadOwnerDescriptions(cr, "ORD");
        assertEquals(2, owners.size());
        assertEquals("Shop One", owners.get("C1"));
        assertEquals("Shop Two", owners.get("C2"));
        assertEquals("Shop Two", DataExchange.loadDescriptions(cr, Arrays.asList("C2")).get("C2"));
    }

    @Test
    public void buildPlaceholdersGivesOneMarkPerParameter() {
        // With three slots and start index 1, the two values fill slots 1 and 2 and slot 0 stays
        // null.
        String[] args = new String[3];
        assertEquals("(?,?)", DataExchange.buildPlaceholders(Arrays.asList("a", "b"), args, 1));
        assertArrayEquals(new String[] {null, "a", "b"}, args);
        // An empty list gives an empty string rather than empty parentheses.
        assertEquals("", DataExchange.buildPlaceholders(Arrays.asList(), args, 0));
    }

    @Test
    public void referenceAndColoursComeFromTheirTables() {
        // With no references stored the result is an empty id, not null.
        assertTrue(DataExchange.getDefaultReferenceId(cr, "").isEmpty());
        // Flags 5 and 1 have bit 0 set and bit 1 clear, while 3 has bit 1 set; of R3 and R1,
        // description B sorts before C, so R1 wins.
        insert(MTradeContentProvider.REFERENCES_CONTENT_URI, "id", "R3", "descr", "C", "flags", 5);
        insert(MTradeContentProvider.REFERENCES_CONTENT_URI, "id", "R1", "descr", "B", "flags", 1);
        insert(MTradeContentProvider.REFERENCES_CONTENT_URI, "id", "R2", "descr", "A", "flags", 3);
        // flags with bit 0 set and bit 1 clear; the first by description
        assertEquals("R1", DataExchange.getDefaultReferenceId(cr, "").value);

        insert(MTradeContentProvider.JOURNAL_CONTENT_URI, "uid", "U", "color", 5);
        insert(MTradeContentProvider.JOURNAL_CONTENT_URI, "uid", "U", "color", 7);
        // the colour of the newest row for the uid
        assertEquals(7, DataExchange.getJournalColor(cr, "U"));
        // getUidColor agrees with the journal lookup, and a uid with no rows gives 0.
        assertEquals(7, DataExchange.getUidColor(cr, "U"));
        assertEquals(0, DataExchange.getUidColor(cr, "V"));
    }

    @Test
    public void catalogueGroupsFollowTheFolderTree() {
        // Builds the group rows from the nomenclature folders under the EMPTY root; they are read
        // back in ord_idx order.
        DataExchange.loadCatalogueGroups(cr, RuntimeEnvironment.getApplication().getResources(), MyDatabase.MyID.EMPTY);

        Cursor c = cr.query(MTradeContentProvider.CATALOGUE_GROUPS_URI,
                new String[] {"id", "groupDescr", "level", "level0_id", "level1_id", "level2_id"}, null, null, "ord_idx");
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext())
            rows.append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getInt(2)).append('|')
                    .append(c.getString(3)).append('|').append(c.getString(4)).append('|').append(c.getString(5)).append('\n');
        c.close();
        // Each row carries its depth and the ancestor id at every depth up to its own, with null
        // below: G1 at depth 2 has G0 at depth 1 and the root at depth 0.
        String root = MyDatabase.MyID.EMPTY;
        assertEquals(root + "|Каталог|0|" + root + "|null|null\n"
                + "G0|Goods|1|" + root + "|G0|null\n"
                + "G1|Drinks|2|" + root + "|G0|G1\n", rows.toString());
    }

    static <T extends Parcelable> T throughParcel(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so without rewinding to 0 the creator would read
        // nothing.
        parcel.setDataPosition(0);
        T read = creator.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    @Test
    public void codesAndParcelsRoundTrip() {
        for (E_TRADE_TYPE t : E_TRADE_TYPE.values()) {
            // Each constant must survive both the code conversion and a Parcel trip.
            assertEquals(t, DataExchange.tradeTypeFromCode(DataExchange.tradeTypeCode(t)));
            assertEquals(t, throughParcel(t, E_TRADE_TYPE.CREATOR));
        }
        for (E_BW bw : E_BW.values()) {
            assertEquals(bw, DataExchange.bwFromCode(DataExchange.bwToCode(bw)));
            assertEquals(bw, throughParcel(bw, E_BW.CREATOR));
        }
        for (E_MESSAGE_TYPES s : E_MESSAGE_TYPES.values()) assertEquals(s, throughParcel(s, E_MESSAGE_TYPES.CREATOR));
    }

    @Test
    public void unknownCodesGiveWhatEachEnumSays() {
        // The DataExchange converters fall back to a default for unknown codes and give 0 for
        // null.
        assertEquals(E_TRADE_TYPE.E_TRADE_TYPE_NAL, DataExchange.tradeTypeFromCode(5));
        assertEquals(E_BW.E_BW_UPR, DataExchange.bwFromCode(9));
        assertEquals(0, DataExchange.bwToCode(null));
        assertEquals(0, DataExchange.tradeTypeCode(null));
        // The enums' own fromCode gives null for these codes, except message code 4, which maps to
        // MESSAGE, and the state enums, which fall back to UNKNOWN.
        assertNull(E_TRADE_TYPE.fromCode(0));
        assertNull(E_BW.fromCode(4));
        assertEquals(E_MESSAGE_TYPES.E_MESSAGE_TYPE_MESSAGE, E_MESSAGE_TYPES.fromCode(4));
        assertNull(E_MESSAGE_TYPES.fromCode(-1));
        assertEquals(E_ORDER_STATE.E_ORDER_STATE_UNKNOWN, E_ORDER_STATE.fromCode(-1));
        assertEquals(E_REFUND_STATE.E_REFUND_STATE_UNKNOWN, E_REFUND_STATE.fromCode(9));
        assertEquals(E_PAYMENT_STATE.E_PAYMENT_STATE_UNKNOWN, E_PAYMENT_STATE.fromCode(7));
        assertEquals(E_DISTRIBS_STATE.E_DISTRIBS_STATE_UNKNOWN, E_DISTRIBS_STATE.fromCode(-1));
    }
}
