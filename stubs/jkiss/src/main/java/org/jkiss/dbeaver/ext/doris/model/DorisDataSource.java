/*
 * Stands in for the host tool that loads the velodb plug-in (plain part only), written from the plug-in's calls.
 */
package org.jkiss.dbeaver.ext.doris.model;

import java.sql.Connection;
import java.sql.SQLException;

import org.jkiss.dbeaver.ext.generic.model.GenericDataSource;

public class DorisDataSource extends GenericDataSource {

    public DorisDataSource(Connection connection) throws SQLException {
        super(connection);
    }
}
