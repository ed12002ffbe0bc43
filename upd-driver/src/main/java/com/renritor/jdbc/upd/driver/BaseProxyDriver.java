/*
 * Abstract JDBC driver base that leaves opening connections, the driver name and the version
 * numbers to subclasses. It reports itself as JDBC compliant, offers no connection properties, and
 * holds one shared logger that connection code also writes to.
 */
package com.renritor.jdbc.upd.driver;

import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class BaseProxyDriver implements Driver {

    protected static final Logger parentLogger = Logger.getLogger("com.renritor.jdbc.upd.driver.driver"); //$NON-NLS-1$

    @Override
    public abstract RPConnection connect(String url, Properties info) throws SQLException;

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
    {
        List<DriverPropertyInfo> allProps = new ArrayList<>();
        // Always returns an empty array, so tools are offered no configurable properties for any
        // URL.
        return allProps.toArray(new DriverPropertyInfo[0]);
    }

    @Override
    public boolean jdbcCompliant() {
        return true;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return parentLogger;
    }

    public abstract String getDriverName();

    public String getFullVersion() {
        // Built from the subclass's version methods: with major 2 and minor 1 this gives "2.1
        // (UPD)".
        return getMajorVersion() + "." + getMinorVersion() + " (UPD)";
    }


}
