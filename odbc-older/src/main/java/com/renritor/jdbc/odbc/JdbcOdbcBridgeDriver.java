/*
 * Registers one driver instance with DriverManager when the class loads, and routes every
 * connection through a single shared State that owns the ODBC environment handle. connectImpl
 * copies the caller's properties and renames the user and password keys to UID and PWD.
 * State.connect then opens the environment on first use, builds the connection string and tracks
 * the new connection. Disconnecting removes the connection from the set and closes the environment
 * once none remain, so a later connect reopens it.
 */
package com.renritor.jdbc.odbc;

import com.renritor.jdbc.base.AbstractJdbcDriver;
import com.renritor.jdbc.odbc.bridge.OdbcHandle;
import com.renritor.jdbc.odbc.bridge.OdbcLibrary;
import com.renritor.jdbc.odbc.bridge.OdbcResource;
import com.renritor.jdbc.odbc.bridge.util.OdbcException;
import com.sun.jna.Pointer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jkiss.code.NotNull;

/**
 * JDBC-ODBC bridge driver.
 */
public class JdbcOdbcBridgeDriver extends AbstractJdbcDriver {
    public static final String DRIVER_PREFIX = "jdbc:dbodbc:";

    public static final String DRIVER_NAME = "DBeaver JDBC-ODBC Bridge";

    public static final int DRIVER_VERSION_MAJOR = 1;
    public static final int DRIVER_VERSION_MINOR = 2;

    /**
     * Static, so every driver instance shares one environment handle and one connection set.
     */
    private static final State state = new State();

    static {
        try {
            // Registration runs once, at class initialization; a failure there becomes a
            // RuntimeException and the class fails to initialize.
            DriverManager.registerDriver(new JdbcOdbcBridgeDriver());
        } catch (SQLException e) {
            throw new RuntimeException("Error registering driver", e);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public JdbcOdbcBridgeDriver() {
        super(DRIVER_PREFIX, DRIVER_VERSION_MAJOR, DRIVER_VERSION_MINOR);
    }

    static State getDriverState() {
        return state;
    }

    @Override
    public Connection connectImpl(String url, Properties info) throws SQLException {
        // The keys are renamed on a copy, so the caller's Properties object keeps its original
        // keys.
        Properties properties = (Properties) info.clone();
        // Matching ignores case, so "USER" or "User" also becomes UID.
        replaceProperty(properties, "user", "UID");
        replaceProperty(properties, "password", "PWD");

        return state.connect(url, properties);
    }

    public static void disconnect(@NotNull JdbcOdbcConnection connection) throws SQLException {
        state.disconnect(connection);
    }

    @NotNull
    private static String formatURL(@NotNull String url, @NotNull Properties props) {
        StringBuilder sb = new StringBuilder();
        // Strip the prefix and keep the rest, then append properties as key=value pairs. Example:
        // "jdbc:dbodbc:DSN=x" with user u gives "DSN=x;UID=u;". An empty remainder gets no leading
        // ';'. Pair order follows the Properties iteration order. A value holding ';', '{' or '}'
        // is wrapped in braces with each '}' doubled, so "a;b}" is sent as "{a;b}}}".
        sb.append(url, DRIVER_PREFIX.length(), url.length());

        // The separator is added only when one is missing, so "DSN=x;" is not given a second ';'.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ';') {
            sb.append(';');
        }

        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            String value = String.valueOf(entry.getValue());
            if (value.indexOf(';') >= 0 || value.indexOf('{') >= 0 || value.indexOf('}') >= 0) {
                value = "{" + value.replace("}", "}}") + "}";
            }
            sb.append(entry.getKey()).append('=').append(value).append(';');
        }

        return sb.toString();
    }

    /**
     * Each String key equal to src, ignoring case, is removed and its value is stored under dst;
     * keys that are not Strings stay in place.
     */
    private static void replaceProperty(@NotNull Properties properties, @NotNull String src, @NotNull String dst) {
        properties.entrySet().removeIf(entry -> {
            if (entry.getKey() instanceof String && ((String) entry.getKey()).equalsIgnoreCase(src)) {
                properties.put(dst, entry.getValue());
                return true;
            } else {
                return false;
            }
        });
    }

    static class State extends OdbcResource<OdbcHandle.Environment> {
        /**
         * Read and written only inside State's synchronized methods; the last removal closes the
         * environment.
         */
        private final Set<JdbcOdbcConnection> connections = new HashSet<>();

        private State() {
            // There is no parent, and the handle starts as a null environment that is opened
            // lazily.
            super(null, OdbcHandle.Environment.nullHandle());
        }

        @NotNull
        public synchronized Connection connect(@NotNull String url, @NotNull Properties info) throws SQLException {
            // The environment must be open before the constructor allocates a connection handle
            // under it.
            getHandleAndOpenIfRequired();
            JdbcOdbcConnection connection = new JdbcOdbcConnection(this, formatURL(url, info));
            connections.add(connection);
            return connection;
        }

        public synchronized void disconnect(@NotNull JdbcOdbcConnection connection) throws SQLException {
            // Throws for a connection that is not tracked, such as one that was already
            // disconnected.
            if (!connections.remove(connection)) {
                throw new OdbcException("Connection is already closed");
            }

            if (connections.isEmpty()) {
                // Closing here lets getHandleAndOpenIfRequired reopen and reinitialize the
                // environment on the next connect.
                handle.close();
            }
        }

        @NotNull
        OdbcHandle.Environment getHandleAndOpenIfRequired() throws SQLException {
            // The first check skips the lock once the environment is open; the second check, under
            // the lock, stops two threads from both opening it.
            if (handle.isClosed()) {
                synchronized (this) {
                    if (handle.isClosed()) {
                        handle.open(null);
                        // ODBC requires the environment's version attribute to be set before any
                        // connection handle is allocated under it.
                        init();
                    }
                }
            }

            return handle;
        }

        private void init() throws SQLException {
            // SQL_ATTR_ODBC_VERSION = SQL_OV_ODBC3
            OdbcException.check(OdbcLibrary.INSTANCE.SQLSetEnvAttr(handle, 200, Pointer.createConstant(3), 0), handle);
        }
    }
}
