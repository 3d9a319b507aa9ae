package ru.albeno.mtrade;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataExchange {

    /**
     * Outcome of a load. Every constructor starts uids as null and count as 0, and only the
     * three-argument one sets a message.
     */
    public static class LoadResult {
        boolean success;
        String message;
        ParseMode mode;
        ArrayList<UUID> uids;
        int count;

        LoadResult(boolean z) {
            this.success = z;
            this.message = "";
            this.mode = null;
            this.uids = null;
            this.count = 0;
        }

        LoadResult(boolean z, ParseMode parseMode, String str) {
            this.success = z;
            this.message = str;
            this.mode = parseMode;
            this.uids = null;
            this.count = 0;
        }

        LoadResult(boolean z, ParseMode parseMode) {
            this.success = z;
            this.message = "";
            this.mode = parseMode;
            this.uids = null;
            this.count = 0;
        }
    }

    /**
     * Applies the server's route versions and acknowledgements from a visit-updates feed to the
     * stored route lines. The parser must be positioned on the root start tag, because system_ver
     * is read from it. Parse and number errors propagate to the caller.
     */
    static LoadResult loadVisitUpdates(Context context, MyDatabase myDatabase, XmlPullParser xmlPullParser, ArrayList<UUID> uids) throws XmlPullParserException, IOException {
        ContentResolver contentResolver = context.getContentResolver();
        List<ParseMode> modeStack = new ArrayList<>();
        ParseMode parseMode = ParseMode.E_MODE_VISIT_M;
        Long routeId = 0L;
        // Versions of one line of a visit's route as stored on the device
        class RouteLine {
            int lineno;
            String distrPointId;
            int version;
            int versionAck;
            int versionPDA;
            int versionPDAAck;
        }
        class RouteLines {
            ArrayList<RouteLine> items;
        }
        RouteLines routeLines = new RouteLines();
        routeLines.items = new ArrayList<>();
        // Only checks that the format version is a number
        Integer.parseInt(Common.nvl(xmlPullParser.getAttributeValue(null, "system_ver"), "0"));
        UUID visitUid = null;
        boolean routeFound = false;
        boolean inSync = false;
        boolean lastLineSeen = false;
        boolean changed = false;
        while (true) {
            int eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.START_TAG) {
                // Every start tag pushes the current mode and every end tag pops it. Unknown
                // elements and their children are therefore walked as E_MODE_UNKNOWN without
                // losing the position.
                modeStack.add(parseMode);
                String name = xmlPullParser.getName();
                if (parseMode == ParseMode.E_MODE_VISIT_M && name.equals("VisitRecord")) {
                    parseMode = ParseMode.E_MODE_VISIT_M_RECORD;
                    // Braces are stripped so that both the braced and the bare uid forms parse.
                    visitUid = UUID.fromString(xmlPullParser.getAttributeValue(null, "visit_uid").replace("{", "").replace("}", ""));
                    // When several routes share the uid, the one with the latest route_date is
                    // used. With none, routeFound is false and the visit is recorded in
                    // visitsNotFound at its closing tag.
                    Cursor query = contentResolver.query(MTradeContentProvider.REAL_ROUTES_CONTENT_URI, new String[]{"_id"}, "uid=?", new String[]{visitUid.toString()}, "route_date desc");
                    if (query.moveToNext()) {
                        routeId = query.getLong(0);
                        routeFound = true;
                    } else {
                        routeFound = false;
                    }
                    query.close();
                    routeLines.items.clear();
                    Cursor query2 = contentResolver.query(MTradeContentProvider.REAL_ROUTES_LINES_CONTENT_URI, new String[]{"_id", "lineno", "distr_point_id", "version", "version_ack", "versionPDA", "versionPDA_ack"}, "real_route_id=?", new String[]{Long.toString(routeId.longValue())}, "lineno");
                    int columnIndex = query2.getColumnIndex("lineno");
                    int columnIndex2 = query2.getColumnIndex("distr_point_id");
                    int columnIndex3 = query2.getColumnIndex("version");
                    int columnIndex4 = query2.getColumnIndex("version_ack");
                    int columnIndex5 = query2.getColumnIndex("versionPDA");
                    int columnIndex6 = query2.getColumnIndex("versionPDA_ack");
                    while (query2.moveToNext()) {
                        RouteLine line = new RouteLine();
                        line.lineno = query2.getInt(columnIndex);
                        line.distrPointId = query2.getString(columnIndex2);
                        line.version = query2.getInt(columnIndex3);
                        line.versionAck = query2.getInt(columnIndex4);
                        line.versionPDA = query2.getInt(columnIndex5);
                        line.versionPDAAck = query2.getInt(columnIndex6);
                        routeLines.items.add(line);
                    }
                    query2.close();
                    // These per-visit flags are read at the VisitRecord end tag, so they must be
                    // reset for each visit.
                    inSync = true;
                    lastLineSeen = false;
                    changed = false;
                } else if (parseMode == ParseMode.E_MODE_VISIT_M_RECORD && name.equals("LineRecord")) {
                    parseMode = ParseMode.E_MODE_VISIT_M_LINE;
                    int lineNo = Integer.parseInt(xmlPullParser.getAttributeValue(null, "lineno"));
                    // lineno is 1-based against the stored lines. An out-of-range value becomes
                    // -1, which skips every update below and clears inSync.
                    if (lineNo <= 0 || lineNo > routeLines.items.size()) {
                        lineNo = -1;
                        inSync = false;
                    }
                    // Only the highest stored lineno sets this. A route with no stored lines never
                    // sets it, because lineNo is then -1.
                    if (lineNo == routeLines.items.size()) {
                        lastLineSeen = true;
                    }
                    if (lineNo > 0) {
                        int version = Integer.parseInt(xmlPullParser.getAttributeValue(null, "version"));
                        RouteLine line = routeLines.items.get(lineNo - 1);
                        if (line.version != version) {
                            line.version = version;
                            changed = true;
                        }
                    }
                    if (lineNo > 0) {
                        int versionAck = Integer.parseInt(xmlPullParser.getAttributeValue(null, "version_ack"));
                        RouteLine line = routeLines.items.get(lineNo - 1);
                        if (line.versionAck != versionAck) {
                            line.versionAck = versionAck;
                            changed = true;
                        }
                    }
                    if (lineNo > 0) {
                        int versionPDA = Integer.parseInt(xmlPullParser.getAttributeValue(null, "versionPDA"));
                        // versionPDA is the device's own counter. It is only compared with the
                        // feed, never overwritten. A mismatch clears inSync and forces all lines
                        // to be rewritten.
                        if (routeLines.items.get(lineNo - 1).versionPDA != versionPDA) {
                            inSync = false;
                            changed = true;
                        }
                    }
                    if (lineNo > 0) {
                        int versionPDAAck = Integer.parseInt(xmlPullParser.getAttributeValue(null, "versionPDA_ack"));
                        RouteLine line = routeLines.items.get(lineNo - 1);
                        if (line.versionPDAAck != versionPDAAck) {
                            line.versionPDAAck = versionPDAAck;
                            changed = true;
                        }
                        // The server has not acknowledged the device's latest version of this
                        // line, so the route counts as out of sync.
                        if (line.versionPDA != versionPDAAck) {
                            inSync = false;
                        }
                    }
                } else {
                    parseMode = ParseMode.E_MODE_UNKNOWN;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Only the VisitRecord end tag arrives here in this mode. A LineRecord end tag is
                // seen while in E_MODE_VISIT_M_LINE.
                if (parseMode == ParseMode.E_MODE_VISIT_M_RECORD) {
                    if (routeFound) {
                        if (!inSync || !lastLineSeen) {
                            // When every line is acknowledged, bump the device versions so the route is sent again
                            boolean allAcknowledged = true;
                            for (RouteLine line : routeLines.items) {
                                if (line.versionPDA != line.versionPDAAck || line.version != line.versionAck) {
                                    allAcknowledged = false;
                                    break;
                                }
                            }
                            if (allAcknowledged) {
                                for (RouteLine line : routeLines.items) {
                                    line.versionPDA++;
                                }
                                changed = true;
                            }
                        }
                    } else {
                        // The 0 only marks the uid as present in the map.
                        myDatabase.visitsNotFound.put(visitUid, 0);
                    }
                    if (changed) {
                        // One ContentValues is reused for every line. Each pass overwrites all
                        // five keys, so no value carries over from the previous line. Every line
                        // of the route is written, not only the changed ones.
                        ContentValues contentValues = new ContentValues();
                        for (RouteLine line : routeLines.items) {
                            contentValues.put("distr_point_id", line.distrPointId);
                            contentValues.put("version", Integer.valueOf(line.version));
                            contentValues.put("version_ack", Integer.valueOf(line.versionAck));
                            contentValues.put("versionPDA", Integer.valueOf(line.versionPDA));
                            contentValues.put("versionPDA_ack", Integer.valueOf(line.versionPDAAck));
                            contentResolver.update(MTradeContentProvider.REAL_ROUTES_LINES_CONTENT_URI, contentValues, "real_route_id=? and lineno=?", new String[]{Long.toString(routeId.longValue()), String.valueOf(line.lineno)});
                        }
                    }
                }
                // An empty stack means this end tag closes the element the parser was on when the
                // method was called, which ends the load.
                if (modeStack.size() == 0) {
                    return new LoadResult(true, ParseMode.E_MODE_VISIT_M, context.getString(R.string.message_vists_updates_loaded));
                }
                parseMode = modeStack.get(modeStack.size() - 1);
                modeStack.remove(modeStack.size() - 1);
            }
        }
    }

    public static MyDatabase.MyID getDefaultReferenceId(ContentResolver contentResolver, String str) {
        // `(flags&3)=1` means bit 0 is set and bit 1 is clear. The first match by descr wins, and
        // with no match an empty MyID is returned.
        Cursor query = contentResolver.query(MTradeContentProvider.REFERENCES_CONTENT_URI, new String[]{"id", "descr"}, "(flags&3)=1", null, "descr");
        if (query != null && query.moveToNext()) {
            int columnIndex = query.getColumnIndex("id");
            int columnIndex2 = query.getColumnIndex("descr");
            String id = query.getString(columnIndex);
            query.getString(columnIndex2);
            query.close();
            return new MyDatabase.MyID(id);
        }
        if (query != null) {
            query.close();
        }
        return new MyDatabase.MyID();
    }

    static boolean loadEquipment(ContentResolver contentResolver, MyDatabase myDatabase, String str, boolean z) {
        ContentValues[] contentValuesArr = new ContentValues[300];
        // A full load empties the table before reading.
        if (!z) {
            contentResolver.delete(MTradeContentProvider.EQUIPMENT_CONTENT_URI, null, null);
        }
        // One record object is reused. Each field is overwritten as it is read, while a fresh
        // ContentValues is built for each staged row.
        MyDatabase.EquipmentRecord record = new MyDatabase.EquipmentRecord();
        String[] lines = str.split("\n");
        boolean upToDate = false;
        // -109: version line, -108: next header line, 0..3: fields of a record
        int fieldIndex = -109;
        int count = 0;
        for (String str2 : lines) {
            if (upToDate) {
                break;
            }
            String replace = str2.replace("\r", "");
            // Blank lines are skipped only before the version line. After it, an empty line is a
            // field value, such as an empty code.
            if (!replace.isEmpty() || fieldIndex != -109) {
                if (replace.equals("@@@")) {
                    // fieldIndex reaches 4 only after id, code, descr and flags have all been
                    // read. The first "@@@" after the header finds -107 and stages nothing.
                    if (fieldIndex >= 4) {
                        record.descr = record.descr.replace("%", "0");
                        ContentValues contentValues = new ContentValues();
                        contentValues.clear();
                        contentValues.put("id", record.id.id);
                        contentValues.put("code", record.code);
                        contentValues.put("descr", record.descr);
                        contentValues.put("flags", Integer.valueOf(record.flags));
                        contentValuesArr[count] = contentValues;
                        // Rows are inserted in batches of 300 to bound the array.
                        if (++count >= 300) {
                            contentResolver.bulkInsert(MTradeContentProvider.EQUIPMENT_CONTENT_URI, contentValuesArr);
                            count = 0;
                        }
                    }
                } else {
                    // Only in incremental mode does a line "@@@#<id>" delete that id. In a full
                    // load the table was already emptied, and such a line is read as a field.
                    if (!z || replace.length() <= 4 || !replace.substring(0, 4).equals("@@@#")) {
                        if (fieldIndex == -109) {
                            if (z) {
                                int parseInt = Integer.parseInt(replace);
                                // When the stored version is at least the received non-negative
                                // one, the rest of the text is ignored. For example, stored 12 and
                                // received 10 loads nothing, yet the version row is still written
                                // below.
                                if (myDatabase.equipmentVersion >= parseInt && parseInt >= 0) {
                                    upToDate = true;
                                } else if (parseInt < 0) {
                                    // A negative version means a full reload
                                    myDatabase.equipmentVersion = -parseInt;
                                    contentResolver.delete(MTradeContentProvider.EQUIPMENT_CONTENT_URI, null, null);
                                    z = false;
                                } else {
                                    myDatabase.equipmentVersion = parseInt;
                                }
                            } else {
                                myDatabase.equipmentVersion = Integer.parseInt(replace);
                            }
                        } else if (fieldIndex == -108) {
                            // The second header number is only checked to be numeric.
                            Integer.parseInt(replace);
                        } else if (fieldIndex == 0) {
                            record.id = new MyDatabase.MyID(replace);
                        } else if (fieldIndex == 1) {
                            record.code = new String(replace);
                        } else if (fieldIndex == 2) {
                            record.descr = new String(replace);
                        } else if (fieldIndex == 3) {
                            record.flags = Integer.parseInt(replace);
                        }
                        fieldIndex++;
                        continue;
                    }
                    contentResolver.delete(MTradeContentProvider.EQUIPMENT_CONTENT_URI, "id=?", new String[]{replace.substring(4)});
                }
                // Every "@@@" or deletion line starts the next record at field 0.
                fieldIndex = 0;
            }
        }
        // The last record needs no trailing "@@@". If one was present, fieldIndex is 0 here and
        // nothing is inserted twice.
        if (fieldIndex >= 4) {
            record.descr = record.descr.replace("%", "0");
            ContentValues contentValues2 = new ContentValues();
            contentValues2.clear();
            contentValues2.put("id", record.id.id);
            contentValues2.put("code", record.code);
            contentValues2.put("descr", record.descr);
            contentValues2.put("flags", Integer.valueOf(record.flags));
            contentValuesArr[count] = contentValues2;
            if (++count >= 300) {
                contentResolver.bulkInsert(MTradeContentProvider.EQUIPMENT_CONTENT_URI, contentValuesArr);
                count = 0;
            }
        }
        if (count > 0) {
            // The remainder is copied to an exact-size array. After a flush, the slots past count
            // still hold rows from the previous batch, and a fresh array holds nulls there.
            ContentValues[] contentValuesArr2 = new ContentValues[count];
            for (int i = 0; i < count; i++) {
                contentValuesArr2[i] = contentValuesArr[i];
            }
            contentResolver.bulkInsert(MTradeContentProvider.EQUIPMENT_CONTENT_URI, contentValuesArr2);
        }
        ContentValues contentValues3 = new ContentValues();
        contentValues3.clear();
        contentValues3.put("param", "EQUIPMENT");
        contentValues3.put("ver", Integer.valueOf(myDatabase.equipmentVersion));
        // The version row is inserted even when nothing was loaded. The method returns true unless
        // a parse throws.
        contentResolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, contentValues3);
        return true;
    }

    /**
     * Fills the record from the row with `_id` j. Returns false, leaving the record untouched,
     * when there is no row or no cursor.
     */
    static boolean loadDistribsRecord(ContentResolver contentResolver, MyDatabase.DistribsRecord distribsRecord, long j) {
        Cursor query = contentResolver.query(MTradeContentProvider.DISTRIBS_CONTENT_URI, null, "_id=?", new String[]{Long.toString(j)}, "datedoc desc");
        if (query != null) {
            int columnIndex = query.getColumnIndex("uid");
            int columnIndex2 = query.getColumnIndex("version");
            int columnIndex3 = query.getColumnIndex("version_ack");
            int columnIndex4 = query.getColumnIndex("versionPDA");
            int columnIndex5 = query.getColumnIndex("versionPDA_ack");
            int columnIndex6 = query.getColumnIndex("id");
            int columnIndex7 = query.getColumnIndex("numdoc");
            int columnIndex8 = query.getColumnIndex("datedoc");
            int columnIndex9 = query.getColumnIndex("client_id");
            int columnIndex10 = query.getColumnIndex("curator_id");
            int columnIndex11 = query.getColumnIndex("distr_point_id");
            int columnIndex12 = query.getColumnIndex("comment");
            int columnIndex13 = query.getColumnIndex("datecoord");
            int columnIndex14 = query.getColumnIndex("latitude");
            int columnIndex15 = query.getColumnIndex("longitude");
            int columnIndex16 = query.getColumnIndex("gpsstate");
            int columnIndex17 = query.getColumnIndex("gpstype");
            int columnIndex18 = query.getColumnIndex("accept_coord");
            int columnIndex19 = query.getColumnIndex("state");
            if (query.moveToNext()) {
                // Old lines are cleared only once the header row is found, and new ones are
                // appended in ascending `_id` order.
                distribsRecord.lines.clear();
                distribsRecord.uid = UUID.fromString(query.getString(columnIndex));
                distribsRecord.version = query.getInt(columnIndex2);
                distribsRecord.versionAck = query.getInt(columnIndex3);
                distribsRecord.versionPDA = query.getInt(columnIndex4);
                distribsRecord.versionPDAAck = query.getInt(columnIndex5);
                distribsRecord.id = new MyDatabase.MyID(query.getString(columnIndex6));
                distribsRecord.numdoc = new String(query.getString(columnIndex7));
                distribsRecord.datedoc = new String(query.getString(columnIndex8));
                distribsRecord.clientId = new MyDatabase.MyID(query.getString(columnIndex9));
                distribsRecord.curatorId = new MyDatabase.MyID(query.getString(columnIndex10));
                distribsRecord.distrPointId = new MyDatabase.MyID(query.getString(columnIndex11));
                distribsRecord.comment = new String(query.getString(columnIndex12));
                distribsRecord.datecoord = new String(query.getString(columnIndex13));
                distribsRecord.latitude = query.getDouble(columnIndex14);
                distribsRecord.longitude = query.getDouble(columnIndex15);
                distribsRecord.acceptCoord = query.getInt(columnIndex18);
                distribsRecord.gpsState = query.getInt(columnIndex16);
                distribsRecord.gpsType = query.getInt(columnIndex17);
                distribsRecord.state = E_DISTRIBS_STATE.fromInt(query.getInt(columnIndex19));
                // The header cursor is closed before the lines query opens another one.
                query.close();
                Cursor query2 = contentResolver.query(MTradeContentProvider.DISTRIBS_LINES_CONTENT_URI, null, "distribs_id=?", new String[]{Long.toString(j)}, "distribsLines._id ASC");
                if (query2 != null) {
                    int columnIndex20 = query2.getColumnIndex("contract_id");
                    int columnIndex21 = query2.getColumnIndex("contract_descr");
                    int columnIndex22 = query2.getColumnIndex("quantity");
                    while (query2.moveToNext()) {
                        MyDatabase.DistribsLineRecord distribsLineRecord = new MyDatabase.DistribsLineRecord();
                        distribsLineRecord.contractId = new MyDatabase.MyID(query2.getString(columnIndex20));
                        distribsLineRecord.quantity = query2.getDouble(columnIndex22);
                        distribsLineRecord.contractDescr = query2.getString(columnIndex21);
                        distribsRecord.lines.add(distribsLineRecord);
                    }
                    query2.close();
                }
                return true;
            }
            query.close();
        }
        return false;
    }

    public static int getJournalColor(ContentResolver contentResolver, String str) {
        Cursor query = contentResolver.query(MTradeContentProvider.JOURNAL_CONTENT_URI, new String[]{"color"}, "uid=?", new String[]{str}, "journal._id desc");
        int color = 0;
        // Rows come newest `_id` first, so the loop ends holding the colour of the lowest `_id`
        // for this uid. No rows returns 0.
        while (query.moveToNext()) {
            color = query.getInt(0);
        }
        query.close();
        return color;
    }
}
