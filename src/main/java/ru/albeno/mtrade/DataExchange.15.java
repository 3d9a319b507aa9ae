package ru.albeno.mtrade;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.albeno.mtrade.MyDatabase.ClientPriceRecord;
import ru.albeno.mtrade.MyDatabase.ClientRecord;
import ru.albeno.mtrade.MyDatabase.MyID;
import ru.albeno.mtrade.MyDatabase.RefundLineRecord;
import ru.albeno.mtrade.MyDatabase.RefundRecord;

// Import and export of trade data.
public class DataExchange {

    /**
     * MAGIC alone on a line closes the current record and starts the next. MAGICDEL begins with
     * MAGIC, so a delete line never equals MAGIC and is recognised by its first four characters.
     */
    static final String MAGIC = "@@@";
    static final String MAGICDEL = "@@@#";

    /**
     * Outcome of a load. Every constructor leaves uids null and count 0.
     */
    public static class LoadResult {
        LoadResult(boolean success) {
            this.success = success;
            this.message = "";
            this.mode = null;
            this.uids = null;
            this.count = 0;
        }

        LoadResult(boolean success, ParseMode mode) {
            this.success = success;
            this.message = "";
            this.mode = mode;
            this.uids = null;
            this.count = 0;
        }

        LoadResult(boolean success, ParseMode mode, String message) {
            this.success = success;
            this.message = message;
            this.mode = mode;
            this.uids = null;
            this.count = 0;
        }

        boolean success;
        String message;
        ParseMode mode;
        ArrayList<UUID> uids;
        int count;
    }

    /**
     * Reads newline-separated text: a data version line, a format version line, then records with
     * one field per line, separated by MAGIC lines. A full load clears the table first. A delta
     * load applies MAGICDEL lines as deletions by id. It always returns true; a malformed number
     * throws NumberFormatException.
     */
    static boolean importClients(ContentResolver resolver,
                                 MyDatabase database,
                                 String strData,
                                 boolean isDelta) {

        // Rows are collected and handed to bulkInsert 300 at a time.
        final int N = 300;
        int n = 0;

        ContentValues[] cva = new ContentValues[N];

        if (!isDelta) {
            resolver.delete(MTradeContentProvider.CLIENTS_CONTENT_URI, null, null);
        }

        String[] parts;

        // -109: data version, -108: format version, from 0: fields of the record
        int i = -109;
        ClientRecord clientRecord = new ClientRecord();

        // String.split drops trailing empty strings, so blank lines at the end never count as
        // fields.
        parts = strData.split("\n");
        // set when the stored data is already up to date
        boolean upToDate = false;
        for (String s : parts) {
            if (upToDate) {
                break;
            }
            s = s.replace("\r", "");
            // Blank lines are skipped only before the version line. Later, an empty line is a
            // field with an empty value.
            if(s.isEmpty() && i == -109)
                continue;

            if (s.equals(MAGIC)) {
                // i is the number of fields read. A record with isFolder 1 needs fields 0 to 4,
                // and one with isFolder 2 needs fields 0 to 8. Other isFolder values and shorter
                // records are dropped. For example, a folder that ends after descr has i 5 and is
                // stored.
                if( (i >= 9 && clientRecord.isFolder == 2) ||
                        (i >= 5 && clientRecord.isFolder == 1)) {
                    clientRecord.descr = clientRecord.descr.replace("%", "0");
                    ContentValues cv = new ContentValues();
                    cv.put("id", clientRecord.id.value);
                    cv.put("code", clientRecord.code);
                    cv.put("isFolder", clientRecord.isFolder);
                    cv.put("parent_id", clientRecord.parentId.toString());
                    cv.put("descr", clientRecord.descr);
                    cv.put("descr_lower", clientRecord.descr.toLowerCase(Locale.getDefault()));
                    cv.put("descrFull", clientRecord.descrFull);
                    cv.put("address", clientRecord.address);
                    cv.put("address2", clientRecord.address2);
                    cv.put("comment", clientRecord.comment);
                    cv.put("curator_id", clientRecord.curatorId.toString());
                    cv.put("priceType", clientRecord.priceType.getId());
                    cv.put("Blocked", clientRecord.blocked);
                    cv.put("flags", clientRecord.flags);
                    cv.put("email_for_cheques", clientRecord.emailForCheques);
                    cva[n++] = cv;
                    if (n >= N) {
                        resolver.bulkInsert(MTradeContentProvider.CLIENTS_CONTENT_URI, cva);
                        n = 0;
                    }
                }
                i = 0;
                continue;
            } else {

                if(isDelta) {
                    // A delete line resets i to 0. Any partly read record is dropped, and the
                    // following lines fill a new record as if a MAGIC line came first.
                    if(s.length() > 4 && s.substring(0, 4).equals(MAGICDEL)) {
                        resolver.delete(MTradeContentProvider.CLIENTS_CONTENT_URI, "id=?", new String [] {s.substring(4)});
                        i = 0;
                        continue;
                    }
                }

                switch (i) {
                    case -109:
                        if(isDelta) {
                            final int v= Integer.parseInt(s);
                            // A non-negative version not newer than the stored one ends the import
                            // at once. A negative version forces a full reload: its absolute value
                            // is stored (-57 stores 57), the table is cleared and delete lines are
                            // no longer honoured.
                            if(database.clientsVersion >= v && v >= 0)
                                upToDate = true;
                            else if(v < 0) {
                                database.clientsVersion = -v;
                                resolver.delete(MTradeContentProvider.CLIENTS_CONTENT_URI, null, null);
                                isDelta = false;
                            } else {
                                database.clientsVersion = v;
                            }
                        } else
                            database.clientsVersion = Integer.parseInt(s);
                        break;
                    case -108:
                        // Parsed only to reject a non-numeric format version.
                        Integer.parseInt(s);
                        break;
                    case 0:
                        clientRecord.id = new MyID(s);
                        // Only emailForCheques is reset per record. Fields a shorter record does
                        // not send keep the previous record's values.
                        clientRecord.emailForCheques="";
                        break;
                    case 1:
                        clientRecord.isFolder = Integer.parseInt(s);
                        break;
                    case 2:
                        clientRecord.parentId = new MyID(s);
                        // An empty parent id is replaced by a fresh MyID().
                        if(clientRecord.parentId.isEmpty())
                            clientRecord.parentId = new MyID();
                        break;
                    case 3:
                        clientRecord.code = new String(s);
                        break;
                    case 4:
                        clientRecord.descr = new String(s);
                        break;
                    case 5:
                        clientRecord.descrFull = new String(s);
                        break;
                    case 6:
                        clientRecord.address = new String(s);
                        break;
                    case 7:
                        clientRecord.address2 = new String(s);
                        break;
                    case 8:
                        clientRecord.blocked = Integer.parseInt(s);
                        break;
                    case 9:
                        clientRecord.comment = new String(s);
                        break;
                    case 10:
                        clientRecord.priceType = E_PRICE_TYPE.E_PRICE_TYPE_ROZN;
                        // Any code other than these three becomes E_PRICE_TYPE_ROZN.
                        if (s.equals(MyDatabase.getPriceTypeCode(E_PRICE_TYPE.E_PRICE_TYPE_M_OPT)))
                            clientRecord.priceType = E_PRICE_TYPE.E_PRICE_TYPE_M_OPT;
                        if (s.equals(MyDatabase.getPriceTypeCode(E_PRICE_TYPE.E_PRICE_TYPE_OPT)))
                            clientRecord.priceType = E_PRICE_TYPE.E_PRICE_TYPE_OPT;
                        if (s.equals(MyDatabase.getPriceTypeCode(E_PRICE_TYPE.E_PRICE_TYPE_INCOM)))
                            clientRecord.priceType = E_PRICE_TYPE.E_PRICE_TYPE_INCOM;
                        break;
                    case 11:
                        clientRecord.curatorId = new MyID(s);
                        break;
                    case 12:
                        // Bit 0 of flags overrides the blocked value from field 8. Flags 5 gives
                        // blocked 1, flags 4 gives 0.
                        clientRecord.blocked = Integer.parseInt(s)&1;
                        clientRecord.flags = Integer.parseInt(s);
                    break;
                }
                i++;
            }
        }

        // The last record needs no closing MAGIC line, and the same completeness rule applies to
        // it.
        if( (i >= 9 && clientRecord.isFolder == 2) ||
                (i >= 5 && clientRecord.isFolder == 1)) {
            clientRecord.descr = clientRecord.descr.replace("%", "0");
            ContentValues cv = new ContentValues();
            cv.put("id", clientRecord.id.value);
            cv.put("code", clientRecord.code);
            cv.put("isFolder", clientRecord.isFolder);
            cv.put("parent_id", clientRecord.parentId.toString());
            cv.put("descr", clientRecord.descr);
            cv.put("descr_lower", clientRecord.descr.toLowerCase(Locale.getDefault()));
            cv.put("descrFull", clientRecord.descrFull);
            cv.put("address", clientRecord.address);
            cv.put("address2", clientRecord.address2);
            cv.put("comment", clientRecord.comment);
            cv.put("curator_id", clientRecord.curatorId.toString());
            cv.put("priceType", String.valueOf(clientRecord.priceType.getId()));
            cv.put("Blocked", clientRecord.blocked);
            cv.put("flags", clientRecord.flags);
            cv.put("email_for_cheques", clientRecord.emailForCheques);
            cva[n++] = cv;
            if (n >= N) {
                resolver.bulkInsert(MTradeContentProvider.CLIENTS_CONTENT_URI, cva);
                n = 0;
            }
        }

        if (n > 0) {
            // Only the filled slots are passed, so bulkInsert never sees the unused tail of cva.
            ContentValues cva2[] = new ContentValues[n];
            for (i = 0; i < n; i++)
                cva2[i] = cva[i];
            resolver.bulkInsert(MTradeContentProvider.CLIENTS_CONTENT_URI, cva2);
        }
        // The version row is written even when the data was already up to date.
        ContentValues cv = new ContentValues();
        cv.put("param", "CLIENTS");
        cv.put("ver", database.clientsVersion);
        resolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);

        return true;
    }

    static LoadResult parseRefunds(final Context context, final MyDatabase database, final XmlPullParser xpp, final ArrayList<UUID> uids)
            throws IOException, XmlPullParserException {

        final ContentResolver rslv = context.getContentResolver();

        List<ParseMode> backState = new ArrayList<>();
        ParseMode mode = ParseMode.E_MODE_REFUNDS_M;
        RefundRecord refund = new RefundRecord();
        RefundLineRecord line = new RefundLineRecord();

        // the value is not used, it only has to be a number
        Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null, "system_ver"), "0"));

        // set when the current refund was found in the database and loaded from it
        boolean refundLoaded = false;
        boolean done = false;
        while (!done) {
            switch (xpp.next()) {
                case XmlPullParser.END_TAG:
                    if(mode == ParseMode.E_MODE_REFUNDS_M_RECORD) {
                        // Only a refund found in the database is saved and reported in uids. For
                        // an unknown uid only its version is remembered in refundVersions, and
                        // nothing is inserted.
                        if(refundLoaded) {
                            // The weight is recomputed after the lines were merged, and
                            // dont_need_send is cleared before saving.
                            refund.weightDoc = calcRefundWeight(rslv, refund, null, false);
                            refund.dont_need_send = 0;

                            saveRefund(rslv, refund, 0);
                            uids.add(refund.uid);
                        }
                        else {
                            database.refundVersions.put(refund.uid, refund.version);
                        }
                    }

                    // An empty stack means this is the end tag of the element the parser started
                    // in, so parsing stops here.
                    if (backState.size() == 0) {
                        done = true;
                    }
                    else {
                        mode = backState.get(backState.size() - 1);
                        backState.remove(backState.size() - 1);
                    }
                    break;
                case XmlPullParser.START_TAG:

                    boolean unknown = false;
                    switch (mode) {
                        case E_MODE_REFUNDS_M:
                            if (xpp.getName().equals("RefundRecord")) {
                                backState.add(ParseMode.E_MODE_REFUNDS_M);
                                mode = ParseMode.E_MODE_REFUNDS_M_RECORD;
                                // refund_uid is required and may be wrapped in braces, which
                                // UUID.fromString would reject. A missing attribute throws.
                                refund.uid = UUID.fromString(
                                        xpp.getAttributeValue(null, "refund_uid").
                                                replace("{", "").replace("}", ""));

                                final Cursor rf = rslv.query(MTradeContentProvider.REFUNDS_CONTENT_URI,
                                        new String[]{"_id"}, "uid=?", new String[]{refund.uid.toString()}, "datedoc desc");
                                // Only refunds already stored are updated. When several rows share
                                // the uid, the newest by datedoc is used.
                                if(rf.moveToNext() && loadRefund(rslv, refund, rf.getLong(0))) {
                                    // the loaded quantities are kept aside until the lines arrive
                                    for(RefundLineRecord l: refund.lines) {
                                        l.previousQuantity = l.quantity;
                                        // Stored lines that no LineRecord claims are saved with
                                        // quantity 0.
                                        l.quantity = 0;
                                    }
                                    refundLoaded = true;
                                } else
                                    refundLoaded = false;
                                rf.close();

                                refund.id = new MyID(xpp.getAttributeValue(null, "refund_id"));
                                refund.numdoc = xpp.getAttributeValue(null, "numdoc");
                                // These attributes are required: Integer.parseInt throws on a
                                // missing (null) or non-numeric value.
                                refund.version = Integer.parseInt(xpp.getAttributeValue(null, "version"));
                                refund.versionPDA = Integer.parseInt(xpp.getAttributeValue(null, "versionPDA"));
                                refund.version_ack = Integer.parseInt(xpp.getAttributeValue(null, "version_ack"));
                                refund.versionPDA_ack = Integer.parseInt(xpp.getAttributeValue(null, "versionPDA_ack"));
                                // The bit with value 4 in flags sets closed_not_full. Flags 6
                                // gives 1, flags 3 gives 0.
                                refund.closed_not_full = (Integer.parseInt(xpp.getAttributeValue(null, "flags")) & 4) != 0 ? 1 : 0;
                                refund.shippingType = Integer.parseInt(xpp.getAttributeValue(null, "shipping_type"));
                                final String state = xpp.getAttributeValue(null, "state");
                                refund.state = E_REFUND_STATE.E_REFUND_STATE_CREATED;
                                final E_REFUND_STATE loaded = E_REFUND_STATE.E_REFUND_STATE_LOADED;
                                final E_REFUND_STATE acknowledged = E_REFUND_STATE.E_REFUND_STATE_ACKNOWLEDGED;
                                final E_REFUND_STATE completed = E_REFUND_STATE.E_REFUND_STATE_COMPLETED;
                                final E_REFUND_STATE queryCancel = E_REFUND_STATE.E_REFUND_STATE_QUERY_CANCEL;
                                final E_REFUND_STATE canceled = E_REFUND_STATE.E_REFUND_STATE_CANCELED;
                                final E_REFUND_STATE waitingAgreement = E_REFUND_STATE.E_REFUND_STATE_WAITING_AGREEMENT;
                                // state is required. A code matching none of these becomes
                                // E_REFUND_STATE_UNKNOWN.
                                if (state.equals(MyDatabase.getRefundStateCode(loaded, null)))
                                    refund.state = loaded;
                                else if (state.equals(MyDatabase.getRefundStateCode(acknowledged, null)))
                                    refund.state = acknowledged;
                                else if (state.equals(MyDatabase.getRefundStateCode(completed, null)))
                                    refund.state = completed;
                                else if (state.equals(MyDatabase.getRefundStateCode(queryCancel, null)))
                                    refund.state = queryCancel;
                                else if (state.equals(MyDatabase.getRefundStateCode(canceled, null)))
                                    refund.state = canceled;
                                else if (state.equals(MyDatabase.getRefundStateCode(waitingAgreement, null)))
                                    refund.state = waitingAgreement;
                                else
                                    refund.state = E_REFUND_STATE.E_REFUND_STATE_UNKNOWN;
                                refund.comment_closing = StringUtils.orDefault(xpp.getAttributeValue(null, "comment_closing"), "");
                                refund.agreement_id = new MyID(xpp.getAttributeValue(null, "agreement_id"));
                                refund.distr_point_id = new MyID(xpp.getAttributeValue(null, "distr_point_id"));
                            }
                            else
                                unknown = true;

                            break;
                        case E_MODE_REFUNDS_M_RECORD:
                            if (xpp.getName().equals("LineRecord")) {
                                backState.add(ParseMode.E_MODE_REFUNDS_M_RECORD);
                                mode = ParseMode.E_MODE_REFUNDS_M_LINE;

                                line.nomenclatureId = new MyID(xpp.getAttributeValue(null, "nomenclature_id"));
                                line.quantity = Double.parseDouble(xpp.getAttributeValue(null, "quantity"));
                                // An incoming line carries no price. A line appended as new keeps
                                // price 0, while a matched line keeps its stored price.
                                line.price = 0;
                                line.k = Double.parseDouble(xpp.getAttributeValue(null, "k"));
                                line.ed = xpp.getAttributeValue(null, "ed");

                                // a line of the same item whose kept quantity matches is restored,
                                // otherwise the last line of the same item is filled if it is empty
                                RefundLineRecord pLLine = null;
                                RefundLineRecord pRLine = null;
                                RefundLineRecord pLineFirstFree = null;
                                for (RefundLineRecord l1 : refund.lines) {
                                    if (l1.nomenclatureId.equals(line.nomenclatureId)) {
                                        // Amounts are compared in base units (quantity times k,
                                        // within 0.0001), so a stored 2 at k 6 matches an incoming
                                        // 12 at k 1, since both give 12. Requiring quantity 0 lets
                                        // each stored line be claimed only once when the same
                                        // amount repeats.
                                        if ( Math.abs(l1.previousQuantity*l1.k - line.quantity*line.k) < 0.0001 && l1.quantity == 0) {
                                            pLLine = l1;
                                            pRLine = l1;
                                            break;
                                        }
                                        pLineFirstFree = l1;
                                    }
                                }

                                if(pLLine != null) {
                                    // On a match the stored quantity and its k are kept rather
                                    // than the incoming ones. In the example above the line stays
                                    // 2 at k 6.
                                    pLLine.quantity = pLLine.previousQuantity;
                                }
                                else if (pRLine != null) {
                                    pRLine.quantity = line.quantity;
                                    pRLine.k = line.k;
                                    pRLine.ed = line.ed;
                                    pRLine.comment = line.comment;
                                    pRLine.reason = line.reason;
                                }
                                else if(pLineFirstFree != null) {
                                    // A last same-item line that still holds a quantity is not
                                    // overwritten. A copy of line is appended instead, because
                                    // line is reused for every LineRecord.
                                    if(pLineFirstFree.quantity ==0) {
                                        // the price is recalculated for the new coefficient
                                        if (Math.abs(pLineFirstFree.k - line.k) > 0.0001 && line.k>0.0001)
                                            pLineFirstFree.price = Math.floor(pLineFirstFree.price * pLineFirstFree.k / line.k *100.0+0.000001)/100.0;
                                        pLineFirstFree.quantity = line.quantity;
                                        pLineFirstFree.k = line.k;
                                        pLineFirstFree.ed = line.ed;
                                        pLineFirstFree.comment = line.comment;
                                        pLineFirstFree.reason = line.reason;
                                    }
                                    else
                                        refund.lines.add(line.clone());
                                }
                                else
                                    refund.lines.add(line.clone());
                                unknown = false;
                            }
                            else
                                unknown = true;

                            break;
                        default:
                        case E_MODE_UNKNOWN:
                            unknown = true;
                            break;
                    }

                    // An unrecognised element pushes the current mode and enters E_MODE_UNKNOWN.
                    // Every start tag inside it is unknown too and each end tag pops one level, so
                    // its whole subtree is skipped.
                    if(unknown) {
                        backState.add(mode);
                        mode = ParseMode.E_MODE_UNKNOWN;
                    }

                    break;
            }
        }

        return new LoadResult(true, ParseMode.E_MODE_REFUNDS_M,
                context.getString(R.string.message_refunds_updates_loaded));
    }

    /**
     * Writes one decimal number per line, each ending in CRLF. Values are positional, so adding,
     * removing or reordering a line shifts every later value. The fourth line is always
     * exportVersion(0).
     */
    static void writeConfig(BufferedWriter stream, MyDatabase database)
            throws IOException {
        final AppState state = AppState.get();
        stream.write(String.format("%d\r\n", state.config.version));
        stream.write(String.format("%d\r\n", state.config.exportVersion(database.nomenclatureVersion)));
        stream.write(String.format("%d\r\n", state.config.exportVersion(database.clientsVersion)));
        stream.write(String.format("%d\r\n", state.config.exportVersion(0)));
        stream.write(String.format("%d\r\n", state.config.exportVersion(database.agentsVersion)));
        stream.write(String.format("%d\r\n", state.config.exportVersion(database.curatorsVersion)));
        stream.write(String.format("%d\r\n", state.config.exportVersion(database.restsVersion)));
        // Exactly one price version is written. agreementPricesVersion is used when client prices
        // are on together with agreementsEnabled, contractsEnabled or distrPointsEnabled.
        // Otherwise clientsPriceVersion is used, or pricesVersion when client prices are off.
        if(state.config.clientPricesEnabled) {
            if(state.config.agreementsEnabled || state.config.contractsEnabled || state.config.distrPointsEnabled)
                stream.write(String.format("%d\r\n", (state.config.exportVersion(database.agreementPricesVersion))));
            else
                stream.write(String.format("%d\r\n", (state.config.exportVersion(database.clientsPriceVersion))));
        } else
            stream.write(String.format("%d\r\n", (state.config.exportVersion(database.pricesVersion))));
        stream.write(String.format("%d\r\n", (state.config.exportVersion(database.saldoVersion))));
        stream.write(String.format("%d\r\n", (state.config.exportVersion(database.stocksVersion))));
        stream.write(String.format("%d\r\n", (state.config.exportVersion(database.priceTypesVersion))));
        stream.write(String.format("%d\r\n", (state.config.exportVersion(database.organizationsVersion))));
        stream.write(String.format("%d\r\n", (state.config.exportVersion(database.distrPointsVersion))));
        stream.write(String.format("%d\r\n", (state.config.exportVersion(database.agreementsVersion))));
        stream.write(String.format("%d\r\n", (state.config.exportVersion(database.contractsVersion))));
        stream.write(String.format("%d\r\n", (state.config.exportVersion(database.simpleDiscountsVersion))));
        stream.write(String.format("%d\r\n", (state.config.exportVersion(database.salesVersion))));
        // The last nine lines appear only when one of these flags is set. occupiedPlacesVersion is
        // written as stored, without exportVersion.
        if(state.config.equipmentEnabled || state.config.placesEnabled || state.config.agreementsEnabled || state.config.distrPointsEnabled) {
            stream.write(String.format("%d\r\n", (state.config.exportVersion(database.placesVersion))));
            stream.write(String.format("%d\r\n", (database.occupiedPlacesVersion)));
            stream.write(String.format("%d\r\n", (state.config.exportVersion(database.equipmentVersion))));
            stream.write(String.format("%d\r\n", (state.config.exportVersion(database.equipmentRestsVersion))));
            stream.write(String.format("%d\r\n", (state.config.exportVersion(database.routesVersion))));
            stream.write(String.format("%d\r\n", (state.config.exportVersion(database.routesDatesVersion))));
            stream.write(String.format("%d\r\n", (state.config.exportVersion(database.vicariousPowerVersion))));
            stream.write(String.format("%d\r\n", (state.config.exportVersion(database.saldoExtendedVersion))));
            stream.write(String.format("%d\r\n", (state.config.exportVersion(database.gpsVersion))));
        }
    }

    /**
     * Same text layout and version rules as importClients, with four fields per record:
     * nomenclature id, client id, percent and addition. A full load clears the table first.
     */
    static boolean importClientPrices(ContentResolver resolver,
                                      MyDatabase database,
                                      String strData,
                                      boolean isDelta) {
        final int NOM_ID = 0;
        final int CLIENT_ID = 1;
        final int PRICEPROC = 2;
        final int PRICEADD = 3;
        final int N = 300;
        int n = 0;

        ContentValues[] cva = new ContentValues[N];

        if (!isDelta)
            resolver.delete(MTradeContentProvider.CLIENTS_PRICE_CONTENT_URI, null, null);

        String[] parts;
        // -109: data version, -108: format version, from 0: fields of the record
        int i = -109;
        // This object is refilled for each row. All four fields are required before a row is
        // stored, so no value carries over into a stored row.
        ClientPriceRecord curatorRecord = new ClientPriceRecord();

        parts = strData.split("\n");
        // set when the stored data is already up to date
        boolean upToDate = false;
        for (String s : parts) {
            if (upToDate) {
                break;
            }
            s = s.replace("\r", "");
            if(s.isEmpty() && i == -109)
                continue;

            if (s.equals(MAGIC)) {
                if(i >= 4) {
                    ContentValues cv = new ContentValues();
                    cv.put("client_id", curatorRecord.clientId.toString());
                    cv.put("nomenclature_id", curatorRecord.nomenclatureId.toString());
                    cv.put("priceAdd", curatorRecord.priceAdd);
                    cv.put("priceProcent", curatorRecord.priceProcent);
                    cva[n++] = cv;
                    if (n >= N) {
                        resolver.bulkInsert(MTradeContentProvider.CLIENTS_PRICE_CONTENT_URI, cva);
                        n = 0;
                    }
                }
                i = 0;
            } else {
                if(isDelta) {
                    if(s.length() > 4 && s.substring(0, 4).equals(MAGICDEL)) {
                        // A delete line holds the nomenclature id and then the client id right
                        // after MAGICDEL. Two 36-character ids give length 4+36+36 = 76, and two
                        // 9-character ids give 4+9+9 = 22. Any other length deletes nothing but
                        // still resets i.
                        if(s.length() == 76)
                            resolver.delete(MTradeContentProvider.CLIENTS_PRICE_CONTENT_URI, "nomenclature_id=? and client_id=?",
                                    new String [] {s.substring(4, 4+36), s.substring(4+36, 4+36+36)});
                        else if(s.length() == 22)
                            resolver.delete(MTradeContentProvider.CLIENTS_PRICE_CONTENT_URI, "nomenclature_id=? and client_id=?",
                                    new String [] {s.substring(4, 4+9), s.substring(4+9, 4+9+9)});
                        i = 0;
                        continue;
                    }
                }

                switch (i) {
                    case -109:
                        if(isDelta) {
                            final int v = Integer.parseInt(s);
                            // For example, stored 10 with incoming 8 stops the import, and -12
                            // stores 12 and clears the table.
                            if(database.clientsPriceVersion >= v && v >= 0)
                                upToDate = true;
                            else if(v < 0) {
                                database.clientsPriceVersion = -v;
                                resolver.delete(MTradeContentProvider.CLIENTS_PRICE_CONTENT_URI, null, null);
                                isDelta = false;
                            } else {
                                database.clientsPriceVersion = v;
                            }
                        } else
                            database.clientsPriceVersion = Integer.parseInt(s);
                        break;
                    case -108:
                        Integer.parseInt(s);
                        break;
                    case NOM_ID:
                        curatorRecord.nomenclatureId = new ru.albeno.mtrade.MyDatabase.MyID(s);
                        break;
                    case CLIENT_ID:
                        curatorRecord.clientId = new ru.albeno.mtrade.MyDatabase.MyID(s);
                        break;
                    case PRICEPROC:
                        curatorRecord.priceProcent = FormatUtils.parseDouble(s);
                        break;
                    case PRICEADD:
                        curatorRecord.priceAdd = FormatUtils.parseDouble(s);
                        break;
                }
                i++;
            }
        }

        // The last row needs no closing MAGIC line.
        if(i >= 4) {
            ContentValues cv = new ContentValues();
            cv.put("client_id", curatorRecord.clientId.toString());
            cv.put("nomenclature_id", curatorRecord.nomenclatureId.toString());
            cv.put("priceAdd", curatorRecord.priceAdd);
            cv.put("priceProcent", curatorRecord.priceProcent);
            cva[n++] = cv;
            if (n >= N) {
                resolver.bulkInsert(MTradeContentProvider.CLIENTS_PRICE_CONTENT_URI, cva);
                n = 0;
            }
        }

        if (n > 0) {
            ContentValues cva2[] = new ContentValues[n];
            for (i = 0; i < n; i++)
                cva2[i] = cva[i];
            resolver.bulkInsert(MTradeContentProvider.CLIENTS_PRICE_CONTENT_URI, cva2);
        }
        ContentValues cv = new ContentValues();
        cv.put("param", "CLIENTS_PRICE");
        cv.put("ver", database.clientsPriceVersion);
        resolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);

        return true;
    }
}
