/*
 * Supplies the product and driver identity that JDBC clients read from an XLSX connection's
 * metadata. Catalogs, schemas, tables and columns are left to the inherited file-database
 * metadata, which is built from the connection, URL, database and properties factory passed in.
 */
package com.renritor.jdbc.files.xlsx;

import com.renritor.jdbc.files.FFPropertiesFactory;
import com.renritor.jdbc.files.api.FFConnection;
import com.renritor.jdbc.files.api.FFDatabaseMetaData;
import com.renritor.jdbc.files.database.FFDatabase;

import java.sql.SQLException;

/**
 * Reports fixed product and driver identity for XLSX file connections. The driver values mirror the
 * constants in XlsxJdbcDriver and should change together with them.
 */
public class XlsxDatabaseMetaData extends FFDatabaseMetaData {

    public XlsxDatabaseMetaData(FFConnection connection, String url, FFDatabase db, FFPropertiesFactory<?> propertiesFactory) {
        super(connection, url, db, propertiesFactory);
    }

    @Override
    public String getDatabaseProductName() throws SQLException {
        return "XLSX JDBC";
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {
        return "1";
    }

    @Override
    public String getDriverName() throws SQLException {
        return XlsxJdbcDriver.DRIVER_NAME;
    }

    @Override
    public String getDriverVersion() throws SQLException {
        // This string is a literal. It is not built from DRIVER_VERSION_MAJOR and
        // DRIVER_VERSION_MINOR, which the two methods below return.
        return "1.0";
    }

    @Override
    public int getDriverMajorVersion() {
        return XlsxJdbcDriver.DRIVER_VERSION_MAJOR;
    }

    @Override
    public int getDriverMinorVersion() {
        return XlsxJdbcDriver.DRIVER_VERSION_MINOR;
    }
}
