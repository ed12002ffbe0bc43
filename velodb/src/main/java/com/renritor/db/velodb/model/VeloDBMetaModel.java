/*
 * Metadata hooks that plug VeloDB objects into the Doris and generic model. Schemas become
 * VeloDBDatabase, indexes become VeloDBIndex, and table rows become VeloDBTable or VeloDBView
 * depending on their type. Before the index and primary-key metadata queries run,
 * setCatalogContext switches the session to the owner's catalog, so the JDBC metadata call that
 * follows resolves names inside that catalog.
 */
package com.renritor.db.velodb.model;

import java.sql.SQLException;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.doris.DorisUtils;
import org.jkiss.dbeaver.ext.doris.model.DorisCatalog;
import org.jkiss.dbeaver.ext.doris.model.DorisDataSource;
import org.jkiss.dbeaver.ext.doris.model.DorisMetaModel;
import org.jkiss.dbeaver.ext.generic.model.GenericCatalog;
import org.jkiss.dbeaver.ext.generic.model.GenericDataSource;
import org.jkiss.dbeaver.ext.generic.model.GenericSchema;
import org.jkiss.dbeaver.ext.generic.model.GenericStructContainer;
import org.jkiss.dbeaver.ext.generic.model.GenericTableBase;
import org.jkiss.dbeaver.ext.generic.model.GenericTableIndex;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCStatement;
import org.jkiss.dbeaver.model.struct.rdb.DBSIndexType;

public class VeloDBMetaModel extends DorisMetaModel {

    @Override
    public GenericSchema createSchemaImpl(GenericDataSource dataSource, GenericCatalog catalog, String schemaName) throws DBException {
        // The casts assume the data source and catalog are Doris types; any other subtype fails
        // with ClassCastException.
        return new VeloDBDatabase((DorisDataSource) dataSource, (DorisCatalog) catalog, schemaName);
    }

    @Override
    public JDBCStatement prepareIndexesLoadStatement(
        JDBCSession session,
        GenericStructContainer owner,
        GenericTableBase forParent) throws SQLException {
        // The catalog context is set before delegating, so the parent's index query runs in the
        // owner's catalog.
        setCatalogContext(session, owner);
        return super.prepareIndexesLoadStatement(session, owner, forParent);
    }

    @Override
    public GenericTableIndex createIndexImpl(
        GenericTableBase table,
        boolean nonUnique,
        String qualifier,
        long cardinality,
        String indexName,
        DBSIndexType type,
        boolean persisted) {
        return new VeloDBIndex(table, nonUnique, qualifier, cardinality, indexName, type, persisted);
    }

    @Override
    public JDBCStatement prepareUniqueConstraintsLoadStatement(
        JDBCSession session,
        GenericStructContainer owner,
        GenericTableBase forParent) throws SQLException {
        setCatalogContext(session, owner);
        GenericSchema schema = owner.getSchema();
        // When the owner has a schema, the schema's name is the database name; otherwise the owner
        // itself acts as the database and its own name is used.
        final String databaseName = schema == null ? owner.getName() : schema.getName();
        // Primary keys stand in for unique constraints. The catalog argument is null, and the
        // table pattern is the parent's name or, when loading for every table, the all-objects
        // pattern; the statement behind the result set is returned.
        return session.getMetaData().getPrimaryKeys(
            null,
            databaseName,
            forParent == null ? owner.getDataSource().getAllObjectsPattern() : forParent.getName()
        ).getSourceStatement();
    }

    /**
     * Does nothing for owners without a catalog, leaving the session's current catalog in place;
     * otherwise it casts the data source to DorisDataSource.
     */
    private static void setCatalogContext(JDBCSession session, GenericStructContainer owner) throws SQLException {
        final GenericCatalog catalog = owner.getCatalog();
        if (catalog != null) {
            DorisUtils.setCatalogContext(session, (DorisDataSource) owner.getDataSource(), catalog.getName());
        }
    }

    @Override
    public GenericTableBase createTableOrViewImpl(
        GenericStructContainer container,
        String tableName,
        String tableType,
        JDBCResultSet dbResult) {
        // A row without a name produces no object.
        if (tableName == null) {
            return null;
        }
        // Any type containing VIEW in any letter case, such as "system view", yields a view; every
        // other type, including null, becomes a table.
        if (tableType != null && tableType.toUpperCase().contains("VIEW")) {
            return new VeloDBView(container, tableName, tableType, dbResult);
        }
        return new VeloDBTable(container, tableName, tableType, dbResult);
    }
}
