/*
 * Static helpers that turn JDBC parameter values into the protocol's string form and choose their
 * JDBC type codes. toStringPresentation renders dates and times through ISO formatters and binary
 * data as Base64. It writes arrays, structs, object arrays and maps as JSON through the shared
 * GSON instance, and uses toString otherwise. inferType and refineType choose the type code, with
 * a separate code for UUIDs. The predicates classify columns by code and type name, and saveToMap
 * and loadFromMap round-trip objects through GSON as maps.
 */
package com.renritor.jdbc.upd.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jkiss.utils.Base64;
import org.jkiss.utils.rest.RpcConstants;

public final class UPDUtils {

    /**
     * Both markers are matched as case-insensitive substrings of a type name, and any LOCAL TIME
     * ZONE name also contains TIME ZONE.
     */
    public final static String TIME_ZONE_TYPE_MARKER = "TIME ZONE";
    public final static String LOCAL_TIME_ZONE_TYPE_MARKER = "LOCAL TIME ZONE";

    /**
     * Prefixes that isStructuredOtherType looks for at the start of an uppercased type name.
     */
    public static final String TUPLE_TYPE_MARKER = "TUPLE";
    public static final String ARRAY_TYPE_MARKER = "ARRAY";
    public static final String MAP_TYPE_MARKER = "MAP";

    /**
     * Type code that inferType and refineType give UUID values; it is not one of the
     * java.sql.Types constants.
     */
    public static final int SQL_TYPE_UUID = 100001;

    /**
     * Lenient parsing; untyped JSON numbers are read as Long when integral and as Double
     * otherwise. HTML escaping is off, so characters such as < and & stay literal in the JSON sent
     * for arrays, structs and maps.
     */
    public static final Gson GSON = new GsonBuilder()
        .setStrictness(Strictness.LENIENT)
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        .registerTypeAdapter(LocalDate.class, new RpcConstants.LocalDateAdapter())
        .registerTypeAdapter(LocalDateTime.class, new RpcConstants.LocalDateTimeAdapter())
        .registerTypeAdapter(UPDArray.class, new UPDArrayAdapter())
        .registerTypeAdapter(UPDStruct.class, new UPDStructAdapter())
        .disableHtmlEscaping()
        .create();

    /**
     * Reflected type Map<String, Object>, which lets saveToMap have Gson build a map instead of an
     * object of a fixed class.
     */
    public static final Type MAP_TYPE_TOKEN = new TypeToken<Map<String, Object>>(){}.getType();

    private UPDUtils() {
    }

    /**
     * Builds a key from the method name and the simple names of its parameter types, e.g.
     * setString(int, String) gives "setString(int,String)"; package names are dropped.
     */
    public static String getUniqueMethodName(Method method) {
        String paramTypes = Arrays.stream(method.getParameterTypes())
            .map(Class::getSimpleName)
            .collect(Collectors.joining(","));
        return method.getName() + "(" + paramTypes + ")";
    }

    /**
     * Checks run in order and the first match wins; null gives null, and any type not listed falls
     * back to toString().
     */
    public static String toStringPresentation(Object value) throws SQLException {
        if (value == null) {
            return null;
        } else if (value instanceof Date) {
            return org.jkiss.utils.rpc.RpcConstants.ISO_DATE_FORMAT.format((Date) value);
        } else if (value instanceof Time) {
            return org.jkiss.utils.rpc.RpcConstants.ISO_TIME_FORMAT.format((Time) value);
        } else if (value instanceof Timestamp) {
            // Timestamp.toString() keeps fractional seconds down to nanoseconds, and LocalDateTime
            // goes through Timestamp to get the same form.
            return value.toString();
        } else if (value instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime)value).toString();
        } else if (value instanceof LocalDate) {
            return org.jkiss.utils.rpc.RpcConstants.ISO_DATE_FORMAT.format(Date.valueOf((LocalDate)value));
        } else if (value instanceof LocalTime) {
            return org.jkiss.utils.rpc.RpcConstants.ISO_TIME_FORMAT.format(Time.valueOf((LocalTime) value));
        } else if (value instanceof OffsetDateTime) {
            // Only the instant is kept; the offset is dropped before the timestamp is formatted.
            return org.jkiss.utils.rpc.RpcConstants.ISO_TIMESTAMP_FORMAT.format(
                Timestamp.from(((OffsetDateTime) value).toInstant())
            );
        } else if (value instanceof Instant) {
            return org.jkiss.utils.rpc.RpcConstants.ISO_TIMESTAMP_FORMAT.format(
                Timestamp.from((Instant) value)
            );
        } else if (value instanceof Array) {
            // The array is copied into a UPDArray so the registered UPDArrayAdapter writes it.
            return GSON.toJson(UPDArray.from((Array) value));
        } else if (value instanceof byte[]) {
            return Base64.encode((byte[]) value);
        } else if (value instanceof Blob) {
            // JDBC Blob and Clob positions start at 1, so these read the whole value, as Base64
            // bytes here or as text below.
            return Base64.encode(((Blob) value).getBytes(1, (int) ((Blob) value).length()));
        } else if (value instanceof Clob) {
            return ((Clob) value).getSubString(1, (int) ((Clob) value).length());
        } else if (value instanceof SQLXML) {
            return ((SQLXML) value).getString();
        } else if (value instanceof Struct) {
            // The struct is copied into a UPDStruct so UPDStructAdapter writes its type name and
            // attributes as JSON.
            return GSON.toJson(UPDStruct.from((Struct) value));
        } else if (value instanceof UPDValueDateTime dateTime) {
            // The calendar's time zone gives the wall-clock value that is sent.
            return toStringPresentation(toCalendarValue(dateTime));
        } else if (value instanceof UPDValueReader) {
            return ((UPDValueReader) value).readString();
        } else if (value instanceof UPDValueStream stream) {
            UPDValueStream.Type t = stream.getType();
            // BINARY and BLOB streams are read and Base64-encoded, ASCII and UNICODE (Java UTF-8)
            // streams are read as text; reading consumes the stream.
            if (t == UPDValueStream.Type.BINARY || t == UPDValueStream.Type.BLOB) {
                return Base64.encode(stream.readBytes());
            }
            return new String(stream.readBytes(), t == UPDValueStream.Type.ASCII ? StandardCharsets.US_ASCII : StandardCharsets.UTF_8);
        } else if (value instanceof Object[]) {
            return GSON.toJson(value);
        } else if (value instanceof Map) {
            return GSON.toJson(value);
        } else {
            // Numbers, booleans, strings and UUIDs end here, e.g. Integer 42 gives "42".
            return value.toString();
        }
    }

    /**
     * The date, time or timestamp as read on the value's calendar, e.g. 00:00 UTC read in a
     * UTC+2 calendar is 02:00. A null calendar keeps the value as it is.
     */
    private static java.util.Date toCalendarValue(UPDValueDateTime dateTime) {
        java.util.Date value = dateTime.getValue();
        if (value == null || dateTime.getCalendar() == null) {
            return value;
        }
        // The epoch millisecond is read as a local date and time in the calendar's zone, and that
        // local value is then rebuilt as a JDBC value in the JVM default zone.
        LocalDateTime local = LocalDateTime.ofInstant(
            Instant.ofEpochMilli(value.getTime()), dateTime.getCalendar().getTimeZone().toZoneId());
        if (value instanceof Date) {
            return Date.valueOf(local.toLocalDate());
        } else if (value instanceof Time) {
            return Time.valueOf(local.toLocalTime());
        } else if (value instanceof Timestamp timestamp) {
            // Epoch millis hold only milliseconds, so the original nanos are put back, e.g. a
            // fraction of .123456789 stays .123456789 instead of becoming .123.
            return Timestamp.valueOf(local.withNano(timestamp.getNanos()));
        }
        // A plain java.util.Date comes back unshifted, and toStringPresentation then renders it
        // with toString().
        return value;
    }

    /**
     * Boxed numbers, String and the java.sql date types are matched by exact class, while JDBC
     * interfaces such as Array and Blob match any implementation. null gives NULL, and anything
     * not listed gives OTHER, e.g. a LocalDate.
     */
    public static int inferType(Object param) {
        if (param == null) {
            return Types.NULL;
        }
        Class<?> valueClass = param.getClass();
        if (valueClass == Boolean.class) {
            return Types.BOOLEAN;
        } else if (valueClass == Byte.class) {
            return Types.TINYINT;
        } else if (valueClass == Short.class) {
            return Types.SMALLINT;
        } else if (valueClass == Integer.class) {
            return Types.INTEGER;
        } else if (valueClass == Long.class) {
            return Types.BIGINT;
        } else if (valueClass == Float.class) {
            return Types.FLOAT;
        } else if (valueClass == Double.class) {
            return Types.DOUBLE;
        } else if (valueClass == BigDecimal.class) {
            return Types.NUMERIC;
        } else if (valueClass == BigInteger.class) {
            return Types.NUMERIC;
        } else if (valueClass == String.class) {
            return Types.VARCHAR;
        } else if (valueClass == Date.class) {
            return Types.DATE;
        } else if (valueClass == Time.class) {
            return Types.TIME;
        } else if (valueClass == Timestamp.class) {
            return Types.TIMESTAMP;
        } else if (Array.class.isAssignableFrom(valueClass)) {
            return Types.ARRAY;
        } else if (Struct.class.isAssignableFrom(valueClass)) {
            return Types.STRUCT;
        } else if (SQLXML.class.isAssignableFrom(valueClass)) {
            return Types.SQLXML;
        } else if (Blob.class.isAssignableFrom(valueClass)) {
            return Types.BLOB;
        } else if (Clob.class.isAssignableFrom(valueClass)) {
            return Types.CLOB;
        } else if (valueClass == UPDValueDateTime.class) {
            // Takes the type of the wrapped value, e.g. a wrapped Timestamp gives TIMESTAMP and a
            // wrapped null gives NULL.
            return inferType(((UPDValueDateTime) param).getValue());
        } else if (valueClass == UPDValueReader.class) {
            return Types.LONGVARCHAR;
        } else if (valueClass == byte[].class) {
            return Types.VARBINARY;
        } else if (valueClass == UPDValueStream.class) {
            // BINARY/BLOB 스트림은 LONGVARBINARY, 그 외(ASCII/UNICODE)는 LONGVARCHAR.
            UPDValueStream.Type t = ((UPDValueStream) param).getType();
            if (t == UPDValueStream.Type.BINARY || t == UPDValueStream.Type.BLOB) {
                return Types.LONGVARBINARY;
            }
            return Types.LONGVARCHAR;
        } else if (valueClass == UPDArray.class) {
            return Types.ARRAY;
        } else if (valueClass == UPDStruct.class) {
            return Types.STRUCT;
        } else if (valueClass == UUID.class) {
            return SQL_TYPE_UUID;
        } else {
            return Types.OTHER;
        }
    }

    /**
     * Keeps the declared type unless it is OTHER or NULL and the value is a UUID, e.g. (OTHER,
     * uuid) gives SQL_TYPE_UUID while (VARCHAR, uuid) stays VARCHAR.
     */
    public static int refineType(int declaredType, Object value) {
        if (isUnspecifiedType(declaredType) && value instanceof UUID) {
            return SQL_TYPE_UUID;
        }
        return declaredType;
    }

    private static boolean isUnspecifiedType(int sqlType) {
        return sqlType == Types.OTHER || sqlType == Types.NULL;
    }

    /**
     * The code check covers the JDBC time zone types; otherwise a name containing TIME ZONE in any
     * case counts, e.g. "timestamp with time zone" is true but "timestamptz" is not.
     */
    public static boolean isTimeZoneType(int sqlType, String typeName) {
        if (sqlType == Types.TIMESTAMP_WITH_TIMEZONE || sqlType == Types.TIME_WITH_TIMEZONE) {
            return true;
        } else {
            return typeName != null && typeName.toUpperCase().contains(TIME_ZONE_TYPE_MARKER);
        }
    }

    /**
     * Decided by type name alone, e.g. "TIMESTAMP WITH LOCAL TIME ZONE" is true.
     */
    public static boolean isLocalTimeZoneType(int sqlType, String typeName) {
        return typeName != null && typeName.toUpperCase().contains(LOCAL_TIME_ZONE_TYPE_MARKER);
    }

    /**
     * Only BOOLEAN, or BIT whose name starts with BOOL, counts; e.g. BIT named "bool" is true and
     * BIT named "bit" is false.
     */
    public static boolean isBooleanType(int sqlType, String typeName) {
        if (sqlType == Types.BOOLEAN) {
            return true;
        } else if (sqlType == Types.BIT) {
            // Some drivers return BOOL as BIT
            return typeName != null && typeName.toUpperCase().startsWith("BOOL");
        }
        return false;
    }

    /**
     * Case-insensitive prefix test, e.g. "Tuple(Int32, String)" or "Array(UInt8)" is true; null is
     * false.
     */
    public static boolean isStructuredOtherType(String typeName) {
        if (typeName == null) {
            return false;
        }
        String upperTypeName = typeName.toUpperCase();
        return upperTypeName.startsWith(TUPLE_TYPE_MARKER)
            || upperTypeName.startsWith(ARRAY_TYPE_MARKER)
            || upperTypeName.startsWith(MAP_TYPE_MARKER);
    }

    /**
     * Goes through a Gson tree of the runtime class, so nested objects become maps and numbers
     * become Long or Double, e.g. an int field 5 comes back as 5L.
     */
    public static Map<String, Object> saveToMap(Object object) {
        return GSON.fromJson(GSON.toJsonTree(object, object.getClass()), MAP_TYPE_TOKEN);
    }

    /**
     * Writes the map as a JSON string and binds that to the class, the reverse of saveToMap.
     */
    public static <T> T loadFromMap(Class<T> theClass, Map<String, Object> map) {
        return GSON.fromJson(GSON.toJson(map), theClass);
    }

}
