/*
 * Tests the Oracle driver wrapper against the ojdbc10 jar, which is loaded through a separate
 * URLClassLoader. That loader is opened once before all tests and closed after them. The first
 * test checks that the wrapper builds the driver's own data source inside that loader with the
 * given login timeout. It also checks that opening a connection to a port with no listener fails
 * with the driver's network error. The second test checks that openConnection rejects a DataSource
 * the driver did not create, with a fixed message.
 */
package com.renritor.jdbc.wrapper.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.ietf.jgss.GSSCredential;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ojdbc10 is loaded in its own class loader, as the host that owns the driver would. No Oracle
 * server exists here: opening a connection is followed to the network error.
 */
class OracleDriverWrapperTest {

    private static URLClassLoader driverLoader;

    @BeforeAll
    static void openDriverLoader() throws Exception {
        // The driver.lib system property chooses the folder; without it the path is target/lib,
        // relative to the working directory.
        File jar = new File(System.getProperty("driver.lib", "target/lib"), "ojdbc10-19.3.0.0.jar");
        // With the platform loader as parent, JDK modules such as java.sql and the GSS API stay
        // visible to the driver, but the test's own class path does not.
        driverLoader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, ClassLoader.getPlatformClassLoader());
    }

    @AfterAll
    static void closeDriverLoader() throws Exception {
        // Closing the loader releases the open jar file once every test has run.
        driverLoader.close();
    }

    @Test
    void createsDataSourceAndOpensConnectionWithCredential() throws Exception {
        // Binding port 0 makes the operating system pick a free port. Closing the socket right
        // away leaves that port with nothing listening, so the connection attempt is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        OracleDriverWrapper wrapper = OracleDriverWrapper.load(driverLoader);
        DataSource dataSource = wrapper.createDataSource(
            "jdbc:oracle:thin:@//127.0.0.1:" + closedPort + "/ORCL", new Properties(), 3);
        // These three checks show that the wrapper instantiated the driver's OracleDataSource
        // through driverLoader and passed the timeout of 3 seconds into it.
        assertEquals("oracle.jdbc.pool.OracleDataSource", dataSource.getClass().getName());
        assertEquals(driverLoader, dataSource.getClass().getClassLoader());
        assertEquals(3, dataSource.getLoginTimeout());

        // A dynamic proxy stands in for a Kerberos credential; every call on it returns null.
        GSSCredential credential = (GSSCredential) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{GSSCredential.class}, (proxy, method, args) -> null);
        SQLException e = assertThrows(SQLException.class, () -> wrapper.openConnection(dataSource, credential));
        // The message is passed a second time so that a failed check prints what the driver
        // actually reported.
        assertTrue(e.getMessage().contains("Network Adapter"), e.getMessage());
    }

    @Test
    void refusesOtherDataSource() throws Exception {
        OracleDriverWrapper wrapper = OracleDriverWrapper.load(driverLoader);
        // A proxy DataSource created in the test's class loader is not one of the driver's
        // classes, so the wrapper must refuse it.
        DataSource other = (DataSource) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{DataSource.class}, (proxy, method, args) -> null);
        SQLException e = assertThrows(SQLException.class, () -> wrapper.openConnection(other, null));
        // The exact message is asserted, so changing the wrapper's wording breaks this test.
        assertEquals("Data source does not belong to this Oracle driver", e.getMessage());
    }
}
