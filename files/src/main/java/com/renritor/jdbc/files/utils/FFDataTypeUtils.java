/*
 * Static helpers for typing file data. determineDataType classifies one sample, and
 * determineCommonDataType widens types across samples. convertValue turns a cell into the Java
 * value of its column's SQL type. The regex patterns are shared between classifying and
 * converting, so changing DATE affects both.
 */
package com.renritor.jdbc.files.utils;

import com.renritor.jdbc.files.database.FFSQLType;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.SQLType;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.Temporal;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Type inference from sampled values, widening of inferred types, and the conversion of cell
 * values to a column's declared type.
 */
public final class FFDataTypeUtils {

    /**
     * A plain decimal with optional sign, fraction and exponent: it matches 12, -3.5, .5, 7. and
     * 1e10, but not 1,000.
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?");
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    /**
     * Hours and minutes follow T or a space, with optional seconds and up to nine fraction digits.
     * Field values are not range-checked here.
     */
    private static final Pattern TIMESTAMP = Pattern.compile("\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}(:\\d{2}(\\.\\d{1,9})?)?");
    private static final Set<SQLType> NUMERIC_TYPES = Set.of(FFSQLType.INTEGER, FFSQLType.BIGINT, FFSQLType.DOUBLE, FFSQLType.NUMERIC);

    private FFDataTypeUtils() {
    }

    /**
     * The type of one sampled value: null or "" is NULL, true/false (any case) BOOLEAN, a decimal
     * number NUMERIC, yyyy-MM-dd DATE, yyyy-MM-dd HH:mm[:ss[.f]] (or with T) TIMESTAMP, any other
     * text VARCHAR. Non-text values give the type of their Java class.
     */
    public static SQLType determineDataType(Object value) {
        if (value == null) {
            return FFSQLType.NULL;
        }
        if (value instanceof Boolean) {
            return FFSQLType.BOOLEAN;
        }
        // Any Number, integral or not, is NUMERIC, so typed samples never infer INTEGER or DOUBLE
        // directly.
        if (value instanceof Number) {
            return FFSQLType.NUMERIC;
        }
        // java.sql.Date is tested before the java.util.Date check below; since it is also a
        // java.util.Date, it would otherwise count as TIMESTAMP.
        if (value instanceof LocalDate || value instanceof java.sql.Date) {
            return FFSQLType.DATE;
        }
        if (value instanceof Temporal || value instanceof java.util.Date) {
            return FFSQLType.TIMESTAMP;
        }
        // Everything else is classified by its trimmed text, so a padded " 42 " still counts as
        // NUMERIC.
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return FFSQLType.NULL;
        }
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            return FFSQLType.BOOLEAN;
        }
        if (NUMBER.matcher(text).matches()) {
            return FFSQLType.NUMERIC;
        }
        if (DATE.matcher(text).matches()) {
            return FFSQLType.DATE;
        }
        if (TIMESTAMP.matcher(text).matches()) {
            return FFSQLType.TIMESTAMP;
        }
        return FFSQLType.VARCHAR;
    }

    /**
     * The narrowest type holding values of both types: NULL gives way to anything, DATE and
     * TIMESTAMP give TIMESTAMP, INTEGER and BIGINT give BIGINT, other mixes of numbers NUMERIC,
     * anything else VARCHAR.
     */
    public static SQLType determineCommonDataType(SQLType first, SQLType second) {
        if (first == null || first == FFSQLType.NULL) {
            return second;
        }
        if (second == null || second == FFSQLType.NULL || first == second) {
            return first;
        }
        Set<SQLType> pair = Set.of(first, second);
        if (pair.equals(Set.of(FFSQLType.DATE, FFSQLType.TIMESTAMP))) {
            return FFSQLType.TIMESTAMP;
        }
        if (pair.equals(Set.of(FFSQLType.INTEGER, FFSQLType.BIGINT))) {
            return FFSQLType.BIGINT;
        }
        // Example: INTEGER with DOUBLE gives NUMERIC, while INTEGER with VARCHAR or BOOLEAN falls
        // through to VARCHAR.
        if (NUMERIC_TYPES.containsAll(pair)) {
            return FFSQLType.NUMERIC;
        }
        return FFSQLType.VARCHAR;
    }

    /**
     * Converts a cell value to the Java value of the column type. Blank text is null for every
     * type but VARCHAR. Throws IllegalArgumentException when the value does not fit the type.
     */
    public static Object convertValue(Object value, SQLType type) {
        if (value == null) {
            return null;
        }
        // A type from outside FFSQLType is treated as VARCHAR, so its value comes back as text.
        FFSQLType target = type instanceof FFSQLType ffType ? ffType : FFSQLType.VARCHAR;
        if (target == FFSQLType.VARCHAR || target == FFSQLType.NULL) {
            return toText(value);
        }
        // Only strings are trimmed and blank-checked here. A blank string becomes null, while for
        // VARCHAR it was already returned untouched above.
        if (value instanceof String text) {
            text = text.trim();
            if (text.isEmpty()) {
                return null;
            }
            value = text;
        }
        try {
            return switch (target) {
                // Non-decimal Numbers go through their text, so the double 3.5 becomes BigDecimal
                // 3.5.
                case NUMERIC -> value instanceof BigDecimal decimal ? decimal : new BigDecimal(value.toString());
                // Numbers are narrowed without a check, so 3.9 gives 3, while text must be an
                // exact int: "3.0" gives 3 but "3.5" throws.
                case INTEGER -> value instanceof Number number ? Integer.valueOf(number.intValue()) : new BigDecimal(value.toString()).intValueExact();
                case BIGINT -> value instanceof Number number ? Long.valueOf(number.longValue()) : new BigDecimal(value.toString()).longValueExact();
                case DOUBLE -> value instanceof Number number ? Double.valueOf(number.doubleValue()) : Double.valueOf(value.toString());
                case BOOLEAN -> toBoolean(value);
                // Goes through the timestamp parser and keeps only the day, so timestamp text
                // loses its time of day.
                case DATE -> toTimestamp(value).toLocalDate();
                case TIMESTAMP -> toTimestamp(value);
                case VARBINARY -> value instanceof byte[] ? value : value.toString().getBytes(StandardCharsets.UTF_8);
                default -> toText(value);
            };
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Cannot convert '" + value + "' to " + target, e);
        }
    }

    private static Object toText(Object value) {
        if (value instanceof BigDecimal decimal) {
            return decimal.toPlainString();
        }
        // Timestamps and other java.util.Date values become ISO text with a space instead of T.
        // java.sql.Date is excluded and keeps its own toString.
        if (value instanceof java.util.Date date && !(value instanceof java.sql.Date)) {
            return toTimestamp(date).toString().replace('T', ' ');
        }
        if (value instanceof byte[] bytes) {
            return new String(bytes, StandardCharsets.UTF_8);
        }
        return value.toString();
    }

    private static Boolean toBoolean(Object value) {
        if (value instanceof Boolean bool) {
            return bool;
        }
        // Case is ignored, but spaces are not trimmed here; convertValue has already trimmed
        // strings.
        String text = value.toString().toLowerCase(Locale.ROOT);
        if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
        }
        throw new IllegalArgumentException("not a boolean");
    }

    private static LocalDateTime toTimestamp(Object value) {
        if (value instanceof java.sql.Date date) {
            return date.toLocalDate().atStartOfDay();
        }
        if (value instanceof java.sql.Timestamp timestamp) {
            return timestamp.toLocalDateTime();
        }
        // This check comes after the java.sql subclasses, which it would otherwise catch; a plain
        // java.util.Date is read in the JVM's default zone.
        if (value instanceof java.util.Date date) {
            return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        }
        if (value instanceof LocalDateTime dateTime) {
            return dateTime;
        }
        if (value instanceof LocalDate date) {
            return date.atStartOfDay();
        }
        String text = value.toString();
        // A date-only string becomes midnight of that day. Anything else must be an ISO local
        // date-time once spaces are turned into T.
        if (DATE.matcher(text).matches()) {
            return LocalDate.parse(text).atStartOfDay();
        }
        return LocalDateTime.parse(text.replace(' ', 'T'));
    }
}
