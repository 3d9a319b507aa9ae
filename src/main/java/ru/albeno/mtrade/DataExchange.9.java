package ru.albeno.mtrade;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DataExchange {

    /**
     * This is the outcome of a load step. result false with no message means the section was
     * skipped. uids stays null and count 0 unless set later.
     */
    public static class LoadResult {
        boolean result;
        String message;
        DataExchange.ParseMode mode;
        ArrayList<UUID> uids;
        int count;

        LoadResult(boolean result) {
            this.result = result;
            this.message = "";
            this.mode = null;
            this.uids = null;
            this.count = 0;
        }
        LoadResult(boolean result, DataExchange.ParseMode mode) {
            this.result = result;
            this.message = "";
            this.mode = mode;
            this.uids = null;
            this.count = 0;
        }
        LoadResult(boolean result, DataExchange.ParseMode mode, String text) {
            this.result = result;
            this.message = text;
            this.mode = mode;
            this.uids = null;
            this.count = 0;
        }
    }

    static LoadResult parseCurators(Context context, MyDatabase db, XmlPullParser parser, boolean partial)
            throws IOException, XmlPullParserException {
        ContentResolver resolver = context.getContentResolver();

        List<ParseMode> prevModes = new ArrayList<>();
        DataExchange.ParseMode mode = DataExchange.ParseMode.E_MODE_CURATORS;
        ContentValues cv;

        // Per-record deletions are applied only while this stays true, so a full reload
        // (non-partial, or a negative "ver") never runs them.
        boolean partialReset = partial;
        if (partial) {
            // In partial mode the version decides the action. With a stored version of 5, "ver" 5
            // or 3 is skipped, 7 is applied on top of the current rows, and -7 wipes the table,
            // stores 7 and reloads fully.
            int ver = Integer.parseInt(parser.getAttributeValue(null, "ver"));
            if (db.curatorsVersion >= ver && ver >= 0) {
                return new LoadResult(false);
            }

            // a negative version requests a full reload
            if (ver < 0) {
                partialReset = false;
                db.curatorsVersion = -ver;
                resolver.delete(MTradeContentProvider.CURATORS_CONTENT_URI, null, null);
            } else {
                db.curatorsVersion = ver;
            }
        } else {
            resolver.delete(MTradeContentProvider.CURATORS_CONTENT_URI, null, null);
            db.curatorsVersion = Integer.parseInt(parser.getAttributeValue(null, "ver"));
        }

        Integer.parseInt(StringUtils.orDefault(parser.getAttributeValue(null, "system_ver"), "0"));

        // The loop leaves only by return or by a parser exception. Event 2 is
        // XmlPullParser.START_TAG and 3 is END_TAG; other events are ignored.
        while (true) {
            while (true) {
                int eventType = parser.next();
                if (eventType == 2) {
                    // Every start tag pushes the mode it was read in, and every end tag pops it.
                    // An end tag seen with an empty stack closes the element the parser was on at
                    // entry.
                    prevModes.add(mode);
                    String tagName = parser.getName();
                    if (mode == DataExchange.ParseMode.E_MODE_CURATORS && tagName.equals("CuratorToDelete")) {
                        mode = DataExchange.ParseMode.E_MODE_CURATOR_TO_DELETE;
                        if (partialReset) {
                            resolver.delete(MTradeContentProvider.CURATORS_CONTENT_URI, "id=?",
                                    new String[]{parser.getAttributeValue(null, "agent_id")});
                        }
                    } else {
                        if (mode == DataExchange.ParseMode.E_MODE_CURATORS && tagName.equals("Curator")) {
                            mode = DataExchange.ParseMode.E_MODE_CURATOR_RECORD;
                            cv = new ContentValues();
                            cv.clear();
                            cv.put("id", parser.getAttributeValue(null, "curator_id"));
                            cv.put("isFolder", Integer.parseInt(parser.getAttributeValue(null, "isFolder")));
                            String parentId = parser.getAttributeValue(null, "parent_id");
                            if (new MyDatabase.MyID(parentId).isEmpty()) {
                                // An empty parent is stored as this fixed padded value instead of
                                // the raw attribute, so all top-level curators share one
                                // parent_id.
                                parentId = "     0   ";
                            }

                            cv.put("parent_id", parentId);
                            cv.put("code", parser.getAttributeValue(null, "code"));
                            cv.put("descr", parser.getAttributeValue(null, "descr"));
                            resolver.insert(MTradeContentProvider.CURATORS_CONTENT_URI, cv);
                        } else {
                            mode = DataExchange.ParseMode.E_MODE_UNKNOWN;
                        }
                    }
                } else if (eventType == 3) {
                    // Only the closing tag of the root element is read in this mode. The VERSIONS
                    // row is therefore written only after every child record has been handled.
                    if (mode == DataExchange.ParseMode.E_MODE_CURATORS) {
                        cv = new ContentValues();
                        cv.clear();
                        cv.put("param", "CURATORS");
                        cv.put("ver", db.curatorsVersion);
                        resolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);
                    }

                    if (prevModes.size() == 0) {
                        return new LoadResult(true, DataExchange.ParseMode.E_MODE_CURATORS, context.getString(R.string.message_curators_loaded));
                    }

                    // Restores the mode of the enclosing element. Children of an unknown tag stay
                    // unknown, because the record checks require the root mode.
                    mode = (DataExchange.ParseMode)prevModes.get(prevModes.size() - 1);
                    prevModes.remove(prevModes.size() - 1);
                }
            }
        }
    }

    /**
     * Writes the distrib block as CRLF-separated lines. The markers for the empty distribs come
     * first, then every distrib selected below. The uid of each distrib written is appended to the
     * caller's list, which is not cleared here.
     */
    static boolean writeDistribsPda(BufferedWriter writer, ContentResolver resolver, MyDatabase db, ArrayList<UUID> uids) throws IOException {
        // This starts true and turns false once a distrib record is written. The inverted return
        // therefore reports whether at least one was written.
        boolean result = true;

        // Empty-distrib markers are always written but do not affect the return value.
        for (Map.Entry<UUID, Integer> entry : db.emptyDistribs.entrySet()) {
            writer.write("##EMPTYDISTRIBSPDA##\r\n");
            writeRecordHeader(writer, entry.getKey(), entry.getValue().intValue());
        }

        // A distrib is selected when either version pair differs from its acknowledged value, or
        // when its state is the cancel request.
        String selection = "(versionPDA_ack<>versionPDA or version<>version_ack) or state="
                + E_DISTRIBS_STATE.E_DISTRIBS_STATE_QUERY_CANCEL.getValue();

        Cursor c = resolver.query(
                MTradeContentProvider.DISTRIBS_CONTENT_URI,
                new String[]{"_id"},
                selection,
                null,
                null
        );

        if (c != null) {
            int idColumnIndex = c.getColumnIndex("_id");

            while (c.moveToNext()) {
                MyDatabase.DistribsRecord distrib = new MyDatabase.DistribsRecord();
                // Rows that loadDistribs rejects are skipped. They are neither written nor added
                // to uids.
                if (loadDistribs(resolver, distrib, c.getLong(idColumnIndex))) {
                    result = false;
                    writer.write("##DISTRIBSPDA##\r\n");
                    // Each record carries the marker line, a literal 0, then the format version
                    // from the settings, ahead of the distrib body.
                    writer.write(String.format("%d\r\n", 0));
                    writer.write(String.format("%d\r\n", AppState.getInstance().settings.formatVersion));
                    writeDistribs(writer, distrib, true);
                    uids.add(distrib.uid);
                }
            }

            c.close();
        }

        return !result;
    }

    static LoadResult parseDebts(Context context, MyDatabase db, XmlPullParser parser, boolean partial)
            throws IOException, XmlPullParserException {
        ContentResolver resolver = context.getContentResolver();

        List<ParseMode> prevModes = new ArrayList<>();
        ParseMode mode = DataExchange.ParseMode.E_MODE_DEBTS;
        boolean partialReset = partial;

        ContentValues[] cvs;
        ContentValues cv;
        int i;

        // The version rules match parseCurators: skip if not newer, a negative "ver" forces a wipe
        // and full reload, and a non-partial load always wipes first.
        if (partial) {
            int ver = Integer.parseInt(parser.getAttributeValue(null, "ver"));
            if (db.saldoVersion >= ver && ver >= 0) {
                return new LoadResult(false);
            }

            if (ver < 0) {
                partialReset = false;
                db.saldoVersion = -ver;
                resolver.delete(MTradeContentProvider.SALDO_CONTENT_URI, null, null);
            } else {
                db.saldoVersion = ver;
            }
        } else {
            resolver.delete(MTradeContentProvider.SALDO_CONTENT_URI, null, null);
            db.saldoVersion = Integer.parseInt(parser.getAttributeValue(null, "ver"));
        }

        Integer.parseInt(StringUtils.orDefault(parser.getAttributeValue(null, "system_ver"), "0"));
        // Records are buffered and inserted 1000 at a time. For 2500 records that means two bulk
        // inserts of 1000 while parsing, then 500 when the root closes.
        cvs = new ContentValues[1000];
        i = 0;

        while(true) {
            while(true) {
                int eventType = parser.next();
                if (eventType == 2) {
                    prevModes.add(mode);
                    String tagName = parser.getName();
                    if (mode == DataExchange.ParseMode.E_MODE_DEBTS && tagName.equals("DebtToDelete")) {
                        mode = DataExchange.ParseMode.E_MODE_DEBT_TO_DELETE;
                        if (partialReset) {
                            resolver.delete(MTradeContentProvider.SALDO_CONTENT_URI, "client_id=?", new String[]{parser.getAttributeValue(null, "client_id")});
                        }
                    } else if (mode == DataExchange.ParseMode.E_MODE_DEBTS && tagName.equals("DebtsRecord")) {
                        mode = DataExchange.ParseMode.E_MODE_DEBT_RECORD;
                        cv = new ContentValues();
                        cv.clear();
                        cv.put("client_id", parser.getAttributeValue((String)null, "client_id"));
                        cv.put("saldo", Double.parseDouble(StringUtils.orDefault(parser.getAttributeValue((String)null, "saldo"), "0.0")));
                        cv.put("saldo_past", Double.parseDouble(StringUtils.orDefault(parser.getAttributeValue((String)null, "saldo_past"), "0.0")));
                        cv.put("saldo_past30", Double.parseDouble(StringUtils.orDefault(parser.getAttributeValue((String)null, "saldo_past30"), "0.0")));
                        cvs[i] = cv;
                        ++i;
                        // After a flush the index restarts at 0 and later records overwrite the
                        // old slots. The array itself is reused, not reallocated.
                        if (i >= 1000) {
                            resolver.bulkInsert(MTradeContentProvider.SALDO_CONTENT_URI, cvs);
                            i = 0;
                        }
                    } else {
                        mode = DataExchange.ParseMode.E_MODE_UNKNOWN;
                    }
                } else if (eventType == 3) {
                    if (mode == DataExchange.ParseMode.E_MODE_DEBTS) {
                        if (i > 0) {
                            // Only the first i slots belong to the current batch; the slots past i
                            // still hold rows from an earlier batch. Passing the whole array would
                            // insert those rows again or pass null entries.
                            ContentValues[] cvsPart = new ContentValues[i];

                            for(int k = 0; k < i; ++k) {
                                cvsPart[k] = cvs[k];
                            }

                            resolver.bulkInsert(MTradeContentProvider.SALDO_CONTENT_URI, cvsPart);
                        }

                        // The SALDO version row is inserted only after the last batch, when the
                        // root element closes.
                        cv = new ContentValues();
                        cv.clear();
                        cv.put("param", "SALDO");
                        cv.put("ver", db.saldoVersion);
                        resolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);
                    }

                    if (prevModes.size() == 0) {
                        return new LoadResult(true, DataExchange.ParseMode.E_MODE_DEBTS, context.getString(R.string.message_debts_loaded));
                    }

                    mode = (DataExchange.ParseMode)prevModes.get(prevModes.size() - 1);
                    prevModes.remove(prevModes.size() - 1);
                }
            }
        }
    }

    /**
     * This is the XML counterpart of writeDistribsPda. It returns true only when at least one
     * distrib record was written, and empty-distrib entries alone return false.
     */
    static boolean writeDistribsXml(OutputStream stream, ContentResolver resolver, MyDatabase db, ArrayList<UUID> uids) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(stream, "UTF-8");
        // The document is declared standalone. Indentation is requested through the XmlPull
        // indent-output feature.
        serializer.startDocument((String)null, Boolean.valueOf(true));
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        serializer.startTag((String)null, "Distribs");

        for (Map.Entry<UUID, Integer> entry : db.emptyDistribs.entrySet()) {
            writeEmptyDistribXml(serializer, entry.getKey(), entry.getValue().intValue());
        }

        // This turns false on the first distrib written, so the return value is true exactly when
        // some record was output.
        boolean noneWritten = true;

        String selection = "(versionPDA_ack<>versionPDA or version<>version_ack) or state="
                + E_DISTRIBS_STATE.E_DISTRIBS_STATE_QUERY_CANCEL.getValue();
        Cursor c = resolver.query(
                MTradeContentProvider.DISTRIBS_CONTENT_URI,
                new String[]{"_id"},
                selection,
                null,
                null
        );
        if (c != null) {
            int iColId = c.getColumnIndex("_id");

            while(c.moveToNext()) {
                MyDatabase.DistribsRecord distrib = new MyDatabase.DistribsRecord();
                if (loadDistribs(resolver, distrib, c.getLong(iColId))) {
                    noneWritten = false;
                    writeDistribXml(serializer, distrib, true);
                    uids.add(distrib.uid);
                }
            }

            c.close();
        }

        serializer.endTag((String)null, "Distribs");
        serializer.endDocument();
        serializer.flush();

        return !noneWritten;
    }

    static LoadResult parseDebtsExt(Context context, MyDatabase db, XmlPullParser parser, boolean partial)
            throws RemoteException, OperationApplicationException, IOException, XmlPullParserException {
        ContentResolver resolver = context.getContentResolver();
        List<ParseMode> prevModes = new ArrayList<>();
        ParseMode mode = ParseMode.E_MODE_DEBTS_EXT;
        boolean partialReset = partial;
        int ver;

        if (partial) {
           ver = Integer.parseInt(parser.getAttributeValue(null, "ver"));
            if (db.saldoExtVersion >= ver && ver >= 0) {
                return new LoadResult(false);
            }

            if (ver < 0) {
                db.saldoExtVersion = -ver;
                partialReset = false;
                resolver.delete(MTradeContentProvider.SALDO_EXTENDED_CONTENT_URI, null, null);
            } else {
                db.saldoExtVersion = ver;
            }
        } else {
            resolver.delete(MTradeContentProvider.SALDO_EXTENDED_CONTENT_URI, null, null);
            db.saldoExtVersion = Integer.parseInt(parser.getAttributeValue(null, "ver"));
        }

        Integer.parseInt(StringUtils.orDefault(parser.getAttributeValue(null, "system_ver"), "0"));
        // Inserts here are batched by 300. 700 records give two bulk inserts of 300 while parsing
        // and a final 100 at the root end tag.
        ContentValues[] cvs = new ContentValues[300];
        int i = 0;

        int opCount = 0;
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        while(true) {
            while(true) {
                while(true) {
                    int eventType = parser.next();

                    ContentValues cv;
                    if (eventType == 2) {
                        prevModes.add(mode);
                        String tagName = parser.getName();
                        if (mode == DataExchange.ParseMode.E_MODE_DEBTS_EXT && tagName.equals("DebtExtToDelete")) {
                            mode = ParseMode.E_MODE_DEBT_EXT_TO_DELETE;
                            if (partialReset) {
                                resolver.delete(MTradeContentProvider.SALDO_EXTENDED_CONTENT_URI, "client_id=?", new String[]{parser.getAttributeValue(null, "client_id")});
                                // Besides the immediate delete by client_id, a finer delete
                                // matching client, agreement, document and manager is queued as a
                                // ContentProviderOperation.
                                operations.add(ContentProviderOperation.newDelete(MTradeContentProvider.SALDO_EXTENDED_CONTENT_URI).withSelection("client_id=? and agreement_id=? and document_id=? and manager_id=?", new String[]{parser.getAttributeValue(null, "client_id"), parser.getAttributeValue(null, "agreement_id"), parser.getAttributeValue(null, "document_id"), parser.getAttributeValue(null, "manager_id")}).build());
                                ++opCount;
                                // Queued operations are applied in groups of 300. The authority
                                // string must match the one the content provider is registered
                                // under.
                                if (opCount >= 300) {
                                    resolver.applyBatch("ru.albeno.providers.mtrade", operations);
                                    opCount = 0;
                                }
                            }
                        } else if (mode == DataExchange.ParseMode.E_MODE_DEBTS_EXT && tagName.equals("DebtsExtRecord")) {
                            mode = ParseMode.E_MODE_DEBT_EXT_RECORD;
                            cv = new ContentValues();
                            cv.clear();
                            cv.put("client_id", parser.getAttributeValue((String)null, "client_id"));
                            cv.put("agreement30_id", parser.getAttributeValue((String)null, "agreement30_id"));
                            cv.put("agreement_id", parser.getAttributeValue((String)null, "agreement_id"));
                            cv.put("document_id", parser.getAttributeValue((String)null, "document_id"));
                            cv.put("manager_id", parser.getAttributeValue((String)null, "manager_id"));
                            cv.put("document_descr", parser.getAttributeValue((String)null, "document_descr"));
                            cv.put("document_datetime", parser.getAttributeValue((String)null, "document_datetime"));
                            cv.put("manager_descr", parser.getAttributeValue((String)null, "manager_descr"));
                            cv.put("agreement_descr", parser.getAttributeValue((String)null, "agreement_descr"));
                            cv.put("organization_descr", parser.getAttributeValue((String)null, "agreement_org_descr"));
                            cv.put("saldo", Double.parseDouble(StringUtils.orDefault(parser.getAttributeValue((String)null, "saldo"), "0.0")));
                            cv.put("saldo_past", Double.parseDouble(StringUtils.orDefault(parser.getAttributeValue((String)null, "saldo_past"), "0.0")));
                            cvs[i] = cv;
                            ++i;
                            if (i >= 300) {
                                resolver.bulkInsert(MTradeContentProvider.SALDO_EXTENDED_CONTENT_URI, cvs);
                                i = 0;
                            }
                        } else {
                            mode = ParseMode.E_MODE_UNKNOWN;
                        }
                    } else if (eventType == 3) {
                        if (mode == DataExchange.ParseMode.E_MODE_DEBTS_EXT) {
                            if (i > 0) {
                                ContentValues[] cvsPart = new ContentValues[i];

                                for(int k = 0; k < i; ++k) {
                                    cvsPart[k] = cvs[k];
                                }

                                resolver.bulkInsert(MTradeContentProvider.SALDO_EXTENDED_CONTENT_URI, cvsPart);
                            }

                            // Pending queued deletes are applied before the SALDO_EXT version row
                            // is written.
                            if (opCount > 0) {
                                resolver.applyBatch("ru.albeno.providers.mtrade", operations);
                            }

                            cv = new ContentValues();
                            cv.clear();
                            cv.put("param", "SALDO_EXT");
                            cv.put("ver", db.saldoExtVersion);
                            resolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);
                        }

                        if (prevModes.size() == 0) {
                            return new LoadResult(true, DataExchange.ParseMode.E_MODE_DEBTS_EXT, context.getString(R.string.message_debts_by_docs_loaded));
                        }

                        mode = (ParseMode)prevModes.get(prevModes.size() - 1);
                        prevModes.remove(prevModes.size() - 1);
                    }
                }
            }
        }
    }

    /**
     * Deletes the single order line identified by the order's row id and its line number.
     */
    static void deleteOrderLine(ContentResolver resolver, long order_id, int lineno) {
        resolver.delete(MTradeContentProvider.ORDER_LINES_CONTENT_URI, "order_id=? and lineno=?", new String[]{Long.toString(order_id), Integer.toString(lineno)});
    }

    static LoadResult parseDistrPoints(Context context, MyDatabase db, XmlPullParser parser, boolean partial)
            throws IOException, XmlPullParserException {
        ContentResolver resolver = context.getContentResolver();

        List<ParseMode> prevModes = new ArrayList<>();
        ParseMode mode = ParseMode.E_MODE_DISTR_POINTS;
        boolean partialReset = partial;

        ContentValues[] cvs;
        ContentValues cv;
        int i;

        // The buffer holds 300 rows; the flush and the tail copy work as in parseDebts.
        cvs = new ContentValues[300];

        // The version rules match parseCurators: skip if not newer, a negative "ver" forces a wipe
        // and full reload, and a non-partial load always wipes first.
        if (partial) {
            int ver = Integer.parseInt(parser.getAttributeValue(null, "ver"));
            if (db.distrPointsVersion >= ver && ver >= 0) {
                return new LoadResult(false);
            }

            if (ver < 0) {
                partialReset = false;
                db.distrPointsVersion = -ver;
                resolver.delete(MTradeContentProvider.DISTR_POINTS_CONTENT_URI, null, null);
            } else {
                db.distrPointsVersion = ver;
            }
        } else {
            resolver.delete(MTradeContentProvider.DISTR_POINTS_CONTENT_URI, null, null);
            db.distrPointsVersion = Integer.parseInt(parser.getAttributeValue(null, "ver"));
        }

        Integer.parseInt(StringUtils.orDefault(parser.getAttributeValue(null, "system_ver"), "0"));
        i = 0;

        while(true) {
            while(true) {
                int eventType = parser.next();
                if (eventType == 2) {
                    prevModes.add(mode);
                    String tagName = parser.getName();
                    if (mode == DataExchange.ParseMode.E_MODE_DISTR_POINTS && tagName.equals("DistrPointToDelete")) {
                        mode = ParseMode.E_MODE_DISTR_POINT_TO_DELETE;
                        if (partialReset) {
                            resolver.delete(MTradeContentProvider.DISTR_POINTS_CONTENT_URI, "id=?", new String[]{parser.getAttributeValue(null, "distr_point_id")});
                        }
                    } else if (mode == DataExchange.ParseMode.E_MODE_DISTR_POINTS && tagName.equals("DistrPointRecord")) {
                        mode = ParseMode.E_MODE_DISTR_POINT_RECORD;
                        cv = new ContentValues();
                        cv.clear();
                        cv.put("id", parser.getAttributeValue((String)null, "distr_point_id"));
                        cv.put("owner_id", parser.getAttributeValue((String)null, "owner_id"));
                        cv.put("code", parser.getAttributeValue((String)null, "code"));
                        cv.put("code", parser.getAttributeValue((String)null, "code"));
                        cv.put("descr", parser.getAttributeValue((String)null, "descr"));
                        cv.put("address", parser.getAttributeValue((String)null, "address"));
                        cv.put("phones", parser.getAttributeValue((String)null, "phones"));
                        cv.put("contacts", parser.getAttributeValue((String)null, "contacts"));
                        cv.put("price_type_id", parser.getAttributeValue((String)null, "price_type_id"));
                        cvs[i] = cv;
                        ++i;
                        if (i >= 300) {
                            resolver.bulkInsert(MTradeContentProvider.DISTR_POINTS_CONTENT_URI, cvs);
                            i = 0;
                        }
                    } else {
                        mode = ParseMode.E_MODE_UNKNOWN;
                    }
                } else if (eventType == 3) {
                    if (mode == DataExchange.ParseMode.E_MODE_DISTR_POINTS) {
                        // Copies the partial last batch into an array of exact length, so no rows
                        // from earlier batches are inserted again.
                        if (i > 0) {
                            ContentValues[] cvsPart = new ContentValues[i];

                            for(int k = 0; k < i; ++k) {
                                cvsPart[k] = cvs[k];
                            }

                            resolver.bulkInsert(MTradeContentProvider.DISTR_POINTS_CONTENT_URI, cvsPart);
                        }

                        cv = new ContentValues();
                        cv.clear();
                        cv.put("param", "D_POINTS");
                        cv.put("ver", db.distrPointsVersion);
                        resolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);
                    }

                    if (prevModes.size() == 0) {
                        return new LoadResult(true, DataExchange.ParseMode.E_MODE_DISTR_POINTS, context.getString(R.string.message_distr_points_loaded));
                    }

                    mode = (ParseMode)prevModes.get(prevModes.size() - 1);
                    prevModes.remove(prevModes.size() - 1);
                }
            }
        }
    }

    static boolean writeGpsXml(OutputStream stream, ContentResolver resolver, MyDatabase db, int deviceStatus) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(stream, "UTF-8");
        serializer.startDocument(null, true);
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        serializer.startTag(null, "GPS");

        // GPS rows still at version 0 are stamped with deviceStatus before the query. The update
        // must come first so the stamp appears in the exported _version.
        ContentValues cv = new ContentValues();
        cv.put("version", String.valueOf(deviceStatus));
        resolver.update(MTradeContentProvider.GPS_COORDS_CONTENT_URI, cv, "version=0", null);
        // All GPS rows are read, not only the ones just stamped, so rows exported earlier are sent
        // again with their stored version.
        Cursor c = resolver.query(MTradeContentProvider.GPS_COORDS_CONTENT_URI, new String[]{"datecoord", "latitude", "longitude", "gpsstate", "gpsaccuracy", "version"}, null, null, null);
        int idxDatecoord = c.getColumnIndex("datecoord");
        int idxLatitude = c.getColumnIndex("latitude");
        int idxLongitude = c.getColumnIndex("longitude");
        int idxState = c.getColumnIndex("gpsstate");
        int idxAccuracy = c.getColumnIndex("gpsaccuracy");
        int idxVersion = c.getColumnIndex("version");

        while(c.moveToNext()) {
            serializer.startTag(null, "Entry");
            serializer.attribute(null, "datecoord", c.getString(idxDatecoord));
            // Coordinates are written with 6 decimals and accuracy with 3, so a latitude of 55.7
            // becomes "55.700000".
            serializer.attribute(null, "latitude", NumberUtils.format(c.getFloat(idxLatitude), "%.6f"));
            serializer.attribute(null, "longitude", NumberUtils.format(c.getFloat(idxLongitude), "%.6f"));
            serializer.attribute(null, "_version", String.format("%d", c.getInt(idxVersion)));
            serializer.attribute(null, "gpsstate", String.format("%d", c.getInt(idxState)));
            serializer.attribute(null, "accuracy", NumberUtils.format(c.getFloat(idxAccuracy), "%.3f"));
            serializer.endTag(null, "Entry");
        }

        c.close();
        serializer.endTag(null, "GPS");
        serializer.endDocument();
        serializer.flush();
        return true;
    }

    /**
     * This is the line-based counterpart of writeGpsXml, with the same stamping of version-0 rows
     * first.
     */
    static boolean writeGpsPda(BufferedWriter writer, ContentResolver resolver, MyDatabase db, int deviceStatus) throws IOException {
        ContentValues cv = new ContentValues();
        cv.put("version", String.valueOf(deviceStatus));
        resolver.update(MTradeContentProvider.GPS_COORDS_CONTENT_URI, cv, "version=0", null);
        Cursor c = resolver.query(MTradeContentProvider.GPS_COORDS_CONTENT_URI, new String[]{"datecoord", "latitude", "longitude", "gpsstate", "gpsaccuracy", "version"}, null, null, null);
        int idxDatecoord = c.getColumnIndex("datecoord");
        int idxLatitude = c.getColumnIndex("latitude");
        int idxLongitude = c.getColumnIndex("longitude");
        int idxState = c.getColumnIndex("gpsstate");
        int idxAccuracy = c.getColumnIndex("gpsaccuracy");
        int idxVersion = c.getColumnIndex("version");

        // Each point takes exactly 8 CRLF lines in this order: date, latitude, longitude, version,
        // state, accuracy, then two fixed -1 lines. Readers count on this fixed layout.
        while(c.moveToNext()) {
            writer.write(String.format("%s\r\n", c.getString(idxDatecoord)));
            writer.write(String.format("%s\r\n", NumberUtils.format(c.getFloat(idxLatitude), "%.6f")));
            writer.write(String.format("%s\r\n", NumberUtils.format(c.getFloat(idxLongitude), "%.6f")));
            writer.write(String.format("%d\r\n", c.getInt(idxVersion)));
            writer.write(String.format("%d\r\n", c.getInt(idxState)));
            writer.write(String.format("%s\r\n", NumberUtils.format(c.getFloat(idxAccuracy), "%.3f")));
            writer.write("-1\r\n");
            writer.write("-1\r\n");
        }

        c.close();
        return true;
    }
}
