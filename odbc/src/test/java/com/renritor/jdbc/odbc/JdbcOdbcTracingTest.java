/*
 * Checks that, with call tracing switched on, the ODBC bridge logs each native call it makes while
 * a connection, a statement and a query run against a SQLite file in a temporary folder. The
 * static block sets the property while the class initialises, before the test body reaches
 * DriverManager. A handler attached to the logger of the invocation handler collects the log
 * messages into a list. The assertions then search that list for the connect, execute and fetch
 * calls.
 */
package com.renritor.jdbc.odbc;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Call tracing by its system property. The property is read once when the bridge loads, so this
 * class sets it first and runs in a JVM of its own (surefire reuseForks=false).
 */
class JdbcOdbcTracingTest {

    static {
        System.setProperty("dbeaver.odbc.tracing.enabled", "true");
    }

    @TempDir
    Path dir;

    @Test
    void tracingLogsEveryOdbcCall() throws Exception {
        // A copy-on-write list means a record published from another thread while the assertions
        // stream the list cannot cause a ConcurrentModificationException.
        List<String> messages = new CopyOnWriteArrayList<>();
        Logger logger = Logger.getLogger("com.renritor.jdbc.odbc.bridge.util.OdbcInvocationHandler");
        // Keeps the traced calls out of the parent handlers, so they are not also written to the
        // console.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // The database file sits in the JUnit temporary folder, so each run gets a fresh path that
        // is removed afterwards.
        try (Connection connection = DriverManager.getConnection("jdbc:dbodbc:Driver=SQLite3;Database=" + dir.resolve("t.db"));
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("select 'traced'")) {
            // The query yields exactly one row, so this holds only if a row was actually fetched
            // through the bridge.
            assertTrue(rs.next());
        }
        // The supplier builds the full list of captured messages only when the assertion fails.
        // The connect trace must also carry the connection string it was given.
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("[ODBC] SQLDriverConnectW(") && m.contains("Driver=SQLite3;")), messages::toString);
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("[ODBC] SQLExecDirectW(") && m.contains("select 'traced'")), messages::toString);
        // Only the call name is checked here, because the arguments of the fetch call are not
        // asserted.
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("[ODBC] SQLFetchScroll(")), messages::toString);
    }
}
