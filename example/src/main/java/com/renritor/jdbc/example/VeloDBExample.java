/*
 * Exercises the VeloDB metadata model against a MySQL-protocol server given by a JDBC URL, for one
 * database name. One data source is built on the connection, and the same database name is
 * resolved under an internal and an external Doris catalog. For each table or view the server
 * lists, the model creates the object from the metadata row. The model's own prepared statements
 * then load the primary-key columns and indexes, and the object's attributes are printed. Indexes
 * are deduplicated by name, so each one is built once. The progress monitor is never cancelled and
 * does not force cache use.
 */
package com.renritor.jdbc.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jkiss.dbeaver.ext.doris.model.DorisCatalog;
import org.jkiss.dbeaver.ext.doris.model.DorisDataSource;
import org.jkiss.dbeaver.ext.generic.model.GenericSchema;
import org.jkiss.dbeaver.ext.generic.model.GenericTableBase;
import org.jkiss.dbeaver.ext.generic.model.GenericTableColumn;
import org.jkiss.dbeaver.ext.generic.model.GenericTableIndex;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.rdb.DBSIndexType;

import com.renritor.db.velodb.model.VeloDBMetaModel;
import com.renritor.db.velodb.model.VeloDBTable;

/**
 * The host's part for the VeloDB plug-in, through the org.jkiss.dbeaver stand-in:
 * {@code VeloDBExample <jdbc-url> <database>} against a MySQL-protocol server. For an internal
 * and an external Doris catalog it makes the database and the tables and views of its table list,
 * and prints each one's class, qualified name, features, table model, primary key, indexes and columns.
 */
public final class VeloDBExample {

    private VeloDBExample() {
    }

    /**
     * The record's two components produce the isForceCacheUsage() and isCanceled() accessors that
     * the monitor interface asks for.
     */
    record Monitor(boolean isForceCacheUsage, boolean isCanceled) implements DBRProgressMonitor {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: VeloDBExample <jdbc-url> <database>");
            System.exit(2);
        }
        DBRProgressMonitor monitor = new Monitor(false, false);
        VeloDBMetaModel model = new VeloDBMetaModel();
        try (Connection connection = DriverManager.getConnection(args[0])) {
            DorisDataSource dataSource = new DorisDataSource(connection);
            // Both catalogs share one data source and connection, so they differ only in name and
            // in the internal flag passed to the model.
            for (DorisCatalog catalog : List.of(new DorisCatalog(dataSource, "internal", true), new DorisCatalog(dataSource, "external", false))) {
                GenericSchema database = model.createSchemaImpl(dataSource, catalog, args[1]);
                System.out.println("Catalog " + catalog.getName() + (catalog.isInternal() ? " (internal)" : "")
                    + ": " + database.getClass().getSimpleName() + " " + database.getName());
                try (JDBCSession session = dataSource.openSession("VeloDB example");
                     JDBCResultSet tables = session.getMetaData().getTables(null, args[1], dataSource.getAllObjectsPattern(), null)) {
                    while (tables.next()) {
                        // The table name and type of the current row pick the kind of object the
                        // model creates, and the row itself is passed along as well.
                        GenericTableBase table = model.createTableOrViewImpl(database,
                            JDBCUtils.safeGetString(tables, "TABLE_NAME"), JDBCUtils.safeGetString(tables, "TABLE_TYPE"), tables);
                        System.out.println("  " + table.getClass().getSimpleName() + " " + table.getFullyQualifiedName(DBPEvaluationContext.DDL));
                        // Only VeloDBTable objects report a table model, so other tables and views
                        // skip this line.
                        if (table instanceof VeloDBTable veloDBTable) {
                            System.out.println("    table model: " + veloDBTable.getTableModel(monitor));
                        }
                        System.out.println("    features: " + Arrays.toString(table.getSupportedFeatures()));
                        List<String> keys = new ArrayList<>();
                        // The primary-key columns are collected in the order the model's statement
                        // returns them.
                        try (JDBCResultSet rs = model.prepareUniqueConstraintsLoadStatement(session, database, table).executeQuery()) {
                            while (rs.next()) {
                                keys.add(JDBCUtils.safeGetString(rs, "COLUMN_NAME"));
                            }
                        }
                        // The catalog context is printed after the key query has run, so it shows
                        // the session state at that point.
                        System.out.println("    primary key: " + keys + " (catalog context " + session.getCatalogContext() + ")");
                        Set<String> indexNames = new HashSet<>();
                        try (JDBCResultSet rs = model.prepareIndexesLoadStatement(session, database, table).executeQuery()) {
                            while (rs.next()) {
                                String indexName = JDBCUtils.safeGetString(rs, "INDEX_NAME");
                                // The index query can return several rows for one index name.
                                // add() returns false for a name already seen, so each index is
                                // created from its first row only.
                                if (indexNames.add(indexName)) {
                                    GenericTableIndex index = model.createIndexImpl(table, rs.getBoolean("NON_UNIQUE"),
                                        JDBCUtils.safeGetString(rs, "INDEX_QUALIFIER"), rs.getLong("CARDINALITY"), indexName, DBSIndexType.OTHER, true);
                                    System.out.println("    index " + index.getClass().getSimpleName() + " " + index.getName()
                                        + (index.isUnique() ? " (unique)" : " (non-unique)"));
                                }
                            }
                        }
                        for (GenericTableColumn column : table.getAttributes(monitor)) {
                            System.out.println("    column " + column.getName() + " " + column.getTypeName());
                        }
                    }
                }
            }
        }
    }
}
