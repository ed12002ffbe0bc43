package com.renritor.jdbc.files.multi;

import com.renritor.jdbc.files.FFPropertiesFactory;
import com.renritor.jdbc.files.api.FFConnection;
import com.renritor.jdbc.files.api.FFDatabaseMetaData;
import com.renritor.jdbc.files.database.FFDatabase;

import java.sql.SQLException;

/**
 * Reports a fixed driver and product identity. The version strings here are literals, not built
 * from the MultiSourceJdbcDriver version constants, so they must be kept in step by hand.
 */
public class MultiSourceDatabaseMetaData extends FFDatabaseMetaData {
    public MultiSourceDatabaseMetaData(
            FFConnection connection,
            String connectionURL,
            FFDatabase database,
            FFPropertiesFactory<MultiSourceProperties> propertiesLoader) {
        super(connection, connectionURL, database, propertiesLoader);
    }

    @Override
    public String getDriverName() throws SQLException {
        return MultiSourceJdbcDriver.DRIVER_NAME;
    }

    @Override
    public String getDriverVersion() throws SQLException {
        return "1.0";
    }

    @Override
    public int getDriverMajorVersion() {
        return MultiSourceJdbcDriver.DRIVER_VERSION_MAJOR;
    }

    @Override
    public int getDriverMinorVersion() {
        return MultiSourceJdbcDriver.DRIVER_VERSION_MINOR;
    }

    @Override
    public String getDatabaseProductName() throws SQLException {
        return "DBeaver MultiSource File JDBC";
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {
        return "1";
    }
}
