/*
 * Registers itself with DriverManager when the class loads and opens Google Sheets connections for
 * exactly one URL. connect() answers any other URL with null. Otherwise it parses the properties
 * into a config and builds a client and a connection from that same config. Settings never come
 * from the URL, and getPropertyInfo lists the accepted properties with their defaults.
 */
package com.renritor.jdbc.googlesheets;

import com.renritor.jdbc.model.AbstractJdbcDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

public final class GoogleSheetsDriver extends AbstractJdbcDriver {
    /**
     * acceptsURL compares against this whole string, so a URL with anything appended is not
     * accepted.
     */
    public static final String URL = "jdbc:dbeaver:googlesheets:";
    public static final String NAME = "DBeaver Google Sheets JDBC Driver";

    static {
        // Registration runs once at class load; a failure becomes ExceptionInInitializerError, so
        // the class cannot be initialised at all.
        try {
            DriverManager.registerDriver(new GoogleSheetsDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public GoogleSheetsDriver() {
        super(URL);
    }

    @Override
    public boolean acceptsURL(String url) {
        return URL.equals(url);
    }

    @Override
    public Connection connect(String url, Properties properties) throws SQLException {
        // Returning null for a foreign URL follows the JDBC driver contract, letting DriverManager
        // try other drivers instead of failing.
        return acceptsURL(url) ? connectImpl(url, properties) : null;
    }

    protected Connection connectImpl(String url, Properties properties) throws SQLException {
        // The same parsed config goes to both the client and the connection, so they work from one
        // set of settings.
        GoogleSheetsConfig config = GoogleSheetsConfig.parse(properties);
        return new GoogleSheetsConnection(config, new GoogleSheetsClient(config));
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        // In line with the metadata, which reports no SQL grammar level as supported.
        return false;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties properties) {
        // The url and properties arguments are ignored, so the same fixed list comes back every
        // time. Only accessToken is required, and it has no default; the ranges in the
        // descriptions are not checked here.
        return new DriverPropertyInfo[]{
                property("accessToken", null, true,
                        "Google OAuth access token supplied by the caller"),
                property("connectTimeout", "10000", false,
                        "HTTP connection timeout in milliseconds"),
                property("readTimeout", "60000", false, "HTTP read timeout in milliseconds"),
                property("maxRetries", "3", false,
                        "Additional transient API retries (0–8)"),
                property("headerRow", "0", false,
                        "One-based header row; 0 keeps all data rows and names columns A, B, ..., AA"),
                property("sampleRows", "100", false,
                        "Rows sampled for column metadata (1–10000)"),
                property("fetchRows", "1000", false,
                        "Maximum rows in each range read (1–10000)"),
                property("driveId", null, false, "Optional shared drive ID for discovery"),
                property("rootUrl", null, false,
                        "API root URL for both Drive and Sheets; unset uses Google's endpoints")
        };
    }

    /**
     * Builds one DriverPropertyInfo from its default value, required flag and description.
     */
    private static DriverPropertyInfo property(
            String name, String value, boolean required, String description) {
        DriverPropertyInfo property = new DriverPropertyInfo(name, value);
        property.required = required;
        property.description = description;
        return property;
    }
}
