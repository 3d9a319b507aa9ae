package ru.albeno.mtrade;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import org.xmlpull.v1.XmlSerializer;

/**
 * Helpers that turn line-based exchange text into provider rows and write outgoing documents as
 * text lines or XML.
 */
public class DataExchange {

    /**
     * Saves the choices in the order being edited as defaults. The same row goes into the common
     * defaults table and into one mode table. curatorMode takes precedence over staffDiscountMode,
     * which takes precedence over the sale and agreement30 modes.
     */
    static void insertOrderRecords(
            ContentResolver cpr
    ) {
        AppState app = AppState.getInstance();

        ContentValues values = new ContentValues();
        values.clear();
        if (!app.documents.orderEditing.stock_id.isEmpty()) values.put("stock_id", app.documents.orderEditing.stock_id.toString());

        // Stored instead of an id when none can be found.
        String empty_value = "     0   ";

        if (app.config.useOrganizations) {

            // Falls back to the value above when the order has no agreement or the agreement row
            // is not found.
            String organization_id = empty_value;
            {
                MyDatabase.MyID agreement_id = app.documents.orderEditing.agreement_id;
                if (!agreement_id.isEmpty()) {
                    Cursor c = cpr.query(MTradeContentProvider.AGREEMENTS_CONTENT_URI,
                            new String[]{"organization_id"}, "id=?", new String[]{agreement_id.value}, null);
                    if (c.moveToNext()) organization_id = c.getString(c.getColumnIndex("organization_id"));
                    c.close();
                }
            }
            values.put("organization_id", organization_id);
        }

        if (app.config.curatorMode) {
            if (!app.documents.orderEditing.curator_id.isEmpty()) values.put("curator_id", app.documents.orderEditing.curator_id.toString());
        } else if (app.config.staffDiscountMode) {
            values.put("priceProcent", app.documents.orderEditing.stuff_discount_procent);
        } else {
            // The discount comes from the sale linked to the order's agreement. It stays 0 if
            // either the agreement row or the sale row is missing.
            if (app.config.saleDiscountMode || app.config.saleDiscountModeAlt || app.config.agreement30Mode) {
                double procent = 0d;
                {
                    Cursor ca = cpr.query(MTradeContentProvider.AGREEMENTS_CONTENT_URI,
                            new String[]{"sale_id"}, "id=?", new String[]{app.documents.orderEditing.agreement_id.toString()}, null);
                    if (ca.moveToNext()) {
                        String saleId = ca.getString(ca.getColumnIndex("sale_id"));
                        Cursor cs = cpr.query(MTradeContentProvider.SALES_CONTENT_URI,
                                new String[] {"priceProcent"}, "id=?", new String[]{saleId}, null);
                        if (cs.moveToNext()) procent = cs.getDouble(cs.getColumnIndex("priceProcent"));
                        cs.close();
                    }
                    ca.close();
                }
                values.put("priceProcent", procent);
            }
            // Client and distribution point are saved only outside curator and staff-discount
            // modes.
            if (!app.documents.orderEditing.client_id.isEmpty()) values.put("client_id", app.documents.orderEditing.client_id.toString());

            if (app.config.useDistrPoints()) values.put("distr_point_id", app.documents.orderEditing.distr_point_id.toString());
        }


        cpr.insert(MTradeContentProvider.DEFAULTS_CONTENT_URI, values);

        // Same precedence as above. staffDiscountMode shares the sale table with the sale modes.
        if (app.config.curatorMode) {
            cpr.insert(MTradeContentProvider.CURATOR_DEFAULTS_CONTENT_URI, values);
        } else if ((app.config.saleDiscountMode || app.config.staffDiscountMode) || app.config.saleDiscountModeAlt || app.config.agreement30Mode) {
            cpr.insert(MTradeContentProvider.SALE_DEFAULTS_CONTENT_URI, values);
        } else {
            cpr.insert(MTradeContentProvider.CLIENT_DEFAULTS_CONTENT_URI, values);
        }


        // Reuses the object for a separate row holding only the price type, plus the agreement30
        // id in that mode.
        values.clear();
        values.put("price_type_id", app.documents.orderEditing.price_type_id.toString());
        if (app.config.curatorMode) {
            cpr.insert(MTradeContentProvider.CURATOR_PRICE_TYPE_CONTENT_URI, values);
        } else {
            if (app.config.agreement30Mode) values.put("agreement30_id", app.documents.orderEditing.agreement30_id.toString());
            cpr.insert(MTradeContentProvider.PRICE_TYPE_CONTENT_URI, values);
        }
    }
    /**
     * Reads organizations. Layout: optional blank lines, a version line, one ignored integer line,
     * then records each opened by "@@@": id, code, descr. A full import empties the table first. A
     * malformed number throws NumberFormatException.
     */
    static boolean importOrganizations(ContentResolver cpr, MyDatabase myDatabase, String sdata, boolean isIncrementRests) {
        int iRests = 0;

        if (!isIncrementRests) {
            cpr.delete(MTradeContentProvider.ORGANIZATIONS_CONTENT_URI, null, null);
        }

        MyDatabase.OrganizationRecord rec = new MyDatabase.OrganizationRecord();

        String[] lines = sdata.split("\n");
        // -109 means the version line has not been read yet, and blank lines are skipped only in
        // this state. After the version line the counter is -108 for the ignored line. Lines from
        // -107 up to the first "@@@" fall through the switch.
        int line_number = -109;
        for (String line: lines) {
            // Set when an incremental package is not newer than the stored version. The loop then
            // stops and nothing is imported.
            if (iRests != 0) break;
            line = line.replace("\r", "");
            if (!line.isEmpty() || line_number != -109) {
                if (line.equals("@@@")) {
                    // Stores the previous record only when id, code and descr were all read. rec
                    // is reused, so its fields carry over between records.
                    if (line_number >= 3) {
                        ContentValues values = new ContentValues();
                        values.put("id", rec.id.value);
                        values.put("code", rec.code);
                        values.put("descr", rec.descr);
                        cpr.insert(MTradeContentProvider.ORGANIZATIONS_CONTENT_URI, values);
                    }
                    line_number = 0;
                    continue;
                }
                if (line_number != -109) {
                    switch (line_number) {
                        case -108:
                            // Parsed only so that a non-numeric line fails the import. The value
                            // is unused.
                            Integer.parseInt(line);
                            break;
                        case 0:
                            rec.id = new MyDatabase.MyID(line);
                            break;
                        case 1:
                            rec.code = new String(line);
                            break;
                        case 2:
                            rec.descr = new String(line);
                            break;
                    }

                } else {
                    int version = Integer.parseInt(line);
                    if (isIncrementRests) {
                        // With a stored version of 5: incoming 7 stores 7 and applies the records
                        // on top of the table. Incoming 5 or lower stops the import. Incoming -7
                        // stores 7, clears the table and continues as a full import.
                        if (myDatabase.organizationsVersion < version || version < 0) {
                            if (version < 0) {
                                myDatabase.organizationsVersion = -version;
                                cpr.delete(MTradeContentProvider.ORGANIZATIONS_CONTENT_URI, null, null);
                                isIncrementRests = false;
                            } else {
                                myDatabase.organizationsVersion = version;
                            }
                        } else {
                            iRests = 1;
                        }
                    } else {
                        myDatabase.organizationsVersion = version;
                    }
                }

                line_number++;
            }
        }

        // The last record has no closing "@@@", so it is stored here.
        if (line_number >= 3) {
            ContentValues values = new ContentValues();
            values.put("id", rec.id.value);
            values.put("code", rec.code);
            values.put("descr", rec.descr);
            cpr.insert(MTradeContentProvider.ORGANIZATIONS_CONTENT_URI, values);
        }

        {
            // Written even when the import stopped early, so the stored version is kept.
            ContentValues values = new ContentValues();
            values.put("param", "ORGANIZATIONS");
            values.put("ver", myDatabase.organizationsVersion);
            cpr.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, values);
        }

        return true;
    }

    /**
     * Writes one distribution document and its lines as a DistribPDA element. Coordinates are
     * written with six decimals and quantities with two.
     */
    static void writeDistribXml(XmlSerializer xmlSerializer, MyDatabase.DistribsRecord record, boolean isMerge) throws IOException {
        xmlSerializer.startTag(null, "DistribPDA");

        xmlSerializer.attribute(null, "uid", record.uid.toString());
        xmlSerializer.attribute(null, "_version", String.format("%d", record.version));
        xmlSerializer.attribute(null, "versionPDA", String.format("%d", record.versionPda));
        xmlSerializer.attribute(null, "id", record.id.toString());
        xmlSerializer.attribute(null, "numdoc", record.numdoc);
        xmlSerializer.attribute(null, "datedoc", record.datedoc);
        xmlSerializer.attribute(null, "client_id", record.clientId.toString());
        xmlSerializer.attribute(null, "comment", ConfigFlags.cleanText(record.comment));
        xmlSerializer.attribute(null, "datecoord", record.dateCoord);
        xmlSerializer.attribute(null, "latitude", ConfigFlags.formatNumber(record.latitude, "%.6f"));
        xmlSerializer.attribute(null, "longitude", ConfigFlags.formatNumber(record.longitude, "%.6f"));
        // When merging, the acknowledged version repeats the document's own version.
        xmlSerializer.attribute(null, "version_ack", String.format("%d", isMerge ? record.version : record.versionAck));
        xmlSerializer.attribute(null, "versionPDA_ack", String.format("%d", record.versionPdaAck));
        xmlSerializer.attribute(null, "state", String.format("%d", record.state.getValue()));
        xmlSerializer.attribute(null, "distr_point_id", record.distrPointId.toString());
        xmlSerializer.attribute(null, "curator_id", record.curatorId.toString());

        for (MyDatabase.DistribsLineRecord line: record.lines) {
            xmlSerializer.startTag(null, "Line");
            xmlSerializer.attribute(null, "distribs_contract_id", line.contractId.toString());
            xmlSerializer.attribute(null, "quantity", ConfigFlags.formatNumber(line.quantity, "%.2f"));
            xmlSerializer.endTag(null, "Line");
        }

        xmlSerializer.endTag(null, "DistribPDA");
    }

    /**
     * Counterpart of insertOrderRecords for shipments, using the same tables and mode precedence.
     * The discount is always 0, the price type is always the value below and no distribution point
     * is saved.
     */
    static void insertShipmentRecords(
            ContentResolver cpr
    ) {
        AppState app = AppState.getInstance();

        ContentValues values = new ContentValues();
        values.clear();
        if (!app.documents.shipmentEditing.stock_id.isEmpty()) values.put("stock_id", app.documents.shipmentEditing.stock_id.toString());

        String empty_value = "     0   ";

        if (app.config.useOrganizations) {
            String organization_id = empty_value;
            {
                MyDatabase.MyID agreement_id = app.documents.shipmentEditing.agreement_id;
                if (!agreement_id.isEmpty()) {
                    Cursor c = cpr.query(MTradeContentProvider.AGREEMENTS_CONTENT_URI,
                            new String[]{"organization_id"}, "id=?", new String[]{agreement_id.value}, null);
                    if (c.moveToNext()) organization_id = c.getString(c.getColumnIndex("organization_id"));
                    c.close();
                }
            }
            values.put("organization_id", organization_id);
        }

        if (app.config.curatorMode) {
            if (!app.documents.shipmentEditing.curator_id.isEmpty()) values.put("curator_id", app.documents.shipmentEditing.curator_id.toString());
        } else if (app.config.staffDiscountMode) {
            values.put("priceProcent", 0d);
        } else if (app.config.saleDiscountMode || app.config.saleDiscountModeAlt || app.config.agreement30Mode) {
            values.put("priceProcent", 0d);
        } else {
            if (!app.documents.shipmentEditing.client_id.isEmpty()) values.put("client_id", app.documents.shipmentEditing.client_id.toString());
        }


        cpr.insert(MTradeContentProvider.DEFAULTS_CONTENT_URI, values);

        if (app.config.curatorMode) {
            cpr.insert(MTradeContentProvider.CURATOR_DEFAULTS_CONTENT_URI, values);
        } else if ((app.config.saleDiscountMode || app.config.staffDiscountMode) || app.config.saleDiscountModeAlt || app.config.agreement30Mode) {
            cpr.insert(MTradeContentProvider.SALE_DEFAULTS_CONTENT_URI, values);
        } else {
            cpr.insert(MTradeContentProvider.CLIENT_DEFAULTS_CONTENT_URI, values);
        }


        values.clear();
        values.put("price_type_id", empty_value);
        if (app.config.curatorMode) {
            cpr.insert(MTradeContentProvider.CURATOR_PRICE_TYPE_CONTENT_URI, values);
        } else {
            cpr.insert(MTradeContentProvider.PRICE_TYPE_CONTENT_URI, values);
        }
    }

    /**
     * Reads stock rests, with the same header and version rules as importOrganizations. Record
     * fields are nomenclature, stock, quantity, reserve and, with organizations, organization. In
     * incremental mode "@@@#" lines delete rows instead of adding them.
     */
    static boolean importStockRests(ContentResolver cpr, MyDatabase myDatabase, String sdata, boolean isIncrementRests) {
        final int BUFSIZE = 300;
        // Rows go out in batches of 300. For 650 records that is two full bulkInserts from this
        // array and one of 50 at the end.
        ContentValues[] vin = new ContentValues[BUFSIZE];
        int cnt_rests = 0;
        int iRests = 0;

        if (!isIncrementRests) {
            cpr.delete(MTradeContentProvider.RESTS_CONTENT_URI, null, null);
        }

        AppState app = AppState.getInstance();

        MyDatabase.StockRecord rec = new MyDatabase.StockRecord();

        String[] lines = sdata.split("\n");
        int line_number = -109;
        for (String line: lines) {
            if (iRests != 0) break;
            line = line.replace("\r", "");
            if (!line.isEmpty() || line_number != -109) {
                if (line.equals("@@@")) {
                    // Four fields, up to the reserve, are enough to store the record. Because rec
                    // is reused, a missing organization line leaves the previous record's value.
                    if (line_number >= 4) {
                        ContentValues values = new ContentValues();
                        values.put("stock_id", rec.stock.value);
                        values.put("nomenclature_id", rec.nomenclature.value);
                        values.put("quantity", rec.quantity);
                        values.put("quantity_reserve", rec.quantityReserve);
                        if (app.config.useOrganizations) {
                            values.put("organization_id", rec.organization.value);
                        }
                        vin[cnt_rests] = values;
                        cnt_rests++;
                        if (cnt_rests >= BUFSIZE) {

                            // The array is full here, so it is passed as is. Its slots are
                            // overwritten by the next batch.
                            cpr.bulkInsert(MTradeContentProvider.RESTS_CONTENT_URI, vin);
                            cnt_rests = 0;
                        }
                    }
                    line_number = 0;
                    continue;
                }
                // Deletion marker, recognised only in incremental mode. A line whose length
                // matches none of the layouts is ignored. The marker resets the field counter, so
                // fields read since the last "@@@" are not stored.
                if (isIncrementRests && line.length() > 4 &&
                        line.substring(0, 4).equals("@@@#")) {
                    if (app.config.useOrganizations && line.length() == 149) {
                        String where = "nomenclature_id=? and stock_id=? and organization_id=?";
                        cpr.delete(MTradeContentProvider.RESTS_CONTENT_URI, where,
                                new String[]{line.substring(4, 77), line.substring(77, 113), line.substring(113, 149)});
                    } else {
                        // Two 36-character UUID strings after the 4-character marker: 4+36+36 =
                        // 76.
                        if (line.length() == 4+36+36) { // for distinct UUIDs
                            String where = "nomenclature_id=? and stock_id=?";
                            cpr.delete(MTradeContentProvider.RESTS_CONTENT_URI, where,
                                    new String[]{line.substring(4, 40), line.substring(40, 76)});
                        } else {
                            // Two 9-character ids after the marker: 4+9+9 = 22.
                            if (line.length() == 4 + 9 + 9) { // for distinct MyDatabase.MyID
                                String where = "nomenclature_id=? and stock_id=?";
                                cpr.delete(MTradeContentProvider.RESTS_CONTENT_URI, where,
                                        new String[]{line.substring(4, 13), line.substring(13, 22)});
                            }
                        }
                    }
                    line_number = 0;
                    continue;
                }
                if (line_number != -109) {
                    switch (line_number) {
                        case -108:
                            Integer.parseInt(line);
                            break;
                        case 0:
                            rec.nomenclature = new MyDatabase.MyID(line);
                            break;
                        case 1:
                            rec.stock = new MyDatabase.MyID(line);
                            break;
                        case 2:
                            rec.quantity = Double.parseDouble(line);
                            break;
                        case 3:
                            rec.quantityReserve = Double.parseDouble(line);
                            break;
                        case 4:
                            rec.organization = new MyDatabase.MyID(line);
                            break;
                    }

                } else {
                    if (isIncrementRests) {
                        int version = Integer.parseInt(line);
                        if (myDatabase.restsVersion < version || version < 0) {
                            if (version < 0) {
                                myDatabase.restsVersion = -version;
                                cpr.delete(MTradeContentProvider.RESTS_CONTENT_URI, null, null);
                                isIncrementRests = false;
                            } else {
                                myDatabase.restsVersion = version;
                            }
                        } else {
                            iRests = 1;
                        }
                    } else {
                        myDatabase.restsVersion = Integer.parseInt(line);
                    }
                }

                line_number++;
            }
        }

        if (line_number >= 4) {
            ContentValues values = new ContentValues();
            values.put("stock_id", rec.stock.value);
            values.put("nomenclature_id", rec.nomenclature.value);
            values.put("quantity", rec.quantity);
            values.put("quantity_reserve", rec.quantityReserve);
            if (app.config.useOrganizations) {
                values.put("organization_id", rec.organization.value);
            }
            vin[cnt_rests] = values;
            cnt_rests++;
            if (cnt_rests >= BUFSIZE) {
                cpr.bulkInsert(MTradeContentProvider.RESTS_CONTENT_URI, vin);
                cnt_rests = 0;
            }
        }


        // Copies the remainder into an exact-size array, so bulkInsert does not get the unused or
        // old slots of vin.
        if (cnt_rests > 0) {
            ContentValues[] v2 = new ContentValues[cnt_rests];
            for (int i = 0; i < cnt_rests; i++) {
                v2[i] = vin[i];
            }
            cpr.bulkInsert(MTradeContentProvider.RESTS_CONTENT_URI, v2);
        }


        {
            ContentValues values = new ContentValues();
            values.put("param", "RESTS");
            values.put("ver", myDatabase.restsVersion);
            cpr.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, values);
        }

        return true;
    }

    /**
     * Writes the header the importers read: a version line (always 0), then the format version on
     * the line they parse and ignore, then "@@@", then uid and version as the first record fields.
     * Lines end in CRLF, and the readers strip "\r".
     */
    static void writeRecordHeader(BufferedWriter out, UUID uid, int version) throws IOException {
        out.write(String.format("%d\r\n", 0));
        out.write(String.format("%d\r\n", AppState.getInstance().config.formatVersion));
        out.write("@@@\r\n");
        out.write(uid.toString());
        out.write("\r\n");
        out.write(String.format("%d\r\n", version));
    }

    /**
     * Reads cash payment states. The first header line is skipped without parsing, and there is no
     * version check. When loadCashPayment returns true for a local payment with the same uid, that
     * payment is overwritten with the incoming fields, saved again and listed in
     * documentsExported. Otherwise only its version is remembered in cashPaymentVersions.
     */
    static boolean importCashPayments(ContentResolver cpr, MyDatabase myDatabase, String sdata, ArrayList<UUID> documentsExported) {
        MyDatabase.CashPaymentRecord rec = new MyDatabase.CashPaymentRecord();
        boolean isRejected = false;

        String[] lines = sdata.split("\n");
        int line_number = -109;
        for (String line: lines) {
            line = line.replace("\r", "");
            if (!line.isEmpty() || line_number != -109) {
                if (line.equals("@@@")) {
                    // Fields uid through state must all be read before a record is acted on.
                    if (line_number >= 6) {
                        if (isRejected) {
                            DataExchange.saveCashPayment(cpr, myDatabase, rec, 0);
                            documentsExported.add(rec.uid);
                        } else {
                            myDatabase.cashPaymentVersions.put(rec.uid, rec.version);
                        }
                    }
                    line_number = 0;
                    continue;
                }
                if (line_number != -109) {
                    switch (line_number) {
                        case -108:
                            Integer.parseInt(line);
                            break;
                        case 0:
                            // Braces are stripped so both "{uuid}" and the plain form parse.
                            // Anything else makes UUID.fromString throw.
                            rec.uid = UUID.fromString(line.replace("{", "").replace("}", ""));
                            isRejected = false;
                            {
                                // Among local rows with this uid, the one with the latest datedoc
                                // is used. loadCashPayment fills rec from it and the following
                                // lines overwrite it, so fields the incoming record lacks keep the
                                // local values.
                                Cursor c = cpr.query(MTradeContentProvider.CASH_PAYMENTS_CONTENT_URI, new String[]{"_id"}, "uid=?", new String[]{rec.uid.toString()}, "datedoc desc");
                                if (c.moveToNext()) {
                                    long id = Long.valueOf(c.getLong(0));
                                    if (DataExchange.loadCashPayment(cpr, rec, id)) {
                                        isRejected = true;
                                    }
                                }
                                c.close();
                            }
                            break;
                        case 1:
                            rec.id = new MyDatabase.MyID(line);
                            break;
                        case 2:
                            rec.numdoc = new String(line);
                            break;
                        case 3:
                            // Zeroed so that counters from the local copy or the previous record
                            // do not survive. Cases 10 to 12 set them again when present.
                            rec.version = Integer.parseInt(line);
                            rec.versionPda = 0;
                            rec.versionAck = 0;
                            rec.versionPdaAck = 0;
                            break;
                        case 4:
                            // Only a 14-character date is taken. Otherwise rec keeps its earlier
                            // value.
                            if (line.length() == 14) rec.datedoc = new String(line);
                            break;
                        case 5:
                            rec.state = E_PAYMENT_STATE.E_PAYMENT_STATE_CREATED;
                            // An unrecognised string gives E_PAYMENT_STATE_UNKNOWN, so the CREATED
                            // set above is always replaced.
                            if (line.equals(MyDatabase.getPaymentStateString(E_PAYMENT_STATE.E_PAYMENT_STATE_LOADED, null))) rec.state = E_PAYMENT_STATE.E_PAYMENT_STATE_LOADED;
                            else if (line.equals(MyDatabase.getPaymentStateString(E_PAYMENT_STATE.E_PAYMENT_STATE_ACKNOWLEDGED, null))) rec.state = E_PAYMENT_STATE.E_PAYMENT_STATE_ACKNOWLEDGED;
                            else if (line.equals(MyDatabase.getPaymentStateString(E_PAYMENT_STATE.E_PAYMENT_STATE_COMPLETED, null))) rec.state = E_PAYMENT_STATE.E_PAYMENT_STATE_COMPLETED;
                            else if (line.equals(MyDatabase.getPaymentStateString(E_PAYMENT_STATE.E_PAYMENT_STATE_QUERY_CANCEL, null))) rec.state = E_PAYMENT_STATE.E_PAYMENT_STATE_QUERY_CANCEL;
                            else if (line.equals(MyDatabase.getPaymentStateString(E_PAYMENT_STATE.E_PAYMENT_STATE_CANCELED, null))) rec.state = E_PAYMENT_STATE.E_PAYMENT_STATE_CANCELED;
                            else rec.state = E_PAYMENT_STATE.E_PAYMENT_STATE_UNKNOWN;
                            break;
                        case 6:
                            rec.comment = new String(line);
                            break;
                        case 7:
                            rec.note = new String(line);
                            break;
                        case 8:
                            rec.clientId = new MyDatabase.MyID(line);
                            break;
                        case 9:
                            rec.curatorId = new MyDatabase.MyID(line);
                            break;
                        case 10:
                            rec.versionPda = Integer.parseInt(line);
                            break;
                        case 11:
                            rec.versionPdaAck = Integer.parseInt(line);
                            break;
                        case 12:
                            rec.versionAck = Integer.parseInt(line);
                            break;
                        case 13:
                            rec.dateCoord = new MyDatabase.MyID(line);
                            break;
                        case 14:
                            rec.amount = Double.parseDouble(line);
                            break;
                        case 15:
                            rec.nameText = new String(line);
                            break;
                        case 16:
                            rec.paymentCode = new String(line);
                            break;
                        case 17:
                            // "-1" marks a payment without a distribution point.
                            if (line.equals("-1")) {
                                rec.distrPointId = new MyDatabase.MyID();
                            } else {
                                rec.distrPointId = new MyDatabase.MyID(line);
                            }
                            break;
                        case 18:
                            // With no distribution point, a "-1" name is stored as an empty
                            // string.
                            if (line.equals("-1") && rec.distrPointId.isEmpty()) {
                                rec.distrPointName = "";
                                break;
                            }
                            rec.distrPointName = new String(line);
                            break;
                    }
                }

                line_number++;
            }
        }

        // Handles the last record, which has no closing "@@@".
        if (line_number >= 6) {
            if (isRejected) {
                DataExchange.saveCashPayment(cpr, myDatabase, rec, 0);
                documentsExported.add(rec.uid);
            } else {
                myDatabase.cashPaymentVersions.put(rec.uid, rec.version);
            }
        }

        return true;
    }
    /**
     * Writes an element holding only the uid and version of a distribution document, with no other
     * fields or lines.
     */
    static void writeEmptyDistribXml(XmlSerializer xmlSerializer, UUID distribUid, int version) throws IOException {
        xmlSerializer.startTag(null, "EmptyDistribsPDA");
        xmlSerializer.attribute(null, "uid", distribUid.toString());
        xmlSerializer.attribute(null, "_version", String.format("%d", version));
        xmlSerializer.endTag(null, "EmptyDistribsPDA");
    }

}
