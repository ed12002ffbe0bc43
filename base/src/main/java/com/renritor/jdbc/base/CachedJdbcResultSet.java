package com.renritor.jdbc.base;

import com.renritor.jdbc.model.AbstractJdbcResultSet;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * A result set over rows held in memory. index is the 0-based cursor, -1 before the first row;
 * a null rows array means the result set is closed.
 */
public class CachedJdbcResultSet<S extends Statement, M extends CachedJdbcResultSetMetaData<S, R>, R>
    extends AbstractJdbcResultSet<S, M> {

    protected R[] rows;
    protected int index = -1;
    private boolean lastWasNull;

    public CachedJdbcResultSet(S statement, M metadata, R[] rows) {
        super(statement, metadata);
        this.rows = rows;
    }

    private void checkRows() throws SQLException {
        if (rows == null) {
            throw new SQLException("Result set is closed", "24000");
        }
    }

    @Override
    public boolean next() throws SQLException {
        checkRows();
        if (index < rows.length) {
            index++;
        }
        return index < rows.length;
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        checkRows();
        if (index < 0 || index >= rows.length) {
            throw new SQLException("Cursor is not on a row", "24000");
        }
        Object value = metadata.getColumnInfo(columnIndex).valueReader().apply(rows[index]);
        lastWasNull = value == null;
        return value;
    }

    @Override
    public boolean wasNull() throws SQLException {
        return lastWasNull;
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        int column = metadata.findColumnIndex(columnLabel);
        if (column == 0) {
            throw new SQLException("Column not found: " + columnLabel, "42S22");
        }
        return column;
    }

    @Override
    public void close() throws SQLException {
        rows = null;
    }

    @Override
    public boolean isClosed() throws SQLException {
        return rows == null;
    }

    @Override
    public int getRow() throws SQLException {
        checkRows();
        return index >= 0 && index < rows.length ? index + 1 : 0;
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        checkRows();
        return index < 0 && rows.length > 0;
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        checkRows();
        return index >= rows.length && rows.length > 0;
    }

    @Override
    public boolean isFirst() throws SQLException {
        checkRows();
        return index == 0 && rows.length > 0;
    }

    @Override
    public boolean isLast() throws SQLException {
        checkRows();
        return index >= 0 && index == rows.length - 1;
    }
}
