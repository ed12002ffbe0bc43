/*
 * Registers a driver instance with DriverManager when the class loads, and routes each connection
 * through one static State that owns the shared ODBC environment handle. connectImpl copies the
 * caller's properties, renames user and password to the ODBC keys UID and PWD, and hands them to
 * State.connect. State.connect opens the environment on first use, builds the connection string,
 * and tracks the new JdbcOdbcConnection. disconnect removes a tracked connection and closes the
 * environment once none remain, so the next connect opens it again.
 */
package com.renritor.jdbc.odbc;

import com.renritor.jdbc.base.BaseJdbcDriver;
import com.renritor.jdbc.odbc.bridge.OdbcHandle;
import com.renritor.jdbc.odbc.bridge.OdbcLibrary;
import com.renritor.jdbc.odbc.bridge.OdbcResource;
import com.sun.jna.Pointer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * JDBC over ODBC driver
 */
public class JdbcOdbcBridgeDriver extends BaseJdbcDriver {

    public static final String DRIVER_NAME = "DBeaver JDBC-ODBC Bridge";
    public static final String DRIVER_PREFIX = "jdbc:dbodbc:";
    public static final int DRIVER_VERSION_MAJOR = 1;
    public static final int DRIVER_VERSION_MINOR = 2;

    static {
        // A failure to register is rethrown unchecked, so class initialization fails instead of
        // leaving an unregistered driver behind.
        try {
            DriverManager.registerDriver(new JdbcOdbcBridgeDriver());
        } catch (SQLException e) {
            throw new RuntimeException("Error registering driver", e);
        }
    }

    /**
     * There is one State per class, so every driver instance and every connection share the same
     * environment handle and connection set.
     */
    private static final State state = new State();

    public JdbcOdbcBridgeDriver() {
        super(DRIVER_PREFIX, DRIVER_VERSION_MAJOR, DRIVER_VERSION_MINOR);
    }

    public String getDriverIdentifier() {
        return "jdbc-odbc-bridge";
    }

    static State getDriverState() {
        return state;
    }

    public Connection connectImpl(String url, Properties info) throws SQLException {
        // Working on a clone keeps the renaming below from changing the caller's Properties.
        Properties properties = (Properties) info.clone();
        replaceProperty(properties, "user", "UID");
        replaceProperty(properties, "password", "PWD");
        return state.connect(url, properties);
    }

    public static void disconnect(JdbcOdbcConnection connection) throws SQLException {
        state.disconnect(connection);
    }

    static class State extends OdbcResource<OdbcHandle.Environment> {

        /**
         * Holds the connections opened through this State and not yet disconnected. It is guarded
         * by the State monitor, and its emptiness decides when the environment closes.
         */
        private final Set<JdbcOdbcConnection> connections = new HashSet<>();

        private State() {
            super(null, OdbcHandle.Environment.nullHandle());
        }

        synchronized public Connection connect(String url, Properties info) throws SQLException {
            getHandleAndOpenIfRequired();
            JdbcOdbcConnection connection = new JdbcOdbcConnection(this, formatURL(url, info));
            connections.add(connection);
            return connection;
        }

        synchronized public void disconnect(JdbcOdbcConnection connection) throws SQLException {
            // A connection can be removed only once; a second disconnect for it, or a disconnect
            // for one never added, throws.
            if (!connections.remove(connection)) {
                throw new OdbcException("Connection is already closed");
            }
            if (connections.isEmpty()) {
                handle.close();
            }
        }

        OdbcHandle.Environment getHandleAndOpenIfRequired() throws SQLException {
            // The unlocked check skips the lock when the handle is already open. The check inside
            // the lock stops two racing threads from both opening the handle.
            if (handle.isClosed()) {
                synchronized (this) {
                    if (handle.isClosed()) {
                        handle.open(null);
                        // The ODBC version attribute is set right after opening, before connect
                        // allocates any connection handle from this environment.
                        init();
                    }
                }
            }
            return handle;
        }

        private void init() throws SQLException {
            OdbcLibrary.INSTANCE.SQLSetEnvAttr(handle, OdbcLibrary.SQL_ATTR_ODBC_VERSION, Pointer.createConstant(OdbcLibrary.SQL_OV_ODBC3), 0)
                .check(handle);
        }

    }

    /**
     * Builds the ODBC connection string. For example, "jdbc:dbodbc:DSN=x" with UID=u gives
     * "DSN=x;UID=u;". An empty remainder gets no leading ';'. Property order follows the
     * Properties iteration order. A value holding ';' or starting with '{' is sent in braces with
     * each '}' doubled, so PWD "a;b}" gives "PWD={a;b}}};". Other values are sent as they are.
     */
    private static String formatURL(String url, Properties props) {
        StringBuilder sb = new StringBuilder();
        sb.append(url, DRIVER_PREFIX.length(), url.length());
        if (!sb.isEmpty() && sb.charAt(sb.length() - 1) != ';') {
            sb.append(';');
        }
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            String value = String.valueOf(entry.getValue());
            sb.append(entry.getKey())
                .append('=')
                .append(value.contains(";") || value.startsWith("{") ? "{" + value.replace("}", "}}") + "}" : value)
                .append(';');
        }
        return sb.toString();
    }

    /**
     * Renames every key that matches src ignoring case, so User=a becomes UID=a. If dst was
     * already present, the renamed value replaces it.
     */
    private static void replaceProperty(Properties properties, String src, String dst) {
        properties.entrySet().removeIf(entry -> {
            if (entry.getKey() instanceof String && ((String) entry.getKey()).equalsIgnoreCase(src)) {
                properties.put(dst, entry.getValue());
                return true;
            }
            return false;
        });
    }

}
