package ru.albeno.mtrade;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Static helpers that read documents and import exchange text through a ContentResolver.
 */
public class DataExchange {

    /*
    возвращает _id последней по дате документа записи с данным uid
    */
    public static long findLatestId(ContentResolver msCR, Uri uri, String UID) {
        // When several rows share the uid, the one with the newest datedoc wins; -1 means no row.
        Cursor rCur = msCR.query(
                uri
                , new String[]{"_id"}
                , "uid=?"
                , new String[]{UID}
                , "datedoc desc");
        long ID = (rCur.moveToNext()) ? rCur.getLong(0) : -1;
        rCur.close();
        return ID;
    }

    /**
     * описание и сальдо
     */
    static public class Balance {
        /**
         * Description with current and past saldo, stored under its id by loadBalances.
         */
        public String descr;
        public double saldo;
        public double saldoPast;

        public Balance(String the_descr, double the_saldo, double the_saldo_past) {
            descr = the_descr;
            saldo = the_saldo;
            saldoPast = the_saldo_past;
        }

        /**
         * загрузка данных в хэш массив
         */
        static public HashMap<String, Balance> loadBalances(ContentResolver msCR, List<String> balanceIDs) {
            HashMap<String, Balance> balances = new HashMap<>();

            // An empty id list gives an empty map without querying the provider.
            if (balanceIDs.size() > 0) {
                // Passed to buildPlaceholders with start 0 and then used as the selection
                // arguments, so its length must equal the id count.
                String list[] = new String[balanceIDs.size()];

                String sqlID = "id in " + buildPlaceholders(balanceIDs, list, 0);
                Cursor rCur = msCR.query(MTradeContentProvider.H, new String[]{"id", "descr", "saldo", "saldo_past"}, sqlID, list, "descr");
                while (rCur.moveToNext()) {
                    Balance balance = new Balance(rCur.getString(1), rCur.getDouble(2), rCur.getDouble(3));
                    // Keyed by id. Ids with no row are simply absent from the map, and the descr
                    // sort has no effect on a HashMap.
                    balances.put(rCur.getString(0), balance);
                }
                rCur.close();
            }
            return balances;
        }
    }


    /**
     * *********************** Функции импорта принятых сообщений  ******************************
     */

    static boolean importMessages(ContentResolver msCR, MyDatabase mb, String text, boolean isUpdate) {
        String value;
        // -109 means "before the first @@@". Only in this state are empty lines skipped; after it
        // every line, empty or not, is taken as a field. A non-empty header line here moves the
        // counter to -108, and the next line must then parse as an integer or
        // NumberFormatException leaves the method.
        int currentParam = -109;
        MyDatabase.MessageRecord aMessage = new MyDatabase.MessageRecord();

        // A full import empties the table first; an update keeps existing rows and applies changes
        // on top.
        if (!isUpdate) {
            msCR.delete(MTradeContentProvider.X, null, null);
        }

        // A trailing "\r" is removed from each line below, so "\n" and "\r\n" endings parse the
        // same.
        String[] lines = text.split("\n");

        for (String line : lines) {

            value = line.replace("\r", "");

            if (
                    !(value.isEmpty()) || (currentParam != -109)) {
                // "@@@" both closes the previous record and opens a new one. The previous record
                // is written only if all eight fields (counter 0..7) were read, so a partial
                // record is dropped. Lines after the eighth field are ignored until the next
                // marker.
                if ((value.equals("@@@"))) {
                    if (currentParam >= 8) {
                        // In update mode bit 16 of the stored row is carried over when the
                        // incoming flags have neither bit 4 nor bit 16, the stored flags have 16
                        // but not 4, and the versions match. Example: incoming 0, stored 16, same
                        // ver gives 16; stored 20 leaves it 0.
                        if (isUpdate) {
                            Cursor tCur = msCR.query(MTradeContentProvider.X, new String[]{"ver", "acknowledged"}, "uid=?", new String[]{aMessage.c.toString()}, null);
                            if (tCur != null) {
                                if (tCur.moveToNext()) {
                                    int colAcknowledged = tCur.getColumnIndex("acknowledged");
                                    int colVer = tCur.getColumnIndex("ver");

                                    int acknowledged = tCur.getInt(colAcknowledged);
                                    int ver = tCur.getInt(colVer);

                                    if (
                                            !((aMessage.i & 4) != 0) &&
                                                    !((aMessage.i & 16) != 0) &&
                                                    !((acknowledged & 4) != 0) &&
                                                    ((acknowledged & 16) != 0) &&
                                                    aMessage.j == ver)
                                        aMessage.i |= 16;
                                }
                            }
                        }

                        // Bit 1 in the flags makes the record a delete by uid instead of an
                        // insert.
                        if ((aMessage.i & 1) != 0) {
                            msCR.delete(MTradeContentProvider.X, "uid=?", new String[]{aMessage.c.toString()});
                        } else {
                            ContentValues cv = new ContentValues();
                            cv.put("uid", aMessage.c.toString());
                            cv.put("sender_id", aMessage.d.toString());
                            cv.put("receiver_id", aMessage.e.toString());
                            cv.put("text", aMessage.f);
                            cv.put("fname", aMessage.g);
                            cv.put("datetime", aMessage.h);
                            cv.put("acknowledged", aMessage.i);
                            cv.put("ver", aMessage.j);

                            msCR.insert(MTradeContentProvider.X, cv);
                        }
                    }
                    currentParam = 0;
                } else if ((isUpdate) && (value.length() > 4) && ((value.substring(0, 4)).equals("@@@#"))) {
                    msCR.delete(MTradeContentProvider.X, "uid=?", new String[]{value.substring(4)});

                    currentParam = 0;
                } else {
                    switch (currentParam) {
                        case -108:
                            Integer.parseInt(value);
                            break;
                        case 0:
                            // Braces around the uid are removed, so both "{...}" and bare forms
                            // are accepted.
                            aMessage.c = UUID.fromString(value.replace("{", "").replace("}", ""));
                            break;
                        case 1:
                            aMessage.i = Integer.parseInt(value);
                            break;
                        case 2:
                            aMessage.d = new MyDatabase.MyID(value);
                            break;
                        case 3:
                            aMessage.e = new MyDatabase.MyID(value);
                            break;
                        case 4:
                            aMessage.f = new String(value);
                            break;
                        case 5:
                            aMessage.g = new String(value);
                            break;
                        case 6:
                            aMessage.h = new String(value);
                            break;
                        case 7:
                            aMessage.j = Integer.parseInt(value);
                            break;
                    }

                    currentParam++;
                }
            }
        }

        // The last record needs no closing "@@@"; it is written here under the same rules as
        // inside the loop.
        if (currentParam >= 8) {
            if (isUpdate) {
                Cursor tCur = msCR.query(MTradeContentProvider.X, new String[]{"ver", "acknowledged"}, "uid=?", new String[]{aMessage.c.toString()}, null);
                if (tCur != null) {
                    if (tCur.moveToNext()) {
                        int colAcknowledged = tCur.getColumnIndex("acknowledged");
                        int colVer = tCur.getColumnIndex("ver");

                        int acknowledged = tCur.getInt(colAcknowledged);
                        int ver = tCur.getInt(colVer);

                        if (
                                !((aMessage.i & 4) != 0) &&
                                        !((aMessage.i & 16) != 0) &&
                                        !((acknowledged & 4) != 0) &&
                                        ((acknowledged & 16) != 0) &&
                                        aMessage.j == ver)
                            aMessage.i |= 16;
                    }
                }
            }

            if ((aMessage.i & 1) != 0) {
                msCR.delete(MTradeContentProvider.X, "uid=?", new String[]{aMessage.c.toString()});
            } else {
                ContentValues cv = new ContentValues();
                cv.put("uid", aMessage.c.toString());
                cv.put("sender_id", aMessage.d.toString());
                cv.put("receiver_id", aMessage.e.toString());
                cv.put("text", aMessage.f);
                cv.put("fname", aMessage.g);
                cv.put("datetime", aMessage.h);
                cv.put("acknowledged", aMessage.i);
                cv.put("ver", aMessage.j);

                msCR.insert(MTradeContentProvider.X, cv);
            }
        }


        // Always true; malformed lines show up as exceptions, never as a false result.
        return true;
    }

    /********************************************* общие функции *******************************
     */

    /*
    загружает платеж наличнами
     */
    static boolean loadCashPayment(ContentResolver msCR, MyDatabase.CashPaymentRecord cashPgR, long ID) {
        // ID 0 is rejected without a query. False is also returned when no row matches.
        if (ID == 0) return false;

        Cursor rCur = msCR.query(
                MTradeContentProvider.l
                , null
                , "cash_payments._id=?"
                , new String[]{Long.toString(ID)}
                , "datedoc desc");
        if (rCur != null) {
            int colUID = rCur.getColumnIndex("uid");
            int colVersion = rCur.getColumnIndex("version");
            int colVersion_ack = rCur.getColumnIndex("version_ack");
            int colVersionPDA = rCur.getColumnIndex("versionPDA");
            int colVersionPDA_ack = rCur.getColumnIndex("versionPDA_ack");
            int colID = rCur.getColumnIndex("id");
            int colNumDoc = rCur.getColumnIndex("numdoc");
            int colDateDoc = rCur.getColumnIndex("datedoc");
            int colClient_ID = rCur.getColumnIndex("client_id");
            int colAgreement_ID = rCur.getColumnIndex("agreement_id");
            int colDocComment = rCur.getColumnIndex("comment");
            int colClosingType = rCur.getColumnIndex("comment_closing");
            int colCurator_ID = rCur.getColumnIndex("curator_id");
            int colManagerID = rCur.getColumnIndex("manager_descr");
            int colOrgID = rCur.getColumnIndex("organization_descr");
            int colSummDoc = rCur.getColumnIndex("sum_doc");
            int colPaymentState = rCur.getColumnIndex("state");
            int colVicariousPowerID = rCur.getColumnIndex("vicarious_power_id");
            int colVicariousPowerDescr = rCur.getColumnIndex("vicarious_power_descr");
            int colAgreementDateCoord = rCur.getColumnIndex("datecoord");
            int colLatitude = rCur.getColumnIndex("latitude");
            int colLongitude = rCur.getColumnIndex("longitude");
            int colDateCreation = rCur.getColumnIndex("datecreation");
            int colGpsState = rCur.getColumnIndex("gpsstate");
            int colGpsType = rCur.getColumnIndex("gpstype");
            int colGpsAccuracy = rCur.getColumnIndex("gpsaccuracy");
            int colAcceptCoord = rCur.getColumnIndex("accept_coord");
            int colDistrPointID = rCur.getColumnIndex("distr_point_id");

            // Only the first row is read.
            if (rCur.moveToNext()) {
                cashPgR.c = UUID.fromString(rCur.getString(colUID));
                cashPgR.d = rCur.getInt(colVersion);
                cashPgR.e = rCur.getInt(colVersion_ack);
                cashPgR.f = rCur.getInt(colVersionPDA);
                cashPgR.g = rCur.getInt(colVersionPDA_ack);
                cashPgR.h = new MyDatabase.MyID(rCur.getString(colID));
                cashPgR.i = new String(rCur.getString(colNumDoc));
                cashPgR.j = new String(rCur.getString(colDateDoc));
                cashPgR.k = new MyDatabase.MyID(rCur.getString(colClient_ID));
                cashPgR.l = new MyDatabase.MyID(rCur.getString(colAgreement_ID));
                cashPgR.n = new String(rCur.getString(colDocComment));
                cashPgR.o = new String(rCur.getString(colClosingType));
                cashPgR.q = new MyDatabase.MyID(rCur.getString(colCurator_ID));

                cashPgR.J = rCur.getString(colManagerID);
                cashPgR.I = e0.a(rCur.getString(colOrgID), "");
                cashPgR.t = rCur.getDouble(colSummDoc);
                cashPgR.p = E_PAYMENT_STATE.h(rCur.getInt(colPaymentState));
                cashPgR.r = new MyDatabase.MyID(rCur.getString(colVicariousPowerID));
                cashPgR.s = rCur.getString(colVicariousPowerDescr);

                cashPgR.v = new String(rCur.getString(colAgreementDateCoord));
                cashPgR.w = rCur.getDouble(colLatitude);
                cashPgR.x = rCur.getDouble(colLongitude);
                cashPgR.u = rCur.getString(colDateCreation);
                cashPgR.y = rCur.getInt(colGpsState);
                cashPgR.z = rCur.getInt(colGpsType);
                cashPgR.A = rCur.getDouble(colGpsAccuracy);
                cashPgR.B = rCur.getInt(colAcceptCoord);

                cashPgR.m = new MyDatabase.MyID(rCur.getString(colDistrPointID));

                rCur.close();
                return true;
            }
        }
        return false;
    }

    /*
    возвращает _id последней по дате документа записи с данным uid, не являющейся резервной копией редактирования
    */
    public static long findEditableId(ContentResolver msCR, String UID) {
        // Rows marked editing_backup are skipped, so the result is the newest non-backup row for
        // the uid; -1 when there is none.
        Cursor rCur = msCR.query(
                MTradeContentProvider.k
                , new String[]{"_id"}
                , "uid=? and editing_backup=0"
                , new String[]{UID}
                , "datedoc desc");
        long ID = (rCur.moveToNext()) ? rCur.getLong(0) : -1;
        rCur.close();
        return ID;
    }

    static void noOp(ContentResolver msCR) {
    }


    /**
     * режимы разбора
     */
    static public enum ParseMode
    {
        E_MODE_INIT, E_MODE_UNKNOWN, E_MODE_NODE, E_MODE_MESSAGES, E_MODE_MESSAGE, E_MODE_MESSAGE_TEXT, E_MODE_MESSAGE_REPORT,
        E_MODE_AGENTS, E_MODE_AGENT_RECORD, E_MODE_AGENT_TO_DELETE,
        E_MODE_AGREEMENTS, E_MODE_AGREEMENT_RECORD, E_MODE_AGREEMENT_TO_DELETE,
        E_MODE_CLIENTS, E_MODE_CLIENT_RECORD, E_MODE_CLIENT_TO_DELETE,
        E_MODE_CURATORS, E_MODE_CURATOR_RECORD, E_MODE_CURATOR_TO_DELETE,
        E_MODE_DEBTS, E_MODE_DEBT_RECORD, E_MODE_DEBT_TO_DELETE, E_MODE_DEBTS_EXT, E_MODE_DEBT_EXT_RECORD, E_MODE_DEBT_EXT_TO_DELETE,
        E_MODE_EQUIPMENT, E_MODE_EQUIPMENT_RECORD, E_MODE_EQUIPMENT_TO_DELETE,
        E_MODE_EQUIPMENT_RESTS, E_MODE_EQUIPMENT_REST_RECORD, E_MODE_EQUIPMENT_REST_TO_DELETE,
        E_MODE_NOMENCLATURE, E_MODE_NOMENCLATURE_RECORD, E_MODE_NOMENCLATURE_TO_DELETE,
        E_MODE_ORDERS_M, E_MODE_ORDERS_M_RECORD, E_MODE_ORDERS_M_LINE,
        E_MODE_ORGANIZATIONS, E_MODE_ORGANIZATION_RECORD, E_MODE_ORGANIZATION_TO_DELETE,
        E_MODE_PRICES, E_MODE_PRICE_RECORD, E_MODE_PRICE_TO_DELETE,
        E_MODE_PRICES_AGREEMENTS30, E_MODE_PRICES_AGREEMENTS30_RECORD, E_MODE_PRICES_AGREEMENTS30_TO_DELETE,
        E_MODE_PRICE_TYPES, E_MODE_PRICE_TYPE_RECORD, E_MODE_PRICE_TYPE_TO_DELETE,
        E_MODE_RESTS, E_MODE_REST_RECORD, E_MODE_REST_TO_DELETE,
        E_MODE_ROUTE_DATES, E_MODE_ROUTE_DATE_RECORD, E_MODE_ROUTE_DATE_TO_DELETE,
        E_MODE_ROUTES, E_MODE_ROUTE_RECORD, E_MODE_ROUTE_LINE, E_MODE_ROUTE_TO_DELETE,
        E_MODE_STOCKS, E_MODE_STOCK_RECORD, E_MODE_STOCK_TO_DELETE,
        E_MODE_SUM_SHIPPING_NOTIFICATIONS_M, E_MODE_SUM_SHIPPING_NOTIFICATIONS_M_RECORD,
        E_MODE_DISTR_POINTS, E_MODE_DISTR_POINT_RECORD, E_MODE_DISTR_POINT_TO_DELETE,

        E_MODE_DISTRIBS_CONTRACTS, E_MODE_DISTRIBS_CONTRACT_RECORD, E_MODE_DISTRIBS_CONTRACT_TO_DELETE,

        E_MODE_VICARIOUS_POWER, E_MODE_VICARIOUS_POWER_RECORD, E_MODE_VICARIOUS_POWER_TO_DELETE,
        E_MODE_PAYMENTS_M, E_MODE_PAYMENTS_M_RECORD,
        E_MODE_REFUNDS_M, E_MODE_REFUNDS_M_RECORD, E_MODE_REFUNDS_M_LINE,
        E_MODE_DISTRIBS_M, E_MODE_DISTRIBS_M_RECORD,
        E_MODE_VISIT_M, E_MODE_VISIT_M_RECORD, E_MODE_VISIT_M_LINE,
        E_MODE_GPS_M, E_MODE_GPS_M_RECORD,
        E_MODE_SALES_HISTORY_HEADERS, E_MODE_SALES_HISTORY_HEADERS_RECORD

    }

    /**
     * отпарсенный результат
     */
    static public class LoadResult {
        boolean success;
        String message;
        ParseMode mode;
        ArrayList<UUID> uids;
        int count;


        /**
         * Every constructor leaves uids null and count 0.
         */
        LoadResult(boolean the_success, ParseMode the_mode, String the_message) {
            success = the_success;
            message = the_message;
            mode = the_mode;
            uids = null;
            count = 0;
        }

        /**
         * message becomes "" rather than null.
         */
        LoadResult(boolean the_success, ParseMode the_mode) {
            success = the_success;
            message = "";
            mode = the_mode;
            uids = null;
            count = 0;
        }

        /**
         * mode stays null here.
         */
        LoadResult(boolean the_success) {
            success = the_success;
            message = "";
            mode = null;
            uids = null;
            count = 0;
        }


    }


}
