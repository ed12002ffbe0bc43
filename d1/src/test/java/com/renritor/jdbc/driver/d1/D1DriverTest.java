package com.renritor.jdbc.driver.d1;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.d1.D1Server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Every job through DriverManager against the D1 stand-in. */
class D1DriverTest {
    private static final String TOKEN = "test-token";
    private static final String SHOP = D1Server.databaseId("shop");
    private static final String ARCHIVE = D1Server.databaseId("archive");
    @TempDir
    static Path folder;
    private static D1Server server;

    @BeforeAll
    static void start() throws Exception {
        // An empty file is an empty SQLite database.
        Files.createFile(folder.resolve("shop.sqlite"));
        Files.createFile(folder.resolve("archive.sqlite"));
        server = D1Server.start(0, folder, TOKEN);
        try (Connection connection = connect(SHOP); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE item (id INTEGER PRIMARY KEY, name TEXT NOT NULL, price REAL, data BLOB)");
            statement.execute("INSERT INTO item (name, price) VALUES ('a', 1.5), ('b', 2.5), ('c', 3.5), ('d', 4.5)");
        }
        try (Connection connection = connect(ARCHIVE); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE old_item (id INTEGER PRIMARY KEY, note VARCHAR(20))");
        }
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    private static Properties properties(String token) {
        Properties properties = new Properties();
        properties.setProperty("accountId", "acc-1");
        properties.setProperty("apiToken", token);
        properties.setProperty("apiUrl", "http://127.0.0.1:" + server.port() + "/client/v4");
        return properties;
    }

    private static Connection connect(String databaseId) throws SQLException {
        return DriverManager.getConnection("jdbc:dbeaver:d1://" + databaseId, properties(TOKEN));
    }

    @Test
    void connectsThroughDriverManager() throws SQLException {
        try (Connection connection = connect(SHOP)) {
            DatabaseMetaData metaData = connection.getMetaData();
            assertEquals("Cloudflare D1", metaData.getDatabaseProductName());
            assertEquals(D1Driver.DRIVER_NAME, metaData.getDriverName());
            assertEquals("shop", connection.getCatalog());
            assertEquals("main", connection.getSchema());
        }
        // The prefix is accepted in any case, and parsed the same way.
        try (Connection connection = DriverManager.getConnection("JDBC:DBEAVER:D1://" + SHOP, properties(TOKEN))) {
            assertEquals("shop", connection.getCatalog());
        }
    }

    @Test
    void refusesBadTokenAndReportsSqlErrors() throws SQLException {
        SQLException refused = assertThrows(SQLException.class,
            () -> DriverManager.getConnection("jdbc:dbeaver:d1://" + SHOP, properties("wrong")));
        assertEquals("28000", refused.getSQLState());
        assertEquals(10000, refused.getErrorCode());
        try (Connection connection = connect(SHOP); Statement statement = connection.createStatement()) {
            SQLException error = assertThrows(SQLException.class, () -> statement.executeQuery("SELECT * FROM missing"));
            assertEquals(7500, error.getErrorCode());
            assertTrue(error.getMessage().contains("no such table"), error.getMessage());
        }
    }

    @Test
    void bindsParametersInAnyOrder() throws SQLException {
        try (Connection connection = connect(SHOP);
                PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO item (name, price, data) VALUES (?, ?, ?)");
                PreparedStatement select = connection.prepareStatement(
                    "SELECT name, data, ?2 AS flag FROM item WHERE name = ?1 AND price > ?")) {
            insert.setBytes(3, new byte[] { 1, -1 });
            insert.setDouble(2, 9.5);
            insert.setString(1, "param");
            assertEquals(1, insert.executeUpdate());
            assertEquals(3, select.getParameterMetaData().getParameterCount());
            select.setInt(3, 9);
            select.setBoolean(2, true);
            assertThrows(SQLException.class, select::executeQuery, "index 1 unbound");
            select.setString(1, "param");
            try (ResultSet resultSet = select.executeQuery()) {
                assertTrue(resultSet.next());
                assertEquals("param", resultSet.getString("name"));
                assertArrayEquals(new byte[] { 1, -1 }, resultSet.getBytes(2));
                assertTrue(resultSet.getBoolean("flag"));
                assertFalse(resultSet.next());
            }
        }
    }

    @Test
    void walksMultiStatementResults() throws SQLException {
        try (Connection connection = connect(SHOP); Statement statement = connection.createStatement()) {
            assertFalse(statement.execute("INSERT INTO item (name) VALUES ('multi'); "
                + "SELECT name FROM item WHERE name = 'multi'; UPDATE item SET price = 7 WHERE name = 'multi'"));
            assertEquals(1, statement.getUpdateCount());
            assertTrue(statement.getMoreResults());
            try (ResultSet resultSet = statement.getResultSet()) {
                assertTrue(resultSet.next());
                assertEquals("multi", resultSet.getString(1));
            }
            assertFalse(statement.getMoreResults());
            assertEquals(1, statement.getUpdateCount());
            assertFalse(statement.getMoreResults());
            assertEquals(-1, statement.getUpdateCount());
        }
    }

    @Test
    void updatesReturnCountsAndGeneratedKeys() throws SQLException {
        try (Connection connection = connect(SHOP);
                PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO item (name) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
                Statement statement = connection.createStatement()) {
            insert.setString(1, "keyed");
            assertEquals(1, insert.executeUpdate());
            long key;
            try (ResultSet keys = insert.getGeneratedKeys()) {
                assertTrue(keys.next());
                key = keys.getLong("GENERATED_KEY");
            }
            try (ResultSet resultSet = statement.executeQuery("SELECT name FROM item WHERE id = " + key)) {
                assertTrue(resultSet.next());
                assertEquals("keyed", resultSet.getString(1));
            }
            assertEquals(1, statement.executeUpdate("UPDATE item SET price = 1 WHERE id = " + key));
            assertEquals(1L, statement.executeLargeUpdate("DELETE FROM item WHERE id = " + key));
        }
    }

    @Test
    void runsBatchesInOneTransaction() throws SQLException {
        try (Connection connection = connect(ARCHIVE);
                PreparedStatement insert = connection.prepareStatement("INSERT INTO old_item (note) VALUES (?)");
                Statement statement = connection.createStatement()) {
            insert.setString(1, "one");
            insert.addBatch();
            insert.setString(1, "two");
            insert.addBatch();
            assertArrayEquals(new int[] { 1, 1 }, insert.executeBatch());
            statement.addBatch("UPDATE old_item SET note = 'x'");
            statement.addBatch("SELECT count(*) FROM old_item");
            assertArrayEquals(new long[] { 2, Statement.SUCCESS_NO_INFO }, statement.executeLargeBatch());
            statement.addBatch("INSERT INTO old_item (note) VALUES ('three')");
            statement.addBatch("INSERT INTO nowhere VALUES (1)");
            BatchUpdateException error = assertThrows(BatchUpdateException.class, statement::executeBatch);
            assertEquals(7500, error.getErrorCode());
            try (ResultSet resultSet = statement.executeQuery("SELECT count(*) FROM old_item")) {
                assertTrue(resultSet.next());
                assertEquals(2, resultSet.getInt(1), "the failed batch is rolled back");
            }
        }
    }

    @Test
    void maxRowsTrimsRows() throws SQLException {
        try (Connection connection = connect(SHOP); Statement statement = connection.createStatement()) {
            statement.setMaxRows(2);
            try (ResultSet resultSet = statement.executeQuery("SELECT name FROM item ORDER BY id")) {
                assertTrue(resultSet.next());
                assertTrue(resultSet.next());
                assertFalse(resultSet.next());
            }
        }
    }

    @Test
    void queryTimeoutAndCancelStopTheRequest() throws Exception {
        String slow = "WITH RECURSIVE c(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM c WHERE x < 300000000)"
            + " SELECT count(*) FROM c";
        // A server of its own, so that closing it interrupts the queries left running.
        try (D1Server own = D1Server.start(0, folder, TOKEN)) {
            Properties properties = properties(TOKEN);
            properties.setProperty("apiUrl", "http://127.0.0.1:" + own.port() + "/client/v4");
            try (Connection connection = DriverManager.getConnection("jdbc:dbeaver:d1://" + ARCHIVE, properties);
                    Statement timed = connection.createStatement();
                    Statement cancelled = connection.createStatement()) {
                timed.setQueryTimeout(1);
                SQLTimeoutException timeout = assertThrows(SQLTimeoutException.class, () -> timed.executeQuery(slow));
                assertEquals("HYT00", timeout.getSQLState());

                CompletableFuture<Void> running = CompletableFuture.runAsync(() -> {
                    try {
                        cancelled.executeQuery(slow);
                    } catch (SQLException e) {
                        throw new IllegalStateException(e);
                    }
                });
                // Cancel does nothing until the request is in flight, so it is repeated.
                while (!running.isDone()) {
                    Thread.sleep(200);
                    cancelled.cancel();
                }
                Throwable failure = assertThrows(Exception.class, running::join).getCause().getCause();
                assertEquals("HY008", ((SQLException) failure).getSQLState());
            }
        }
    }

    @Test
    void reportsD1MetricsAndDiagnostics() throws SQLException {
        try (Connection connection = connect(SHOP); Statement statement = connection.createStatement()) {
            statement.executeUpdate("INSERT INTO item (name) VALUES ('metered')");
            D1StatementInfo info = statement.unwrap(D1StatementInfo.class);
            D1StatementMetrics metrics = info.getD1Metrics();
            assertEquals(1, metrics.changes());
            assertEquals(1, metrics.rowsWritten());
            assertNotNull(metrics.lastRowId());
            assertTrue(metrics.sizeAfter() > 0);
            assertEquals(Boolean.TRUE, metrics.changedDatabase());
            D1RequestDiagnostics diagnostics = info.getD1RequestDiagnostics();
            assertEquals(200, diagnostics.statusCode());
            assertEquals(1, diagnostics.attempts());
            assertNotNull(diagnostics.cfRay());
            statement.executeUpdate("DELETE FROM item WHERE name = 'metered'");
        }
    }

    @Test
    void listsMetadataAndSwitchesCatalog() throws SQLException {
        try (Connection connection = connect(SHOP)) {
            DatabaseMetaData metaData = connection.getMetaData();
            assertEquals(List.of("archive", "shop"), column(metaData.getCatalogs(), "TABLE_CAT"));
            assertEquals(List.of("item"), column(metaData.getTables("shop", null, "%", new String[] { "TABLE" }), "TABLE_NAME"));
            assertEquals(List.of("old_item", "item"), column(metaData.getTables(null, "main", null, null), "TABLE_NAME"));
            try (ResultSet columns = metaData.getColumns("archive", null, "old_item", null)) {
                assertTrue(columns.next());
                assertEquals("id", columns.getString("COLUMN_NAME"));
                assertEquals(Types.INTEGER, columns.getInt("DATA_TYPE"));
                assertTrue(columns.next());
                assertEquals("note", columns.getString("COLUMN_NAME"));
                assertEquals("VARCHAR(20)", columns.getString("TYPE_NAME"));
                assertEquals(2, columns.getInt("ORDINAL_POSITION"));
                assertEquals(DatabaseMetaData.columnNullable, columns.getInt("NULLABLE"));
                assertFalse(columns.next());
            }
            connection.setCatalog("archive");
            assertEquals("archive", connection.getCatalog());
            try (Statement statement = connection.createStatement();
                    ResultSet resultSet = statement.executeQuery("SELECT count(*) FROM old_item")) {
                assertTrue(resultSet.next());
            }
            assertThrows(SQLException.class, () -> connection.setCatalog("nope"));
        }
    }

    @Test
    void discoversDatabasesWithoutUrl() throws SQLException {
        List<D1Database> all = D1Driver.discoverDatabases(properties(TOKEN));
        assertEquals(List.of("archive", "shop"), all.stream().map(D1Database::name).sorted().toList());
        Properties only = properties(TOKEN);
        only.setProperty("databaseIds", SHOP);
        List<D1Database> filtered = D1Driver.discoverDatabases(only);
        assertEquals(1, filtered.size());
        assertEquals(SHOP, filtered.get(0).id());
        assertEquals("production", filtered.get(0).version());
        assertEquals(D1ReadReplicationMode.DISABLED, filtered.get(0).readReplicationMode());
    }

    @Test
    void closingConnectionClosesStatements() throws SQLException {
        Connection connection = connect(SHOP);
        Statement statement = connection.createStatement();
        connection.close();
        assertTrue(statement.isClosed());
        assertThrows(SQLException.class, connection::createStatement);
    }

    private static List<String> column(ResultSet resultSet, String name) throws SQLException {
        List<String> values = new ArrayList<>();
        try (resultSet) {
            while (resultSet.next()) {
                values.add(resultSet.getString(name));
            }
        }
        return values;
    }
}
