/*
 * Holds one helper that returns a fallback string in place of null.
 */
package ru.albeno.mtrade;

class StringUtils {

    /**
     * Returns defaultValue only when value is null; an empty string is returned as it is.
     */
    static String orDefault(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }
}
