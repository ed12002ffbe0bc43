/*
 * Stands in for the host tool that loads the velodb plug-in (plain part only), written from the plug-in's calls.
 */
package org.jkiss.dbeaver.model.exec.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class JDBCPreparedStatement implements JDBCStatement, AutoCloseable {
    private final PreparedStatement statement;

    public JDBCPreparedStatement(PreparedStatement statement) {
        this.statement = statement;
    }

    @Override
    public JDBCResultSet executeQuery() throws SQLException {
        return new JDBCResultSet(statement.executeQuery(), this);
    }

    @Override
    public void close() throws SQLException {
        statement.close();
    }
}
