package ru.albeno.mtrade;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static import routines that fill content provider tables from exchange data and record each
 * table's loaded version as a row in PARAMS.
 */
public class DataExchange {

/**
 * Outcome of an import. Every constructor leaves uids null, count stays 0, and the one-argument
 * form leaves mode null. The version-checked imports below return success=false when the stored
 * version is already current.
 */
public	static class LoadResult {
		LoadResult(boolean success, ParseMode mode, String message) { this.success = success; this.message = message; this.mode = mode; this.uids = null; }
		LoadResult(boolean success, ParseMode mode) { this.success = success; this.message = ""; this.mode = mode; this.uids = null; }
		LoadResult(boolean success) { this.success = success; this.message = ""; this.mode = null; this.uids = null; }

		boolean success;
		String message;
		ParseMode mode;
		ArrayList<UUID> uids;
        int count;
	}

/**
 * Writes one order line, keyed by order_id plus lineno: it updates the matching row, and inserts
 * only when the update touched no row.
 */
static void upsertOrderLine(ContentResolver resolver, long order_id, MyDatabase.OrderRecord order_rec, MyDatabase.OrderLine order_line) {
	ContentValues cv = new ContentValues();
    cv.put("order_id", Long.toString(order_id));
    cv.put("nomenclature_id", order_line.nomenclatureId.toString());
    cv.put("client_id", order_rec.client_id.toString());
	cv.put("quantity_requested", order_line.quantityRequested);
	cv.put("quantity", order_line.quantity);
    cv.put("price", order_line.price);
    cv.put("total", order_line.total);
    cv.put("discount", order_line.discount);
    cv.put("k", order_line.coefficient);
    cv.put("ed", order_line.unit);
    cv.put("shipping_time", order_line.shippingTime);
    cv.put("comment_in_line", order_line.commentInLine);
    cv.put("lineno", order_line.lineno);

	if (resolver.update(MTradeContentProvider.ORDER_LINES_URI, cv, "order_id=? and lineno=?",
			new String[] { Long.toString(order_id), Long.toString(order_line.lineno) } ) == 0) {
		resolver.insert(MTradeContentProvider.ORDER_LINES_URI, cv);
	}
}

    /**
     * Imports distribution points from line-based text: a version line, a second numeric header
     * line, then records. Each record starts after an "@@@" line and gives one field per line in
     * the order id, owner, code, descr, address, phones, contacts, price type. Full format
     * replaces the table. Short format is incremental and may carry "@@@#<id>" lines that delete
     * single rows. Always returns true.
     */
    static boolean importDistrPoints(ContentResolver resolver, MyDatabase database, String distrPoints, boolean shortFormat) {
        boolean finished = false;
        // Parser state: -109 expects the version line and -108 the second header line. 0..7 are
        // record fields. Values from -107 to -1 match no case, so header lines after the second
        // are ignored until the first "@@@".
        int parameter = -109;
        int batchIdx = 0;
        int parsedVersion = 0;
        final int batchSize = 300;
        // Rows are sent to bulkInsert in batches of 300.
        ContentValues[] cvs = new ContentValues[batchSize];
        // The same record object is reused and never reset, so a field line that is missing keeps
        // the previous record's value.
        MyDatabase.DistrPointRecord rec = new MyDatabase.DistrPointRecord();

        if (!shortFormat) {
            resolver.delete(MTradeContentProvider.DISTR_POINTS_URI, null, null);
        }

        String[] arr = distrPoints.split("\n");
        for (String el:arr) {
            if (finished)
                break;
            if (el != null) {
                el = el.replace("\r", "");
            }
            // Blank lines are skipped only before the version line. Inside a record a blank line
            // is a field value, for example an empty address.
            if (el.isEmpty() && (parameter==-109))
                continue;
            // "@@@" closes the record being read, if it got far enough, and starts the next one.
            if (el.equals("@@@")) {
                if (parameter >= 7)
                {
                    ContentValues cv = new ContentValues();
                    cv.put("id", rec.id.value);
                    cv.put("owner_id", rec.ownerId.value);
                    cv.put("code", rec.code);
                    cv.put("descr", rec.descr);
                    cv.put("address", rec.address);
                    cv.put("phones", rec.phones);
                    cv.put("contacts", rec.contacts);
                    cv.put("price_type_id", rec.priceTypeId.value);

                    cvs[batchIdx] = cv;
                    batchIdx++;
                    if (batchIdx >= batchSize) {
                        resolver.bulkInsert(MTradeContentProvider.DISTR_POINTS_URI, cvs);
                        batchIdx = 0;
                    }
                }
                parameter = 0;
            } else if (shortFormat && (el.length()>4) && el.substring(0,4).equals("@@@#")) {
                resolver.delete(MTradeContentProvider.DISTR_POINTS_URI, "id=?", new String[] { el.substring(4, el.length()) } );
                parameter = 0;
            } else {
                switch (parameter) {
                    case -109: {
                        if (shortFormat) {
                            // A non-numeric version line throws NumberFormatException out of this
                            // method. In full format the table has already been emptied by then.
                            parsedVersion=Integer.parseInt(el);
                            // A non-negative version no newer than the stored one means the data
                            // is already current, so the rest is skipped. For example, stored 12
                            // and received 12 stops here.
                            if ((database.distrPointsVer >= parsedVersion) && (parsedVersion >= 0)) {
                                finished = true;
                            } else if (parsedVersion < 0) {
                                parsedVersion = -parsedVersion;
                                database.distrPointsVer = parsedVersion;
                                resolver.delete(MTradeContentProvider.DISTR_POINTS_URI, null, null);
                                shortFormat = false;
                            } else {
                                database.distrPointsVer = parsedVersion;
                            }
                        } else {
                            database.distrPointsVer = Integer.parseInt(el);
                        }

                    } break;
                    case -108: {
                        // second header line is only checked to be a number
                        Integer.parseInt(el);
                    } break;
                    case 0: {
                        rec.id = new MyDatabase.MyID(el);
                    } break;
                    case 1: {
                        rec.ownerId = new MyDatabase.MyID(el);
                    } break;
                    case 2: {
                        rec.code = new String(el);
                    } break;
                    case 3: {
                        rec.descr = new String(el);
                    } break;
                    case 4: {
                        rec.address = new String(el);
                    } break;
                    case 5: {
                        rec.phones = new String(el);
                    } break;
                    case 6: {
                        rec.contacts = new String(el);
                    } break;
                    case 7: {
                        rec.priceTypeId = new MyDatabase.MyID(el);
                    } break;
                }
                parameter++;
            }
        }

        // The last record has no closing "@@@", so it is flushed here.
        if (parameter >= 7)
        {
            ContentValues cv = new ContentValues();
            cv.put("id", rec.id.value);
            cv.put("owner_id", rec.ownerId.value);
            cv.put("code", rec.code);
            cv.put("descr", rec.descr);
            cv.put("address", rec.address);
            cv.put("phones", rec.phones);
            cv.put("contacts", rec.contacts);
            cv.put("price_type_id", rec.priceTypeId.value);

            cvs[batchIdx] = cv;
            batchIdx++;
            if (batchIdx >= batchSize) {
                resolver.bulkInsert(MTradeContentProvider.DISTR_POINTS_URI, cvs);
                batchIdx = 0;
            }
        }

        // The batch array still holds rows from the previous full batch beyond batchIdx, so only
        // the first batchIdx entries are copied out and sent.
        if (batchIdx > 0) {
            ContentValues[] toInsert = new ContentValues[batchIdx];
            for (int i=0; i<batchIdx; i++) {
                toInsert[i] = cvs[i];
            }
            resolver.bulkInsert(MTradeContentProvider.DISTR_POINTS_URI, toInsert);
        }

        // The version row is written even when the short-format check stopped the import early.
        ContentValues cv = new ContentValues();
        cv.put("param", "D_POINTS");
        cv.put("ver", database.distrPointsVer);
        resolver.insert(MTradeContentProvider.PARAMS_URI, cv);

        return true;
    }

/**
 * Collects the uid of each SalesHistoryHeaderRecord found directly inside the element the parser
 * is on, and returns that element's "ver" attribute, or -1 when it is absent. Tags with other
 * names switch to unknown mode, so records nested inside them are not collected.
 */
static int parseSalesHistoryHeaders(Context context, MyDatabase db, XmlPullParser xpp, ArrayList<UUID> headers) throws XmlPullParserException, IOException {
    ContentResolver resolver = context.getContentResolver();

    List<DataExchange.ParseMode> parseModesStack = new ArrayList<>();
    DataExchange.ParseMode parse_mode = DataExchange.ParseMode.E_MODE_SALES_HISTORY_HEADERS;
    String s;

    s = StringUtils.orDefault(xpp.getAttributeValue(null, "ver"), "-1");
    int version;
    version = Integer.parseInt(s);

    while (true)
    {
        int eventType = xpp.next();

        if (eventType == XmlPullParser.START_TAG)
        {
            // Each start tag pushes the enclosing mode, and the matching end tag pops it back.
            // This is how nesting depth is tracked without counting.
            parseModesStack.add(parse_mode);

            String tag_name = xpp.getName();
            if ((parse_mode == DataExchange.ParseMode.E_MODE_SALES_HISTORY_HEADERS) && tag_name.equals("SalesHistoryHeaderRecord"))
            {
                parse_mode = DataExchange.ParseMode.E_MODE_SALES_HISTORY_HEADERS_RECORD;
                // A missing or malformed uid attribute makes UUID.fromString throw.
                UUID uid = UUID.fromString( xpp.getAttributeValue(null, "uid"));
                headers.add(uid);
            }
            else
                parse_mode = DataExchange.ParseMode.E_MODE_UNKNOWN;

        }
        else if (eventType == XmlPullParser.END_TAG)
        {
            // An end tag with an empty stack is the container's own end tag, so parsing stops
            // there.
            if (parseModesStack.size() == 0)
                return version;

            parse_mode = parseModesStack.get(parseModesStack.size()-1);
            parseModesStack.remove(parseModesStack.size()-1);
        }
    }
}

    /**
     * Rebuilds CATALOGUE_GROUPS from folder rows of NOMENCLATURE, in depth-first tree order, with
     * each row's chain of ancestor ids in level0_id..level8_id.
     */
    public static void loadCatalogueGroups(ContentResolver resolver, Resources resources, String columnToQuery) {

        List<String> descriptions = new ArrayList<>();
        resolver.delete(MTradeContentProvider.CATALOGUE_GROUPS_URI, null, null);

        class CatalogueItem {
            String descr;
            String id;
            String parentId;
            int level;
        }

        String[] nomenclatureQuery = { "_id", "id", "parent_id", "descr" };
        Cursor cursor;

        List<CatalogueItem> items = new ArrayList<>();
        if (AppSettings.getInstance().catalogue.sortByOrder) {
            cursor = resolver.query(MTradeContentProvider.NOMENCLATURE_URI, nomenclatureQuery, "isFolder=1", null, "order_for_sorting, descr");
        } else {
            cursor = resolver.query(MTradeContentProvider.NOMENCLATURE_URI, nomenclatureQuery, "isFolder=1", null, "descr");
        }

        if (cursor != null) {
            int descrIdx = cursor.getColumnIndex("descr");
            int idIdx = cursor.getColumnIndex("id");
            int parentIdIdx = cursor.getColumnIndex("parent_id");
            int rowidIdx = cursor.getColumnIndex("_id");

            int idx, idx2;

            {//for fake top element
                CatalogueItem item = new CatalogueItem();
                item.descr = resources.getString(R.string.catalogue_all);
                item.id = null;
                item.parentId = null;
                item.level = 0;
                items.add(item);
            }

            {
                // Root node: top-level folders are those whose parent_id equals this id string
                // exactly, spaces included. It has level 0, so it fills level0_id for every row
                // written after it.
                CatalogueItem item = new CatalogueItem();
                item.descr = resources.getString(R.string.catalogue_node);
                item.id = "     0   ";
                item.parentId = "";
                item.level = 0;
                items.add(item);
            }

            while (cursor.moveToNext()) {
                String descr = cursor.getString(descrIdx);
                String id = cursor.getString(idIdx);
                String parentId = cursor.getString(parentIdIdx);
                String rowid = cursor.getString(rowidIdx);

                CatalogueItem item = new CatalogueItem();
                item.descr = descr;
                item.id = id;
                item.parentId = parentId;
                item.level = 0;
                items.add(item);
            }

            // move children directly after their parent and set their level
            for (idx = 1; idx < items.size(); idx++) {
                idx2 = idx + 1;
                for (int idx3 = idx + 1; idx3 < items.size(); idx3++) {
                    if (items.get(idx3).parentId.equals(items.get(idx).id)) {
                        items.get(idx3).level = items.get(idx).level + 1;

                        // Inserting at idx2, which is never past idx3, shifts the original entry
                        // up by one, so it is removed at idx3+1. The element now at idx3 was
                        // already examined, so none is skipped.
                        items.add(idx2, items.get(idx3));
                        items.remove(idx3 + 1);
                        idx2++;
                    }
                }
            }

            // Holds the id of the current ancestor at each depth. Only depths 0..8 are stored, and
            // deeper levels get no slot.
            String[] levels_ids = new String[9];
            int oldLevel = -1;
            ContentValues[] cvs = null;
            if (items.size() > 1) {
                cvs = new ContentValues[items.size()-1];
            }


            for (int i = 0; i < items.size(); i++) {
                CatalogueItem item = items.get(i);

                int level = item.level;
                String s = "";
                for (int i2 = 1; i2 < level; i2++)
                    s += " ";
                if (level > 0)
                    s += "> ";
                s += item.descr;
                descriptions.add(s);
                if (i > 0) {
                    // If the level jumps down by more than one, the skipped slots are filled with
                    // this item's own id.
                    while (true) {
                        oldLevel++;
                        if (oldLevel < level)
                        {
                            if (oldLevel < 9)
                                levels_ids[oldLevel] = item.id;
                            else
                                break;
                        }
                        else
                            break;
                    }

                    if (level < 9)
                        levels_ids[level] = item.id;

                    ContentValues cv = new ContentValues();
                    cv.put("id", item.id);
                    cv.put("ord_idx", i);
                    cv.put("groupDescr", item.descr);
                    cv.put("level", item.level);
                    // Slots deeper than this item may still hold ids from an earlier branch. The
                    // level checks write null for those instead.
                    cv.put("level0_id", (item.level >= 0)?levels_ids[0]:null);
                    cv.put("level1_id", (item.level >= 1)?levels_ids[1]:null);
                    cv.put("level2_id", (item.level >= 2)?levels_ids[2]:null);
                    cv.put("level3_id", (item.level >= 3)?levels_ids[3]:null);
                    cv.put("level4_id", (item.level >= 4)?levels_ids[4]:null);
                    cv.put("level5_id", (item.level >= 5)?levels_ids[5]:null);
                    cv.put("level6_id", (item.level >= 6)?levels_ids[6]:null);
                    cv.put("level7_id", (item.level >= 7)?levels_ids[7]:null);
                    cv.put("level8_id", (item.level >= 8)?levels_ids[8]:null);

                    // The row index is shifted by one because item 0 is not stored, while ord_idx
                    // keeps the list position, so the first stored row has ord_idx 1.
                    cvs[i-1] = cv;

                    oldLevel = level;
                }
            }

            if (cvs != null)
            {
                resolver.bulkInsert(MTradeContentProvider.CATALOGUE_GROUPS_URI, cvs);
            }
        }
    }

    /**
     * Same line format and version rules as importDistrPoints, with the fields id, code, descr and
     * position. Rows are inserted one at a time, and a non-numeric position throws
     * NumberFormatException.
     */
    static boolean importDistribContracts(ContentResolver resolver, MyDatabase database, String distribContracts, boolean shortFormat) {
        boolean finished = false;
        int parameter = -109;

        MyDatabase.DistribContractRecord rec = new MyDatabase.DistribContractRecord();

        if (!shortFormat) {
            resolver.delete(MTradeContentProvider.DISTRIB_CONTRACTS_URI, null, null);
        }

        String[] arr = distribContracts.split("\n");
        for (String el:arr) {
            if (finished)
                break;
            if (el != null) {
                el = el.replace("\r", "");
            }
            if (el.isEmpty() && (parameter==-109))
                continue;
            if (el.equals("@@@")) {
                if (parameter >= 3)
                {
                    ContentValues cv = new ContentValues();
                    cv.put("id", rec.id.value);
                    cv.put("code", rec.code);
                    cv.put("descr", rec.descr);
                    cv.put("position", rec.position);

                    resolver.insert(MTradeContentProvider.DISTRIB_CONTRACTS_URI, cv);
                }
                parameter = 0;
            } else if (shortFormat && (el.length()>4) && el.substring(0,4).equals("@@@#")) {
                resolver.delete(MTradeContentProvider.DISTRIB_CONTRACTS_URI, "id=?", new String[] { el.substring(4, el.length()) } );
                parameter = 0;
            } else {
                switch (parameter) {
                    case -109: {
                        if (shortFormat) {
                            int parsedVersion=Integer.parseInt(el);
                            if ((database.distribContractsVer >= parsedVersion) && (parsedVersion >= 0)) {
                                finished = true;
                            } else if (parsedVersion < 0) {
                                parsedVersion = -parsedVersion;
                                database.distribContractsVer = parsedVersion;
                                resolver.delete(MTradeContentProvider.DISTRIB_CONTRACTS_URI, null, null);
                                shortFormat = false;
                            } else {
                                database.distribContractsVer = parsedVersion;
                            }
                        } else {
                            database.distribContractsVer = Integer.parseInt(el);
                        }
                    } break;
                    case -108: {
                        // second header line is only checked to be a number
                        Integer.parseInt(el);
                    } break;
                    case 0: {
                        rec.id = new MyDatabase.MyID(el);
                    } break;
                    case 1: {
                        rec.code = new String(el);
                    } break;
                    case 2: {
                        rec.descr = new String(el);
                    } break;
                    case 3: {
                        rec.position = Integer.parseInt(el);
                    } break;
                }
                parameter++;
            }
        }

        if (parameter >= 3)
        {
            ContentValues cv = new ContentValues();
            cv.put("id", rec.id.value);
            cv.put("code", rec.code);
            cv.put("descr", rec.descr);
            cv.put("position", rec.position);

            resolver.insert(MTradeContentProvider.DISTRIB_CONTRACTS_URI, cv);
        }

        ContentValues cv = new ContentValues();
        cv.put("param", "DISTRIBS_CONTRACTS");
        cv.put("ver", database.distribContractsVer);
        resolver.insert(MTradeContentProvider.PARAMS_URI, cv);

        return true;
    }

/**
 * Reads the routes element the parser is on. Route children become ROUTES rows, LineRecord
 * children of a Route become ROUTE_LINES rows, and in short format RouteToDelete removes a route
 * with its lines. The "ver" attribute is required in both formats.
 */
static LoadResult importRoutes(Context context, MyDatabase db, XmlPullParser xpp, boolean shortFormat) throws XmlPullParserException, IOException {
    ContentResolver resolver = context.getContentResolver();

    List<ParseMode> parseModesStack = new ArrayList<ParseMode>();
    ParseMode parse_mode = ParseMode.E_MODE_ROUTES;
    String s;

    ContentValues[] cvs = new ContentValues[300];
    ContentValues[] cvs2 = new ContentValues[300];
    int routes_cvs_size = 0;
    int route_lines_cvs_size = 0;

    if (shortFormat) {
        int version;
        s = xpp.getAttributeValue(null, "ver");
        version = Integer.parseInt(s);

        // When the stored version is already current, this returns before reading the element's
        // content, so the parser is still on its start tag.
        if ((db.routesVer >= version) && (version >= 0))
            return new LoadResult( false );
        else if (version < 0) {
            // A negative version means a full reload: both tables are emptied, the absolute value
            // is stored, and deletions are no longer applied.
            version = -version;
            db.routesVer = version;

            resolver.delete(MTradeContentProvider.ROUTES_URI, null, null);
            resolver.delete(MTradeContentProvider.ROUTE_LINES_URI, null, null);

            shortFormat = false;
        } else {
            db.routesVer = version;
        }
    } else {
        resolver.delete(MTradeContentProvider.ROUTES_URI, null, null);
        resolver.delete(MTradeContentProvider.ROUTE_LINES_URI, null, null);

        s = xpp.getAttributeValue(null, "ver");
        db.routesVer = Integer.parseInt(s);
    }

    s = StringUtils.orDefault(xpp.getAttributeValue(null, "system_ver"), "0");
    int requiredVersion;
    requiredVersion = Integer.parseInt(s);

    String routeID = "";
    int lineNo = 0;

    while (true)
    {
        int eventType = xpp.next();

        if (eventType == XmlPullParser.START_TAG)
        {
            parseModesStack.add(parse_mode);

            String tag_name = xpp.getName();
            if ((parse_mode == ParseMode.E_MODE_ROUTES) && tag_name.equals("RouteToDelete"))
            {
                parse_mode = ParseMode.E_MODE_ROUTE_TO_DELETE;

                if (shortFormat) {
                    resolver.delete(MTradeContentProvider.ROUTES_URI, "id=?", new String[] { xpp.getAttributeValue(null, "route_id") } );
                    resolver.delete(MTradeContentProvider.ROUTE_LINES_URI, "route_id=?", new String[] { xpp.getAttributeValue(null, "route_id") } );
                }
            }
            else if ((parse_mode == ParseMode.E_MODE_ROUTES) && tag_name.equals("Route"))
            {
                parse_mode = ParseMode.E_MODE_ROUTE_RECORD;

                ContentValues cv = new ContentValues();

                cv.clear();
                // Kept so that following LineRecord rows attach to this route.
                routeID = xpp.getAttributeValue(null, "route_id");
                cv.put("id", routeID);
                cv.put("code", xpp.getAttributeValue(null, "code"));
                cv.put("descr", xpp.getAttributeValue(null, "descr"));
                cv.put("manager_id", xpp.getAttributeValue(null, "manager_id"));

                cvs[routes_cvs_size] = cv;
                routes_cvs_size++;
                if (routes_cvs_size>=300) {
                    resolver.bulkInsert(MTradeContentProvider.ROUTES_URI, cvs);
                    routes_cvs_size = 0;
                }

                // Line numbers restart at 1 for each route.
                lineNo = 0;
            }
            else if ((parse_mode == ParseMode.E_MODE_ROUTE_RECORD) && tag_name.equals("LineRecord"))
            {
                parse_mode = ParseMode.E_MODE_ROUTE_LINE;
                lineNo++;

                ContentValues cv = new ContentValues();
                cv.clear();
                cv.put("route_id", routeID);
                cv.put("lineno", lineNo);
                cv.put("distr_point_id", xpp.getAttributeValue(null, "distr_point_id"));
                cv.put("visit_time", xpp.getAttributeValue(null, "visit_time"));

                cvs2[route_lines_cvs_size] = cv;
                route_lines_cvs_size++;
                if (route_lines_cvs_size>=300) {
                    resolver.bulkInsert(MTradeContentProvider.ROUTE_LINES_URI, cvs2);
                    route_lines_cvs_size = 0;
                }
            }
            else
            {
                parse_mode = ParseMode.E_MODE_UNKNOWN;
            }

        }
        else if (eventType == XmlPullParser.END_TAG)
        {
            // The mode is still E_MODE_ROUTES only when the container itself closes, so the
            // partial batches and the version row are written exactly once, at the end.
            if (parse_mode == ParseMode.E_MODE_ROUTES)
            {
                if (routes_cvs_size>0) {
                    ContentValues[] to_insert = new ContentValues[routes_cvs_size];
                    for (int i=0;i<routes_cvs_size;i++)
                        to_insert[i] = cvs[i];
                    resolver.bulkInsert(MTradeContentProvider.ROUTES_URI, to_insert);
                }

                if (route_lines_cvs_size>0) {
                    ContentValues[] to_insert = new ContentValues[route_lines_cvs_size];
                    for (int i=0;i<route_lines_cvs_size;i++)
                        to_insert[i] = cvs2[i];
                    resolver.bulkInsert(MTradeContentProvider.ROUTE_LINES_URI, to_insert);
                }

                ContentValues cv = new ContentValues();

                cv.clear();
                cv.put("param", "ROUTES");
                cv.put("ver", db.routesVer);
                resolver.insert(MTradeContentProvider.PARAMS_URI, cv);
            }

            if (parseModesStack.size() == 0)
                return new LoadResult( true, ParseMode.E_MODE_ROUTES, context.getString(R.string.message_routes_loaded) );

            parse_mode = parseModesStack.get(parseModesStack.size()-1);
            parseModesStack.remove(parseModesStack.size()-1);
        }
    }
}

/**
 * Same version handling as importRoutes, for STOCKS. Each Stock is inserted immediately, and its
 * "flags" attribute must be numeric.
 */
static LoadResult importStocks(Context context, MyDatabase db, XmlPullParser xpp, boolean shortFormat) throws XmlPullParserException, IOException {
    ContentResolver resolver = context.getContentResolver();

    List<ParseMode> parseModesStack = new ArrayList<ParseMode>();
    ParseMode parse_mode = ParseMode.E_MODE_STOCKS;
    String s;

    if (shortFormat) {
        int version;
        s = xpp.getAttributeValue(null, "ver");
        version = Integer.parseInt(s);

        if ((db.stocksVer >= version) && (version >= 0))
            return new LoadResult( false );
        else if (version < 0) {
            version = -version;
            db.stocksVer = version;

            resolver.delete(MTradeContentProvider.STOCKS_URI, null, null);

            shortFormat = false;
        } else {
            db.stocksVer = version;
        }
    } else {
        resolver.delete(MTradeContentProvider.STOCKS_URI, null, null);

        s = xpp.getAttributeValue(null, "ver");
        db.stocksVer = Integer.parseInt(s);
    }

    s = StringUtils.orDefault(xpp.getAttributeValue(null, "system_ver"), "0");
    int requiredVersion;
    requiredVersion = Integer.parseInt(s);

    while (true)
    {
        int eventType = xpp.next();

        if (eventType == XmlPullParser.START_TAG)
        {
            parseModesStack.add(parse_mode);

            String tag_name = xpp.getName();
            if ((parse_mode == ParseMode.E_MODE_STOCKS) && tag_name.equals("StockToDelete"))
            {
                parse_mode = ParseMode.E_MODE_STOCK_TO_DELETE;

                if (shortFormat) {
                    resolver.delete(MTradeContentProvider.STOCKS_URI, "id=?", new String[] { xpp.getAttributeValue(null, "stock_id") } );
                }
            }
            else if ((parse_mode == ParseMode.E_MODE_STOCKS) && tag_name.equals("Stock"))
            {
                parse_mode = ParseMode.E_MODE_STOCK_RECORD;

                ContentValues cv = new ContentValues();

                cv.clear();
                cv.put("id", xpp.getAttributeValue(null, "stock_id"));
                cv.put("code", xpp.getAttributeValue(null, "code"));
                cv.put("descr", xpp.getAttributeValue(null, "descr"));
                cv.put("flags", Integer.parseInt(xpp.getAttributeValue(null, "flags")));
                resolver.insert(MTradeContentProvider.STOCKS_URI, cv);
            }
            else
            {
                parse_mode = ParseMode.E_MODE_UNKNOWN;
            }

        }
        else if (eventType == XmlPullParser.END_TAG)
        {
            // Only the container's end tag leaves the mode at E_MODE_STOCKS, so the version row is
            // written once.
            if (parse_mode == ParseMode.E_MODE_STOCKS)
            {
                ContentValues cv = new ContentValues();

                cv.clear();
                cv.put("param", "STOCKS");
                cv.put("ver", db.stocksVer);
                resolver.insert(MTradeContentProvider.PARAMS_URI, cv);
            }

            if (parseModesStack.size() == 0)
                return new LoadResult( true, ParseMode.E_MODE_STOCKS, context.getString(R.string.message_stocks_loaded) );

            parse_mode = parseModesStack.get(parseModesStack.size()-1);
            parseModesStack.remove(parseModesStack.size()-1);
        }
    }
}

/**
 * Returns "" for an empty list. Otherwise it copies the params into quotedArray starting at
 * offset, so the array needs at least offset + params.size() slots.
 */
public static String buildPlaceholders(List<String> params, String[] quotedArray, int offset) {
    if (params.size() == 0) {
        return "";
    }

    StringBuilder sb = new StringBuilder();

    sb.append("(?");
    for (int i = 0; i < params.size(); i++) {
        sb.append(",?");
        quotedArray[offset + i] = params.get(i);
    }
    sb.append(")");

    return sb.toString();
}

}
