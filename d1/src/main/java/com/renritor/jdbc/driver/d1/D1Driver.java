/*
 * Acts as the JDBC Driver for D1 URLs and registers an instance with DriverManager when the class
 * loads. connect accepts only URLs carrying the prefix. It builds a D1Config from the URL and
 * properties, opens a D1Connection and verifies connectivity before returning it.
 * discoverDatabases reuses the same parsing with a fixed placeholder ID to list databases, and
 * getPropertyInfo reports the recognized properties with their current or default values.
 */
package com.renritor.jdbc.driver.d1;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public final class D1Driver implements Driver {
    public static final String DRIVER_NAME = "DBeaver Cloudflare D1 JDBC Driver";
    public static final int DRIVER_VERSION_MAJOR = 1;
    public static final int DRIVER_VERSION_MINOR = 0;
    /** Public JDBC URL prefix. */
    public static final String URL_PREFIX = "jdbc:dbeaver:d1://";
    /** JDBC URL pattern; {@code database-id} is the Cloudflare D1 database identifier. */
    public static final String URL_PATTERN = URL_PREFIX + "database-id";

    static {
        // A registration failure becomes ExceptionInInitializerError, so loading the class fails
        // instead of leaving an unregistered driver.
        try {
            DriverManager.registerDriver(new D1Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Discovers the D1 databases visible to the configured Cloudflare account and API token.
     *
     * @param properties driver properties, not a JDBC URL
     * @return Cloudflare D1 database metadata
     * @throws SQLException when configuration is invalid or Cloudflare rejects the request
     */
    public static List<D1Database> discoverDatabases(Properties properties) throws SQLException {
        // The placeholder discovery passes the identifier check for the required database ID. With
        // no query string, every setting comes from properties, which must supply an account ID
        // and token or parsing throws.
        D1Connection connection = new D1Connection(
            URL_PREFIX + "discovery", D1Config.parse(URL_PREFIX + "discovery", properties));
        try {
            return connection.refreshDatabases();
        } finally {
            // Closes in finally, so the connection is released whether or not the listing
            // succeeds.
            connection.close();
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // Returning null for a foreign URL follows the JDBC contract, letting DriverManager try
        // other drivers.
        if (!acceptsURL(url)) {
            return null;
        }

        D1Connection connection =
            new D1Connection(url, D1Config.parse(url, info));
        try {
            // Checking connectivity here makes connect fail fast; on failure the connection is
            // closed and the original exception rethrown.
            connection.verifyConnectivity();
            return connection;
        } catch (SQLException e) {
            connection.close();
            throw e;
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        // Null-safe and case-insensitive, mirroring the prefix check in D1Config.parseUrl.
        return url != null
            && url.regionMatches(true, 0, URL_PREFIX, 0, URL_PREFIX.length());
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        // Starts from a copy of info. With a URL, the values are replaced by the merged URL and
        // info properties, so a URL that D1Config rejects makes this method throw.
        Properties values = new Properties();
        if (info != null) {
            values.putAll(info);
        }
        if (url != null) {
            values = D1Config.resolveProperties(url, info);
        }
        // Values fall back to the defaults D1Config uses, and only the account ID and token are
        // marked required. Their values come from the primary key or, when that is absent, from
        // the user or password alias.
        return new DriverPropertyInfo[] {
            property(
                D1Config.PROP_ACCOUNT_ID,
                first(values, D1Config.PROP_ACCOUNT_ID, D1Config.PROP_USER),
                "Cloudflare account ID. The JDBC 'user' property is accepted as an alias.",
                true),
            property(
                D1Config.PROP_API_TOKEN,
                first(values, D1Config.PROP_API_TOKEN, D1Config.PROP_PASSWORD),
                "Cloudflare API token with D1 Read or D1 Write permission. "
                    + "The JDBC 'password' property is an alias.",
                true),
            property(
                D1Config.PROP_API_URL,
                values.getProperty(D1Config.PROP_API_URL, D1Config.DEFAULT_API_URL),
                "Cloudflare HTTPS API base URL; loopback HTTP(S) is "
                    + "allowed for local tests. Properties only.",
                false),
            property(
                D1Config.PROP_DATABASE_IDS,
                values.getProperty(D1Config.PROP_DATABASE_IDS),
                "Optional comma-separated database UUIDs to expose as catalogs.",
                false),
            property(
                D1Config.PROP_CATALOG_CACHE_TTL,
                values.getProperty(
                    D1Config.PROP_CATALOG_CACHE_TTL,
                    Integer.toString(D1Config.DEFAULT_CATALOG_CACHE_TTL)),
                "Catalog cache lifetime in milliseconds. Zero always reloads catalogs.",
                false),
            property(
                D1Config.PROP_CONNECT_TIMEOUT,
                values.getProperty(
                    D1Config.PROP_CONNECT_TIMEOUT, Integer.toString(D1Config.DEFAULT_CONNECT_TIMEOUT)),
                "HTTP connection timeout in milliseconds.",
                false),
            property(
                D1Config.PROP_QUERY_TIMEOUT,
                values.getProperty(
                    D1Config.PROP_QUERY_TIMEOUT, Integer.toString(D1Config.DEFAULT_QUERY_TIMEOUT)),
                "Query request timeout in milliseconds.",
                false),
            property(
                D1Config.PROP_MAX_RESPONSE_BYTES,
                values.getProperty(
                    D1Config.PROP_MAX_RESPONSE_BYTES,
                    Integer.toString(D1Config.DEFAULT_BODY_LIMIT)),
                "Maximum API response size in bytes.",
                false),
            property(
                D1Config.PROP_MAX_RETRIES,
                values.getProperty(
                    D1Config.PROP_MAX_RETRIES,
                    Integer.toString(D1Config.DEFAULT_MAX_RETRIES)),
                "Maximum retries for safe Cloudflare API GET requests.",
                false),
            property(
                D1Config.PROP_RETRY_BASE_DELAY,
                values.getProperty(
                    D1Config.PROP_RETRY_BASE_DELAY,
                    Integer.toString(D1Config.DEFAULT_RETRY_BASE_DELAY)),
                "Initial retry delay in milliseconds.",
                false),
            property(
                D1Config.PROP_RETRY_MAX_DELAY,
                values.getProperty(
                    D1Config.PROP_RETRY_MAX_DELAY,
                    Integer.toString(D1Config.DEFAULT_RETRY_MAX_DELAY)),
                "Maximum retry delay in milliseconds.",
                false)
        };
    }

    private static DriverPropertyInfo property(
        String name,
        String value,
        String description,
        boolean required
    ) {
        DriverPropertyInfo property = new DriverPropertyInfo(name, value);
        property.description = description;
        property.required = required;
        return property;
    }

    /**
     * Falls back to second only when first is absent, not when it is blank.
     */
    private static String first(Properties properties, String first, String second) {
        String value = properties.getProperty(first);
        return value == null ? properties.getProperty(second) : value;
    }

    @Override
    public int getMajorVersion() {
        return DRIVER_VERSION_MAJOR;
    }

    @Override
    public int getMinorVersion() {
        return DRIVER_VERSION_MINOR;
    }

    @Override
    public boolean jdbcCompliant() {
        // Reports that the driver does not claim full JDBC compliance.
        return false;
    }

    @Override
    public Logger getParentLogger() {
        // Uses the package name as the parent logger name.
        return Logger.getLogger("com.renritor.jdbc.driver.d1");
    }
}
