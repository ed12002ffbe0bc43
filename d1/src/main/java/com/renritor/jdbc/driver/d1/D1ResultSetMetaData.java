/*
 * Answers column questions from a Column array and a parallel scales array given at construction.
 * Each per-column method takes a 1-based index and reads the entry at column minus one, so an
 * index outside the range raises ArrayIndexOutOfBoundsException rather than SQLException. The type
 * code drives the Java class name and signedness, and the remaining flags are fixed answers.
 */
package com.renritor.jdbc.driver.d1;

import com.renritor.jdbc.model.AbstractJdbcResultSetMetaData;

import java.math.BigDecimal;
import java.sql.Types;

final class D1ResultSetMetaData extends AbstractJdbcResultSetMetaData<D1Statement> {
    private final Column[] columns;
    /**
     * Indexed like columns, so it must be at least as long.
     */
    private final int[] scales;

    D1ResultSetMetaData(D1Statement statement, Column[] columns, int[] scales) {
        super(statement);
        this.columns = columns;
        this.scales = scales;
    }

    @Override
    public String getColumnClassName(int column) {
        // Maps the java.sql.Types code: SMALLINT and TINYINT report Integer, FLOAT reports Double,
        // and codes not listed, such as DATE or NULL, report Object.
        return switch (columns[column - 1].type()) {
            case Types.INTEGER, Types.SMALLINT, Types.TINYINT ->
                Integer.class.getName();
            case Types.BIGINT -> Long.class.getName();
            case Types.REAL, Types.FLOAT, Types.DOUBLE ->
                Double.class.getName();
            case Types.DECIMAL, Types.NUMERIC -> BigDecimal.class.getName();
            case Types.BOOLEAN -> Boolean.class.getName();
            case Types.BLOB, Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY ->
                byte[].class.getName();
            case Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR ->
                String.class.getName();
            default -> Object.class.getName();
        };
    }

    @Override
    public int isNullable(int column) {
        return columns[column - 1].nullable();
    }

    @Override
    public boolean isSigned(int column) {
        int type = columns[column - 1].type();
        // True only for the numeric type codes; BOOLEAN, text and binary types report false.
        return type == Types.TINYINT
            || type == Types.INTEGER
            || type == Types.SMALLINT
            || type == Types.BIGINT
            || type == Types.REAL
            || type == Types.FLOAT
            || type == Types.DOUBLE
            || type == Types.DECIMAL
            || type == Types.NUMERIC;
    }

    @Override
    public int getScale(int column) {
        return scales[column - 1];
    }

    @Override
    public String getCatalogName(int column) {
        return columns[column - 1].catalogName();
    }

    @Override
    public String getSchemaName(int column) {
        return columns[column - 1].schemaName();
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    /**
     * This method, isCaseSensitive, isSearchable, isCurrency, isReadOnly, isWritable and
     * isDefinitelyWritable return false for any column, and getColumnDisplaySize always returns 0.
     */
    @Override
    public boolean isAutoIncrement(int column) {
        return false;
    }

    @Override
    public boolean isCaseSensitive(int column) {
        return false;
    }

    @Override
    public boolean isSearchable(int column) {
        return false;
    }

    @Override
    public boolean isCurrency(int column) {
        return false;
    }

    @Override
    public int getColumnDisplaySize(int column) {
        return 0;
    }

    @Override
    public String getColumnLabel(int column) {
        return columns[column - 1].columnLabel();
    }

    @Override
    public String getColumnName(int column) {
        return columns[column - 1].columnName();
    }

    @Override
    public int getPrecision(int column) {
        return columns[column - 1].precision();
    }

    @Override
    public String getTableName(int column) {
        return columns[column - 1].tableName();
    }

    @Override
    public int getColumnType(int column) {
        return columns[column - 1].type();
    }

    @Override
    public String getColumnTypeName(int column) {
        return columns[column - 1].typeName();
    }

    @Override
    public boolean isReadOnly(int column) {
        return false;
    }

    @Override
    public boolean isWritable(int column) {
        return false;
    }

    @Override
    public boolean isDefinitelyWritable(int column) {
        return false;
    }

    /**
     * One column's description; type holds a java.sql.Types code, and isNullable returns nullable
     * as it is.
     */
    record Column(
        String catalogName,
        String schemaName,
        String tableName,
        String columnName,
        String columnLabel,
        int type,
        String typeName,
        int precision,
        int nullable
    ) {
    }
}
