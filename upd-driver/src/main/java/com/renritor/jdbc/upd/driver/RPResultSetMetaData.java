/*
 * Answers JDBC column-metadata queries for a result set by looking up one column descriptor in the
 * protocol metadata and reading a single property from it. Every per-column method repeats that
 * lookup through getColumn, with no caching. Flag tests become booleans, and the two optional
 * numeric properties become zero when they are absent. Both fields are set once, in the
 * constructor.
 */
package com.renritor.jdbc.upd.driver;

import com.renritor.jdbc.model.AbstractJdbcResultSetMetaData;
import com.renritor.jdbc.upd.protocol.UPDColumnFlag;
import com.renritor.jdbc.upd.protocol.UPDResultSetMetaData;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Adapts protocol column metadata to JDBC. Column numbers arrive 1-based, as RPResultSet passes
 * them, and go to getColumn unchanged. Each boolean property is true only when its flag is present
 * on the column.
 */
public class RPResultSetMetaData
    extends AbstractJdbcResultSetMetaData<RPStatement>
{

    private final RPResultSet resultSet;
    private final UPDResultSetMetaData metaData;

    /**
     * Both arguments must be non-null. resultSet is dereferenced here to get its statement, and
     * every column method dereferences metaData.
     */
    public RPResultSetMetaData(RPResultSet resultSet, UPDResultSetMetaData metaData) throws SQLException {
        // The statement is null for a result set created without one.
        super(resultSet.getStatement());
        this.resultSet = resultSet;
        this.metaData = metaData;
    }

    @Override
    public int getColumnCount() throws SQLException {
        // This counts the same columns array that RPResultSet uses for label lookup, so both views
        // agree on column numbering.
        return metaData.getColumns().length;
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        // Each call does a fresh getColumn lookup. What happens for a column number outside the
        // range depends entirely on getColumn.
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
        // This reports only nullable or no-nulls. columnNullableUnknown is never returned.
        return metaData.getColumn(column).hasFlag(UPDColumnFlag.NULLABLE) ? ResultSetMetaData.columnNullable : ResultSetMetaData.columnNoNulls;
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        return metaData.getColumn(column).hasFlag(UPDColumnFlag.SIGNED);
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        // The display size is passed through unchanged, with no default or clamping here.
        return metaData.getColumn(column).getDisplaySize();
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        // The label and the name come from separate descriptor fields. If the label is null, this
        // method does not fall back to the name.
        return metaData.getColumn(column).getLabel();
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return metaData.getColumn(column).getName();
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        // The protocol value is a nullable Integer. Unboxing null directly would throw
        // NullPointerException, so a column with no precision reports 0, while a column with
        // precision 10 reports 10.
        Integer precision = metaData.getColumn(column).getPrecision();
        return precision == null ? 0 : precision;
    }

    @Override
    public int getScale(int column) throws SQLException {
        // Scale follows the same rule as precision: a null scale becomes 0, and a scale of 2 stays
        // 2.
        Integer scale = metaData.getColumn(column).getScale();
        return scale == null ? 0 : scale;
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
        // No mapping happens here, so callers compare the protocol's type code directly against
        // java.sql.Types.
        return metaData.getColumn(column).getType();
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        return metaData.getColumn(column).getTypeName();
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
        // The read-only, writable and definitely-writable flags are tested independently. If both
        // READ_ONLY and WRITABLE are set, both methods return true.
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
        // The class name is returned exactly as the descriptor holds it.
        return metaData.getColumn(column).getClassName();
    }

}
