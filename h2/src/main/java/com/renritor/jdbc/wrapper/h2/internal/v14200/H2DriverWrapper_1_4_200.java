/*
 * Builds in-memory result sets with the H2 1.4.200 SimpleResultSet class. checkCompatibility hands
 * the loaded package's implementation version and "1.4.200" to checkVersion, and createResultSet
 * declares every column before adding any rows.
 */
package com.renritor.jdbc.wrapper.h2.internal.v14200;

import com.renritor.jdbc.wrapper.JDBCDriverWrapper;
import com.renritor.jdbc.wrapper.h2.H2DriverWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.h2.tools.SimpleResultSet;

/**
 * Wrapper for the H2 1.4.200 driver family.
 */
public final class H2DriverWrapper_1_4_200 implements H2DriverWrapper {

    public void checkCompatibility() throws SQLException {
        // Compares the loaded H2 implementation version against 1.4.200.
        JDBCDriverWrapper.checkVersion("H2 result-set construction", SimpleResultSet.class.getPackage().getImplementationVersion(), "1.4.200", null);
    }

    @Override
    public ResultSet createResultSet(List<Column> columns, List<Object[]> rows) throws SQLException {
        SimpleResultSet result = new SimpleResultSet();
        // All columns are declared first because each row is checked against the full column
        // count: with three columns, only three-value rows pass.
        for (Column column : columns) {
            result.addColumn(column.name(), column.type(), column.precision(), column.scale());
        }
        for (Object[] row : rows) {
            // With no columns, only empty rows pass. A bad row throws, so the partly filled result
            // is never returned.
            if (row.length != columns.size()) {
                throw new SQLException("Result row size does not match the number of columns");
            }
            result.addRow(row);
        }
        return result;
    }
}
