/*
 * Stands in for the host tool that loads the velodb plug-in (plain part only), written from the plug-in's calls.
 */
package org.jkiss.dbeaver.ext.generic.model;

import java.sql.Connection;
import java.sql.SQLException;

import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;

/**
 * Holds the open connection to the server and the driver's identifier quote string.
 */
public class GenericDataSource {
    private final Connection connection;
    private final String identifierQuoteString;

    public GenericDataSource(Connection connection) throws SQLException {
        this.connection = connection;
        this.identifierQuoteString = connection.getMetaData().getIdentifierQuoteString();
    }

    public Connection getConnection() {
        return connection;
    }

    public String getIdentifierQuoteString() {
        return identifierQuoteString;
    }

    /**
     * Name pattern matching every object in metadata calls.
     */
    public String getAllObjectsPattern() {
        return "%";
    }

    public JDBCSession openSession(String task) throws SQLException {
        return new JDBCSession(connection);
    }
}
