/*
 * Stands in for the host tool that loads the velodb plug-in (plain part only), written from the plug-in's calls.
 */
package org.jkiss.dbeaver.model.exec.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A session over the data source's connection; closing it leaves the connection open.
 */
public class JDBCSession implements AutoCloseable {
    private final Connection connection;
    private String catalogContext;

    public JDBCSession(Connection connection) {
        this.connection = connection;
    }

    public JDBCDatabaseMetaData getMetaData() throws SQLException {
        return new JDBCDatabaseMetaData(connection.getMetaData());
    }

    public JDBCPreparedStatement prepareStatement(String sql) throws SQLException {
        return new JDBCPreparedStatement(connection.prepareStatement(sql));
    }

    /**
     * The catalog the session was last switched to (DorisUtils.setCatalogContext), or null.
     */
    public String getCatalogContext() {
        return catalogContext;
    }

    public void setCatalogContext(String catalogContext) {
        this.catalogContext = catalogContext;
    }

    @Override
    public void close() throws SQLException {
    }
}
