package ru.albeno.mtrade;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public class DataExchange {

    /**
     * Reads orders from line-based text, saves them and returns how many were saved. Blank lines
     * are skipped only until the first non-blank line; after that they count as fields. If the
     * text does not start with "@@@", its second line must parse as an integer, and the lines
     * before the first "@@@" are otherwise unused. In each order, header fields sit at positions 0
     * to 22, positions 23 and 24 are unused, position 25 ends the header, and each order line then
     * takes six lines. Mode 0 saves every order, mode 1 only when exists is set, and mode 2 when
     * editable is set or exists is not.
     */
    static int importOrders(ContentResolver resolver, MyDatabase database, String text, int mode, boolean skipLast) {
        // orderRecord and orderLine are reused for every order, so a field a record does not reach
        // keeps the value from the previous order.
        MyDatabase.OrderRecord orderRecord = new MyDatabase.OrderRecord();
        MyDatabase.OrderLine orderLine = new MyDatabase.OrderLine();
        AppState appState = AppState.getInstance();
        String[] lines = text.split("\n");
        int position = -109;
        boolean exists = false;
        boolean editable = false;
        int count = 0;
        for (String rawLine : lines) {
            String value = rawLine.replace("\r", "");
            if (!value.isEmpty() || position != -109) {
                if (value.equals("@@@")) {
                    // Position 6 or more means the fields up to datedoc at position 5 were read; a
                    // shorter record is not saved.
                    if (position >= 6) {
                        if (mode == 0 || (exists && mode == 1) || (mode == 2 && (editable || !exists))) {
                            orderRecord.sumDoc = orderRecord.GetOrderSum(null, false);
                            orderRecord.weightDoc = calcOrderWeight(resolver, orderRecord, null, false);
                            saveOrder(resolver, orderRecord, 0, 0);
                            count++;
                        }
                        Cursor query = resolver.query(MTradeContentProvider.ORDERS_CONTENT_URI, new String[]{"_id"}, "uid=?", new String[]{orderRecord.uid.toString()}, "datedoc desc");
                        if (query != null) {
                            if (query.moveToNext() && loadOrder(resolver, orderRecord, query.getLong(0))) {
                                E_ORDER_STATE orderState = orderRecord.state;
                                editable = orderState == E_ORDER_STATE.E_ORDER_STATE_CREATED || orderState == E_ORDER_STATE.E_ORDER_STATE_UNKNOWN;
                                exists = true;
                            } else {
                                editable = false;
                                exists = false;
                            }
                            query.close();
                        } else {
                            exists = false;
                            editable = false;
                        }
                    }
                    position = 0;
                } else {
                    if (position == -108) {
                        // only checked to be a number
                        Integer.parseInt(value);
                    } else if (position == 25) {
                        // end of the order header, the lines follow from position 120
                        position = 119;
                    } else {
                        switch (position) {
                            case 0:
                                // Braces around the uid are stripped, so both forms parse. The
                                // shipping fields get their defaults here because position 22 sets
                                // them only for a "PL:" value.
                                orderRecord.uid = UUID.fromString(value.replace("{", "").replace("}", ""));
                                orderRecord.shipping_type = 0;
                                orderRecord.shipping_time = 0;
                                orderRecord.shipping_begin_time = "0000";
                                orderRecord.shipping_end_time = "2359";
                                orderRecord.shipping_date = "";
                                break;
                            case 1:
                                orderRecord.version = Integer.parseInt(value);
                                break;
                            case 2:
                                orderRecord.versionPDA = Integer.parseInt(value);
                                break;
                            case 3:
                                orderRecord.id = new MyDatabase.MyID(value);
                                break;
                            case 4:
                                orderRecord.numdoc = new String(value);
                                break;
                            case 5:
                                orderRecord.datedoc = new String(value);
                                break;
                            case 6:
                                orderRecord.client_id = new MyDatabase.MyID(value);
                                break;
                            case 7:
                                orderRecord.comment = new String(value);
                                break;
                            case 8:
                                orderRecord.state = E_ORDER_STATE.fromCode(Integer.parseInt(value));
                                break;
                            case 9: {
                                // tradeTypeFormat takes precedence over the packed formats. With
                                // none of the three flags set, the value is the closing flag
                                // alone.
                                ConfigFlags configFlags = appState.configFlags;
                                if (configFlags.tradeTypeFormat) {
                                    orderRecord.bw = E_BW.fromCode(Integer.parseInt(value));
                                    break;
                                }
                                if (!configFlags.packedBwFormat && !configFlags.packedBwFormatExtended) {
                                    orderRecord.closed_not_full = Integer.parseInt(value);
                                    break;
                                }
                                // the lowest bit is the closing flag, the rest is the bw code
                                orderRecord.closed_not_full = Integer.parseInt(value) & 1;
                                // With 5, closed_not_full is 1 and the bw code is 2.
                                orderRecord.bw = E_BW.fromCode(Integer.parseInt(value) >> 1);
                                break;
                            }
                            case 10:
                                // Under tradeTypeFormat this position holds the trade type, so
                                // stock_id is not set from the text.
                                if (appState.configFlags.tradeTypeFormat) {
                                    orderRecord.trade_type = E_TRADE_TYPE.fromCode(Integer.parseInt(value));
                                    break;
                                }
                                orderRecord.stock_id = new MyDatabase.MyID(value);
                                break;
                            case 11:
                                orderRecord.curator_id = new MyDatabase.MyID(value);
                                break;
                            case 12:
                                orderRecord.datecoord = new String(value);
                                break;
                            case 13:
                                orderRecord.latitude = ConfigFlags.parseDouble(value);
                                break;
                            case 14:
                                orderRecord.longitude = ConfigFlags.parseDouble(value);
                                break;
                            case 15:
                                orderRecord.dont_need_send = Integer.parseInt(value) & 1;
                                break;
                            case 16:
                                orderRecord.agreement_id = new MyDatabase.MyID(value);
                                break;
                            case 17:
                                orderRecord.distr_point_id = new MyDatabase.MyID(value);
                                break;
                            case 18:
                                orderRecord.price_type_id = new MyDatabase.MyID(value);
                                break;
                            case 19:
                                orderRecord.comment_closing = new String(value);
                                orderRecord.comment_payment = "";
                                break;
                            case 20:
                                orderRecord.version_ack = Integer.parseInt(value);
                                break;
                            case 21:
                                orderRecord.versionPDA_ack = Integer.parseInt(value);
                                break;
                            case 22:
                                // "PL:" followed by shipping type, time, begin and end time separated by ';'
                                if (value.length() > 3 && value.substring(0, 3).equals("PL:")) {
                                    String rest = value.substring(3);
                                    int field = 0;
                                    // Each pass takes the text up to the next ';' (character 59).
                                    // The loop ends on a pass that sees an empty remainder, and
                                    // that pass still stores an empty part under the next field
                                    // number. After all four fields this is field 4, which is
                                    // ignored: "PL:1;30;0900;1800" gives type 1, time 30, 0900 and
                                    // 1800. With "PL:1;30", the begin time becomes an empty
                                    // string.
                                    while (true) {
                                        int indexOf = rest.indexOf(59);
                                        String part;
                                        if (indexOf >= 0) {
                                            part = rest.substring(0, indexOf);
                                            indexOf++;
                                        } else {
                                            indexOf = rest.length();
                                            part = rest;
                                        }
                                        if (field == 0) {
                                            orderRecord.shipping_type = Integer.parseInt(part);
                                        } else if (field == 1) {
                                            orderRecord.shipping_time = Integer.parseInt(part);
                                        } else if (field == 2) {
                                            orderRecord.shipping_begin_time = part;
                                        } else if (field == 3) {
                                            orderRecord.shipping_end_time = part;
                                        }
                                        if (indexOf == 0) {
                                            break;
                                        }
                                        field++;
                                        rest = rest.substring(indexOf);
                                    }
                                }
                                break;
                            case 120:
                                orderLine.nomenclatureId = new MyDatabase.MyID(value);
                                orderLine.note = "";
                                break;
                            case 121: {
                                int indexOf = value.indexOf(59);
                                if (indexOf == -1) {
                                    // Without ';' the requested quantity equals the quantity.
                                    // "5;6" gives quantity 5 and requested 6.
                                    orderLine.quantityRequested = orderLine.quantity = ConfigFlags.parseDouble(value);
                                    break;
                                }
                                orderLine.quantity = ConfigFlags.parseDouble(value.substring(0, indexOf));
                                orderLine.quantityRequested = ConfigFlags.parseDouble(value.substring(indexOf + 1));
                                break;
                            }
                            case 122:
                                orderLine.coefficient = ConfigFlags.parseDouble(value);
                                break;
                            case 123:
                                orderLine.unitName = new String(value);
                                break;
                            case 124: {
                                int indexOf = value.indexOf(59);
                                // Without ';' the discount is 0.
                                if (indexOf == -1) {
                                    orderLine.price = ConfigFlags.parseDouble(value);
                                    orderLine.discount = 0.0;
                                    break;
                                }
                                orderLine.price = ConfigFlags.parseDouble(value.substring(0, indexOf));
                                orderLine.discount = ConfigFlags.parseDouble(value.substring(indexOf + 1));
                                break;
                            }
                            case 125:
                                orderLine.total = ConfigFlags.parseDouble(value);
                                // orderLine is reused for every line, so the list receives
                                // orderLine.clone() rather than orderLine itself.
                                orderRecord.lines.add(orderLine.clone());
                                // the next line starts another order line
                                position = 119;
                                break;
                            default:
                                break;
                        }
                    }
                    position++;
                }
            }
        }
        // The last order has no closing "@@@", so it is saved here unless skipLast is set.
        if (position >= 6 && !skipLast && (mode == 0 || (exists && mode == 1) || (mode == 2 && (editable || !exists)))) {
            orderRecord.sumDoc = orderRecord.GetOrderSum(null, false);
            orderRecord.weightDoc = calcOrderWeight(resolver, orderRecord, null, false);
            saveOrder(resolver, orderRecord, 0, 0);
            count++;
        }
        return count;
    }

    /**
     * Writes a distribs record with its lines and returns its _id. With id 0, the newest row with
     * the same uid is used. When the update touches no row, a new row is inserted and its _id is
     * returned. The stored lines are always deleted and rewritten from distribsRecord.lines, so an
     * empty list leaves the record with no lines.
     */
    static long saveDistribs(ContentResolver resolver, MyDatabase.DistribsRecord distribsRecord, long id) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("uid", distribsRecord.uid.toString());
        contentValues.put("version", Integer.valueOf(distribsRecord.version));
        contentValues.put("version_ack", Integer.valueOf(distribsRecord.version_ack));
        contentValues.put("versionPDA", Integer.valueOf(distribsRecord.versionPDA));
        contentValues.put("versionPDA_ack", Integer.valueOf(distribsRecord.versionPDA_ack));
        contentValues.put("id", distribsRecord.id.toString());
        contentValues.put("numdoc", distribsRecord.numdoc);
        contentValues.put("datedoc", distribsRecord.datedoc);
        contentValues.put("client_id", distribsRecord.client_id.toString());
        contentValues.put("distr_point_id", distribsRecord.distr_point_id.toString());
        contentValues.put("curator_id", distribsRecord.curator_id.toString());
        contentValues.put("comment", distribsRecord.comment);
        contentValues.put("state", Integer.valueOf(distribsRecord.state.code()));
        contentValues.put("datecoord", distribsRecord.datecoord);
        contentValues.put("latitude", Double.valueOf(distribsRecord.latitude));
        contentValues.put("longitude", Double.valueOf(distribsRecord.longitude));
        contentValues.put("gpsstate", Integer.valueOf(distribsRecord.gpsstate));
        contentValues.put("gpsaccuracy", Double.valueOf(distribsRecord.gpsaccuracy));
        contentValues.put("accept_coord", Integer.valueOf(distribsRecord.accept_coord));
        if (id == 0) {
            Cursor query = resolver.query(MTradeContentProvider.DISTRIBS_CONTENT_URI, new String[]{"_id"}, "uid=?", new String[]{distribsRecord.uid.toString()}, "datedoc desc");
            if (query != null) {
                if (query.moveToNext()) {
                    id = query.getLong(query.getColumnIndex("_id"));
                }
                query.close();
            }
        }
        Uri uri = MTradeContentProvider.DISTRIBS_CONTENT_URI;
        if (!(resolver.update(uri, contentValues, "_id=?", new String[]{Long.toString(id)}) > 0)) {
            id = ContentUris.parseId(resolver.insert(uri, contentValues));
        }
        resolver.delete(MTradeContentProvider.DISTRIBS_LINES_CONTENT_URI, "distribs_id=?", new String[]{Long.toString(id)});
        if (distribsRecord.lines.size() > 0) {
            ContentValues[] contentValuesArr = new ContentValues[distribsRecord.lines.size()];
            for (MyDatabase.DistribsLineRecord next : distribsRecord.lines) {
                ContentValues lineValues = new ContentValues();
                lineValues.put("distribs_id", Long.toString(id));
                lineValues.put("contract_id", next.contract_id.toString());
                lineValues.put("quantity", Double.valueOf(next.quantity));
                contentValuesArr[distribsRecord.lines.indexOf(next)] = lineValues;
            }
            resolver.bulkInsert(MTradeContentProvider.DISTRIBS_LINES_CONTENT_URI, contentValuesArr);
        }
        return id;
    }

    /**
     * Applies updates to orders stored on the device. Records start with "@@@". Header fields sit
     * at positions 0 to 13, and positions 14 and 15 are read but unused. Each order line takes
     * positions 16 to 27, and the line at 27 only closes it. An order is saved only when its uid
     * matched a stored order; otherwise only its version goes into database.orderVersions. The
     * method always returns true.
     */
    static boolean readOrderUpdates(ContentResolver resolver, MyDatabase database, String text, ArrayList<UUID> updatedUids) {
        MyDatabase.OrderRecord orderRecord = new MyDatabase.OrderRecord();
        MyDatabase.OrderLine orderLine = new MyDatabase.OrderLine();
        String[] lines = text.split("\n");
        int position = -109;
        boolean found = false;
        for (String rawLine : lines) {
            String value = rawLine.replace("\r", "");
            if (!value.isEmpty() || position != -109) {
                if (value.equals("@@@")) {
                    // Position 16 or more means the whole header was read; a shorter record is
                    // neither saved nor recorded.
                    if (position >= 16) {
                        // Stored lines that no incoming line matched still have quantity 0 when
                        // the sum and weight are computed here.
                        if (found) {
                            orderRecord.sumDoc = orderRecord.GetOrderSum(null, false);
                            orderRecord.weightDoc = calcOrderWeight(resolver, orderRecord, null, false);
                            orderRecord.dont_need_send = 0;
                            saveOrder(resolver, orderRecord, 0, 0);
                            updatedUids.add(orderRecord.uid);
                        } else {
                            database.orderVersions.put(orderRecord.uid, orderRecord.version);
                        }
                    }
                    position = 0;
                } else {
                    if (position == -108) {
                        // only checked to be a number
                        Integer.parseInt(value);
                    } else if (position == 27) {
                        // end of an order line: merge it into the lines of the stored order
                        Iterator<MyDatabase.OrderLine> iterator = orderRecord.lines.iterator();
                        // Matching pass for the incoming line's goods. A stored line matches by
                        // quantity when previousQuantity times its coefficient equals the incoming
                        // quantity times the incoming coefficient within 0.0001, so 2 at
                        // coefficient 12 matches 24 at coefficient 1. It must also still have
                        // quantity 0, meaning no earlier incoming line has taken it. The first
                        // such line ends the matching: it becomes exactLine if its total is also
                        // equal, otherwise sameQuantityLine. Other lines of the same goods seen
                        // before it leave the last of them in sameGoodsLine.
                        MyDatabase.OrderLine sameQuantityLine = null;
                        MyDatabase.OrderLine sameGoodsLine = null;
                        MyDatabase.OrderLine exactLine;
                        while (true) {
                            if (!iterator.hasNext()) {
                                exactLine = null;
                                break;
                            }
                            exactLine = iterator.next();
                            if (exactLine.nomenclatureId.equals(orderLine.nomenclatureId) && sameQuantityLine == null) {
                                if (Math.abs(exactLine.previousQuantity * exactLine.coefficient - orderLine.quantity * orderLine.coefficient) < 0.0001 && exactLine.quantity == 0.0) {
                                    if (exactLine.total == orderLine.total) {
                                        sameQuantityLine = exactLine;
                                        sameGoodsLine = sameQuantityLine;
                                        break;
                                    }
                                    sameQuantityLine = exactLine;
                                    sameGoodsLine = sameQuantityLine;
                                } else {
                                    sameGoodsLine = exactLine;
                                }
                            }
                        }
                        // An exact match keeps the stored line as it was by restoring its
                        // quantity. A quantity-only match takes the incoming values but keeps the
                        // stored quantityRequested and note.
                        if (exactLine != null) {
                            exactLine.quantity = exactLine.previousQuantity;
                        } else if (sameQuantityLine != null) {
                            sameQuantityLine.quantity = orderLine.quantity;
                            sameQuantityLine.price = orderLine.price;
                            sameQuantityLine.total = orderLine.total;
                            sameQuantityLine.discount = orderLine.discount;
                            sameQuantityLine.coefficient = orderLine.coefficient;
                            sameQuantityLine.unitName = orderLine.unitName;
                            sameQuantityLine.description = orderLine.description;
                            sameQuantityLine.weight = orderLine.weight;
                        } else if (sameGoodsLine != null) {
                            // A same-goods line that has not been taken yet is reused with the
                            // incoming values. One already taken, with a nonzero quantity, makes
                            // the incoming line a separate new line.
                            if (sameGoodsLine.quantity == 0.0) {
                                if (Math.abs(sameGoodsLine.coefficient - orderLine.coefficient) > 0.0001) {
                                    double coefficient = orderLine.coefficient;
                                    if (coefficient > 0.0001) {
                                        // quantityRequested is converted to the incoming unit and
                                        // rounded down to two decimals. The added 1e-06 keeps a
                                        // product that lands a hair below a whole hundredth, such
                                        // as 3599.999999999999, from being floored one hundredth
                                        // too low. For example, 3 at coefficient 12 with incoming
                                        // coefficient 1 gives 36.0, and 10 at coefficient 1 with
                                        // incoming coefficient 3 gives 3.33. An incoming
                                        // coefficient at or below 0.0001 skips the conversion.
                                        sameGoodsLine.quantityRequested = Math.floor(sameGoodsLine.quantityRequested * sameGoodsLine.coefficient / coefficient * 100.0 + 1e-06) / 100.0;
                                    }
                                }
                                sameGoodsLine.quantity = orderLine.quantity;
                                sameGoodsLine.price = orderLine.price;
                                sameGoodsLine.total = orderLine.total;
                                sameGoodsLine.discount = orderLine.discount;
                                sameGoodsLine.coefficient = orderLine.coefficient;
                                sameGoodsLine.unitName = orderLine.unitName;
                                sameGoodsLine.description = orderLine.description;
                                sameGoodsLine.weight = orderLine.weight;
                            } else {
                                orderRecord.lines.add(orderLine.clone());
                            }
                        } else {
                            orderRecord.lines.add(orderLine.clone());
                        }
                        // the next line starts another order line
                        position = 15;
                    } else if (position == 21) {
                        orderLine.total = Double.parseDouble(value);
                    } else if (position == 22) {
                        int indexOf = value.indexOf(59);
                        if (indexOf == -1) {
                            orderLine.price = ConfigFlags.parseDouble(value);
                            orderLine.discount = 0.0;
                        } else {
                            orderLine.price = ConfigFlags.parseDouble(value.substring(0, indexOf));
                            orderLine.discount = ConfigFlags.parseDouble(value.substring(indexOf + 1));
                        }
                    } else {
                        switch (position) {
                            case 0: {
                                orderRecord.uid = UUID.fromString(value.replace("{", "").replace("}", ""));
                                Cursor query = resolver.query(MTradeContentProvider.ORDERS_CONTENT_URI, new String[]{"_id"}, "uid=? and editing_backup=0", new String[]{orderRecord.uid.toString()}, "datedoc desc");
                                // Only the newest stored order with this uid that is not an
                                // editing backup is loaded. From here on, a quantity of 0 marks a
                                // stored line that no incoming line has taken.
                                if (query.moveToNext() && loadOrder(resolver, orderRecord, query.getLong(0))) {
                                    // keep the stored quantities aside until the lines are matched
                                    for (MyDatabase.OrderLine next : orderRecord.lines) {
                                        next.previousQuantity = next.quantity;
                                        next.quantity = 0.0;
                                    }
                                    found = true;
                                } else {
                                    found = false;
                                }
                                query.close();
                                break;
                            }
                            case 1:
                                orderRecord.id = new MyDatabase.MyID(value);
                                break;
                            case 2:
                                orderRecord.numdoc = new String(value);
                                break;
                            case 3:
                                orderRecord.version = Integer.parseInt(value);
                                // The version resets the other versions and sets sumShipping to
                                // -1. Positions 9 to 11 set the versions again, and sumShipping
                                // stays -1 unless position 13 is non-empty.
                                orderRecord.versionPDA = 0;
                                orderRecord.version_ack = 0;
                                orderRecord.versionPDA_ack = 0;
                                orderRecord.sumShipping = -1.0;
                                break;
                            case 4:
                                // Only bit 2 counts here: 4 or 6 give 1, and 3 gives 0.
                                orderRecord.closed_not_full = (Integer.parseInt(value) & 4) != 0 ? 1 : 0;
                                break;
                            case 5: {
                                // The state arrives as its description text. Text matching none of
                                // the listed descriptions gives E_ORDER_STATE_UNKNOWN.
                                orderRecord.state = E_ORDER_STATE.E_ORDER_STATE_CREATED;
                                E_ORDER_STATE loaded = E_ORDER_STATE.E_ORDER_STATE_LOADED;
                                if (value.equals(MyDatabase.getOrderStateDescription(loaded, null))) {
                                    orderRecord.state = loaded;
                                    break;
                                }
                                E_ORDER_STATE acknowledged = E_ORDER_STATE.E_ORDER_STATE_ACKNOWLEDGED;
                                if (value.equals(MyDatabase.getOrderStateDescription(acknowledged, null))) {
                                    orderRecord.state = acknowledged;
                                    break;
                                }
                                E_ORDER_STATE completed = E_ORDER_STATE.E_ORDER_STATE_COMPLETED;
                                if (value.equals(MyDatabase.getOrderStateDescription(completed, null))) {
                                    orderRecord.state = completed;
                                    break;
                                }
                                E_ORDER_STATE queryCancel = E_ORDER_STATE.E_ORDER_STATE_QUERY_CANCEL;
                                if (value.equals(MyDatabase.getOrderStateDescription(queryCancel, null))) {
                                    orderRecord.state = queryCancel;
                                    break;
                                }
                                E_ORDER_STATE canceled = E_ORDER_STATE.E_ORDER_STATE_CANCELED;
                                if (value.equals(MyDatabase.getOrderStateDescription(canceled, null))) {
                                    orderRecord.state = canceled;
                                    break;
                                }
                                E_ORDER_STATE waitingAgreement = E_ORDER_STATE.E_ORDER_STATE_WAITING_AGREEMENT;
                                if (value.equals(MyDatabase.getOrderStateDescription(waitingAgreement, null))) {
                                    orderRecord.state = waitingAgreement;
                                    break;
                                }
                                orderRecord.state = E_ORDER_STATE.E_ORDER_STATE_UNKNOWN;
                                break;
                            }
                            case 6: {
                                int indexOf = value.indexOf("PAYMENT=");
                                if (indexOf >= 0) {
                                    orderRecord.comment_closing = new String(value.substring(0, indexOf));
                                    // 8 is the length of "PAYMENT=". "okPAYMENT=cash" gives
                                    // closing comment "ok" and payment comment "cash".
                                    orderRecord.comment_payment = new String(value.substring(indexOf + 8));
                                    break;
                                }
                                orderRecord.comment_closing = new String(value);
                                orderRecord.comment_payment = "";
                                break;
                            }
                            case 7:
                                // 72 characters hold two 36-character ids, and 18 characters hold
                                // two 9-character ids. Any other length is a single id, with
                                // agreement30_id set to new MyID().
                                if (value.length() == 72) {
                                    orderRecord.agreement_id = new MyDatabase.MyID(value.substring(0, 36));
                                    orderRecord.agreement30_id = new MyDatabase.MyID(value.substring(36, 72));
                                    break;
                                }
                                if (value.length() == 18) {
                                    orderRecord.agreement_id = new MyDatabase.MyID(value.substring(0, 9));
                                    orderRecord.agreement30_id = new MyDatabase.MyID(value.substring(9, 18));
                                    break;
                                }
                                orderRecord.agreement_id = new MyDatabase.MyID(value);
                                orderRecord.agreement30_id = new MyDatabase.MyID();
                                break;
                            case 8:
                                orderRecord.distr_point_id = new MyDatabase.MyID(value);
                                break;
                            case 9:
                                orderRecord.versionPDA = Integer.parseInt(value);
                                break;
                            case 10:
                                orderRecord.versionPDA_ack = Integer.parseInt(value);
                                break;
                            case 11:
                                orderRecord.version_ack = Integer.parseInt(value);
                                break;
                            case 12:
                                // 29 characters are a 14-character datedoc, one separator
                                // character and a 14-character shipping date. Any length other
                                // than 29 or 14 leaves both fields unchanged.
                                if (value.length() == 29) {
                                    orderRecord.datedoc = new String(value.substring(0, 14));
                                    orderRecord.shipping_date = new String(value.substring(15));
                                    break;
                                }
                                if (value.length() == 14) {
                                    orderRecord.datedoc = new String(value);
                                    orderRecord.shipping_date = "";
                                }
                                break;
                            case 13:
                                if (value.length() > 0) {
                                    orderRecord.sumShipping = Double.parseDouble(value);
                                }
                                break;
                            case 16: {
                                orderLine.nomenclatureId = new MyDatabase.MyID(value);
                                orderLine.note = "";
                                // Goods missing from the nomenclature table get an empty
                                // description, weight 1.0 and flags 0.
                                Cursor query = resolver.query(MTradeContentProvider.NOMENCLATURE_CONTENT_URI, new String[]{"descr", "weight_k_1", "flags"}, "id=?", new String[]{value}, null);
                                if (query.moveToFirst()) {
                                    orderLine.description = query.getString(0);
                                    orderLine.weight = query.getDouble(1);
                                    orderLine.flags = query.getInt(2);
                                } else {
                                    orderLine.description = "";
                                    orderLine.weight = 1.0;
                                    orderLine.flags = 0;
                                }
                                query.close();
                                break;
                            }
                            case 17:
                                orderLine.quantity = Double.parseDouble(value);
                                // Incoming lines carry no requested quantity. A matched stored
                                // line keeps its own value, converted when the unit changes.
                                orderLine.quantityRequested = 0.0;
                                break;
                            case 18:
                                orderLine.coefficient = Double.parseDouble(value);
                                break;
                            case 19:
                                orderLine.unitName = new String(value);
                                break;
                            default:
                                break;
                        }
                    }
                    position++;
                }
            }
        }
        if (position >= 16) {
            if (found) {
                orderRecord.sumDoc = orderRecord.GetOrderSum(null, false);
                orderRecord.weightDoc = calcOrderWeight(resolver, orderRecord, null, false);
                orderRecord.dont_need_send = 0;
                saveOrder(resolver, orderRecord, 0, 0);
                updatedUids.add(orderRecord.uid);
            } else {
                database.orderVersions.put(orderRecord.uid, orderRecord.version);
            }
        }
        return true;
    }

    /**
     * Writes one distribs record as "@@@" followed by one value per line, each ending in CR LF,
     * then six lines per distribs line. The reader goes by line count, so the literal "-1" lines
     * are part of the layout. useVersion writes version instead of version_ack in the slot after
     * longitude.
     */
    static void writeDistribs(BufferedWriter bufferedWriter, MyDatabase.DistribsRecord distribsRecord, boolean useVersion) throws IOException {
        bufferedWriter.write("@@@\r\n");
        bufferedWriter.write(distribsRecord.uid.toString());
        bufferedWriter.write("\r\n");
        bufferedWriter.write(String.format("%d\r\n", Integer.valueOf(distribsRecord.version)));
        bufferedWriter.write(String.format("%d\r\n", Integer.valueOf(distribsRecord.versionPDA)));
        bufferedWriter.write(String.format("%s\r\n", distribsRecord.id.toString()));
        bufferedWriter.write(String.format("%s\r\n", distribsRecord.numdoc));
        bufferedWriter.write(String.format("%s\r\n", distribsRecord.datedoc));
        bufferedWriter.write(String.format("%s\r\n", distribsRecord.client_id.toString()));
        // A line break left in any value would shift every later field by one line.
        bufferedWriter.write(String.format("%s\r\n", ConfigFlags.escapeText(distribsRecord.comment)));
        bufferedWriter.write(String.format("%s\r\n", distribsRecord.datecoord));
        // Coordinates are written with six decimals and line quantities with two.
        bufferedWriter.write(String.format("%s\r\n", ConfigFlags.formatDouble(distribsRecord.latitude, "%.6f")));
        bufferedWriter.write(String.format("%s\r\n", ConfigFlags.formatDouble(distribsRecord.longitude, "%.6f")));
        bufferedWriter.write(String.format("%d\r\n", Integer.valueOf(useVersion ? distribsRecord.version : distribsRecord.version_ack)));
        bufferedWriter.write(String.format("%d\r\n", Integer.valueOf(distribsRecord.versionPDA_ack)));
        bufferedWriter.write(String.format("%d\r\n", Integer.valueOf(distribsRecord.state.code())));
        bufferedWriter.write(String.format("%s\r\n", distribsRecord.distr_point_id.toString()));
        bufferedWriter.write(String.format("%s\r\n", distribsRecord.curator_id.toString()));
        bufferedWriter.write("-1\r\n");
        bufferedWriter.write("-1\r\n");
        bufferedWriter.write("-1\r\n");
        for (MyDatabase.DistribsLineRecord next : distribsRecord.lines) {
            bufferedWriter.write(String.format("%s\r\n", next.contract_id.toString()));
            bufferedWriter.write(String.format("%s\r\n", ConfigFlags.formatDouble(next.quantity, "%.2f")));
            bufferedWriter.write("-1\r\n");
            bufferedWriter.write("-1\r\n");
            bufferedWriter.write("-1\r\n");
            bufferedWriter.write("-1\r\n");
        }
    }
}
