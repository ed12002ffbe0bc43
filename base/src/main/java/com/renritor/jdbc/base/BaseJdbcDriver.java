package com.renritor.jdbc.base;

import com.renritor.jdbc.model.AbstractJdbcDriver;

/**
 * Driver base with fixed version numbers and an identifier naming the driver.
 */
public abstract class BaseJdbcDriver extends AbstractJdbcDriver {

    protected BaseJdbcDriver(String urlPrefix, int majorVersion, int minorVersion) {
        super(urlPrefix, majorVersion, minorVersion);
    }

    public String getDriverIdentifier() {
        return getClass().getSimpleName();
    }
}
