/*
 * Answers JDBC metadata questions about a result set by delegating each call to the column
 * descriptions held in UPDResultSetMetaData. The column index is passed unchanged to getColumn,
 * and each boolean property is read as the presence of a UPDColumnFlag on that column. RPResultSet
 * creates this object lazily, and the types reported here drive its datetime conversion in
 * getObject.
 */
package com.renritor.jdbc.upd.driver;

import com.renritor.jdbc.model.AbstractJdbcResultSetMetaData;
import com.renritor.jdbc.upd.protocol.UPDColumnFlag;
import com.renritor.jdbc.upd.protocol.UPDResultSetMetaData;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.jkiss.code.NotNull;

/**
 * RPResultSetMetaData
 */
public class RPResultSetMetaData extends AbstractJdbcResultSetMetaData<RPStatement> {

    @NotNull
    private final RPResultSet resultSet;
    @NotNull
    private final UPDResultSetMetaData metaData;

    public RPResultSetMetaData(@NotNull RPResultSet resultSet, @NotNull UPDResultSetMetaData metaData) throws SQLException {
        // The owning result set's statement becomes the statement of this metadata; for a result
        // set created without a statement, that value is null.
        super(resultSet.getStatement());
        this.resultSet = resultSet;
        this.metaData = metaData;
    }

    @Override
    public int getColumnCount() throws SQLException {
        // The count comes from the same columns array that RPResultSet uses to build its
        // label-to-index map, so indexes from findColumn fall within this count.
        return metaData.getColumns().length;
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        // Every flag-based method here returns false when the flag is absent; there is no separate
        // "unknown" answer.
        return metaData.getColumn(column).hasFlag(UPDColumnFlag.AUTO_INCREMENT);
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        return metaData.getColumn(column).hasFlag(UPDColumnFlag.CASE_SENSITIVE);
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
        return metaData.getColumn(column).hasFlag(UPDColumnFlag.SEARCHABLE);
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
        return metaData.getColumn(column).hasFlag(UPDColumnFlag.CURRENCY);
    }

    @Override
    public int isNullable(int column) throws SQLException {
        // Only two outcomes are possible: columnNullable when the NULLABLE flag is set, and
        // columnNoNulls otherwise, so columnNullableUnknown is never reported.
        return metaData.getColumn(column).hasFlag(UPDColumnFlag.NULLABLE) ? ResultSetMetaData.columnNullable :
            ResultSetMetaData.columnNoNulls;
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        return metaData.getColumn(column).hasFlag(UPDColumnFlag.SIGNED);
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        return metaData.getColumn(column).getDisplaySize();
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        // This label is the same value RPResultSet upper-cases for lookup by name, so
        // getObject(String) matches it without regard to case.
        return metaData.getColumn(column).getLabel();
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return metaData.getColumn(column).getName();
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        return metaData.getColumn(column).getPrecision();
    }

    @Override
    public int getScale(int column) throws SQLException {
        return metaData.getColumn(column).getScale();
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        return metaData.getColumn(column).getCatalog();
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        return metaData.getColumn(column).getSchema();
    }

    @Override
    public String getTableName(int column) throws SQLException {
        return metaData.getColumn(column).getTable();
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        // RPResultSet.getObject switches on this value: DATE, TIME, TIMESTAMP and
        // TIMESTAMP_WITH_TIMEZONE make string cells get parsed into java.sql datetime objects.
        return metaData.getColumn(column).getType();
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        return metaData.getColumn(column).getTypeName();
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
        return metaData.getColumn(column).hasFlag(UPDColumnFlag.READ_ONLY);
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
        return metaData.getColumn(column).hasFlag(UPDColumnFlag.WRITABLE);
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        return metaData.getColumn(column).hasFlag(UPDColumnFlag.DEFINITELY_WRITABLE);
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
        // The class name is passed through as the protocol reports it, and it can differ from the
        // class getObject returns after converting a datetime string.
        return metaData.getColumn(column).getClassName();
    }
}
