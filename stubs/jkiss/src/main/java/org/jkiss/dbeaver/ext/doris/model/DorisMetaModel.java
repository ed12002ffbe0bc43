/*
 * Stands in for the host tool that loads the velodb plug-in (plain part only), written from the plug-in's calls.
 */
package org.jkiss.dbeaver.ext.doris.model;

import java.sql.SQLException;

import org.jkiss.dbeaver.DBException;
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

/**
 * The host's model for Doris servers: makes the model objects and the statements that load
 * indexes and keys, as plain JDBC metadata calls.
 */
public class DorisMetaModel {

    public GenericSchema createSchemaImpl(GenericDataSource dataSource, GenericCatalog catalog, String schemaName) throws DBException {
        return new DorisDatabase((DorisDataSource) dataSource, (DorisCatalog) catalog, schemaName);
    }

    public JDBCStatement prepareIndexesLoadStatement(JDBCSession session, GenericStructContainer owner, GenericTableBase forParent) throws SQLException {
        return session.getMetaData().getIndexInfo(null, databaseName(owner), tableName(owner, forParent), false, true)
            .getSourceStatement();
    }

    public GenericTableIndex createIndexImpl(GenericTableBase table, boolean nonUnique, String qualifier, long cardinality,
                                             String indexName, DBSIndexType type, boolean persisted) {
        return new GenericTableIndex(table, nonUnique, qualifier, cardinality, indexName, type, persisted);
    }

    public JDBCStatement prepareUniqueConstraintsLoadStatement(JDBCSession session, GenericStructContainer owner, GenericTableBase forParent) throws SQLException {
        return session.getMetaData().getPrimaryKeys(null, databaseName(owner), tableName(owner, forParent))
            .getSourceStatement();
    }

    public GenericTableBase createTableOrViewImpl(GenericStructContainer container, String tableName, String tableType, JDBCResultSet dbResult) {
        if (tableType != null && tableType.contains("VIEW")) {
            return new DorisView(container, tableName, tableType, dbResult);
        }
        return new DorisTable(container, tableName, tableType, dbResult);
    }

    private static String databaseName(GenericStructContainer owner) {
        return owner.getSchema() == null ? owner.getName() : owner.getSchema().getName();
    }

    private static String tableName(GenericStructContainer owner, GenericTableBase forParent) {
        return forParent == null ? owner.getDataSource().getAllObjectsPattern() : forParent.getName();
    }
}
