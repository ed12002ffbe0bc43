package com.renritor.jdbc.wrapper.h2;

import com.renritor.jdbc.wrapper.JDBCDriverWrapper;
import com.renritor.jdbc.wrapper.JDBCWrapperLoader;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Version-specific wrapper for an H2 driver family.
 */
public interface H2DriverWrapper extends JDBCDriverWrapper {

    /**
     * Column definition passed to the H2 simple result set builder.
     */
    record Column(String name, int type, int precision, int scale) {
    }

    /**
     * Loads the wrapper for the active H2 version.
     *
     * @param driverLoader the class loader that owns the active driver
     * @return the wrapper selected by the loader
     * @throws SQLException if no wrapper can be loaded
     */
    static H2DriverWrapper load(ClassLoader driverLoader) throws SQLException {
        // The implementation is named by a string, so this interface has no compile-time
        // dependency on that H2 version's classes.
        return JDBCWrapperLoader.load(
                H2DriverWrapper.class,
                driverLoader,
                H2DriverWrapper.class,
                "com.renritor.jdbc.wrapper.h2.internal.v14200.H2DriverWrapper_1_4_200");
    }

    /**
     * Creates an in-memory result set from the given columns and rows.
     *
     * @param columns declared column metadata
     * @param rows rows in column order
     * @return the populated result set
     * @throws SQLException if a row size does not match the number of columns
     */
    ResultSet createResultSet(List<Column> columns, List<Object[]> rows) throws SQLException;
}
