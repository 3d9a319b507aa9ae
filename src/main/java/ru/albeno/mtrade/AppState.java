/*
 * Holds the process-wide mutable state behind a lazily created single instance: the exchange
 * settings, the documents open for editing, and the order the order screen shows. Callers reach
 * everything through getInstance and then read or assign the public fields directly, so all
 * screens and the exchange code see the same values. The three holder fields are final, so the
 * holders are never replaced, but the records inside them are plain fields and can be swapped.
 */
package ru.albeno.mtrade;

import android.content.Context;

/**
 * Состояние приложения: настройки обмена и документы, открытые на редактирование.
 * One instance per process; every field starts at its plain default (false, 0, an empty record)
 * until something sets it.
 */
public class AppState {

    /**
     * Private and written only in getInstance, so once created the same instance is returned for
     * the rest of the process.
     */
    private static AppState instance;

    /**
     * Synchronized so that two threads making the first call cannot each see null and create
     * separate instances.
     */
    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public final Settings config = new Settings();

    public final Documents documents = new Documents();

    public final OrderState orderState = new OrderState();

    /**
     * Exchange format and mode flags. Each flag is read by both the text and the XML form of the
     * exchange, so one flag changes both.
     */
    public static class Settings {

        // версия формата обмена: вторая строка заголовков текстовых пакетов
        public int formatVersion;

        // версия программы: первая строка конфигурации, атрибут mtrade_version
        public int mtradeVersion;

        // цены в номенклатуре числами, а не ссылками на единицы измерения
        public boolean isPriceMode;

        // длинные (36 символов) идентификаторы в удалениях цен
        public boolean useLongIds;

        public boolean clientPricesEnabled;
        public boolean agreementsEnabled;
        public boolean contractsEnabled;
        public boolean distrPointsEnabled;
        public boolean equipmentEnabled;
        public boolean placesEnabled;

        // места заказа сохраняются вместе с заказом
        public boolean usePlaces;

        public boolean simpleDiscounts;

        // The bw field of orders and refunds: separateBw sends the bw code alone; otherwise either
        // packed flag sends closed_not_full + bw code * 2; with none, closed_not_full alone.
        public boolean separateBw;
        public boolean packedBwFormat;
        public boolean packedBwFormatExtended;

        // договор и договор30 в одном поле (72 символа)
        public boolean fullShippingPlan;

        // Any of these four stores equipment rests without an agreement, keyed by distribution
        // point.
        public boolean extendedFormat;
        public boolean restsByDistrPoint;
        public boolean restsWithoutAgreement;
        public boolean restsIgnoreAgreement;

        // заказы выгружаются с запрошенным количеством
        public boolean fullOrderFormat;

        // возвраты выгружаются с запрошенным количеством
        public boolean extendedRefunds;
        public boolean extendedRefundsForced;

        // группы каталога по порядку сортировки, а не по наименованию
        public boolean sortByOrder;

        // Modes that decide where the choices of an edited document are saved as defaults.
        public boolean useOrganizations;
        public boolean curatorMode;
        public boolean staffDiscountMode;
        public boolean saleDiscountMode;
        public boolean saleDiscountModeAlt;
        public boolean agreement30Mode;

        /**
         * A stored data version as it is reported to the server. A negative version, which only
         * an interrupted load can leave, is reported as 0 so that the server sends the data in
         * full; any other version is reported unchanged.
         */
        public int exportVersion(int version) {
            // Worked values: -1 gives 0, 0 gives 0, 5 gives 5.
            return version < 0 ? 0 : version;
        }

        /**
         * The pattern a sum is shown with; its one %s takes the already formatted number.
         */
        public String getSumFormat(Context context) {
            // The context is not used, and the pattern adds nothing around the number, so
            // formatting "12.50" with it gives "12.50" unchanged.
            return "%s";
        }
    }

    /**
     * The order the order screen shows.
     */
    public static class OrderState {

        /**
         * Starts as a new empty record, so readers never get null unless something assigns it.
         */
        public MyDatabase.OrderRecord order = new MyDatabase.OrderRecord();
    }

    /**
     * Documents open for editing.
     */
    public static class Documents {

        public MyDatabase.OrderRecord orderEditing = new MyDatabase.OrderRecord();

        /**
         * The shipment being edited is kept in a RefundRecord, the same record type that refunds
         * use.
         */
        public MyDatabase.RefundRecord shipmentEditing = new MyDatabase.RefundRecord();
    }
}
