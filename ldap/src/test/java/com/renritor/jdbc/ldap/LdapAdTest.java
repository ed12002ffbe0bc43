package com.renritor.jdbc.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.schema.Schema;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLWarning;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.renritor.jdbc.ldap.TestDirectory.column;
import static com.renritor.jdbc.ldap.TestDirectory.connect;
import static com.renritor.jdbc.ldap.TestDirectory.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Active Directory path on a server that presents it (schemaNamingContext, classSchema entries,
 * the DomainScope control), and the connection warnings of a server that presents it badly.
 */
class LdapAdTest {
    private static final String BASE = "dc=ad,dc=test";
    private static final String DOMAIN_SCOPE = "1.2.840.113556.1.4.1339";

    /**
     * A root DSE that names the schema naming context and offers paging and DomainScope.
     */
    private static InMemoryDirectoryServerConfig adConfig(String schemaNamingContext) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.setCustomRootDSEAttributes(List.of(new Attribute("schemaNamingContext", schemaNamingContext),
                new Attribute("supportedControl", "1.2.840.113556.1.4.319", DOMAIN_SCOPE)));
        return config;
    }

    @Test
    void mergesClassSchemaAndSendsDomainScope() throws Exception {
        InMemoryDirectoryServerConfig config = adConfig("cn=Schema," + BASE);
        config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(),
                Schema.getSchema(LdapAdTest.class.getResourceAsStream("/ad-schema.ldif"))));
        AtomicInteger domainScoped = new AtomicInteger();
        // The in-memory server does not know DomainScope, so it is counted and removed here.
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
                if (request.getRequest().hasControl(DOMAIN_SCOPE)) {
                    domainScoped.incrementAndGet();
                    SearchRequest search = request.getRequest().duplicate();
                    search.removeControl(DOMAIN_SCOPE);
                    request.setRequest(search);
                }
            }
        });
        InMemoryDirectoryServer server = TestDirectory.start(config, "/ad.ldif");
        try (Connection connection = connect(TestDirectory.url(server, BASE), "showOnlyCommonObjectClasses=true")) {
            assertNull(connection.getWarnings());
            assertEquals(List.of("jdoe"), column(connection.createStatement().executeQuery("SELECT sAMAccountName FROM user")));
            assertEquals(1, domainScoped.get());
            DatabaseMetaData metadata = connection.getMetaData();
            // user is a common class once the AD schema has been merged.
            assertEquals(1, rows(metadata.getTables(null, null, "user", null)).size());
            // legacyExchangeDN comes from the auxiliary class mailRecipient, known only from classSchema.
            List<String> columns = rows(metadata.getColumns(null, null, "user", null)).stream()
                    .map(row -> (String) row.get(3)).toList();
            assertTrue(columns.containsAll(List.of("dn", "sAMAccountName", "userPrincipalName", "legacyExchangeDN", "sn")),
                    columns.toString());
        } finally {
            server.shutDown(true);
        }
    }

    @Test
    void chainsConnectionWarnings() throws Exception {
        // No schema at all, and a schema naming context that does not exist.
        InMemoryDirectoryServerConfig config = adConfig("cn=Missing," + BASE);
        config.setSchema(null);
        InMemoryDirectoryServer server = TestDirectory.start(config, "/ad.ldif");
        try (Connection connection = connect(TestDirectory.url(server, BASE), "showOnlyCommonObjectClasses=true")) {
            SQLWarning warning = connection.getWarnings();
            assertNotNull(warning);
            assertTrue(warning.getMessage().startsWith("LDAP schema unavailable"), warning.getMessage());
            assertEquals("01000", warning.getSQLState());
            assertTrue(warning.getNextWarning().getMessage().startsWith("AD auxiliary attributes unavailable"));
            assertNull(warning.getNextWarning().getNextWarning());
            connection.clearWarnings();
            assertNull(connection.getWarnings());
            // The built-in classes stand in, and metadata says so.
            List<List<Object>> tables = rows(connection.getMetaData().getTables(null, null, "person", null));
            assertEquals(1, tables.size());
            assertNotNull(tables.get(0).get(4));
        } finally {
            server.shutDown(true);
        }
    }
}
