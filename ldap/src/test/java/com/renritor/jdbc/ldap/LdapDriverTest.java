/*
 * Starts one in-memory directory server for the whole class from /directory.ldif and drives the
 * LDAP driver through JDBC against it. Each test opens its own connection through
 * TestDirectory.connect. The server's interceptor is shared state across tests: it counts searches
 * carrying the paging control in PAGES and stalls any search whose filter mentions slow, which the
 * paging, timeout and cancel tests rely on. The tests check SQL states, row contents and metadata
 * values rather than internal state. Together they cover URL and property checks, binding, schema
 * discovery, the SQL subset, DN typing, limits, browsing and table metadata.
 */
package com.renritor.jdbc.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import static com.renritor.jdbc.ldap.TestDirectory.column;
import static com.renritor.jdbc.ldap.TestDirectory.connect;
import static com.renritor.jdbc.ldap.TestDirectory.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One test per job of the driver, through DriverManager against the in-memory directory server.
 */
class LdapDriverTest {
    private static final String BASE = "dc=example,dc=com";
    private static final String PEOPLE = "ou=people," + BASE;
    /**
     * Tests compare DNs read back from the driver against these exact strings, so the LDIF must
     * spell the entries the same way.
     */
    private static final String ALICE = "uid=alice," + PEOPLE;
    private static final String BOB = "uid=bob," + PEOPLE;
    /**
     * Searches that carried the paged results control.
     */
    private static final AtomicInteger PAGES = new AtomicInteger();
    /**
     * Shared by all tests; start creates the server before any test runs and stop shuts it down
     * after the last one.
     */
    private static InMemoryDirectoryServer server;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
                // Counted before the slow check, so a stalled search is counted too. Tests read
                // PAGES as a before-and-after difference because other tests also page.
                if (request.getRequest().hasControl("1.2.840.113556.1.4.319")) {
                    PAGES.incrementAndGet();
                }
                // A search for title=slow answers after 3 s, for the timeout and cancel jobs.
                if (request.getRequest().getFilter().toString().contains("slow")) {
                    try {
                        // Three seconds outlasts both the 1 s query timeout and the 1 s pause
                        // before cancel in timesOutAndCancels.
                        Thread.sleep(3_000);
                    } catch (InterruptedException e) {
                        // Sets the interrupt flag again after sleep cleared it, and lets the
                        // search continue at once.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        });
        // Row counts asserted below, such as seven inetOrgPerson entries, come from this LDIF.
        server = TestDirectory.start(config, "/directory.ldif");
        url = TestDirectory.url(server, BASE);
    }

    @AfterAll
    static void stop() {
        server.shutDown(true);
    }

    @Test
    void registersThroughServiceFileAndDescribesItself() throws SQLException {
        // DriverManager finds LdapDriver without the test loading the class explicitly.
        Driver driver = DriverManager.getDriver(url);
        assertInstanceOf(LdapDriver.class, driver);
        // ldaps is accepted as well as ldap and an unknown scheme is not. For a foreign URL,
        // connect returns null instead of throwing, as JDBC asks of drivers.
        assertTrue(driver.acceptsURL("jdbc:dbeaver:ldaps://host/dc=x"));
        assertFalse(driver.acceptsURL("jdbc:dbeaver:ldapx://host"));
        assertNull(driver.connect("jdbc:other://host", new Properties()));
        assertEquals(1, driver.getMajorVersion());
        assertEquals(0, driver.getMinorVersion());
        assertFalse(driver.jdbcCompliant());
        Properties info = new Properties();
        info.setProperty("password", "secret");
        info.setProperty("pageSize", "20");
        DriverPropertyInfo[] properties = driver.getPropertyInfo(url, info);
        // The properties come back sorted by name, so indexes 5, 6 and 9 are pageSize, password
        // and showOnlyCommonObjectClasses.
        assertEquals(List.of("baseDN", "binaryAttributes", "connectTimeout", "maxBufferBytes", "maxRows", "pageSize",
                "password", "queryTimeout", "readTimeout", "showOnlyCommonObjectClasses", "user"),
                Arrays.stream(properties).map(property -> property.name).toList());
        // A value supplied in info is reflected in the property info.
        assertEquals("20", properties[5].value);
        // The supplied password is not echoed back.
        assertNull(properties[6].value);
        assertEquals("false", properties[9].value);
        assertEquals(List.of("true", "false"), List.of(properties[9].choices));
    }

    @Test
    void refusesBadUrlsAndSettingsWith08001() {
        String port = "127.0.0.1:" + server.getListenPort();
        // Each case breaks the URL in a different way: port 0, user info in the authority, a query
        // string, and a DN that does not parse. All four must fail with 08001.
        for (String bad : new String[]{"jdbc:dbeaver:ldap://127.0.0.1:0/" + BASE, "jdbc:dbeaver:ldap://u@" + port,
                "jdbc:dbeaver:ldap://" + port + "/" + BASE + "?x=1", "jdbc:dbeaver:ldap://" + port + "/not a dn"}) {
            assertEquals("08001", assertThrows(SQLException.class, () -> connect(bad)).getSQLState(), bad);
        }
        // Each setting is bad on its own: a page size of 1001 or 0, a negative row limit, a
        // non-number, a user without a password or a password without a user, a flag that is not
        // true or false, a malformed binaryAttributes value, and baseDN x.
        for (String bad : new String[]{"pageSize=1001", "pageSize=0", "maxRows=-1", "readTimeout=abc", "user=cn=admin",
                "password=secret", "showOnlyCommonObjectClasses=yes", "binaryAttributes=ok bad_name", "baseDN=x"}) {
            assertEquals("08001", assertThrows(SQLException.class, () -> connect(url, bad)).getSQLState(), bad);
        }
    }

    @Test
    void bindsAnonymouslyOrSimplyAndRejectsWrongPassword() throws SQLException {
        try (Connection anonymous = connect(url)) {
            // An anonymous bind reports the empty string as user name, not null.
            assertEquals("", anonymous.getMetaData().getUserName());
        }
        try (Connection admin = connect(url, "user=" + TestDirectory.ADMIN, "password=" + TestDirectory.PASSWORD)) {
            assertEquals(List.of("bob"), column(admin.createStatement().executeQuery("SELECT uid FROM person WHERE uid = 'bob'")));
        }
        // A wrong password gives SQL state 28000.
        assertEquals("28000", assertThrows(SQLException.class,
                () -> connect(url, "user=" + TestDirectory.ADMIN, "password=wrong")).getSQLState());
        // A base DN the server lacks fails when the connection first reads it, with its own
        // message rather than a bind error.
        SQLException missingBase = assertThrows(SQLException.class, () -> connect(url, "baseDN=dc=missing,dc=com"));
        assertTrue(missingBase.getMessage().startsWith("Cannot read LDAP search base"), missingBase.getMessage());
    }

    @Test
    void discoversTheServerSchema() throws SQLException {
        try (Connection connection = connect(url); Statement statement = connection.createStatement()) {
            // No warning means the server schema was read rather than the built-in fallback.
            assertNull(connection.getWarnings());
            ResultSet result = statement.executeQuery("SELECT * FROM inetOrgPerson WHERE uid = 'alice'");
            ResultSetMetaData metadata = result.getMetaData();
            // dn is always the first column and is never null. The table name uses the class's
            // schema spelling.
            assertEquals("dn", metadata.getColumnName(1));
            assertEquals(ResultSetMetaData.columnNoNulls, metadata.isNullable(1));
            assertEquals("inetOrgPerson", metadata.getTableName(1));
            List<String> names = new ArrayList<>();
            for (int index = 1; index <= metadata.getColumnCount(); index++) {
                names.add(metadata.getColumnName(index));
            }
            // Inherited from person and organizationalPerson, and an operational attribute.
            assertTrue(names.containsAll(List.of("sn", "title", "mail", "entryUUID")), names.toString());
            assertEquals(1, rows(result).size());
            // Class names are looked up without regard to case, and the OID is an alias of the name.
            ResultSet upper = statement.executeQuery("SELECT uid FROM INETORGPERSON WHERE uid = 'bob'");
            assertEquals("inetOrgPerson", upper.getMetaData().getTableName(1));
            assertEquals(List.of("bob"), column(upper));
            assertEquals("inetOrgPerson", statement.executeQuery("SELECT uid FROM \"2.16.840.1.113730.3.2.2\"")
                    .getMetaData().getTableName(1));
            // An unknown class gives 42S02.
            assertEquals("42S02", assertThrows(SQLException.class,
                    () -> statement.executeQuery("SELECT cn FROM noSuchClass")).getSQLState());
        }
    }

    @Test
    void selectsWithWhereAndLimit() throws SQLException {
        try (Connection connection = connect(url); Statement statement = connection.createStatement()) {
            // The results are sorted because the query does not fix the order in which the server
            // returns entries.
            assertEquals(List.of("alice", "carol"), sorted(column(statement.executeQuery(
                    "SELECT uid FROM inetOrgPerson WHERE title = 'Engineer'"))));
            assertEquals(List.of("alice", "carol"), sorted(column(statement.executeQuery(
                    "select uid from inetOrgPerson where mail is not null"))));
            // One query covers a table alias, a column alias, nested parentheses, IS NULL, AND and
            // a trailing semicolon.
            assertEquals(List.of("bob"), column(statement.executeQuery(
                    "SELECT p.uid AS id FROM inetOrgPerson p WHERE (p.mail IS NULL AND (title = 'Manager'));")));
            // LIMIT 3 over seven matching entries returns exactly three rows.
            assertEquals(3, column(statement.executeQuery("SELECT uid FROM inetOrgPerson LIMIT 3")).size());
            assertTrue(statement.execute("SELECT uid FROM inetOrgPerson WHERE uid = 'dave'"));
            // After a query, getUpdateCount is -1, as JDBC defines.
            assertEquals(-1, statement.getUpdateCount());
            ResultSet result = statement.getResultSet();
            assertEquals("uid", result.getMetaData().getColumnLabel(1));
            assertEquals(List.of("dave"), column(result));
            // A prepared statement parses its SQL up front.
            PreparedStatement prepared = connection.prepareStatement("SELECT cn AS name FROM person WHERE uid = 'erin'");
            assertEquals(List.of("Erin Black"), column(prepared.executeQuery()));
            // <> lies outside the supported grammar, so prepareStatement itself fails with 0A000
            // before anything executes.
            assertEquals("0A000", assertThrows(SQLException.class,
                    () -> connection.prepareStatement("SELECT cn FROM person WHERE cn <> 'x'")).getSQLState());
        }
    }

    @Test
    void typesDnColumnsAsLdapDn() throws SQLException {
        try (Connection connection = connect(url); Statement statement = connection.createStatement()) {
            ResultSet result = statement.executeQuery("SELECT dn, manager, creatorsName FROM inetOrgPerson WHERE uid = 'alice'");
            ResultSetMetaData metadata = result.getMetaData();
            // DN columns are typed per attribute: dn and creatorsName as LDAP_DN, manager as
            // LDAP_DN_VALUES. Each reports Types.OTHER and names its wrapper class.
            assertEquals(List.of("LDAP_DN", "LDAP_DN_VALUES", "LDAP_DN"),
                    List.of(metadata.getColumnTypeName(1), metadata.getColumnTypeName(2), metadata.getColumnTypeName(3)));
            assertEquals(Types.OTHER, metadata.getColumnType(2));
            assertEquals(LdapDnValues.class.getName(), metadata.getColumnClassName(2));
            assertTrue(result.next());
            assertEquals(ALICE, assertInstanceOf(LdapDn.class, result.getObject(1)).getDistinguishedName());
            // getObject with String.class turns the DN wrapper into the plain DN string.
            assertEquals(ALICE, result.getObject(1, String.class));
            LdapDnValues manager = assertInstanceOf(LdapDnValues.class, result.getObject(2));
            assertEquals(BOB, manager.getReferences().get(0).getDistinguishedName());
            assertInstanceOf(LdapDn.class, result.getObject(3));
            assertFalse(result.next());
            LdapDnValues members = assertInstanceOf(LdapDnValues.class,
                    rows(statement.executeQuery("SELECT member FROM groupOfNames")).get(0).get(0));
            // The toString of several DN values is a bracketed list of quoted DNs.
            assertEquals("[\"" + ALICE + "\",\"" + BOB + "\"]", members.toString());
        }
    }

    @Test
    void readsMultiValuedAndBinaryAttributes() throws SQLException {
        // binaryAttributes=carLicense makes the driver read carLicense as bytes.
        try (Connection connection = connect(url, "binaryAttributes=carLicense");
             Statement statement = connection.createStatement()) {
            List<Object> alice = rows(statement.executeQuery(
                    "SELECT mail, jpegPhoto, carLicense, title FROM inetOrgPerson WHERE uid = 'alice'")).get(0);
            // Several text values come back as one bracketed string of quoted values.
            assertEquals("[\"alice@example.com\",\"a.smith@example.com\"]", alice.get(0));
            // Binary values are rendered as "base64:" followed by the encoded bytes. jpegPhoto
            // comes out this way without being listed.
            assertEquals("base64:/9j/4AA=", alice.get(1));
            // The UTF-8 bytes of the text ABC-123 arrive base64-encoded, which shows that the
            // binaryAttributes setting took effect.
            assertEquals("base64:" + Base64.getEncoder().encodeToString("ABC-123".getBytes(StandardCharsets.UTF_8)), alice.get(2));
            assertEquals("Engineer", alice.get(3));
        }
    }

    @Test
    void matchesSupertypesAndOptions() throws SQLException {
        try (Connection connection = connect(url); Statement statement = connection.createStatement()) {
            // name is the supertype of cn, sn and title.
            assertEquals(List.of("[\"Bob Jones\",\"Jones\",\"Manager\"]"), column(statement.executeQuery(
                    "SELECT name FROM inetOrgPerson WHERE uid = 'bob'")));
            // Plain description returns every language variant, three values here, while each
            // ;lang option returns only its own value.
            List<Object> alice = rows(statement.executeQuery("SELECT description, \"description;lang-en-us\", "
                    + "\"description;lang-fr\" FROM inetOrgPerson WHERE uid = 'alice'")).get(0);
            assertEquals(3, alice.get(0).toString().split(",").length, alice.get(0).toString());
            assertEquals("colour", alice.get(1));
            assertEquals("couleur", alice.get(2));
            // A language range ending in '-' takes the tag and its subtags. This server does not
            // answer ranges itself, so the plain attribute is asked for beside it.
            assertEquals("colour", rows(statement.executeQuery("SELECT description, \"description;lang-en-\" "
                    + "FROM inetOrgPerson WHERE uid = 'alice'")).get(0).get(1));
        }
    }

    @Test
    void pagesOverMoreRowsThanPageSize() throws SQLException {
        // With pageSize=2, seven entries take four pages (2+2+2+1). With a fetch size of 3 they
        // take three pages (3+3+1), so the fetch size overrides pageSize.
        try (Connection connection = connect(url, "pageSize=2"); Statement statement = connection.createStatement()) {
            int before = PAGES.get();
            assertEquals(7, column(statement.executeQuery("SELECT uid FROM inetOrgPerson")).size());
            assertEquals(4, PAGES.get() - before);
            statement.setFetchSize(3);
            before = PAGES.get();
            assertEquals(7, column(statement.executeQuery("SELECT uid FROM inetOrgPerson")).size());
            assertEquals(3, PAGES.get() - before);
        }
    }

    @Test
    void limitsRowsAndBufferedBytes() throws SQLException {
        // maxRows=2 caps every statement on this connection.
        try (Connection connection = connect(url, "maxRows=2"); Statement statement = connection.createStatement()) {
            // A table query is cut short silently; a branch listing fails as a whole.
            assertEquals(2, column(statement.executeQuery("SELECT uid FROM inetOrgPerson")).size());
            LdapDirectoryStatement browser = statement.unwrap(LdapDirectoryStatement.class);
            // people has seven children, more than the cap of 2, so readChildren fails with 54000
            // instead of returning part of the list.
            assertEquals("54000", assertThrows(SQLException.class, () -> browser.readChildren(PEOPLE)).getSQLState());
            // The statement limit of 1 is below both the connection cap of 2 and LIMIT 5, and it
            // wins.
            statement.setMaxRows(1);
            assertEquals(1, column(statement.executeQuery("SELECT uid FROM inetOrgPerson LIMIT 5")).size());
        }
        // With only 400 buffered bytes allowed, SELECT * over every inetOrgPerson entry is
        // expected to fail with 54000.
        try (Connection connection = connect(url, "maxBufferBytes=400"); Statement statement = connection.createStatement()) {
            assertEquals("54000", assertThrows(SQLException.class,
                    () -> statement.executeQuery("SELECT * FROM inetOrgPerson")).getSQLState());
        }
    }

    @Test
    void timesOutAndCancels() throws Exception {
        String slow = "SELECT uid FROM inetOrgPerson WHERE title = 'slow'";
        try (Connection connection = connect(url); Statement statement = connection.createStatement()) {
            // A 1 s timeout against a 3 s stall must raise SQLTimeoutException with HYT00 in well
            // under 2.5 s. It must also leave the calling thread uninterrupted.
            statement.setQueryTimeout(1);
            long start = System.nanoTime();
            SQLException timeout = assertThrows(SQLException.class, () -> statement.executeQuery(slow));
            assertInstanceOf(SQLTimeoutException.class, timeout);
            assertEquals("HYT00", timeout.getSQLState());
            assertTrue(System.nanoTime() - start < 2_500_000_000L);
            assertFalse(Thread.currentThread().isInterrupted());

            // Zero turns the timeout off, so the next run waits on the stall until it is
            // cancelled.
            statement.setQueryTimeout(0);
            CompletableFuture<ResultSet> running = CompletableFuture.supplyAsync(() -> {
                try {
                    return statement.executeQuery(slow);
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            });
            // The one-second pause gives the asynchronous query time to start before the second
            // attempt.
            Thread.sleep(1_000);
            // One execution at a time per statement.
            assertEquals("HY010", assertThrows(SQLException.class, () -> statement.executeQuery(slow)).getSQLState());
            // cancel, called from this thread, ends the running query. Its HY008 SQLException
            // reaches here inside IllegalStateException inside ExecutionException, hence the two
            // getCause calls.
            statement.cancel();
            ExecutionException cancelled = assertThrows(ExecutionException.class, running::get);
            assertEquals("HY008", ((SQLException) cancelled.getCause().getCause()).getSQLState());
            // After the cancel, the same statement runs queries again.
            assertEquals(List.of("bob"), column(statement.executeQuery("SELECT uid FROM person WHERE uid = 'bob'")));
        }
    }

    @Test
    void browsesChildrenAndAttributes() throws SQLException {
        try (Connection connection = connect(url); Statement statement = connection.createStatement()) {
            LdapDirectoryStatement browser = statement.unwrap(LdapDirectoryStatement.class);
            // The base DN comes from the connection URL.
            assertEquals(BASE, browser.getBaseDn());
            assertTrue(browser.isMultiValuedAttribute("mail"));
            assertFalse(browser.isMultiValuedAttribute("dc"));
            ResultSet children = browser.readChildren(BASE);
            assertEquals(Types.VARCHAR, children.getMetaData().getColumnType(1));
            List<List<Object>> rows = rows(children);
            assertEquals(List.of("ou=groups," + BASE, PEOPLE), sorted(rows.stream().map(row -> (String) row.get(0)).toList()));
            assertTrue(rows.get(0).get(1).toString().contains("organizationalUnit"));
            assertEquals(7, rows(browser.readChildren(PEOPLE)).size());
            List<List<Object>> attributes = rows(browser.readAttributes(ALICE));
            // readAttributes gives one row per value, so alice's two mail values make two rows.
            assertEquals(2, attributes.stream().filter(row -> row.get(0).equals("mail")).count());
            assertInstanceOf(LdapDn.class, attributes.stream().filter(row -> row.get(0).equals("manager")).findFirst().orElseThrow().get(1));
            // Operational attributes such as entryUUID are included; the name is matched without
            // regard to case.
            assertTrue(attributes.stream().anyMatch(row -> row.get(0).toString().equalsIgnoreCase("entryUUID")));
            // A DN outside the base, a DN that does not parse, and null all give 22023.
            for (String outside : new String[]{"dc=other,dc=com", "not a dn", null}) {
                assertEquals("22023", assertThrows(SQLException.class, () -> browser.readChildren(outside)).getSQLState());
            }
            // dc=com is a parent of the base, so it counts as outside the base too.
            assertEquals("22023", assertThrows(SQLException.class, () -> browser.readAttributes("dc=com")).getSQLState());
        }
        // With an empty base DN the root lists the naming contexts.
        try (Connection root = connect(TestDirectory.url(server, ""))) {
            assertEquals(List.of(BASE), column(root.createStatement().unwrap(LdapDirectoryStatement.class).readChildren("")));
        }
    }

    @Test
    void isValidFollowsTheConnection() throws SQLException {
        Connection connection = connect(url);
        // A timeout of 0 means no limit and still reports valid; a negative timeout throws.
        assertTrue(connection.isValid(5));
        assertTrue(connection.isValid(0));
        assertThrows(SQLException.class, () -> connection.isValid(-1));
        Statement statement = connection.createStatement();
        // Closing the connection also closes the statements created on it.
        connection.close();
        assertFalse(connection.isValid(5));
        assertTrue(statement.isClosed());
    }

    @Test
    void refusesWritesAndTransactions() throws SQLException {
        try (Connection connection = connect(url); Statement statement = connection.createStatement()) {
            assertTrue(connection.isReadOnly());
            // Writes fail with 25006, and the connection cannot be switched out of read-only mode.
            assertEquals("25006", assertThrows(SQLException.class,
                    () -> statement.executeUpdate("DELETE FROM person")).getSQLState());
            assertEquals("25006", assertThrows(SQLException.class, () -> connection.setReadOnly(false)).getSQLState());
            // Turning auto-commit off, changing isolation, scrollable statements and generated
            // keys are all reported as unsupported features.
            assertThrows(SQLFeatureNotSupportedException.class, () -> connection.setAutoCommit(false));
            assertThrows(SQLFeatureNotSupportedException.class,
                    () -> connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE));
            assertThrows(SQLFeatureNotSupportedException.class,
                    () -> connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY));
            assertThrows(SQLFeatureNotSupportedException.class,
                    () -> statement.execute("SELECT cn FROM person", Statement.RETURN_GENERATED_KEYS));
            statement.close();
            // A closed statement gives HY010 and a closed connection gives 08003.
            assertEquals("HY010", assertThrows(SQLException.class,
                    () -> statement.executeQuery("SELECT cn FROM person")).getSQLState());
            connection.close();
            assertEquals("08003", assertThrows(SQLException.class, connection::createStatement).getSQLState());
        }
    }

    @Test
    void describesTablesAndColumns() throws SQLException {
        try (Connection connection = connect(url, "user=" + TestDirectory.ADMIN, "password=" + TestDirectory.PASSWORD)) {
            DatabaseMetaData metadata = connection.getMetaData();
            // The URL and the bound user come back exactly as given.
            assertEquals(url, metadata.getURL());
            assertEquals(TestDirectory.ADMIN, metadata.getUserName());
            assertEquals(LdapDriver.DRIVER_NAME, metadata.getDriverName());
            assertEquals("1.0", metadata.getDriverVersion());
            assertTrue(metadata.isReadOnly());
            assertFalse(metadata.supportsTransactions());
            // Only classes with entries under the base DN.
            List<List<Object>> tables = rows(metadata.getTables(null, null, "%", new String[]{"TABLE"}));
            // getTables is called a second time because rows consumes a result set.
            List<String> names = tableNames(metadata.getTables(null, null, "%", new String[]{"TABLE"}));
            assertTrue(names.containsAll(List.of("domain", "groupOfNames", "inetOrgPerson", "organizationalUnit", "person", "top")), names.toString());
            // organization exists in the schema but has no entry under the base, so the default
            // mode leaves it out.
            assertFalse(names.contains("organization"), names.toString());
            assertEquals("TABLE", tables.get(0).get(3));
            // REMARKS is null because the server schema was read, not the fallback.
            assertNull(tables.get(0).get(4));
            // Table patterns ignore case, so INET% finds inetOrgPerson.
            assertEquals(List.of("inetOrgPerson"), tableNames(metadata.getTables(null, null, "INET%", null)));
            // Any non-empty catalog yields no tables, and so does a type filter of VIEW alone.
            assertEquals(0, rows(metadata.getTables("somewhere", null, null, null)).size());
            assertEquals(0, rows(metadata.getTables(null, null, null, new String[]{"VIEW"})).size());

            List<List<Object>> columns = rows(metadata.getColumns(null, null, "inetOrgPerson", null));
            // Row 0 is dn: table, name, OTHER and LDAP_DN sit at indexes 2 to 5, NULLABLE at 10,
            // and ORDINAL_POSITION 1 at 16.
            assertEquals(List.of("inetOrgPerson", "dn", Types.OTHER, "LDAP_DN"), columns.get(0).subList(2, 6));
            assertEquals(DatabaseMetaData.columnNoNulls, columns.get(0).get(10));
            assertEquals(1, columns.get(0).get(16));
            List<Object> sn = columns.stream().filter(row -> row.get(3).equals("sn")).findFirst().orElseThrow();
            // sn is required for inetOrgPerson, so it reports columnNoNulls.
            assertEquals(DatabaseMetaData.columnNoNulls, sn.get(10));
            List<Object> manager = columns.stream().filter(row -> row.get(3).equals("manager")).findFirst().orElseThrow();
            assertEquals("LDAP_DN_VALUES", manager.get(5));
            assertEquals(DatabaseMetaData.columnNullable, manager.get(10));
            // '_' stands for exactly one character, so "mai_" matches mail and no longer name.
            ResultSet mail = metadata.getColumns(null, null, "inetOrgPerson", "mai_");
            assertTrue(mail.next());
            assertEquals("mail", mail.getString("COLUMN_NAME"));
            assertEquals(Types.VARCHAR, mail.getInt("DATA_TYPE"));
            assertEquals("YES", mail.getString("IS_NULLABLE"));
            assertFalse(mail.next());
        }
        // Common classes the schema knows, whether or not they have entries.
        try (Connection connection = connect(url, "showOnlyCommonObjectClasses=true")) {
            // domain has entries but is not a common class. user is a common class that this
            // server's schema lacks, so tables drops it.
            List<String> names = tableNames(connection.getMetaData().getTables(null, null, null, null));
            assertTrue(names.containsAll(List.of("organization", "groupOfUniqueNames", "inetOrgPerson")), names.toString());
            assertFalse(names.contains("domain") || names.contains("user"), names.toString());
        }
    }

    /**
     * Collects TABLE_NAME, index 2 of each getTables row.
     */
    private static List<String> tableNames(ResultSet tables) throws SQLException {
        return rows(tables).stream().map(row -> (String) row.get(2)).toList();
    }

    private static List<String> sorted(List<String> values) {
        return values.stream().sorted().toList();
    }
}
