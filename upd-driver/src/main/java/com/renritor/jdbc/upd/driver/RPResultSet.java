/*
 * Wraps a rows-and-metadata result received over the remote protocol as a JDBC result set, holding
 * every row in memory. A 1-based cursor moves forward via next(), and each typed getter goes
 * through getObject, which turns string cells into Java values using the column's JDBC type from
 * the metadata. Label lookups go through a lazily built, case-insensitive name map. Closing tells
 * the remote side to release the result, but only when a statement was supplied.
 */
package com.renritor.jdbc.upd.driver;

import com.renritor.jdbc.model.AbstractJdbcResultSet;
import com.renritor.jdbc.upd.protocol.UPDArray;
import com.renritor.jdbc.upd.protocol.UPDBlob;
import com.renritor.jdbc.upd.protocol.UPDClob;
import com.renritor.jdbc.upd.protocol.UPDException;
import com.renritor.jdbc.upd.protocol.UPDResultSet;
import com.renritor.jdbc.upd.protocol.UPDResultSetMetaData;
import com.renritor.jdbc.upd.protocol.UPDStruct;
import com.renritor.jdbc.upd.protocol.UPDUtils;
import com.renritor.jdbc.upd.protocol.UPDXML;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.jkiss.utils.Base64;
import org.jkiss.utils.CommonUtils;

/**
 * Remote protocol result set
 */
public class RPResultSet extends AbstractJdbcResultSet<RPStatement, RPResultSetMetaData> {

    /**
     * Shared Gson instance used to turn JSON text in ARRAY, STRUCT and OTHER cells into objects.
     */
    private static final Gson GSON = UPDUtils.GSON;

    /**
     * Holds both the rows and the column metadata; getCurrentRow, getColumnIndex, getMetaData and
     * close all read from it.
     */
    private final UPDResultSet result;
    /**
     * Zero before the first next() call; while positioned on a row it equals that row's 1-based
     * number.
     */
    private transient int cursor = 0;
    private transient boolean closed;
    private transient boolean wasNull;
    /**
     * Built on the first label lookup and kept afterwards; it maps upper-cased column labels to
     * 1-based indexes.
     */
    private transient Map<String, Integer> nameMap;

    public RPResultSet(
        RPStatement statement,
        UPDResultSet result)
    {
        // No metadata is passed here; getMetaData builds it from the protocol result the first
        // time it is asked for.
        super(statement, null);
        this.result = result;
    }

    /**
     * With no statement, close() only sets the closed flag and makes no remote call.
     */
    public RPResultSet(
        UPDResultSet result)
    {
        super(null, null);
        this.result = result;
    }

    /**
     * Label matching ignores case because both the stored labels and the requested label are
     * upper-cased. Locale.ENGLISH keeps the case mapping the same under any default locale, such
     * as Turkish dotted and dotless i.
     */
    private int getColumnIndex(String columnLabel) throws UPDException {
        if (nameMap == null) {
            nameMap = new HashMap<>();
            UPDResultSetMetaData.ColumnInfo[] columns = result.getMetaData().getColumns();
            for (int i = 0; i < columns.length; i++) {
                // If two columns share a label, the later put overwrites the earlier, so the last
                // such column wins.
                nameMap.put(columns[i].getLabel().toUpperCase(Locale.ENGLISH), i + 1);
            }
        }
        Integer index = nameMap.get(columnLabel.toUpperCase(Locale.ENGLISH));
        if (index == null) {
            throw new UPDException("Column '" + columnLabel + "' is not present in result set");
        }
        return index;
    }

    UPDResultSet getResult() {
        return result;
    }

    /**
     * Requires next() to have been called and to have landed on a row. Because cursor is 1-based,
     * the list is read at cursor - 1.
     */
    private Object[] getCurrentRow() throws UPDException {
        List<Object[]> rows = result.getRows();
        if (cursor < 1) {
            throw new UPDException("Fetch not started");
        } else if (cursor > rows.size()) {
            throw new UPDException("Fetch ended");
        }
        return rows.get(cursor - 1);
    }

    @Override
    public boolean next() throws SQLException {
        // Compares first, then increments, so cursor moves even when false is returned. With two
        // rows: 0<2 is true and cursor becomes 1, 1<2 is true and cursor becomes 2, 2<2 is false
        // and cursor becomes 3. After that, getCurrentRow reports "Fetch ended".
        return cursor++ < result.getRows().size();
    }

    @Override
    public void close() throws SQLException {
        // A second close() returns here without contacting the server again.
        if (closed) {
            return;
        }
        if (statement != null) {
            statement.getConnection().getProtocol().closeResultSet(
                statement.getUpdStatement().getConnectionId(),
                statement.getUpdStatement().getId(),
                result.getId());
        }
        // Set only after the remote call; if that call throws, the set still reports itself as
        // open.
        closed = true;
    }

    @Override
    public boolean wasNull() throws SQLException {
        // Reflects the most recent getObject call, which every getter in this class goes through.
        return wasNull;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {

    }

    @Override
    public String getCursorName() throws SQLException {
        return null;
    }

    @Override
    public RPResultSetMetaData getMetaData() throws SQLException {
        // Built lazily and cached; getObject uses it for each string cell to find the column type.
        if (metadata == null) {
            metadata = new RPResultSetMetaData(
                this,
                result.getMetaData());
        }
        return metadata;
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        Object[] currentRow = getCurrentRow();
        // Checks the index against the current row's width rather than the metadata column count.
        if (columnIndex < 1 || columnIndex > currentRow.length) {
            throw new UPDException("Column index " + columnIndex + " is beyond range (1-" + currentRow.length + ")");
        }
        Object value = currentRow[columnIndex - 1];

        // Computed before any conversion, so it records whether the raw cell was null.
        wasNull = (value == null);

        // Only string cells are converted; values that arrive already typed are returned
        // unchanged.
        if (value instanceof String strValue) {
            // We get string from remote server and need to convert it to proper JDBC type here
            RPResultSetMetaData md = getMetaData();
            int colType = md.getColumnType(columnIndex);
            String colTypeName = md.getColumnTypeName(columnIndex);
            // Columns the utility treats as local-time-zone types are read as plain timestamps.
            // Other time-zone types are parsed as OffsetDateTime under TIMESTAMP_WITH_TIMEZONE.
            if (UPDUtils.isLocalTimeZoneType(colType, colTypeName)) {
                colType = Types.TIMESTAMP;
            } else if (UPDUtils.isTimeZoneType(colType, colTypeName)) {
                colType = Types.TIMESTAMP_WITH_TIMEZONE;
            }
            // Parse supported static typed
            try {
                switch (colType) {
                    case Types.CHAR:
                    case Types.VARCHAR:
                    case Types.LONGVARCHAR:
                        // Simple string value. Keep it as is.
                        break;
                    case Types.NUMERIC:
                    case Types.DECIMAL:
                        value = new BigDecimal(strValue);
                        break;
                    case Types.DATE:
                        // Date in ISO format
                        value = parseDate(java.sql.Date.class, strValue);
                        break;
                    case Types.TIME:
                        // Time in ISO format
                        value = parseDate(java.sql.Time.class, strValue);
                        break;
                    case Types.TIMESTAMP:
                        // Timestamp.valueOf expects the JDBC escape form with a space between date
                        // and time; other text throws and lands in the catch below.
                        value = java.sql.Timestamp.valueOf(strValue);
                        break;
                    case Types.BINARY:
                    case Types.VARBINARY:
                    case Types.LONGVARBINARY:
                        // Binary cells arrive as Base64 text and are decoded to a byte[], which
                        // getBytes and getBlob then accept directly.
                        value = Base64.decode(strValue);
                        break;
                    case Types.BIT:
                        // Sometimes boolean type is mapped to non-boolean type
                        if (UPDUtils.isBooleanType(colType, colTypeName)) {
                            // Boolean.parseBoolean ignores case, so "1", "true" and "TRUE" give
                            // true, while "0", "false" and anything else give false.
                            value = "1".equals(strValue) || Boolean.parseBoolean(strValue);
                        } else {
                            // Return as long
                            value = CommonUtils.toLong(strValue);
                        }
                        break;
                    case Types.BOOLEAN:
                        value = "1".equals(strValue) || Boolean.parseBoolean(strValue);
                        break;
                    case Types.TINYINT:
                        value = Byte.parseByte(strValue);
                        break;
                    case Types.SMALLINT:
                        value = Short.parseShort(strValue);
                        break;
                    case Types.INTEGER:
                        value = Integer.parseInt(strValue);
                        break;
                    case Types.BIGINT:
                        value = Long.parseLong(strValue);
                        break;
                    case Types.FLOAT:
                    case Types.REAL:
                        value = Float.parseFloat(strValue);
                        break;
                    case Types.DOUBLE:
                        value = Double.parseDouble(strValue);
                        break;
                    case Types.ARRAY:
                        value = GSON.fromJson(strValue, UPDArray.class);
                        break;
                    case Types.STRUCT:
                        value = GSON.fromJson(strValue, UPDStruct.class);
                        break;
                    case Types.TIMESTAMP_WITH_TIMEZONE:
                        // Needs an explicit offset in ISO form; getObject(int, Class) can then
                        // turn it into ZonedDateTime.
                        value = OffsetDateTime.parse(strValue);
                        break;
                    case Types.BLOB:
                        value = new UPDBlob(Base64.decode(strValue));
                        break;
                    case Types.CLOB:
                        value = new UPDClob(strValue);
                        break;
                    case Types.SQLXML:
                        value = new UPDXML(strValue);
                        break;
                    case Types.OTHER:
                        // OTHER columns are decoded by their type name; see parseOtherValue.
                        value = parseOtherValue(colTypeName, strValue);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Conversion failure is not fatal - the original string value is returned
                BaseProxyDriver.parentLogger.log(Level.WARNING, "Error converting string to datetime", e);
            }
        }

        return value;
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        return getObject(getColumnIndex(columnLabel));
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // Goes through the converting getObject first, so the target-type check sees the converted
        // value.
        Object value = getObject(columnIndex);
        if (value == null) {
            return null;
        }
        if (type.isInstance(value)) {
            return type.cast(value);
        } else if (value instanceof OffsetDateTime odt) {
            if (type == ZonedDateTime.class) {
                // An OffsetDateTime can be requested as ZonedDateTime. Any other mismatch is
                // handed to the parent class.
                return type.cast(odt.toZonedDateTime());
            }
        }
        return super.getObject(columnIndex, type);
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        // A DATE column read as int yields only its year component; all other values use the
        // parent conversion.
        if (value instanceof java.sql.Date d) {
            return d.toLocalDate().getYear();
        } else {
            return super.getInt(columnIndex);
        }
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return (byte[]) value;
        } else if (value instanceof Blob b) {
            // Blob positions start at 1, so this reads the whole content. The length is narrowed
            // to int for the call.
            return b.getBytes(1, (int) b.length());
        } else {
            // Any other value, including a string left unconverted, is returned as its UTF-8 text
            // bytes.
            return value.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        if (value == null) {
            return null;
        } else if (value instanceof Blob) {
            return (Blob) value;
        } else if (value instanceof byte[]) {
            // Decoded BINARY-family cells are byte arrays, so they are wrapped in a blob here
            // instead of being rejected.
            return new UPDBlob((byte[]) value);
        }
        throw new SQLException("Column " + columnIndex + " value is not a blob: " + value.getClass().getName());
    }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException {
        return getBlob(getColumnIndex(columnLabel));
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        if (value == null) {
            return null;
        } else if (value instanceof Clob) {
            return (Clob) value;
        }
        // No wrapping from String is done, so a CHAR or VARCHAR cell read through getClob throws
        // here.
        throw new SQLException("Column " + columnIndex + " value is not a clob: " + value.getClass().getName());
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException {
        return getClob(getColumnIndex(columnLabel));
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        if (value == null) {
            return null;
        } else if (value instanceof NClob) {
            return (NClob) value;
        }
        // Only values that already implement NClob are accepted; no conversion is attempted.
        throw new SQLException("Column " + columnIndex + " value is not an nclob: " + value.getClass().getName());
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        return getNClob(getColumnIndex(columnLabel));
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        if (value == null) {
            return null;
        } else if (value instanceof Array) {
            return (Array) value;
        }
        // Only values that already implement java.sql.Array pass; anything else, including the
        // Object[] from parseOtherValue, throws.
        throw new SQLException("Column " + columnIndex + " value is not an array: " + value.getClass().getName());
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        // Throws UPDException instead of returning a value when the label is unknown.
        return getColumnIndex(columnLabel);
    }

    @Override
    public boolean isClosed() throws SQLException {
        return closed;
    }

    /**
     * Chooses the decoding by type name prefix, with no case sensitivity. For example,
     * "Array(Int32)" upper-cases to a name starting with "ARRAY" and "[1,2]" becomes an Object[]
     * of two elements. A name starting with "MAP" is decoded as a JSON object into a Map. Without
     * a type name the text is kept as is.
     */
    private static Object parseOtherValue(String colTypeName, String strValue) {
        if (colTypeName == null) {
            return strValue;
        }
        String upperTypeName = colTypeName.toUpperCase(Locale.ENGLISH);
        if (upperTypeName.startsWith("TUPLE") || upperTypeName.startsWith("ARRAY")) {
            // Tuple is an ordered collection of items
            return GSON.fromJson(strValue, Object[].class);
        } else if (upperTypeName.startsWith("MAP")) {
            // Map is a list of key-value pairs
            return GSON.fromJson(strValue, Map.class);
        } else {
            // Unrecognised type names keep the text unchanged, as does a null type name above.
            return strValue;
        }
    }
}
