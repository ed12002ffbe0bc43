/*
 * Stands in for the host tool that loads the velodb plug-in (plain part only), written from the plug-in's calls.
 */
package org.jkiss.dbeaver.model.exec.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A result set that knows the statement it came from; for metadata result sets (whose drivers
 * give no statement) that statement hands back this same result set.
 */
public class JDBCResultSet implements AutoCloseable {
    private final ResultSet resultSet;
    private final JDBCStatement sourceStatement;

    public JDBCResultSet(ResultSet resultSet, JDBCStatement sourceStatement) {
        this.resultSet = resultSet;
        this.sourceStatement = sourceStatement == null ? () -> this : sourceStatement;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public String getString(String columnLabel) throws SQLException {
        return resultSet.getString(columnLabel);
    }

    public boolean getBoolean(String columnLabel) throws SQLException {
        return resultSet.getBoolean(columnLabel);
    }

    public long getLong(String columnLabel) throws SQLException {
        return resultSet.getLong(columnLabel);
    }

    public JDBCStatement getSourceStatement() {
        return sourceStatement;
    }

    @Override
    public void close() throws SQLException {
        resultSet.close();
    }
}
