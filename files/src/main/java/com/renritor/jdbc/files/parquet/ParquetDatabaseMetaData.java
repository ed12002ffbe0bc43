/*
 * Database metadata for the Parquet driver. It reports fixed product and driver names and versions
 * and leaves everything else to FFDatabaseMetaData, which receives the connection, URL, database
 * and properties factory.
 */
package com.renritor.jdbc.files.parquet;

import com.renritor.jdbc.files.FFPropertiesFactory;
import com.renritor.jdbc.files.api.FFConnection;
import com.renritor.jdbc.files.api.FFDatabaseMetaData;
import com.renritor.jdbc.files.database.FFDatabase;

import java.sql.SQLException;

public class ParquetDatabaseMetaData extends FFDatabaseMetaData {

    public ParquetDatabaseMetaData(FFConnection connection, String url, FFDatabase db, FFPropertiesFactory<?> propertiesFactory) {
        super(connection, url, db, propertiesFactory);
    }

    @Override
    public String getDatabaseProductName() throws SQLException {
        return "Parquet JDBC";
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {
        return "1";
    }

    @Override
    public String getDriverName() throws SQLException {
        return ParquetJdbcDriver.DRIVER_NAME;
    }

    @Override
    public String getDriverVersion() throws SQLException {
        // This version string is a literal, while the major and minor numbers come from
        // ParquetJdbcDriver, so the two must be changed together.
        return "1.0";
    }

    @Override
    public int getDriverMajorVersion() {
        return ParquetJdbcDriver.DRIVER_VERSION_MAJOR;
    }

    @Override
    public int getDriverMinorVersion() {
        return ParquetJdbcDriver.DRIVER_VERSION_MINOR;
    }
}
