/*
 * Checks VeloDBMetaModel, and the objects it creates, against a live database reached through URL.
 * createTables runs once to build the tables, a view and m_describe, and fills m_describe with the
 * answers that DescribingDataSource sessions return in place of each statement prepared through
 * them. Those sessions record each statement text with the session's catalog context. The tests
 * cover how databases, tables and views are created, how qualified names depend on the catalog,
 * that index and key loads switch catalog first, how keys-type rows map to table models and
 * features, when the model is not queried, and refresh. The connection, dataSource and m_describe
 * rows are shared by all tests.
 */
package com.renritor.db.velodb.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.ext.doris.model.DorisCatalog;
import org.jkiss.dbeaver.ext.doris.model.DorisDataSource;
import org.jkiss.dbeaver.ext.doris.model.DorisDatabase;
import org.jkiss.dbeaver.ext.generic.model.GenericCatalog;
import org.jkiss.dbeaver.ext.generic.model.GenericDataSource;
import org.jkiss.dbeaver.ext.generic.model.GenericSchema;
import org.jkiss.dbeaver.ext.generic.model.GenericStructContainer;
import org.jkiss.dbeaver.ext.generic.model.GenericTableBase;
import org.jkiss.dbeaver.ext.generic.model.GenericTableColumn;
import org.jkiss.dbeaver.ext.generic.model.GenericTableIndex;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCPreparedStatement;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.rdb.DBSIndexType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The model against MariaDB on 127.0.0.1 (system property velodb.url), the host's part done by
 * the org.jkiss.dbeaver stand-in. MariaDB has no Doris {@code DESCRIBE ... ALL}: the sessions of
 * {@link DescribingDataSource} answer it with the IndexName/IndexKeysType rows that table
 * m_describe holds for that statement text.
 */
class VeloDBModelTest {

    /**
     * fromTableList passes velodb as the schema argument of getTables, which lines up with the
     * useCatalogTerm=Schema option in this default; set velodb.url to use another server.
     */
    private static final String URL = System.getProperty("velodb.url",
        "jdbc:mariadb://127.0.0.1:3306/velodb?user=velodb&password=velodb&useCatalogTerm=Schema");
    /**
     * Feature list of a table whose model is unknown or not yet loaded; the assertions compare
     * whole arrays, so order counts.
     */
    private static final String[] UNKNOWN = {"data.count", "data.filter", "data.search"};

    /**
     * Opened once in createTables and closed in close; every test and every DescribingDataSource
     * shares it.
     */
    private static Connection connection;
    /**
     * Shared by most tests, so its described list only grows during a run; tests that need an
     * empty list build their own source.
     */
    private static DescribingDataSource dataSource;
    private final VeloDBMetaModel model = new VeloDBMetaModel();

    /**
     * The record's accessors implement the monitor's isForceCacheUsage and isCanceled, so a test
     * can turn either on.
     */
    record Monitor(boolean isForceCacheUsage, boolean isCanceled) implements DBRProgressMonitor {
    }

    /**
     * Neither forcing cache use nor cancelled, so loads may go to the database.
     */
    private static final Monitor MONITOR = new Monitor(false, false);

    static final class DescribingDataSource extends DorisDataSource {
        /**
         * Each prepared statement as "catalogContext: sql", e.g. "internal: DESCRIBE
         * `velodb`.`m_dup` ALL", in the order prepared.
         */
        final List<String> described = new ArrayList<>();

        DescribingDataSource(Connection connection) throws SQLException {
            super(connection);
        }

        @Override
        public JDBCSession openSession(String task) {
            return new JDBCSession(getConnection()) {
                @Override
                public JDBCPreparedStatement prepareStatement(String sql) throws SQLException {
                    // Recorded before the lookup, so the entry shows the catalog context in force
                    // when the statement was prepared.
                    described.add(getCatalogContext() + ": " + sql);
                    // The SQL itself is never run: it becomes the key of a lookup in m_describe,
                    // ordered by ord, and a text with no stored rows gives an empty result.
                    PreparedStatement statement = getConnection().prepareStatement(
                        "SELECT IndexName, IndexKeysType FROM m_describe WHERE statement = ? ORDER BY ord");
                    statement.setString(1, sql);
                    return new JDBCPreparedStatement(statement);
                }
            };
        }
    }

    @BeforeAll
    static void createTables() throws SQLException {
        connection = DriverManager.getConnection(URL);
        try (Statement st = connection.createStatement()) {
            // IF NOT EXISTS keeps tables from earlier runs; id as primary key, plus idx_customer,
            // give the PRIMARY and idx_customer indexes the index test expects.
            st.execute("CREATE TABLE IF NOT EXISTS m_orders(id INT PRIMARY KEY, customer VARCHAR(20), KEY idx_customer(customer))");
            st.execute("CREATE OR REPLACE VIEW m_orders_v AS SELECT id FROM m_orders");
            // One-column tables that only need to appear in the table list; their models come from
            // m_describe.
            for (String table : new String[]{"m_dup", "m_agg", "m_uniq", "m_odd", "m_rollup", "m_refresh"}) {
                st.execute("CREATE TABLE IF NOT EXISTS " + table + "(id INT)");
            }
            // CREATE OR REPLACE empties m_describe on each run, so the inserts below do not pile
            // up and the change made by refreshClearsTheTableModel does not carry into the next
            // run.
            st.execute("CREATE OR REPLACE TABLE m_describe(statement VARCHAR(200), ord INT, IndexName VARCHAR(64), IndexKeysType VARCHAR(32))");
        }
        // The row named after the table comes second, after a differently named AGG_KEYS row; the
        // test expects DUPLICATE, so the model must go by IndexName, not by the first row.
        describe("m_dup", "r_dup", "AGG_KEYS", "m_dup", "DUP_KEYS");
        describe("m_agg", "m_agg", "AGG_KEYS");
        describe("m_uniq", "m_uniq", "UNIQUE_KEYS");
        describe("m_odd", "m_odd", "unique_keys");
        describe("m_rollup", "r1", "DUP_KEYS");
        describe("m_orders", "m_orders", "UNIQUE_KEYS");
        describe("m_refresh", "m_refresh", "DUP_KEYS");
        dataSource = new DescribingDataSource(connection);
    }

    @AfterAll
    static void close() throws SQLException {
        connection.close();
    }

    /** Rows of DESCRIBE `velodb`.`table` ALL: pairs of IndexName, IndexKeysType in order. */
    private static void describe(String table, String... rows) throws SQLException {
        // rows must come in name, type pairs; ord is the pair's start index i, e.g. m_dup gets ord
        // 0 for r_dup and ord 2 for m_dup, which only fixes their order.
        try (PreparedStatement st = connection.prepareStatement("INSERT INTO m_describe VALUES (?, ?, ?, ?)")) {
            for (int i = 0; i < rows.length; i += 2) {
                // Must equal the text the model prepares, because DescribingDataSource looks rows
                // up by equality.
                st.setString(1, "DESCRIBE `velodb`.`" + table + "` ALL");
                st.setInt(2, i);
                st.setString(3, rows[i]);
                st.setString(4, rows[i + 1]);
                st.executeUpdate();
            }
        }
    }

    /**
     * The flag picks both the catalog's name, internal or hive, and whether it is the internal
     * catalog; the database is always velodb.
     */
    private DorisDatabase database(GenericDataSource source, boolean internalCatalog) throws Exception {
        DorisCatalog catalog = new DorisCatalog((DorisDataSource) source, internalCatalog ? "internal" : "hive", internalCatalog);
        return (DorisDatabase) model.createSchemaImpl(source, catalog, "velodb");
    }

    /** The table made from its row of the server's table list, as the host does. */
    private GenericTableBase fromTableList(GenericStructContainer db, String name) throws SQLException {
        // Fails the test if the server lists no such object; TABLE_TYPE decides table or view, and
        // the open row itself is passed to the model as well.
        try (JDBCSession session = db.getDataSource().openSession("tables");
             JDBCResultSet rs = session.getMetaData().getTables(null, "velodb", name, null)) {
            assertTrue(rs.next(), name);
            return model.createTableOrViewImpl(db, name, JDBCUtils.safeGetString(rs, "TABLE_TYPE"), rs);
        }
    }

    private VeloDBTable table(DorisDatabase db, String name) throws SQLException {
        return (VeloDBTable) fromTableList(db, name);
    }

    @Test
    void createsDatabaseAndCachesWithoutAttributesAndAssociations() throws Exception {
        DorisDatabase db = database(dataSource, true);
        assertInstanceOf(VeloDBDatabase.class, db);
        assertEquals("velodb", db.getName());
        assertEquals("internal", db.getCatalog().getName());
        // Asks for entities, attributes and associations, but expects only entities to be recorded
        // as cached.
        db.cacheStructure(MONITOR, DorisDatabase.STRUCT_ENTITIES | DorisDatabase.STRUCT_ATTRIBUTES | DorisDatabase.STRUCT_ASSOCIATIONS);
        assertEquals(DorisDatabase.STRUCT_ENTITIES, db.getCachedScope());
    }

    @Test
    void createsTablesAndViewsByType() throws Exception {
        DorisDatabase db = database(dataSource, true);
        assertInstanceOf(VeloDBTable.class, fromTableList(db, "m_orders"));
        assertInstanceOf(VeloDBView.class, fromTableList(db, "m_orders_v"));
        // Expected: no name gives null, "system view" a view, and "BASE TABLE" or a null type a
        // table.
        assertNull(model.createTableOrViewImpl(db, null, "TABLE", null));
        assertInstanceOf(VeloDBView.class, model.createTableOrViewImpl(db, "v", "system view", null));
        assertInstanceOf(VeloDBTable.class, model.createTableOrViewImpl(db, "t", "BASE TABLE", null));
        assertInstanceOf(VeloDBTable.class, model.createTableOrViewImpl(db, "t", null, null));
    }

    @Test
    void qualifiedNamesLeaveOutOnlyTheInternalCatalog() throws Exception {
        assertEquals("`velodb`.`m_orders`", table(database(dataSource, true), "m_orders").getFullyQualifiedName(DBPEvaluationContext.DDL));
        assertEquals("`hive`.`velodb`.`m_orders`", table(database(dataSource, false), "m_orders").getFullyQualifiedName(DBPEvaluationContext.DDL));
        assertEquals("`hive`.`velodb`.`m_orders_v`", fromTableList(database(dataSource, false), "m_orders_v").getFullyQualifiedName(DBPEvaluationContext.DDL));
        // A plain GenericSchema in a catalog also named internal keeps the catalog, so leaving it
        // out depends on the database's internal flag, not on the name.
        GenericSchema plain = new GenericSchema(dataSource, new GenericCatalog(dataSource, "internal"), "velodb");
        assertEquals("`internal`.`velodb`.`t`", model.createTableOrViewImpl(plain, "t", "TABLE", null).getFullyQualifiedName(DBPEvaluationContext.DDL));
        assertEquals("`t`", model.createTableOrViewImpl(noSchema(null), "t", "TABLE", null).getFullyQualifiedName(DBPEvaluationContext.DDL));
    }

    /** A container named velodb that is no schema. */
    private static GenericStructContainer noSchema(GenericCatalog catalog) {
        return new GenericStructContainer() {
            public String getName() { return "velodb"; }
            public GenericDataSource getDataSource() { return dataSource; }
            public GenericCatalog getCatalog() { return catalog; }
            public GenericSchema getSchema() { return null; }
        };
    }

    @Test
    void loadStatementsSwitchCatalogFirstAndIndexesAreVeloDBIndexes() throws Exception {
        DorisDatabase db = database(dataSource, true);
        VeloDBTable orders = table(db, "m_orders");
        try (JDBCSession session = dataSource.openSession("indexes")) {
            List<String> names = new ArrayList<>();
            try (JDBCResultSet rs = model.prepareIndexesLoadStatement(session, db, orders).executeQuery()) {
                // Checked while the result set is open: the session's catalog context is already
                // internal.
                assertEquals("internal", session.getCatalogContext());
                while (rs.next()) {
                    // Non-unique unless named PRIMARY; the other arguments are fixed, because only
                    // the class, table and name are checked.
                    GenericTableIndex index = model.createIndexImpl(orders, !"PRIMARY".equals(rs.getString("INDEX_NAME")),
                        null, 0, rs.getString("INDEX_NAME"), DBSIndexType.OTHER, true);
                    assertInstanceOf(VeloDBIndex.class, index);
                    assertEquals(orders, index.getTable());
                    names.add(index.getName());
                }
            }
            assertEquals(List.of("PRIMARY", "idx_customer"), names);
        }
        try (JDBCSession session = dataSource.openSession("keys");
             JDBCResultSet rs = model.prepareUniqueConstraintsLoadStatement(session, db, orders).executeQuery()) {
            assertEquals("internal", session.getCatalogContext());
            assertTrue(rs.next());
            assertEquals("m_orders", rs.getString("TABLE_NAME"));
            assertEquals("id", rs.getString("COLUMN_NAME"));
        }
        // No catalog: no switch; no schema: the owner's own name is the database.
        try (JDBCSession session = dataSource.openSession("keys");
             JDBCResultSet rs = model.prepareUniqueConstraintsLoadStatement(session, noSchema(null), orders).executeQuery()) {
            assertNull(session.getCatalogContext());
            assertTrue(rs.next());
            assertEquals("id", rs.getString("COLUMN_NAME"));
        }
    }

    @Test
    void tableModelFromKeysTypeAndItsFeatures() throws Exception {
        DorisDatabase db = database(dataSource, true);
        VeloDBTable dup = table(db, "m_dup");
        // Before the model is read, the features are UNKNOWN's list; DUPLICATE adds data.insert,
        // and UNIQUE, further down, also adds data.update and data.delete.
        assertArrayEquals(UNKNOWN, dup.getSupportedFeatures());
        assertEquals(VeloDBTableModel.DUPLICATE, dup.getTableModel(MONITOR));
        assertArrayEquals(new String[]{"data.count", "data.filter", "data.search", "data.insert"}, dup.getSupportedFeatures());
        assertEquals(VeloDBTableModel.AGGREGATE, table(db, "m_agg").getTableModel(MONITOR));
        VeloDBTable uniq = table(db, "m_uniq");
        assertEquals(VeloDBTableModel.UNIQUE, uniq.getTableModel(MONITOR));
        assertArrayEquals(new String[]{"data.count", "data.filter", "data.search", "data.insert", "data.update", "data.delete"},
            uniq.getSupportedFeatures());
        // m_odd and m_rollup both stay UNKNOWN: one has a lower-case keys type, the other no row
        // named after the table.
        assertEquals(VeloDBTableModel.UNKNOWN, table(db, "m_odd").getTableModel(MONITOR));
        assertEquals(VeloDBTableModel.UNKNOWN, table(db, "m_rollup").getTableModel(MONITOR));
        // The DESCRIBE was prepared while the catalog context was internal.
        assertTrue(dataSource.described.contains("internal: DESCRIBE `velodb`.`m_dup` ALL"), dataSource.described.toString());
    }

    @Test
    void tableModelIsNotQueriedWhenItMayNotBe() throws Exception {
        DescribingDataSource source = new DescribingDataSource(connection);
        VeloDBTable table = table(database(source, true), "m_dup");
        // Forced cache use, cancellation, a non-internal catalog and a table built without a
        // table-list row each give UNKNOWN, and the empty described list shows that none of them
        // prepared a statement.
        assertEquals(VeloDBTableModel.UNKNOWN, table.getTableModel(new Monitor(true, false)));
        assertEquals(VeloDBTableModel.UNKNOWN, table.getTableModel(new Monitor(false, true)));
        assertEquals(VeloDBTableModel.UNKNOWN, table(database(source, false), "m_dup").getTableModel(MONITOR));
        VeloDBTable unsaved = (VeloDBTable) model.createTableOrViewImpl(database(source, true), "m_dup", "TABLE", null);
        assertEquals(VeloDBTableModel.UNKNOWN, unsaved.getTableModel(MONITOR));
        assertEquals(List.of(), source.described);
        // Skipped loads leave the model unloaded, so a later call still reads it.
        assertEquals(VeloDBTableModel.DUPLICATE, table.getTableModel(MONITOR));
    }

    @Test
    void tableModelStaysUnknownWhenTheServerRejectsDescribe() throws Exception {
        // The plain stand-in sends DESCRIBE ... ALL to MariaDB, which answers with a syntax error.
        VeloDBTable table = table(database(new DorisDataSource(connection), true), "m_uniq");
        // The expected result is UNKNOWN with no exception, and the features stay at UNKNOWN's
        // list.
        assertEquals(VeloDBTableModel.UNKNOWN, table.getTableModel(MONITOR));
        assertArrayEquals(UNKNOWN, table.getSupportedFeatures());
    }

    @Test
    void attributesLoadTheTableModelFirst() throws Exception {
        VeloDBTable orders = table(database(dataSource, true), "m_orders");
        List<String> columns = new ArrayList<>();
        for (GenericTableColumn column : orders.getAttributes(MONITOR)) {
            columns.add(column.getName());
        }
        assertEquals(List.of("id", "customer"), columns);
        // Six features, the UNIQUE list, show that the attribute load read the model from
        // m_orders's UNIQUE_KEYS row.
        assertEquals(6, orders.getSupportedFeatures().length);

        // A fresh table shows that a single getAttribute call loads the model too.
        VeloDBTable again = table(database(dataSource, true), "m_orders");
        assertEquals("customer", again.getAttribute(MONITOR, "customer").getName());
        assertEquals(6, again.getSupportedFeatures().length);
    }

    @Test
    void refreshClearsTheTableModel() throws Exception {
        VeloDBTable table = table(database(dataSource, true), "m_refresh");
        assertEquals(VeloDBTableModel.DUPLICATE, table.getTableModel(MONITOR));
        try (Statement st = connection.createStatement()) {
            // Changes the server's answer for m_refresh only; the next call still gives DUPLICATE,
            // which shows the model is cached.
            st.executeUpdate("UPDATE m_describe SET IndexKeysType = 'AGG_KEYS' WHERE IndexName = 'm_refresh'");
        }
        assertEquals(VeloDBTableModel.DUPLICATE, table.getTableModel(MONITOR));
        table.refreshObject(MONITOR);
        // After refresh the features fall back to UNKNOWN's list until the model is read again,
        // which now gives AGGREGATE.
        assertArrayEquals(UNKNOWN, table.getSupportedFeatures());
        assertEquals(VeloDBTableModel.AGGREGATE, table.getTableModel(MONITOR));
    }
}
