/*
 * Replacement of outside code (org.jkiss.utils), written from this project's calls only.
 */
package org.jkiss.utils;

public final class CommonUtils {

    private CommonUtils() {
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static int toInt(Object value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long toLong(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static String getSingleLineString(String value) {
        return value == null ? null : value.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
    }
}
