/*
 * Turns a JDBC URL and connection Properties into the immutable settings the LDAP driver uses, and
 * then into JNDI environments. parse checks the shape of the URL and copies the Properties. The
 * private constructor validates each option and derives the endpoint and base DN. environment
 * builds a fresh Hashtable on every call and can tighten the timeouts. Every validation failure
 * uses SQLState 08001.
 */
package com.renritor.jdbc.ldap;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

final class LdapConfig {
    static final Set<String> PROPERTIES = Set.of("user", "password", "baseDN",
            "connectTimeout", "readTimeout", "queryTimeout", "pageSize", "maxRows",
            "maxBufferBytes", "binaryAttributes", "showOnlyCommonObjectClasses");
    /**
     * These names are always marked binary; names from the binaryAttributes option are appended
     * after them.
     */
    private static final String DEFAULT_BINARY_ATTRIBUTES =
            "objectGUID objectSid jpegPhoto thumbnailPhoto userCertificate userSMIMECertificate "
                    + "userPKCS12 photo audio userPassword";

    final String url;
    final String endpoint;
    final String baseDn;
    final String user;
    private final String password;
    private final String binaryAttributes;
    final int connectTimeout;
    final int readTimeout;
    final int queryTimeout;
    final int pageSize;
    final int maxRows;
    final int maxBufferBytes;
    final boolean showOnlyCommonObjectClasses;

    private LdapConfig(String url, URI uri, Properties properties) throws SQLException {
        this.url = url;
        this.endpoint = uri.getScheme() + "://" + uri.getRawAuthority() + "/";
        String path = uri.getPath();
        this.baseDn = properties.getProperty("baseDN", path == null || path.isEmpty() ? "" : path.substring(1));
        try {
            // Parsed only to check the syntax; an empty base DN passes.
            new LdapName(baseDn);
        } catch (InvalidNameException exception) {
            throw new SQLException("Invalid baseDN", "08001");
        }
        this.user = properties.getProperty("user", "");
        this.password = properties.getProperty("password", "");
        String extraBinary = properties.getProperty("binaryAttributes", "").trim();
        if (!extraBinary.isEmpty()) {
            for (String name : extraBinary.split("\\s+")) {
                if (!LdapQuery.validName(name)) {
                    throw new SQLException("binaryAttributes must contain "
                            + "whitespace-separated LDAP attribute names", "08001");
                }
            }
        }
        this.binaryAttributes = DEFAULT_BINARY_ATTRIBUTES + " " + extraBinary;
        // user and password must both be empty (an anonymous bind) or both be nonempty (a simple
        // bind).
        if (user.isEmpty() != password.isEmpty()) {
            throw new SQLException("Both user and a nonempty password are required for simple authentication", "08001");
        }
        // connectTimeout and readTimeout are milliseconds for the JNDI provider; queryTimeout goes
        // to LdapStatement.Execution, the same constructor that isValid feeds with seconds.
        this.connectTimeout = positive(properties, "connectTimeout", 10_000);
        this.readTimeout = positive(properties, "readTimeout", 30_000);
        this.queryTimeout = positive(properties, "queryTimeout", 60);
        this.pageSize = positive(properties, "pageSize", 500);
        if (pageSize > 1_000) {
            throw new SQLException("pageSize must be at most 1000", "08001");
        }
        // maxRows is the only option that allows zero, which is also its default.
        this.maxRows = integer(properties, "maxRows", 0, 0);
        this.maxBufferBytes = positive(properties, "maxBufferBytes", 64 * 1_048_576);
        String commonClasses = properties.getProperty("showOnlyCommonObjectClasses", "false");
        // Only true or false, in any letter case, is accepted, because Boolean.parseBoolean alone
        // would turn any other text into false.
        if (!"true".equalsIgnoreCase(commonClasses) && !"false".equalsIgnoreCase(commonClasses)) {
            throw new SQLException("showOnlyCommonObjectClasses must be true or false", "08001");
        }
        this.showOnlyCommonObjectClasses = Boolean.parseBoolean(commonClasses);
    }

    /**
     * The loop over stringPropertyNames also copies values that info inherits from its default
     * Properties, which putAll skips.
     */
    static LdapConfig parse(String url, Properties info) throws SQLException {
        Properties properties = new Properties();
        if (info != null) {
            properties.putAll(info);
            for (String name : info.stringPropertyNames()) {
                properties.setProperty(name, info.getProperty(name));
            }
        }
        try {
            // Drops the thirteen-character JDBC prefix by its length; a shorter URL raises
            // IndexOutOfBoundsException, which is reported as an invalid URL.
            URI uri = new URI(url.substring("jdbc:dbeaver:".length()));
            // An absent port is -1 and passes; an explicit port must be between 1 and 65535.
            if (!"ldap".equals(uri.getScheme()) && !"ldaps".equals(uri.getScheme())
                    || uri.getHost() == null || uri.getUserInfo() != null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || uri.getPort() == 0 || uri.getPort() > 65_535) {
                throw new SQLException("Expected jdbc:dbeaver:ldap[s]://host[:port][/baseDN]; use Properties for options", "08001");
            }
            return new LdapConfig(url, uri, properties);
        } catch (URISyntaxException | IllegalArgumentException | IndexOutOfBoundsException exception) {
            throw new SQLException("Invalid LDAP JDBC URL", "08001");
        }
    }

    private static int positive(Properties properties, String name, int defaultValue) throws SQLException {
        return integer(properties, name, defaultValue, 1);
    }

    /**
     * Falls back to defaultValue when the property is absent; a value that is not a number and one
     * below minimum both give the same error naming the property.
     */
    private static int integer(Properties properties, String name, int defaultValue, int minimum) throws SQLException {
        try {
            int value = Integer.parseInt(properties.getProperty(name, Integer.toString(defaultValue)));
            if (value >= minimum) {
                return value;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new SQLException(name + " must be a " + (minimum == 0 ? "nonnegative" : "positive") + " integer", "08001");
    }

    Hashtable<String, Object> environment() {
        return environment(0);
    }

    /**
     * A timeoutMillis of 0 keeps the configured connect and read timeouts; any other value caps
     * them, so connectTimeout 10000 with timeoutMillis 3000 gives 3000. Credentials are added only
     * for simple authentication.
     */
    Hashtable<String, Object> environment(int timeoutMillis) {
        Hashtable<String, Object> environment = new Hashtable<>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, endpoint);
        environment.put(Context.REFERRAL, "throw");
        environment.put("java.naming.ldap.version", "3");
        environment.put("com.sun.jndi.ldap.connect.timeout",
                Integer.toString(timeoutMillis == 0 ? connectTimeout
                        : Math.min(connectTimeout, timeoutMillis)));
        environment.put("com.sun.jndi.ldap.read.timeout",
                Integer.toString(timeoutMillis == 0 ? readTimeout
                        : Math.min(readTimeout, timeoutMillis)));
        environment.put("java.naming.ldap.attributes.binary", binaryAttributes);
        environment.put(Context.SECURITY_AUTHENTICATION, user.isEmpty() ? "none" : "simple");
        if (!user.isEmpty()) {
            environment.put(Context.SECURITY_PRINCIPAL, user);
            environment.put(Context.SECURITY_CREDENTIALS, password);
        }
        return environment;
    }

}
