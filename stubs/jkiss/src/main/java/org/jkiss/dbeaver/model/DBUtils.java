/*
 * Stands in for the host tool that loads the velodb plug-in (plain part only), written from the plug-in's calls.
 */
package org.jkiss.dbeaver.model;

import java.sql.SQLException;

import org.jkiss.dbeaver.ext.generic.model.GenericDataSource;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

public final class DBUtils {

    private DBUtils() {
    }

    /**
     * A session for metadata reads over the connection of the object's data source.
     */
    public static JDBCSession openMetaSession(DBRProgressMonitor monitor, DBSObject object, String task) throws SQLException {
        return object.getDataSource().openSession(task);
    }

    /**
     * The quoted names joined with dots.
     */
    public static String getFullQualifiedName(GenericDataSource dataSource, DBPNamedObject... path) {
        StringBuilder name = new StringBuilder();
        for (DBPNamedObject object : path) {
            if (name.length() > 0) {
                name.append(".");
            }
            name.append(getQuotedIdentifier(dataSource, object.getName()));
        }
        return name.toString();
    }

    /**
     * Quotes with the driver's identifier quote string, doubling quotes inside the name; a driver
     * without one (a blank string) leaves the name as it is.
     */
    public static String getQuotedIdentifier(GenericDataSource dataSource, String name) {
        String quote = dataSource.getIdentifierQuoteString();
        if (quote == null || quote.isBlank()) {
            return name;
        }
        return quote + name.replace(quote, quote + quote) + quote;
    }
}
