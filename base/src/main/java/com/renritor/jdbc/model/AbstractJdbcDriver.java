package com.renritor.jdbc.model;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Driver base: accepts the URLs that start with its prefix and hands them to connectImpl.
 * The version numbers are those passed to the constructor (0.0 when only the prefix is given).
 */
public abstract class AbstractJdbcDriver implements Driver {

    private final String urlPrefix;
    private final int majorVersion;
    private final int minorVersion;

    protected AbstractJdbcDriver(String urlPrefix) {
        this(urlPrefix, 0, 0);
    }

    protected AbstractJdbcDriver(String urlPrefix, int majorVersion, int minorVersion) {
        this.urlPrefix = urlPrefix;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    protected abstract Connection connectImpl(String url, Properties info) throws SQLException;

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // A foreign URL is not ours: DriverManager asks the next driver.
        if (!acceptsURL(url)) {
            return null;
        }
        return connectImpl(url, info == null ? new Properties() : info);
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        return url != null && url.startsWith(urlPrefix);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return majorVersion;
    }

    @Override
    public int getMinorVersion() {
        return minorVersion;
    }

    public int getMicroVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger(getClass().getPackageName());
    }
}
