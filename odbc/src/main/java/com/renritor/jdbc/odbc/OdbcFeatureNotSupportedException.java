/*
 * SQLFeatureNotSupportedException for unsupported ODBC features, with the message formatted as
 * "[code][state]: reason" when a state and vendor code are given.
 */
package com.renritor.jdbc.odbc;

import java.sql.SQLFeatureNotSupportedException;

public class OdbcFeatureNotSupportedException extends SQLFeatureNotSupportedException
{
    public OdbcFeatureNotSupportedException(String reason)
    {
        super(reason, null, 0);
    }

    public OdbcFeatureNotSupportedException(String reason, String state, int vendorCode)
    {
        super(String.format("[%d][%s]: %s", vendorCode, state, reason), state, vendorCode);
    }
}
