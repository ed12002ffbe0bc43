/*
 * Stands in for the host tool that loads the velodb plug-in (plain part only), written from the plug-in's calls.
 */
package org.jkiss.dbeaver.model.exec.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Metadata calls whose result sets carry a source statement.
 */
public class JDBCDatabaseMetaData {
    private final DatabaseMetaData metaData;

    public JDBCDatabaseMetaData(DatabaseMetaData metaData) {
        this.metaData = metaData;
    }

    public JDBCResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        return new JDBCResultSet(metaData.getTables(catalog, schemaPattern, tableNamePattern, types), null);
    }

    public JDBCResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return new JDBCResultSet(metaData.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern), null);
    }

    public JDBCResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        return new JDBCResultSet(metaData.getPrimaryKeys(catalog, schema, table), null);
    }

    public JDBCResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        return new JDBCResultSet(metaData.getIndexInfo(catalog, schema, table, unique, approximate), null);
    }
}
