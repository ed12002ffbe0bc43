/*
 * Describes one result column. Cell columns are reported to JDBC as STRUCT of type CELL, while
 * their underlying JDBC type is kept in type.
 */
package com.renritor.jdbc.googlesheets;

import java.sql.JDBCType;

record GoogleSheetsColumn(
        String name,
        String label,
        String schema,
        String table,
        JDBCType type,
        boolean cell,
        boolean writable) {

    /**
     * By default a column is writable exactly when it is a cell column.
     */
    GoogleSheetsColumn(String name, String label, String schema, String table,
            JDBCType type, boolean cell) {
        this(name, label, schema, table, type, cell, cell);
    }

    /**
     * A plain column with its label equal to its name and empty schema and table; it is neither a
     * cell column nor writable.
     */
    GoogleSheetsColumn(String name, JDBCType type) {
        this(name, name, "", "", type, false, false);
    }

    GoogleSheetsColumn withLabel(String label) {
        return new GoogleSheetsColumn(name, label, schema, table, type,
                cell, writable);
    }

    JDBCType jdbcType() {
        return cell ? JDBCType.STRUCT : type;
    }

    String typeName() {
        return cell ? GoogleSheetsCell.TYPE_NAME : type.getName();
    }
}
