package ru.albeno.mtrade;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Xml;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * The exchange with the back office through the exchange folder, its stand-in (a setting; default
 * the folder "exchange" in the app's files). «Запросить всё» and «Отправить изменения» write the
 * app's files there, named out_…, in the format chosen in the settings (XML unless the text switch
 * is on). «Получить ответ» reads every other file in the folder, in whichever form it comes (XML
 * when it starts with '<'), and removes it. Text files are UTF-8, one importer each, chosen by the
 * file name: parseXml's tag for the same data, or the importer's name where parseXml has no tag.
 *
 * <pre>
 * Agents.txt                    loadAgents              Organizations.txt      importOrganizations
 * Agreements.txt                loadAgreements          Prices.txt             importPrices
 * Clients.txt                   importClients           PricesAgreements30.txt importAgreementPrices
 * Curators.txt                  loadCurators            PriceTypes.txt         importPriceTypes
 * Debts.txt                     importSaldo             Rests.txt              importStockRests
 * DebtsExt.txt                  importSaldoExt          RouteDates.txt         importRouteDates
 * Equipment.txt                 loadEquipment           Routes.txt             importRoutes
 * EquipmentRests.txt            importRests             Stocks.txt             importStocks
 * Nomenclature.txt              importNomenclature      DistrPoints.txt        importDistrPoints
 * OrdersM.txt                   readOrderUpdates        DistribsContracts.txt  importDistribContracts
 * PaymentsM.txt                 importCashPayments      SalesHistoryHeader.txt parseUuidList
 * RefundsM.txt                  importRefunds           messages.txt           importMessages
 * DistribsM.txt                 importDistribs          importAgreements.txt   importAgreements
 * VicariousPower.txt            importVicariousPowers   importSimpleDiscounts.txt importSimpleDiscounts
 * VisitsM.txt                   applyRouteVersions      importClientPrices.txt importClientPrices
 * SumShippingNotificationsM.txt updateSumShipping       loadCuratorPrices.txt  loadCuratorPrices
 * importOrders.txt              importOrders (mode 0: every order is saved)
 * importMovements.txt           importMovements: the first line is the version, the second the uid
 *                               of the sales history it belongs to, then the importer's lines
 * deleteVersions.txt            deleteVersions (versions of GPS points the server received)
 * </pre>
 *
 * Every load is incremental: a version not newer than the stored one is skipped and a negative one
 * reloads in full, as the importers' version rules say.
 */
public class Exchange {

    static final String PREFS = "exchange";
    static final String FOLDER = "folder";
    static final String TEXT = "text_format";
    static final String OUT = "out_";

    interface Text { int load(ContentResolver cr, MyDatabase db, String s) throws Exception; }

    interface XmlWriter { boolean write(OutputStream out) throws IOException; }

    // file name -> { message id, importer }; the importer gives the count shown
    static final Map<String, Object[]> TEXT_FILES = new HashMap<>();

    static void text(String name, int message, Text importer) {
        TEXT_FILES.put(name, new Object[] { message, importer });
    }

    static {
        text("Agents.txt", R.string.message_agents_loaded, (cr, db, s) -> DataExchange.loadAgents(cr, db, s, true) ? records(s) : 0);
        text("Agreements.txt", R.string.message_agreements_loaded, (cr, db, s) -> DataExchange.loadAgreements(cr, db, s, true) ? records(s) : 0);
        text("Clients.txt", R.string.message_clients_loaded, (cr, db, s) -> DataExchange.importClients(cr, db, s, true) ? records(s) : 0);
        text("Curators.txt", R.string.message_curators_loaded, (cr, db, s) -> DataExchange.loadCurators(cr, db, s, true) ? records(s) : 0);
        text("Debts.txt", R.string.message_debts_loaded, (cr, db, s) -> DataExchange.importSaldo(cr, db, s, true) ? records(s) : 0);
        text("DebtsExt.txt", R.string.message_debts_by_docs_loaded, (cr, db, s) -> DataExchange.importSaldoExt(cr, db, s, true) ? records(s) : 0);
        text("Equipment.txt", R.string.message_equipment_updates_loaded, (cr, db, s) -> DataExchange.loadEquipment(cr, db, s, true) ? records(s) : 0);
        text("EquipmentRests.txt", R.string.message_equipment_rests_updates_loaded, (cr, db, s) -> DataExchange.importRests(cr, db, s, true) ? records(s) : 0);
        text("Nomenclature.txt", R.string.message_nomenclature_loaded, (cr, db, s) -> DataExchange.importNomenclature(cr, db, s, true) ? records(s) : 0);
        text("OrdersM.txt", R.string.message_orders_updates_loaded, (cr, db, s) -> { ArrayList<UUID> u = new ArrayList<>(); DataExchange.readOrderUpdates(cr, db, s, u); return u.size(); });
        text("PaymentsM.txt", R.string.message_payments_updates_loaded, (cr, db, s) -> { ArrayList<UUID> u = new ArrayList<>(); DataExchange.importCashPayments(cr, db, s, u); return u.size(); });
        text("RefundsM.txt", R.string.message_refunds_updates_loaded, (cr, db, s) -> { ArrayList<UUID> u = new ArrayList<>(); DataExchange.importRefunds(cr, db, s, u); return u.size(); });
        text("DistribsM.txt", R.string.message_distribs_updates_loaded, (cr, db, s) -> { ArrayList<UUID> u = new ArrayList<>(); DataExchange.importDistribs(cr, db, s, u); return u.size(); });
        text("VicariousPower.txt", R.string.message_vicarious_powers_updates_loaded, (cr, db, s) -> DataExchange.importVicariousPowers(cr, db, s, true) ? records(s) : 0);
        text("VisitsM.txt", R.string.message_vists_updates_loaded, (cr, db, s) -> DataExchange.applyRouteVersions(cr, db, s, new ArrayList<UUID>()) ? records(s) : 0);
        text("Organizations.txt", R.string.message_organizations_loaded, (cr, db, s) -> DataExchange.importOrganizations(cr, db, s, true) ? records(s) : 0);
        text("Prices.txt", R.string.message_prices_loaded, (cr, db, s) -> DataExchange.importPrices(cr, db, s, true) ? records(s) : 0);
        text("PricesAgreements30.txt", R.string.message_prices_by_agreements30_loaded, (cr, db, s) -> DataExchange.importAgreementPrices(cr, db, s, true) ? records(s) : 0);
        text("PriceTypes.txt", R.string.message_price_types_loaded, (cr, db, s) -> DataExchange.importPriceTypes(cr, db, s, true) ? records(s) : 0);
        text("Rests.txt", R.string.message_rests_loaded, (cr, db, s) -> DataExchange.importStockRests(cr, db, s, true) ? records(s) : 0);
        text("RouteDates.txt", R.string.message_routes_dates_loaded, (cr, db, s) -> DataExchange.importRouteDates(cr, db, s, true) ? records(s) : 0);
        text("Routes.txt", R.string.message_routes_loaded, (cr, db, s) -> DataExchange.importRoutes(cr, db, s, true) ? records(s) : 0);
        text("Stocks.txt", R.string.message_stocks_loaded, (cr, db, s) -> DataExchange.importStocks(cr, db, s, true) ? records(s) : 0);
        text("SumShippingNotificationsM.txt", R.string.message_shipping_notifications_updates_loaded, (cr, db, s) -> DataExchange.updateSumShipping(cr, db, s) ? lines(s) : 0);
        text("DistrPoints.txt", R.string.message_distr_points_loaded, (cr, db, s) -> DataExchange.importDistrPoints(cr, db, s, true) ? records(s) : 0);
        text("DistribsContracts.txt", R.string.message_contracts_for_distribs_loaded, (cr, db, s) -> DataExchange.importDistribContracts(cr, db, s, true) ? records(s) : 0);
        text("SalesHistoryHeader.txt", R.string.message_sales_history_header_loaded, (cr, db, s) -> {
            ArrayList<UUID> u = new ArrayList<>();
            int version = DataExchange.parseUuidList(cr, db, s, u);
            // as parseXml does for SalesHistoryHeader: other versions of the history are dropped
            if (version > 0) {
                cr.delete(MTradeContentProvider.SALES_HISTORY_HEADERS_CONTENT_URI, "ver<>?", new String[] {String.valueOf(version)});
                cr.delete(MTradeContentProvider.SALES_HISTORY_CONTENT_URI, "ver<>?", new String[] {String.valueOf(version)});
            }
            return u.size();
        });
        text("messages.txt", R.string.message_messages_loaded, (cr, db, s) -> DataExchange.importMessages(cr, db, s, true) ? records(s) : 0);
        text("importAgreements.txt", R.string.message_agreements30_loaded, (cr, db, s) -> DataExchange.importAgreements(cr, db, s, true) ? records(s) : 0);
        text("importSimpleDiscounts.txt", R.string.message_simple_discounts_loaded, (cr, db, s) -> DataExchange.importSimpleDiscounts(cr, db, s, true) ? records(s) : 0);
        text("importClientPrices.txt", R.string.message_clients_price_loaded, (cr, db, s) -> DataExchange.importClientPrices(cr, db, s, true) ? records(s) : 0);
        text("loadCuratorPrices.txt", R.string.message_curators_price_loaded, (cr, db, s) -> DataExchange.loadCuratorPrices(cr, db, s, true) ? records(s) : 0);
        text("importOrders.txt", R.string.message_orders_loaded, (cr, db, s) -> DataExchange.importOrders(cr, db, s, 0, false));
        text("importMovements.txt", R.string.message_movements_loaded, (cr, db, s) -> {
            String[] head = s.trim().split("\r?\n", 3);
            return DataExchange.importMovements(cr, db, s, UUID.fromString(head[1].trim()), Integer.parseInt(head[0].trim())) ? lines(s) - 2 : 0;
        });
        text("deleteVersions.txt", R.string.message_versions_deleted, (cr, db, s) -> { DataExchange.deleteVersions(cr, db, s); return lines(s) - 1; });
    }

    // records of an "@@@" text
    static int records(String s) {
        int n = 0;
        for (String line : s.split("\n")) if (line.replace("\r", "").equals("@@@")) n++;
        return n;
    }

    // non-empty lines
    static int lines(String s) {
        int n = 0;
        for (String line : s.split("\n")) if (!line.trim().isEmpty()) n++;
        return n;
    }

    final Context context;
    final MyDatabase db;

    Exchange(Context context, MyDatabase db) {
        this.context = context;
        this.db = db;
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static File folder(Context c) {
        return new File(prefs(c).getString(FOLDER, new File(c.getFilesDir(), "exchange").getPath()));
    }

    static boolean textFormat(Context c) {
        return prefs(c).getBoolean(TEXT, false);
    }

    /**
     * The format switch of the settings sheet.
     */
    static void addSettings(final Activity a, LinearLayout root) {
        Switch text = new Switch(a);
        text.setText("Обмен в текстовом формате");
        EviUpdates.style(text);
        text.setChecked(textFormat(a));
        text.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean on) { prefs(a).edit().putBoolean(TEXT, on).apply(); }
        });
        root.addView(text);
    }

    File dir() {
        File dir = folder(context);
        dir.mkdirs();
        return dir;
    }

    static BufferedWriter writer(File f) throws IOException {
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8));
    }

    /**
     * «Запросить всё»: the stored versions, so that the server answers with what is newer.
     */
    String request() {
        try {
            File dir = dir();
            if (textFormat(context)) {
                try (BufferedWriter w = writer(new File(dir, OUT + "Config.txt"))) { DataExchange.writeConfig(w, db); }
                return "Запрос записан: " + OUT + "Config.txt";
            }
            try (OutputStream o = new FileOutputStream(new File(dir, OUT + "Versions.xml"))) { DataExchange.writeVersions(o, db); }
            try (OutputStream o = new FileOutputStream(new File(dir, OUT + "Misc.xml"))) { DataExchange.writeMiscXml(o, ""); }
            return "Запрос записан: " + OUT + "Versions.xml, " + OUT + "Misc.xml";
        } catch (Exception e) {
            return "Ошибка записи запроса: " + e.getMessage();
        }
    }

    /**
     * «Отправить изменения»: every pending document, and the empty documents the server asked for
     * that the device does not hold. GPS points are stamped with this send's number, which the
     * server gives back in deleteVersions.txt.
     */
    String send() {
        final ContentResolver cr = context.getContentResolver();
        final ArrayList<UUID> orders = new ArrayList<>(), refunds = new ArrayList<>(), payments = new ArrayList<>(), distribs = new ArrayList<>();
        final ArrayList<Long> visits = new ArrayList<>();
        final int stamp = (int) (System.currentTimeMillis() / 1000);
        List<String> files = new ArrayList<>();
        try {
            File dir = dir();
            if (textFormat(context)) {
                File f = new File(dir, OUT + "Documents.txt");
                try (BufferedWriter w = writer(f)) {
                    DataExchange.writePendingOrdersText(w, cr, db, orders);
                    DataExchange.writeRefunds(w, cr, db, refunds);
                    DataExchange.writePendingPaymentsText(w, cr, db, payments);
                    DataExchange.writeDistribsPda(w, cr, db, distribs);
                    DataExchange.writeVisitsText(w, cr, db, visits);
                    DataExchange.writeGpsPda(w, cr, db, stamp);
                    DataExchange.writeSendMessages(w, cr, db, false);
                }
                if (f.length() > 0) files.add(f.getName()); else f.delete();
            } else {
                boolean gps = hasGpsPoints(cr);
                xml(dir, "Orders.xml", !db.orderVersions.isEmpty(), files, o -> DataExchange.writePendingOrdersXml(o, cr, db, orders));
                xml(dir, "Refunds.xml", !db.refundVersions.isEmpty(), files, o -> DataExchange.writeRefunds(o, cr, db, refunds));
                xml(dir, "Payments.xml", !db.cashPaymentVersions.isEmpty(), files, o -> DataExchange.writePayments(o, cr, db, payments));
                xml(dir, "Distribs.xml", !db.distribsVersions.isEmpty(), files, o -> DataExchange.writeDistribsXml(o, cr, db, distribs));
                xml(dir, "Visits.xml", !db.missingRealRoutes.isEmpty(), files, o -> DataExchange.writeVisitsXml(o, cr, db, visits));
                xml(dir, "GPS.xml", false, files, o -> gps && DataExchange.writeGpsXml(o, cr, db, stamp));
                xml(dir, "Messages.xml", false, files, o -> DataExchange.serializeSendMessages(o, cr, db, false));
                xml(dir, "SumShipping.xml", false, files, o -> DataExchange.writeUidValues(o, db.sumShippingNotifications));
            }
        } catch (Exception e) {
            return "Ошибка записи: " + e.getMessage();
        }
        if (files.isEmpty()) return "Нет изменений для отправки";
        return "Записано: " + String.join(", ", files) + "\nЗаказов: " + orders.size() + ", возвратов: " + refunds.size()
                + ", платежей: " + payments.size() + ", дистрибуций: " + distribs.size() + ", строк визитов: " + visits.size();
    }

    // one XML file per writer, kept when the writer wrote a document or empty documents were due
    void xml(File dir, String name, boolean empties, List<String> files, XmlWriter writer) throws IOException {
        File f = new File(dir, OUT + name);
        boolean wrote;
        try (OutputStream o = new FileOutputStream(f)) { wrote = writer.write(o); }
        if (wrote || empties) files.add(f.getName()); else f.delete();
    }

    static boolean hasGpsPoints(ContentResolver cr) {
        Cursor c = cr.query(MTradeContentProvider.GPS_COORDS_CONTENT_URI, new String[] {"version"}, null, null, null);
        boolean any = c.moveToNext();
        c.close();
        return any;
    }

    /**
     * «Получить ответ»: each answer file in name order, one result line for each of its sections
     * (a text file is one section; an XML file's top-level elements are parseXml's sections).
     */
    String receive() {
        File[] files = folder(context).listFiles();
        if (files == null) files = new File[0];
        Arrays.sort(files);
        ContentResolver cr = context.getContentResolver();
        StringBuilder out = new StringBuilder();
        for (File f : files) {
            String name = f.getName();
            if (!f.isFile() || name.startsWith(OUT)) continue;
            try {
                byte[] data = Files.readAllBytes(f.toPath());
                String s = new String(data, StandardCharsets.UTF_8);
                if (s.trim().startsWith("<")) {
                    for (Section section : sections(data)) {
                        DataExchange.LoadResult r = DataExchange.parseXml(context, db, new ByteArrayInputStream(section.xml), true);
                        out.append(name).append(", ").append(section.tag).append(": ")
                                .append(r.success ? r.message + " (" + section.records + ")" : r.message.isEmpty() ? "данные не новее загруженных" : r.message).append('\n');
                    }
                } else if (TEXT_FILES.containsKey(name)) {
                    Object[] t = TEXT_FILES.get(name);
                    int n = ((Text) t[1]).load(cr, db, s);
                    if (name.equals("Nomenclature.txt")) DataExchange.loadCatalogueGroups(cr, context.getResources(), "     0   ");
                    out.append(name).append(": ").append(context.getString((Integer) t[0])).append(" (").append(n).append(")\n");
                } else {
                    out.append(name).append(": неизвестный файл, оставлен в папке\n");
                    continue;
                }
            } catch (Exception e) {
                out.append(name).append(": ошибка: ").append(e).append(", оставлен в папке\n");
                continue;
            }
            f.delete();
        }
        return out.length() == 0 ? "Данных к получению нет" : out.toString().trim();
    }

    static class Section {
        String tag;
        int records;
        byte[] xml;
    }

    // each top-level element of an XML answer as a document of its own, with its child count
    static List<Section> sections(byte[] data) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setInput(new ByteArrayInputStream(data), null);
        List<Section> list = new ArrayList<>();
        Section section = null;
        ByteArrayOutputStream bytes = null;
        XmlSerializer s = null;
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.START_TAG) {
                if (p.getDepth() == 1) {
                    section = new Section();
                    section.tag = p.getName();
                    bytes = new ByteArrayOutputStream();
                    s = Xml.newSerializer();
                    s.setOutput(bytes, "UTF-8");
                    s.startDocument("UTF-8", null);
                } else if (p.getDepth() == 2) {
                    section.records++;
                }
                s.startTag(null, p.getName());
                for (int i = 0; i < p.getAttributeCount(); i++) s.attribute(null, p.getAttributeName(i), p.getAttributeValue(i));
            } else if (e == XmlPullParser.TEXT && s != null) {
                s.text(p.getText());
            } else if (e == XmlPullParser.END_TAG) {
                s.endTag(null, p.getName());
                if (p.getDepth() == 1) {
                    s.endDocument();
                    section.xml = bytes.toByteArray();
                    list.add(section);
                    s = null;
                }
            }
        }
        return list;
    }
}
