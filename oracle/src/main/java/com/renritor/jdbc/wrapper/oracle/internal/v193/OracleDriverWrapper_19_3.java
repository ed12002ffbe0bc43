/*
 * Implements the Oracle operations on top of the Oracle JDBC driver's own classes.
 * createDataSource configures a pool OracleDataSource, and openConnection casts the given
 * DataSource to the driver's datasource interface to reach its connection builder, which accepts a
 * GSS credential.
 */
package com.renritor.jdbc.wrapper.oracle.internal.v193;

import com.renritor.jdbc.wrapper.JDBCDriverWrapper;
import com.renritor.jdbc.wrapper.oracle.OracleDriverWrapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.jdbc.OracleDriver;
import oracle.jdbc.pool.OracleDataSource;

import org.ietf.jgss.GSSCredential;

public final class OracleDriverWrapper_19_3 implements OracleDriverWrapper {

    public void checkCompatibility() throws SQLException {
        // Checks the driver's reported version against 19.3, labelling the check with the Kerberos
        // feature that needs it.
        JDBCDriverWrapper.checkVersion("Oracle Kerberos GSS credentials", OracleDriver.getDriverVersion(), "19.3", null);
    }

    @Override
    public DataSource createDataSource(String url, Properties properties, int loginTimeoutSeconds) throws SQLException {
        OracleDataSource dataSource = new OracleDataSource();
        dataSource.setURL(url);
        dataSource.setConnectionProperties(properties);
        dataSource.setLoginTimeout(loginTimeoutSeconds);
        return dataSource;
    }

    @Override
    public Connection openConnection(DataSource dataSource, GSSCredential gssCredential) throws SQLException {
        // Any DataSource implementing the driver's oracle.jdbc.datasource interface qualifies, not
        // only those made by createDataSource; other implementations reach the exception below.
        if (dataSource instanceof oracle.jdbc.datasource.OracleDataSource oracleDataSource) {
            return oracleDataSource.createConnectionBuilder()
                .gssCredential(gssCredential)
                .build();
        }
        throw new SQLException("Data source does not belong to this Oracle driver");
    }
}
