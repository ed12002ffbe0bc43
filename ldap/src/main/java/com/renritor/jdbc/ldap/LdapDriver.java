/*
 * Registers a JDBC driver with DriverManager when the class loads and turns accepted URLs into
 * LDAP connections. connect checks the URL scheme and returns null for any other URL, so
 * DriverManager can move on to other drivers. connectImpl parses the URL and properties into an
 * LdapConfig and gives LdapConnection a factory that builds an InitialLdapContext from that config
 * for a given timeout. getPropertyInfo describes the config's known property names to tools.
 */
package com.renritor.jdbc.ldap;

import com.renritor.jdbc.model.AbstractJdbcDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.ldap.InitialLdapContext;

/**
 * Read-only JDBCDriver facade over LDAP.
 */
public final class LdapDriver extends AbstractJdbcDriver {
    public static final String DRIVER_NAME = "DBeaver LDAP JDBC Driver";
    public static final String PROP_SHOW_ONLY_COMMON_OBJECT_CLASSES = "showOnlyCommonObjectClasses";

    static {
        // Registration runs in the static initializer, so loading the class is enough to make the
        // driver visible to DriverManager; a failure becomes ExceptionInInitializerError, and
        // class loading fails instead of leaving the driver unregistered.
        try {
            DriverManager.registerDriver(new LdapDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public LdapDriver() {
        super("jdbc:dbeaver:ldap");
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && (url.startsWith("jdbc:dbeaver:ldap://") || url.startsWith("jdbc:dbeaver:ldaps://"));
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        return acceptsURL(url) ? connectImpl(url, info) : null;
    }

    protected Connection connectImpl(String url, Properties info) throws SQLException {
        LdapConfig cfg = LdapConfig.parse(url, info);
        // The lambda defers creating the directory context, so LdapConnection decides when to
        // connect and which timeout to pass into the environment.
        return new LdapConnection(cfg, timeout -> new InitialLdapContext(cfg.environment(timeout), null));
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        // Names are sorted so tools see a stable alphabetical order; a supplied password is never
        // echoed back, and its value is always null.
        return LdapConfig.PROPERTIES.stream().sorted().map(name -> {
            DriverPropertyInfo property = new DriverPropertyInfo(name, info == null || name.equals("password") ? null : info.getProperty(name));
            property.description = switch (name) {
                case "user" -> "Bind DN or server-supported principal; empty for anonymous bind";
                case "password" -> "Bind password (Properties only)";
                case "baseDN" -> "Search base DN; overrides URL path";
                case "connectTimeout" -> "Connection timeout in milliseconds (10000)";
                case "readTimeout" -> "Socket read timeout in milliseconds (30000)";
                case "queryTimeout" -> "Default query timeout in seconds (60)";
                case "pageSize" -> "LDAP page size, 1..1000 (500)";
                case "maxRows" -> "Returned row limit (0 = unlimited, default); Statement.setMaxRows overrides";
                case "binaryAttributes" -> "Additional binary LDAP attribute names, separated by whitespace";
                case PROP_SHOW_ONLY_COMMON_OBJECT_CLASSES -> "List only common object classes in table metadata; does not check for empty classes; reconnect after changing (default false)";
                // Every name not listed above falls into this branch and gets the buffered-bytes
                // description.
                default -> "Maximum buffered result bytes, approximate (67108864)";
            };
            // Boolean property: tools get true/false choices, and "false" is shown when the caller
            // supplied no value.
            if (name.equals(PROP_SHOW_ONLY_COMMON_OBJECT_CLASSES)) {
                property.choices = new String[] {Boolean.TRUE.toString(), Boolean.FALSE.toString()};
                if (property.value == null) {
                    property.value = Boolean.FALSE.toString();
                }
            }
            return property;
        }).toArray(DriverPropertyInfo[]::new);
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
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger("com.renritor.jdbc.ldap");
    }
}
