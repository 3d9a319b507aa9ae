package ru.albeno.mtrade;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataExchange {

    /**
     * The result of one load step. The constructors leave uids null and count at zero, and message
     * is empty unless given.
     */
    public static class LoadResult {

        LoadResult(boolean success) {
            this.success = success;
            message = "";
            mode = null;
            uids = null;
            count = 0;
        }

        LoadResult(boolean success, ParseMode mode) {
            this.success = success;
            message = "";
            this.mode = mode;
            uids = null;
            count = 0;
        }

        LoadResult(boolean success, ParseMode mode, String msg) {
            this.success = success;
            message = msg;
            this.mode = mode;
            uids = null;
            count = 0;
        }
        boolean success;
        String message;
        ParseMode mode;
        java.util.ArrayList<UUID> uids;
        int count;
    }

    /**
     * Parses distribs from text: blocks separated by "@@@" lines, one value per line, with "\r"
     * dropped. uids must not be null, because rewritten uids are appended to it.
     */
    static boolean importDistribs(ContentResolver cr, MyDatabase db, String str, java.util.ArrayList<UUID> uids)
    {
        MyDatabase.DistribsRecord dr = new MyDatabase.DistribsRecord();
        MyDatabase.DistribsLineRecord dlr = new MyDatabase.DistribsLineRecord();
        String[] rows = str.split("\n");
        // sta is the position of the row inside the current block. The first non-empty row is the
        // header, the next is parsed as an integer and dropped, and any further rows are ignored
        // until "@@@" sets sta to 0. Fields are read by position, and positions with no case are
        // skipped.
        int sta = -109;
        boolean doInsert = false;
        for (String row: rows)
        {
            row = row.replace("\r", "");
            if (row.isEmpty() && sta==-109) continue;
            else if (row.equals("@@@"))
            {
                // A block is kept only if rows 0 to 5 were read. The same check runs after the
                // loop for the last block, which has no closing "@@@".
                if (sta>=6)
                {
                    // Only distribs already present locally are rewritten and reported in uids.
                    // For the others only the incoming version is kept in db.distribsVersions.
                    if (doInsert)
                    {
                        saveDistribs(cr, dr,0);
                        uids.add(dr.uid);
                    }
                    else db.distribsVersions.put(dr.uid, dr.version);
                }
                sta=0;
                continue;
            }
            switch (sta)
            {
                case -109:
                {
                    break;
                }
                case -108: {Integer.parseInt(row); break;}
                case 0: {  // ИД
                    row = row.replace("{", "").replace("}", "");
                    dr.uid = UUID.fromString(row);
                    final Cursor c = cr.query(MTradeContentProvider.DISTRIBS_CONTENT_URI,
                            new String[]{"_id"}, "uid=?",
                            new String[]{dr.uid.toString()}, "datedoc desc");

                    if (c.moveToNext())
                    {
                        // With several local rows for one uid, the newest by datedoc is used. If
                        // loading fails, the block is not saved.
                        if (loadDistribs(cr, dr, c.getLong(0)))
                        {
                            doInsert = true;
                            dr.lines.clear(); // строки заполняются заново из загружаемых данных
                        }
                        else doInsert = false;
                    }
                    else
                    {
                        doInsert = false;
                    }
                    c.close();
                    break;
                }
                // dr is reused across blocks, so these fields are reset at the version row.
                // Otherwise a block without them would keep the previous block's values.
                case 1: {dr.version = Integer.parseInt(row); dr.region=0; dr.weight=0; dr.volume=0; break;} // версия
                case 2: {dr.region = Integer.parseInt(row); break;}
                case 3: {dr.tradeOrganizationId = new MyDatabase.MyID(row); break;}
                case 4: {dr.tradeAddress = new String(row); break;}
                // There is no break outside the if, so a row that is not exactly 14 characters
                // falls into case 6. sta still advances by one only, so the row after it is also
                // read at position 6.
                case 5: {if (row.length()==14) {dr.loadingTime = new String(row); break;}} // иначе строка обрабатывается как следующее поле
                case 6: {dr.clientId = new MyDatabase.MyID(row); break;}
                case 7: {dr.clientAddress = new String(row); break;}
                case 11: {dr.weight = Integer.parseInt(row); break;}
                case 12: {dr.volume = Integer.parseInt(row); break;}
                case 13: {dr.state = E_DISTRIBS_STATE.E_DISTRIBS_STATE_CREATED;
                    if (row.equals(MyDatabase.stateName(E_DISTRIBS_STATE.E_DISTRIBS_STATE_LOADED, null)))
                        dr.state = E_DISTRIBS_STATE.E_DISTRIBS_STATE_LOADED;
                    else if (row.equals(MyDatabase.stateName(E_DISTRIBS_STATE.E_DISTRIBS_STATE_ACKNOWLEDGED, null)))
                        dr.state = E_DISTRIBS_STATE.E_DISTRIBS_STATE_ACKNOWLEDGED;
                    else if (row.equals(MyDatabase.stateName(E_DISTRIBS_STATE.E_DISTRIBS_STATE_COMPLETED, null)))
                        dr.state = E_DISTRIBS_STATE.E_DISTRIBS_STATE_COMPLETED;
                    else if (row.equals(MyDatabase.stateName(E_DISTRIBS_STATE.E_DISTRIBS_STATE_QUERY_CANCEL, null)))
                        dr.state = E_DISTRIBS_STATE.E_DISTRIBS_STATE_QUERY_CANCEL;
                    else if (row.equals(MyDatabase.stateName(E_DISTRIBS_STATE.E_DISTRIBS_STATE_CANCELED, null)))
                        dr.state = E_DISTRIBS_STATE.E_DISTRIBS_STATE_CANCELED;
                    else dr.state = E_DISTRIBS_STATE.E_DISTRIBS_STATE_UNKNOWN;
                    break;}
                case 14: {dr.orderId = new MyDatabase.MyID(row); break;}
                case 15: {dr.distribTradeId = new MyDatabase.MyID(row); break;}
                // The row at position 18 is not stored. Setting 119 plus the increment below puts
                // the next row at 120, where the line rows begin.
                case 18: {sta = 119; break;} // дальше идут строки
                case 120: {dlr.nomenclatureId = new MyDatabase.MyID(row); break;}
                case 121: {dlr.quantity = Double.parseDouble(row); break;}
                // Each line takes six rows, 120 to 125: nomenclature, quantity, three ignored
                // rows, and a row whose content is ignored but closes the line. dlr is reused, so
                // a clone goes into the list, and resetting to 119 starts the next line at 120.
                case 125: dr.lines.add(dlr.clone()); sta = 119; break;
            }
            ++sta;
        }
        if (sta >= 6)
        {
            if (doInsert)
            {
                saveDistribs(cr, dr,0);
                uids.add(dr.uid);
            }
            else db.distribsVersions.put(dr.uid, dr.version);
        }

        // The result is always true. Malformed numbers or ids throw instead.
        return true;
    }

    /**
     * Reads the element the parser is on. Each SumShippingNotificationRecord sets sum_shipping on
     * every local order with that id. The method returns at the end tag of the starting element,
     * when levels is empty.
     */
    static LoadResult parseSumShippingNotifications(Context context, MyDatabase db, XmlPullParser myParser)
            throws IOException, XmlPullParserException {
        final ContentResolver cr = context.getContentResolver();
        int version = 0;
        List<ParseMode> levels = new ArrayList<>();
        ParseMode mode = ParseMode.E_MODE_SUM_SHIPPING_NOTIFICATIONS_M;
        MyDatabase.OrderRecord or = new MyDatabase.OrderRecord();
        MyDatabase.OrderLine ol = new MyDatabase.OrderLine();

        version = Integer.parseInt(
                StringUtils.valueOrDefault(myParser.getAttributeValue(null, "system_ver"), "0"));

        while(true)
        {
            int event = myParser.next();

            if (event == XmlPullParser.START_TAG)
            {
                // levels holds the mode of each open element. A start tag pushes and an end tag
                // pops, so the mode is restored when a child closes. An unexpected tag switches to
                // E_MODE_UNKNOWN, so its whole subtree is ignored.
                levels.add(mode);
                final String nam = myParser.getName();

                if (mode == ParseMode.E_MODE_SUM_SHIPPING_NOTIFICATIONS_M)
                {
                    if (nam.equals("SumShippingNotificationRecord"))
                    {
                        mode = ParseMode.E_MODE_SUM_SHIPPING_NOTIFICATIONS_M_RECORD;

                        // парсим параметры
                        String uid = myParser.getAttributeValue(null, "order_uid");
                        // order_uid must be present. Braces are stripped because UUID.fromString
                        // accepts only the bare form.
                        uid = uid.replace("{", "").replace("}", "");
                        final double sumShipping = FormatUtils.parseAmount(myParser.getAttributeValue(null, "sum_shipping"));
                        Cursor cr1 = cr.query(MTradeContentProvider.ORDERS_CONTENT_URI, new String[]{"_id", "versionPDA"},
                                "id=?", new String[]{uid}, "datedoc desc");

                        int idx1 = cr1.getColumnIndex("_id");
                        int idx2 = cr1.getColumnIndex("versionPDA");
                        while (cr1.moveToNext())
                        {
                            ContentValues cv = new ContentValues();
                            // versionPDA is written back with the value just read, so only
                            // sum_shipping changes.
                            cv.put("versionPDA", cr1.getInt(idx2));
                            cv.put("sum_shipping", sumShipping);
                            cr.update(MTradeContentProvider.ORDERS_CONTENT_URI, cv, "_id=?", new String[]{cr1.getString(idx1)});
                        }
                        cr1.close();

                        // The sum is stored even when no local order matched.
                        db.sumShippingNotifications.put(UUID.fromString(uid), sumShipping);
                    }
                    else
                        mode = ParseMode.E_MODE_UNKNOWN;
                }
                else
                    mode = ParseMode.E_MODE_UNKNOWN;
            }
            else if (event == XmlPullParser.END_TAG)
            {
                if (levels.size() == 0)
                {
                    return new LoadResult(true,ParseMode.E_MODE_SUM_SHIPPING_NOTIFICATIONS_M, context.getString(R.string.message_shipping_notifications_updates_loaded));

                }
                else
                {
                    mode = levels.get(levels.size()-1);
                    levels.remove(levels.size()-1);
                }
            }
        }
    }
    /**
     * Maps owner id to descr. An empty list gives an empty map with no query, and duplicate ids
     * collapse into one key. The query sorts by descr, but a HashMap keeps no order.
     */
    public static HashMap<String, String> loadDescriptions(ContentResolver cr, List<String> owners)
    {
        HashMap<String, String> ret = new HashMap<>();
        if (owners.size()>0)
        {
            String where = "id in ";
            String[] args = new String[owners.size()];
            where += buildPlaceholders(owners, args, 0);
            Cursor c = cr.query(MTradeContentProvider.OWNERS_CONTENT_URI,
                    new String[]{"id", "descr"},
                    where, args, "descr");
            while (c.moveToNext())
            {
                ret.put(c.getString(0), c.getString(1));
            }
            c.close();
        }
        return ret;
    }

    /**
     * The first row is the version. With fullSync false the table is cleared and replaced. With
     * fullSync true the load is incremental: a version not newer than db.saldoVersion stops the
     * load, and "@@@#" rows delete one client's saldo.
     */
    static boolean importSaldo(ContentResolver mContentResolver, MyDatabase db, String str, boolean fullSync)
    {
        final int batchSize = 300;
        ContentValues[] values = new ContentValues[batchSize];

        if (!fullSync) mContentResolver.delete(MTradeContentProvider.SALDO_CONTENT_URI, null,null);

        MyDatabase.SaldoRecord sr = new MyDatabase.SaldoRecord();
        String[] rows = str.split("\n");
        int sta=-109;
        int rowCount=0;
        boolean stop = false;
        for (String row:rows)
        {
            // stop is set while the version row is read, so every later row is skipped. The
            // version is still written at the end, unchanged.
            if (stop) break; // версия не новее уже загруженной
            row = row.replace("\r", "");
            if (row.isEmpty() && sta==-109) continue;
            else if (row.equals("@@@"))
            {
                // A record needs client and saldo, positions 0 and 1; the later fields are
                // optional.
                if (sta >= 2)
                {
                    ContentValues cv = new ContentValues();
                    cv.put("client_id", sr.clientId.id);
                    cv.put("saldo", sr.saldo);
                    cv.put("saldo_past", sr.saldoPast);
                    cv.put("saldo_past30", sr.saldoPast30);
                    // Rows wait in a fixed array of 300 and go out through bulkInsert when it is
                    // full. The array is then overwritten from index 0.
                    values[rowCount++] = cv;

                    if (rowCount >= batchSize)
                    {
                        mContentResolver.bulkInsert(MTradeContentProvider.SALDO_CONTENT_URI, values);
                        rowCount = 0;
                    }
                }
                sta=0;
                continue;
            }

            // This runs after the exact "@@@" test, so the bare separator never reaches it. The
            // text after the four prefix characters is the client id.
            if (fullSync && row.length()>4 && row.substring(0,4).equals("@@@#"))
            {
                // удаление сальдо клиента
                mContentResolver.delete(MTradeContentProvider.SALDO_CONTENT_URI,
                        "client_id=?", new String[]{row.substring(4)});
                sta=0;
                continue;
            }

            switch (sta)
            {
                case -109: {
                    if (fullSync)
                    {
                        final int ver = Integer.parseInt(row);
                        // A negative version forces a full reload: -57 stores 57 and clears the
                        // table. It also turns fullSync off, so later "@@@#" rows are no longer
                        // handled as deletes.
                        if (db.saldoVersion >= ver && ver >= 0)
                        {
                            stop = true;
                        }
                        else if (ver < 0)
                        {
                            // отрицательная версия - полная перезагрузка
                            db.saldoVersion = -ver;
                            mContentResolver.delete(MTradeContentProvider.SALDO_CONTENT_URI, null, null);
                            fullSync = false;
                        }
                        else
                            db.saldoVersion = ver;
                    }
                    else
                        db.saldoVersion = Integer.parseInt(row);  // читаем версию
                    break;
                }
                case -108: {Integer.parseInt(row); break;}
                case 0: {sr.clientId = new MyDatabase.MyID(row); break;} // client
                case 1: {sr.saldo = Double.parseDouble(row); break;}
                // saldoPast30 is cleared here, so a record without position 3 does not carry over
                // the previous client's value.
                case 2: {sr.saldoPast = Double.parseDouble(row); sr.saldoPast30=0; break;}
                case 3: {sr.saldoPast30 = Double.parseDouble(row); break;}
            }
            sta++;
        }
        if (sta >= 2)
        {
            ContentValues cv = new ContentValues();
            cv.put("client_id", sr.clientId.id);
            cv.put("saldo", sr.saldo);
            cv.put("saldo_past", sr.saldoPast);
            cv.put("saldo_past30", sr.saldoPast30);
            values[rowCount++] = cv;
            if (rowCount >= batchSize)
            {
                mContentResolver.bulkInsert(MTradeContentProvider.SALDO_CONTENT_URI, values);
                rowCount = 0;
            }
        }
        if (rowCount > 0)
        {
            // Only the first rowCount entries belong to this batch. The rest are null or left over
            // from the previous flush, so they are copied into an array of exact size.
            ContentValues[] values1 = new ContentValues[rowCount];
            for (int ii=0;ii< rowCount;++ii)
            {
                values1[ii] = values[ii];
            }

            mContentResolver.bulkInsert(MTradeContentProvider.SALDO_CONTENT_URI, values1);
        }
        // сохраняем версию сальдо
        {
            // The version is saved even when nothing was loaded or stop was hit.
            ContentValues cv = new ContentValues();
            cv.put("param", "SALDO");
            cv.put("ver", db.saldoVersion);
            mContentResolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);
        }

        return true;
    }

    /**
     * The "ver" attribute must be an integer. In incremental mode an old version returns failure
     * without moving the parser. With fullSync false the table is cleared first.
     */
    static LoadResult parseVicariousPowers(Context context, MyDatabase db, XmlPullParser myParser,
                                       boolean fullSync) throws IOException, XmlPullParserException {
        final ContentResolver cr = context.getContentResolver();
        List<ParseMode> levels = new ArrayList<>();
        final int batchSize = 300;
        ParseMode mode = ParseMode.E_MODE_VICARIOUS_POWER;
        ContentValues[] values = new ContentValues[batchSize];

        int rowCount=0;
        if (fullSync)
        {
            final int ver = Integer.parseInt(myParser.getAttributeValue(null, "ver"));
            if (db.vicariousPowerVersion >= ver && ver >= 0)
            {
                return new LoadResult(false);
            }
            if (ver < 0)
            {
                // отрицательная версия - полная перезагрузка
                db.vicariousPowerVersion = -ver;
                cr.delete(MTradeContentProvider.VICARIOUS_POWER_CONTENT_URI, null, null);
                fullSync = false;
            }
            else
                db.vicariousPowerVersion = ver;
        }
        else
        {
            // сносим все что было и приводим к выбранной версии
            cr.delete(MTradeContentProvider.VICARIOUS_POWER_CONTENT_URI, null, null);
            db.vicariousPowerVersion = Integer.parseInt(myParser.getAttributeValue(null, "ver"));
        }
        // system_ver is parsed and discarded. A missing value defaults to "0", and a non-numeric
        // one throws NumberFormatException.
        Integer.parseInt(
                StringUtils.valueOrDefault(myParser.getAttributeValue(null, "system_ver"), "0"));

        while(true)
        {
            int event = myParser.next();

            if (event == XmlPullParser.START_TAG)
            {
                levels.add(mode);
                final String nam = myParser.getName();

                if (mode == ParseMode.E_MODE_VICARIOUS_POWER)
                {
                    if (nam.equals("VicariousPowerToDelete"))
                    {
                        mode = ParseMode.E_MODE_VICARIOUS_POWER_TO_DELETE;
                        // Deletes run at once while records wait in values. A delete therefore
                        // does not reach a record still held there. Deletes are applied only in
                        // incremental mode.
                        if (fullSync)
                            cr.delete(MTradeContentProvider.VICARIOUS_POWER_CONTENT_URI,
                                    "id=?", new String[]{myParser.getAttributeValue(null, "vicarious_power_id")});
                    }
                    else if (nam.equals("VicariousPowerRecord"))
                    {
                        mode = ParseMode.E_MODE_VICARIOUS_POWER_RECORD;

                        // парсим параметры
                        final ContentValues cv = new ContentValues();
                        cv.clear();
                        cv.put("id", myParser.getAttributeValue(null, "vicarious_power_id"));
                        cv.put("descr", myParser.getAttributeValue(null, "descr"));
                        cv.put("numdoc", myParser.getAttributeValue(null, "numdoc"));
                        cv.put("datedoc", myParser.getAttributeValue(null, "datedoc"));
                        cv.put("date_action", myParser.getAttributeValue(null, "date_action"));
                        cv.put("comment", myParser.getAttributeValue(null, "comment"));
                        cv.put("client_id", myParser.getAttributeValue(null, "client_id"));
                        cv.put("client_descr", myParser.getAttributeValue(null, "client_descr"));
                        cv.put("agreement_id", myParser.getAttributeValue(null, "agreement_id"));
                        cv.put("agreement_descr", myParser.getAttributeValue(null, "agreement_descr"));
                        cv.put("fio_descr", myParser.getAttributeValue(null, "fio_descr"));
                        cv.put("manager_id", myParser.getAttributeValue(null, "manager_id"));
                        cv.put("manager_descr", myParser.getAttributeValue(null, "manager_descr"));
                        cv.put("organization_id", myParser.getAttributeValue(null, "organization_id"));
                        cv.put("organization_descr", myParser.getAttributeValue(null, "organization_descr"));
                        cv.put("state", myParser.getAttributeValue(null, "state"));
                        // sum_doc must be present and numeric. The other attributes may be missing
                        // and are then stored as null.
                        cv.put("sum_doc", Double.parseDouble(myParser.getAttributeValue(null, "sum_doc")));

                        values[rowCount++] = cv;
                        if (rowCount >= batchSize)
                        {
                            cr.bulkInsert(MTradeContentProvider.VICARIOUS_POWER_CONTENT_URI, values);
                            rowCount = 0;
                        }

                    }
                    else
                        mode = ParseMode.E_MODE_UNKNOWN;
                }
                else
                    mode = ParseMode.E_MODE_UNKNOWN;
            }
            else if (event == XmlPullParser.END_TAG)
            {
                // The mode equals E_MODE_VICARIOUS_POWER only at the closing tag of the starting
                // element, because a child's end tag arrives before its mode is popped. The
                // remaining rows and the version are therefore written once, just before the
                // return.
                if (mode==ParseMode.E_MODE_VICARIOUS_POWER)
                {
                    if (rowCount > 0)
                    {
                        ContentValues[] values1 = new ContentValues[rowCount];
                        for (int ii=0;ii< rowCount;++ii)
                            values1[ii] = values[ii];

                        cr.bulkInsert(MTradeContentProvider.VICARIOUS_POWER_CONTENT_URI, values1);
                    }

                    // сохраняем версию доверенностей
                    {
                        ContentValues cv = new ContentValues();
                        cv.clear();
                        cv.put("param", "VICARIOUS_POWER");
                        cv.put("ver", db.vicariousPowerVersion);
                        cr.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);
                    }
                }
                if (levels.size() == 0)
                {
                    return new LoadResult(true,ParseMode.E_MODE_VICARIOUS_POWER, context.getString(R.string.message_vicarious_powers_updates_loaded));
                }
                else
                {
                    mode = levels.get(levels.size()-1);
                    levels.remove(levels.size()-1);
                }
            }
        }

    }
    /**
     * Collects the owner ids linked to order_id and resolves their descriptions. An order with no
     * links yields an empty map.
     */
    public static HashMap<String, String> loadOwnerDescriptions(ContentResolver cr, String order_id)
    {
        ArrayList<String> owners = new ArrayList<>();
        Cursor c = cr.query(MTradeContentProvider.OWNER_LINKS_CONTENT_URI,
                new String[]{"owner_id"}, "id=?",
                new String[]{order_id}, "_id desc");
        while (c.moveToNext())
        {
            owners.add(c.getString(0));
        }
        c.close();
        return loadDescriptions(cr, owners);
    }

    /**
     * Works like importSaldo, but rows are keyed by client, agreement, document and manager.
     */
    static boolean importSaldoExt(ContentResolver mContentResolver, MyDatabase db, String str, boolean fullSync)
            throws OperationApplicationException, RemoteException {
        final int batchSize = 300;
        ContentValues[] values = new ContentValues[batchSize];
        int rowCount=0;
        int rowCount2 = 0;
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        if (!fullSync) mContentResolver.delete(MTradeContentProvider.SALDO_EXTENDED_CONTENT_URI, null,null);

        MyDatabase.SaldoExtRecord sr = new MyDatabase.SaldoExtRecord();
        String[] rows = str.split("\n");
        int sta=-109;
        boolean stop = false;
        for (String row:rows)
        {
            if (stop) break; // версия не новее уже загруженной
            row = row.replace("\r", "");
            if (row.isEmpty() && sta==-109) continue;
            else if (row.equals("@@@"))
            {
                if (sta >= 2)
                {
                    ContentValues cv = new ContentValues();
                    cv.put("client_id", sr.clientId.toString());
                    cv.put("agreement30_id", sr.agreement30Id.toString());
                    cv.put("agreement_id", sr.agreementId.toString());
                    cv.put("document_id", sr.documentId.toString());
                    cv.put("manager_id", sr.managerId.toString());
                    cv.put("document_descr", sr.documentDescr);
                    cv.put("document_datetime", sr.documentDatetime);
                    cv.put("manager_descr", sr.managerDescr);
                    cv.put("agreement_descr", sr.agreementDescr);
                    cv.put("organization_descr", sr.organizationDescr);
                    cv.put("saldo", sr.saldo);
                    cv.put("saldo_past", sr.saldoPast);
                    values[rowCount++] = cv;
                    if (rowCount >= batchSize)
                    {
                        mContentResolver.bulkInsert(MTradeContentProvider.SALDO_EXTENDED_CONTENT_URI, values);
                        rowCount = 0;
                    }
                }
                sta=0;
                continue;
            }

            // After "@@@#" a delete row holds four 36-character ids: 4–40 client, 40–76 agreement,
            // 76–112 document, 112–148 manager. The row must therefore be at least 148 characters
            // long.
            if (fullSync && row.length()>4 && row.substring(0,4).equals("@@@#"))
            {
                // удаление строки расширенного сальдо
                ops.add(ContentProviderOperation.newDelete(MTradeContentProvider.SALDO_EXTENDED_CONTENT_URI)
                                .withSelection("client_id=? and agreement_id=? and document_id=? and manager_id=?",
                                        new String[]{row.substring(4, 40), row.substring(40, 76), row.substring(76, 112), row.substring(112, 148)})
                                .build()
                );
                // Deletes are queued separately from the insert buffer and applied through
                // applyBatch in groups of 300.
                rowCount2++;
                if (rowCount2 >= batchSize)
                {
                    mContentResolver.applyBatch("ru.albeno.providers.mtrade", ops);
                    ops.clear();
                    rowCount2 = 0;
                }
                sta=0;
                continue;
            }

            switch (sta)
            {
                case -109: {
                    if (fullSync)
                    {
                        final int ver = Integer.parseInt(row);
                        if (db.saldoExtVersion >= ver && ver >= 0)
                        {
                            stop = true;
                        }
                        else if (ver < 0)
                        {
                            // отрицательная версия - полная перезагрузка
                            db.saldoExtVersion = -ver;
                            mContentResolver.delete(MTradeContentProvider.SALDO_EXTENDED_CONTENT_URI, null, null);
                            fullSync = false;
                        }
                        else
                            db.saldoExtVersion = ver;
                    }
                    else
                        db.saldoExtVersion = Integer.parseInt(row);  // читаем версию
                    break;
                }
                case -108: {Integer.parseInt(row); break;}
                // agreement30Id is reset to an empty id for every record; no row fills it.
                case 0: {sr.clientId = new MyDatabase.MyID(row); sr.agreement30Id = new MyDatabase.MyID(); break;} // client
                case 1: {sr.agreementId = new MyDatabase.MyID(row); break;} // agreement_id
                case 2: {sr.documentId = new MyDatabase.MyID(row); break;} // document_id
                case 3: {sr.managerId = new MyDatabase.MyID(row); break;} // manager_id
                case 4: {sr.documentDescr = new String(row); break;}
                case 5: {sr.documentDatetime = new String(row); break;}
                case 6: {sr.managerDescr = new String(row); break;}
                case 7: {sr.agreementDescr = new String(row); break;}
                case 8: {sr.organizationDescr = new String(row); break;}
                case 9: {sr.saldo = Double.parseDouble(row); break;}
                case 10: {sr.saldoPast = Double.parseDouble(row); break;}
            }
            sta++;
        }
        if (sta >= 2)
        {
            ContentValues cv = new ContentValues();
            cv.put("client_id", sr.clientId.id);
            cv.put("agreement30_id", sr.agreement30Id.toString());
            cv.put("agreement_id", sr.agreementId.toString());
            cv.put("document_id", sr.documentId.toString());
            cv.put("manager_id", sr.managerId.toString());
            cv.put("document_descr", sr.documentDescr);
            cv.put("document_datetime", sr.documentDatetime);
            cv.put("manager_descr", sr.managerDescr);
            cv.put("agreement_descr", sr.agreementDescr);
            cv.put("organization_descr", sr.organizationDescr);
            cv.put("saldo", sr.saldo);
            cv.put("saldo_past", sr.saldoPast);
            values[rowCount++] = cv;
            if (rowCount >= batchSize)
            {
                mContentResolver.bulkInsert(MTradeContentProvider.SALDO_EXTENDED_CONTENT_URI, values);
                rowCount = 0;
            }
        }
        if (rowCount > 0)
        {
            ContentValues[] values1 = new ContentValues[rowCount];
            for (int ii=0;ii< rowCount;++ii)
            {
                values1[ii] = values[ii];
            }

            mContentResolver.bulkInsert(MTradeContentProvider.SALDO_EXTENDED_CONTENT_URI, values1);
        }
        // Deletes still queued are applied after the last inserts.
        if (rowCount2 > 0)
        {
            mContentResolver.applyBatch("ru.albeno.providers.mtrade", ops);
        }
        // сохраняем версию расширенного сальдо
        {
            ContentValues cv = new ContentValues();
            cv.put("param", "SALDO_EXT");
            cv.put("ver", db.saldoExtVersion);
            mContentResolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);
        }

        return true;
    }
}
