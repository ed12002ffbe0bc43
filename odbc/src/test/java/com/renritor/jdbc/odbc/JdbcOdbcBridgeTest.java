/*
 * Drives the bridge end to end through DriverManager against a real ODBC driver manager and the
 * SQLite ODBC driver. writeOdbcIni runs once before any test: it builds the jdbc:dbodbc: URL and
 * writes the DSN file that the DSN and listing tests read. Every other test opens its own
 * connection from that URL. The tests cover update counts, typed reads and prepared binds,
 * statement options, transactions, metadata, catalog calls and diagnostics. All of these tests
 * share one test.db file, so each one creates its tables under a name no other test uses, since a
 * plain create table on an existing name would fail whatever order the tests run in.
 */
package com.renritor.jdbc.odbc;

import com.sun.jna.Memory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Every job of the bridge through DriverManager, against unixODBC and the SQLite3 ODBC driver
 * (Debian packages unixodbc and libsqliteodbc).
 */
class JdbcOdbcBridgeTest {

    /**
     * It is over 3000 characters and ends in a non-ASCII one, so one value covers both long reads
     * and characters outside ASCII. The diagnostics test expects reading it back to raise the
     * 01004 truncation warning.
     */
    private static final String LONG_TEXT = "x".repeat(3000) + "é";

    /**
     * On a static field JUnit makes one directory for the whole class, so test.db and dsn.db are
     * shared by every test in the run.
     */
    @TempDir
    static Path dir;

    /**
     * Set once in writeOdbcIni before any test runs. The part after the jdbc:dbodbc: prefix is an
     * ODBC connection string naming the SQLite3 driver and the shared test.db.
     */
    private static String url;

    /**
     * surefire points ODBCINI at target/odbc.ini; the DSN there names a database in the temp folder.
     */
    @BeforeAll
    static void writeOdbcIni() throws Exception {
        // test.db backs every test that calls connect(). dsn.db stays a separate file so
        // connectThroughDsnFromOdbcIni can show that the DSN route opened its own database.
        url = "jdbc:dbodbc:Driver=SQLite3;Database=" + dir.resolve("test.db");
        String odbcIni = System.getenv("ODBCINI");
        // Stops with a clear message when the variable is missing, instead of letting the DSN
        // tests fail later for an unclear reason.
        assertNotNull(odbcIni, "ODBCINI must name the test odbc.ini (set by surefire)");
        // Files.writeString does not create missing folders, so the parent is created first.
        Files.createDirectories(Path.of(odbcIni).getParent());
        // Writes one user DSN named bridgetest, replacing any earlier content of the file. The DSN
        // and listing tests look it up by that name.
        Files.writeString(Path.of(odbcIni),
            "[bridgetest]\nDriver=SQLite3\nDatabase=" + dir.resolve("dsn.db") + "\n");
    }

    /**
     * Each call opens a new connection, and the callers close it with try-with-resources.
     */
    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(url);
    }

    /**
     * Moves the cursor to the end and returns how many rows it passed, so an empty result gives 0.
     * The result set is left open and exhausted.
     */
    private static int count(ResultSet rs) throws SQLException {
        int rows = 0;
        while (rs.next()) {
            rows++;
        }
        return rows;
    }

    /**
     * Reads one column by label from each row into a list in cursor order. The result set is
     * closed even if a read throws, and a NULL value is added as null.
     */
    private static List<String> column(ResultSet rs, String label) throws SQLException {
        List<String> values = new ArrayList<>();
        try (rs) {
            while (rs.next()) {
                values.add(rs.getString(label));
            }
        }
        return values;
    }

    /** Frees unreachable native memory and fills freed blocks with other bytes. */
    private static void churnNativeMemory() throws InterruptedException {
        // System.gc is only a request, and the pause gives unreachable JNA Memory blocks a chance
        // to be freed before the new allocations. This raises the odds but guarantees nothing.
        System.gc();
        Thread.sleep(200);
        List<Memory> junk = new ArrayList<>();
        // Makes 20000 blocks of 8 to 71 bytes each (8 + i % 64), so that freed small buffers are
        // likely to be reused and overwritten.
        for (int i = 0; i < 20000; i++) {
            Memory memory = new Memory(8 + i % 64);
            memory.setMemory(0, memory.size(), (byte) 0x41);
            // Keeping each block in the list holds it alive until the method returns, so it cannot
            // be freed again in the middle of the loop.
            junk.add(memory);
        }
        assertEquals(20000, junk.size());
    }

    @Test
    void connectCloseAndReconnect() throws Exception {
        Connection first = connect();
        // The product name is the driver's own answer, which shows that the first connection
        // really reached SQLite before it was closed.
        assertEquals("SQLite", first.getMetaData().getDatabaseProductName());
        first.close();
        assertTrue(first.isClosed());
        // A second close on a connection that is already closed is expected to do nothing rather
        // than throw.
        first.close();
        // the shared environment was freed with the last connection; the next connect reopens it
        try (Connection second = connect(); Statement statement = second.createStatement();
             ResultSet rs = statement.executeQuery("select 7")) {
            assertTrue(rs.next());
            assertEquals(7, rs.getInt(1));
        }
    }

    /**
     * Passes the credentials as user and PASSWORD, cased differently from the rules test, and
     * expects them not to get in the way of connecting through the DSN.
     */
    @Test
    void connectThroughDsnFromOdbcIni() throws Exception {
        Properties info = new Properties();
        info.setProperty("user", "someone");
        info.setProperty("PASSWORD", "secret");
        try (Connection connection = DriverManager.getConnection("jdbc:dbodbc:DSN=bridgetest", info);
             Statement statement = connection.createStatement()) {
            // Creating a table makes SQLite write the database file, which the assertion after the
            // block checks.
            statement.executeUpdate("create table if not exists d(x integer)");
            // getURL returns the ODBC connection string, not the jdbc: URL. Its first 15
            // characters are exactly the DSN part with its ';', whatever properties are appended
            // after it.
            assertEquals("DSN=bridgetest;", connection.getMetaData().getURL().substring(0, 15));
        }
        // Only odbc.ini names dsn.db, so its existence shows the DSN was resolved from that file.
        assertTrue(Files.exists(dir.resolve("dsn.db")));
    }

    @Test
    void listDataSourcesAndDrivers() throws Exception {
        // USER listing must find the DSN written in writeOdbcIni, and its description is the
        // driver name given there. The ALL listing must include it too.
        JdbcOdbcUtils.DataSourceInfo dsn = Arrays.stream(JdbcOdbcUtils.listDataSources(JdbcOdbcUtils.DataSourceType.USER))
            .filter(info -> info.getName().equals("bridgetest")).findFirst().orElseThrow();
        assertEquals("SQLite3", dsn.getDescription());
        assertTrue(Arrays.stream(JdbcOdbcUtils.listDataSources(JdbcOdbcUtils.DataSourceType.ALL))
            .anyMatch(info -> info.getName().equals("bridgetest")));
        JdbcOdbcUtils.DriverInfo driver = Arrays.stream(JdbcOdbcUtils.listDrivers())
            .filter(info -> info.getDescription().equals("SQLite3")).findFirst().orElseThrow();
        // getAttributes maps the keys of the installed SQLite3 driver entry to their values. This
        // expects that entry to name this shared library.
        assertEquals("libsqlite3odbc.so", driver.getAttributes().get("Driver"));
    }

    @Test
    void ddlAndDmlGiveUpdateCounts() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // DDL reports 0 rows, and the three-row insert reports 3. An update that matches
            // nothing reports 0, not -1.
            assertEquals(0, statement.executeUpdate("create table u(id integer, name varchar(20))"));
            assertEquals(3, statement.executeUpdate("insert into u values (1, 'a'), (2, 'b'), (3, 'c')"));
            assertEquals(0, statement.executeUpdate("update u set name = 'z' where id = 99"));
            // execute returns false when there is no result set. The count of 2 (ids 2 and 3) is
            // then read from getUpdateCount, and getResultSet is null.
            assertFalse(statement.execute("update u set name = 'y' where id > 1"));
            assertEquals(2, statement.getUpdateCount());
            assertNull(statement.getResultSet());
            // Removes id 3, leaving ids 1 and 2 in u.
            assertEquals(1, statement.executeUpdate("delete from u where id = 3"));
            // Calling executeQuery on a statement that yields no result set throws with this exact
            // message.
            SQLException e = assertThrows(SQLException.class, () -> statement.executeQuery("delete from u"));
            assertEquals("No result set was produced", e.getMessage());
        }
    }

    @Test
    void queryReadsEveryType() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // Thirteen columns, one for each getter under test. LONG_TEXT has no quotes in it, so
            // it can go straight into the SQL literal.
            statement.executeUpdate("create table q(i integer, b bigint, s smallint, t tinyint, bo boolean,"
                + " f float, d double, v varchar(10), tx text, dt date, tm time, ts timestamp, bl blob)");
            statement.executeUpdate("insert into q values (1, 9000000000, -7, 5, 1, 1.5, -2.25, 'abc', '" + LONG_TEXT
                + "', '2024-02-29', '23:59:58', '2024-02-29 23:59:58.125', x'0102ff')");
            // The second row is NULL in every column except v, so the NULL path of each getter can
            // be checked.
            statement.executeUpdate("insert into q (i, v) values (null, 'def')");
            // SQLite sorts NULL lowest, so with desc the row with i = 1 comes first and the NULL
            // row second.
            try (ResultSet rs = statement.executeQuery("select * from q order by i desc")) {
                ResultSetMetaData md = rs.getMetaData();
                assertEquals(13, md.getColumnCount());
                // Column indexes start at 1, so index 9 is the tx column.
                assertEquals("tx", md.getColumnName(9));
                assertEquals(Types.DATE, md.getColumnType(10));
                assertEquals(Types.TIMESTAMP, md.getColumnType(12));
                assertTrue(md.isSearchable(1));

                assertTrue(rs.next());
                assertEquals(1, rs.getInt("I"));
                assertEquals(9000000000L, rs.getLong(2));
                assertEquals(-7, rs.getShort(3));
                assertEquals(5, rs.getByte(4));
                assertTrue(rs.getBoolean(5));
                assertEquals(1.5f, rs.getFloat(6));
                assertEquals(-2.25, rs.getDouble(7));
                assertEquals("abc", rs.getString(8));
                // The full 3001 characters come back in one piece even though the value is longer
                // than a single read.
                assertEquals(LONG_TEXT, rs.getString(9));
                assertFalse(rs.wasNull());
                assertEquals("2024-02-29", rs.getDate(10).toString());
                assertEquals("23:59:58", rs.getTime(11).toString());
                // no time of day in a date, no date in a time
                assertEquals(Date.valueOf("2024-02-29"), rs.getDate(10));
                assertEquals(Time.valueOf("23:59:58"), rs.getTime(11));
                // The .125 fraction survives the round trip through the fraction field of the
                // timestamp struct.
                assertEquals(Timestamp.valueOf("2024-02-29 23:59:58.125"), rs.getTimestamp(12));
                assertArrayEquals(new byte[] { 1, 2, (byte) 0xff }, rs.getBytes(13));
                // the driver gave the value away to getBytes: getString says so instead of making one up
                assertThrows(SQLException.class, () -> rs.getString(13));
                // getObject gives an Integer for an integer column, a Double for double and a
                // String for varchar. Dates and times come back as java.sql.Date and Time.
                assertEquals(1, rs.getObject(1));
                assertEquals(-2.25, rs.getObject(7));
                assertEquals("abc", rs.getObject(8));
                assertEquals(Date.class, rs.getObject(10).getClass());
                assertEquals(Time.class, rs.getObject(11).getClass());

                assertTrue(rs.next());
                // getObject on a NULL returns null and sets wasNull, and the following non-null
                // getString clears it again.
                assertNull(rs.getObject(1));
                assertTrue(rs.wasNull());
                assertEquals("def", rs.getString(8));
                assertFalse(rs.wasNull());
                // Reading column 1 a second time gives 0 for the NULL.
                assertEquals(0, rs.getInt(1));
                assertTrue(rs.wasNull(), "a cached NULL still reports wasNull");
                assertNull(rs.getObject(3));
                assertNull(rs.getString(9));
                assertNull(rs.getDate(10));
                assertNull(rs.getTimestamp(12));
                assertNull(rs.getBytes(13));
                // getBoolean on a NULL gives false, and only wasNull tells it apart from a stored
                // false.
                assertFalse(rs.getBoolean(5));
                assertTrue(rs.wasNull());
                // Only two rows were inserted.
                assertFalse(rs.next());
            }
        }
    }

    @Test
    void preparedStatementBindsEverySetterAndRunsAgain() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // The same types as table q but without the blob column, because setBytes is expected
            // to be unsupported, as checked at the end of the insert block.
            statement.executeUpdate("create table p(i integer, b bigint, s smallint, t tinyint, bo boolean,"
                + " f float, d double, v varchar(10), tx text, dt date, tm time, ts timestamp)");
            try (PreparedStatement insert = connection.prepareStatement("insert into p values (?,?,?,?,?,?,?,?,?,?,?,?)")) {
                // The insert returns no columns, so its metadata reports a count of 0 rather than
                // returning null.
                assertEquals(0, insert.getMetaData().getColumnCount());
                // Ten inserts reuse one prepared statement and rebind all twelve parameters on
                // each pass. k changes i and v so that each row can be told apart when read back.
                for (int k = 0; k < 10; k++) {
                    insert.setInt(1, 42 + k);
                    insert.setLong(2, -9000000000L);
                    insert.setShort(3, (short) -7);
                    insert.setByte(4, (byte) 5);
                    insert.setBoolean(5, true);
                    insert.setFloat(6, 1.25f);
                    insert.setDouble(7, -2.5);
                    // A non-ASCII value in a varchar(10) column: héllo plus one digit is 6
                    // characters.
                    insert.setString(8, "héllo" + k);
                    insert.setString(9, LONG_TEXT);
                    insert.setDate(10, Date.valueOf("2024-02-29"));
                    insert.setTime(11, Time.valueOf("23:59:58"));
                    insert.setTimestamp(12, Timestamp.valueOf("2024-02-29 23:59:58.125"));
                    // the driver reads the bound buffers only now
                    churnNativeMemory();
                    assertEquals(1, insert.executeUpdate());
                }
                // These are bound with setNull and with a null Date. The other parameters keep the
                // values from the loop's last pass, so this row has i NULL and d -2.5.
                insert.setNull(1, Types.INTEGER);
                insert.setNull(8, Types.VARCHAR);
                insert.setDate(10, null);
                assertEquals(1, insert.executeUpdate());
                // setObject and the setters the base routes through it reach the typed setters
                insert.setObject(1, 60);
                insert.setBigDecimal(7, new java.math.BigDecimal("3.75"));
                insert.setObject(8, "obj");
                insert.setObject(10, null);
                assertEquals(1, insert.executeUpdate());
                // setBytes must throw the feature exception instead of binding anything.
                assertThrows(SQLFeatureNotSupportedException.class, () -> insert.setBytes(9, new byte[] {1}));
            }
            // In ascending order the NULL-i row comes first, then i 42 to 51, then 60.
            try (PreparedStatement select = connection.prepareStatement("select * from p where i >= ? or i is null order by i")) {
                // i >= 0 matches every non-null row, and the or clause adds the NULL row.
                select.setInt(1, 0);
                try (ResultSet rs = select.executeQuery()) {
                    assertTrue(rs.next());
                    assertNull(rs.getObject(1));
                    assertNull(rs.getString(8));
                    assertNull(rs.getDate(10));
                    assertEquals(-2.5, rs.getDouble(7));
                    for (int k = 0; k < 10; k++) {
                        assertTrue(rs.next());
                        assertEquals(42 + k, rs.getInt(1));
                        assertEquals(-9000000000L, rs.getLong(2));
                        assertEquals(-7, rs.getShort(3));
                        assertEquals(5, rs.getByte(4));
                        assertTrue(rs.getBoolean(5));
                        assertEquals(1.25f, rs.getFloat(6));
                        assertEquals(-2.5, rs.getDouble(7));
                        assertEquals("héllo" + k, rs.getString(8));
                        assertEquals(LONG_TEXT, rs.getString(9));
                        assertEquals("2024-02-29", rs.getDate(10).toString());
                        assertEquals("23:59:58", rs.getTime(11).toString());
                        assertEquals(Timestamp.valueOf("2024-02-29 23:59:58.125"), rs.getTimestamp(12));
                    }
                    assertTrue(rs.next());
                    assertEquals(60, rs.getInt(1));
                    assertFalse(rs.next());
                }
                // run again while the previous cursor is still open, then with a new value
                select.setInt(1, 51);
                ResultSet first = select.executeQuery();
                assertTrue(first.next());
                // Running the query again closes first instead of failing on its open cursor, as
                // the next assertion checks.
                ResultSet second = select.executeQuery();
                assertTrue(first.isClosed());
                assertTrue(second.next());
                assertNull(second.getObject(1));
                assertTrue(second.next());
                assertEquals(51, second.getInt(1));
                assertTrue(second.next());
                assertEquals(60, second.getInt(1));
                // Row 60 holds the values bound through setObject and setBigDecimal.
                assertEquals(3.75, second.getDouble(7));
                assertEquals("obj", second.getString(8));
                assertNull(second.getDate(10));
                assertFalse(second.next());
            }
        }
    }

    @Test
    void statementOptionsApply() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("create table o(id integer)");
            statement.executeUpdate("insert into o values (1), (2), (3)");
            // Of the 3 rows, the statement returns only 2, and the prepared statement with its own
            // limit of 1 returns 1.
            statement.setMaxRows(2);
            assertEquals(2, statement.getMaxRows());
            try (ResultSet rs = statement.executeQuery("select id from o")) {
                assertEquals(2, count(rs));
            }
            try (PreparedStatement prepared = connection.prepareStatement("select id from o")) {
                prepared.setMaxRows(1);
                try (ResultSet rs = prepared.executeQuery()) {
                    assertEquals(1, count(rs));
                }
            }
            // re-executing a statement whose cursor was left open
            ResultSet open = statement.executeQuery("select id from o");
            assertTrue(open.next());
            // The new query on the same statement closes open and returns its own result, which
            // counts all 3 rows.
            try (ResultSet rs = statement.executeQuery("select count(*) from o")) {
                assertTrue(rs.next());
                assertEquals(3, rs.getInt(1));
            }
            // after the results loop ends with getMoreResults, a run again gives its own result
            assertTrue(statement.execute("select id from o"));
            assertNotNull(statement.getResultSet());
            // getMoreResults false together with an update count of -1 means no result of any kind
            // is left.
            assertFalse(statement.getMoreResults());
            assertEquals(-1, statement.getUpdateCount());
            assertTrue(statement.execute("select count(*) from o"));
            try (ResultSet rs = statement.getResultSet()) {
                assertTrue(rs.next());
                assertEquals(3, rs.getInt(1));
            }
            try (PreparedStatement update = connection.prepareStatement("update o set id = ? where id = ?")) {
                update.setInt(1, 4);
                update.setInt(2, 3);
                // execute returns false for an update, and getMoreResults is also false
                // afterwards. The statement can then be rebound and run again.
                assertFalse(update.execute());
                assertFalse(update.getMoreResults());
                // The row changed to 4 above is the only one matching id 4, so one row changes to
                // 5.
                update.setInt(1, 5);
                update.setInt(2, 4);
                assertEquals(1, update.executeUpdate());
            }
            // setQueryTimeout must succeed against this driver, unlike setEscapeProcessing below.
            statement.setQueryTimeout(5);
            // SQLite's driver has no SQL_ATTR_NOSCAN: its IM001 arrives as a feature exception
            SQLFeatureNotSupportedException e = assertThrows(SQLFeatureNotSupportedException.class,
                () -> statement.setEscapeProcessing(false));
            assertEquals("IM001", e.getSQLState());
        }
    }

    @Test
    void transactionsCommitAndRollBack() throws Exception {
        // Not opened in try-with-resources, because the close itself is tested at the end.
        Connection connection = connect();
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("create table x(id integer)");
            // With auto-commit off, row 1 is rolled back and row 2 committed, so only id 2
            // remains.
            connection.setAutoCommit(false);
            assertFalse(connection.getAutoCommit());
            statement.executeUpdate("insert into x values (1)");
            connection.rollback();
            statement.executeUpdate("insert into x values (2)");
            connection.commit();
            try (ResultSet rs = statement.executeQuery("select id from x")) {
                // The single read is wrapped in a list so that a missing row shows up as "none" in
                // the failure message.
                assertEquals(List.of("2"), List.of(rs.next() ? rs.getString(1) : "none"));
                assertFalse(rs.next());
            }
            // This leaves a transaction open holding row 3, ready for the close check below.
            statement.executeUpdate("insert into x values (3)");
        }
        // SQLite refuses to disconnect inside a transaction: that error arrives and the connection stays usable
        SQLException e = assertThrows(SQLException.class, connection::close);
        assertEquals("25000", e.getSQLState());
        assertFalse(connection.isClosed());
        // Rolling back ends the transaction, and after that close succeeds.
        connection.rollback();
        connection.close();
        assertTrue(connection.isClosed());
    }

    @Test
    void metadataAnswersFromGetInfo() throws Exception {
        try (Connection connection = connect()) {
            DatabaseMetaData md = connection.getMetaData();
            // The version is checked only by its shape, and its major number must be 3.
            assertTrue(md.getDatabaseProductVersion().matches("\\d+\\.\\d+.*"));
            assertEquals(3, md.getDatabaseMajorVersion());
            // The driver name is the bridge's own name followed by the ODBC driver's library in
            // parentheses.
            assertEquals("DBeaver JDBC-ODBC Bridge (sqlite3odbc.so)", md.getDriverName());
            // The actual version string is passed as the failure message.
            assertTrue(md.getDriverVersion().startsWith("1.2.0 ("), md.getDriverVersion());
            assertEquals(1, md.getDriverMajorVersion());
            // string answers, many times: an unterminated buffer shows only now and then
            for (int i = 0; i < 100; i++) {
                assertEquals("\"", md.getIdentifierQuoteString());
                assertEquals("\\", md.getSearchStringEscape());
                assertEquals(".", md.getCatalogSeparator());
            }
            // SQLite answers SQL_TC_ALL
            assertTrue(md.supportsTransactions());
            assertTrue(md.supportsDataDefinitionAndDataManipulationTransactions());
            assertFalse(md.supportsDataManipulationTransactionsOnly());
            assertFalse(md.dataDefinitionCausesTransactionCommit());
            assertFalse(md.dataDefinitionIgnoredInTransactions());
            assertTrue(md.supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE));
            // SQLite answers SQL_OUTER_JOINS "Y" (two-table outer joins) and SQL_CN_DIFFERENT
            assertTrue(md.supportsLimitedOuterJoins());
            assertTrue(md.supportsDifferentTableCorrelationNames());
            // nativeSQL returns the text unchanged, with its escape clause still in place.
            assertEquals("select {fn ucase('abc')}", connection.nativeSQL("select {fn ucase('abc')}"));
        }
    }

    @Test
    void catalogFunctions() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // A parent table with a primary key, a unique index and a plain index, a child table
            // with a foreign key, and a view give each catalog call something to find.
            statement.executeUpdate("create table t(id integer primary key, code varchar(10), grp integer)");
            statement.executeUpdate("create unique index t_code on t(code)");
            statement.executeUpdate("create index t_grp on t(grp)");
            statement.executeUpdate("create table c(id integer primary key, tid integer references t(id))");
            statement.executeUpdate("create view v as select id from t");
            DatabaseMetaData md = connection.getMetaData();

            // The test does not rely on the driver's table order, so the names are sorted before
            // comparing.
            assertEquals(List.of("c", "t"), column(md.getTables(null, null, "%", new String[] { "TABLE" }), "TABLE_NAME").stream().sorted().toList());
            assertEquals(List.of("v"), column(md.getTables(null, null, "%", new String[] { "VIEW" }), "TABLE_NAME"));
            assertEquals(List.of("id", "code", "grp"), column(md.getColumns(null, null, "t", "%"), "COLUMN_NAME"));
            assertEquals(List.of("id"), column(md.getPrimaryKeys(null, null, "t"), "COLUMN_NAME"));
            // With unique set to true only unique indexes come back, so t_grp shows up only when
            // unique is false.
            List<String> unique = column(md.getIndexInfo(null, null, "t", true, false), "INDEX_NAME");
            assertTrue(unique.contains("t_code"));
            assertFalse(unique.contains("t_grp"));
            assertTrue(column(md.getIndexInfo(null, null, "t", false, false), "INDEX_NAME").contains("t_grp"));
            // The foreign key from c to t is seen from both sides: among the imported keys of c
            // and among the exported keys of t.
            assertEquals(List.of("t"), column(md.getImportedKeys(null, null, "c"), "PKTABLE_NAME"));
            assertEquals(List.of("tid"), column(md.getExportedKeys(null, null, "t"), "FKCOLUMN_NAME"));

            try (ResultSet rs = md.getTypeInfo()) {
                // Only the name of column 3 and the row count are checked, not the contents of the
                // rows.
                assertEquals("PRECISION", rs.getMetaData().getColumnName(3));
                assertTrue(count(rs) > 5);
            }
            try (ResultSet rs = md.getTableTypes()) {
                // There is a single column, TABLE_TYPE, holding exactly TABLE and VIEW in that
                // order.
                assertEquals(1, rs.getMetaData().getColumnCount());
                assertEquals(1, rs.findColumn("TABLE_TYPE"));
                List<String> types = new ArrayList<>();
                while (rs.next()) {
                    types.add(rs.getString(1));
                }
                assertEquals(List.of("TABLE", "VIEW"), types);
            }
            // Only the column names and their order are checked, not any rows.
            try (ResultSet rs = md.getSchemas()) {
                assertEquals("TABLE_SCHEM", rs.getMetaData().getColumnName(1));
                assertEquals("TABLE_CATALOG", rs.getMetaData().getColumnName(2));
            }
            try (ResultSet rs = md.getCatalogs()) {
                assertEquals(1, rs.getMetaData().getColumnCount());
                assertEquals("TABLE_CAT", rs.getMetaData().getColumnName(1));
            }
            try (ResultSet rs = md.getSchemas(null, "%")) {
                assertEquals("TABLE_SCHEM", rs.getMetaData().getColumnName(1));
            }
            // a subset of columns: index 1 is the driver's second column
            assertTrue(statement.execute("select 1 as a, 2 as b", new int[] { 2 }));
            try (ResultSet rs = statement.getResultSet()) {
                assertEquals(1, rs.getMetaData().getColumnCount());
                assertEquals(1, rs.findColumn("b"));
                assertTrue(rs.next());
                assertEquals(2, rs.getInt(1));
            }
        }
    }

    @Test
    void diagnosticsBecomeExceptionsAndWarnings() throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // A missing table arrives as OdbcException with SQLSTATE HY000 and native error 1. Its
            // message starts with the native code and the state in brackets.
            SQLException e = assertThrows(OdbcException.class, () -> statement.executeQuery("select * from nosuch"));
            assertEquals("HY000", e.getSQLState());
            assertEquals(1, e.getErrorCode());
            assertTrue(e.getMessage().startsWith("[1][HY000]: "), e.getMessage());
            assertTrue(e.getMessage().contains("no such table: nosuch"), e.getMessage());

            // reading a long value in chunks: each truncated chunk is SQL_SUCCESS_WITH_INFO
            try (ResultSet rs = statement.executeQuery("select '" + LONG_TEXT + "'")) {
                assertTrue(rs.next());
                assertEquals(LONG_TEXT, rs.getString(1));
                // The warning is kept on the result set, and the very same object is also returned
                // by its statement.
                SQLWarning warning = rs.getWarnings();
                assertNotNull(warning);
                assertEquals("01004", warning.getSQLState());
                assertSame(warning, statement.getWarnings());
            }
            // the driver manager's IM001 for a function the driver lacks
            SQLFeatureNotSupportedException notSupported = assertThrows(SQLFeatureNotSupportedException.class,
                () -> statement.setCursorName("c1"));
            assertEquals("IM001", notSupported.getSQLState());
        }
    }
}
