package ru.albeno.mtrade;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.UUID;
import org.xmlpull.v1.XmlSerializer;

public class DataExchange {
    /**
     * Parses the line-based stock feed. It holds a version line, a second numeric header line,
     * then records that each start with "@@@" and hold id, code, description and optional flags. A
     * non-numeric version, header or flags line throws NumberFormatException. Otherwise the method
     * returns true.
     */
    static boolean importStocks(ContentResolver resolver,
                                MyDatabase mDatabase,
                                String response,
                                boolean part) {
        // A full load clears the table before any line is read.
        if (!part)
            resolver.delete(MTradeContentProvider.STOCKS_CONTENT_URI,null,null);
        // One record object is reused for every stock. isFolder and flags are reset in cases 0 and
        // 2, and each record overwrites the other fields.
        MyDatabase.StockRecord stockRecord = new MyDatabase.StockRecord();
        int mode = -109, newver=0;
        boolean allow=true;
        String[] ss = response.split("\n");
        for(String s0:ss) {
            if (!allow)
                break;
            String s = s0.replace("\r","");
            // Blank lines are skipped only before the version line. Once parsing has started, an
            // empty line is a field value, such as an empty description.
            if (!s.isEmpty() || mode!=-109) {
                if (s.equals("@@@")) {
                    // mode reaches 3 once the description is read, so a record without a flags
                    // line is still stored with flags 0.
                    if (mode>=3) {
                        ContentValues cv = new ContentValues();
                        cv.put("id", stockRecord.id.m_id);
                        cv.put("isFolder",stockRecord.isFolder);
                        cv.put("code", stockRecord.code);
                        cv.put("descr", stockRecord.descr);
                        cv.put("flags", stockRecord.flags);
                        resolver.insert(MTradeContentProvider.STOCKS_CONTENT_URI, cv);
                    }
                    mode = 0;
                } else if (part && s.length()>4 && s.substring(0, 4).equals("@@@#")) {
                    resolver.delete(
                            MTradeContentProvider.STOCKS_CONTENT_URI,
                            "id=?",
                            new String[] { s.substring(4) });
                    mode = 0;
                } else {
                    switch (mode) {
                        case -109:
                            // The first line holds the data version; a negative one means a full reload
                            if (part) {
                                newver = Integer.parseInt(s);
                                // In a partial load, a version that is not newer than the stored
                                // one stops parsing at once, so no rows change. A negative version
                                // stores its absolute value, for example -42 stores 42. It also
                                // clears the table and turns off "@@@#" deletions for the rest of
                                // the input.
                                if (mDatabase.stocksVersion < newver || newver < 0){
                                    if (newver<0) {
                                        mDatabase.stocksVersion = -newver;
                                        resolver.delete(MTradeContentProvider.STOCKS_CONTENT_URI,null,null);
                                        part=false;
                                    }
                                    else
                                        mDatabase.stocksVersion = newver;
                                }
                                else
                                    allow = false;
                            } else {
                                newver = Integer.parseInt(s);
                                mDatabase.stocksVersion = newver;
                            }
                            break;
                        case -108:
                            // The second header line is only checked to be an integer, and its
                            // value is unused. Any further lines before the first "@@@" match no
                            // case and are ignored.
                            Integer.parseInt(s);
                            break;
                        case 0:
                            stockRecord.id = new MyDatabase.MyID(s);
                            stockRecord.isFolder = 0;
                            break;
                        case 1:
                            stockRecord.code = new String(s);
                            break;
                        case 2:
                            stockRecord.descr = new String(s);
                            stockRecord.flags = 0;
                            break;
                        case 3:
                            stockRecord.flags = Integer.parseInt(s);
                            break;
                    }
                    mode++;
                }
            }
        }
        // The last record has no closing "@@@", so it is flushed here under the same mode rule.
        if (mode>=3) {
            ContentValues cv = new ContentValues();
            cv.put("id", stockRecord.id.m_id);
            cv.put("isFolder",stockRecord.isFolder);
            cv.put("code", stockRecord.code);
            cv.put("descr", stockRecord.descr);
            cv.put("flags", stockRecord.flags);
            resolver.insert(MTradeContentProvider.STOCKS_CONTENT_URI,cv);
        }
        // The version row is written on every call, including when parsing stopped at an old
        // version.
        ContentValues cv = new ContentValues();
        cv.put("param", "STOCKS");
        cv.put("ver", Integer.valueOf(mDatabase.stocksVersion));
        resolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);
        return true;
    }


    /**
     * Writes one order as CRLF-terminated lines opened by "@@@", in a fixed order read by
     * position. Each branch below writes the same number of lines, so later fields keep their
     * place.
     */
    static void writeOrderRecord(BufferedWriter w,
                                        MyDatabase.OrderRecord r,
                                        boolean onlyacknowledged,
                                        boolean doremains) throws IOException {
        AppState s=AppState.getInstance();
        w.write("@@@\r\n");
        w.write(r.uid.toString() + "\r\n");
        w.write(String.format("%d\r\n", r.version));
        w.write(String.format("%d\r\n", r.versionPDA));
        w.write(String.format("%s\r\n", r.id.toString()));
        w.write(String.format("%s\r\n", r.numdoc));
        w.write(String.format("%s\r\n", r.datedoc));
        w.write(String.format("%s\r\n", r.client_id.toString()));
        w.write(String.format("%s\r\n", ConfigFlags.escape(r.comment)));
        w.write(String.format("%d\r\n", r.state.getValue()));
        if (s.flags.separateBw) {
            w.write(String.format("%d\r\n", r.bw.getValue()));
        } else if (s.flags.shippingPlan || s.flags.shippingPlanExtra) {
            // Two values are packed into one number: closed_not_full plus bw times two. For
            // example, closed_not_full 1 and bw 1 give 3.
            w.write(String.format("%d\r\n", r.closed_not_full + r.bw.getValue() * 2));
        } else {
            w.write(String.format("%d\r\n", r.closed_not_full));
        }
        w.write(String.format("%s\r\n", r.stock_id.toString()));
        w.write(String.format("%s\r\n", r.curator_id.toString()));
        w.write(String.format("%s\r\n", r.datecoord));
        w.write(String.format("%s\r\n", ConfigFlags.formatDouble(r.latitude, "%.6f")));
        w.write(String.format("%s\r\n", ConfigFlags.formatDouble(r.longitude, "%.6f")));
        w.write(String.format("%d\r\n", r.dont_need_send));
        // With fullShippingPlan, the two agreement ids share one line with no separator, each
        // falling back to the given default.
        if (s.flags.fullShippingPlan)
            w.write(String.format("%s\r\n",
                    r.agreement_id.toStringOrDefault("00000000-0000-0000-0000-000000000000") + r.agreement30_id.toStringOrDefault("00000000-0000-0000-0000-000000000000")));
        else
            w.write(String.format("%s\r\n", r.agreement_id.toString()));
        w.write(String.format("%s\r\n", r.distr_point_id.toString()));
        w.write(String.format("%s\r\n", r.price_type_id.toString()));
        // A payment comment is appended to the closing comment after "PAYMENT=", on the same line.
        if (r.comment_payment.isEmpty()) {
            w.write(String.format("%s\r\n", ConfigFlags.escape(r.comment_closing)));
        } else {
            w.write(String.format("%sPAYMENT=%s\r\n",
                    ConfigFlags.escape(r.comment_closing),
                    ConfigFlags.escape(r.comment_payment)));
        }
        // With onlyacknowledged, the current version is reported as the acknowledged one.
        w.write(String.format("%d\r\n", onlyacknowledged ? r.version : r.version_ack));
        w.write(String.format("%d\r\n", r.versionPDA_ack));
        // The full plan adds the shipping date as a fifth field. Without a shipping plan, two -1
        // lines keep the later fields in place.
        if (s.flags.fullShippingPlan) {
            w.write(String.format(
                    "PL:%d;%d;%s;%s;%s\r\n",
                    r.shipping_type,
                    r.shipping_time,
                    r.shipping_begin_time,
                    r.shipping_end_time,
                    r.shipping_date
            ));
            w.write(String.format("%s\r\n", ConfigFlags.formatDouble(r.sumShipping, "%.2f")));
        } else if (s.flags.shippingPlan || s.flags.shippingPlanExtra) {
            w.write(String.format("PL:%d;%d;%s;%s\r\n", r.shipping_type, r.shipping_time, r.shipping_begin_time, r.shipping_end_time));
            w.write(String.format("%s\r\n", ConfigFlags.formatDouble(r.sumShipping, "%.2f")));
        } else {
            w.write(String.format("%d\r\n", -1));
            w.write(String.format("%d\r\n", -1));
        }
        // Creation time, GPS accuracy and GPS state share one line, separated by ";".
        w.write(String.format("%s;%.2f;%d\r\n", r.datecreation, r.gpsaccuracy, r.gpsstate));
        w.write(String.format("%d\r\n", -1));
        // Each order line takes six lines. The list has no count or end marker, so it ends at the
        // next "@@@" or at the end of output.
        for (MyDatabase.OrderLine orderLine : r.lines) {
            w.write(String.format("%s\r\n", orderLine.nomenclature_id.toString()));
            // The requested quantity follows after ";" only when remains are sent and it differs
            // from the quantity.
            if (orderLine.quantity_requested!=orderLine.quantity && doremains)
                w.write(String.format("%.2f;%.2f\r\n", orderLine.quantity, orderLine.quantity_requested));
            else
                w.write(String.format("%.2f\r\n", orderLine.quantity));
            w.write(String.format("%.2f\r\n", orderLine.k));
            w.write(String.format("%s\r\n", orderLine.ed));
            // A nonzero discount follows the price after ";".
            if (orderLine.discount!=0)
                w.write(String.format("%.2f;%.2f\r\n", orderLine.price, orderLine.discount));
            else
                w.write(String.format("%.2f\r\n", orderLine.price));
            w.write(String.format("%.2f\r\n", orderLine.total));
        }
    }

    /**
     * Each input line is "{id}#sum", and the braces around the id are removed. Parts after the
     * second are ignored, and a line without "#" changes nothing.
     */
    static boolean updateSumShipping(ContentResolver resolver,
                                     MyDatabase mDatabase,
                                     String response) {
        for(String s0:response.split("\n")) {
            String s = s0.replace("\r", "");
            int ii=0;
            String id="";
            for (String i : s.split("#")) {
                switch (ii) {
                    case 0:
                        id = new String(i.replace("{", "").replace("}", ""));
                        break;
                    case 1: {
                        // Every order row with this id gets the new sum. versionPDA is written
                        // back with its own current value, so its content does not change.
                        Cursor cursor =
                                resolver.query(
                                        MTradeContentProvider.ORDERS_CONTENT_URI,
                                        new String[]{
                                                "_id",
                                                "versionPDA"
                                        },
                                        "id=?",
                                        new String[]{id},
                                        "datedoc desc"
                                );
                        int column_index_id = cursor.getColumnIndex("_id");
                        int column_index_versionPDA = cursor.getColumnIndex("versionPDA");
                        while (cursor.moveToNext()) {
                            ContentValues cv = new ContentValues();
                            int versionPDA = cursor.getInt(column_index_versionPDA);
                            cv.put("versionPDA", versionPDA);
                            cv.put("sum_shipping", ConfigFlags.parseDouble(i));
                            resolver.update(MTradeContentProvider.ORDERS_CONTENT_URI,
                                    cv,
                                    "_id=?",
                                    new String[]{cursor.getString(column_index_id)});
                        }
                        cursor.close();
                        // The cached sum is set even when no order row matched. UUID.fromString
                        // throws on an id that is not a UUID, and by then the rows are already
                        // updated.
                        mDatabase.ordersSumShipping.put(UUID.fromString(id), ConfigFlags.parseDouble(i));
                        break;
                    }
                }
                ii++;
            }
        }
        return true;
    }

    /**
     * Writes the same order data as writeOrderRecord, as attributes of one OrderPDA element with a
     * Line child per order line. Unlike the text form, the shipping attributes are written
     * whatever the flags.
     */
    static void writeOrderXml(XmlSerializer s, MyDatabase.OrderRecord r, boolean onlyacknowledged, boolean doremains) throws IOException {
        AppState log=AppState.getInstance();
        s.startTag(null, "OrderPDA");
        s.attribute(null, "uid", r.uid.toString());
        s.attribute(null, "_version", String.format("%d", r.version));
        s.attribute(null, "versionPDA", String.format("%d", r.versionPDA));
        s.attribute(null, "id", r.id.toString());
        s.attribute(null, "numdoc", r.numdoc);
        s.attribute(null, "datedoc", r.datedoc);
        s.attribute(null, "client_id", r.client_id.toString());
        s.attribute(null, "comment", ConfigFlags.escape(r.comment));
        s.attribute(null, "state", String.format("%d", r.state.getValue()));
        if (log.flags.separateBw) {
            s.attribute(null, "bw", String.format("%d", r.bw.getValue()));
        } else if (log.flags.shippingPlan || log.flags.shippingPlanExtra) {
            s.attribute(null, "flags", String.format("%d", r.closed_not_full + r.bw.getValue() * 2));
        } else {
            s.attribute(null, "flags", String.format("%d", r.closed_not_full));
        }
        s.attribute(null, "stock_id", r.stock_id.toString());
        s.attribute(null, "curator_id", r.curator_id.toString());
        s.attribute(null, "datecoord", r.datecoord);
        s.attribute(null, "latitude", ConfigFlags.formatDouble(r.latitude, "%.6f"));
        s.attribute(null, "longitude", ConfigFlags.formatDouble(r.longitude, "%.6f"));
        s.attribute(null, "dont_need_send", String.format("%d", r.dont_need_send));
        if (log.flags.fullShippingPlan)
            s.attribute(null, "agreement_id72", r.agreement_id.toStringOrDefault("00000000-0000-0000-0000-000000000000") + r.agreement30_id.toStringOrDefault("00000000-0000-0000-0000-000000000000"));
        else
            s.attribute(null, "agreement_id", r.agreement_id.toString());
        s.attribute(null, "distr_point_id", r.distr_point_id.toString());
        s.attribute(null, "price_type_id", r.price_type_id.toString());
        s.attribute(null, "comment_closing", ConfigFlags.escape(r.comment_closing));
        // comment_payment is its own attribute here and is omitted when empty. Per line,
        // quantity_requested and discount are likewise written only when they apply.
        if (!r.comment_payment.isEmpty())
            s.attribute(null, "comment_payment", ConfigFlags.escape(r.comment_payment));
        s.attribute(null, "version_ack", String.format("%d", onlyacknowledged ? r.version : r.version_ack));
        s.attribute(null, "versionPDA_ack", String.format("%d", r.versionPDA_ack));
        s.attribute(null, "shipping_type", String.format("%d", r.shipping_type));
        s.attribute(null, "shipping_time", String.format("%d",r.shipping_time));
        s.attribute(null, "shipping_begin_time", r.shipping_begin_time);
        s.attribute(null, "shipping_end_time", r.shipping_end_time);
        s.attribute(null, "shipping_date", r.shipping_date);
        s.attribute(null, "sumShipping", ConfigFlags.formatDouble(r.sumShipping, "%.2f"));
        s.attribute(null, "datecreation", r.datecreation);
        s.attribute(null, "gpsaccuracy", ConfigFlags.formatDouble(r.gpsaccuracy,"%.2f"));
        s.attribute(null, "gpsstate", String.format("%d", r.gpsstate));
        // XmlSerializer accepts attributes only until the first child tag starts, so every
        // OrderPDA attribute must be set before this loop.
        for (MyDatabase.OrderLine orderLine : r.lines) {
            s.startTag(null, "Line");
            s.attribute(null, "nomenclature_id", orderLine.nomenclature_id.toString());
            s.attribute(null, "quantity", ConfigFlags.formatDouble(orderLine.quantity,"%.2f"));
            if (orderLine.quantity_requested!=orderLine.quantity && doremains)
                s.attribute(null, "quantity_requested", ConfigFlags.formatDouble(orderLine.quantity_requested,"%.2f"));
            s.attribute(null, "k", ConfigFlags.formatDouble(orderLine.k,"%.2f"));
            s.attribute(null, "ed", orderLine.ed);
            s.attribute(null, "price", ConfigFlags.formatDouble(orderLine.price,"%.2f"));
            if (orderLine.discount!=0)
                s.attribute(null, "discount", ConfigFlags.formatDouble(orderLine.discount,"%.2f"));
            s.attribute(null, "total", ConfigFlags.formatDouble(orderLine.total,"%.2f"));
            s.endTag(null, "Line");
        }
        s.endTag(null, "OrderPDA");
    }

    /**
     * Parses the power-of-attorney feed with the same header, "@@@" and "@@@#" rules as
     * importStocks. Fields 0 to 16 fill the record, and rows are bulk-inserted. Non-numeric header
     * lines or a bad sum throw NumberFormatException.
     */
    static boolean importVicariousPowers(
            ContentResolver resolver,
            MyDatabase pDatabase,
            String response,
            boolean part) {
        final int COMMIT_COUNT = 300;
        ContentValues[] cvv = new ContentValues[COMMIT_COUNT];
        int cvi = 0;

        if (!part) {
            resolver.delete(MTradeContentProvider.VICARIOUS_POWER_CONTENT_URI, null, null);
        }

        // The record is reused, and its fields are overwritten, not reset, between records.
        MyDatabase.VicariousPowerRecord vicariousPower = new MyDatabase.VicariousPowerRecord();
        int mode = -109, newver = 0;
        boolean allow = true;
        String[] ss = response.split("\n");
        for(String s0:ss) {
            if (!allow)
                break;
            String s = s0.replace("\r","");
            if (!s.isEmpty() || mode!=-109) {
                if (s.equals("@@@")) {
                    // The previous record is flushed only if it reached mode 21, the same rule as
                    // the end-of-input check.
                    if (mode >= 21) {
                        ContentValues cv = new ContentValues();
                        cv.put("id", vicariousPower.id.m_id);
                        cv.put("descr", vicariousPower.descr);
                        cv.put("numdoc", vicariousPower.numdoc);
                        cv.put("datedoc", vicariousPower.datedoc);
                        cv.put("date_action", vicariousPower.date_action);
                        cv.put("comment", vicariousPower.comment);
                        cv.put("client_id", vicariousPower.client_id.toString());
                        cv.put("client_descr", vicariousPower.client_descr);
                        cv.put("agreement_id", vicariousPower.agreement_id.toString());
                        cv.put("agreement_descr", vicariousPower.agreement_descr);
                        cv.put("fio_descr", vicariousPower.fio_descr);
                        cv.put("manager_id", vicariousPower.manager_id.toString());
                        cv.put("manager_descr", vicariousPower.manager_descr);
                        cv.put("organization_id", vicariousPower.organization_id.toString());
                        cv.put("organization_descr", vicariousPower.organization_descr);
                        cv.put("state", vicariousPower.state);
                        cv.put("sum_doc", Double.valueOf(vicariousPower.sum_doc));

                        cvv[cvi++] = cv;
                        // Rows go to the provider in batches of 300, and cvv is reused after each
                        // flush.
                        if (cvi >= COMMIT_COUNT) {
                            resolver.bulkInsert(MTradeContentProvider.VICARIOUS_POWER_CONTENT_URI, cvv);
                            cvi = 0;
                        }
                    }
                    mode = 0;
                } else if (part && s.length() > 4 && s.substring(0, 4).equals("@@@#")) {
                    resolver.delete(
                            MTradeContentProvider.VICARIOUS_POWER_CONTENT_URI,
                            "id=?",
                            new String[]{s.substring(4)});
                    mode = 0;
                } else {
                    switch (mode) {
                        case -109:
                            // The first line holds the data version; a negative one means a full reload
                            if (part) {
                                newver = Integer.parseInt(s);
                                if (pDatabase.vicariousPowerVersion < newver || newver < 0) {
                                    if (newver < 0) {
                                        pDatabase.vicariousPowerVersion = -newver;
                                        resolver.delete(MTradeContentProvider.VICARIOUS_POWER_CONTENT_URI, null, null);
                                        part = false;
                                    } else
                                        pDatabase.vicariousPowerVersion = newver;
                                } else
                                    allow = false;
                            } else {
                                newver = Integer.parseInt(s);
                                pDatabase.vicariousPowerVersion = newver;
                            }
                            break;
                        case -108:
                            Integer.parseInt(s);
                            break;
                        case 0:
                            vicariousPower.id = new MyDatabase.MyID(s);
                            break;
                        case 1:
                            vicariousPower.descr = new String(s);
                            break;
                        case 2:
                            vicariousPower.numdoc = new String(s);
                            break;
                        case 3:
                            vicariousPower.datedoc = new String(s);
                            break;
                        case 4:
                            vicariousPower.date_action = new String(s);
                            break;
                        case 5:
                            vicariousPower.state = new String(s);
                            break;
                        case 6:
                            vicariousPower.comment = new String(s);
                            break;
                        case 7:
                            vicariousPower.client_id = new MyDatabase.MyID(s);
                            break;
                        case 8:
                            vicariousPower.client_descr = new String(s);
                            break;
                        case 9:
                            vicariousPower.agreement_id = new MyDatabase.MyID(s);
                            break;
                        case 10:
                            vicariousPower.agreement_descr = new String(s);
                            break;
                        case 11:
                            vicariousPower.fio_descr = new String(s);
                            break;
                        case 12:
                            vicariousPower.manager_id = new MyDatabase.MyID(s);
                            break;
                        case 13:
                            vicariousPower.manager_descr = new String(s);
                            break;
                        case 14:
                            vicariousPower.organization_id = new MyDatabase.MyID(s);
                            break;
                        case 15:
                            vicariousPower.organization_descr = new String(s);
                            break;
                        case 16:
                            vicariousPower.sum_doc = Double.parseDouble(s);
                            break;
                    }
                    mode++;
                }
            }
        }
        // A power of attorney counts as complete only at mode 21. Fields end at case 16, so the
        // four lines after sum_doc are read and dropped, and a record shorter than 21 lines is
        // never stored.
        if (mode>=21) {
            ContentValues cv = new ContentValues();
            cv.put("id", vicariousPower.id.m_id);
            cv.put("descr", vicariousPower.descr);
            cv.put("numdoc", vicariousPower.numdoc);
            cv.put("datedoc", vicariousPower.datedoc);
            cv.put("date_action", vicariousPower.date_action);
            cv.put("comment", vicariousPower.comment);
            cv.put("client_id", vicariousPower.client_id.toString());
            cv.put("client_descr", vicariousPower.client_descr);
            cv.put("agreement_id", vicariousPower.agreement_id.toString());
            cv.put("agreement_descr", vicariousPower.agreement_descr);
            cv.put("fio_descr", vicariousPower.fio_descr);
            cv.put("manager_id", vicariousPower.manager_id.toString());
            cv.put("manager_descr", vicariousPower.manager_descr);
            cv.put("organization_id", vicariousPower.organization_id.toString());
            cv.put("organization_descr", vicariousPower.organization_descr);
            cv.put("state", vicariousPower.state);
            cv.put("sum_doc", Double.valueOf(vicariousPower.sum_doc));

            cvv[cvi++] = cv;
            if (cvi >= COMMIT_COUNT) {
                resolver.bulkInsert(MTradeContentProvider.VICARIOUS_POWER_CONTENT_URI, cvv);
                cvi = 0;
            }
        }

        // bulkInsert takes the whole array, so the leftover rows are copied into an array of
        // exactly cvi entries. Passing cvv would also send rows from an earlier batch, or null
        // slots.
        if (cvi > 0) {
            ContentValues[] l;
            l = new ContentValues[cvi];
            for (int i = 0; i < cvi; i++) {
                l[i] = cvv[i];
            }
            resolver.bulkInsert(MTradeContentProvider.VICARIOUS_POWER_CONTENT_URI, l);
        }

        ContentValues cv = new ContentValues();
        cv.put("param", "VICARIOUS_POWER");
        cv.put("ver", Integer.valueOf(pDatabase.vicariousPowerVersion));
        resolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);
        return true;
    }

    /**
     * Saves a cash payment by row id and returns the row id used. With id 0, the row is found by
     * uid. If no row is updated, a new row is inserted and its id returned, so a nonzero id with
     * no matching row also leads to an insert.
     */
    static long saveCashPayment(
            ContentResolver resolver,
            MyDatabase mDatabase,
            MyDatabase.CashPaymentRecord cp,
            long id) {

        ContentValues cv = new ContentValues();
        cv.put("uid", cp.uid.toString());
        cv.put("version", cp.version);
        cv.put("version_ack", cp.version_ack);
        cv.put("versionPDA", cp.versionPDA);
        cv.put("versionPDA_ack", cp.versionPDA_ack);
        cv.put("id", cp.id.toString());
        cv.put("numdoc", cp.numdoc);
        cv.put("datedoc", cp.datedoc);
        cv.put("client_id", cp.client_id.toString());
        cv.put("agreement_id", cp.agreement_id.toString());
        cv.put("comment", cp.comment);
        cv.put("comment_closing", cp.comment_closing);
        cv.put("curator_id", cp.curator_id.toString());
        cv.put("manager_descr", cp.manager_descr);
        cv.put("organization_descr", cp.organization_descr);
        cv.put("state", cp.state.getValue());
        cv.put("vicarious_power_id", cp.vicarious_power_id.toString());
        cv.put("vicarious_power_descr", cp.vicarious_power_descr);
        cv.put("sum_doc", cp.sum_doc);
        cv.put("datecoord", cp.datecoord);
        cv.put("latitude", cp.latitude);
        cv.put("longitude", cp.longitude);
        cv.put("datecreation", cp.datecreation);
        cv.put("gpsstate", cp.gpsstate);
        cv.put("gpstype", cp.gpstype);
        cv.put("gpsaccuracy", cp.gpsaccuracy);
        cv.put("accept_coord", cp.accept_coord);
        cv.put("distr_point_id", cp.distr_point_id.toString());

        // Without a row id, look the payment up by its uid
        if (id == 0) {
            // If several rows share the uid, the one with the latest datedoc is taken.
            Cursor cursor = resolver.query(
                    MTradeContentProvider.CASH_PAYMENTS_CONTENT_URI,
                    new String[]{"_id"},
                    "uid=?",
                    new String[]{cp.uid.toString()},
                    "datedoc desc");
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    int column_index_id = cursor.getColumnIndex("_id");
                    id = cursor.getLong(column_index_id);
                }
                cursor.close();
            }
        }

        boolean updated = resolver.update(
                MTradeContentProvider.CASH_PAYMENTS_CONTENT_URI,
                cv,
                "_id=?",
                new String[]{Long.toString(id)}) > 0;
        if (!updated) {
            // parseId reads the new row id from the last path segment of the returned Uri.
            Uri u = resolver.insert(MTradeContentProvider.CASH_PAYMENTS_CONTENT_URI, cv);
            id = ContentUris.parseId(u);
        }
        return id;
    }

}
