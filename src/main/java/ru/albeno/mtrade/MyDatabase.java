/*
 * Holds the data model that the exchange with the server works on. loadVersions fills the public
 * version fields from the versions table through the content provider. Other code then reads and
 * assigns those fields and the uid maps directly, because they are plain public members of one
 * instance. The static methods turn states and price types into fixed texts and codes. The nested
 * records are mutable holders whose ids are MyID values: MyID treats several spellings as empty,
 * while its equality compares the raw string.
 */
package ru.albeno.mtrade;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The versions of the loaded reference data, the document versions waiting to be sent back, and
 * the records the exchange reads and writes.
 */
public class MyDatabase {

    // Versions of the reference data. Each importer writes its value to the versions table under
    // the param name given in loadVersions, which reads them back when the app starts.
    public int nomenclatureVersion;
    public int clientsVersion;
    public int clientsPriceVersion;
    public int agentsVersion;
    public int curatorsVersion;
    public int curatorsPriceVersion;
    public int restsVersion;
    public int saldoVersion;
    public int saldoExtendedVersion;
    public int priceTypesVersion;
    public int pricesVersion;
    public int agreementsVersion;
    public int agreements30Version;
    public int pricesAgreements30Version;
    public int organizationsVersion;
    public int stocksVersion;
    public int distrPointsVersion;
    public int distribsContractsVersion;
    public int equipmentVersion;
    public int equipmentRestsVersion;
    public int routesVersion;
    public int routesDatesVersion;
    public int simpleDiscountsVersion;
    public int vicariousPowerVersion;

    // Reported to the server but written to no versions row.
    public int salesLoadedVersion;
    public int placesVersion;
    public int occupiedPlacesVersion;
    public int gpsVersion;
    public int sentCount;

    // uid -> version of documents the server sent that are not on the device; the writers send
    // them back as empty documents.
    public Map<UUID, Integer> orderVersions = new HashMap<>();
    /**
     * Every map here is a HashMap keyed by uid. A second put for the same uid replaces the earlier
     * version, so each uid holds at most one pending entry. The maps start empty with each
     * instance.
     */
    public Map<UUID, Integer> cashPaymentVersions = new HashMap<>();
    public Map<UUID, Integer> refundVersions = new HashMap<>();
    public Map<UUID, Integer> distribsVersions = new HashMap<>();
    // Visits (real routes): uid -> 0.
    public Map<UUID, Integer> missingRealRoutes = new HashMap<>();

    // uid -> version of the movements loaded last (also kept in the movements versions table).
    public Map<UUID, Integer> movementsVersions = new HashMap<>();

    // order uid -> shipped sum the server reported.
    public Map<UUID, Double> sumShippingNotifications = new HashMap<>();

    /**
     * Reads the versions the importers stored (rows param, ver) into the version fields. Params
     * this class does not know are skipped; a later row for the same param wins.
     */
    public void loadVersions(ContentResolver resolver) {
        // The query passes no selection and no sort order, so it returns every row. Which of two
        // rows for the same param comes last, and so wins, is up to the provider.
        Cursor cursor = resolver.query(MTradeContentProvider.VERSIONS_CONTENT_URI, new String[]{"param", "ver"}, null, null, null);
        // With no cursor, every field keeps its current value, which is 0 on a new instance.
        if (cursor == null) {
            return;
        }
        // Fields are not reset before the loop. A param that has no row keeps whatever value its
        // field already held.
        while (cursor.moveToNext()) {
            String param = cursor.getString(0);
            // A switch on a null String throws NullPointerException, so rows without a param are
            // skipped before the switch.
            if (param == null) {
                continue;
            }
            int ver = cursor.getInt(1);
            // The String switch matches exact, case-sensitive text. For example, a row ("CLIENTS",
            // 12) sets clientsVersion to 12, while ("Clients", 12) falls to default and changes
            // nothing.
            switch (param) {
                case "NOMENCLATURE": nomenclatureVersion = ver; break;
                case "CLIENTS": clientsVersion = ver; break;
                case "CLIENTS_PRICE": clientsPriceVersion = ver; break;
                case "AGENTS": agentsVersion = ver; break;
                case "CURATORS": curatorsVersion = ver; break;
                case "CURATORS_PRICE": curatorsPriceVersion = ver; break;
                case "RESTS": restsVersion = ver; break;
                case "SALDO": saldoVersion = ver; break;
                case "SALDO_EXT": saldoExtendedVersion = ver; break;
                case "PRICETYPES": priceTypesVersion = ver; break;
                case "PRICES": pricesVersion = ver; break;
                case "AGREEMENTS": agreementsVersion = ver; break;
                case "AGREEMENTS30": agreements30Version = ver; break;
                case "PRICES_AGREEMENTS30": pricesAgreements30Version = ver; break;
                case "ORGANIZATIONS": organizationsVersion = ver; break;
                case "STOCKS": stocksVersion = ver; break;
                case "D_POINTS": distrPointsVersion = ver; break;
                case "DISTRIBS_CONTRACTS": distribsContractsVersion = ver; break;
                case "EQUIPMENT": equipmentVersion = ver; break;
                case "EQUIPMENT_RESTS": equipmentRestsVersion = ver; break;
                case "ROUTES": routesVersion = ver; break;
                case "ROUTES_DATES": routesDatesVersion = ver; break;
                case "SIMPLE_DISCOUNTS": simpleDiscountsVersion = ver; break;
                case "VICARIOUS_POWER": vicariousPowerVersion = ver; break;
                default: break;
            }
        }
        // The cursor is closed only after the loop has read every row.
        cursor.close();
    }

    // ---- state texts ----
    // The importers compare the state text the server sends with these, so they do not depend on
    // the context or the locale; context may be null.

    public static String getOrderStateDescription(E_ORDER_STATE state, Context context) {
        // A null state gives the empty string, not the unknown text. A caller can therefore tell a
        // missing state from an unlisted one.
        if (state == null) {
            return "";
        }
        // Within this method each text is different, so a text leads back to exactly one state.
        // Any constant not listed here gets the unknown text.
        switch (state) {
            case E_ORDER_STATE_CREATED: return "Создан";
            case E_ORDER_STATE_LOADED: return "Загружен";
            case E_ORDER_STATE_ACKNOWLEDGED: return "Принят";
            case E_ORDER_STATE_COMPLETED: return "Выполнен";
            case E_ORDER_STATE_QUERY_CANCEL: return "Запрос отмены";
            case E_ORDER_STATE_CANCELED: return "Отменен";
            case E_ORDER_STATE_WAITING_AGREEMENT: return "Ожидает согласования";
            case E_ORDER_STATE_BACKUP_NOT_SAVED: return "Не сохранен";
            default: return "Неизвестно";
        }
    }

    /**
     * For each state of the same name, this gives the same text as getOrderStateDescription. An
     * order and a refund in matching states therefore show identical text.
     */
    public static String refundStateToString(E_REFUND_STATE state, Context context) {
        if (state == null) {
            return "";
        }
        switch (state) {
            case E_REFUND_STATE_CREATED: return "Создан";
            case E_REFUND_STATE_LOADED: return "Загружен";
            case E_REFUND_STATE_ACKNOWLEDGED: return "Принят";
            case E_REFUND_STATE_COMPLETED: return "Выполнен";
            case E_REFUND_STATE_QUERY_CANCEL: return "Запрос отмены";
            case E_REFUND_STATE_CANCELED: return "Отменен";
            case E_REFUND_STATE_WAITING_AGREEMENT: return "Ожидает согласования";
            case E_REFUND_STATE_BACKUP_NOT_SAVED: return "Не сохранен";
            default: return "Неизвестно";
        }
    }

    /**
     * Only six states are listed. Any other constant of E_PAYMENT_STATE gets the unknown text.
     */
    public static String getPaymentStateString(E_PAYMENT_STATE state, Context context) {
        if (state == null) {
            return "";
        }
        switch (state) {
            case E_PAYMENT_STATE_CREATED: return "Создан";
            case E_PAYMENT_STATE_LOADED: return "Загружен";
            case E_PAYMENT_STATE_ACKNOWLEDGED: return "Принят";
            case E_PAYMENT_STATE_COMPLETED: return "Выполнен";
            case E_PAYMENT_STATE_QUERY_CANCEL: return "Запрос отмены";
            case E_PAYMENT_STATE_CANCELED: return "Отменен";
            default: return "Неизвестно";
        }
    }

    /**
     * Same six-state mapping as getPaymentStateString. Other constants get the unknown text.
     */
    public static String getDistribsStateString(E_DISTRIBS_STATE state, Context context) {
        if (state == null) {
            return "";
        }
        switch (state) {
            case E_DISTRIBS_STATE_CREATED: return "Создан";
            case E_DISTRIBS_STATE_LOADED: return "Загружен";
            case E_DISTRIBS_STATE_ACKNOWLEDGED: return "Принят";
            case E_DISTRIBS_STATE_COMPLETED: return "Выполнен";
            case E_DISTRIBS_STATE_QUERY_CANCEL: return "Запрос отмены";
            case E_DISTRIBS_STATE_CANCELED: return "Отменен";
            default: return "Неизвестно";
        }
    }

    /**
     * The price type as the client text package writes it: its code as a decimal number, the
     * same value the clients table stores.
     */
    public static String getPriceTypeCode(E_PRICE_TYPE priceType) {
        // priceType must not be null, or getCode throws NullPointerException. For example, a type
        // whose code is 2 gives "2", with no padding or sign.
        return String.valueOf(priceType.getCode());
    }

    // ---- records ----

    /**
     * An id as the server sends it: a 36-character GUID or a 9-character code. The empty id is
     * the fixed root id "     0   "; null, blank, "0" and the zero GUID count as empty as well.
     */
    public static class MyID {
        /**
         * The id a no-argument MyID starts with. isEmpty trims it to "0", so it counts as empty.
         */
        public static final String EMPTY = "     0   ";
        /**
         * Compared after trimming, so surrounding spaces do not stop a zero GUID from counting as
         * empty.
         */
        private static final String ZERO_GUID = "00000000-0000-0000-0000-000000000000";

        /**
         * Public and mutable, so callers may assign null directly. isEmpty, equals, hashCode and
         * toStringOrDefault all accept a null value.
         */
        public String value;

        public MyID() {
            value = EMPTY;
        }

        /**
         * A null argument is stored as "", which is empty but not equal to new MyID(), whose value
         * is EMPTY.
         */
        public MyID(String value) {
            this.value = value == null ? "" : value;
        }

        /**
         * Trims first, then tests the three empty forms. For example, "   0  " trims to "0" and is
         * empty, while "000000001" is not.
         */
        public boolean isEmpty() {
            String s = value == null ? "" : value.trim();
            return s.isEmpty() || s.equals("0") || s.equals(ZERO_GUID);
        }

        /**
         * The id, or dflt when the id is empty.
         */
        public String toStringOrDefault(String dflt) {
            // Example: new MyID("0").toStringOrDefault("-") gives "-", and new
            // MyID("ABC").toStringOrDefault("-") gives "ABC" unchanged, without trimming.
            return isEmpty() ? dflt : value;
        }

        @Override
        public boolean equals(Object o) {
            // Equality compares the raw string with no trimming. "", "0" and EMPTY are all empty
            // but unequal to one another, and two GUIDs that differ only in letter case are
            // unequal. Use isEmpty to test for emptiness.
            if (this == o) {
                return true;
            }
            if (!(o instanceof MyID)) {
                return false;
            }
            MyID other = (MyID) o;
            return value == null ? other.value == null : value.equals(other.value);
        }

        @Override
        public int hashCode() {
            // Hashes the same raw value that equals compares, so equal ids always have equal
            // hashes and MyID works as a HashMap key.
            return value == null ? 0 : value.hashCode();
        }

        @Override
        public String toString() {
            // Returns the raw value untrimmed. This can be EMPTY with its spaces, "" or null.
            return value;
        }
    }

    /**
     * A mutable record for one nomenclature row. Its fields have no initializers; all defaults
     * come from reset.
     */
    public static class NomenclatureRecord {
        public MyID id;
        public int isFolder;
        public MyID parentId;
        public String code;
        public String descr;
        public String descrFull;
        public String quant1;
        public String quant2;
        public MyID edizm1Id;
        public MyID edizm2Id;
        public double quantK1;
        public double quantK2;
        public double optPrice;
        public double mOptPrice;
        public double roznPrice;
        public double incomPrice;
        public int isInPrice;
        public int flagWithoutDiscont;
        public double weightK1;
        public double weightK2;
        public double minQuantity;
        public double multiplicity;
        public double requiredSales;
        public int flags;
        public int orderForSorting;
        public int groupOfAnalogs;
        public int nomenclatureColor;

        /**
         * Calling reset here gives a new record and a reset record the same starting state.
         */
        public NomenclatureRecord() {
            reset();
        }

        /**
         * Assigns fresh MyID objects instead of clearing the old ones. A MyID handed out before
         * the reset keeps its value, so one record can be reused for each row read.
         */
        public void reset() {
            id = new MyID();
            isFolder = 0;
            parentId = new MyID();
            code = "";
            descr = "";
            descrFull = "";
            quant1 = "";
            quant2 = "";
            edizm1Id = new MyID();
            edizm2Id = new MyID();
            quantK1 = 0;
            quantK2 = 0;
            optPrice = 0;
            mOptPrice = 0;
            roznPrice = 0;
            incomPrice = 0;
            isInPrice = 0;
            flagWithoutDiscont = 0;
            weightK1 = 0;
            weightK2 = 0;
            minQuantity = 0;
            multiplicity = 0;
            requiredSales = 0;
            flags = 0;
            orderForSorting = 0;
            groupOfAnalogs = 0;
            nomenclatureColor = 0;
        }
    }

    /**
     * A mutable order document with its lines and places. It has two version pairs, version with
     * version_ack and versionPDA with versionPDA_ack, each held as separate ints.
     */
    public static class OrderRecord {
        /**
         * Every construction draws a fresh random uid. Any code that fills the record from stored
         * data has to assign uid itself.
         */
        public UUID uid = UUID.randomUUID();
        public int version;
        public int version_ack;
        public int versionPDA;
        public int versionPDA_ack;
        /**
         * Every MyID field in the records starts as a new EMPTY id, never null. isEmpty and
         * toStringOrDefault can therefore be called on a record nobody has filled.
         */
        public MyID id = new MyID();
        public String numdoc = "";
        public String datedoc = "";
        public MyID client_id = new MyID();
        public MyID agreement30_id = new MyID();
        public MyID agreement_id = new MyID();
        public MyID distr_point_id = new MyID();
        public String comment = "";
        public String comment_closing = "";
        public String comment_payment = "";
        public int closed_not_full;
        public E_ORDER_STATE state = E_ORDER_STATE.E_ORDER_STATE_CREATED;
        public MyID curator_id = new MyID();
        public E_BW bw = E_BW.E_BW_UPR;
        public E_TRADE_TYPE trade_type = E_TRADE_TYPE.E_TRADE_TYPE_NAL;
        public String datecoord = "";
        public double latitude;
        public double longitude;
        public String datecreation = "";
        public int gpsstate;
        public int gpstype;
        public double gpsaccuracy;
        public int accept_coord;
        public int dont_need_send;
        public MyID price_type_id = new MyID();
        public MyID stock_id = new MyID();
        public double sumDoc;
        public double sumShipping;
        public double weightDoc;
        public int shipping_type;
        public int shipping_time;
        /**
         * These two texts are the window a new order starts with. No other field defaults to
         * non-empty text.
         */
        public String shipping_begin_time = "0000";
        public String shipping_end_time = "2359";
        public String shipping_date = "";
        public MyID simple_discount_id = new MyID();
        public int create_client;
        public String create_client_surname = "";
        public String create_client_firstname = "";
        public String create_client_lastname = "";
        public String stuff_places = "";
        public double stuff_discount_procent;
        public int card_num;
        public double pay_credit;
        public int quant_mw;
        public String manager_comment = "";
        public String theme_comment = "";
        public String phone_num = "";
        public int old_id;
        /**
         * GetOrderSum reads the total of each line from this list. It never recomputes a total
         * from price and quantity.
         */
        public ArrayList<OrderLine> lines = new ArrayList<>();
        public ArrayList<OrderPlace> places = new ArrayList<>();

        /**
         * The sum of the line totals. If line is null, sums all lines. If one is true, sums every
         * line except line. If one is false, sums only line.
         */
        public double GetOrderSum(OrderLine line, boolean one) {
            // Example with line totals 10, 20 and 30, where line is the second line: one=true
            // gives 40, one=false gives 20, and line=null gives 60.
            double sum = 0;
            for (OrderLine l : lines) {
                // line is matched by reference, not by value. An equal copy made with clone is
                // therefore never the line passed in.
                if (line != null && (((line == l) && one) || ((line != l) && !one))) continue;
                sum += l.total;
            }
            return sum;
        }
    }

    /**
     * One line of an order. Its clone gives an independent copy of the numbers and strings.
     */
    public static class OrderLine implements Cloneable {
        public MyID nomenclatureId = new MyID();
        public double quantityRequested;
        public double quantity;
        // The quantity before an update from the server, while the lines are matched.
        public double previousQuantity;
        public double price;
        public double total;
        public double discount;
        public double coefficient;
        public String ed = "";
        public String nomenclDescr = "";
        public int flags;
        // Weight of one base unit of the goods (nomenclature weight_k_1).
        public double weight;
        public String shippingTime = "";
        public String commentInLine = "";
        public int lineno;

        @Override
        public OrderLine clone() {
            try {
                // Object.clone copies fields shallowly, so the clone shares nomenclatureId with
                // the original. Changing nomenclatureId.value on one changes both, while assigning
                // a new MyID changes only one.
                return (OrderLine) super.clone();
            } catch (CloneNotSupportedException e) {
                // Cannot happen, because the class implements Cloneable.
                throw new AssertionError(e);
            }
        }
    }

    public static class OrderPlace {
        public MyID placeId = new MyID();
        public String descr = "";
    }

    /**
     * A refund document. Like OrderRecord it keeps two version pairs, but it has no sum field and
     * no method that totals its lines.
     */
    public static class RefundRecord {
        public UUID uid = UUID.randomUUID();
        public int version;
        public int version_ack;
        public int versionPDA;
        public int versionPDA_ack;
        public MyID id = new MyID();
        public String numdoc = "";
        public String datedoc = "";
        public MyID client_id = new MyID();
        public MyID agreement_id = new MyID();
        public MyID distr_point_id = new MyID();
        public String comment = "";
        public String comment_closing = "";
        public int closed_not_full;
        public MyID curator_id = new MyID();
        public String datecoord = "";
        public double latitude;
        public double longitude;
        public String datecreation = "";
        public int gpsstate;
        public double gpsaccuracy;
        public int accept_coord;
        public int dont_need_send;
        public MyID stock_id = new MyID();
        public double weightDoc;
        public E_TRADE_TYPE trade_type = E_TRADE_TYPE.E_TRADE_TYPE_NAL;
        public E_BW bw = E_BW.E_BW_UPR;
        public E_REFUND_STATE state = E_REFUND_STATE.E_REFUND_STATE_CREATED;
        public int shippingType;
        public ArrayList<RefundLineRecord> lines = new ArrayList<>();
    }

    /**
     * One line of a refund. clone is shallow, so nomenclatureId is shared between the copy and the
     * original.
     */
    public static class RefundLineRecord implements Cloneable {
        public MyID nomenclatureId = new MyID();
        public double quantityRequested;
        public double quantity;
        // The quantity before an update from the server, while the lines are matched.
        public double previousQuantity;
        public double coefficient;
        public String ed = "";
        public String nomenclDescr = "";
        public int flags;
        // Weight of one base unit of the goods (nomenclature weight_k_1).
        public double weight;
        public String commentInLine = "";
        // Copied between lines by the refund importers; no column holds them.
        public double price;
        public double total;
        public String comment = "";
        public String reason = "";

        @Override
        public RefundLineRecord clone() {
            try {
                // Shallow copy, as in OrderLine. The strings are immutable, so sharing them is
                // harmless.
                return (RefundLineRecord) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A cash payment document. Its version pairs are named versionAck and versionPDAAck, where
     * orders and refunds use version_ack and versionPDA_ack. Code that handles several document
     * types must use each record's own names.
     */
    public static class CashPaymentRecord {
        public UUID uid = UUID.randomUUID();
        public int version;
        public int versionAck;
        public int versionPDA;
        public int versionPDAAck;
        public MyID id = new MyID();
        public String numdoc = "";
        public String datedoc = "";
        public E_PAYMENT_STATE state = E_PAYMENT_STATE.E_PAYMENT_STATE_CREATED;
        public String comment = "";
        public String commentClosing = "";
        public MyID clientId = new MyID();
        public MyID agreementId = new MyID();
        // Column curator_id; the exchange calls it manager_id.
        public MyID managerId = new MyID();
        public MyID distrPointId = new MyID();
        public double sumDoc;
        // Columns manager_descr and organization_descr.
        public String stuffManagerName = "";
        public String stuffOrganizationName = "";
        public MyID vicariousPowerId = new MyID();
        public String vicariousPowerDescr = "";
        public String datecoord = "";
        public double latitude;
        public double longitude;
        public String datecreation = "";
        public int gpsstate;
        public int gpstype;
        public double gpsaccuracy;
        public int accept_coord;
    }

    /**
     * A distribs document with contract lines. Its version fields follow the camel-case naming of
     * CashPaymentRecord.
     */
    public static class DistribsRecord {
        public UUID uid = UUID.randomUUID();
        public int version;
        public int versionAck;
        public int versionPDA;
        public int versionPDAAck;
        public MyID id = new MyID();
        public String numdoc = "";
        public String datedoc = "";
        public MyID clientId = new MyID();
        public MyID distrPointId = new MyID();
        public MyID curatorId = new MyID();
        public String comment = "";
        public E_DISTRIBS_STATE state = E_DISTRIBS_STATE.E_DISTRIBS_STATE_CREATED;
        public String datecoord = "";
        public double latitude;
        public double longitude;
        public int gpsstate;
        public int gpstype;
        public double gpsaccuracy;
        public int accept_coord;
        public ArrayList<DistribsLineRecord> lines = new ArrayList<>();
    }

    /**
     * One contract line of a distribs document.
     */
    public static class DistribsLineRecord implements Cloneable {
        public MyID contractId = new MyID();
        public String contractDescr = "";
        public double quantity;

        @Override
        public DistribsLineRecord clone() {
            try {
                // Shallow copy, so the clone and the original share one contractId object.
                return (DistribsLineRecord) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A message with its sender, receiver, the client and nomenclature it refers to, and a range
     * of two dates.
     */
    public static class MessageRecord {
        public UUID uid = UUID.randomUUID();
        public MyID senderId = new MyID();
        public MyID receiverId = new MyID();
        public String text = "";
        public String report = "";
        public String fname = "";
        public String datetime = "";
        // Flag bits: 1 delete, 4 and 16 acknowledgement marks.
        public int acknowledged;
        public int ver;
        public int typeIdx;
        public MyID clientId = new MyID();
        public MyID nomenclatureId = new MyID();
        public String date1 = "";
        public String date2 = "";
    }

    /**
     * One past sale of a nomenclature (movements and the sales history of an order line).
     */
    public static class DocumentEntry {
        /**
         * The MyID fields start as EMPTY, and the numbers start at 0 until a row is read.
         */
        public String datedoc = "";
        public String numdoc = "";
        public MyID refdoc = new MyID();
        public MyID clientId = new MyID();
        public MyID curatorId = new MyID();
        public MyID distrPointId = new MyID();
        public MyID nomenclatureId = new MyID();
        public double quantity;
        public double price;
    }

    public static class ClientPriceRecord {
        public MyID clientId = new MyID();
        public MyID nomenclatureId = new MyID();
        public double priceProcent;
        public double priceAdd;
    }

    public static class CuratorPriceRecord {
        public MyID curatorId = new MyID();
        public MyID nomenclatureId = new MyID();
        public double priceProcent;
        public double priceAdd;
    }

    /**
     * A price of one nomenclature for one price type and unit. It keeps both the unit id and its
     * text, and k alongside the price.
     */
    public static class PriceRecord {
        public MyID nomenclature_id = new MyID();
        public MyID price_type_id = new MyID();
        public MyID ed_izm_id = new MyID();
        public String edIzm = "";
        public double price;
        public double priceProcent;
        public double k;
    }

    public static class PriceTypeRecord {
        public MyID id = new MyID();
        public int isFolder;
        public String code = "";
        public String descr = "";
    }

    /**
     * A price under an agreement30 for one nomenclature, pack and unit.
     */
    public static class AgreementPriceRecord {
        public MyID agreement30_id = new MyID();
        public MyID nomenclature_id = new MyID();
        public MyID pack_id = new MyID();
        public MyID ed_izm_id = new MyID();
        public String edIzm = "";
        public double price;
        public double k;
    }

    public static class AgentRecord {
        public MyID id = new MyID();
        public String code = "";
        public String descr = "";
    }

    /**
     * Agreement fields, including a default manager and a flags bitfield, shared with
     * Agreement30Record.
     */
    public static class AgreementRow {
        public MyID id = new MyID();
        public MyID ownerId = new MyID();
        public String code = "";
        public String descr = "";
        public MyID priceTypeId = new MyID();
        public MyID saleId = new MyID();
        public int kreditDays;
        public double kreditSum;
        public MyID organizationId = new MyID();
        public MyID defaultManagerId = new MyID();
        public int flags;
    }

    /**
     * Adds no members. An Agreement30Record holds exactly the fields of AgreementRow and differs
     * from it only in its type.
     */
    public static class Agreement30Record extends AgreementRow {
    }

    public static class ClientRecord {
        public MyID id = new MyID();
        public int isFolder;
        public MyID parentId = new MyID();
        public String code = "";
        public String descr = "";
        public String descrFull = "";
        public String address = "";
        public String address2 = "";
        public String emailForCheques = "";
        public int blocked;
        public String comment = "";
        /**
         * Starts as the ROZN type until the row's value is set. getPriceTypeCode turns this field
         * into the text written back.
         */
        public E_PRICE_TYPE priceType = E_PRICE_TYPE.E_PRICE_TYPE_ROZN;
        public MyID curatorId = new MyID();
        public int flags;
    }

    public static class CuratorRecord {
        public MyID id = new MyID();
        public MyID parentId = new MyID();
        public int isFolder;
        public String code = "";
        public String descr = "";
    }

    public static class DistrPointRecord {
        public MyID id = new MyID();
        public MyID ownerId = new MyID();
        public String code = "";
        public String descr = "";
        public String address = "";
        public String phones = "";
        public String contacts = "";
        public MyID priceTypeId = new MyID();
    }

    public static class DistribContractRecord {
        public MyID id = new MyID();
        public String code = "";
        public String descr = "";
        public int position;
    }

    public static class OrganizationRecord {
        public MyID id = new MyID();
        public String code = "";
        public String descr = "";
    }

    /**
     * A stock (id … flags, importStocks) or a rest of goods on a stock (nomenclature …
     * organization, importStockRests).
     */
    public static class StockRecord {
        /**
         * When the record is used as a stock, the rest fields stay at their defaults, and when
         * used as a rest, the stock fields do. Readers should look only at the fields of the role
         * they filled.
         */
        public MyID id = new MyID();
        public int isFolder;
        public String code = "";
        public String descr = "";
        public int flags;
        public MyID nomenclature = new MyID();
        public MyID stock = new MyID();
        public double quantity;
        public double quantityReserve;
        public MyID organization = new MyID();
    }

    /**
     * A rest of equipment at a client (equipment rests text package).
     */
    public static class OrderDraft {
        /**
         * Every id starts as EMPTY and the numbers start at 0, so fields a row does not carry read
         * as empty.
         */
        public MyID clientId = new MyID();
        public MyID agreementId = new MyID();
        public MyID nomenclatureId = new MyID();
        public MyID distrPointId = new MyID();
        public MyID docId = new MyID();
        public String docDescr = "";
        public String date = "";
        public String datePast = "";
        public double quantity;
        public double sum;
        public int flags;
    }

    public static class EquipmentRecord {
        public MyID id = new MyID();
        public String code = "";
        public String descr = "";
        public int flags;
    }

    public static class SaldoRecord {
        /**
         * Holds three balances for one client: saldo, saldoPast and saldoPast30.
         */
        public MyID clientId = new MyID();
        public double saldo;
        public double saldoPast;
        public double saldoPast30;
    }

    public static class SaldoExtRecord {
        /**
         * A per-document balance. It carries the texts of the document, manager, agreement and
         * organization next to their ids.
         */
        public MyID clientId = new MyID();
        public MyID agreement30Id = new MyID();
        public MyID agreementId = new MyID();
        public MyID documentId = new MyID();
        public MyID managerId = new MyID();
        public String documentDescr = "";
        public String documentDatetime = "";
        public String managerDescr = "";
        public String agreementDescr = "";
        public String organizationDescr = "";
        public double saldo;
        public double saldoPast;
    }

    public static class SimpleDiscountRecord {
        public MyID id = new MyID();
        public String code = "";
        public String descr = "";
        public double priceProcent;
    }

    /**
     * The header of a route; its visits and dates are held in RouteVisit and RouteDate.
     */
    public static class RouteHeader {
        public MyID id = new MyID();
        public String code = "";
        public String descr = "";
        public MyID manager_id = new MyID();
    }

    public static class RouteVisit {
        public int lineno;
        public MyID distr_point_id = new MyID();
        public String visit_time = "";
    }

    public static class RouteDate {
        public MyID route_id = new MyID();
        public String route_date = "";
    }

    /**
     * state is kept as plain text here, unlike the enum states of the documents.
     */
    public static class VicariousPowerRecord {
        public MyID id = new MyID();
        public String descr = "";
        public String numdoc = "";
        public String datedoc = "";
        public String date_action = "";
        public String comment = "";
        public MyID client_id = new MyID();
        public String client_descr = "";
        public MyID agreement_id = new MyID();
        public String agreement_descr = "";
        public String fio_descr = "";
        public MyID manager_id = new MyID();
        public String manager_descr = "";
        public MyID organization_id = new MyID();
        public String organization_descr = "";
        public String state = "";
        public double sum_doc;
    }
}
