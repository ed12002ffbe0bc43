/*
 * Declares the Oracle-specific driver operations: building a DataSource from a URL, properties and
 * login timeout, then opening a connection from that DataSource with a GSS credential. Callers
 * obtain an implementation through load before using either method.
 */
package com.renritor.jdbc.wrapper.oracle;

import com.renritor.jdbc.wrapper.JDBCDriverWrapper;
import com.renritor.jdbc.wrapper.JDBCWrapperLoader;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.ietf.jgss.GSSCredential;

public interface OracleDriverWrapper extends JDBCDriverWrapper {

    /**
     * Passes the driver's class loader and the fully qualified name of the 19.3 implementation to
     * the shared loader.
     */
    static OracleDriverWrapper load(ClassLoader driverLoader) throws SQLException {
        return JDBCWrapperLoader.load(
            OracleDriverWrapper.class,
            driverLoader,
            OracleDriverWrapper.class,
            "com.renritor.jdbc.wrapper.oracle.internal.v193.OracleDriverWrapper_19_3"
        );
    }

    DataSource createDataSource(String url, Properties properties, int loginTimeoutSeconds) throws SQLException;

    Connection openConnection(DataSource dataSource, GSSCredential gssCredential) throws SQLException;
}
