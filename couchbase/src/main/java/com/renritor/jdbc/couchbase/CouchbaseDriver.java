/*
 * Serves as the JDBC entry point for URLs starting with URL_PREFIX. Loading the class registers
 * one instance with DriverManager, whose connect hands accepted URLs to connectImpl. connectImpl
 * builds a CouchbaseConnection from CouchbaseConfig.parse and checks that it can reach the server
 * before returning it. getPropertyInfo combines the caller's properties with values parsed from
 * the URL to describe every supported setting and its current value. The version constants are
 * shared with CouchbaseDatabaseMetaData, which joins them into "1.0".
 */
package com.renritor.jdbc.couchbase;

import com.renritor.jdbc.model.AbstractJdbcDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Registers itself with DriverManager when the class is loaded.
 */
public final class CouchbaseDriver extends AbstractJdbcDriver {
  public static final String DRIVER_NAME = "DBeaver Couchbase JDBC Driver";
  public static final int DRIVER_VERSION_MAJOR = 1;
  public static final int DRIVER_VERSION_MINOR = 0;
  public static final String URL_PREFIX = "jdbc:dbeaver:couchbase://";
  /**
   * Bracketed parts are optional, so the shortest form is the prefix plus a host, and a scope can
   * only follow a bucket.
   */
  public static final String URL_PATTERN = URL_PREFIX + "host[:port][/bucket[/scope]]";

  static {
    try {
      // DriverManager keeps this instance and calls its connect for each URL it tries.
      DriverManager.registerDriver(new CouchbaseDriver());
    } catch (SQLException e) {
      // A failed registration fails class initialization instead of leaving the driver silently
      // unregistered.
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * The prefix goes to the base class, and connect relies on the inherited acceptsURL to accept or
   * reject URLs.
   */
  public CouchbaseDriver() {
    super(URL_PREFIX);
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    // A foreign URL is not ours: return null so DriverManager asks the next driver.
    if (acceptsURL(url)) {
      return connectImpl(url, info);
    }
    return null;
  }

  /**
   * connect calls this only after acceptsURL has passed, so it does not check the URL itself.
   */
  protected Connection connectImpl(String url, Properties info) throws SQLException {
    // Connectivity is checked eagerly. On failure the connection is closed before rethrowing so
    // its resources are released.
    CouchbaseConnection connection = new CouchbaseConnection(url, CouchbaseConfig.parse(url, info));
    try {
      connection.verifyConnectivity();
      return connection;
    } catch (SQLException e) {
      connection.close();
      throw e;
    }
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    // Works on a copy so the caller's Properties are left untouched.
    Properties values = new Properties();
    if (info != null) {
      values.putAll(info);
    }
    // With a null URL, CouchbaseConfig.parse is skipped, so only the caller's own values or the
    // fallbacks below are reported.
    if (url != null) {
      CouchbaseConfig config = CouchbaseConfig.parse(url, info);
      // Values parsed from the URL replace those in info, and a null config value removes the key
      // so no stale entry is shown.
      setProperty(values, "user", config.user);
      setProperty(values, "password", config.password);
      setProperty(values, "bucket", config.bucket);
      setProperty(values, "scope", config.scope);
      setProperty(values, "trustCertificate", config.trustCertificate);
      // Written without a null check, so with a URL these four always show the parsed value;
      // Boolean.toString yields "true" or "false", matching the choices offered for ssl.
      values.setProperty("ssl", Boolean.toString(config.ssl));
      // Duration.toMillis drops any sub-millisecond part, so a 1.5 ms timeout would be shown as
      // "1".
      values.setProperty("connectTimeout", Long.toString(config.connectTimeout.toMillis()));
      values.setProperty("queryTimeout", Long.toString(config.queryTimeout.toMillis()));
      values.setProperty("maxResponseBytes", Integer.toString(config.bodyLimit));
    }
    // The fallbacks apply only when no URL was given. 64 * 1024 * 1024 = 67108864 bytes.
    return new DriverPropertyInfo[] {
        property("user", values.getProperty("user"), "User name for authentication. Default: none.", null),
        property("password", values.getProperty("password"),
            "Password for authentication. Default: none.", null),
        property("ssl", values.getProperty("ssl", Boolean.FALSE.toString()),
            "Use HTTPS for Query Service connections. Default: false.", new String[] {"true", "false"}),
        property("bucket", values.getProperty("bucket"),
            "Default bucket/catalog; may also be specified in the URL path. Default: none.", null),
        property("scope", values.getProperty("scope"),
            "Default scope/schema; requires a bucket and may also be specified in the URL path. "
                + "Default: none.", null),
        property("connectTimeout", values.getProperty("connectTimeout", Integer.toString(CouchbaseConfig.DEFAULT_CONNECT_TIMEOUT)),
            "HTTP connection timeout in milliseconds; must be a positive integer. Default: 10000.",
            null),
        property("queryTimeout", values.getProperty("queryTimeout", Integer.toString(CouchbaseConfig.DEFAULT_QUERY_TIMEOUT)),
            "Query timeout in milliseconds; must be a positive integer. Default: 75000.", null),
        property("maxResponseBytes",
            values.getProperty("maxResponseBytes", Integer.toString(CouchbaseConfig.DEFAULT_BODY_LIMIT)),
            "Maximum Query Service response size in bytes; must be a positive integer. "
                + "Default: 67108864.", null),
        property("trustCertificate", values.getProperty("trustCertificate"),
            "Path to trusted PEM-encoded X.509 certificates. Default: JVM trust store.", null)
    };
  }

  /**
   * A null choices array marks a free-form value, and the required flag keeps its
   * DriverPropertyInfo default of false.
   */
  private static DriverPropertyInfo property(String name, String value, String description,
      String[] choices) {
    DriverPropertyInfo property = new DriverPropertyInfo(name, value);
    property.description = description;
    property.choices = choices;
    return property;
  }

  private static void setProperty(Properties properties, String name, String value) {
    // Properties rejects null values, so removing the key is the only way to clear an entry.
    if (value == null) {
      properties.remove(name);
    } else {
      properties.setProperty(name, value);
    }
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
    // Reports non-compliance, in line with the metadata offering only TABLE types and
    // forward-only, read-only result sets.
    return false;
  }

  @Override
  public Logger getParentLogger() {
    // The logger name matches the package, so java.util.logging settings for that package apply to
    // it.
    return Logger.getLogger("com.renritor.jdbc.couchbase");
  }
}
