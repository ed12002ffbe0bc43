/*
 * SQLException for ODBC errors whose message embeds the vendor code and SQLSTATE as
 * "[code][state]: reason", convertible to an equivalent SQLWarning.
 */
package com.renritor.jdbc.odbc;

import java.sql.SQLException;
import java.sql.SQLWarning;

public class OdbcException extends SQLException
{
    public OdbcException(String reason)
    {
        super(reason, null, 0);
    }

    public OdbcException(String reason, String state, int vendorCode)
    {
        super(String.format("[%d][%s]: %s", vendorCode, state, reason), state, vendorCode);
    }

    public SQLWarning toWarning()
    {
        return new SQLWarning(getMessage(), getSQLState(), getErrorCode());
    }
}
