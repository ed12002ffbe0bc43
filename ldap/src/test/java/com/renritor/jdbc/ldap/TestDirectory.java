/*
 * Test helpers that start an in-memory LDAP server, build a driver URL for it, open connections
 * through DriverManager and read results into lists. The server listens on an ephemeral port, so
 * url must be called on a server that start has already returned, because only then does
 * getListenPort report the chosen port. rows closes the result it reads, and column builds on
 * rows.
 */
package com.renritor.jdbc.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Starts the real UnboundID in-memory directory server on 127.0.0.1, port 0, seeded from an LDIF
 * on the test class path, and connects to it through DriverManager.
 */
final class TestDirectory {
    static final String ADMIN = "cn=admin";
    static final String PASSWORD = "secret";

    private TestDirectory() {
    }

    static InMemoryDirectoryServer start(InMemoryDirectoryServerConfig config, String ldif) throws Exception {
        // Port 0 lets the operating system pick a free port, and the null argument gives the
        // listener no StartTLS socket factory.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        // ADMIN and PASSWORD become an extra bind identity, so tests can bind as cn=admin even
        // though the LDIF holds no such entry.
        config.addAdditionalBindCredentials(ADMIN, PASSWORD);
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // The true flag clears any existing entries before the LDIF is imported.
        server.importFromLDIF(true, new LDIFReader(TestDirectory.class.getResourceAsStream(ldif)));
        server.startListening();
        return server;
    }

    static String url(InMemoryDirectoryServer server, String baseDn) {
        return "jdbc:dbeaver:ldap://127.0.0.1:" + server.getListenPort() + "/" + baseDn;
    }

    /**
     * properties are name=value pairs.
     */
    static Connection connect(String url, String... properties) throws SQLException {
        Properties info = new Properties();
        for (String property : properties) {
            // The limit of 2 keeps any further '=' in the value, so "a=b=c" sets a to "b=c". An
            // entry without '=' throws ArrayIndexOutOfBoundsException.
            String[] pair = property.split("=", 2);
            info.setProperty(pair[0], pair[1]);
        }
        return DriverManager.getConnection(url, info);
    }

    /**
     * Every row of the result, each column read with getObject, the result closed.
     */
    static List<List<Object>> rows(ResultSet result) throws SQLException {
        // Try-with-resources on the existing variable closes the result even when a read throws.
        try (result) {
            List<List<Object>> rows = new ArrayList<>();
            int count = result.getMetaData().getColumnCount();
            while (result.next()) {
                List<Object> row = new ArrayList<>();
                for (int column = 1; column <= count; column++) {
                    row.add(result.getObject(column));
                }
                rows.add(row);
            }
            return rows;
        }
    }

    /**
     * The first column of every row as text.
     */
    static List<String> column(ResultSet result) throws SQLException {
        List<String> values = new ArrayList<>();
        for (List<Object> row : rows(result)) {
            // A null cell stays null instead of becoming the text "null".
            values.add(row.get(0) == null ? null : row.get(0).toString());
        }
        return values;
    }
}
