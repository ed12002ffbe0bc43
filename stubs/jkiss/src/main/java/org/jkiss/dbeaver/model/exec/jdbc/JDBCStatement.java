/*
 * Stands in for the host tool that loads the velodb plug-in (plain part only), written from the plug-in's calls.
 */
package org.jkiss.dbeaver.model.exec.jdbc;

import java.sql.SQLException;

/**
 * A statement the host executes to read rows.
 */
public interface JDBCStatement {
    JDBCResultSet executeQuery() throws SQLException;
}
