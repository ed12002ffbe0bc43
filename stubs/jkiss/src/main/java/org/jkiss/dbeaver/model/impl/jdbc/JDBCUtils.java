/*
 * Stands in for the host tool that loads the velodb plug-in (plain part only), written from the plug-in's calls.
 */
package org.jkiss.dbeaver.model.impl.jdbc;

import java.sql.SQLException;

import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;

public final class JDBCUtils {

    private JDBCUtils() {
    }

    /**
     * The column's value as a string, or null when the column is missing or cannot be read.
     */
    public static String safeGetString(JDBCResultSet resultSet, String columnLabel) {
        try {
            return resultSet.getString(columnLabel);
        } catch (SQLException e) {
            return null;
        }
    }
}
