/*
 * Static conversions between service cells, Java values and JDBC types. Numeric cells with date or
 * time formats are decoded from spreadsheet serial day numbers. Column types are inferred and
 * merged during sampling, and later values are coerced to the sampled type. The class also
 * compares values and normalizes statement parameters. Each failure is raised as SQLDataException
 * with a SQLSTATE code.
 */
package com.renritor.jdbc.googlesheets;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

final class GoogleSheetsValues {
    /**
     * Serial day 0. The whole part of a serial counts days from here and the fraction is the time
     * of day.
     */
    private static final LocalDate SERIAL_EPOCH = LocalDate.of(1899, 12, 30);
    private static final long MILLIS_PER_DAY = 86_400_000L;

    private GoogleSheetsValues() {
    }

    /**
     * Unwraps a row id to its row number and a cell snapshot to its effective value; any other
     * value passes through.
     */
    static Object scalar(Object value) throws SQLException {
        if (value instanceof GoogleSheetsRowId rowId) return rowId.getRowNumber();
        return value instanceof GoogleSheetsCell cell ? cell.effectiveValue() : value;
    }

    /**
     * Prefers the sheet's own formatted text and otherwise falls back to the effective value's
     * string, or null for an empty cell.
     */
    static String rendered(GoogleSheetsService.Cell cell) throws SQLException {
        if (cell.formattedValue() != null) return cell.formattedValue();
        Object value = effective(cell);
        return value == null ? null : value.toString();
    }

    /**
     * Numeric raw values are turned into a finite double, so every number type compares and writes
     * back the same way.
     */
    static Object raw(GoogleSheetsService.Cell cell) throws SQLException {
        if (cell.rawValue() instanceof Number number) {
            double value = number.doubleValue();
            if (!Double.isFinite(value)) {
                throw new SQLDataException("Non-finite numeric cell value", "22003");
            }
            return value;
        }
        return cell.rawValue();
    }

    static Object effective(GoogleSheetsService.Cell cell) throws SQLException {
        // A cell error takes precedence over any value and becomes a string prefixed with #, which
        // type() classifies as VARCHAR.
        if (cell.error() != null) return "#" + cell.error();
        Object value = cell.value();
        if (value instanceof Number number) {
            double serial = number.doubleValue();
            if (!Double.isFinite(serial)) {
                throw new SQLDataException("Non-finite numeric cell value", "22003");
            }
            String format = cell.numberFormat();
            if ("DATE".equals(format) || "TIME".equals(format) || "DATE_TIME".equals(format)) {
                try {
                    // floor keeps negative serials correct: -0.25 gives days -1 and a fraction of
                    // 0.75, which is 18:00 on the day before the epoch. Serial 2.75 gives 2 days
                    // and 64,800,000 ms, which is 18:00 two days after the epoch.
                    long days = (long) Math.floor(serial);
                    long millis = Math.round((serial - Math.floor(serial)) * MILLIS_PER_DAY);
                    LocalDateTime dateTime = SERIAL_EPOCH.plusDays(days).atStartOfDay()
                            .plusNanos(millis * 1_000_000L);
                    // DATE drops the time part and TIME drops the date, so each format yields one
                    // java.time type.
                    return switch (format) {
                        case "DATE" -> SERIAL_EPOCH.plusDays(days);
                        case "TIME" -> dateTime.toLocalTime();
                        default -> dateTime;
                    };
                } catch (RuntimeException e) {
                    throw new SQLDataException("Date/time cell is outside the supported range", "22008");
                }
            }
            return serial;
        }
        return value;
    }

    /**
     * Any Number maps to DOUBLE. Strings and any other value map to VARCHAR.
     */
    static JDBCType type(Object value) {
        if (value instanceof Boolean) return JDBCType.BOOLEAN;
        if (value instanceof LocalDate) return JDBCType.DATE;
        if (value instanceof LocalTime) return JDBCType.TIME;
        if (value instanceof LocalDateTime) return JDBCType.TIMESTAMP;
        if (value instanceof Number) return JDBCType.DOUBLE;
        return JDBCType.VARCHAR;
    }

    /**
     * The first non-null sample sets the type. DATE and TIMESTAMP widen to TIMESTAMP, and any
     * other disagreement gives VARCHAR, which stays VARCHAR after that. For example, DOUBLE
     * followed by BOOLEAN gives VARCHAR.
     */
    static JDBCType merge(JDBCType previous, JDBCType current) {
        if (previous == null || previous == current) return current;
        if (previous == JDBCType.DATE && current == JDBCType.TIMESTAMP
                || previous == JDBCType.TIMESTAMP && current == JDBCType.DATE) return JDBCType.TIMESTAMP;
        return JDBCType.VARCHAR;
    }

    /**
     * Follows merge(): a VARCHAR column accepts anything as text and a DATE is widened to midnight
     * in a TIMESTAMP column. Any other mismatch means the sample did not represent the data.
     */
    static Object convertCell(Object value, JDBCType type) throws SQLException {
        if (value == null) return null;
        if (type == JDBCType.VARCHAR) return value.toString();
        if (type == JDBCType.TIMESTAMP && value instanceof LocalDate date) return date.atStartOfDay();
        if (type(value) != type) {
            throw new SQLDataException("Cell type differs from sampled column metadata; refresh metadata or increase sampleRows", "22005");
        }
        return value;
    }

    /**
     * Parses through toString, so Double values such as 1.0E10 also convert.
     */
    static BigDecimal number(Object value) throws SQLException {
        try {
            return value == null ? null : value instanceof BigDecimal decimal ? decimal : new BigDecimal(value.toString());
        } catch (NumberFormatException e) {
            throw new SQLDataException("Value cannot be converted to a number", "22018");
        }
    }

    static int compare(Object left, Object right) throws SQLException {
        // Numbers of different classes are compared as BigDecimal, so Integer 2 and Double 2.0
        // compare equal.
        if (left instanceof Number && right instanceof Number) return number(left).compareTo(number(right));
        // A date compared with a date-time is treated as midnight of that day. Otherwise both
        // values must share a class that implements Comparable.
        if (left instanceof LocalDate date && right instanceof LocalDateTime) left = date.atStartOfDay();
        else if (left instanceof LocalDateTime && right instanceof LocalDate date) right = date.atStartOfDay();
        if (left.getClass() != right.getClass() || !(left instanceof Comparable<?> comparable)) {
            throw new SQLDataException("Cannot compare values of different SQL types", "22005");
        }
        @SuppressWarnings({"rawtypes", "unchecked"})
        int result = ((Comparable) comparable).compareTo(right);
        return result;
    }

    /**
     * Converts java.sql date and time types to java.time and passes a fixed set of supported types
     * through unchanged. Float and Double are accepted only when finite, and anything else is
     * rejected.
     */
    static Object parameter(Object value) throws SQLException {
        if (value instanceof Date date) return date.toLocalDate();
        if (value instanceof Time time) return time.toLocalTime();
        if (value instanceof Timestamp timestamp) return timestamp.toLocalDateTime();
        if (value == null || value instanceof GoogleSheetsCell || value instanceof GoogleSheetsFormula || value instanceof GoogleSheetsRowId
                || value instanceof String || value instanceof Boolean || value instanceof BigDecimal
                || value instanceof BigInteger || value instanceof Byte || value instanceof Short
                || value instanceof Integer || value instanceof Long || value instanceof LocalDate
                || value instanceof LocalTime || value instanceof LocalDateTime) {
            return value;
        }
        if (value instanceof Float || value instanceof Double) {
            if (!Double.isFinite(((Number) value).doubleValue())) {
                throw new SQLDataException("Unsupported parameter value type", "22005");
            }
            return value;
        }
        throw new SQLDataException("Unsupported parameter value type", "22005");
    }
}
