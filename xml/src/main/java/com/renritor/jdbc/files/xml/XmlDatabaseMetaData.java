/*
 * Reports fixed product and driver names and versions for the XML driver on top of the shared
 * file-database metadata. All four strings are literals, while the numeric major and minor
 * versions are read from the driver's constants.
 */
package com.renritor.jdbc.files.xml;

import com.renritor.jdbc.files.FFPropertiesFactory;
import com.renritor.jdbc.files.api.FFConnection;
import com.renritor.jdbc.files.api.FFDatabaseMetaData;
import com.renritor.jdbc.files.database.FFDatabase;

import java.sql.SQLException;

public class XmlDatabaseMetaData extends FFDatabaseMetaData {

    public XmlDatabaseMetaData(FFConnection connection, String url, FFDatabase db, FFPropertiesFactory<?> propertiesFactory) {
        super(connection, url, db, propertiesFactory);
    }

    @Override
    public String getDatabaseProductName() throws SQLException {
        return "DBeaver XML JDBC";
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {
        return "1";
    }

    @Override
    public String getDriverName() throws SQLException {
        return "DBeaver XML JDBC Driver";
    }

    @Override
    public String getDriverVersion() throws SQLException {
        return "1.0";
    }

    /**
     * These numbers come from XmlJdbcDriver, separately from the literal version strings above, so
     * a version change touches both places.
     */
    @Override
    public int getDriverMajorVersion() {
        return XmlJdbcDriver.DRIVER_VERSION_MAJOR;
    }

    @Override
    public int getDriverMinorVersion() {
        return XmlJdbcDriver.DRIVER_VERSION_MINOR;
    }
}
