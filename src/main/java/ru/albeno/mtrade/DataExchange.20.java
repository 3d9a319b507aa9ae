package ru.albeno.mtrade;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import java.util.UUID;

/**
 * Imports exchange files into the content provider and loads single messages and orders from it.
 */
public class DataExchange {

    // ---- импорт остатков оборудования -------
    static boolean importRests(ContentResolver cr,
                               MyDatabase db,
                               String filedata,
                               boolean add // добавить к старым остаткам (иначе таблица очищается)
    )
    {

        Uri uri = MTradeContentProvider.EQUIPMENT_RESTS_URI; // остатки оборудования

        // очистим таблицу
        if (!add) {
            cr.delete(uri, null, null);
        };

        // The size 300 must match the two ">= 300" flush checks below.
        ContentValues[] contentValuesArr = new ContentValues[300];

        int contentValuesArrCnt = 0;

        // добавляем построчно остатки
        String[] ss = filedata.split("\n");
        String s;

        // -109 marks "version not read yet". After the version line the counter becomes -108, and
        // the next line must be an integer. Lines after that fall through the switch until the
        // first "@@@" resets the counter to 0.
        int fld_num = -109;

        // версия остатков на устройстве не старее присланной - дальше не читаем
        boolean versionIsCurrent = false;

        AppState appState = AppState.getInstance();

        MyDatabase.OrderDraft draft = new MyDatabase.OrderDraft();

        int ver;

        for (String s1 : ss) {
            // Once the version is found to be current, nothing more is read. The table stays as it
            // was, but the version is still written to params and true is returned.
            if (versionIsCurrent) {
                break;
            }

            // первая строка - версия остатков, "@@@" - начало очередной записи,
            // "@@@#..." - удаление отдельных строк (только при добавлении к старым остаткам)
            s = s1.replace("\r","");

            // Blank lines are skipped only before the version line. After it, an empty line is a
            // real, empty field value and still advances fld_num.
            if (!s.isEmpty() || fld_num != -109) { // начиная с любого не пустого значения, далее все, включая и пустые, сохраняем
                if (s.equals("@@@")) {
                    // сохраняем предыдущую запись
                    if (fld_num >= 5) {
                        ContentValues cv = new ContentValues();
                        cv.put("client_id", draft.clientId.value);
                        cv.put("agreement_id", draft.agreementId.value);
                        cv.put("nomenclature_id", draft.nomenclatureId.value);
                        cv.put("distr_point_id", draft.distrPointId.value);
                        cv.put("doc_id", draft.docId.value);
                        cv.put("doc_descr", draft.docDescr);
                        cv.put("date", draft.date);
                        cv.put("datepast", draft.datePast);
                        cv.put("quantity", draft.quantity);
                        cv.put("sum", draft.sum);
                        cv.put("flags", draft.flags);

                        contentValuesArr[contentValuesArrCnt] = cv;

                        // Rows are sent in batches of exactly 300, the size of contentValuesArr.
                        // After a flush, the array is overwritten in place from index 0.
                        if (++contentValuesArrCnt >= 300) {
                            cr.bulkInsert(uri, contentValuesArr);
                            contentValuesArrCnt = 0;
                        }
                    }
                    fld_num = 0;

                } else if (add && s.length() > 4 && s.substring(0,4).equals("@@@#")) {

                    // набор идентификаторов определяется длиной строки
                    int stock_id_flags =
                            (appState.config.lockedSending
                            ||
                            appState.config.lockedEditing
                            ||
                            appState.config.lockedEquipment
                            ||
                            appState.config.lockedRests)
                                    ? 1 : 0;

                    int len = s.length();

                    // When any lock flag is set, agreement_id is stored empty (see field 6).
                    // Deletions therefore match on distr_point_id in place of agreement_id. The
                    // two checks must use the same set of flags.
                    if (stock_id_flags == 1) {
                        switch (len) {
                            case 31:
                                cr.delete(uri,"client_id=? and nomenclature_id=? and distr_point_id=?",
                                        new String[] {
                                                s.substring(4, 13),
                                                s.substring(13, 22),
                                                s.substring(22, 31)});
                                break;
                            case (40): // по идентификаторам контрагента, номенклатуре, адресу точки отгрузки и документу
                                cr.delete(uri,"client_id=? and nomenclature_id=? and distr_point_id=? and doc_id=?",
                                        new String[] {
                                                s.substring(4, 13),
                                                s.substring(13, 22),
                                                s.substring(22, 31),
                                                s.substring(31, 40)});
                                break;
                            case (112): // по идентификаторам контрагента, номенклатуре и адресу точки отгрузки
                                cr.delete(uri,"client_id=? and nomenclature_id=? and distr_point_id=?",
                                        new String[] {
                                                s.substring(4, 40),
                                                s.substring(40, 76),
                                                s.substring(76, 112)});
                                break;
                            case (148): // по идентификаторам контрагента, номенклатуре, адресу точки отгрузки и документу
                                cr.delete(uri,"client_id=? and nomenclature_id=? and distr_point_id=? and doc_id=?",
                                        new String[] {
                                                s.substring(4, 40),
                                                s.substring(40, 76),
                                                s.substring(76, 112),
                                                s.substring(112, 148)});
                                break;
                        }
                    } else {
                        switch (len) {
                            case 31:
                                cr.delete(uri, "client_id=? and agreement_id=? and nomenclature_id=?",
                                        new String[]{s.substring(4, 13), s.substring(13, 22), s.substring(22, 31)});
                                break;
                            case (40): // по идентификаторам контрагента, договора, номенклатуре и документу
                                cr.delete(uri, "client_id=? and agreement_id=? and nomenclature_id=? and doc_id=?",
                                        new String[]{s.substring(4, 13), s.substring(13, 22), s.substring(22, 31), s.substring(31, 40)});
                                break;
                            case (112): // по идентификаторам контрагента, договора и номенклатуре
                                cr.delete(uri, "client_id=? and agreement_id=? and nomenclature_id=?",
                                        new String[]{s.substring(4, 40), s.substring(40, 76), s.substring(76, 112)});
                                break;
                            case (148): // по идентификаторам контрагента, договора, номенклатуре и документу
                                cr.delete(uri, "client_id=? and agreement_id=? and nomenclature_id=? and doc_id=?",
                                        new String[]{s.substring(4, 40), s.substring(40, 76), s.substring(76, 112), s.substring(112, 148)});
                                break;
                            case (149): // по идентификаторам контрагента, договора и номенклатуре
                                cr.delete(uri, "client_id=? and agreement_id=? and nomenclature_id=?",
                                        new String[]{s.substring(4, 40), s.substring(40, 113), s.substring(76, 149)});
                                break;
                            case (185): // по идентификаторам контрагента, договора, номенклатуре и документу
                                cr.delete(uri, "client_id=? and agreement_id=? and nomenclature_id=? and doc_id=?",
                                        new String[]{s.substring(4, 40), s.substring(40, 76), s.substring(76, 149), s.substring(112, 185)});
                                break;
                        }
                    }
                    // A deletion line starts a fresh record. Fields read since the last "@@@" are
                    // not saved.
                    fld_num = 0;

                } else {

                    // поля остатка номенклатуры
                    switch (fld_num) {
                        case -109: // версия

                            if (add) {
                                // A non-numeric version line throws NumberFormatException out of
                                // this method. By then the table may already have been cleared
                                // when add is false.
                                ver = Integer.parseInt(s);
                                // A non-negative version that is not newer than the one on the
                                // device means these rests are already loaded, so reading stops at
                                // once. A negative version means a full replacement: for -12,
                                // restsVersion becomes 12, the table is cleared, and add is
                                // switched off so that later "@@@#" lines are no longer treated as
                                // deletions. Any other version is simply stored.
                                if (db.restsVersion >= ver && ver >= 0) {
                                    versionIsCurrent = true;
                                } else if (ver < 0) { // пришла новая версия справочника
                                    db.restsVersion = -ver; // сохраняем эту версию
                                    // и очищаем таблицу остатков
                                    cr.delete(uri, null, null);

                                    add = false;
                                } else {
                                    db.restsVersion = ver;
                                }
                            } else {
                                db.restsVersion = Integer.parseInt(s);
                            }
                            break;
                        case -108: {
                            // число проверяется, но не используется
                            Integer.parseInt(s);
                            break;
                        }
                        case (0): // client_id
                        {
                            draft.clientId = new MyDatabase.MyID(s);
                            break;
                        }
                        case (1): // nomencl_id
                        {
                            draft.nomenclatureId = new MyDatabase.MyID(s);
                            break;
                        }
                        case (2): // distr_point_id
                        {
                            draft.distrPointId = new MyDatabase.MyID(s);
                            break;
                        }
                        case (3): // количество
                        {
                            draft.quantity = Double.parseDouble(s);
                            break;
                        }
                        case (4): // сумма
                        {
                            draft.sum = Double.parseDouble(s);
                            break;
                        }
                        case (5): // флаги
                        {
                            draft.flags = Integer.parseInt(s);
                            break;
                        }
                        case (6): // договор
                        {
                            // With any lock flag set, the agreement ID is replaced by an empty ID,
                            // so the incoming value is never stored.
                            if ( // скрываем номер договора
                                    appState.config.lockedSending
                                            ||
                                            appState.config.lockedEditing
                                            ||
                                            appState.config.lockedEquipment
                                            ||
                                            appState.config.lockedRests) {
                                draft.agreementId = new MyDatabase.MyID();
                            } else
                                draft.agreementId = new MyDatabase.MyID(s);
                            break;
                        }
                        case (7): // doc_id
                        {
                            draft.docId = new MyDatabase.MyID(s);
                            break;
                        }
                        case (8): // doc_descr
                        {
                            draft.docDescr = new String(s);
                            break;
                        }
                        case (9): // date
                        {
                            draft.date = new String(s);
                            break;
                        }
                        case (10): // датапаст
                        {
                            draft.datePast = new String(s);
                            break;
                        }
                    };
                    fld_num++;
                }
            }
        }

        // The last record has no closing "@@@", so it is saved here under the same five-field
        // rule.
        if (fld_num >= 5) { // последняя запись

            ContentValues cv = new ContentValues();
            cv.put("client_id", draft.clientId.value);
            cv.put("agreement_id", draft.agreementId.value);
            cv.put("nomenclature_id", draft.nomenclatureId.value);
            cv.put("distr_point_id", draft.distrPointId.value);
            cv.put("doc_id", draft.docId.value);
            cv.put("doc_descr", draft.docDescr);
            cv.put("date", draft.date);
            cv.put("datepast", draft.datePast);
            cv.put("quantity", draft.quantity);
            cv.put("sum", draft.sum);
            cv.put("flags", draft.flags);

            contentValuesArr[contentValuesArrCnt] = cv;

            if (++contentValuesArrCnt >= 300) {
                cr.bulkInsert(uri, contentValuesArr);
                contentValuesArrCnt = 0;
            }
        };

        // The remaining partial batch is copied into an array of exact size. Otherwise entries
        // left over from the previous full batch would be inserted a second time.
        if (contentValuesArrCnt>0) {
            ContentValues[] contentValuesArr2 = new ContentValues[contentValuesArrCnt];
            for (int i=0; i<contentValuesArrCnt; i++) contentValuesArr2[i] = contentValuesArr[i];
            cr.bulkInsert(uri,contentValuesArr2);
        }

        // записываем версию остатков в params
        ContentValues cv = new ContentValues();
        // The version is written even when no rows were read. This includes the case where the
        // version was current and reading stopped early.
        String param_name = "EQUIPMENT_RESTS";
        cv.put("param",param_name);
        cv.put("ver",db.restsVersion);
        cr.insert(MTradeContentProvider.PARAMS_URI,cv);

        return true;
    }

    // ---- забираем данные сообщения -------
    static boolean loadMessage(ContentResolver cr,
                               MyDatabase db,
                               MyDatabase.MessageRecord message,
                               long message_id)
    {
        Uri uri = MTradeContentProvider.MESSAGES_URI;

        // сортировка всегда ДатаВремя
        String selection = "_id=?";
        String[] selectionArgs = new String[] {Long.toString(message_id)};

        String sortOrder = "datetime desc";
        Cursor cur = cr.query( uri, null, selection, selectionArgs, sortOrder);

        if (cur != null) {
            int uidColumnIndex = cur.getColumnIndex("uid");
            int senderColumnIndex = cur.getColumnIndex("sender_id");
            int receiverColumnIndex = cur.getColumnIndex("receiver_id");
            int textColumnIndex = cur.getColumnIndex("text");
            int fnameColumnIndex = cur.getColumnIndex("fname");
            int datetimeColumnIndex = cur.getColumnIndex("datetime");
            int acknowledgedColumnIndex = cur.getColumnIndex("acknowledged");
            int versionColumnIndex = cur.getColumnIndex("ver");
            int type_idxColumnIndex = cur.getColumnIndex("type_idx");
            int client_idColumnIndex = cur.getColumnIndex("client_id");
            int date1ColumnIndex = cur.getColumnIndex("date1");
            int date2ColumnIndex = cur.getColumnIndex("date2");
            int reportColumnIndex = cur.getColumnIndex("report");

            if (cur.moveToFirst()) {
                // UUID.fromString throws on a malformed uid string.
                message.uid = UUID.fromString(cur.getString(uidColumnIndex));
                message.senderId = new MyDatabase.MyID(cur.getString(senderColumnIndex));
                message.receiverId = new MyDatabase.MyID(cur.getString(receiverColumnIndex));
                message.text = cur.getString(textColumnIndex);
                message.fname = cur.getString(fnameColumnIndex);
                message.datetime = cur.getString(datetimeColumnIndex);
                message.acknowledged = cur.getInt(acknowledgedColumnIndex);
                message.ver = cur.getInt(versionColumnIndex);
                message.typeIdx = cur.getInt(type_idxColumnIndex);
                message.clientId = new MyDatabase.MyID(cur.getString(client_idColumnIndex));
                message.date1 = cur.getString(date1ColumnIndex);
                message.date2 = cur.getString(date2ColumnIndex);
                message.report = cur.getString(reportColumnIndex);

                // Optional text fields are turned from null into "" so callers can use them
                // without null checks.
                if (message.date1==null) message.date1 = "";
                if (message.date2==null) message.date2 = "";
                if (message.report==null) message.report = "";

                // прочитали
                cur.close();

                // Only the first row is used. The message fields are filled only when a row
                // exists.
                return true; // всегда берем первое что находится

            }

            cur.close();

        } else {
            // если курсор не вернулся, то сигнализируем что ошибка
            return false;
        }

        // True is also returned when no row matched. In that case message is left exactly as
        // passed in, so true does not mean that a message was found.
        return true;
    }

    // возвращает цвет пользователя по его uid
    public static int getUidColor(ContentResolver cr, String uid) {
        int ret = 0;

        Cursor cur = cr.query(MTradeContentProvider.UID_COLORS_URI,
                new String[] {"color"}, "uid=?", new String[] {uid}, "_id desc");
        // Every row overwrites ret. With "_id desc" ordering, the value kept is from the row with
        // the smallest _id. If no row matches, the result is 0.
        while (cur.moveToNext()) {
            ret = cur.getInt(0);
        }; cur.close();
        return ret;
    }

    // удаление записей про версии документов
    static int deleteVersions (ContentResolver cr,
                               MyDatabase db,
                               String filedata)
    {

        ContentValues cv = new ContentValues();

        String[] ss = filedata.split("\n");

        int row_cnt = 0;
        int v = 0;

        for (String s1 : ss) {
            // первая непустая строка - число, остальные - удаляемые версии

            String s = s1.replace("\r", "");

            if (!s.isEmpty()) {

                if (v != 0) {
                    // Each later non-empty line is a version string, and every document version
                    // row matching it is deleted.
                    cr.delete(MTradeContentProvider.DOC_VERSIONS_URI, "version=?", new String[] {s});
                } else {
                    // The first non-empty line n is turned into -n-1. For example, "5" gives -6
                    // and "-3" gives 2. A non-numeric first line throws NumberFormatException.
                    row_cnt = -Integer.parseInt(s)-1;
                }

                v++;
            }
        }

        return row_cnt;
    }

    // ---- забираем данные заказа по _id заказа c его строками -------
    static boolean loadOrder(ContentResolver cr,
                             MyDatabase.OrderRecord order,
                             long order_id)
    {
        Uri uri = MTradeContentProvider.ORDERS_URI;

        // сортировка по дате документа
        String selection = "_id=?";
        String[] selectionArgs = new String[] {Long.toString(order_id)};

        String sortOrder = "datedoc desc";
        Cursor cur = cr.query( uri, null, selection, selectionArgs, sortOrder);

        if (cur != null) {
            int uidColumnIndex = cur.getColumnIndex("uid");
            int versionColumnIndex = cur.getColumnIndex("version");
            int version_ackColumnIndex = cur.getColumnIndex("version_ack");
            int versionPDAColumnIndex = cur.getColumnIndex("versionPDA");
            int versionPDA_ackColumnIndex = cur.getColumnIndex("versionPDA_ack");
            int idColumnIndex = cur.getColumnIndex("id");
            int numdocColumnIndex = cur.getColumnIndex("numdoc");
            int datedocColumnIndex = cur.getColumnIndex("datedoc");
            int client_idColumnIndex = cur.getColumnIndex("client_id");
            int agreement30_idColumnIndex = cur.getColumnIndex("agreement30_id");
            int agreement_idColumnIndex = cur.getColumnIndex("agreement_id");
            int distr_point_idColumnIndex = cur.getColumnIndex("distr_point_id");
            int commentColumnIndex = cur.getColumnIndex("comment");
            int comment_closingColumnIndex = cur.getColumnIndex("comment_closing");
            int comment_paymentColumnIndex = cur.getColumnIndex("comment_payment");
            int closed_not_fullColumnIndex = cur.getColumnIndex("closed_not_full");
            int curator_idColumnIndex = cur.getColumnIndex("curator_id");
            int datecoordColumnIndex = cur.getColumnIndex("datecoord");
            int latitudeColumnIndex = cur.getColumnIndex("latitude");
            int longitudeColumnIndex = cur.getColumnIndex("longitude");
            int datecreationColumnIndex = cur.getColumnIndex("datecreation");

            int gpsstateColumnIndex = cur.getColumnIndex("gpsstate");
            int gpstypeColumnIndex = cur.getColumnIndex("gpstype");
            int gpsaccuracyColumnIndex = cur.getColumnIndex("gpsaccuracy");

            int freezed_coord = cur.getColumnIndex("accept_coord");
            int dont_need_send = cur.getColumnIndex("dont_need_send");


            int pricetypeColumnIndex = cur.getColumnIndex("price_type_id");
            int stock_idColumnIndex = cur.getColumnIndex("stock_id");

            int sumDocColumn = cur.getColumnIndex("sum_doc");
            int sumShippingColumn = cur.getColumnIndex("sum_shipping");
            int weigh_docColumn = cur.getColumnIndex("weight_doc");

            int trade_typeColumnIndex = cur.getColumnIndex("trade_type");
            int bwColumnIndex = cur.getColumnIndex("bw");

            int stateColumn = cur.getColumnIndex("state");

            int shipping_typeColumn = cur.getColumnIndex("shipping_type");
            int shipping_timeColumn = cur.getColumnIndex("shipping_time");
            int shipping_time_bColumn = cur.getColumnIndex("shipping_begin_time");
            int shipping_time_eColumn = cur.getColumnIndex("shipping_end_time");
            int shipping_dateColumn = cur.getColumnIndex("shipping_date");

            int simple_discount_column = cur.getColumnIndex("simple_discount_id");
            int create_client_column = cur.getColumnIndex("create_client");
            int create_client_surname_column = cur.getColumnIndex("create_client_surname");
            int create_client_firstname_column = cur.getColumnIndex("create_client_firstname");
            int create_client_lastname_column = cur.getColumnIndex("create_client_lastname");

            int placenum_column = cur.getColumnIndex("place_num");
            int cardnum_column = cur.getColumnIndex("card_num");
            int pay_credit_column = cur.getColumnIndex("pay_credit");

            int quantMColumn = cur.getColumnIndex("quant_m");
            int quantWColumn = cur.getColumnIndex("quant_w");
            int quantMWColumn = cur.getColumnIndex("quant_mw");

            int manager_comment_column = cur.getColumnIndex("manager_comment");
            int theme_comment_column = cur.getColumnIndex("theme_comment");
            int phone_num_column = cur.getColumnIndex("phone_num");
            int old_id_column = cur.getColumnIndex("old_id");

            // On a fresh cursor, moveToNext positions on the first row. Lines and places are
            // cleared only when the order exists, so a false return leaves order untouched.
            if (cur.moveToNext()) {
                // строки
                order.lines.clear();
                order.places.clear();

                order.uid = UUID.fromString(cur.getString(uidColumnIndex));
                order.version = cur.getInt(versionColumnIndex);
                order.version_ack = cur.getInt(version_ackColumnIndex);
                order.versionPDA = cur.getInt(versionPDAColumnIndex);
                order.versionPDA_ack = cur.getInt(versionPDA_ackColumnIndex);
                order.id = new MyDatabase.MyID(cur.getString(idColumnIndex));
                // new String(...) throws NullPointerException on a null column. numdoc, datedoc,
                // comment, comment_closing and datecoord must therefore be non-null, unlike
                // comment_payment, which is checked.
                order.numdoc = new String(cur.getString(numdocColumnIndex));
                order.datedoc = new String(cur.getString(datedocColumnIndex));
                order.client_id = new MyDatabase.MyID(cur.getString(client_idColumnIndex));
                order.agreement30_id = new MyDatabase.MyID(cur.getString(agreement30_idColumnIndex));
                order.agreement_id = new MyDatabase.MyID(cur.getString(agreement_idColumnIndex));
                order.distr_point_id = new MyDatabase.MyID(cur.getString(distr_point_idColumnIndex));
                order.comment = new String(cur.getString(commentColumnIndex));
                order.comment_closing = new String(cur.getString(comment_closingColumnIndex));
                if (cur.getString(comment_paymentColumnIndex)==null) {
                    order.comment_payment = "";
                } else {
                    order.comment_payment = new String(cur.getString(comment_paymentColumnIndex));
                }
                order.closed_not_full = cur.getInt(closed_not_fullColumnIndex);
                order.curator_id = new MyDatabase.MyID(cur.getString(curator_idColumnIndex));
                order.datecoord = new String(cur.getString(datecoordColumnIndex));
                order.latitude = cur.getDouble(latitudeColumnIndex);
                order.longitude = cur.getDouble(longitudeColumnIndex);
                order.datecreation = cur.getString(datecreationColumnIndex);

                order.gpsstate = cur.getInt(gpsstateColumnIndex);
                order.gpstype = cur.getInt(gpstypeColumnIndex);
                order.gpsaccuracy = cur.getDouble(gpsaccuracyColumnIndex);
                order.accept_coord = cur.getInt(freezed_coord);

                order.dont_need_send = cur.getInt(dont_need_send);

                order.price_type_id = new MyDatabase.MyID(cur.getString(pricetypeColumnIndex));
                order.stock_id = new MyDatabase.MyID(cur.getString(stock_idColumnIndex));

                order.sumDoc = cur.getDouble(sumDocColumn);
                order.sumShipping = cur.getDouble(sumShippingColumn);
                order.weightDoc = cur.getDouble(weigh_docColumn);

                order.trade_type = tradeTypeFromCode(cur.getInt(trade_typeColumnIndex));
                order.bw = bwFromCode(cur.getInt(bwColumnIndex));

                order.state = E_ORDER_STATE.fromCode(cur.getInt(stateColumn));

                order.shipping_type = cur.getInt(shipping_typeColumn);
                order.shipping_time = cur.getInt(shipping_timeColumn);
                // Missing shipping window bounds default to "0000" and "2359", which covers the
                // whole day.
                order.shipping_begin_time = cur.getString(shipping_time_bColumn); if (order.shipping_begin_time==null) order.shipping_begin_time ="0000";
                order.shipping_end_time = cur.getString(shipping_time_eColumn); if (order.shipping_end_time==null) order.shipping_end_time ="2359";
                order.shipping_date = cur.getString(shipping_dateColumn);

                // The discount and client-creation columns are read only when simpleDiscounts is
                // on. Otherwise they are forced to an empty ID and 0, whatever the row holds.
                if (AppState.getInstance().config.simpleDiscounts) {
                    order.simple_discount_id = new MyDatabase.MyID(cur.getString(simple_discount_column));
                    order.create_client = cur.getInt(create_client_column);
                } else {
                    order.simple_discount_id = new MyDatabase.MyID();
                    order.create_client = 0;
                }
                // The new-client name fields are filled only when create_client is 1, and are ""
                // otherwise.
                if (order.create_client == 1) {
                    order.create_client_surname = cur.getString(create_client_surname_column);
                    order.create_client_firstname = cur.getString(create_client_firstname_column);
                    order.create_client_lastname = cur.getString(create_client_lastname_column);
                } else {
                    order.create_client_surname = "";
                    order.create_client_firstname = "";
                    order.create_client_lastname = "";
                };

                // stuff_places is cleared here and rebuilt below from the order's places.
                order.stuff_places = "";

                order.card_num = cur.getInt(cardnum_column);
                order.pay_credit = cur.getDouble(pay_credit_column);

                order.quant_mw = cur.getInt(quantMWColumn);

                order.manager_comment = cur.getString(manager_comment_column);
                order.theme_comment = cur.getString(theme_comment_column);
                order.phone_num = cur.getString(phone_num_column);

                order.old_id = cur.getInt(old_id_column);

                // прочитали
                cur.close();

                // читаем строки заказа
                cur = cr.query( MTradeContentProvider.ORDER_LINES_URI, null, "order_id=?",
                        new String[]{Long.toString(order_id)}, "ordersLines._id ASC");

                if (cur != null) {
                    int nomIDColumnIndex = cur.getColumnIndex("nomenclature_id");

                    int quantityReqColumnIndex = cur.getColumnIndex("quantity_requested");
                    int quantityColumnIndex = cur.getColumnIndex("quantity");
                    int priceColumnIndex = cur.getColumnIndex("price");

                    int totalColumnIndex = cur.getColumnIndex("total");
                    int discountColumnIndex = cur.getColumnIndex("discount");
                    int kColumnIndex = cur.getColumnIndex("k");
                    int edColumnIndex = cur.getColumnIndex("ed");
                    int nchColumnIndex = cur.getColumnIndex("nomencl_descr");
                    int flagsColumnIndex = cur.getColumnIndex("flags");
                    int nomencl_weight_Column = cur.getColumnIndex("nomencl_weight_k_1");
                    int nomencl_node_Column = cur.getColumnIndex("nomencl_node_id");

                    int shipping_timeLineColumn = cur.getColumnIndex("shipping_time");
                    int comment_in_lineColumn = cur.getColumnIndex("comment_in_line");
                    int lineno_column = cur.getColumnIndex("lineno");

                    while (cur.moveToNext()) {
                        MyDatabase.OrderLine line = new MyDatabase.OrderLine();

                        line.nomenclatureId = new MyDatabase.MyID(cur.getString(nomIDColumnIndex));
                        line.quantityRequested = cur.getDouble(quantityReqColumnIndex);
                        line.quantity = cur.getDouble(quantityColumnIndex);
                        line.price = cur.getDouble(priceColumnIndex);

                        line.total = cur.getDouble(totalColumnIndex);
                        line.discount = cur.getDouble(discountColumnIndex);
                        line.coefficient = cur.getDouble(kColumnIndex);
                        line.ed = cur.getString(edColumnIndex);
                        line.nomenclDescr = cur.getString(nchColumnIndex);

                        line.flags = cur.getInt(flagsColumnIndex);
                        line.nomenclWeightK1 = cur.getDouble(nomencl_weight_Column);
                        line.shippingTime = cur.getString(shipping_timeLineColumn);
                        line.commentInLine = cur.getString(comment_in_lineColumn);
                        line.lineno = cur.getInt(lineno_column);
                        order.lines.add(line);
                    }
                    cur.close();
                }

                // заполняем места
                StringBuilder sb_places = new StringBuilder();

                cur = cr.query(MTradeContentProvider.ORDER_PLACES_URI, null,
                        "order_id=?", new String[]{Long.toString(order_id)}, null);

                int place_id_column = cur.getColumnIndex("place_id");
                while (cur.moveToNext()) {
                    MyDatabase.OrderPlace op = new MyDatabase.OrderPlace();

                    op.placeId = new MyDatabase.MyID(cur.getString(place_id_column));

                    // Each place's description is looked up by its ID, with "?" used when no
                    // description row exists.
                    Cursor cur1 = cr.query(MTradeContentProvider.DESCR_URI,new String[]{"descr"}, "id=?", new String[] { op.placeId.toString() }, null);
                    if (cur1.moveToFirst()) {
                        op.descr = cur1.getString(0);
                    } else {
                        op.descr = "?";
                    }
                    cur1.close();

                    order.places.add(op);
                    // составим строку для вывода в заказах
                    if (sb_places.length()>0) sb_places.append(", ");
                    sb_places.append(op.descr);
                }
                order.stuff_places = sb_places.toString();
                cur.close();

                return true;
            }

            cur.close();
        }

        // False is returned when the order query gives no cursor or no row with this _id.
        return false;
    }
}
