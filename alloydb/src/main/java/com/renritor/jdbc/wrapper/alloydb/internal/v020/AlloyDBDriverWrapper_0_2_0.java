/*
 * Adapts version 0.2.0 of the AlloyDB connector SDK. It checks the version of the loaded
 * connector, then builds a connector configuration from Google credentials and registers it under
 * the given name.
 */
package com.renritor.jdbc.wrapper.alloydb.internal.v020;

import com.renritor.jdbc.wrapper.JDBCDriverWrapper;
import com.renritor.jdbc.wrapper.alloydb.AlloyDBDriverWrapper;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.alloydb.ConnectorConfig;
import com.google.cloud.alloydb.ConnectorRegistry;

import java.sql.SQLException;

/**
 * Abstraction over AlloyDB connector SDK.
 */
public final class AlloyDBDriverWrapper_0_2_0 implements AlloyDBDriverWrapper {

    /**
     * The version is read from the connector jar's manifest, so it can be null if the manifest has
     * no implementation version.
     */
    public void checkCompatibility() throws SQLException {
        JDBCDriverWrapper.checkVersion(
                "AlloyDB named connector credentials",
                ConnectorConfig.class.getPackage().getImplementationVersion(),
                "0.2.0",
                null);
    }

    @Override
    public void register(String name, Object credentials) throws SQLException {
        // A null or non-Google credentials object fails this instanceof test and ends in the
        // SQLException below.
        if (credentials instanceof GoogleCredentials) {
            ConnectorConfig config = new ConnectorConfig.Builder()
                .withGoogleCredentials((GoogleCredentials) credentials)
                .build();
            ConnectorRegistry.register(name, config);
        } else {
            throw new SQLException("Google credentials are not compatible with the selected AlloyDB driver class loader");
        }
    }
}
