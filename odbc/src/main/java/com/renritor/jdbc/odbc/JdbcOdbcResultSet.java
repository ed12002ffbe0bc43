/*
 * Presents the current row of an ODBC statement cursor as a JDBC ResultSet, reading column values
 * through JNA calls into the ODBC library. next() advances the cursor with SQLFetchScroll and
 * empties a per-row cache, and the typed getters then go through one of three helpers that check
 * the column, consult that cache, call SQLGetData and set wasNull. Fixed-size values are read in
 * one call into a JNA reference or structure, while text and binary values are pulled in 1024-byte
 * chunks and joined. JDBC column indexes are 1-based and are turned into driver columns by the
 * metadata. Closing releases the cursor, or the whole statement when the result set was created as
 * an orphan.
 */
package com.renritor.jdbc.odbc;

import com.renritor.jdbc.model.AbstractJdbcResultSet;
import com.renritor.jdbc.odbc.bridge.OdbcLibrary;
import com.renritor.jdbc.odbc.bridge.struct.OdbcDate;
import com.renritor.jdbc.odbc.bridge.struct.OdbcTime;
import com.renritor.jdbc.odbc.bridge.struct.OdbcTimestamp;
import com.renritor.jdbc.odbc.bridge.util.JnaUtil;
import com.renritor.jdbc.odbc.bridge.util.OdbcStatus;
import com.sun.jna.Memory;
import com.sun.jna.Structure;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.ShortByReference;

import java.io.ByteArrayOutputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

public class JdbcOdbcResultSet extends AbstractJdbcResultSet<JdbcOdbcStatement, JdbcOdbcResultSetMetaData> {

    /**
     * Size in bytes of each chunk read by getVariableData, and of the native block bound in next()
     * to receive the fetched-row count.
     */
    private static final int DATA_BUFFER_SIZE = 1024;

    /**
     * Values already read from the current row, at index columnIndex - 1: null means not read yet,
     * NULL_MARKER means SQL NULL, and anything else is the value in the Java type of the getter
     * that read it.
     */
    private final Object[] cachedRow;
    /**
     * Each helper sets this on every read, cache hits included, so wasNull() describes the last
     * getter called.
     */
    private boolean wasNull;
    private boolean closed;
    /**
     * When true the result set owns its statement, and close() closes that statement rather than
     * only its cursor.
     */
    private boolean orphan;

    public JdbcOdbcResultSet(JdbcOdbcStatement statement, JdbcOdbcResultSetMetaData metadata) throws SQLException {
        this(statement, metadata, false);
    }

    public JdbcOdbcResultSet(JdbcOdbcStatement statement, JdbcOdbcResultSetMetaData metadata, boolean orphan) throws SQLException {
        super(statement, metadata);

        // One cache slot per statement column, indexed by the 1-based JDBC column index minus one.
        cachedRow = new Object[statement.getColumnCount()];
        this.orphan = orphan;
    }

    public JdbcOdbcResultSet(JdbcOdbcStatement statement) throws SQLException {
        // Metadata covers all result columns
        this(statement, new JdbcOdbcResultSetMetaData(statement, null, null), false);
    }

    public JdbcOdbcResultSet(JdbcOdbcStatement statement, boolean orphan) throws SQLException {
        // Metadata covers all result columns
        this(statement, new JdbcOdbcResultSetMetaData(statement, null, null), orphan);
    }

    @Override
    public boolean next() throws SQLException {
        statement.ensureOpen();

        // Cached values belong to the previous row, so they are dropped before the cursor moves;
        // this also happens when the fetch finds no more rows.
        Arrays.fill(cachedRow, null);

        Memory fetchedRows = new Memory(DATA_BUFFER_SIZE);

        // Bind a buffer that receives the number of fetched rows (SQL_ATTR_ROWS_FETCHED_PTR)
        OdbcLibrary.INSTANCE.SQLSetStmtAttrW(statement.getHandle(), 26, fetchedRows, 0);

        // Move fetch cursor to the next row in current result set
        OdbcStatus rc = OdbcLibrary.INSTANCE.SQLFetchScroll(statement.getHandle(), OdbcLibrary.SQL_FETCH_NEXT, 0);
        // The end of the result is answered with false before check() is called; every other
        // return code goes through check().
        if (rc.code() == OdbcStatus.SQL_NO_DATA) {
            return false;
        }
        rc.check(statement.getResource());

        // Warnings are held by the statement, so the statement's warnings are cleared after each
        // row that is fetched.
        clearWarnings();

        return true;
    }

    @Override
    public boolean wasNull() {
        return wasNull;
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        // Text is requested as wide characters and read in chunks; each chunk is decoded from the
        // buffer as a wide string and appended, so the length handed to the extractor is not used
        // here.
        return getVariableData(
            columnIndex,
            OdbcLibrary.SQL_C_WCHAR,
            String.class,
            StringBuilder::new,
            StringBuilder::append,
            StringBuilder::toString,
            (mem, len) -> JnaUtil.getWideString(mem, 0));
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        // The value is read as a byte with SQL_C_BIT; any positive value is true and SQL NULL
        // gives false. getByte also caches a Byte, so a column read with both returns whichever
        // value was fetched first.
        Byte result = getSizedData(columnIndex, OdbcLibrary.SQL_C_BIT, Byte.class, ByteByReference::new, ByteByReference::getValue);
        return result != null && result > 0;
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        Byte result = getSizedData(columnIndex, OdbcLibrary.SQL_C_STINYINT, Byte.class, ByteByReference::new, ByteByReference::getValue);
        return result != null ? result : 0;
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        Short result = getSizedData(columnIndex, OdbcLibrary.SQL_C_SSHORT, Short.class, ShortByReference::new, ShortByReference::getValue);
        return result != null ? result : 0;
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        Integer result = getSizedData(columnIndex, OdbcLibrary.SQL_C_SLONG, Integer.class, IntByReference::new, IntByReference::getValue);
        return result != null ? result : 0;
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        // If reading as a 64-bit value throws an SQLException, the column is read again through
        // getInt, so the result then lies in the int range.
        try {
            Long result = getSizedData(columnIndex, OdbcLibrary.SQL_C_SBIGINT, Long.class, LongByReference::new, LongByReference::getValue);
            return result != null ? result : 0;
        } catch (SQLException e) {
            // Fall back to reading the value as an integer
            return getInt(columnIndex);
        }
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        Float result = getSizedData(columnIndex, OdbcLibrary.SQL_C_FLOAT, Float.class, FloatByReference::new, FloatByReference::getValue);
        return result != null ? result : 0;
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        Double result = getSizedData(columnIndex, OdbcLibrary.SQL_C_DOUBLE, Double.class, DoubleByReference::new, DoubleByReference::getValue);
        return result != null ? result : 0;
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        // Binary data is copied chunk by chunk using the byte count the helper passes in, and the
        // chunks are joined into one array.
        return getVariableData(
                columnIndex,
                OdbcLibrary.SQL_C_BINARY,
                byte[].class,
                ByteArrayOutputStream::new,
                ByteArrayOutputStream::writeBytes,
                ByteArrayOutputStream::toByteArray,
                (mem, len) -> mem.getByteArray(0, len));
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return statement.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        statement.clearWarnings();
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        Object value = getObjectValue(columnIndex);
        // The primitive getters give 0 or false for SQL NULL, which getObject reports as null.
        return wasNull ? null : value;
    }

    private Object getObjectValue(int columnIndex) throws SQLException {
        // The getter is chosen by the column's concise SQL type from the metadata, and the result
        // is boxed by that getter's return type, so a TINYINT comes back as Byte and an INTEGER as
        // Integer.
        int type = metadata.getColumnType(columnIndex);
        switch (type) {
            // BIT is read as a signed tiny integer and becomes Boolean true only for 1; 0, SQL
            // NULL and any other value give false.
            case Types.BIT: return getByte(columnIndex) == 1;
            case Types.TINYINT: return getByte(columnIndex);
            case Types.SMALLINT: return getShort(columnIndex);
            case Types.INTEGER: return getInt(columnIndex);
            // getLong returns a long, so this yields a Long even when it fell back to getInt.
            case Types.BIGINT: return getLong(columnIndex);
            // JDBC FLOAT is double precision, like DOUBLE.
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE: return getDouble(columnIndex);
            // Exact numbers keep every digit as a BigDecimal.
            case Types.NUMERIC:
            case Types.DECIMAL:
            case OdbcLibrary.SQL_DECFLOAT: return getBigDecimal(columnIndex);
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            // ODBC wide character types
            case OdbcLibrary.SQL_WCHAR:
            case Types.NVARCHAR:
            case OdbcLibrary.SQL_WLONGVARCHAR: return getString(columnIndex);
            case Types.DATE: return getDate(columnIndex);
            case Types.TIME: return getTime(columnIndex);
            case Types.TIMESTAMP: return getTimestamp(columnIndex);
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY: return getBytes(columnIndex);
            // Any type code not listed above ends in an OdbcException instead of a fallback
            // conversion.
            default: throw new OdbcException("Can't determine Java type for SQL type " + type);
        }
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        return metadata.findColumn(columnLabel);
    }

    /**
     * Fetch direction and size are stored on the statement; these four methods only forward to it.
     */
    @Override
    public void setFetchDirection(int direction) throws SQLException {
        getParent().setFetchDirection(direction);
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return getParent().getFetchDirection();
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        getParent().setFetchSize(rows);
    }

    @Override
    public int getFetchSize() throws SQLException {
        return getParent().getFetchSize();
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        OdbcDate result = getSizedData(columnIndex, OdbcLibrary.SQL_C_TYPE_DATE, OdbcDate.class, OdbcDate::new);
        // A null structure means the column was SQL NULL, which the getter reports as a null Date.
        if (result == null) {
            return null;
        }
        // The other fields are cleared first, so the date is at midnight in cal's time zone.
        // Calendar months are 0-based, so ODBC month 3 becomes 2.
        cal.clear();
        cal.set(Calendar.YEAR, result.year);
        cal.set(Calendar.MONTH, result.month - 1);
        cal.set(Calendar.DAY_OF_MONTH, result.day);
        return new Date(cal.getTimeInMillis());
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        OdbcTime result = getSizedData(columnIndex, OdbcLibrary.SQL_C_TYPE_TIME, OdbcTime.class, OdbcTime::new);
        if (result == null) {
            return null;
        }
        // The other fields are cleared first, so the date part is January 1, 1970.
        cal.clear();
        cal.set(Calendar.HOUR_OF_DAY, result.hour);
        cal.set(Calendar.MINUTE, result.minute);
        cal.set(Calendar.SECOND, result.second);
        return new Time(cal.getTimeInMillis());
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        // cal is not cleared here as it is in getDate and getTime; every field from year down to
        // millisecond is set instead, and the caller's Calendar is changed in place.
        OdbcTimestamp result = getSizedData(columnIndex, OdbcLibrary.SQL_C_TYPE_TIMESTAMP, OdbcTimestamp.class, OdbcTimestamp::new);
        if (result == null) {
            return null;
        }
        cal.set(Calendar.YEAR, result.date.year);
        cal.set(Calendar.MONTH, result.date.month - 1);
        cal.set(Calendar.DAY_OF_MONTH, result.date.day);
        cal.set(Calendar.HOUR_OF_DAY, result.time.hour);
        cal.set(Calendar.MINUTE, result.time.minute);
        cal.set(Calendar.SECOND, result.time.second);
        // ODBC carries the fraction in billionths of a second, and dividing by 1,000,000 keeps
        // whole milliseconds: 123456789 becomes 123, so the Timestamp has only millisecond
        // precision.
        cal.set(Calendar.MILLISECOND, result.fraction / 1000000);
        return new Timestamp(cal.getTimeInMillis());
    }

    public JdbcOdbcStatement getParent() {
        return this.statement;
    }

    @Override
    public boolean isClosed() {
        // The result set also counts as closed once the statement handle is closed, even if
        // close() was never called on it.
        return closed || statement.getHandle().isClosed();
    }

    @Override
    public void close() throws SQLException {
        // Testing closed first makes a repeated close() do nothing for both kinds of result set.
        if (!closed && orphan) {
            // An orphan result set owns its statement, so closing it closes the statement too
            getStatement().close();
        } else if (!isClosed()) {
            // The cursor is closed so the statement can run again. Its return code is not
            // checked: there may be no open cursor left to close.
            OdbcLibrary.INSTANCE.SQLCloseCursor(statement.getHandle());
        }
        // Set in every branch, so later calls skip both the statement close and SQLCloseCursor.
        closed = true;
    }

    /**
     * Reads a fixed-layout ODBC structure such as a date, time or timestamp. The driver fills the
     * structure's memory through SQLGetData, with the structure size as buffer length, and JNA
     * copies the native fields back into the Java object after the call; the filled structure
     * itself is cached for the row.
     */
    private <R extends Structure> R getSizedData(int columnIndex, int targetType, Class<R> type, Supplier<R> supplier) throws SQLException {
        statement.ensureOpen();

        ensureColumn(columnIndex);

        // A cached NULL_MARKER answers with null, while a cached value of a different Java class
        // is ignored and the column is fetched again from the driver.
        Object cachedValue = cachedRow[columnIndex - 1];
        if (cachedValue != null) {
            wasNull = cachedValue == NULL_MARKER;
            if (cachedValue == NULL_MARKER) {
                return null;
            }
            if (type.isInstance(cachedValue)) {
                return type.cast(cachedValue);
            }
        }

        // Allocate memory large enough to contain requested data
        R container = supplier.get();

        // Used to store indication of available data in the buffer
        LongByReference length = new LongByReference();

        // Retrieve data
        OdbcLibrary.INSTANCE.SQLGetData(getStatement().getHandle(), (short) metadata.getColumnIndex(columnIndex), (short) targetType, container, container.size(), length).check(statement.getResource());

        // Check whether column value is NULL (SQL_NULL_DATA)
        if (length.getValue() == OdbcLibrary.SQL_NULL_DATA) {
            wasNull = true;
            // NULL_MARKER is stored rather than null, because null in the cache means the column
            // has not been read yet.
            cachedRow[columnIndex - 1] = NULL_MARKER;
            return null;
        }

        wasNull = false;
        cachedRow[columnIndex - 1] = container;

        return container;
    }

    /**
     * Reads a fixed-size scalar into a JNA reference, with a buffer length of 0, which ODBC
     * ignores for fixed-length C types; extractor turns the reference into a boxed value. Example:
     * getInt passes SQL_C_SLONG, an IntByReference and IntByReference::getValue, so an INTEGER 42
     * is cached and returned as Integer 42.
     */
    private <T extends ByReference, R> R getSizedData(int columnIndex, int targetType, Class<R> type, Supplier<T> supplier, Function<T, R> extractor) throws SQLException {
        statement.ensureOpen();

        ensureColumn(columnIndex);

        Object cachedValue = cachedRow[columnIndex - 1];
        if (cachedValue != null) {
            wasNull = cachedValue == NULL_MARKER;
            if (cachedValue == NULL_MARKER) {
                return null;
            }
            if (type.isInstance(cachedValue)) {
                return type.cast(cachedValue);
            }
        }

        T container = supplier.get();

        LongByReference length = new LongByReference();
        OdbcLibrary.INSTANCE.SQLGetData(getParent().getHandle(), (short) metadata.getColumnIndex(columnIndex), (short) targetType, container, 0, length).check(getStatement().getResource());

        if (length.getValue() == OdbcLibrary.SQL_NULL_DATA) {
            wasNull = true;
            cachedRow[columnIndex - 1] = NULL_MARKER;
            return null;
        }

        R output = extractor.apply(container);

        wasNull = false;
        // The boxed value, not the reference, is cached, so the class check above matches the
        // getter's Java type.
        cachedRow[columnIndex - 1] = output;

        return output;
    }

    /**
     * Reads a value of unknown length in DATA_BUFFER_SIZE chunks: creator makes the accumulating
     * object, extractor turns each filled chunk into a piece, accumulator appends it and finalizer
     * builds the cached result. Example for a 2500-byte binary value: the first call reports 2500
     * with SQL_SUCCESS_WITH_INFO and keeps 1024 bytes, the second reports 1476 and keeps 1024, and
     * the third reports 452 with SQL_SUCCESS and keeps 452, ending the loop with all 2500 bytes.
     */
    private <T, V, R> R getVariableData(
        int columnIndex,
        short targetType,
        Class<R> type,
        Supplier<T> creator,
        BiConsumer<T, V> accumulator,
        Function<T, R> finalizer,
        BiFunction<Memory, Integer, V> extractor) throws SQLException {
        statement.ensureOpen();

        ensureColumn(columnIndex);

        Object cachedValue = cachedRow[columnIndex - 1];
        if (cachedValue != null) {
            wasNull = cachedValue == NULL_MARKER;
            if (cachedValue == NULL_MARKER) {
                return null;
            }
            if (type.isInstance(cachedValue)) {
                return type.cast(cachedValue);
            }
            // The driver hands over text and binary data once per row, so a column read by
            // getString or getBytes can't be read again as the other.
            if (cachedValue instanceof String || cachedValue instanceof byte[]) {
                throw new SQLException("Column " + columnIndex + " was already read as " + cachedValue.getClass().getSimpleName());
            }
        }

        OdbcStatus status;
        LongByReference length = new LongByReference();
        // The accumulating object is created before the loop, so the chunks from every call land
        // in the same object.
        T container = creator.get();

        // Allocate memory for incremental retrieval
        try (Memory buffer = new Memory(DATA_BUFFER_SIZE)) {
            // Retrieve data incrementally
            do {
                status = OdbcLibrary.INSTANCE.SQLGetData(getParent().getHandle(), (short) metadata.getColumnIndex(columnIndex), targetType, buffer, DATA_BUFFER_SIZE, length);

                if (status.code() != OdbcStatus.SQL_NO_DATA) {
                    // SQL_NO_DATA skips the check. It also ends the loop, because only
                    // SQL_SUCCESS_WITH_INFO continues.
                    status.check(getStatement().getResource());
                }

                // A negative length reported with SQL_SUCCESS is treated as an error, which yields NULL
                if (status.code() == OdbcStatus.SQL_SUCCESS && length.getValue() < 0) {
                    // In ODBC both SQL_NULL_DATA and SQL_NO_TOTAL are negative, so with plain
                    // SQL_SUCCESS they land here and the column ends up as NULL; the switch below
                    // only meets them with SQL_SUCCESS_WITH_INFO.
                    status = new OdbcStatus(OdbcStatus.SQL_ERROR);
                }

                // Length may contain special values (SQL_NO_TOTAL, SQL_NULL_DATA)
                if (status.succeeded()) {
                    int remaining;
                    switch ((int) length.getValue()) {
                        case OdbcLibrary.SQL_NO_TOTAL:
                            // With the total unknown, the whole buffer is taken as filled.
                            remaining = (int) buffer.size();
                            break;
                        case OdbcLibrary.SQL_NULL_DATA:
                            // This return skips the NULL_MARKER caching done after the loop, and
                            // the try block frees the buffer on the way out.
                            wasNull = true;
                            return null;
                        default:
                            // Length may exceed the buffer size
                            remaining = (int) length.getValue();
                            break;
                    }
                    // Each chunk is capped at the buffer size, because the reported length counts
                    // all data still left, not just what fits in this call.
                    accumulator.accept(container, extractor.apply(buffer, Math.min(remaining, DATA_BUFFER_SIZE)));
                }
                // Continue while data is truncated (SQL_SUCCESS_WITH_INFO)
            } while (status.code() == OdbcStatus.SQL_SUCCESS_WITH_INFO);
        }

        // An SQL_ERROR status still set after the loop, such as the one made above for a negative
        // length, is reported and cached as SQL NULL.
        wasNull = status.code() == OdbcStatus.SQL_ERROR;
        if (wasNull) {
            cachedRow[columnIndex - 1] = NULL_MARKER;
            return null;
        }

        // The finalizer runs once after the last chunk, so string pieces are joined a single time.
        R output = finalizer.apply(container);

        cachedRow[columnIndex - 1] = output;

        return output;
    }

    /**
     * Bounds come from the metadata's column count, so only columns the metadata exposes can be
     * read; index 0 or count + 1 throws before the cache array is touched.
     */
    private void ensureColumn(int index) throws SQLException {
        int count = metadata.getColumnCount();
        if (index <= 0 || index > count) {
            throw new SQLException("Column " + index + " out of bounds [1, " + count + "]");
        }
    }
}
