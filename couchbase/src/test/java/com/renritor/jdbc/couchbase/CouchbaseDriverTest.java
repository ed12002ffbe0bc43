/*
 * Runs each test against a fresh CouchbaseQueryServer seeded from the couchbase-seed.sql resource,
 * so data one test changes, such as the route rows, never reaches another. Tests connect through
 * DriverManager with a URL whose path names the travel bucket. They compare results either cell by
 * cell or as whole row lists built by rows. Error cases check message, SQLState and vendor code
 * together, because one service error is spread across all three.
 */
package com.renritor.jdbc.couchbase;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.couchbase.CouchbaseQueryServer;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The driver's jobs through DriverManager against the query service stand-in. */
class CouchbaseDriverTest {
    private CouchbaseQueryServer server;
    private String url;

    /**
     * The resource is copied to a temporary file because the server takes file paths; port 0 lets
     * it pick a free port, which server.port() then puts into the URL.
     */
    @BeforeEach
    void startServer(@TempDir Path dir) throws Exception {
        Path seed = dir.resolve("couchbase-seed.sql");
        try (InputStream input = CouchbaseQueryServer.class.getResourceAsStream("/couchbase-seed.sql")) {
            Files.copy(input, seed);
        }
        server = new CouchbaseQueryServer(0, "Administrator", "secret", List.of(seed));
        url = "jdbc:dbeaver:couchbase://127.0.0.1:" + server.port() + "/travel";
    }

    /**
     * Closing after every test releases the port and drops whatever the test wrote.
     */
    @AfterEach
    void stopServer() throws SQLException {
        server.close();
    }

    private Connection connect() throws SQLException {
        return DriverManager.getConnection(url, credentials("secret"));
    }

    /**
     * The user is always the same; only the password varies, so the refusal test can swap in a
     * wrong one.
     */
    private static Properties credentials(String password) {
        Properties properties = new Properties();
        properties.setProperty("user", "Administrator");
        properties.setProperty("password", password);
        return properties;
    }

    /**
     * Reads every remaining row, each as getObject values in column order, so a whole result
     * compares with nested List.of values; the result set is left exhausted.
     */
    private static List<List<Object>> rows(ResultSet resultSet) throws SQLException {
        List<List<Object>> rows = new ArrayList<>();
        int count = resultSet.getMetaData().getColumnCount();
        while (resultSet.next()) {
            List<Object> row = new ArrayList<>();
            for (int i = 1; i <= count; i++) {
                row.add(resultSet.getObject(i));
            }
            rows.add(row);
        }
        return rows;
    }

    @Test
    void connectsAndRefusesAWrongPassword() throws SQLException {
        try (Connection connection = connect()) {
            assertTrue(connection.isValid(1));
            // The catalog equals the bucket named in the URL path.
            assertEquals("travel", connection.getCatalog());
        }
        SQLException refused = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(url, credentials("wrong")));
        // The refusal keeps the service code in both the message and the SQLState, while the
        // vendor code carries the HTTP status 401.
        assertEquals("Couchbase Query Service error: [10000] Authentication Failure", refused.getMessage());
        assertEquals("10000", refused.getSQLState());
        assertEquals(401, refused.getErrorCode());
    }

    @Test
    void queriesWithColumnsTypedFromRowsAndSignature() throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            ResultSet resultSet = statement.executeQuery(
                    "SELECT id, founded, active, fleet, hubs, iata FROM airline ORDER BY id");
            ResultSetMetaData metaData = resultSet.getMetaData();
            assertEquals(6, metaData.getColumnCount());
            assertEquals("founded", metaData.getColumnLabel(2));
            int[] types = new int[6];
            for (int i = 0; i < 6; i++) {
                types[i] = metaData.getColumnType(i + 1);
            }
            // Types come from the first row's values: text is VARCHAR, a whole number INTEGER, a
            // boolean BOOLEAN, and both an object and an array OTHER with type name JSON.
            assertArrayEquals(new int[] {Types.VARCHAR, Types.INTEGER, Types.BOOLEAN, Types.OTHER, Types.OTHER,
                Types.VARCHAR}, types);
            assertEquals("JSON", metaData.getColumnTypeName(4));
            assertTrue(resultSet.next());
            assertEquals("airline_1", resultSet.getString(1));
            assertEquals(1998, resultSet.getInt(2));
            assertTrue(resultSet.getBoolean(3));
            // JSON values come back as compact JSON text.
            assertEquals("{\"size\":12,\"types\":[\"A320\",\"A321\"]}", resultSet.getString("fleet"));
            assertEquals("[\"OSL\",\"TRD\"]", resultSet.getString("hubs"));
            assertTrue(resultSet.next());
            assertTrue(resultSet.next());
            // The third airline has no iata, so getString gives null and wasNull reports it.
            assertNull(resultSet.getString("iata"));
            assertTrue(resultSet.wasNull());
            assertFalse(resultSet.next());

            // With no rows the columns and types come from the signature.
            ResultSet empty = statement.executeQuery("SELECT id, distance FROM route WHERE FALSE");
            assertEquals(2, empty.getMetaData().getColumnCount());
            // distance is typed DECIMAL although no value was ever read.
            assertEquals(Types.DECIMAL, empty.getMetaData().getColumnType(2));
            assertFalse(empty.next());

            // The seed holds three routes (the update test ends with two after adding one and
            // deleting two), so a cap of two cuts this result.
            statement.setMaxRows(2);
            assertEquals(2, rows(statement.executeQuery("SELECT id FROM route")).size());
        }
    }

    /**
     * Only the two markers outside the string literal, the block comment and the line comment are
     * bound, and the literal '?' comes back unchanged in column q. The second statement uses the
     * native $1 form, which also takes its value through setObject.
     */
    @Test
    void queriesWithParametersRewrittenToPositionalArgs() throws SQLException {
        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT name, '?' AS q /* ? */ FROM airline WHERE country = ? -- ?\nAND founded > ?")) {
            statement.setString(1, "Norway");
            statement.setInt(2, 1990);
            assertEquals(List.of(List.of("Aurora Air", "?")), rows(statement.executeQuery()));
        }
        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement("SELECT name FROM airline WHERE iata = $1")) {
            statement.setObject(1, "BK");
            assertEquals(List.of(List.of("Blue Kestrel")), rows(statement.executeQuery()));
        }
    }

    @Test
    void updatesCountMutationsAndEndTheResultsLoop() throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            assertEquals(1, statement.executeUpdate(
                    "INSERT INTO route VALUES ('route_9', 'airline_3', 'BEY', 'CAI', 571.0, 0)"));
            // After an update count, getMoreResults with KEEP_CURRENT_RESULT reports no result set
            // and resets the count to -1, which ends the results.
            assertFalse(statement.getMoreResults(Statement.KEEP_CURRENT_RESULT));
            assertEquals(-1, statement.getUpdateCount());
            try (PreparedStatement update = connection.prepareStatement("UPDATE route SET stops = ? WHERE airline_id = ?")) {
                update.setInt(1, 2);
                update.setString(2, "airline_1");
                // Both routes of airline_1 change, and the count comes back as a long.
                assertEquals(2L, update.executeLargeUpdate());
            }
            // execute returns false because a DELETE yields no result set; the count then sits in
            // getUpdateCount.
            assertFalse(statement.execute("DELETE FROM route WHERE stops = 2"));
            assertEquals(2, statement.getUpdateCount());
            // The standard loop over results: getMoreResults() must clear the update count.
            assertFalse(statement.getMoreResults());
            assertEquals(-1, statement.getUpdateCount());
            // Three seeded routes plus route_9 minus the two deleted leave two.
            assertEquals(List.of(List.of(2)), rows(statement.executeQuery("SELECT COUNT(*) AS n FROM route")));
        }
    }

    /**
     * A warning the server sends with its reply lands on the statement as one SQLWarning whose
     * SQLState is the service code; the chain has a single link.
     */
    @Test
    void reportsServerWarnings() throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            ResultSet resultSet = statement.executeQuery("SELECT name FROM airline WHERE iata IS MISSING");
            assertEquals(List.of(List.of("Cedar Wings")), rows(resultSet));
            SQLWarning warning = statement.getWarnings();
            assertNotNull(warning);
            assertEquals("MISSING is evaluated as NULL by this stand-in", warning.getMessage());
            assertEquals("9000", warning.getSQLState());
            assertNull(warning.getNextWarning());
        }
    }

    @Test
    void reportsAStatementTimeout() throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // One second is sent to the service as a limit of 1000 ms, as the message shows, and
            // the cross join of two 100000-row ranges outlasts it. It is raised as
            // SQLTimeoutException with HYT00 rather than the service code.
            statement.setQueryTimeout(1);
            SQLTimeoutException timeout = assertThrows(SQLTimeoutException.class, () -> statement.executeQuery(
                    "SELECT COUNT(*) FROM SYSTEM_RANGE(1, 100000) a, SYSTEM_RANGE(1, 100000) b"));
            assertEquals("HYT00", timeout.getSQLState());
            assertEquals("Couchbase Query Service error: [1080] Timeout 1000ms exceeded", timeout.getMessage());
        }
    }

    @Test
    void answersDatabaseMetaData() throws SQLException {
        try (Connection connection = connect()) {
            DatabaseMetaData metaData = connection.getMetaData();
            assertEquals("Couchbase Server", metaData.getDatabaseProductName());
            assertEquals("7.6.0-stand-in", metaData.getDatabaseProductVersion());
            // Catalogs are the buckets in name order; getSchemas rows hold the scope first and
            // then the bucket, and "_d%" matches _default.
            assertEquals(List.of(List.of("shop"), List.of("travel")), rows(metaData.getCatalogs()));
            assertEquals(List.of(List.of("_default", "shop"), List.of("_default", "travel")), rows(metaData.getSchemas()));
            assertEquals(List.of(List.of("_default", "travel")), rows(metaData.getSchemas("travel", "_d%")));

            List<List<Object>> tables = rows(metaData.getTables(null, null, "%", null));
            // Each getTables row has catalog, schema, name, type and a null remarks; three
            // collections exist across both buckets, with shop.orders first.
            assertEquals(Arrays.asList("shop", "_default", "orders", "TABLE", null), tables.get(0));
            assertEquals(3, tables.size());
            assertEquals(List.of(Arrays.asList("travel", "_default", "airline", "TABLE", null)),
                    rows(metaData.getTables("travel", "_default", "a%", new String[] {"TABLE"})));
            // Asking for VIEW gives no rows but keeps the five-column shape.
            ResultSet views = metaData.getTables(null, null, "%", new String[] {"VIEW"});
            assertEquals(5, views.getMetaData().getColumnCount());
            assertEquals("TABLE_NAME", views.getMetaData().getColumnLabel(3));
            assertFalse(views.next());

            ResultSet columns = metaData.getColumns("travel", "_default", "route", "%");
            assertTrue(columns.next());
            assertEquals("route", columns.getString("TABLE_NAME"));
            // The route collection shows one JSON column named ##document in a 24-column result,
            // so asking for "id" finds nothing.
            assertEquals("##document", columns.getString("COLUMN_NAME"));
            assertEquals(Types.OTHER, columns.getInt("DATA_TYPE"));
            assertEquals("JSON", columns.getString("TYPE_NAME"));
            assertEquals(1, columns.getInt("ORDINAL_POSITION"));
            assertEquals(24, columns.getMetaData().getColumnCount());
            assertFalse(columns.next());
            assertFalse(metaData.getColumns("travel", "_default", "route", "id").next());

            assertEquals(List.of(List.of("TABLE")), rows(metaData.getTableTypes()));

            // The one index on airline covers country and then name; its keys come back quoted
            // with backticks and numbered from 1.
            ResultSet indexes = metaData.getIndexInfo("travel", "_default", "airline", false, false);
            List<String> keys = new ArrayList<>();
            while (indexes.next()) {
                assertEquals("def_airline_country_name", indexes.getString("INDEX_NAME"));
                assertTrue(indexes.getBoolean("NON_UNIQUE"));
                keys.add(indexes.getInt("ORDINAL_POSITION") + " " + indexes.getString("COLUMN_NAME"));
            }
            assertEquals(List.of("1 `country`", "2 `name`"), keys);

            Map<String, Integer> types = new HashMap<>();
            ResultSet typeInfo = metaData.getTypeInfo();
            // The 18-column type info lists six types, with JSON mapped to OTHER.
            assertEquals(18, typeInfo.getMetaData().getColumnCount());
            while (typeInfo.next()) {
                types.put(typeInfo.getString("TYPE_NAME"), typeInfo.getInt("DATA_TYPE"));
            }
            assertEquals(Map.of("BOOLEAN", Types.BOOLEAN, "INTEGER", Types.INTEGER, "BIGINT", Types.BIGINT,
                    "DECIMAL", Types.DECIMAL, "VARCHAR", Types.VARCHAR, "JSON", Types.OTHER), types);
        }
    }

    @Test
    void describesItsProperties() throws SQLException {
        // queryTimeout=5000 is read from the URL passed to getPropertyInfo.
        DriverPropertyInfo[] info = DriverManager.getDriver(url)
                .getPropertyInfo(url + "?queryTimeout=5000", credentials("secret"));
        Map<String, DriverPropertyInfo> byName = new HashMap<>();
        for (DriverPropertyInfo property : info) {
            byName.put(property.name, property);
        }
        // The nine names come back in a fixed order. Values come from the given properties, the
        // URL path and query, or defaults when absent, and scope stays null because the URL names
        // none.
        assertEquals(List.of("user", "password", "ssl", "bucket", "scope", "connectTimeout", "queryTimeout",
                "maxResponseBytes", "trustCertificate"), Arrays.stream(info).map(p -> p.name).toList());
        assertEquals("Administrator", byName.get("user").value);
        assertEquals("travel", byName.get("bucket").value);
        assertNull(byName.get("scope").value);
        assertEquals("5000", byName.get("queryTimeout").value);
        assertEquals("10000", byName.get("connectTimeout").value);
        assertEquals("67108864", byName.get("maxResponseBytes").value);
        assertArrayEquals(new String[] {"true", "false"}, byName.get("ssl").choices);
    }

    @Test
    void mapsServiceErrorsAndFailures() throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // Only the start of the message is checked, and the full text is printed if the check
            // fails.
            SQLException error = assertThrows(SQLException.class, () -> statement.executeQuery("SELECT * FROM nowhere"));
            assertTrue(error.getMessage().startsWith("Couchbase Query Service error: [42102] Table \"nowhere\" not found"),
                    error.getMessage());
            assertEquals("42102", error.getSQLState());
            // The service code again becomes the SQLState, and the HTTP status 400 becomes the
            // vendor code.
            assertEquals(400, error.getErrorCode());

            // Binding one of two parameters fails when the statement runs, not when it is
            // prepared.
            PreparedStatement twoArgs = connection.prepareStatement("SELECT ? AS a, ? AS b");
            twoArgs.setInt(1, 1);
            assertEquals("Expected 2 bound parameters, got 1",
                    assertThrows(SQLException.class, twoArgs::executeQuery).getMessage());
        }
        // A URL for another driver gives null, as JDBC requires, so DriverManager can try other
        // drivers.
        assertNull(new CouchbaseDriver().connect("jdbc:h2:mem:other", new Properties()));

        // Swaps the server's port for one with no listener; the connection must then fail with
        // SQLState 08001.
        String closedUrl = url.replace(":" + server.port() + "/", ":" + freePort() + "/");
        SQLException unreachable = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(closedUrl, credentials("secret")));
        assertEquals("08001", unreachable.getSQLState());
    }

    /**
     * Binds a loopback port and then closes the socket, so the returned port is free and has no
     * listener when the caller connects.
     */
    private static int freePort() throws SQLException {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
    }
}
