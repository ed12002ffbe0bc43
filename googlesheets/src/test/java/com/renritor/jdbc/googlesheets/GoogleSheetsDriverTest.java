/*
 * Integration tests drive the Google Sheets JDBC driver only through DriverManager and standard
 * JDBC calls. They run against a local SheetsServer that starts from a seed file before each test
 * and closes after it, so one test's writes never reach another. connect supplies the access
 * token, the server's root URL, header row 1 and no retries, then applies per-test overrides. The
 * tests cover discovery and metadata, filtering, sorting and paging, ROWID tracking, INSERT,
 * UPDATE, DELETE and batches, and read-only rules. They also check the SQLSTATE each failure maps
 * to. Several tests read server.requestCount() to pin down how many requests an operation makes.
 */
package com.renritor.jdbc.googlesheets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import stubs.googlesheets.SheetsServer;

import java.nio.file.Path;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLNonTransientException;
import java.sql.SQLTransientException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/** Every job through DriverManager against the Sheets/Drive stand-in (seed: googlesheets-seed.json). */
class GoogleSheetsDriverTest {
    /**
     * Bare driver URL; acceptsURL must reject it once anything is appended.
     */
    private static final String URL = "jdbc:dbeaver:googlesheets:";
    private SheetsServer server;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the server choose a free port; the seed path is resolved against the working
        // directory.
        server = SheetsServer.start(0, Path.of("../stubs/servers/src/main/resources/googlesheets-seed.json"));
    }

    @AfterEach
    void stop() {
        // Closing the server also makes later requests from an open connection fail, which
        // isValidPingsDrive relies on.
        server.close();
    }

    /**
     * maxRetries=0 makes each failed request surface at once and keeps request counts exact; each
     * override is split at its first '=' and replaces a default with the same key.
     */
    private Connection connect(String... settings) throws SQLException {
        Properties properties = new Properties();
        properties.setProperty("accessToken", "local-token");
        properties.setProperty("rootUrl", server.rootUrl());
        properties.setProperty("headerRow", "1");
        properties.setProperty("maxRetries", "0");
        for (String setting : settings) {
            properties.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        return DriverManager.getConnection(URL, properties);
    }

    /** Rows of a result as rendered text. */
    private static List<List<String>> rows(ResultSet result) throws SQLException {
        List<List<String>> rows = new ArrayList<>();
        // try (result) closes the result set once every row has been read; getString gives Java
        // null for SQL NULL.
        try (result) {
            while (result.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) row.add(result.getString(i));
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Binds parameters from index 1 and returns only the first column of each row.
     */
    private static List<String> column(Connection connection, String sql, Object... parameters) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) statement.setObject(i + 1, parameters[i]);
            return rows(statement.executeQuery()).stream().map(row -> row.get(0)).toList();
        }
    }

    private static int update(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            return statement.executeUpdate(sql);
        }
    }

    /**
     * Passes the exception message as failure text so a wrong SQLSTATE shows the cause.
     */
    private static void assertState(String state, Executable action) {
        SQLException error = assertThrows(SQLException.class, action);
        assertEquals(state, error.getSQLState(), error.getMessage());
    }

    @Test
    void driverIsFoundConnectsWithoutIoAndParsesProperties() throws Exception {
        // DriverManager must pick this driver from the URL alone.
        Driver driver = DriverManager.getDriver(URL);
        assertInstanceOf(GoogleSheetsDriver.class, driver);
        assertFalse(driver.acceptsURL(URL + "x"));
        // getPropertyInfo must advertise rootUrl even when no properties are given.
        assertTrue(Arrays.stream(driver.getPropertyInfo(URL, new Properties()))
                .map(property -> property.name).toList().contains("rootUrl"));
        try (Connection connection = connect()) {
            // Opening a connection must send no request to the server.
            assertEquals(0, server.requestCount());
            assertFalse(connection.isClosed());
        }
        // Without accessToken connecting fails with 28000 (invalid authorisation); sampleRows=0 is
        // refused with 08001.
        assertState("28000", () -> DriverManager.getConnection(URL, new Properties()));
        assertState("08001", () -> connect("sampleRows=0"));
    }

    @Test
    void schemasAreSpreadsheetsOfTheUserOrOneSharedDrive() throws Exception {
        try (Connection connection = connect()) {
            // Each spreadsheet is a schema, listed in name order; only the schema name column is
            // compared.
            assertEquals(List.of(List.of("Archive"), List.of("Budget")),
                    rows(connection.getMetaData().getSchemas()).stream().map(row -> row.subList(0, 1)).toList());
        }
        // driveId limits schemas to the spreadsheets of that shared drive, of which Team is first.
        try (Connection connection = connect("driveId=drive1")) {
            assertEquals("Team", rows(connection.getMetaData().getSchemas()).get(0).get(0));
            // With exactly one spreadsheet it is the default schema.
            assertEquals(List.of("ship"), column(connection, "SELECT task FROM Tasks"));
        }
    }

    @Test
    void tablesAreGridSheetsWithWritability() throws Exception {
        try (Connection connection = connect()) {
            // Index 10 is an eleventh column past the ten standard getTables columns and tells
            // whether the sheet can be written: false for Archive, true for Budget.
            List<List<String>> tables = rows(connection.getMetaData().getTables(null, null, "%", null));
            assertEquals(List.of("Archive|Old|TABLE|false", "Budget|Log|TABLE|true", "Budget|People|TABLE|true"),
                    tables.stream().map(row -> row.get(1) + "|" + row.get(2) + "|" + row.get(3) + "|" + row.get(10)).toList());
            // REMARKS of Budget.People, the third table, names the spreadsheet and sheet ids it
            // maps to.
            assertEquals("spreadsheetId=1budget; sheetId=0", tables.get(2).get(4));
        }
    }

    @Test
    void columnsTakeNamesFromHeaderRowAndTypesFromSampledRows() throws Exception {
        try (Connection connection = connect()) {
            ResultSet columns = connection.getMetaData().getColumns(null, "Budget", "People", null);
            List<String> described = new ArrayList<>();
            while (columns.next()) {
                // Every column reports DATA_TYPE STRUCT, while EFFECTIVE_DATA_TYPE carries the
                // type guessed from sampled rows.
                assertEquals(Types.STRUCT, columns.getInt("DATA_TYPE"));
                described.add(columns.getString("COLUMN_NAME") + ":" + columns.getInt("EFFECTIVE_DATA_TYPE"));
            }
            assertEquals(List.of("name:" + Types.VARCHAR, "age:" + Types.DOUBLE, "born:" + Types.DATE,
                    "active:" + Types.BOOLEAN, "note:" + Types.VARCHAR), described);
        }
        // With headerRow=0 no row is a header, so columns take the sheet's column letters.
        try (Connection connection = connect("headerRow=0")) {
            assertEquals(List.of("A", "B", "C"), rows(connection.getMetaData().getColumns(null, "Budget", "Log", null))
                    .stream().map(row -> row.get(3)).toList());
        }
    }

    @Test
    void selectFiltersOrdersPagesCountsAndBindsParameters() throws Exception {
        try (Connection connection = connect()) {
            // With ? bound to 20, the matching rows sort by age descending; OFFSET 1 skips the
            // first and LIMIT 1 keeps Ann.
            assertEquals(List.of("Ann"), column(connection,
                    "SELECT name FROM Budget.People WHERE age >= ? ORDER BY age DESC LIMIT 1 OFFSET 1", 20));
            // COUNT(*) honours WHERE: Ann and Cy are the active rows.
            assertEquals(List.of("2"), column(connection, "SELECT COUNT(*) FROM Budget.People WHERE active = TRUE"));
            try (Statement statement = connection.createStatement()) {
                // Two rows per range read: the sheet comes in three reads of A2:E3, A4:E5, A6:E6.
                statement.setFetchSize(2);
                assertEquals(List.of(List.of("Ann"), List.of("Bob"), List.of("Cy"), List.of("Dee")),
                        rows(statement.executeQuery("SELECT name FROM Budget.People")));
                // The row cap applies after ORDER BY and OFFSET: names descending are Dee, Cy,
                // Bob, Ann, OFFSET 2 leaves Bob, Ann, and the cap keeps Bob.
                statement.setMaxRows(1);
                assertEquals(List.of(List.of("Bob")), rows(statement.executeQuery("SELECT name FROM Budget.People ORDER BY name DESC OFFSET 2")));
            }
            try (Statement statement = connection.createStatement();
                 ResultSet result = statement.executeQuery("SELECT * FROM Budget.People p WHERE p.name = 'Ann'")) {
                assertEquals(5, result.getMetaData().getColumnCount());
                assertTrue(result.next());
                // Typed getters convert cells: age to int, born to java.sql.Date and active to
                // boolean, while Ann's empty note reads as null.
                assertEquals(31, result.getInt("age"));
                assertEquals(Date.valueOf("1993-04-01"), result.getDate("born"));
                assertTrue(result.getBoolean("active"));
                assertNull(result.getString("note"));
                assertFalse(result.next());
            }
        }
    }

    @Test
    void rowIdLocatesRowsAndFollowsDeletes() throws Exception {
        try (Connection connection = connect()) {
            RowId dee;
            try (Statement statement = connection.createStatement();
                 ResultSet result = statement.executeQuery("SELECT ROWID, name FROM Budget.People WHERE name = 'Dee'")) {
                assertTrue(result.next());
                dee = result.getRowId(1);
                // Row 1 is the header and Ann, Bob, Cy, Dee follow, so Dee sits in row 5.
                assertEquals(5, ((GoogleSheetsRowId) dee).getRowNumber());
            }
            assertEquals(1, update(connection, "DELETE FROM Budget.People WHERE name = 'Ann'"));
            // The RowId obtained before the delete tracks the shift: removing Ann moves Dee up to
            // row 4.
            assertEquals(4, ((GoogleSheetsRowId) dee).getRowNumber());
            try (PreparedStatement statement = connection.prepareStatement("SELECT name FROM Budget.People WHERE ROWID = ?")) {
                // The shifted RowId, bound as a parameter, still finds Dee.
                statement.setRowId(1, dee);
                assertEquals(List.of(List.of("Dee")), rows(statement.executeQuery()));
            }
            // ROWID also compares with a plain number; after the delete Bob is in row 2.
            assertEquals(List.of("Bob"), column(connection, "SELECT name FROM Budget.People WHERE ROWID = 2"));
        }
    }

    @Test
    void insertWritesLiteralsParametersTypedValuesAndFormulas() throws Exception {
        try (Connection connection = connect()) {
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO Budget.People (name, age, born, active) "
                    + "VALUES ('Eve', -22.5, DATE '2000-01-02', TRUE), (?, ?, ?, ?)")) {
                insert.setString(1, "Fay");
                insert.setInt(2, 23);
                insert.setDate(3, Date.valueOf("1999-05-06"));
                insert.setBoolean(4, false);
                // The sheet has one free row; the second row is appended to the grid.
                assertEquals(2, insert.executeUpdate());
            }
            try (Statement statement = connection.createStatement();
                 ResultSet result = statement.executeQuery("SELECT name, age, born, active FROM Budget.People WHERE ROWID > 5")) {
                assertTrue(result.next());
                assertEquals("Eve", result.getString(1));
                // The negative decimal and the DATE literal are stored as typed values and read
                // back unchanged.
                assertEquals(-22.5, result.getDouble(2));
                assertEquals(Date.valueOf("2000-01-02"), result.getDate(3));
                assertTrue(result.next());
                // Bound values render as text: the int as 23, the date in ISO form and the boolean
                // as FALSE.
                assertEquals(List.of("Fay", "23", "1999-05-06", "FALSE"),
                        List.of(result.getString(1), result.getString(2), result.getString(3), result.getString(4)));
                assertFalse(result.next());
            }
            // SHEETS_FORMULA writes its argument as a formula rather than text; without a column
            // list the values fill columns in order.
            assertEquals(1, update(connection, "INSERT INTO Budget.Log VALUES ('y', 4, SHEETS_FORMULA('=B3*3'))"));
            try (Statement statement = connection.createStatement();
                 ResultSet result = statement.executeQuery("SELECT total FROM Budget.Log ORDER BY item")) {
                assertTrue(result.next());
                // The seeded row x sorts first and reads as plain 6.0.
                assertEquals(6.0, result.getDouble(1));
                assertTrue(result.next());
                // A formula cell comes back from getObject as a GoogleSheetsCell that keeps the
                // formula text.
                GoogleSheetsCell cell = (GoogleSheetsCell) result.getObject(1);
                assertTrue(cell.isFormula());
                assertEquals("=B3*3", cell.rawValue());
            }
            // A NULL for name is refused with 22004 (null value not allowed).
            assertState("22004", () -> update(connection, "INSERT INTO Budget.People (name) VALUES (NULL)"));
        }
    }

    @Test
    void updateWritesCellsAndKeepsDateFormats() throws Exception {
        try (Connection connection = connect()) {
            // note = NULL clears the cell, and the DATE literal is written so the cell still reads
            // as a date.
            assertEquals(1, update(connection,
                    "UPDATE Budget.People SET age = 46, note = NULL, born = DATE '1980-01-01' WHERE name = 'Bob'"));
            // age renders as 46, not 46.0, born stays in ISO date form, and note IS NULL confirms
            // the clear.
            assertEquals(List.of(List.of("46", "1980-01-01")),
                    rows(connection.createStatement().executeQuery(
                            "SELECT age, born FROM Budget.People WHERE name = 'Bob' AND note IS NULL")));
            // ROWID cannot be assigned, so the write is refused with 25006.
            assertState("25006", () -> update(connection, "UPDATE Budget.People SET ROWID = 1"));
        }
    }

    @Test
    void deleteRemovesMatchingRows() throws Exception {
        try (Connection connection = connect()) {
            // Bob and Dee are the inactive rows; both go and the remaining rows keep their order.
            assertEquals(2, update(connection, "DELETE FROM Budget.People WHERE active = FALSE"));
            assertEquals(List.of("Ann", "Cy"), column(connection, "SELECT name FROM Budget.People"));
            // A DELETE matching nothing returns 0 rather than failing.
            assertEquals(0, update(connection, "DELETE FROM Budget.People WHERE name = 'nobody'"));
        }
    }

    @Test
    void batchesRunInOrderAndStopAtTheFirstFailure() throws Exception {
        try (Connection connection = connect()) {
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO Budget.Log (item, qty) VALUES (?, ?)")) {
                insert.setString(1, "a");
                insert.setInt(2, 1);
                insert.addBatch();
                insert.setString(1, "b");
                insert.setInt(2, 2);
                insert.addBatch();
                // Each batched insert reports one row.
                assertArrayEquals(new int[]{1, 1}, insert.executeBatch());
            }
            try (Statement statement = connection.createStatement()) {
                statement.addBatch("UPDATE Budget.Log SET qty = 9 WHERE item = 'a'");
                statement.addBatch("DELETE FROM Budget.Log WHERE item = 'b'");
                // The third statement names a missing sheet; the fourth would empty Log if it ran.
                statement.addBatch("DELETE FROM Budget.Missing");
                statement.addBatch("DELETE FROM Budget.Log");
                BatchUpdateException error = assertThrows(BatchUpdateException.class, statement::executeBatch);
                // The batch error carries the failing statement's SQLSTATE and counts only for the
                // two statements before it.
                assertEquals("42S02", error.getSQLState());
                assertArrayEquals(new int[]{1, 1}, error.getUpdateCounts());
            }
            // The seeded x and the updated a remain while b is gone, proving the batch stopped
            // before the final DELETE.
            assertEquals(List.of("x", "a"), column(connection, "SELECT item FROM Budget.Log"));
            assertEquals(List.of("9"), column(connection, "SELECT qty FROM Budget.Log WHERE item = 'a'"));
        }
    }

    @Test
    void readOnlyConnectionAndReadOnlySpreadsheetRefuseWrites() throws Exception {
        try (Connection connection = connect()) {
            // A read-only connection refuses every write with 25006 until read-only is switched
            // off.
            connection.setReadOnly(true);
            assertTrue(connection.isReadOnly());
            assertState("25006", () -> update(connection, "DELETE FROM Budget.People"));
            connection.setReadOnly(false);
            // A spreadsheet the user cannot edit refuses writes with 42501 (insufficient
            // privilege) but can still be read.
            assertState("42501", () -> update(connection, "DELETE FROM Archive.Old"));
            assertEquals(List.of("a"), column(connection, "SELECT k FROM Archive.Old"));
            // Transactions are not supported, so turning auto-commit off fails with 0A000.
            assertState("0A000", () -> connection.setAutoCommit(false));
        }
    }

    @Test
    void defaultSchemaResolvesUnqualifiedTables() throws Exception {
        try (Connection connection = connect()) {
            // With two spreadsheets there is no default schema, so an unqualified table fails with
            // 3F000 (invalid schema name).
            assertState("3F000", () -> column(connection, "SELECT name FROM People"));
            connection.setSchema("Budget");
            assertEquals("Budget", connection.getSchema());
            // After setSchema the unqualified People resolves to Budget.People.
            assertEquals(List.of("4"), column(connection, "SELECT COUNT(*) FROM People"));
            // An unknown schema name is refused with 42S02.
            assertState("42S02", () -> connection.setSchema("Nope"));
        }
    }

    @Test
    void isValidPingsDrive() throws Exception {
        try (Connection connection = connect()) {
            // isValid makes exactly one request, since the connection itself made none.
            assertTrue(connection.isValid(5));
            assertEquals(1, server.requestCount());
            server.close();
            // With the server closed, isValid returns false instead of throwing.
            assertFalse(connection.isValid(5));
        }
    }

    @Test
    void metadataListings() throws Exception {
        try (Connection connection = connect()) {
            DatabaseMetaData metadata = connection.getMetaData();
            assertEquals("Google Sheets", metadata.getDatabaseProductName());
            assertEquals(GoogleSheetsDriver.NAME, metadata.getDriverName());
            // Only TABLE is a table type, there are no catalogs or primary keys, and ROWID is both
            // the pseudo-column and the best row identifier; its lifetime is ROWID_VALID_OTHER
            // since row numbers shift on deletes.
            assertEquals(List.of(List.of("TABLE")), rows(metadata.getTableTypes()));
            assertTrue(rows(metadata.getCatalogs()).isEmpty());
            assertTrue(rows(metadata.getPrimaryKeys(null, "Budget", "People")).isEmpty());
            assertTrue(rows(metadata.getTypeInfo()).stream().anyMatch(row -> row.get(0).equals("CELL")));
            assertEquals("ROWID", rows(metadata.getPseudoColumns(null, "Budget", "People", null)).get(0).get(3));
            assertEquals("ROWID", rows(metadata.getBestRowIdentifier(null, "Budget", "People",
                    DatabaseMetaData.bestRowTemporary, true)).get(0).get(1));
            assertEquals(RowIdLifetime.ROWID_VALID_OTHER, metadata.getRowIdLifetime());
        }
    }

    @Test
    void mappedErrorsCarryTheirSqlStates() throws Exception {
        try (Connection connection = connect()) {
            // DISTINCT and INSERT ... SELECT are unsupported (0A000), and an unknown sheet gives
            // 42S02.
            assertState("0A000", () -> column(connection, "SELECT DISTINCT name FROM Budget.People"));
            assertState("0A000", () -> update(connection, "INSERT INTO Budget.People (name) SELECT 'x'"));
            assertState("42S02", () -> column(connection, "SELECT name FROM Budget.Nope"));
        }
        // A wrong token goes unnoticed at connect and fails with 28000 on the first request.
        try (Connection connection = connect("accessToken=wrong")) {
            assertState("28000", () -> connection.getMetaData().getSchemas());
        }
    }

    @Test
    void whereOperatorsCombineWithAndOrNot() throws Exception {
        try (Connection connection = connect()) {
            // AND binds tighter than OR: age <> 31 AND NOT active picks the inactive Bob and Dee,
            // and IN adds Cy.
            assertEquals(List.of("Bob", "Cy", "Dee"), column(connection,
                    "SELECT name FROM Budget.People WHERE age <> 31 AND NOT active OR name IN ('Cy') ORDER BY name"));
            assertEquals(List.of("Dee"), column(connection, "SELECT name FROM Budget.People WHERE age < 31"));
            // 31.0 equals the stored 31, so the literal's form does not matter.
            assertEquals(List.of("Ann", "Dee"), column(connection, "SELECT name FROM Budget.People WHERE age <= 31.0"));
            // A negative literal and a DATE comparison combine; only Bob was born before 1990.
            assertEquals(List.of("Bob"), column(connection, "SELECT name FROM Budget.People WHERE age > -1 AND born < DATE '1990-01-01'"));
            // NOT IN (28) drops Dee, and Cy's null age makes its result unknown, so Cy is dropped
            // too.
            assertEquals(List.of("Ann", "Bob"), column(connection, "SELECT name FROM Budget.People WHERE age NOT IN (28) ORDER BY name"));
            // Comparing the text column with a number fails with 22005 instead of converting.
            assertState("22005", () -> column(connection, "SELECT name FROM Budget.People WHERE name = 1"));
        }
    }

    @Test
    void nullsMakeComparisonsUnknown() throws Exception {
        try (Connection connection = connect()) {
            // = NULL is unknown for every row, so nothing matches; IS NULL finds Cy.
            assertEquals(List.of(), column(connection, "SELECT name FROM Budget.People WHERE age = NULL"));
            assertEquals(List.of("Cy"), column(connection, "SELECT name FROM Budget.People WHERE age IS NULL"));
            assertEquals(List.of("3"), column(connection, "SELECT COUNT(*) FROM Budget.People WHERE age IS NOT NULL"));
            // The NULL in the list makes non-matching rows unknown rather than false, so NOT IN
            // returns no row.
            assertEquals(List.of("Ann"), column(connection, "SELECT name FROM Budget.People WHERE age IN (31, NULL)"));
            assertEquals(List.of(), column(connection, "SELECT name FROM Budget.People WHERE age NOT IN (31, NULL)"));
            // Ann and Bob satisfy age > 30 and Cy satisfies IS NULL, so NOT leaves only Dee.
            assertEquals(List.of("Dee"), column(connection, "SELECT name FROM Budget.People WHERE NOT (age > 30 OR age IS NULL)"));
        }
    }

    @Test
    void likeHonoursWildcardsAndEscape() throws Exception {
        try (Connection connection = connect()) {
            // % matches any tail; the notes of Bob and Dee begin with 50.
            assertEquals(List.of("Bob", "Dee"), column(connection, "SELECT name FROM Budget.People WHERE note LIKE '50%' ORDER BY name"));
            // With ! as escape, !% is a literal percent sign, so only Bob's note starting 50%
            // matches.
            assertEquals(List.of("Bob"), column(connection, "SELECT name FROM Budget.People WHERE note LIKE '50!%%' ESCAPE '!'"));
            // The pattern can be a parameter; !_ is a literal underscore.
            assertEquals(List.of("Cy"), column(connection, "SELECT name FROM Budget.People WHERE note LIKE ? ESCAPE '!'", "a!_b"));
            // Ann's null note makes NOT LIKE unknown, so only Cy is returned.
            assertEquals(List.of("Cy"), column(connection, "SELECT name FROM Budget.People WHERE note NOT LIKE '50%'"));
            // A pattern ending in the escape character is invalid and fails with 22025.
            assertState("22025", () -> column(connection, "SELECT name FROM Budget.People WHERE note LIKE 'a!' ESCAPE '!'"));
        }
    }

    @Test
    void orderBySortsNullsHighUnlessTold() throws Exception {
        try (Connection connection = connect()) {
            // Nulls sort above every value: last ascending and first descending unless NULLS FIRST
            // or NULLS LAST says otherwise.
            assertEquals(List.of("Dee", "Ann", "Bob", "Cy"), column(connection, "SELECT name FROM Budget.People ORDER BY age"));
            assertEquals(List.of("Cy", "Bob", "Ann", "Dee"), column(connection, "SELECT name FROM Budget.People ORDER BY age DESC"));
            assertEquals(List.of("Cy", "Dee", "Ann", "Bob"), column(connection, "SELECT name FROM Budget.People ORDER BY age NULLS FIRST"));
            assertEquals(List.of("Bob", "Ann", "Dee", "Cy"), column(connection, "SELECT name FROM Budget.People ORDER BY age DESC NULLS LAST"));
            // ORDER BY may use a select-list alias, and LIMIT may be a parameter.
            assertEquals(List.of("Ann", "Cy"), column(connection,
                    "SELECT name AS who FROM Budget.People WHERE active = TRUE ORDER BY who LIMIT ?", 5));
        }
    }

    @Test
    void retriesOnlyTransientFailuresUpToMaxRetries() throws Exception {
        try (Connection connection = connect()) {
            server.failNext(503, null);
            SQLException unavailable = assertThrows(SQLTransientException.class, () -> connection.getMetaData().getSchemas());
            // With maxRetries=0, a 503 queued by failNext surfaces after one request as a
            // transient error with HY000.
            assertEquals("HY000", unavailable.getSQLState());
            assertEquals(1, server.requestCount());
            // A 403 with reason rateLimitExceeded counts as transient, but a 403 forbidden is a
            // non-transient permission error with 42501.
            server.failNext(403, "rateLimitExceeded");
            assertThrows(SQLTransientException.class, () -> connection.getMetaData().getSchemas());
            server.failNext(403, "forbidden");
            SQLException forbidden = assertThrows(SQLNonTransientException.class, () -> connection.getMetaData().getSchemas());
            assertEquals("42501", forbidden.getSQLState());
            // Three requests for three calls shows none of the failures was retried.
            assertEquals(3, server.requestCount());
        }
        try (Connection connection = connect("maxRetries=1")) {
            server.failNext(503, null);
            // With one retry the failed request is followed by a successful one, so both schemas
            // are listed and the count rises by 2 to 5.
            assertEquals(2, rows(connection.getMetaData().getSchemas()).size());
            assertEquals(5, server.requestCount());
        }
    }
}
