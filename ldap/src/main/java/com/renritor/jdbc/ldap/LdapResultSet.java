/*
 * Exposes LDAP search results already held in memory as a forward-only, read-only JDBC result set.
 * Each row is an Object[], and each column's ColumnInfo reads one fixed slot of it; the static
 * columns methods build those descriptors, and Metadata reports from them. next moves the
 * inherited index over the row array, and getObject reads the current row and records wasNull.
 * checkOpen treats a null rows array as closed.
 */
package com.renritor.jdbc.ldap;

import com.renritor.jdbc.base.CachedJdbcResultSet;
import com.renritor.jdbc.base.CachedJdbcResultSetMetaData;
import com.renritor.jdbc.base.ColumnInfo;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

final class LdapResultSet extends CachedJdbcResultSet<LdapStatement, LdapResultSet.Metadata, Object[]> {
    /**
     * Whether the last value read by getObject was null.
     */
    private boolean wasNull;

    LdapResultSet(LdapStatement statement, ColumnInfo<Object[]>[] columns, List<Object[]> rows) {
        // The row list is copied into an array for the base class.
        super(statement, new Metadata(statement, columns), rows.toArray(Object[][]::new));
    }

    static ColumnInfo<Object[]>[] columns(String table, String[] names, String[] labels, int[] types, boolean[] required) {
        return columns(table, names, labels, types, null, required);
    }

    static ColumnInfo<Object[]>[] columns(String table, String[] names, String[] labels, int[] types,
        String[] typeNames, boolean[] required) {
        ColumnInfo<Object[]>[] result = new ColumnInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            final int position = i;
            // A null types array makes every column VARCHAR; explicit typeNames win, OTHER gets
            // "LDAP_ATTRIBUTE_VALUE", and any other type uses its JDBC name, e.g. Types.INTEGER
            // gives "INTEGER".
            int type = types == null ? Types.VARCHAR : types[i];
            String typeName = typeNames != null ? typeNames[i]
                : type == Types.OTHER ? "LDAP_ATTRIBUTE_VALUE" : JDBCType.valueOf(type).getName();
            // A column is non-nullable only when required is given and true at that position; the
            // accessor reads row[position], captured per column.
            result[i] = new ColumnInfo<>(null, null, table, names[i], labels == null ? names[i] : labels[i],
                type, typeName, 0, row -> row[position],
                required != null && required[i] ? ResultSetMetaData.columnNoNulls : ResultSetMetaData.columnNullable);
        }
        return result;
    }

    private void checkOpen() throws SQLException {
        if (rows == null) throw new SQLException("Result set is closed", "24000");
    }

    @Override
    public boolean next() throws SQLException {
        checkOpen();
        // The index stops at rows.length, so calls after the end keep returning false; with 2
        // rows, the index settles at 2.
        if (index < rows.length) {
            index++;
        }
        return index < rows.length;
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        checkOpen();
        // Reading is only allowed while the cursor is on a row; before the first row or after the
        // last, it throws with SQLState 24000.
        if (index < 0 || index >= rows.length) {
            throw new SQLException("Cursor is not on a row", "24000");
        }
        if (columnIndex < 1 || columnIndex > metadata.getColumnCount()) {
            throw new SQLException("Invalid column index", "07009");
        }
        // JDBC column indexes are 1-based, so column 1 reads slot 0.
        Object value = rows[index][columnIndex - 1];
        wasNull = value == null;
        return value;
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        Object value = getObject(columnIndex);
        if (value != null && !type.isInstance(value)) {
            // Only LdapDn and LdapDnValues convert, to String via toString; any other mismatch
            // throws 22005, and null passes for any type.
            if (type == String.class && (value instanceof LdapDn || value instanceof LdapDnValues)) {
                return type.cast(value.toString());
            }
            throw new SQLException("Unsupported result conversion", "22005");
        }
        return type.cast(value);
    }

    @Override
    public boolean wasNull() throws SQLException {
        checkOpen();
        return wasNull;
    }

    @Override
    public int getType() {
        return TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() {
        return CONCUR_READ_ONLY;
    }

    @Override
    public int getHoldability() {
        return HOLD_CURSORS_OVER_COMMIT;
    }

    @Override
    public int getRow() throws SQLException {
        checkOpen();
        // Row numbers are 1-based; 0 means the cursor is not on a row.
        return index >= 0 && index < rows.length ? index + 1 : 0;
    }

    static final class Metadata extends CachedJdbcResultSetMetaData<LdapStatement, Object[]> {
        private final ColumnInfo<Object[]>[] columns;

        Metadata(LdapStatement statement, ColumnInfo<Object[]>[] columns) {
            super(statement, columns);
            this.columns = columns;
        }

        @Override
        public boolean isReadOnly(int column) {
            return true;
        }

        @Override
        public int isNullable(int column) {
            return columns[column - 1].nullable();
        }

        @Override
        public String getSchemaName(int column) {
            // Schema and catalog are reported as empty strings.
            return "";
        }

        @Override
        public String getCatalogName(int column) {
            return "";
        }

        @Override
        public String getTableName(int column) {
            String table = columns[column - 1].tableName();
            return table == null ? "" : table;
        }

        @Override
        public String getColumnClassName(int column) {
            // OTHER columns are told apart by type name: "LDAP_DN" and "LDAP_DN_VALUES" map to
            // their classes, other OTHER names to Object, and any type not listed, such as
            // VARCHAR, maps to String.
            return switch (columns[column - 1].type()) {
                case Types.INTEGER -> Integer.class.getName();
                case Types.SMALLINT -> Short.class.getName();
                case Types.BIGINT -> Long.class.getName();
                case Types.BOOLEAN -> Boolean.class.getName();
                case Types.OTHER -> switch (columns[column - 1].typeName()) {
                    case "LDAP_DN" -> LdapDn.class.getName();
                    case "LDAP_DN_VALUES" -> LdapDnValues.class.getName();
                    default -> Object.class.getName();
                };
                default -> String.class.getName();
            };
        }
    }
}
