package com.renritor.jdbc.example;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.ietf.jgss.GSSCredential;

import com.renritor.jdbc.wrapper.alloydb.AlloyDBDriverWrapper;
import com.renritor.jdbc.wrapper.h2.H2DriverWrapper;
import com.renritor.jdbc.wrapper.oracle.OracleDriverWrapper;

/**
 * The part of a host that owns each driver's class loader:
 * {@code WrapperExample [h2-lib-dir alloydb-lib-dir oracle-lib-dir]}.
 * Each library (the jars its module's build copies to target/lib) gets its own URLClassLoader,
 * and the wrapper for it is loaded through that loader. No AlloyDB or Oracle server is reached:
 * the AlloyDB connector is only registered, and the Oracle connection fails on a closed port.
 */
public final class WrapperExample {

    private WrapperExample() {
    }

    public static void main(String[] args) throws Exception {
        String h2 = args.length > 0 ? args[0] : "h2/target/lib";
        String alloyDb = args.length > 1 ? args[1] : "alloydb/target/lib";
        String oracle = args.length > 2 ? args[2] : "oracle/target/lib";

        try (URLClassLoader loader = driverLoader(h2)) {
            ResultSet rs = H2DriverWrapper.load(loader).createResultSet(
                List.of(new H2DriverWrapper.Column("ID", Types.INTEGER, 10, 0),
                        new H2DriverWrapper.Column("NAME", Types.VARCHAR, 20, 0)),
                List.of(new Object[]{1, "one"}, new Object[]{2, "two"}));
            System.out.println("H2: " + rs.getClass().getName());
            while (rs.next()) {
                System.out.println("  " + rs.getInt("ID") + " | " + rs.getString("NAME"));
            }
        }

        {
            // Not closed: the connector's threads keep using this loader, as a host's driver loader stays open.
            URLClassLoader loader = driverLoader(alloyDb);
            // GoogleCredentials.create(new AccessToken(...)), made from the connector's loader
            Class<?> tokenClass = Class.forName("com.google.auth.oauth2.AccessToken", true, loader);
            Object credentials = Class.forName("com.google.auth.oauth2.GoogleCredentials", true, loader)
                .getMethod("create", tokenClass)
                .invoke(null, tokenClass.getConstructor(String.class, Date.class).newInstance("example-token", null));
            AlloyDBDriverWrapper.load(loader).register("example", credentials);
            System.out.println("AlloyDB: named connector 'example' registered; a PostgreSQL URL uses it with"
                + " socketFactory=com.google.cloud.alloydb.SocketFactory&alloydbNamedConnector=example");
        }

        try (URLClassLoader loader = driverLoader(oracle)) {
            int closedPort;
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            OracleDriverWrapper wrapper = OracleDriverWrapper.load(loader);
            DataSource dataSource = wrapper.createDataSource(
                "jdbc:oracle:thin:@//127.0.0.1:" + closedPort + "/ORCL", new Properties(), 3);
            System.out.println("Oracle: " + dataSource.getClass().getName() + ", login timeout " + dataSource.getLoginTimeout());
            // Any GSSCredential: the connection fails before the server would ask for it.
            GSSCredential credential = (GSSCredential) Proxy.newProxyInstance(
                WrapperExample.class.getClassLoader(), new Class<?>[]{GSSCredential.class}, (proxy, method, a) -> null);
            try {
                wrapper.openConnection(dataSource, credential).close();
            } catch (SQLException e) {
                System.out.println("  openConnection: " + e.getMessage());
            }
        }
    }

    private static URLClassLoader driverLoader(String directory) throws Exception {
        List<URL> jars = new ArrayList<>();
        File[] files = new File(directory).listFiles((dir, name) -> name.endsWith(".jar"));
        if (files == null) {
            throw new IllegalArgumentException(directory + " is not a folder (build the wrapper modules first)");
        }
        for (File jar : files) {
            jars.add(jar.toURI().toURL());
        }
        return new URLClassLoader(jars.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
    }
}
