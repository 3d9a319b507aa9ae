/*
 * Small stateless helpers shared by the exchange and the screens. Numbers are always written with
 * a dot and read with either separator. Free text is reduced to one line of allowed characters.
 * The compact yyyyMMdd and yyyyMMddHHmmss dates become dotted display dates, with formatDateTime
 * reusing formatDate for its date part, so these calls can be made in any order.
 */
package ru.albeno.mtrade;

import android.os.Build;

import java.util.Locale;

/**
 * Числа, тексты и даты для обмена и для экрана.
 */
class FormatUtils {

    /**
     * Formats with a dot as the decimal separator whatever the device's locale, since the server
     * reads numbers that way: formatDouble(1.5, "%.2f") is "1.50" on a Russian device too.
     */
    static String formatDouble(double value, String format) {
        return String.format(Locale.US, format, value);
    }

    /**
     * Reads a number written with either a comma or a dot as the decimal separator. Null or an
     * empty string gives 0, as a missing value does elsewhere in the exchange; any other text that
     * is not a number throws NumberFormatException.
     */
    static double parseDouble(String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        // Every comma becomes a dot, so "1,5" reads as 1.5, while "1,234.5" becomes "1.234.5" and
        // throws.
        return Double.parseDouble(value.replace(',', '.'));
    }

    /**
     * Makes free text fit one value of the exchange: in the text format every value is one line
     * ending in CRLF, so each line break (CRLF, CR or LF) and each tab becomes one space, and the
     * other control characters, which XML cannot carry, are dropped. Null gives "".
     */
    static String escapeText(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\r') {
                sb.append(' ');
                // A CR directly followed by LF counts as one break: skipping the LF turns "a\r\nb"
                // into "a b", not "a  b". A lone CR still gives one space.
                if (i + 1 < value.length() && value.charAt(i + 1) == '\n') {
                    i++;
                }
            } else if (c == '\n' || c == '\t') {
                sb.append(' ');
            } else if (c >= ' ' && c != '\uFFFE' && c != '\uFFFF') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Manufacturer and model, e.g. "Samsung SM-A515F"; the model alone when it already starts
     * with the manufacturer.
     */
    static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // Compared in Locale.ROOT lower case, so "Google" and "google Pixel 7" give "google Pixel
        // 7". An empty manufacturer gives the model with no leading space.
        if (manufacturer.isEmpty() || model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT))) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * "yyyyMMdd" as "dd.MM.yyyy": "20240131" gives "31.01.2024". Text of another length is
     * returned unchanged.
     */
    static String formatDate(String date) {
        if (date == null || date.length() != 8) {
            return date;
        }
        return date.substring(6, 8) + "." + date.substring(4, 6) + "." + date.substring(0, 4);
    }

    /**
     * "yyyyMMddHHmmss" as "dd.MM.yyyy HH:mm:ss": "20240131093005" gives "31.01.2024 09:30:05".
     * Text of another length is returned unchanged.
     */
    static String formatDateTime(String date) {
        if (date == null || date.length() != 14) {
            return date;
        }
        return formatDate(date.substring(0, 8)) + " "
                + date.substring(8, 10) + ":" + date.substring(10, 12) + ":" + date.substring(12, 14);
    }
}
