/*
 * Checks how CouchbaseConfig.parse turns a URL and properties into the query endpoint and the
 * query context, and which inputs it rejects.
 */
package com.renritor.jdbc.couchbase;

import org.junit.jupiter.api.Test;

import java.sql.SQLException;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The URL rules: query service port mapping, IPv6 hosts, bucket and scope. */
class CouchbaseConfigTest {
    /**
     * Parses with empty properties and returns the endpoint as text, so each case compares as one
     * string.
     */
    private static String endpoint(String url) throws SQLException {
        return CouchbaseConfig.parse(url, new Properties()).endpoint().toString();
    }

    /**
     * Traced from the asserts: no port and 11210 give http 8093, or https 18093 with ssl=true;
     * 11207 alone, and 8093 with ssl=true, give https 18093; 9000 stays as given, and an IPv6 host
     * keeps its brackets.
     */
    @Test
    void mapsPortsToTheQueryService() throws SQLException {
        assertEquals("http://h:8093/query/service", endpoint("jdbc:dbeaver:couchbase://h"));
        assertEquals("https://h:18093/query/service", endpoint("jdbc:dbeaver:couchbase://h?ssl=true"));
        assertEquals("http://h:8093/query/service", endpoint("jdbc:dbeaver:couchbase://h:11210"));
        assertEquals("https://h:18093/query/service", endpoint("jdbc:dbeaver:couchbase://h:11210?ssl=true"));
        assertEquals("https://h:18093/query/service", endpoint("jdbc:dbeaver:couchbase://h:11207"));
        assertEquals("https://h:18093/query/service", endpoint("jdbc:dbeaver:couchbase://h:8093?ssl=true"));
        assertEquals("http://h:9000/query/service", endpoint("jdbc:dbeaver:couchbase://h:9000"));
        assertEquals("http://[::1]:9000/query/service", endpoint("jdbc:dbeaver:couchbase://[::1]:9000"));
    }

    /**
     * A /b/s path beats the bucket property, a bucket query parameter beats the path, null
     * properties are accepted, and a scope with no bucket fails.
     */
    @Test
    void readsBucketAndScope() throws SQLException {
        Properties properties = new Properties();
        properties.setProperty("bucket", "ignored");
        CouchbaseConfig config = CouchbaseConfig.parse("jdbc:dbeaver:couchbase://h/b/s", properties);
        assertEquals("default:`b`.`s`", config.queryContext());
        assertEquals("default:`x`", CouchbaseConfig.parse("jdbc:dbeaver:couchbase://h/b?bucket=x", null).queryContext());
        assertThrows(SQLException.class, () -> CouchbaseConfig.parse("jdbc:dbeaver:couchbase://h?scope=s", null));
    }
}
