/*
 * Runs the driver end to end through DriverManager against one UPDServer that all tests share,
 * started on a free port before the first test and closed after the last. Most tests connect to a
 * data source name not used before, taken from a shared counter, so their tables never meet. The
 * rows come from H2 on the server side and go back through the driver. Assertions therefore check
 * both the JDBC behaviour and that values survive the round trip: statements, prepared-statement
 * setters, result types, metadata, transactions, LOB factories and close rules.
 */
package com.renritor.jdbc.upd.driver;

import com.renritor.jdbc.upd.protocol.UPDException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.upd.UPDServer;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Every job through DriverManager against the UPD stand-in (WebSocket), in-process on a free port.
 */
class UPDDriverTest {

    static UPDServer server;
    /**
     * Each connect call takes the next number, giving ds1, ds2 and so on; the URL and catalog
     * checks below show that this name reaches the remote database.
     */
    static final AtomicInteger dataSources = new AtomicInteger();

    @BeforeAll
    static void start() throws Exception {
        server = UPDServer.start(0, "alice", "secret", null);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    static String url(String dataSource) {
        // Accepted URLs need host, optional port, project and data source segments; the project
        // segment is fixed here.
        return "jdbc:dbeaver:upd://127.0.0.1:" + server.getPort() + "/project1/" + dataSource;
    }

    static Properties credentials(String password) {
        Properties info = new Properties();
        // Credentials use the driver's prefixed property names; the property split test shows that
        // only properties without this prefix are passed to the remote driver.
        info.setProperty("dbeaver.user", "alice");
        info.setProperty("dbeaver.password", password);
        return info;
    }

    /** A fresh H2 database per test. */
    static Connection connect() throws SQLException {
        return DriverManager.getConnection(url("ds" + dataSources.incrementAndGet()), credentials("secret"));
    }

    @Test
    void connectsThroughDriverManagerAndRefusesWrongPassword() throws Exception {
        // Finding the driver needs no connection, so a data source that does not exist is fine
        // here.
        Driver driver = DriverManager.getDriver(url("x"));
        assertInstanceOf(UPDDriver.class, driver);
        assertEquals("1.0 (UPD)", ((UPDDriver) driver).getFullVersion());
        try (Connection connection = connect()) {
            assertFalse(connection.isClosed());
            assertEquals("H2", connection.getMetaData().getDatabaseProductName());
            // The product name comes from the remote database, while the driver name is the local
            // driver's own.
            assertEquals(new UPDDriver().getDriverName(), connection.getMetaData().getDriverName());
        }
        // The wrong password is refused during connection, and the handshake error text is carried
        // into the SQLException message.
        SQLException refused = assertThrows(SQLException.class,
            () -> DriverManager.getConnection(url("x"), credentials("wrong")));
        assertTrue(refused.getMessage().contains("Handshake error: Invalid user name or password"), refused.getMessage());
    }

    @Test
    void urlParsingAndPropertySplit() throws Exception {
        UPDDriver driver = (UPDDriver) DriverManager.getDriver(url("x"));
        // A query string is allowed, but a URL without a data source segment or with a non-numeric
        // port is rejected.
        assertTrue(driver.acceptsURL("jdbc:dbeaver:upd://host/p/ds"));
        assertTrue(driver.acceptsURL("jdbc:dbeaver:upd://host:8978/p/ds?a=1&b=2"));
        assertFalse(driver.acceptsURL("jdbc:dbeaver:upd://host/p"));
        assertFalse(driver.acceptsURL("jdbc:dbeaver:upd://host:port/p/ds"));
        // An incomplete URL with the driver's own prefix throws with the expected format, while a
        // foreign URL makes connect return null, as JDBC requires so DriverManager can try other
        // drivers.
        SQLException invalid = assertThrows(SQLException.class, () -> driver.connect("jdbc:dbeaver:upd://host", null));
        assertTrue(invalid.getMessage().contains("jdbc:dbeaver:upd://<host>[:<port>]/<projectId>/<dataSource>"));
        assertNull(driver.connect("jdbc:other:x", null));
        // URL parameters win over properties; non-dbeaver.* properties go to the remote driver (H2 MODE)
        Properties info = credentials("secret");
        // The properties ask for Oracle mode while the URL asks for MySQL; reading H2's MODE
        // setting shows which one won.
        info.setProperty("MODE", "Oracle");
        String ds = "ds" + dataSources.incrementAndGet();
        try (Connection connection = DriverManager.getConnection(url(ds) + "?MODE=MySQL", info);
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT SETTING_VALUE FROM INFORMATION_SCHEMA.SETTINGS WHERE SETTING_NAME = 'MODE'")) {
            assertTrue(rs.next());
            assertEquals("MySQL", rs.getString(1));
        }
    }

    @Test
    void propertyInfo() throws Exception {
        Driver driver = DriverManager.getDriver(url("x"));
        List<String> names = new ArrayList<>();
        // The three credential properties must come first, in this order.
        for (DriverPropertyInfo info : driver.getPropertyInfo(url("ds0"), credentials("secret"))) {
            names.add(info.name);
        }
        assertEquals(List.of("dbeaver.user", "dbeaver.password", "dbeaver.token"), names.subList(0, 3));
        // Missing info and a wrong password still give the same three entries; neither makes
        // getPropertyInfo fail.
        assertEquals(3, driver.getPropertyInfo(url("ds0"), null).length);
        assertEquals(3, driver.getPropertyInfo(url("ds0"), credentials("wrong")).length);
    }

    @Test
    void plainStatements() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // Defaults before anything is set: no row limit, no fetch size hint, forward-only,
            // read-only, holdable cursors.
            assertEquals(0, statement.getMaxRows());
            assertEquals(0, statement.getFetchSize());
            assertEquals(ResultSet.FETCH_FORWARD, statement.getFetchDirection());
            assertEquals(ResultSet.TYPE_FORWARD_ONLY, statement.getResultSetType());
            assertEquals(ResultSet.CONCUR_READ_ONLY, statement.getResultSetConcurrency());
            assertEquals(ResultSet.HOLD_CURSORS_OVER_COMMIT, statement.getResultSetHoldability());

            // DDL reports 0, and the multi-row insert reports one count per row.
            assertEquals(0, statement.executeUpdate("CREATE TABLE T(ID INT PRIMARY KEY, NAME VARCHAR(20))"));
            assertEquals(3, statement.executeUpdate("INSERT INTO T VALUES (1, 'a'), (2, 'b'), (3, 'c')"));
            assertEquals(1L, statement.executeLargeUpdate("UPDATE T SET NAME = 'bb' WHERE ID = 2"));
            // execute returns false for an update; the count can be read once, after which
            // getMoreResults gives false and the count becomes -1, meaning no more results.
            assertFalse(statement.execute("DELETE FROM T WHERE ID = 3"));
            assertEquals(1, statement.getUpdateCount());
            assertFalse(statement.getMoreResults());
            assertEquals(-1, statement.getUpdateCount());
            // Cancelling while nothing runs must not throw.
            statement.cancel();
            // generated-key columns asked for by one execute are not sent with the next
            assertEquals(0, statement.executeUpdate("CREATE TABLE U(X INT)", new String[]{"ID"}));
            assertEquals(1, statement.executeUpdate("INSERT INTO U VALUES (1)"));

            // A query makes execute return true, and its rows come from getResultSet.
            assertTrue(statement.execute("SELECT NAME FROM T ORDER BY ID"));
            assertEquals(List.of("a", "bb"), names(statement.getResultSet()));
            // a second query on the same statement gives its own rows
            assertEquals(List.of("bb"), names(statement.executeQuery("SELECT NAME FROM T WHERE ID = 2")));

            // A row limit of 1 cuts the ordered result to its first row; the fetch size is only
            // checked for being kept.
            statement.setMaxRows(1);
            statement.setFetchSize(1);
            assertEquals(1, statement.getMaxRows());
            assertEquals(1, statement.getFetchSize());
            assertEquals(List.of("a"), names(statement.executeQuery("SELECT NAME FROM T ORDER BY ID")));

            // A remote SQL error arrives as a UPDException, itself a SQLException, whose cause
            // keeps H2's SQLState and vendor code for a missing table.
            SQLException error = assertThrows(SQLException.class, () -> statement.executeQuery("SELECT * FROM MISSING"));
            assertInstanceOf(UPDException.class, error);
            assertEquals("42S02", ((SQLException) error.getCause()).getSQLState());
            assertEquals(42102, ((SQLException) error.getCause()).getErrorCode());
        }
    }

    /**
     * Reads by the lower-case label "name", which relies on JDBC's case-insensitive label lookup.
     */
    static List<String> names(ResultSet rs) throws SQLException {
        List<String> names = new ArrayList<>();
        while (rs.next()) {
            names.add(rs.getString("name"));
        }
        return names;
    }

    @Test
    void preparedStatementSetters() throws Exception {
        try (Connection connection = connect()) {
            try (Statement statement = connection.createStatement()) {
                // One column for each kind of setter used below; O receives setObject values.
                statement.executeUpdate("CREATE TABLE P(ID INT, B BOOLEAN, TI TINYINT, SI SMALLINT, BI BIGINT, R REAL, D DOUBLE,"
                    + " N DECIMAL(10,2), S VARCHAR(50), DT DATE, TM TIME, TS TIMESTAMP, BIN VARBINARY(20), BL BLOB, CL CLOB, O INT)");
            }
            // LOBs made by the connection are filled first and then bound like any other value.
            Blob blob = connection.createBlob();
            blob.setBytes(1, new byte[]{7, 8});
            Clob clob = connection.createClob();
            clob.setString(1, "clob text");
            // The calendar is UTC+2, which the read-back of the second row checks against.
            Calendar utcPlus2 = Calendar.getInstance(TimeZone.getTimeZone("GMT+02:00"));
            Timestamp instant = Timestamp.valueOf("2024-03-04 22:30:00");
            long offsetMillis = TimeZone.getDefault().getOffset(instant.getTime());
            // Local midnight plus the default zone's offset gives the instant of 00:00 UTC; with a
            // UTC+1 default zone, local midnight is 23:00 UTC, and adding 3,600,000 ms moves it to
            // 00:00 UTC.
            Timestamp utcMidnight = new Timestamp(Timestamp.valueOf("2024-03-05 00:00:00").getTime() + offsetMillis);

            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO P VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                insert.setInt(1, 1);
                insert.setBoolean(2, true);
                insert.setByte(3, (byte) 7);
                insert.setShort(4, (short) 300);
                insert.setLong(5, 1L << 40);
                insert.setFloat(6, 1.5f);
                insert.setDouble(7, 2.25);
                insert.setBigDecimal(8, new BigDecimal("12.34"));
                insert.setString(9, "text");
                insert.setDate(10, Date.valueOf("2024-03-04"));
                insert.setTime(11, Time.valueOf("10:11:12"));
                insert.setTimestamp(12, Timestamp.valueOf("2024-03-04 10:11:12.5"));
                insert.setBytes(13, new byte[]{1, 2, 3});
                insert.setBlob(14, blob);
                insert.setClob(15, clob);
                // Integer 42 goes in with no declared type and is read back with getInt.
                insert.setObject(16, 42);
                assertEquals(1, insert.executeUpdate());

                // Second row: nulls set with and without a type name, by setObject and by
                // setString, conversions, and stream or reader setters without lengths.
                insert.setInt(1, 2);
                insert.setNull(2, Types.BOOLEAN);
                insert.setNull(3, Types.TINYINT, "TINYINT");
                // The string "5" is converted to SMALLINT and comes back as the short 5.
                insert.setObject(4, "5", Types.SMALLINT);
                insert.setObject(5, null);
                insert.setString(6, null);
                insert.setObject(7, 3.5, Types.DOUBLE, 0);
                // Stored in DECIMAL(10,2), 1.5 comes back with scale 2 as 1.50.
                insert.setObject(8, new BigDecimal("1.5"));
                insert.setCharacterStream(9, new StringReader("reader"));
                // The same UTC instant goes in through all three date-time setters with the UTC+2
                // calendar.
                insert.setDate(10, new Date(utcMidnight.getTime()), utcPlus2);
                insert.setTime(11, new Time(utcMidnight.getTime()), utcPlus2);
                insert.setTimestamp(12, utcMidnight, utcPlus2);
                insert.setBinaryStream(13, new ByteArrayInputStream(new byte[]{4, 5}));
                insert.setBlob(14, new ByteArrayInputStream(new byte[]{6}));
                insert.setClob(15, new StringReader("clob reader"));
                // ASCII digits are put into the INT column and read back as 17.
                insert.setAsciiStream(16, new ByteArrayInputStream("17".getBytes(StandardCharsets.US_ASCII)));
                assertFalse(insert.execute());
                assertEquals(1, insert.getUpdateCount());
            }
            try (PreparedStatement select = connection.prepareStatement("SELECT * FROM P WHERE ID = ?")) {
                select.setInt(1, 1);
                ResultSet rs = select.executeQuery();
                assertTrue(rs.next());
                // getObject gives the Java class of each column type: Boolean, Byte for TINYINT,
                // Short, Long, Float for REAL, Double and BigDecimal.
                assertEquals(true, rs.getObject("B"));
                assertEquals((byte) 7, rs.getObject("TI"));
                assertEquals((short) 300, rs.getObject("SI"));
                assertEquals(1L << 40, rs.getObject("BI"));
                assertEquals(1.5f, rs.getObject("R"));
                assertEquals(2.25, rs.getObject("D"));
                assertEquals(new BigDecimal("12.34"), rs.getObject("N"));
                assertEquals("text", rs.getObject("S"));
                assertEquals(Date.valueOf("2024-03-04"), rs.getObject("DT"));
                assertEquals(Time.valueOf("10:11:12"), rs.getObject("TM"));
                assertEquals(Timestamp.valueOf("2024-03-04 10:11:12.5"), rs.getObject("TS"));
                assertArrayEquals(new byte[]{1, 2, 3}, rs.getBytes("BIN"));
                assertArrayEquals(new byte[]{7, 8}, rs.getBytes("BL"));
                // Clob positions are 1-based, so this reads all nine characters.
                assertEquals("clob text", rs.getClob("CL").getSubString(1, 9));
                // Column 2 (B) was declared without NOT NULL and reports as nullable.
                assertEquals(ResultSetMetaData.columnNullable, rs.getMetaData().isNullable(2));
                assertEquals(42, rs.getInt("O"));

                // second run: the metadata of the first result is reused, the rows are new
                select.setInt(1, 2);
                // The rows must come from the new parameter value; returning the earlier rows
                // would fail the ID check.
                rs = select.executeQuery();
                assertTrue(rs.next());
                assertEquals(2, rs.getInt("ID"));
                // Every null binding from the second insert reads back as null.
                assertNull(rs.getObject("B"));
                assertNull(rs.getObject("TI"));
                assertEquals((short) 5, rs.getObject("SI"));
                assertNull(rs.getObject("BI"));
                assertNull(rs.getObject("R"));
                assertEquals(3.5, rs.getObject("D"));
                assertEquals(new BigDecimal("1.50"), rs.getObject("N"));
                assertEquals("reader", rs.getString("S"));
                // the calendar's wall clock: 00:00 UTC is 02:00 in UTC+2
                assertEquals(Date.valueOf("2024-03-05"), rs.getDate("DT"));
                // The TIME column keeps only the wall clock 02:00; the date part of the instant is
                // dropped.
                assertEquals(Time.valueOf("02:00:00"), rs.getTime("TM"));
                assertEquals(Timestamp.valueOf("2024-03-05 02:00:00"), rs.getTimestamp("TS"));
                assertArrayEquals(new byte[]{4, 5}, rs.getBytes("BIN"));
                assertArrayEquals(new byte[]{6}, rs.getBytes("BL"));
                assertEquals("clob reader", rs.getClob("CL").getSubString(1, 11));
                assertEquals(17, rs.getInt("O"));
                assertFalse(rs.next());

                // the reused metadata also serves a result without rows
                select.setInt(1, 99);
                // execute still returns true for a query that matches no rows.
                assertTrue(select.execute());
                assertFalse(select.getResultSet().next());
                try (PreparedStatement delete = connection.prepareStatement("DELETE FROM P WHERE ID = ?")) {
                    delete.setInt(1, 99);
                    assertEquals(0, delete.executeUpdate());
                    // 0 is the JDBC value for no row limit.
                    assertEquals(0, delete.getMaxRows());
                }
            }
        }
    }

    @Test
    void resultValuesByColumnTypeAndMetaData() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // One row with one column of each type, so each getObject below checks one type
            // mapping.
            ResultSet rs = statement.executeQuery("SELECT CAST(1 AS INT) I, CAST(2 AS BIGINT) L, TRUE B, CAST(1.5 AS DECIMAL(5,2)) N,"
                + " CAST(0.5 AS DOUBLE) D, DATE '2024-01-02' DT, TIME '03:04:05' TM, TIMESTAMP '2024-01-02 03:04:05' TS,"
                + " TIMESTAMP WITH TIME ZONE '2024-01-02 03:04:05+01:00' TZ, X'0A0B' BIN, ARRAY[1, 2] A,"
                + " CAST('c' AS CLOB) C, CAST(NULL AS VARCHAR(10)) NUL");
            assertTrue(rs.next());
            // INT maps to Integer and BIGINT to Long.
            assertEquals(1, rs.getObject(1));
            assertEquals(2L, rs.getObject(2));
            assertEquals(Boolean.TRUE, rs.getObject(3));
            assertEquals(new BigDecimal("1.50"), rs.getObject(4));
            assertEquals(0.5, rs.getObject(5));
            assertEquals(Date.valueOf("2024-01-02"), rs.getObject(6));
            assertEquals(Time.valueOf("03:04:05"), rs.getObject(7));
            assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), rs.getObject(8));
            // The time-zone value is compared as an instant, so how the offset is shown does not
            // matter.
            assertEquals(OffsetDateTime.parse("2024-01-02T03:04:05+01:00").toInstant(), rs.getObject(9, OffsetDateTime.class).toInstant());
            assertArrayEquals(new byte[]{10, 11}, (byte[]) rs.getObject(10));
            // An ARRAY column can be read both as java.sql.Array and as its text form.
            Array array = rs.getArray(11);
            assertArrayEquals(new Object[]{1, 2}, (Object[]) array.getArray());
            assertEquals("[1, 2]", rs.getString(11));
            assertEquals("c", rs.getClob(12).getSubString(1, 1));
            // A lower-case label still finds NUL, and wasNull reports the null just read.
            assertNull(rs.getObject("nul"));
            assertTrue(rs.wasNull());
            assertFalse(rs.next());

            // Metadata is still available after the rows have been used up.
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(13, md.getColumnCount());
            assertEquals("N", md.getColumnLabel(4));
            assertEquals(Types.DECIMAL, md.getColumnType(4));
            // DECIMAL(5,2) reports precision 5 and scale 2.
            assertEquals(5, md.getPrecision(4));
            assertEquals(2, md.getScale(4));
            assertEquals(Types.TIMESTAMP_WITH_TIMEZONE, md.getColumnType(9));
            assertEquals("java.lang.Integer", md.getColumnClassName(1));
            assertTrue(md.isSigned(1));
        }
    }

    @Test
    void databaseMetaData() throws Exception {
        try (Connection connection = connect()) {
            try (Statement statement = connection.createStatement()) {
                // A parent and child table joined by a foreign key, plus an index, so the key and
                // index listings have rows to return.
                statement.executeUpdate("CREATE TABLE PARENT(ID INT PRIMARY KEY)");
                statement.executeUpdate("CREATE TABLE CHILD(ID INT PRIMARY KEY, PID INT REFERENCES PARENT(ID))");
                statement.executeUpdate("CREATE INDEX CHILD_PID ON CHILD(PID)");
            }
            DatabaseMetaData md = connection.getMetaData();
            // The reported URL is the remote H2 in-memory URL, named after the data source.
            assertTrue(md.getURL().startsWith("jdbc:h2:mem:ds"));
            assertEquals("", md.getUserName());
            assertEquals(1, md.getDriverMajorVersion());
            assertTrue(md.supportsTransactions());
            assertEquals(Connection.TRANSACTION_READ_COMMITTED, md.getDefaultTransactionIsolation());
            assertEquals("\"", md.getIdentifierQuoteString());
            assertTrue(md.storesUpperCaseIdentifiers());
            assertTrue(md.supportsOuterJoins());
            assertEquals(4, md.getJDBCMajorVersion());
            assertTrue(md.getMaxColumnNameLength() >= 0);

            // Filtered to type TABLE, so only the two user tables are listed, in name order.
            assertEquals(List.of("CHILD", "PARENT"), column(md.getTables(null, "PUBLIC", "%", new String[]{"TABLE"}), "TABLE_NAME"));
            assertEquals(List.of("ID", "PID"), column(md.getColumns(null, "PUBLIC", "CHILD", "%"), "COLUMN_NAME"));
            assertEquals(List.of("ID"), column(md.getPrimaryKeys(null, "PUBLIC", "PARENT"), "COLUMN_NAME"));
            // The same foreign-key column must be found from the child, from the parent and from
            // the pair.
            assertEquals(List.of("PID"), column(md.getImportedKeys(null, "PUBLIC", "CHILD"), "FKCOLUMN_NAME"));
            assertEquals(List.of("PID"), column(md.getExportedKeys(null, "PUBLIC", "PARENT"), "FKCOLUMN_NAME"));
            assertEquals(List.of("PID"), column(md.getCrossReference(null, "PUBLIC", "PARENT", null, "PUBLIC", "CHILD"), "FKCOLUMN_NAME"));
            assertTrue(column(md.getIndexInfo(null, "PUBLIC", "CHILD", false, false), "INDEX_NAME").contains("CHILD_PID"));
            assertTrue(column(md.getSchemas(), "TABLE_SCHEM").contains("PUBLIC"));
            assertTrue(column(md.getSchemas(null, "PUB%"), "TABLE_SCHEM").contains("PUBLIC"));
            assertFalse(column(md.getCatalogs(), "TABLE_CAT").isEmpty());
            // H2 names ordinary tables BASE TABLE.
            assertTrue(column(md.getTableTypes(), "TABLE_TYPE").contains("BASE TABLE"));
            assertTrue(column(md.getTypeInfo(), "TYPE_NAME").contains("INTEGER"));
            // the remaining listings answer with their JDBC columns
            ResultSet[] others = {
                md.getFunctions(null, null, "%"), md.getProcedures(null, null, "%"), md.getProcedureColumns(null, null, "%", "%"),
                md.getFunctionColumns(null, null, "ABS", "%"), md.getTablePrivileges(null, null, "%"),
                md.getColumnPrivileges(null, "PUBLIC", "CHILD", "%"), md.getBestRowIdentifier(null, "PUBLIC", "CHILD", DatabaseMetaData.bestRowSession, true),
                md.getPseudoColumns(null, null, "%", "%"), md.getVersionColumns(null, "PUBLIC", "CHILD"),
                md.getUDTs(null, null, "%", null), md.getAttributes(null, null, "%", "%"), md.getClientInfoProperties()};
            // Each listing needs at least three columns, and every row must be readable, even when
            // a listing is empty.
            for (ResultSet rs : others) {
                assertTrue(rs.getMetaData().getColumnCount() >= 3);
                while (rs.next()) {
                    rs.getObject(1);
                }
            }
        }
    }

    /**
     * Collects one column's values by label, in row order.
     */
    static List<String> column(ResultSet rs, String label) throws SQLException {
        List<String> values = new ArrayList<>();
        while (rs.next()) {
            values.add(rs.getString(label));
        }
        return values;
    }

    @Test
    void transactions() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE TX(ID INT)");
            assertTrue(connection.getAutoCommit());
            // Auto-commit starts on and must be off before commit and rollback take effect.
            connection.setAutoCommit(false);
            assertFalse(connection.getAutoCommit());
            statement.executeUpdate("INSERT INTO TX VALUES (1)");
            // Row 1 is committed and row 2 rolled back, so COUNT(*) returns 1 as a long.
            connection.commit();
            statement.executeUpdate("INSERT INTO TX VALUES (2)");
            connection.rollback();
            ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM TX");
            assertTrue(rs.next());
            assertEquals(1L, rs.getLong(1));
        }
    }

    @Test
    void catalogAndSchema() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE SCHEMA S2");
            // New connections start in PUBLIC; setSchema moves to S2, which must already exist.
            assertEquals("PUBLIC", connection.getSchema());
            connection.setSchema("S2");
            assertEquals("S2", connection.getSchema());
            String catalog = connection.getCatalog();
            // The catalog starts with DS, the upper-case form of the data source name.
            assertTrue(catalog.startsWith("DS"), catalog);
            // Setting the current catalog again must leave it unchanged.
            connection.setCatalog(catalog);
            assertEquals(catalog, connection.getCatalog());
        }
    }

    @Test
    void lobFactories() throws Exception {
        try (Connection connection = connect()) {
            Clob clob = connection.createClob();
            // A new Clob is empty.
            assertEquals(0, clob.length());
            clob.setString(1, "abc");
            // Writing from position 3 overwrites the third character and extends the value, so
            // "abc" becomes "abcd".
            clob.setString(3, "cd");
            assertEquals("abcd", clob.getSubString(1, 4));
            // Asking past the end returns only the characters that exist.
            assertEquals("cd", clob.getSubString(3, 10));
            // A zero-length read from an empty Clob gives the empty string.
            assertEquals("", connection.createClob().getSubString(1, 0));
            NClob nclob = connection.createNClob();
            nclob.setString(1, "n");
            assertEquals(1, nclob.length());
            Blob blob = connection.createBlob();
            blob.setBytes(1, new byte[]{1, 2});
            // Writing at position 3 appends right after the first two bytes.
            blob.setBytes(3, new byte[]{3});
            assertArrayEquals(new byte[]{1, 2, 3}, blob.getBytes(1, 3));
            SQLXML xml = connection.createSQLXML();
            xml.setString("<a/>");
            assertEquals("<a/>", xml.getString());
            // Arrays and structs built from local values keep their elements and type name.
            assertArrayEquals(new Object[]{"x", "y"}, (Object[]) connection.createArrayOf("VARCHAR", new Object[]{"x", "y"}).getArray());
            assertEquals("T", connection.createStruct("T", new Object[]{1}).getSQLTypeName());
        }
    }

    @Test
    void close() throws Exception {
        Connection connection = connect();
        Statement statement = connection.createStatement();
        statement.close();
        // A closed statement refuses to execute.
        assertThrows(SQLException.class, () -> statement.executeQuery("SELECT 1"));
        connection.close();
        assertTrue(connection.isClosed());
        // A closed connection refuses new statements, and a second close must not throw.
        assertThrows(SQLException.class, connection::createStatement);
        connection.close();
    }
}
