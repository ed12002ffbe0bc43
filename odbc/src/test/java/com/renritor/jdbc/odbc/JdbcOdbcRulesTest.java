/*
 * Checks the rules the bridge rests on. The connection tests read getURL to see the connection
 * string built from URL and properties, including renamed credentials, separators and brace
 * quoting. matchesName and matchesPattern are called directly to pin their null, empty and case
 * rules. OdbcStatus.check is run on a handle with no native pointer, so every failing return code
 * maps to a message without diagnostics. The instance TempDir gives each test method a fresh
 * folder for its SQLite files.
 */
package com.renritor.jdbc.odbc;

import com.renritor.jdbc.odbc.bridge.OdbcHandle;
import com.renritor.jdbc.odbc.bridge.util.OdbcStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules the jobs rest on: the ODBC connection string built from URL and properties, name and
 * LIKE-pattern matching, and return codes turned into exceptions.
 */
class JdbcOdbcRulesTest {

    @TempDir
    Path dir;

    /**
     * Splits on ';' into a set so that property order does not matter. A trailing ';' adds no
     * empty part, because split drops trailing empty strings.
     */
    private static Set<String> parts(String connectionString) {
        return Arrays.stream(connectionString.split(";")).collect(Collectors.toSet());
    }

    @Test
    void connectionStringAppendsPropertiesAndRenamesUserAndPassword() throws SQLException {
        String database = dir.resolve("f.db").toString();
        Properties info = new Properties();
        // User and password, in any case, become UID and PWD, while Timeout passes through under
        // its own name.
        info.setProperty("User", "u");
        info.setProperty("password", "p");
        info.setProperty("Timeout", "1000");
        try (Connection connection = DriverManager.getConnection("jdbc:dbodbc:Driver=SQLite3;Database=" + database, info)) {
            String odbc = connection.getMetaData().getURL();
            // The URL remainder comes first and unchanged, the properties follow, and the whole
            // string ends in ';'.
            assertTrue(odbc.startsWith("Driver=SQLite3;Database=" + database + ";"), odbc);
            assertTrue(odbc.endsWith(";"), odbc);
            assertEquals(Set.of("Driver=SQLite3", "Database=" + database, "UID=u", "PWD=p", "Timeout=1000"), parts(odbc));
        }
        // the caller's properties keep their names
        assertEquals(Set.of("User", "password", "Timeout"), info.stringPropertyNames());

        // a remainder ending in ';' gets no second one, and an empty remainder no leading one
        try (Connection connection = DriverManager.getConnection("jdbc:dbodbc:Driver=SQLite3;Database=" + database + ";")) {
            assertEquals("Driver=SQLite3;Database=" + database + ";", connection.getMetaData().getURL());
        }
        Properties only = new Properties();
        only.setProperty("Driver", "SQLite3");
        only.setProperty("Database", database);
        // An empty remainder with properties only: the string must not start with a separator.
        try (Connection connection = DriverManager.getConnection("jdbc:dbodbc:", only)) {
            String odbc = connection.getMetaData().getURL();
            assertFalse(odbc.startsWith(";"), odbc);
            assertEquals(Set.of("Driver=SQLite3", "Database=" + database), parts(odbc));
        }
        // a value holding ';' goes in braces, its '}' doubled, so it stays one value
        Properties secret = new Properties();
        secret.setProperty("password", "a;b}c");
        try (Connection connection = DriverManager.getConnection("jdbc:dbodbc:Driver=SQLite3;Database=" + database, secret)) {
            // a;b}c becomes {a;b}}c}. The braces keep the ';' inside the value, and the inner '}'
            // is doubled so it does not close the braces early.
            assertEquals("Driver=SQLite3;Database=" + database + ";PWD={a;b}}c};", connection.getMetaData().getURL());
        }
    }

    @Test
    void nameMatching() {
        // A null name matches anything. An empty name matches only empty or null. Any other name
        // must match exactly, case included.
        assertTrue(JdbcOdbcUtils.matchesName(null, "anything"));
        assertTrue(JdbcOdbcUtils.matchesName(null, null));
        assertTrue(JdbcOdbcUtils.matchesName("", null));
        assertTrue(JdbcOdbcUtils.matchesName("", ""));
        assertFalse(JdbcOdbcUtils.matchesName("", "main"));
        assertTrue(JdbcOdbcUtils.matchesName("main", "main"));
        assertFalse(JdbcOdbcUtils.matchesName("main", "MAIN"));
        assertFalse(JdbcOdbcUtils.matchesName("main", null));
    }

    @Test
    void likePatternMatching() {
        // A null pattern matches even null. % matches the empty string but not null. _ needs
        // exactly one character, so AB_% rejects AB.
        assertTrue(JdbcOdbcUtils.matchesPattern(null, null));
        assertTrue(JdbcOdbcUtils.matchesPattern("%", ""));
        assertFalse(JdbcOdbcUtils.matchesPattern("%", null));
        assertTrue(JdbcOdbcUtils.matchesPattern("AB_%", "ABx"));
        assertTrue(JdbcOdbcUtils.matchesPattern("AB_%", "ABxyz"));
        assertFalse(JdbcOdbcUtils.matchesPattern("AB_%", "AB"));
        // s%t needs the value to start with s and end with t.
        assertTrue(JdbcOdbcUtils.matchesPattern("s%t", "schemat"));
        assertFalse(JdbcOdbcUtils.matchesPattern("s%t", "schema"));
        // everything but % and _ is literal, regular expression characters included
        assertTrue(JdbcOdbcUtils.matchesPattern("a.b*", "a.b*"));
        assertFalse(JdbcOdbcUtils.matchesPattern("a.b", "axb"));
        assertFalse(JdbcOdbcUtils.matchesPattern("a", "A"));
    }

    @Test
    void returnCodesWithoutDiagnosticsMapToExceptions() throws SQLException {
        // a handle without a native pointer has no diagnostic record to read
        OdbcHandle handle = OdbcHandle.Environment.nullHandle();
        // With no native pointer there is no record to read, so diagnose returns null.
        assertNull(OdbcStatus.diagnose(handle));
        // Both success codes, with info included, pass check without throwing.
        new OdbcStatus(OdbcStatus.SQL_SUCCESS).check(handle);
        new OdbcStatus(OdbcStatus.SQL_SUCCESS_WITH_INFO).check(handle);
        // Each failing code throws with the code, a null state and fixed text. SQL_STILL_EXECUTING
        // gets the same unknown-error text as SQL_ERROR.
        assertStatus("[-2][null]: Invalid handle: ENVIRONMENT", OdbcStatus.SQL_INVALID_HANDLE, handle);
        assertStatus("[99][null]: Need data", OdbcStatus.SQL_NEED_DATA, handle);
        assertStatus("[100][null]: No data", OdbcStatus.SQL_NO_DATA, handle);
        assertStatus("[-1][null]: Unknown error", OdbcStatus.SQL_ERROR, handle);
        assertStatus("[2][null]: Unknown error", OdbcStatus.SQL_STILL_EXECUTING, handle);
    }

    /**
     * Expects the error code to equal the return code itself and no SQLSTATE to be set.
     */
    private static void assertStatus(String message, short code, OdbcHandle handle) {
        OdbcException e = assertThrows(OdbcException.class, () -> new OdbcStatus(code).check(handle));
        assertEquals(message, e.getMessage());
        assertEquals(code, e.getErrorCode());
        assertNull(e.getSQLState());
    }
}
