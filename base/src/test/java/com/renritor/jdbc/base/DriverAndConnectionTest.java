package com.renritor.jdbc.base;

import com.renritor.jdbc.model.AbstractJdbcConnection;
import com.renritor.jdbc.model.AbstractJdbcDatabaseMetaData;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DriverAndConnectionTest {

    /** Records the arguments the short forms route to. */
    static final class RecordingConnection extends AbstractJdbcConnection {
        final List<String> calls = new ArrayList<>();
        boolean closed;

        @Override
        public DatabaseMetaData getMetaData() {
            return new AbstractJdbcDatabaseMetaData<>(this, "jdbc:test:x") {
                @Override
                public String getDatabaseProductName() {
                    return "Test";
                }

                @Override
                public String getDatabaseProductVersion() {
                    return "1";
                }

                @Override
                public String getDriverName() {
                    return "Test";
                }

                @Override
                public String getDriverVersion() {
                    return "1";
                }
            };
        }

        @Override
        public Statement createStatement(int type, int concurrency, int holdability) {
            calls.add("statement " + type + " " + concurrency + " " + holdability);
            return null;
        }

        @Override
        public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) {
            calls.add("prepare " + sql + " " + type + " " + concurrency + " " + holdability);
            return null;
        }

        @Override
        public void close() {
            closed = true;
        }

        @Override
        public boolean isClosed() {
            return closed;
        }
    }

    static final class TestDriver extends BaseJdbcDriver {
        TestDriver() {
            super("jdbc:test:", 2, 3);
        }

        @Override
        protected Connection connectImpl(String url, Properties info) {
            assertTrue(info != null);
            return new RecordingConnection();
        }
    }

    @Test
    void driverAcceptsItsPrefixAndReturnsNullForAForeignUrl() throws SQLException {
        TestDriver driver = new TestDriver();
        assertTrue(driver.acceptsURL("jdbc:test:db"));
        assertFalse(driver.acceptsURL("jdbc:other:db"));
        assertNull(driver.connect("jdbc:other:db", null));
        assertTrue(driver.connect("jdbc:test:db", null) instanceof RecordingConnection);
        assertEquals(2, driver.getMajorVersion());
        assertEquals(3, driver.getMinorVersion());
    }

    @Test
    void connectionShortFormsRouteToTheFullForms() throws SQLException {
        RecordingConnection connection = new RecordingConnection();
        connection.createStatement();
        connection.prepareStatement("q");
        connection.prepareStatement("r", Statement.NO_GENERATED_KEYS);
        assertThrows(SQLFeatureNotSupportedException.class,
            () -> connection.prepareStatement("s", Statement.RETURN_GENERATED_KEYS));
        assertThrows(SQLFeatureNotSupportedException.class, () -> connection.prepareCall("t"));
        assertEquals(List.of(
            "statement 1003 1007 1",
            "prepare q 1003 1007 1",
            "prepare r 1003 1007 1"), connection.calls);
    }

    @Test
    void connectionDefaults() throws SQLException {
        RecordingConnection connection = new RecordingConnection();
        assertEquals(ResultSet.HOLD_CURSORS_OVER_COMMIT, connection.getHoldability());
        assertTrue(connection.getAutoCommit());
        assertEquals(Connection.TRANSACTION_NONE, connection.getTransactionIsolation());
        assertTrue(connection.isValid(0));
        assertThrows(SQLFeatureNotSupportedException.class, connection::setSavepoint);
        DatabaseMetaData metaData = connection.getMetaData();
        assertSame(connection, metaData.getConnection());
        assertEquals("jdbc:test:x", metaData.getURL());
        try (ResultSet procedures = metaData.getProcedures(null, null, "%")) {
            assertEquals("PROCEDURE_NAME", procedures.getMetaData().getColumnName(3));
            assertFalse(procedures.next());
        }
        connection.abort(null);
        assertFalse(connection.isValid(0));
    }
}
