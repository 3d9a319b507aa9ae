/*
 * Runs the stock text importer and the XML parser against the real content provider through one
 * resolver and one MyDatabase per test. That MyDatabase's stocksVersion carries the loaded version
 * from one call to the next, so each test's loads must run in the order written. Results are read
 * back as a sorted, comma-joined id list.
 */
package ru.albeno.mtrade;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules every importer shares, on the real provider: a stale incremental version stops a load,
 * a negative one forces a full reload, and incremental loads delete what they mark.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportRulesTest {

    /**
     * JUnit makes a new instance for every test, so each test starts with its own db and stored
     * version.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = context.getContentResolver();
    private final MyDatabase db = new MyDatabase();

    /**
     * Lines are joined with CRLF, so text of 5 and 0 gives 5, CR, LF, 0.
     */
    static String text(String... lines) {
        return String.join("\r\n", lines);
    }

    static DataExchange.LoadResult xml(Context context, MyDatabase db, String xml, boolean incremental) {
        return DataExchange.parseXml(context, db, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), incremental);
    }

    // The column's values in the rows that match, sorted, joined by commas.
    static String column(ContentResolver cr, Uri uri, String column, String where, String... args) {
        StringBuilder sb = new StringBuilder();
        // Sorting by the column itself makes the result independent of insertion order; an empty
        // args list is passed as null.
        Cursor c = cr.query(uri, new String[] {column}, where, args.length == 0 ? null : args, column);
        while (c.moveToNext()) sb.append(sb.length() == 0 ? "" : ",").append(c.getString(0));
        c.close();
        return sb.toString();
    }

    private String stocks() {
        return column(cr, MTradeContentProvider.STOCKS_CONTENT_URI, "id", null);
    }

    @Test
    public void staleVersionStopsIncrementalLoadAndNegativeVersionReloadsInFull() {
        DataExchange.importStocks(cr, db, text("5", "0", "@@@", "S1", "1", "Склад 1", "@@@", "S2", "2", "Склад 2"), false);
        assertEquals("S1,S2", stocks());

        // The version 5 equals the stored one, so the incremental load is rejected: S3 never
        // arrives and the version stays 5.
        DataExchange.importStocks(cr, db, text("5", "0", "@@@", "S3", "3", "Склад 3"), true);
        assertEquals("S1,S2", stocks());
        assertEquals(5, db.stocksVersion);

        // A version of -7 forces a full reload, which drops S1 and S2 and stores the version as 7.
        DataExchange.importStocks(cr, db, text("-7", "0", "@@@", "S3", "3", "Склад 3"), true);
        assertEquals("S3", stocks());
        assertEquals(7, db.stocksVersion);
    }

    @Test
    public void incrementalLoadsDeleteMarkedRecords() {
        DataExchange.importStocks(cr, db, text("5", "0", "@@@", "S1", "1", "Склад 1", "@@@", "S2", "2", "Склад 2",
                "@@@", "S3", "3", "Склад 3"), false);

        // A record line of the marker followed by # and an id deletes that id, here S1, while S4
        // is added in the same load.
        DataExchange.importStocks(cr, db, text("6", "0", "@@@#S1", "@@@", "S4", "4", "Склад 4"), true);
        assertEquals("S2,S3,S4", stocks());

        // The XML form deletes through StockToDelete elements and takes its version from the ver
        // attribute.
        xml(context, db, "<Stocks ver=\"7\"><StockToDelete stock_id=\"S2\"/></Stocks>", true);
        assertEquals("S3,S4", stocks());
        assertEquals(7, db.stocksVersion);
    }
}
