/*
 * Describes the columns of an ODBC statement's result for JDBC, answering each attribute query
 * with an SQLColAttributeW call on the statement handle. The constructor fixes which driver
 * columns are exposed, either a given array or every column reported by SQLNumResultCols, and
 * builds case-insensitive tables from column name and label to the 1-based JDBC index.
 * getColumnIndex turns a JDBC index into the driver column number, and each attribute getter and
 * the result set's data reads go through it. Attributes come back either as wide text in a native
 * buffer or as a number, and boolean attributes are true only for the value 1.
 */
package com.renritor.jdbc.odbc;

import com.renritor.jdbc.model.AbstractJdbcResultSetMetaData;
import com.renritor.jdbc.odbc.bridge.OdbcLibrary;
import com.renritor.jdbc.odbc.bridge.util.JnaUtil;
import com.sun.jna.Memory;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.ShortByReference;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;

public class JdbcOdbcResultSetMetaData extends AbstractJdbcResultSetMetaData<JdbcOdbcStatement> {

    /**
     * Maps a driver column name to the name getColumnName returns; when null, names are returned
     * as the driver gives them.
     */
    private final Map<String, String> aliases;
    /**
     * Upper-cased name or label to 1-based JDBC index, filled once in the constructor and read
     * only by findColumn.
     */
    private final Map<String, Integer> names;
    private final Map<String, Integer> labels;
    /**
     * Driver column number for each JDBC index, stored at index - 1. Example: {2, 5} exposes
     * driver column 2 as JDBC column 1 and driver column 5 as JDBC column 2.
     */
    private final int[] columns;

    public JdbcOdbcResultSetMetaData(JdbcOdbcStatement statement, Map<String, String> aliases, int[] columns) throws SQLException {
        super(statement);

        // Without an explicit list, every result column is exposed in driver order, so JDBC index
        // i maps to driver column i; a result with no columns gives an empty array.
        if (columns == null) {
            ShortByReference countRef = new ShortByReference();
            OdbcLibrary.INSTANCE.SQLNumResultCols(statement.getHandle(), countRef).check(statement.getHandle());
            columns = IntStream.rangeClosed(1, countRef.getValue()).toArray();
        }

        this.aliases = aliases;
        this.columns = columns;
        this.names = new HashMap<>();
        this.labels = new HashMap<>();

        // Keys are upper-cased with Locale.ROOT so lookups ignore case regardless of the default
        // locale. With duplicate names the later column wins. The stored value is the 1-based JDBC
        // index, which getColumnIndex maps back to the driver column.
        for (int index = 1; index <= columns.length; index++) {
            names.put(getStringAttribute(statement, columns[index - 1], OdbcLibrary.SQL_DESC_NAME).toUpperCase(Locale.ROOT), index);
            // SQL_DESC_LABEL
            labels.put(getStringAttribute(statement, columns[index - 1], OdbcLibrary.SQL_COLUMN_LABEL).toUpperCase(Locale.ROOT), index);
        }
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        return getStringAttribute(statement, getColumnIndex(column), OdbcLibrary.SQL_COLUMN_LABEL);
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        String name = getStringAttribute(statement, getColumnIndex(column), OdbcLibrary.SQL_DESC_NAME);
        // The alias lookup uses the exact driver name, and findColumn searches the driver names,
        // not the aliases.
        return aliases != null ? aliases.getOrDefault(name, name) : name;
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        // SQL_DESC_DISPLAY_SIZE
        return getNumericAttribute(statement, getColumnIndex(column), (short) 6);
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        return getNumericAttribute(statement, getColumnIndex(column), OdbcLibrary.SQL_DESC_PRECISION);
    }

    @Override
    public int getScale(int column) throws SQLException {
        return getNumericAttribute(statement, getColumnIndex(column), OdbcLibrary.SQL_DESC_SCALE);
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        return getNumericAttribute(statement, getColumnIndex(column), OdbcLibrary.SQL_DESC_CONCISE_TYPE);
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        // SQL_DESC_TYPE_NAME
        return getStringAttribute(statement, getColumnIndex(column), OdbcLibrary.SQL_COLUMN_TYPE_NAME);
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        // SQL_DESC_CATALOG_NAME
        return getStringAttribute(statement, getColumnIndex(column), OdbcLibrary.SQL_COLUMN_CATALOG_NAME);
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        // SQL_DESC_SCHEMA_NAME
        return getStringAttribute(statement, getColumnIndex(column), OdbcLibrary.SQL_COLUMN_SCHEMA_NAME);
    }

    @Override
    public String getTableName(int column) throws SQLException {
        // SQL_DESC_TABLE_NAME
        return getStringAttribute(statement, getColumnIndex(column), OdbcLibrary.SQL_COLUMN_TABLE_NAME);
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        // SQL_DESC_AUTO_UNIQUE_VALUE
        return getBooleanAttribute(statement, getColumnIndex(column), OdbcLibrary.SQL_COLUMN_AUTO_INCREMENT);
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        // SQL_DESC_CASE_SENSITIVE
        return getBooleanAttribute(statement, getColumnIndex(column), OdbcLibrary.SQL_COLUMN_CASE_SENSITIVE);
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
        // SQL_DESC_SEARCHABLE: any value but SQL_PRED_NONE (0) allows the column in a WHERE clause
        return getNumericAttribute(statement, getColumnIndex(column), OdbcLibrary.SQL_COLUMN_SEARCHABLE) != 0;
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
        // SQL_DESC_FIXED_PREC_SCALE
        return getBooleanAttribute(statement, getColumnIndex(column), OdbcLibrary.SQL_COLUMN_MONEY);
    }

    @Override
    public int isNullable(int column) throws SQLException {
        // Only the value 1 maps to columnNullable; 0 and any other value, such as ODBC's code for
        // unknown nullability, give columnNoNulls.
        return getBooleanAttribute(statement, getColumnIndex(column), OdbcLibrary.SQL_DESC_NULLABLE) ?
            java.sql.ResultSetMetaData.columnNullable :
            java.sql.ResultSetMetaData.columnNoNulls;
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        // SQL_DESC_UNSIGNED
        return !getBooleanAttribute(statement, getColumnIndex(column), OdbcLibrary.SQL_COLUMN_UNSIGNED);
    }

    /**
     * Only 1 counts as updatable, so any other SQL_DESC_UPDATABLE value makes isReadOnly true and
     * isWritable false.
     */
    @Override
    public boolean isReadOnly(int column) throws SQLException {
        // SQL_DESC_UPDATABLE
        return !getBooleanAttribute(statement, getColumnIndex(column), OdbcLibrary.SQL_COLUMN_UPDATABLE);
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
        // SQL_DESC_UPDATABLE
        return getBooleanAttribute(statement, getColumnIndex(column), OdbcLibrary.SQL_COLUMN_UPDATABLE);
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        return isWritable(column);
    }

    /**
     * Labels are tried before names, both without regard to case, so a label that equals another
     * column's name wins. Example: findColumn("id") looks up "ID" and returns the JDBC index, not
     * the driver column.
     */
    public int findColumn(String columnLabel) throws SQLException {
        // Get index by label
        String label = columnLabel.toUpperCase(Locale.ROOT);
        Integer index = labels.get(label);

        // Get index by column name
        if (index == null) {
            index = names.get(label);
        }

        if (index == null) {
            throw new SQLException("Column '" + columnLabel + "' is not present in the result set meta data");
        }

        return index;
    }

    /**
     * Package-level so the result set can turn a JDBC index into the driver column for SQLGetData;
     * it checks bounds itself because the attribute getters call it without ensureColumn.
     */
    int getColumnIndex(int index) throws SQLException {
        if (index <= 0 || index > columns.length) {
            throw new SQLException("Column " + index + " out of bounds [1, " + columns.length + "]");
        }
        return columns[index - 1];
    }

    /**
     * Reads a text attribute into a 1024-byte native buffer, declaring one byte less than its size
     * to the driver, and decodes it as a wide string before the try block frees the buffer; the
     * returned length is not requested.
     */
    private String getStringAttribute(JdbcOdbcStatement stmt, int column, short attribute) throws SQLException {
        stmt.ensureOpen();

        try (Memory buffer = new Memory(1024)) {
            OdbcLibrary.INSTANCE.SQLColAttributeW(
                stmt.getHandle(),
                (short) column,
                attribute,
                buffer,
                (short) (buffer.size() - 1),
                null,
                null)
                .check(stmt.getHandle());
            return JnaUtil.getWideString(buffer, 0);
        }
    }

    /**
     * Numeric attributes come back through the last pointer as a 64-bit value, with no character
     * buffer, and are narrowed to int.
     */
    private int getNumericAttribute(JdbcOdbcStatement stmt, int column, short attribute) throws SQLException {
        stmt.ensureOpen();

        LongByReference value = new LongByReference();
        OdbcLibrary.INSTANCE.SQLColAttributeW(
            stmt.getHandle(),
            (short) column,
            attribute,
            null,
            (short) 0,
            null,
            value)
            .check(stmt.getHandle());
        return (int) value.getValue();
    }

    /**
     * Exactly 1 is true; 0 and every other value, including 2, are false.
     */
    private boolean getBooleanAttribute(JdbcOdbcStatement stmt, int column, short attribute) throws SQLException {
        return getNumericAttribute(stmt, column, attribute) == 1;
    }
}
