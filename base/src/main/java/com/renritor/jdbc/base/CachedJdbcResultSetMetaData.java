package com.renritor.jdbc.base;

import com.renritor.jdbc.model.AbstractJdbcResultSetMetaData;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Metadata of an in-memory result set, answered from its ColumnInfo array.
 */
public class CachedJdbcResultSetMetaData<S extends Statement, R> extends AbstractJdbcResultSetMetaData<S> {

    private final ColumnInfo<R>[] columns;

    public CachedJdbcResultSetMetaData(S statement, ColumnInfo<R>[] columns) {
        super(statement);
        this.columns = columns;
    }

    ColumnInfo<R> getColumnInfo(int column) throws SQLException {
        if (column < 1 || column > columns.length) {
            throw new SQLException("Invalid column index: " + column, "07009");
        }
        return columns[column - 1];
    }

    int findColumnIndex(String label) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].columnLabel() != null && columns[i].columnLabel().equalsIgnoreCase(label)) {
                return i + 1;
            }
        }
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].columnName() != null && columns[i].columnName().equalsIgnoreCase(label)) {
                return i + 1;
            }
        }
        return 0;
    }

    @Override
    public int getColumnCount() throws SQLException {
        return columns.length;
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        return false;
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        return false;
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
        return false;
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
        return false;
    }

    @Override
    public int isNullable(int column) throws SQLException {
        return getColumnInfo(column).nullable();
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        return false;
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        return 0;
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        ColumnInfo<R> info = getColumnInfo(column);
        return info.columnLabel() != null ? info.columnLabel() : info.columnName();
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return getColumnInfo(column).columnName();
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        return getColumnInfo(column).schemaName();
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        return getColumnInfo(column).precision();
    }

    @Override
    public int getScale(int column) throws SQLException {
        return 0;
    }

    @Override
    public String getTableName(int column) throws SQLException {
        return getColumnInfo(column).tableName();
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        return getColumnInfo(column).catalogName();
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        return getColumnInfo(column).type();
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        return getColumnInfo(column).typeName();
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
        return true;
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
        return false;
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        return false;
    }
}
