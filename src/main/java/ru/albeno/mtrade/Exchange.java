/*
 * An Exchange binds a Context and MyDatabase and offers three actions, request, send and receive.
 * Each returns a status text for the UI and turns any exception into that text. The static helpers
 * read the folder path and the format switch from the "exchange" preferences on every call, so a
 * change applies to the next action. Outgoing and incoming files share one folder, and only the
 * OUT prefix separates them. receive therefore skips out_ files, and the other side must take them
 * away itself.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The exchange with the back office through the exchange folder, its stand-in (a setting; default
 * the folder "exchange" in the app's files). «Запросить всё» and «Отправить изменения» write the
 * app's files there, named out_…, in the format chosen in the settings (XML unless the text switch
 * is on). «Получить ответ» reads every other file in the folder, in whichever form it comes (XML
 * when it starts with '<', one parseXml document a file), and removes it. Text files are UTF-8, one
 * importer each, chosen by the file name in {@link #loadText}: parseXml's tag for the same data, or
 * the importer's name where parseXml has no tag.
 *
 * Every load is incremental: a version not newer than the stored one is skipped and a negative one
 * reloads in full, as the importers' version rules say.
 */
public class Exchange {

    /**
     * The preference file and its keys; OUT both names outgoing files and is how receive tells
     * them apart from answers.
     */
    static final String PREFS = "exchange";
    static final String FOLDER = "folder";
    static final String TEXT = "text_format";
    static final String OUT = "out_";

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
        // The stored path wins; without one, the default is rebuilt from the app's files folder on
        // each call.
        return new File(prefs(c).getString(FOLDER, new File(c.getFilesDir(), "exchange").getPath()));
    }

    static boolean textFormat(Context c) {
        // The default false means XML.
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
            // apply saves asynchronously; the value is read again at each request or send, so it
            // applies from the next action.
            @Override public void onCheckedChanged(CompoundButton b, boolean on) { prefs(a).edit().putBoolean(TEXT, on).apply(); }
        });
        root.addView(text);
    }

    File dir() {
        File dir = folder(context);
        // Created on every call so that writing still works after the folder was removed. The
        // result is ignored, and a failure shows up when a file is opened.
        dir.mkdirs();
        return dir;
    }

    static BufferedWriter writer(File f) throws IOException {
        // The charset is set explicitly, so the files are UTF-8 whatever the platform default is.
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
            // The Misc request is written with an empty string argument.
            try (OutputStream o = new FileOutputStream(new File(dir, OUT + "Misc.xml"))) { DataExchange.writeMiscXml(o, ""); }
            return "Запрос записан: " + OUT + "Versions.xml, " + OUT + "Misc.xml";
        } catch (Exception e) {
            // Files already written before the failure are left in the folder.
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
        // The writers add the ids of what they wrote; here the lists are used only for the counts
        // in the result.
        final ArrayList<UUID> orders = new ArrayList<>(), refunds = new ArrayList<>(), payments = new ArrayList<>(), distribs = new ArrayList<>();
        final ArrayList<Long> visits = new ArrayList<>();
        // The number of seconds since the epoch as an int; the cast stays exact while that count
        // is below Integer.MAX_VALUE.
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
                // With nothing pending, the empty text file is deleted, so it is neither reported
                // nor left in the folder.
                if (f.length() > 0) files.add(f.getName()); else f.delete();
            } else {
                XmlFile x = new XmlFile(dir, "Orders.xml");
                // The file is kept when the writer wrote a document, or when version entries are
                // pending and empty documents are due.
                x.close(DataExchange.writePendingOrdersXml(x.out, cr, db, orders) || !db.orderVersions.isEmpty(), files);
                x = new XmlFile(dir, "Refunds.xml");
                x.close(DataExchange.writeRefunds(x.out, cr, db, refunds) || !db.refundVersions.isEmpty(), files);
                x = new XmlFile(dir, "Payments.xml");
                x.close(DataExchange.writePayments(x.out, cr, db, payments) || !db.cashPaymentVersions.isEmpty(), files);
                x = new XmlFile(dir, "Distribs.xml");
                x.close(DataExchange.writeDistribsXml(x.out, cr, db, distribs) || !db.distribsVersions.isEmpty(), files);
                x = new XmlFile(dir, "Visits.xml");
                x.close(DataExchange.writeVisitsXml(x.out, cr, db, visits) || !db.missingRealRoutes.isEmpty(), files);
                x = new XmlFile(dir, "GPS.xml");
                // && short-circuits, so the GPS writer is not called when there are no points, and
                // the empty file is deleted.
                x.close(hasGpsPoints(cr) && DataExchange.writeGpsXml(x.out, cr, db, stamp), files);
                x = new XmlFile(dir, "Messages.xml");
                x.close(DataExchange.serializeSendMessages(x.out, cr, db, false), files);
                x = new XmlFile(dir, "SumShipping.xml");
                // Kept only when writeUidValues returns true.
                x.close(DataExchange.writeUidValues(x.out, db.sumShippingNotifications), files);
            }
        } catch (Exception e) {
            return "Ошибка записи: " + e.getMessage();
        }
        // No file was kept, so the document counts are not shown.
        if (files.isEmpty()) return "Нет изменений для отправки";
        return "Записано: " + TextUtils.join(", ", files) + "\nЗаказов: " + orders.size() + ", возвратов: " + refunds.size()
                + ", платежей: " + payments.size() + ", дистрибуций: " + distribs.size() + ", строк визитов: " + visits.size();
    }

    // one XML file per writer, kept when the writer wrote a document or empty documents were due
    static class XmlFile {
        final File file;
        final OutputStream out;

        XmlFile(File dir, String name) throws IOException {
            file = new File(dir, OUT + name);
            out = new FileOutputStream(file);
        }

        void close(boolean keep, List<String> files) throws IOException {
            out.close();
            // The stream is closed first, then the file is either listed for the result or
            // deleted.
            if (keep) files.add(file.getName()); else file.delete();
        }
    }

    static boolean hasGpsPoints(ContentResolver cr) {
        // Only the version column is asked for; a single row is enough to know that points exist.
        Cursor c = cr.query(MTradeContentProvider.GPS_COORDS_CONTENT_URI, new String[] {"version"}, null, null, null);
        boolean any = c.moveToNext();
        c.close();
        return any;
    }

    /**
     * «Получить ответ»: each answer file in name order, with the message its load gives. A file
     * that is not an answer, or whose load fails, stays in the folder.
     */
    String receive() {
        // listFiles gives null when the folder is missing or unreadable, and that is treated as an
        // empty folder.
        File[] files = folder(context).listFiles();
        if (files == null) files = new File[0];
        // File order compares paths, so files load in name order. On a case-sensitive file system
        // "Routes.txt" sorts before "importOrders.txt", because capitals come first.
        Arrays.sort(files);
        StringBuilder out = new StringBuilder();
        for (File f : files) {
            String name = f.getName();
            // Subfolders and outgoing out_ files are skipped without a message.
            if (!f.isFile() || name.startsWith(OUT)) continue;
            String message;
            try {
                String s = read(f);
                // Leading whitespace before '<' still counts as XML.
                if (s.trim().startsWith("<")) {
                    DataExchange.LoadResult r = DataExchange.parseXml(context, db, new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)), true);
                    // a skipped section leaves the loader's empty message, a failed one names its tag
                    if (!r.success && !r.message.isEmpty()) {
                        out.append(name).append(": ").append(r.message).append(", оставлен в папке\n");
                        continue;
                    }
                    // A success with a count gives "message (count)", and a success with zero
                    // gives the message alone. A skip gives the "not newer" text, and that file is
                    // still deleted.
                    message = !r.success ? "данные не новее загруженных" : r.count > 0 ? r.message + " (" + r.count + ")" : r.message;
                } else {
                    message = loadText(name, s);
                }
                if (message == null) {
                    out.append(name).append(": неизвестный файл, оставлен в папке\n");
                    continue;
                }
            } catch (Exception e) {
                // The exception's toString includes its class name, so the line names the kind of
                // failure.
                out.append(name).append(": ошибка: ").append(e).append(", оставлен в папке\n");
                continue;
            }
            out.append(name).append(": ").append(message).append('\n');
            // Deleted only after a successful load; the result of delete is ignored.
            f.delete();
        }
        // trim drops the last newline.
        return out.length() == 0 ? "Данных к получению нет" : out.toString().trim();
    }

    static String read(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            for (int n; (n = in.read(data)) != -1; ) out.write(data, 0, n);
            // Decoding happens after the whole file is read, so a multi-byte character split
            // across two 4096-byte reads still decodes correctly.
            return out.toString("UTF-8");
        } finally { in.close(); }
    }

    /**
     * Loads a text answer with the importer that its file name chooses (the table in the README)
     * and gives the importer's message, or null for a name that has no importer.
     */
    String loadText(String name, String s) throws Exception {
        ContentResolver cr = context.getContentResolver();
        int message;
        switch (name) {
            case "Agents.txt": DataExchange.loadAgents(cr, db, s, true); message = R.string.message_agents_loaded; break;
            case "Agreements.txt": DataExchange.loadAgreements(cr, db, s, true); message = R.string.message_agreements_loaded; break;
            case "Clients.txt": DataExchange.importClients(cr, db, s, true); message = R.string.message_clients_loaded; break;
            case "Curators.txt": DataExchange.loadCurators(cr, db, s, true); message = R.string.message_curators_loaded; break;
            case "Debts.txt": DataExchange.importSaldo(cr, db, s, true); message = R.string.message_debts_loaded; break;
            case "DebtsExt.txt": DataExchange.importSaldoExt(cr, db, s, true); message = R.string.message_debts_by_docs_loaded; break;
            case "Equipment.txt": DataExchange.loadEquipment(cr, db, s, true); message = R.string.message_equipment_updates_loaded; break;
            case "EquipmentRests.txt": DataExchange.importRests(cr, db, s, true); message = R.string.message_equipment_rests_updates_loaded; break;
            case "Nomenclature.txt":
                DataExchange.importNomenclature(cr, db, s, true);
                // After the nomenclature load, the catalogue groups are loaded with
                // MyDatabase.MyID.EMPTY as the argument.
                DataExchange.loadCatalogueGroups(cr, context.getResources(), MyDatabase.MyID.EMPTY);
                message = R.string.message_nomenclature_loaded;
                break;
            // The UUID lists passed to these importers are new and discarded afterwards.
            case "OrdersM.txt": DataExchange.readOrderUpdates(cr, db, s, new ArrayList<UUID>()); message = R.string.message_orders_updates_loaded; break;
            case "PaymentsM.txt": DataExchange.importCashPayments(cr, db, s, new ArrayList<UUID>()); message = R.string.message_payments_updates_loaded; break;
            case "RefundsM.txt": DataExchange.importRefunds(cr, db, s, new ArrayList<UUID>()); message = R.string.message_refunds_updates_loaded; break;
            case "DistribsM.txt": DataExchange.importDistribs(cr, db, s, new ArrayList<UUID>()); message = R.string.message_distribs_updates_loaded; break;
            case "VicariousPower.txt": DataExchange.importVicariousPowers(cr, db, s, true); message = R.string.message_vicarious_powers_updates_loaded; break;
            case "VisitsM.txt": DataExchange.applyRouteVersions(cr, db, s, new ArrayList<UUID>()); message = R.string.message_vists_updates_loaded; break;
            case "Organizations.txt": DataExchange.importOrganizations(cr, db, s, true); message = R.string.message_organizations_loaded; break;
            case "Prices.txt": DataExchange.importPrices(cr, db, s, true); message = R.string.message_prices_loaded; break;
            case "PricesAgreements30.txt": DataExchange.importAgreementPrices(cr, db, s, true); message = R.string.message_prices_by_agreements30_loaded; break;
            case "PriceTypes.txt": DataExchange.importPriceTypes(cr, db, s, true); message = R.string.message_price_types_loaded; break;
            case "Rests.txt": DataExchange.importStockRests(cr, db, s, true); message = R.string.message_rests_loaded; break;
            case "RouteDates.txt": DataExchange.importRouteDates(cr, db, s, true); message = R.string.message_routes_dates_loaded; break;
            case "Routes.txt": DataExchange.importRoutes(cr, db, s, true); message = R.string.message_routes_loaded; break;
            case "Stocks.txt": DataExchange.importStocks(cr, db, s, true); message = R.string.message_stocks_loaded; break;
            case "SumShippingNotificationsM.txt": DataExchange.updateSumShipping(cr, db, s); message = R.string.message_shipping_notifications_updates_loaded; break;
            case "DistrPoints.txt": DataExchange.importDistrPoints(cr, db, s, true); message = R.string.message_distr_points_loaded; break;
            case "DistribsContracts.txt": DataExchange.importDistribContracts(cr, db, s, true); message = R.string.message_contracts_for_distribs_loaded; break;
            case "SalesHistoryHeader.txt":
                // When the version is zero or negative, no history rows are deleted.
                int version = DataExchange.parseUuidList(cr, db, s, new ArrayList<UUID>());
                // as parseXml does for SalesHistoryHeader: other versions of the history are dropped
                if (version > 0) {
                    // With version 12, rows with ver 12 stay and rows with ver 11 are removed, in
                    // both the headers and the history lines.
                    cr.delete(MTradeContentProvider.SALES_HISTORY_HEADERS_CONTENT_URI, "ver<>?", new String[] {String.valueOf(version)});
                    cr.delete(MTradeContentProvider.SALES_HISTORY_CONTENT_URI, "ver<>?", new String[] {String.valueOf(version)});
                }
                message = R.string.message_sales_history_header_loaded;
                break;
            case "messages.txt": DataExchange.importMessages(cr, db, s, true); message = R.string.message_messages_loaded; break;
            case "importAgreements.txt": DataExchange.importAgreements(cr, db, s, true); message = R.string.message_agreements30_loaded; break;
            case "importSimpleDiscounts.txt": DataExchange.importSimpleDiscounts(cr, db, s, true); message = R.string.message_simple_discounts_loaded; break;
            case "importClientPrices.txt": DataExchange.importClientPrices(cr, db, s, true); message = R.string.message_clients_price_loaded; break;
            case "loadCuratorPrices.txt": DataExchange.loadCuratorPrices(cr, db, s, true); message = R.string.message_curators_price_loaded; break;
            // mode 0: every order is saved; the count is the importer's own
            case "importOrders.txt": return context.getString(R.string.message_orders_loaded) + " (" + DataExchange.importOrders(cr, db, s, 0, false) + ")";
            case "importMovements.txt":
                // the first line is the version, the second the uid of the sales history
                String[] head = s.trim().split("\r?\n", 3);
                // The whole text, head lines included, goes to the importer. With fewer than two
                // lines, or a bad number or uuid, this throws, so receive keeps the file.
                DataExchange.importMovements(cr, db, s, UUID.fromString(head[1].trim()), Integer.parseInt(head[0].trim()));
                message = R.string.message_movements_loaded;
                break;
            case "deleteVersions.txt": DataExchange.deleteVersions(cr, db, s); message = R.string.message_versions_deleted; break;
            // null makes receive report the file as unknown and leave it in the folder.
            default: return null;
        }
        // Every case that breaks out of the switch gets its message text here from its resource
        // id.
        return context.getString(message);
    }
}
