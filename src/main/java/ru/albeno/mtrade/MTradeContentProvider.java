/*
 * Serves all of the app's data through one content provider. The first path segment of a URI is
 * looked up in PATHS to choose what to write and what to read, and an optional second segment
 * limits the statement to one _id through where() and whereArgs(), which must stay paired.
 * DatabaseHelper builds SCHEMA once, when the file has no version yet, and one helper is shared by
 * every call. Each write that changes rows notifies its URI, and query registers its cursor on the
 * URI it was given, so open lists requery after writes through the same path. applyBatch wraps a
 * whole batch in one transaction.
 */
package ru.albeno.mtrade;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's one SQLite database. Each URI is content://AUTHORITY/path[/_id]; the path names the
 * table that insert, update and delete write. A query reads the same table, or a view of it where
 * the readers want joined data (a description next to an id). The views ordersLines,
 * refundsLines and distribsLines carry the names that sort orders qualify.
 */
public class MTradeContentProvider extends ContentProvider {

    public static final String AUTHORITY = "ru.albeno.providers.mtrade";

    private static final String DATABASE_NAME = "mtrade.db";
    /**
     * SQLiteOpenHelper compares this number with the one stored in the file and calls onUpgrade
     * instead of onCreate when it is higher. An edit to SCHEMA alone therefore never reaches a
     * database that already exists.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Each constant is the collection URI of one path in PATHS. ContentUris.withAppendedId on it
     * gives the one-row form that where() and whereArgs() narrow to _id.
     */
    public static final Uri AGENTS_URI = uri("agents");
    public static final Uri AGREEMENTS_CONTENT_URI = uri("agreements");
    public static final Uri AGREEMENTS30_CONTENT_URI = uri("agreements30");
    public static final Uri CASH_PAYMENTS_CONTENT_URI = uri("cash_payments");
    public static final Uri CATALOGUE_GROUPS_URI = uri("catalogue_groups");
    public static final Uri CLIENTS_CONTENT_URI = uri("clients");
    public static final Uri CLIENTS_PRICE_CONTENT_URI = uri("clients_price");
    public static final Uri CLIENT_DEFAULTS_CONTENT_URI = uri("client_defaults");
    public static final Uri CURATORS_CONTENT_URI = uri("curators");
    public static final Uri CURATORS_PRICE_CONTENT_URI = uri("curators_price");
    public static final Uri CURATOR_DEFAULTS_CONTENT_URI = uri("curator_defaults");
    public static final Uri CURATOR_PRICE_TYPE_CONTENT_URI = uri("curator_price_type");
    public static final Uri DEFAULTS_CONTENT_URI = uri("defaults");
    public static final Uri DESCR_URI = uri("places");
    public static final Uri DISTRIBS_CONTENT_URI = uri("distribs");
    public static final Uri DISTRIBS_CONTRACTS_CONTENT_URI = uri("distribs_contracts");
    public static final Uri DISTRIBS_LINES_CONTENT_URI = uri("distribs_lines");
    public static final Uri DISTR_POINTS_CONTENT_URI = uri("distr_points");
    public static final Uri EQUIPMENT_CONTENT_URI = uri("equipment");
    public static final Uri EQUIPMENT_RESTS_CONTENT_URI = uri("equipment_rests");
    public static final Uri GPS_COORDS_CONTENT_URI = uri("gps_coords");
    public static final Uri JOURNAL_CONTENT_URI = uri("journal");
    public static final Uri MESSAGES_CONTENT_URI = uri("messages");
    public static final Uri NOMENCLATURE_CONTENT_URI = uri("nomenclature");
    public static final Uri ORDERS_CONTENT_URI = uri("orders");
    // Backup copies of orders and refunds are rows of the same tables.
    public static final Uri ORDERS_BACKUP_CONTENT_URI = ORDERS_CONTENT_URI;
    public static final Uri ORDERS_LINES_CONTENT_URI = uri("orders_lines");
    public static final Uri ORDERS_PLACES_CONTENT_URI = uri("orders_places");
    public static final Uri ORGANIZATIONS_CONTENT_URI = uri("organizations");
    public static final Uri OWNER_LINKS_CONTENT_URI = uri("owner_links");
    public static final Uri PRICES_CONTENT_URI = uri("prices");
    public static final Uri PRICES_AGREEMENTS30_CONTENT_URI = uri("prices_agreements30");
    public static final Uri PRICETYPES_CONTENT_URI = uri("pricetypes");
    public static final Uri PRICE_TYPE_CONTENT_URI = uri("price_type");
    public static final Uri REAL_ROUTES_DATES_CONTENT_URI = uri("real_routes_dates");
    public static final Uri REAL_ROUTES_LINES_CONTENT_URI = uri("real_routes_lines");
    public static final Uri REFERENCES_CONTENT_URI = uri("refs");
    public static final Uri REFUNDS_CONTENT_URI = uri("refunds");
    public static final Uri REFUNDS_BACKUP_URI = REFUNDS_CONTENT_URI;
    public static final Uri REFUND_LINES_URI = uri("refunds_lines");
    public static final Uri RESTS_CONTENT_URI = uri("rests");
    public static final Uri ROUTES_CONTENT_URI = uri("routes");
    public static final Uri ROUTES_DATES_CONTENT_URI = uri("routes_dates");
    public static final Uri ROUTES_LINES_CONTENT_URI = uri("routes_lines");
    public static final Uri SALDO_CONTENT_URI = uri("saldo");
    public static final Uri SALDO_EXTENDED_CONTENT_URI = uri("saldo_extended");
    public static final Uri SALES_HISTORY_CONTENT_URI = uri("sales_history");
    public static final Uri SALES_HISTORY_HEADERS_CONTENT_URI = uri("sales_history_headers");
    public static final Uri SALE_DEFAULTS_CONTENT_URI = uri("sale_defaults");
    public static final Uri SIMPLE_DISCOUNTS_CONTENT_URI = uri("simple_discounts");
    public static final Uri STOCKS_CONTENT_URI = uri("stocks");
    public static final Uri VERSIONS_CONTENT_URI = uri("versions");
    public static final Uri VICARIOUS_POWER_CONTENT_URI = uri("vicarious_power");

    // path -> { table written, table or view read }
    private static final HashMap<String, String[]> PATHS = new HashMap<>();

    static {
        // Each name here must match a CREATE TABLE in SCHEMA, because an unmatched name is caught
        // only when SQLite fails on the first statement for that path, not at startup.
        String[] plain = { "agents", "agreements", "agreements30", "cash_payments", "catalogue_groups",
                "clients", "clients_price", "client_defaults", "curators", "curators_price",
                "curator_defaults", "curator_price_type", "defaults", "places", "distribs",
                "distribs_contracts", "distr_points", "equipment", "equipment_rests", "gps_coords",
                "journal", "messages", "nomenclature", "orders", "orders_places", "organizations",
                "owner_links", "prices", "prices_agreements30", "pricetypes", "price_type",
                "real_routes_lines", "refs", "refunds", "rests", "routes", "routes_dates",
                "routes_lines", "saldo_extended", "sales_history", "sales_history_headers",
                "sale_defaults", "simple_discounts", "stocks", "versions", "vicarious_power" };
        // Both entries are the same name, so a query on these paths returns exactly the stored
        // columns.
        for (String table : plain) PATHS.put(table, new String[] { table, table });
        PATHS.put("orders_lines", new String[] { "orders_lines", "ordersLines" });
        PATHS.put("refunds_lines", new String[] { "refunds_lines", "refundsLines" });
        PATHS.put("distribs_lines", new String[] { "distribs_lines", "distribsLines" });
        // The view adds route_descr, taken from routes by route_id.
        PATHS.put("real_routes_dates", new String[] { "real_routes_dates", "real_routes_dates_view" });
        // saldo_view also repeats client_id as id and adds the client's descr as descr. Balance
        // rows can thus be read with the same id and descr columns as the reference tables.
        PATHS.put("saldo", new String[] { "saldo", "saldo_view" });
    }

    /**
     * Ends in a comma and space, so it can only open a column list that goes on. Only tables that
     * include it have an _id column, and so only their paths can take the /_id form that where()
     * adds.
     */
    private static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";

    // A table that the importers fill holds one row per record key (UNIQUE … ON CONFLICT REPLACE):
    // a record that the server sends again replaces the stored one.
    private static final String[] SCHEMA = {
        "CREATE TABLE agents (" + ID + "id TEXT UNIQUE ON CONFLICT REPLACE, code TEXT, descr TEXT)",
        "CREATE TABLE agreements (id TEXT UNIQUE ON CONFLICT REPLACE, owner_id TEXT, code TEXT, descr TEXT, "
                + "price_type_id TEXT, sale_id TEXT, kredit_days INTEGER, kredit_sum REAL, organization_id TEXT, "
                + "default_manager_id TEXT, flags INTEGER)",
        "CREATE TABLE agreements30 (id TEXT, owner_id TEXT, code TEXT, descr TEXT, price_type_id TEXT, sale_id TEXT, "
                + "kredit_days INTEGER, kredit_sum REAL, organization_id TEXT, default_manager_id TEXT, flags INTEGER, "
                + "UNIQUE (id, owner_id) ON CONFLICT REPLACE)",
        "CREATE TABLE cash_payments (" + ID + "uid TEXT, version INTEGER, version_ack INTEGER, versionPDA INTEGER, "
                + "versionPDA_ack INTEGER, id TEXT, numdoc TEXT, datedoc TEXT, client_id TEXT, agreement_id TEXT, "
                + "comment TEXT, comment_closing TEXT, curator_id TEXT, manager_descr TEXT, organization_descr TEXT, "
                + "sum_doc REAL, state INTEGER, vicarious_power_id TEXT, vicarious_power_descr TEXT, datecoord TEXT, "
                + "latitude REAL, longitude REAL, datecreation TEXT, gpsstate INTEGER, gpstype INTEGER, gpsaccuracy REAL, "
                + "accept_coord INTEGER, distr_point_id TEXT)",
        "CREATE TABLE catalogue_groups (id TEXT, ord_idx INTEGER, groupDescr TEXT, level INTEGER, level0_id TEXT, "
                + "level1_id TEXT, level2_id TEXT, level3_id TEXT, level4_id TEXT, level5_id TEXT, level6_id TEXT, "
                + "level7_id TEXT, level8_id TEXT)",
        "CREATE TABLE clients (id TEXT UNIQUE ON CONFLICT REPLACE, code TEXT, isFolder INTEGER, parent_id TEXT, "
                + "descr TEXT, descr_lower TEXT, descrFull TEXT, address TEXT, address2 TEXT, comment TEXT, "
                + "curator_id TEXT, priceType INTEGER, blocked INTEGER, flags INTEGER, email_for_cheques TEXT)",
        "CREATE TABLE clients_price (client_id TEXT, nomenclature_id TEXT, priceAdd REAL, priceProcent REAL, "
                + "UNIQUE (client_id, nomenclature_id) ON CONFLICT REPLACE)",
        "CREATE TABLE client_defaults (stock_id TEXT, organization_id TEXT, curator_id TEXT, priceProcent REAL, "
                + "client_id TEXT, distr_point_id TEXT)",
        "CREATE TABLE curators (id TEXT UNIQUE ON CONFLICT REPLACE, isFolder INTEGER, parent_id TEXT, code TEXT, "
                + "descr TEXT)",
        "CREATE TABLE curators_price (curator_id TEXT, nomenclature_id TEXT, priceAdd REAL, priceProcent REAL, "
                + "UNIQUE (curator_id, nomenclature_id) ON CONFLICT REPLACE)",
        "CREATE TABLE curator_defaults (stock_id TEXT, organization_id TEXT, curator_id TEXT, priceProcent REAL, "
                + "client_id TEXT, distr_point_id TEXT)",
        "CREATE TABLE curator_price_type (price_type_id TEXT)",
        "CREATE TABLE defaults (stock_id TEXT, organization_id TEXT, curator_id TEXT, priceProcent REAL, "
                + "client_id TEXT, distr_point_id TEXT)",
        "CREATE TABLE places (id TEXT, descr TEXT)",
        "CREATE TABLE distribs (" + ID + "uid TEXT, version INTEGER, version_ack INTEGER, versionPDA INTEGER, "
                + "versionPDA_ack INTEGER, id TEXT, numdoc TEXT, datedoc TEXT, client_id TEXT, distr_point_id TEXT, "
                + "curator_id TEXT, comment TEXT, state INTEGER, datecoord TEXT, latitude REAL, longitude REAL, "
                + "gpsstate INTEGER, gpstype INTEGER, gpsaccuracy REAL, accept_coord INTEGER)",
        "CREATE TABLE distribs_contracts (id TEXT UNIQUE ON CONFLICT REPLACE, code TEXT, descr TEXT, position INTEGER)",
        "CREATE TABLE distribs_lines (" + ID + "distribs_id INTEGER, contract_id TEXT, quantity REAL)",
        "CREATE TABLE distr_points (id TEXT UNIQUE ON CONFLICT REPLACE, owner_id TEXT, code TEXT, descr TEXT, "
                + "address TEXT, phones TEXT, contacts TEXT, price_type_id TEXT)",
        "CREATE TABLE equipment (id TEXT UNIQUE ON CONFLICT REPLACE, code TEXT, descr TEXT, flags INTEGER)",
        "CREATE TABLE equipment_rests (client_id TEXT, agreement_id TEXT, nomenclature_id TEXT, distr_point_id TEXT, "
                + "doc_id TEXT, doc_descr TEXT, date TEXT, datepast TEXT, quantity REAL, sum REAL, flags INTEGER, "
                + "UNIQUE (client_id, agreement_id, nomenclature_id, distr_point_id, doc_id) ON CONFLICT REPLACE)",
        "CREATE TABLE gps_coords (datecoord TEXT, latitude REAL, longitude REAL, gpsstate INTEGER, gpsaccuracy REAL, "
                + "version INTEGER)",
        "CREATE TABLE journal (" + ID + "uid TEXT, color INTEGER)",
        "CREATE TABLE messages (" + ID + "uid TEXT UNIQUE ON CONFLICT REPLACE, sender_id TEXT, receiver_id TEXT, "
                + "text TEXT, report TEXT, fname TEXT, datetime TEXT, acknowledged INTEGER, ver INTEGER, "
                + "type_idx INTEGER, date1 TEXT, date2 TEXT, client_id TEXT, agreement_id TEXT, nomenclature_id TEXT)",
        "CREATE TABLE nomenclature (" + ID + "id TEXT UNIQUE ON CONFLICT REPLACE, code TEXT, isFolder INTEGER, "
                + "parent_id TEXT, descr TEXT, descr_lower TEXT, descrFull TEXT, quant_1 TEXT, quant_2 TEXT, "
                + "edizm_1_id TEXT, edizm_2_id TEXT, quant_k_1 REAL, quant_k_2 REAL, opt_price REAL, m_opt_price REAL, "
                + "rozn_price REAL, incom_price REAL, IsInPrice INTEGER, flagWithoutDiscont INTEGER, weight_k_1 REAL, "
                + "weight_k_2 REAL, min_quantity REAL, multiplicity REAL, required_sales REAL, flags INTEGER, "
                + "order_for_sorting INTEGER, group_of_analogs INTEGER, nomenclature_color INTEGER, image_file TEXT, "
                + "image_file_checksum INTEGER, image_width INTEGER, image_height INTEGER, image_file_size INTEGER)",
        "CREATE TABLE orders (" + ID + "uid TEXT, version INTEGER, version_ack INTEGER, versionPDA INTEGER, "
                + "versionPDA_ack INTEGER, id TEXT, numdoc TEXT, datedoc TEXT, client_id TEXT, agreement30_id TEXT, "
                + "agreement_id TEXT, distr_point_id TEXT, comment TEXT, comment_closing TEXT, comment_payment TEXT, "
                + "closed_not_full INTEGER, state INTEGER, curator_id TEXT, bw INTEGER, trade_type INTEGER, "
                + "datecoord TEXT, latitude REAL, longitude REAL, gpsstate INTEGER, gpstype INTEGER, datecreation TEXT, "
                + "gpsaccuracy REAL, accept_coord INTEGER, dont_need_send INTEGER, price_type_id TEXT, stock_id TEXT, "
                + "sum_doc REAL, sum_shipping REAL, weight_doc REAL, shipping_type INTEGER, shipping_time INTEGER, "
                + "shipping_begin_time TEXT, shipping_end_time TEXT, shipping_date TEXT, simple_discount_id TEXT, "
                + "create_client INTEGER, create_client_descr TEXT, create_client_surname TEXT, "
                + "create_client_firstname TEXT, create_client_lastname TEXT, place_num INTEGER, card_num INTEGER, "
                + "pay_credit REAL, quant_m INTEGER, quant_w INTEGER, quant_mw INTEGER, manager_comment TEXT, "
                + "theme_comment TEXT, phone_num TEXT, editing_backup INTEGER, old_id INTEGER)",
        "CREATE TABLE orders_lines (" + ID + "order_id INTEGER, nomenclature_id TEXT, client_id TEXT, "
                + "quantity_requested REAL, quantity REAL, price REAL, total REAL, discount REAL, k REAL, ed TEXT, "
                + "shipping_time TEXT, comment_in_line TEXT, lineno INTEGER)",
        "CREATE TABLE orders_places (order_id INTEGER, place_id TEXT)",
        "CREATE TABLE organizations (id TEXT UNIQUE ON CONFLICT REPLACE, code TEXT, descr TEXT)",
        "CREATE TABLE owner_links (" + ID + "id TEXT, owner_id TEXT)",
        "CREATE TABLE prices (nomenclature_id TEXT, price_type_id TEXT, ed_izm_id TEXT, edIzm TEXT, price REAL, "
                + "priceProcent REAL, k REAL, UNIQUE (nomenclature_id, price_type_id) ON CONFLICT REPLACE)",
        "CREATE TABLE prices_agreements30 (agreement30_id TEXT, nomenclature_id TEXT, pack_id TEXT, ed_izm_id TEXT, "
                + "edIzm TEXT, price REAL, k REAL, UNIQUE (agreement30_id, nomenclature_id) ON CONFLICT REPLACE)",
        "CREATE TABLE pricetypes (id TEXT UNIQUE ON CONFLICT REPLACE, isFolder INTEGER, code TEXT, descr TEXT)",
        "CREATE TABLE price_type (price_type_id TEXT, agreement30_id TEXT)",
        "CREATE TABLE real_routes_dates (" + ID + "uid TEXT, id TEXT, route_id TEXT, route_date TEXT)",
        "CREATE TABLE real_routes_lines (" + ID + "real_route_id INTEGER, lineno INTEGER, distr_point_id TEXT, "
                + "start_visit_time TEXT, end_visit_time TEXT, version INTEGER, version_ack INTEGER, versionPDA INTEGER, "
                + "versionPDA_ack INTEGER, datecoord TEXT, latitude REAL, longitude REAL)",
        "CREATE TABLE refs (id TEXT, descr TEXT, flags INTEGER)",
        "CREATE TABLE refunds (" + ID + "uid TEXT, version INTEGER, version_ack INTEGER, versionPDA INTEGER, "
                + "versionPDA_ack INTEGER, id TEXT, numdoc TEXT, datedoc TEXT, client_id TEXT, agreement_id TEXT, "
                + "distr_point_id TEXT, comment TEXT, comment_closing TEXT, closed_not_full INTEGER, curator_id TEXT, "
                + "datecoord TEXT, latitude REAL, longitude REAL, datecreation TEXT, gpsstate INTEGER, gpsaccuracy REAL, "
                + "accept_coord INTEGER, dont_need_send INTEGER, stock_id TEXT, weight_doc REAL, trade_type INTEGER, "
                + "bw INTEGER, state INTEGER, shipping_type INTEGER)",
        "CREATE TABLE refunds_lines (" + ID + "refund_id INTEGER, nomenclature_id TEXT, client_id TEXT, "
                + "quantity_requested REAL, quantity REAL, k REAL, ed TEXT, shipping_time TEXT, comment_in_line TEXT)",
        "CREATE TABLE rests (nomenclature_id TEXT, stock_id TEXT, organization_id TEXT DEFAULT '', quantity REAL, "
                + "quantity_reserve REAL, UNIQUE (nomenclature_id, stock_id, organization_id) ON CONFLICT REPLACE)",
        "CREATE TABLE routes (id TEXT UNIQUE ON CONFLICT REPLACE, code TEXT, descr TEXT, manager_id TEXT)",
        "CREATE TABLE routes_dates (route_id TEXT, route_date TEXT, UNIQUE (route_id, route_date) ON CONFLICT REPLACE)",
        "CREATE TABLE routes_lines (route_id TEXT, lineno INTEGER, distr_point_id TEXT, visit_time TEXT, "
                + "UNIQUE (route_id, lineno) ON CONFLICT REPLACE)",
        "CREATE TABLE saldo (client_id TEXT UNIQUE ON CONFLICT REPLACE, saldo REAL, saldo_past REAL, saldo_past30 REAL)",
        "CREATE TABLE saldo_extended (client_id TEXT, agreement30_id TEXT, agreement_id TEXT, document_id TEXT, "
                + "manager_id TEXT, document_descr TEXT, document_datetime TEXT, manager_descr TEXT, "
                + "agreement_descr TEXT, organization_descr TEXT, saldo REAL, saldo_past REAL, UNIQUE (client_id, "
                + "agreement_id, document_id, manager_id) ON CONFLICT REPLACE)",
        "CREATE TABLE sales_history (ver INTEGER, numdoc TEXT, datedoc TEXT, refdoc TEXT, client_id TEXT, "
                + "curator_id TEXT, distr_point_id TEXT, nomenclature_id TEXT, quantity REAL, price REAL)",
        "CREATE TABLE sales_history_headers (param TEXT UNIQUE ON CONFLICT REPLACE, ver INTEGER)",
        "CREATE TABLE sale_defaults (stock_id TEXT, organization_id TEXT, curator_id TEXT, priceProcent REAL, "
                + "client_id TEXT, distr_point_id TEXT)",
        "CREATE TABLE simple_discounts (id TEXT UNIQUE ON CONFLICT REPLACE, code TEXT, descr TEXT, priceProcent REAL)",
        "CREATE TABLE stocks (id TEXT UNIQUE ON CONFLICT REPLACE, isFolder INTEGER, code TEXT, descr TEXT, "
                + "flags INTEGER)",
        // A version row is inserted after every load; the new row replaces the one with its param.
        "CREATE TABLE versions (param TEXT UNIQUE ON CONFLICT REPLACE, ver INTEGER)",
        "CREATE TABLE vicarious_power (id TEXT UNIQUE ON CONFLICT REPLACE, descr TEXT, numdoc TEXT, datedoc TEXT, "
                + "date_action TEXT, comment TEXT, client_id TEXT, client_descr TEXT, agreement_id TEXT, "
                + "agreement_descr TEXT, fio_descr TEXT, manager_id TEXT, manager_descr TEXT, organization_id TEXT, "
                + "organization_descr TEXT, state TEXT, sum_doc REAL)",

        "CREATE VIEW ordersLines AS SELECT l.*, n.descr AS nomencl_descr, n.flags AS flags, "
                + "n.weight_k_1 AS nomencl_weight_k_1, n.parent_id AS nomencl_node_id "
                + "FROM orders_lines l LEFT JOIN nomenclature n ON n.id=l.nomenclature_id",
        "CREATE VIEW refundsLines AS SELECT l.*, n.descr AS nomencl_descr, n.flags AS flags, "
                + "n.weight_k_1 AS nomencl_weight_k_1, n.parent_id AS nomencl_node_id "
                + "FROM refunds_lines l LEFT JOIN nomenclature n ON n.id=l.nomenclature_id",
        "CREATE VIEW distribsLines AS SELECT l.*, c.descr AS contract_descr "
                + "FROM distribs_lines l LEFT JOIN distribs_contracts c ON c.id=l.contract_id",
        "CREATE VIEW real_routes_dates_view AS SELECT d.*, r.descr AS route_descr "
                + "FROM real_routes_dates d LEFT JOIN routes r ON r.id=d.route_id",
        "CREATE VIEW saldo_view AS SELECT s.*, s.client_id AS id, c.descr AS descr "
                + "FROM saldo s LEFT JOIN clients c ON c.id=s.client_id",
    };

    private DatabaseHelper helper;

    private static Uri uri(String path) {
        return Uri.parse("content://" + AUTHORITY + "/" + path);
    }

    /**
     * Opens mtrade.db on first use and caches the connection, so every provider call shares one
     * database object.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * The keys in SCHEMA decide what a repeated record replaces. agreements30 keys on (id,
         * owner_id): agreement A sent for owners X and Y gives two rows, while A for X sent twice
         * leaves one. rests defaults organization_id to '' because SQLite treats NULLs in a UNIQUE
         * key as distinct, so a rest inserted without an organization still replaces the earlier
         * one for the same nomenclature and stock.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Statements run in array order, tables first and views last, inside the transaction
            // that SQLiteOpenHelper opens around onCreate. If a statement fails, nothing is
            // committed, the version stays unset, and the next open starts again from scratch.
            for (String sql : SCHEMA) db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // version 1 is the only schema so far
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper. The file is opened, and created if needed, by the first
        // getReadableDatabase or getWritableDatabase call, which keeps disk work out of provider
        // start-up.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    // { table written, source read } of the URI's first path segment
    private static String[] target(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String[] t = segments.isEmpty() ? null : PATHS.get(segments.get(0));
        if (t == null) throw new IllegalArgumentException("Unknown URI " + uri);
        return t;
    }

    // content://AUTHORITY/path/_id narrows the selection to that row
    private static String where(Uri uri, String selection) {
        // concatenateWhere gives "_id=?" for an empty selection and "(state=1) AND (_id=?)"
        // otherwise. The parentheses keep an OR in the caller's selection from reaching rows other
        // than this one.
        if (uri.getPathSegments().size() < 2) return selection;
        return DatabaseUtils.concatenateWhere(selection, "_id=?");
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) return selectionArgs;
        // The id goes last, matching the placeholder that where() put last: args {"1"} on
        // .../orders/12 become {"1", "12"}.
        return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
    }

    private void notifyChange(Uri uri) {
        // With no context yet, notification is skipped rather than throwing. A change to
        // .../orders/42 also reaches cursors registered on .../orders, since a cursor watches the
        // descendants of its notification URI.
        if (getContext() != null) getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri) {
        // Every path reports a directory type named after its written table, for example
        // vnd.android.cursor.dir/vnd.ru.albeno.providers.mtrade.orders_lines.
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + target(uri)[0];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Reads the view where PATHS names one, so the selection and sortOrder may use joined
        // columns, such as nomencl_descr on orders_lines.
        Cursor cursor = db.query(target(uri)[1], projection, where(uri, selection), whereArgs(uri, selectionArgs),
                null, null, sortOrder);
        // Writes through this same path notify this URI and make the cursor's observers requery. A
        // change made through another path, such as a new nomenclature description, does not
        // notify a cursor opened on orders_lines.
        if (getContext() != null) cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 instead of throwing when SQLite rejects the row, so a
        // rejection yields null and sends no notification. For a table without _id, the number is
        // SQLite's rowid, and a replace on a repeated key gives the new row a new rowid.
        long id = helper.getWritableDatabase().insert(target(uri)[0], null, values);
        if (id < 0) return null;
        // The request URI plus the id: inserting into .../orders and getting 42 returns
        // .../orders/42.
        Uri result = ContentUris.withAppendedId(uri, id);
        notifyChange(uri);
        return result;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Resolving the table first means an unknown URI throws before any transaction is opened.
        String table = target(uri)[0];
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = 0;
        // One transaction for the whole array makes a large import a single commit, and other
        // connections do not see a partly written array. If anything throws, finally ends the
        // transaction without marking it successful, which rolls back every row.
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                // A row that insert rejects returns -1 and is only left out of the count; the
                // other rows are still written.
                if (db.insert(table, null, v) >= 0) count++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // One notification for the whole array, and none when nothing was inserted, so observers
        // requery once rather than once per row.
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // With /_id, at most that row changes. Without it, the caller's selection alone decides,
        // and a null selection updates every row of the table.
        int count = helper.getWritableDatabase().update(target(uri)[0], values, where(uri, selection),
                whereArgs(uri, selectionArgs));
        // An update that matches nothing sends no notification, so observers do not requery for
        // nothing.
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // As in update, a null selection without /_id deletes every row of the table.
        int count = helper.getWritableDatabase().delete(target(uri)[0], where(uri, selection),
                whereArgs(uri, selectionArgs));
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Opening the transaction here, on the shared helper, makes the insert, update and delete
        // calls that super.applyBatch makes on this provider run nested inside it. Any exception
        // skips setTransactionSuccessful, and endTransaction then rolls back the whole batch,
        // including operations that had already succeeded.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            // The results reach the caller only after finally has committed, so a returned array
            // means every operation was stored.
            return results;
        } finally {
            db.endTransaction();
        }
    }
}
