/*
 * Presents a server result that is already held in memory as a forward-only JDBC result set. The
 * rows come from UPDResultSet.getRows(), and a 1-based cursor picks the current row, so getObject
 * reads values straight from that list. Column labels are matched without regard to case through a
 * map that is built on first use. Metadata is wrapped on demand. Once it exists, string values in
 * date, time and timestamp columns are converted on read. Closing sends a close request through
 * the statement's protocol, but only when the result set was created with a statement.
 */
package com.renritor.jdbc.upd.driver;

import com.renritor.jdbc.model.AbstractJdbcResultSet;
import com.renritor.jdbc.upd.protocol.UPDException;
import com.renritor.jdbc.upd.protocol.UPDResultSet;
import com.renritor.jdbc.upd.protocol.UPDResultSetMetaData;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.jkiss.code.NotNull;

/**
 * RPResultSet
 */
public class RPResultSet extends AbstractJdbcResultSet<RPStatement, RPResultSetMetaData> {

    @NotNull
    private final UPDResultSet result;
    /**
     * Position of the current row, where 0 means before the first row and N means the Nth row;
     * next() raises it by one on every call, even past the end.
     */
    private transient int cursor = 0;
    private transient boolean closed;
    private transient boolean wasNull;
    /**
     * Maps each upper-cased column label to its 1-based index; when two columns share a label, the
     * later column overwrites the earlier entry and wins.
     */
    private transient Map<String, Integer> nameMap;

    public RPResultSet(@NotNull RPStatement statement, @NotNull UPDResultSet result) {
        super(statement, null);
        this.result = result;
    }

    public RPResultSet(@NotNull UPDResultSet result) {
        super(null, null);
        this.result = result;
    }

    /**
     * Builds nameMap on the first lookup and reuses it afterwards; both the stored labels and the
     * requested label are upper-cased with Locale.ENGLISH, so "name" and "NAME" resolve to the
     * same column.
     */
    private int getColumnIndex(String columnLabel) throws UPDException {
        if (nameMap == null) {
            nameMap = new HashMap<>();
            UPDResultSetMetaData.ColumnInfo[] columns = result.getMetaData().getColumns();
            for (int i = 0; i < columns.length; i++) {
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
     * With 2 rows, cursor 0 throws "Fetch not started", cursors 1 and 2 return rows 0 and 1, and
     * cursor 3, reached after next() has returned false, throws "Fetch ended".
     */
    private Object[] getCurrentRow() throws UPDException {
        List<Object[]> rows = result.getRows();
        if (cursor < 1) {
            throw new UPDException("Fetch not started");
        }
        if (cursor > rows.size()) {
            throw new UPDException("Fetch ended");
        }
        return rows.get(cursor - 1);
    }

    @Override
    public boolean next() throws SQLException {
        // The comparison uses the value before the increment: with 2 rows, calls see 0, 1 and 2,
        // and return true, true, false, leaving the cursor at 1, 2 and 3.
        if (cursor++ < result.getRows().size()) {
            return true;
        }
        return false;
    }

    @Override
    public void close() throws SQLException {
        if (closed) {
            return;
        }
        // A result set built without a statement has no server-side handle to release, so it only
        // marks itself closed; the closed flag makes repeated close() calls do nothing.
        if (statement != null) {
            statement.getConnection().getProtocol().closeResultSet(statement.getUpdStatement().getConnectionId(), statement.getUpdStatement().getId(), result.getId());
        }
        closed = true;
    }

    @Override
    public boolean wasNull() throws SQLException {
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
        // The metadata is created on the first call and then cached; getObject converts datetime
        // strings only after this method has been called at least once.
        if (metadata == null) {
            metadata = new RPResultSetMetaData(this, result.getMetaData());
        }
        return metadata;
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        Object[] currentRow = getCurrentRow();

        if (columnIndex < 1 || columnIndex > currentRow.length) {
            throw new UPDException("Column index " + columnIndex + " is beyond range (1-" + currentRow.length + ")");
        }
        Object value = currentRow[columnIndex - 1];
        // wasNull is set from the raw cell before any conversion, so it reflects whether the
        // stored value is null.
        wasNull = (value == null);

        // If value is string and metadata set and column is datetime
        // then try to convert string value to datetime
        if (metadata != null && value instanceof String) {
            String strValue = (String)value;
            try {
                // The column's JDBC type comes from the metadata; string values in any other type
                // are returned unchanged.
                switch (metadata.getColumnType(columnIndex)) {
                    case Types.DATE:
                        value = parseDate(Date.class, strValue);
                        break;
                    case Types.TIME:
                        value = parseDate(Time.class, strValue);
                        break;
                    case Types.TIMESTAMP:
                    case Types.TIMESTAMP_WITH_TIMEZONE:
                        value = parseDate(Timestamp.class, strValue);
                        break;
                }
            } catch (Exception e) {
                // If parsing fails, the failure is logged and the original string is returned
                // instead of an exception being thrown.
                UPDDriver.parentLogger.log(Level.WARNING, "Error converting string to datetime", e);
           }
        }
        return value;
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        int index = getColumnIndex(columnLabel);
        return getObject(index);
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        return getColumnIndex(columnLabel);
    }

    @Override
    public boolean isClosed() throws SQLException {
        return closed;
    }
}
