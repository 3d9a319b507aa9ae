package ru.albeno.mtrade;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DataExchange {
    /**
     * Writes pending visits as CRLF-separated text. Fields are positional, so the number and order
     * of lines written here fix the record layout. It returns true only if at least one route date
     * row was found; empty visits alone leave it false. vd_ids is appended to and not cleared.
     */
    static boolean writeVisitsText(BufferedWriter writer, ContentResolver cr, MyDatabase db, ArrayList<Long> vd_ids) throws IOException {
        boolean result = false;
        boolean self_visit_exists = false;
        // Each pending empty visit gets its own marker block, ahead of all route data.
        for (Map.Entry<UUID,Integer> pair : db.emptyVisits.entrySet()) {
            writer.write("##EMPTYVISITPDA##\r\n");
            writeEmptyVisitText(writer, pair.getKey(), pair.getValue().intValue());
        } // for all toclose visits
        AppGlobals appglobal = AppGlobals.getInstance();
        HashSet<Long> rd_ids = new HashSet<>();
        // A route date is sent if any of its lines has an unacknowledged change on either side.
        // The HashSet removes duplicates when several lines of one route date are pending.
        Cursor c_rd_ids = cr.query(MTradeContentProvider.REAL_ROUTES_LINES_CONTENT_URI, new String[] {"real_route_id"}, "(versionPDA_ack<>versionPDA or version<>version_ack)", null, null);
        int T1_real_route_id_idx = c_rd_ids.getColumnIndex("real_route_id");
        while (c_rd_ids.moveToNext()) {
            rd_ids.add(c_rd_ids.getLong(T1_real_route_id_idx));
        } // while Cursor
        c_rd_ids.close();
        for (Long rd_id : rd_ids) {
            Uri visits_of_rd_uri = ContentUris.withAppendedId(MTradeContentProvider.REAL_ROUTES_DATES_CONTENT_URI, rd_id);
            Cursor c = cr.query(visits_of_rd_uri, new String[]{"_id", "uid", "id", "route_date", "route_id", "route_descr"}, null, null, null);
            int TR_uid_idx = c.getColumnIndex("uid");
            int TR_route_id_idx = c.getColumnIndex("id");
            int TR_route_date_idx = c.getColumnIndex("route_date");
            while (c.moveToNext()) {
                if (!self_visit_exists) {
                    result=true;
                    self_visit_exists = true;
                }
                UUID self_uid = UUID.fromString(c.getString(TR_uid_idx));
                String self_id_str = c.getString(TR_route_id_idx);
                String self_date_str = c.getString(TR_route_date_idx);
                // Header of one route date: 0, the exchange format, a "@@@" separator, then uid,
                // id and date, followed by six fixed "-1" lines.
                writer.write("##VISITPDA##\r\n");
                writer.write(String.format("%d\r\n",0));
                writer.write(String.format("%d\r\n",appglobal.exchangeFormat.value));
                writer.write("@@@\r\n");
                writer.write(self_uid.toString());
                writer.write("\r\n");
                writer.write(String.format("%s\r\n", self_id_str));
                writer.write(String.format("%s\r\n", self_date_str));
                writer.write("-1\r\n");
                writer.write("-1\r\n");
                writer.write("-1\r\n");
                writer.write("-1\r\n");
                writer.write("-1\r\n");
                writer.write("-1\r\n");
                // All lines of the route date are written in lineno order, including lines without
                // pending changes.
                Cursor c1 = cr.query(
                        MTradeContentProvider.REAL_ROUTES_LINES_CONTENT_URI,
                        new String[] {
                                "_id",
                                "lineno",
                                "distr_point_id",
                                "start_visit_time",
                                "end_visit_time",
                                "version",
                                "version_ack",
                                "versionPDA",
                                "versionPDA_ack",
                                "datecoord",
                                "latitude",
                                "longitude"
                        },
                        "real_route_id=?",
                        new String[]{Long.toString(rd_id)}
                        ,"lineno");
                int T1_id_idx = c1.getColumnIndex("lineno");
                int T1_lineno_idx = c1.getColumnIndex("lineno");
                int T1_distr_point_id_idx = c1.getColumnIndex("distr_point_id");
                int T1_start_visit_time_idx = c1.getColumnIndex("start_visit_time");
                int T1_end_visit_time_idx = c1.getColumnIndex("end_visit_time");
                int T1_version_idx = c1.getColumnIndex("version");
                int T1_version_ack_idx = c1.getColumnIndex("version_ack");
                int T1_versionPDA_idx = c1.getColumnIndex("versionPDA");
                int T1_versionPDA_ack_idx = c1.getColumnIndex("versionPDA_ack");
                int T1_datecoord_idx = c1.getColumnIndex("datecoord");
                int T1_latitude_idx = c1.getColumnIndex("latitude");
                int T1_longitude_idx = c1.getColumnIndex("longitude");
                while (c1.moveToNext()) {
                    writer.write(String.format("%d\r\n",c1.getInt(T1_lineno_idx)));
                    writer.write(String.format("%d\r\n",c1.getInt(T1_version_idx)));
                    writer.write(String.format("%d\r\n",c1.getInt(T1_version_idx)));
                    writer.write(String.format("%d\r\n",c1.getInt(T1_versionPDA_idx)));
                    writer.write(String.format("%d\r\n",c1.getInt(T1_versionPDA_ack_idx)));
                    writer.write(String.format("%s\r\n",c1.getString(T1_datecoord_idx)));
                    // Coordinates are written with six decimals.
                    writer.write(String.format("%s\r\n",FormatUtils.formatDouble(c1.getDouble(T1_latitude_idx), "%.6f")));
                    writer.write(String.format("%s\r\n",FormatUtils.formatDouble(c1.getDouble(T1_longitude_idx), "%.6f")));
                    writer.write(String.format("%s\r\n",c1.getString(T1_distr_point_id_idx)));
                    writer.write(String.format("%s\r\n",c1.getString(T1_start_visit_time_idx)));
                    writer.write(String.format("%s\r\n",c1.getString(T1_end_visit_time_idx)));
                    // Each line record ends with four fixed "-1" lines; the positional layout
                    // depends on that count.
                    writer.write("-1\r\n");
                    writer.write("-1\r\n");
                    writer.write("-1\r\n");
                    writer.write("-1\r\n");
                    vd_ids.add(c1.getLong(T1_id_idx));
                }
                c1.close();
            } // while inner Cursor
            c.close();
        }
        c_rd_ids.close();
        return result;
    } // static boolean writeVisitsText

    /**
     * Outcome of one load step. message defaults to an empty string, uids to null and count to 0.
     */
    public static class LoadResult {
        boolean success;
        String message;
        ParseMode mode;
        ArrayList<UUID> uids;
        int count;
        LoadResult(boolean success_p) { success = success_p; message = ""; mode=null; uids=null; count=0; }
        LoadResult(boolean success_p, ParseMode mode_p) { success = success_p; message = ""; mode=mode_p; uids=null; count=0; }
        LoadResult(boolean success_p, ParseMode mode_p, String message_p) { success = success_p; message = message_p; mode=mode_p; uids=null; count=0; }
    } // public static class LoadResult


    /**
     * Parses the line-based agreements payload. The first line is the version and the second a
     * number that is only parsed; after that each "@@@" line opens a record whose fields follow
     * one per line. A record is stored when the next "@@@" arrives or the input ends. Always
     * returns true, and always writes the version row, even when loading stops early.
     */
    static boolean importAgreements(ContentResolver cr, MyDatabase db, String S, boolean bIsPartial) {
        ContentValues cv_current;
        ContentValues[] manyv = new ContentValues[300];
        int manyc = 0;
        if (!bIsPartial) cr.delete(MTradeContentProvider.AGREEMENTS30_CONTENT_URI, null, null);
        MyDatabase.Agreement30Record current = new MyDatabase.Agreement30Record();
        boolean stop = false;
        // -109 and -108: header lines, 0 and up: fields of the current record
        int mode = -109;
        // Lines may end in "\r\n" or "\n"; the "\r" is removed per line below.
        String[] S_arr = S.split("\n");
        for (String STmp : S_arr) {
            if (stop) break;
            String STmp2 = STmp.replace("\r", "");
            // Blank lines are skipped only before the version line. Inside a record a blank line
            // still counts as a field and moves mode on.
            if (STmp2.isEmpty() && mode == -109) continue;
            if (STmp2.equals("@@@")) {
                // mode reaches 6 only after the id, owner, code, descr, price type and sale lines
                // were read. A "@@@" that follows only the two header lines (mode is then -107)
                // stores nothing.
                if (mode >= 6) {
                    current.descr = current.descr.replace("%", "0");
                    cv_current = new ContentValues();
                    cv_current.put("id", current.id.value);
                    cv_current.put("owner_id", current.ownerId.toString());
                    cv_current.put("code", current.code);
                    cv_current.put("descr", current.descr);
                    cv_current.put("price_type_id", current.priceTypeId.toString());
                    cv_current.put("kredit_days", current.kreditDays);
                    cv_current.put("kredit_sum", current.kreditSum);
                    cv_current.put("organization_id", current.organizationId.toString());
                    cv_current.put("default_manager_id", current.defaultManagerId.toString());
                    cv_current.put("sale_id", current.saleId.toString());
                    cv_current.put("flags", current.flags);
                    manyv[manyc++] = cv_current;
                    // Flush in batches of 300 so the array never overflows. manyc restarts at 0
                    // and the old entries are overwritten.
                    if (manyc >= 300) {
                        cr.bulkInsert(MTradeContentProvider.AGREEMENTS30_CONTENT_URI, manyv);
                        manyc = 0;
                    }
                }
                mode = 0;
                continue;
            }
            // A deletion line is "@@@#" followed by id and owner_id of equal width, and it is
            // honoured only in a partial load. It resets mode to 0, so the following lines are
            // read as a new record's fields.
            if (bIsPartial && STmp2.length() > 4 && STmp2.substring(0, 4).equals("@@@#")) {
                // partial load: delete the record given by id and owner_id
                if (STmp2.length() == 76) {
                    cr.delete(MTradeContentProvider.AGREEMENTS30_CONTENT_URI, "id=? and owner_id=?", new String[]{STmp2.substring(4, 40), STmp2.substring(40, 76)});
                } else if (STmp2.length() == 22) {
                    cr.delete(MTradeContentProvider.AGREEMENTS30_CONTENT_URI, "id=? and owner_id=?", new String[]{STmp2.substring(4, 13), STmp2.substring(13, 22)});
                }
                mode = 0;
                continue;
            }
            switch (mode) {
                case -109:
                    if (bIsPartial) {
                        // Version rule for partial loads. A non-negative version not newer than
                        // the stored one stops the load. A negative version forces a full reload:
                        // for example, -15 stores 15, clears the table and switches to full mode.
                        int iNewVer = Integer.parseInt(STmp2);
                        if ((db.agreements30Version >= iNewVer) && (iNewVer >= 0)) {
                            stop = true;
                        } else if (iNewVer < 0) {
                            db.agreements30Version = -iNewVer;
                            cr.delete(MTradeContentProvider.AGREEMENTS30_CONTENT_URI, null, null);
                            bIsPartial = false;
                        } else db.agreements30Version = iNewVer;
                    } else {
                        db.agreements30Version = Integer.parseInt(STmp2);
                    }
                    break;
                case -108:
                    // Parsed only so that a non-numeric second header line throws
                    // NumberFormatException; the value is not kept.
                    Integer.parseInt(STmp2);
                    break;
                case 0:
                    //@@@;id
                    current.id = new MyDatabase.MyID(STmp2);
                    // Reset here so that a record without a flags line gets 0 rather than the
                    // previous record's flags.
                    current.flags = 0;
                    break;
                case 1:
                    //owner_id
                    current.ownerId = new MyDatabase.MyID(STmp2);
                    break;
                case 2:
                    //code
                    current.code = new String(STmp2);
                    break;
                case 3:
                    //desc
                    current.descr = new String(STmp2);
                    break;
                case 4:
                    //price_type_id
                    current.priceTypeId = new MyDatabase.MyID(STmp2);
                    break;
                case 5:
                    //sale_id
                    current.saleId = new MyDatabase.MyID(STmp2);
                    break;
                case 6:
                    //kredit_days
                    current.kreditDays = Integer.parseInt(STmp2);
                    break;
                case 7:
                    //kredit_sum
                    current.kreditSum = Double.parseDouble(STmp2);
                    // Set before the organization line so that a record ending after kredit_sum
                    // still has a non-null organization id.
                    current.organizationId = new MyDatabase.MyID();
                    break;
                case 8:
                    //organization
                    current.organizationId = new MyDatabase.MyID(STmp2);
                    break;
                case 9:
                    //default manager
                    current.defaultManagerId = new MyDatabase.MyID(STmp2);
                    break;
                case 10:
                    //flags
                    current.flags = Integer.parseInt(STmp2);
                    break;
                case 11:
                    break;
            } // switch
            // The two header states run -109, then -108. Every other line, including the ignored
            // field 11, advances mode by one.
            if (mode == -109) mode = -108;
            else mode++;
        }
        // The last record has no closing "@@@", so it is stored here under the same mode >= 6
        // rule.
        if (mode >= 6) {
            current.descr = current.descr.replace("%", "0");
            cv_current = new ContentValues();
            cv_current.put("id", current.id.value);
            cv_current.put("owner_id", current.ownerId.toString());
            cv_current.put("code", current.code);
            cv_current.put("descr", current.descr);
            cv_current.put("price_type_id", current.priceTypeId.toString());
            cv_current.put("kredit_days", current.kreditDays);
            cv_current.put("kredit_sum", current.kreditSum);
            cv_current.put("organization_id", current.organizationId.toString());
            if (current.defaultManagerId != null) {
                cv_current.put("default_manager_id", current.defaultManagerId.toString());
            }
            cv_current.put("sale_id", current.saleId.toString());
            cv_current.put("flags", current.flags);
            manyv[manyc++] = cv_current;
            if (manyc >= 300) {
                cr.bulkInsert(MTradeContentProvider.AGREEMENTS30_CONTENT_URI, manyv);
                manyc = 0;
            }
        }
        if (manyc > 0) {
            // Copy into an exact-size array so that only this batch is inserted. Slots past manyc
            // hold nulls or rows inserted by an earlier flush.
            ContentValues[] manyvv = new ContentValues[manyc];
            for (int i = 0; i < manyc; ++i) manyvv[i] = manyv[i];
            cr.bulkInsert(MTradeContentProvider.AGREEMENTS30_CONTENT_URI, manyvv);
        }
        ContentValues ae30cv = new ContentValues();
        ae30cv.put("param", "AGREEMENTS30");
        ae30cv.put("ver", db.agreements30Version);
        cr.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, ae30cv);
        return true;
    }

    /**
     * Reads one PricesAgreements30 element whose start tag is the parser's current event; its
     * "ver" attribute is read first. Returns LoadResult(false) for a stale partial update, leaving
     * the parser on that start tag. Otherwise it consumes everything up to the matching end tag.
     */
    static LoadResult parsePricesAgreements(Context context, MyDatabase db, XmlPullParser xpp, boolean bIsPartial) throws  IOException, XmlPullParserException {
        ContentResolver cr = context.getContentResolver();
        List<ParseMode> XMLParsingMode = new ArrayList<>();
        ParseMode parsing_mode = ParseMode.E_MODE_PRICES_AGREEMENTS30;
        ContentValues[] manyv = new ContentValues[300];
        int manyc = 0;

        if(bIsPartial) {
            int iNewVer = Integer.parseInt(xpp.getAttributeValue(null,"ver"));
            // Same version rule as importAgreements: stale non-negative versions are rejected, and
            // a negative version means clear everything and load in full.
            if ((db.pricesAgreements30Version >= iNewVer) && (iNewVer >= 0)) return new LoadResult(false);
            else if (iNewVer < 0) {
                db.pricesAgreements30Version = -iNewVer;
                cr.delete(MTradeContentProvider.PRICES_AGREEMENTS30_CONTENT_URI, null, null);
                bIsPartial = false;
            } else db.pricesAgreements30Version = iNewVer;
        } else {
            cr.delete(MTradeContentProvider.PRICES_AGREEMENTS30_CONTENT_URI, null, null);
            db.pricesVersion = Integer.parseInt(xpp.getAttributeValue(null,"ver"));
        }

        int iSystemVer = Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null, "system_ver"),"0"));
        do {
            final int eventType = xpp.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    ParseMode new_mode;
                    // Every start tag pushes the current mode and every end tag pops it, so
                    // nesting depth is tracked even for unknown elements. The root start tag was
                    // consumed before this loop, so the stack is empty when the root closes.
                    XMLParsingMode.add(parsing_mode);
                    String name = xpp.getName();
                    if ((parsing_mode == ParseMode.E_MODE_PRICES_AGREEMENTS30) && (name.equals("PricesAgreements30ToDelete"))) {
                        new_mode = ParseMode.E_MODE_PRICES_AGREEMENTS30_TO_DELETE;
                        // In a full load the table was already cleared, so delete entries are
                        // ignored.
                        if (bIsPartial) {
                            cr.delete(MTradeContentProvider.PRICES_AGREEMENTS30_CONTENT_URI, "agreement30_id=? and nomenclature_id=?", new String[]{xpp.getAttributeValue(null, "agreement30_id"), xpp.getAttributeValue(null, "nomenclature_id")});
                        }
                    } else if ((parsing_mode == ParseMode.E_MODE_PRICES_AGREEMENTS30) && (name.equals("PricesAgreements30Record"))) {
                        ContentValues new_cv_p3055 = new ContentValues();
                        new_mode = ParseMode.E_MODE_PRICES_AGREEMENTS30_RECORD;
                        new_cv_p3055.clear();
                        new_cv_p3055.put("agreement30_id", xpp.getAttributeValue(null, "agreement30_id"));
                        new_cv_p3055.put("nomenclature_id", xpp.getAttributeValue(null, "nomenclature_id"));
                        new_cv_p3055.put("pack_id", xpp.getAttributeValue(null, "pack_id"));
                        new_cv_p3055.put("ed_izm_id", xpp.getAttributeValue(null, "ed_izm_id"));
                        new_cv_p3055.put("edIzm", xpp.getAttributeValue(null, "edIzm"));
                        // A missing price or k attribute is stored as 0.0.
                        new_cv_p3055.put("price", Double.parseDouble(StringUtils.orDefault(xpp.getAttributeValue(null, "price"), "0.0")));
                        new_cv_p3055.put("k", Double.parseDouble(StringUtils.orDefault(xpp.getAttributeValue(null, "k"), "0.0")));
                        manyv[manyc++] = new_cv_p3055;
                        if (manyc >= 300) {
                            cr.bulkInsert(MTradeContentProvider.PRICES_AGREEMENTS30_CONTENT_URI, manyv);
                            manyc = 0;
                        }
                    } else {
                        new_mode = ParseMode.E_MODE_UNKNOWN;
                    }
                    parsing_mode = new_mode;
                    break;
                case XmlPullParser.END_TAG:
                    // The mode equals E_MODE_PRICES_AGREEMENTS30 here only when the root element
                    // itself ends. Children have switched the mode by then, so the remainder and
                    // the version row are written exactly once.
                    if (parsing_mode == ParseMode.E_MODE_PRICES_AGREEMENTS30) {
                        if (manyc > 0) {
                            ContentValues[] manyvv = new ContentValues[manyc];
                            for (int i = 0; i < manyc; ++i) manyvv[i] = manyv[i];
                            cr.bulkInsert(MTradeContentProvider.PRICES_AGREEMENTS30_CONTENT_URI, manyvv);
                        }
                        ContentValues ae30cv = new ContentValues();
                        ae30cv.clear();
                        ae30cv.put("param", "PRICES_AGREEMENTS30");
                        ae30cv.put("ver", db.pricesAgreements30Version);
                        cr.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, ae30cv);
                    }
                    if (XMLParsingMode.size() == 0) {
                        // всё окончено!
                        return new LoadResult(true,ParseMode.E_MODE_PRICES_AGREEMENTS30,context.getString(R.string.message_prices_by_agreements30_loaded));
                    } else {
                        // вытащить последнюю метку
                        parsing_mode = XMLParsingMode.get(XMLParsingMode.size() - 1);
                        XMLParsingMode.remove(XMLParsingMode.size() - 1);
                    }
                    break;
                case XmlPullParser.TEXT:
                    break;
                default:
                    break;
            } // switch

        } while (true);
    }

    /**
     * XML counterpart of writeVisitsText: one VisitPDA element per route date, with a Line child
     * per route line. It returns true only if at least one route date row was found; empty visits
     * alone leave it false. vd_ids is appended to and not cleared.
     */
    static boolean writeVisitsXml(OutputStream os, ContentResolver cr, MyDatabase db, ArrayList<Long> vd_ids) throws IOException {
        XmlSerializer xmlSerializer;
        boolean result = false;
        xmlSerializer = Xml.newSerializer();
        xmlSerializer.setOutput(os, "UTF-8");
        xmlSerializer.startDocument(null, Boolean.valueOf(true));
        // The feature is set after startDocument, so indentation applies to the elements written
        // below.
        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        xmlSerializer.startTag(null, "Visits");
        boolean self_visit_exists = false;
        // Pending empty visits are written before any route data, whether or not any route line
        // changed.
        for (Map.Entry<UUID,Integer> pair : db.emptyVisits.entrySet()) {
            writeEmptyVisitXml(xmlSerializer, pair.getKey(), pair.getValue().intValue());
        } // for all toclose visits
        AppGlobals.getInstance();
        HashSet<Long> rd_ids = new HashSet<>();
        // A route line is pending while versionPDA differs from versionPDA_ack or version differs
        // from version_ack. The set keeps each route date once, however many of its lines are
        // pending.
        Cursor c_rd_ids = cr.query(MTradeContentProvider.REAL_ROUTES_LINES_CONTENT_URI, new String[] {"real_route_id"}, "(versionPDA_ack<>versionPDA or version<>version_ack)", null, null);
        int T1_real_route_id_idx = c_rd_ids.getColumnIndex("real_route_id");
        while (c_rd_ids.moveToNext()) {
            rd_ids.add(c_rd_ids.getLong(T1_real_route_id_idx));
        } // while Cursor
        c_rd_ids.close();
        for (Long rd_id : rd_ids) {
            Uri visits_of_rd_uri = ContentUris.withAppendedId(MTradeContentProvider.REAL_ROUTES_DATES_CONTENT_URI, rd_id);
            Cursor c = cr.query(visits_of_rd_uri, new String[]{"_id", "uid", "id", "route_date", "route_id", "route_descr"}, null, null, null);
            int TR_uid_idx = c.getColumnIndex("uid");
            int TR_route_id_idx = c.getColumnIndex("id");
            int TR_route_date_idx = c.getColumnIndex("route_date");
            while (c.moveToNext()) {
                if (!self_visit_exists) {
                    result=true;
                    self_visit_exists = true;
                }
                UUID self_uid = UUID.fromString(c.getString(TR_uid_idx));
                String self_id_str = c.getString(TR_route_id_idx);
                String self_date_str = c.getString(TR_route_date_idx);
                xmlSerializer.startTag(null, "VisitPDA");
                xmlSerializer.attribute(null, "real_route_date_uid", self_uid.toString());
                xmlSerializer.attribute(null, "real_route_date_id", self_id_str);
                xmlSerializer.attribute(null, "real_route_date", self_date_str);
                Cursor c1 = cr.query(
                        MTradeContentProvider.REAL_ROUTES_LINES_CONTENT_URI,
                        new String[] {
                                "_id",
                                "lineno",
                                "distr_point_id",
                                "start_visit_time",
                                "end_visit_time",
                                "version",
                                "version_ack",
                                "versionPDA",
                                "versionPDA_ack",
                                "datecoord",
                                "latitude",
                                "longitude"
                        },
                        "real_route_id=?",
                        new String[]{Long.toString(rd_id)}
                        ,"lineno");
                int T1_id_idx = c1.getColumnIndex("lineno");
                int T1_lineno_idx = c1.getColumnIndex("lineno");
                int T1_distr_point_id_idx = c1.getColumnIndex("distr_point_id");
                int T1_start_visit_time_idx = c1.getColumnIndex("start_visit_time");
                int T1_end_visit_time_idx = c1.getColumnIndex("end_visit_time");
                int T1_version_idx = c1.getColumnIndex("version");
                int T1_version_ack_idx = c1.getColumnIndex("version_ack");
                int T1_versionPDA_idx = c1.getColumnIndex("versionPDA");
                int T1_versionPDA_ack_idx = c1.getColumnIndex("versionPDA_ack");
                int T1_datecoord_idx = c1.getColumnIndex("datecoord");
                int T1_latitude_idx = c1.getColumnIndex("latitude");
                int T1_longitude_idx = c1.getColumnIndex("longitude");
                while (c1.moveToNext()) {
                    xmlSerializer.startTag(null, "Line");
                    xmlSerializer.attribute(null,"lineno",String.format("%d", c1.getInt(T1_lineno_idx)));
                    xmlSerializer.attribute(null,"_version",String.format("%d", c1.getInt(T1_version_idx)));
                    xmlSerializer.attribute(null,"version_ack",String.format("%d", c1.getInt(T1_version_idx)));
                    xmlSerializer.attribute(null,"versionPDA",String.format("%d", c1.getInt(T1_versionPDA_idx)));
                    xmlSerializer.attribute(null,"versionPDA_ack",String.format("%d", c1.getInt(T1_versionPDA_ack_idx)));
                    xmlSerializer.attribute(null,"datecoord",c1.getString(T1_datecoord_idx));
                    xmlSerializer.attribute(null,"latitude", FormatUtils.formatDouble(c1.getDouble(T1_latitude_idx), "%.6f"));
                    xmlSerializer.attribute(null,"longitude", FormatUtils.formatDouble(c1.getDouble(T1_longitude_idx), "%.6f"));
                    xmlSerializer.attribute(null,"distr_point_id",c1.getString(T1_distr_point_id_idx));
                    xmlSerializer.attribute(null,"start_visit_time",c1.getString(T1_start_visit_time_idx));
                    xmlSerializer.attribute(null,"end_visit_time",c1.getString(T1_end_visit_time_idx));
                    vd_ids.add(c1.getLong(T1_id_idx));
                    xmlSerializer.endTag(null, "Line");
                }
                c1.close();
                xmlSerializer.endTag(null, "VisitPDA");
            } // while inner Cursor
            c.close();
        }
        c_rd_ids.close();
        xmlSerializer.endTag(null, "Visits");
        xmlSerializer.endDocument();
        xmlSerializer.flush();
        return result;
    } // static boolean writeVisitsXml

} // class DataExchange
