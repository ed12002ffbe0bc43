/*
 * Stands in for the host tool that loads the velodb plug-in (plain part only), written from the plug-in's calls.
 */
package org.jkiss.dbeaver.ext.doris;

import java.sql.SQLException;

import org.jkiss.dbeaver.ext.doris.model.DorisDataSource;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;

public final class DorisUtils {

    private DorisUtils() {
    }

    /**
     * Makes catalogName the session's current catalog. On Doris this is a catalog switch statement,
     * which a MySQL-protocol server without catalogs rejects; here the session only records it.
     */
    public static void setCatalogContext(JDBCSession session, DorisDataSource dataSource, String catalogName) throws SQLException {
        session.setCatalogContext(catalogName);
    }
}
