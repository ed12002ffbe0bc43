/*
 * Checks that LdapQuery.parse turns the accepted SQL subset into a table, an LDAP filter, a limit
 * and a projection list, and that it refuses everything else. The WHERE predicates all end up in
 * one AND filter that starts with an objectClass term for the table. Unsupported syntax must raise
 * SQLFeatureNotSupportedException with state 0A000, while malformed names must raise state 42000.
 */
package com.renritor.jdbc.ldap;

import org.junit.jupiter.api.Test;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The SQL subset: what it turns into an LDAP filter, and what it refuses with which state.
 */
class LdapQueryTest {
    @Test
    void translatesPredicatesIntoOneAndFilter() throws SQLException {
        // The literal 'a*(b)\' carries the characters the filter escapes, so * ( ) \ come out as
        // \2a \28 \29 \5c, é comes out as its UTF-8 bytes \c3\a9, and the doubled quote in
        // 'O''Brien' reads as one quote. The nested groups flatten into a single & list, IS NULL
        // becomes (!(sn=*)) and IS NOT NULL becomes (mail=*). The trailing semicolon is accepted.
        LdapQuery query = LdapQuery.parse("select p.cn, sn AS surname from person p where p.cn = 'a*(b)\\' "
                + "and (sn is null and (mail IS NOT NULL)) and o = 'O''Brien é' limit 5;");
        assertEquals("person", query.table);
        assertEquals("(&(objectClass=person)(cn=a\\2a\\28b\\29\\5c)(!(sn=*))(mail=*)(o=O'Brien \\c3\\a9))", query.filter);
        assertEquals(5, query.limit);
        // The table alias p stays as the qualifier, and with no AS the label equals the attribute
        // name.
        assertEquals(List.of(new LdapQuery.Projection("p", "cn", "cn"), new LdapQuery.Projection(null, "sn", "surname")),
                query.projections);

        // Double-quoted identifiers may hold ; and spaces, and an OID or a reserved word can be a
        // name. With no WHERE, only the objectClass term remains, and with no LIMIT the limit is
        // Long.MAX_VALUE.
        LdapQuery plain = LdapQuery.parse("SELECT \"cn;lang-en\" AS \"Common Name\", \"where\" FROM \"2.5.6.6\" AS t");
        assertEquals("(&(objectClass=2.5.6.6))", plain.filter);
        assertEquals(Long.MAX_VALUE, plain.limit);
        assertEquals(new LdapQuery.Projection(null, "cn;lang-en", "Common Name"), plain.projections.get(0));
        assertEquals("where", plain.projections.get(1).name());
        assertEquals("*", LdapQuery.parse("SELECT t.* FROM person t").projections.get(0).name());
        // 32 nested groups are accepted.
        LdapQuery.parse("SELECT cn FROM person WHERE " + "(".repeat(32) + "cn = 'x'" + ")".repeat(32));
    }

    @Test
    void refusesWhatItDoesNotSupport() {
        // Each of these must be refused as unsupported, including null, a non-SELECT statement,
        // OR, an overflowing LIMIT, LIKE, a parameter marker, a second statement, a dangling AND,
        // a predicate on dn, and 33 nested groups, which is one past the 32 accepted above.
        for (String sql : new String[]{null, "", "UPDATE person SET cn = 'a'", "SELECT cn FROM person WHERE cn = 'a' OR sn = 'b'",
                "SELECT cn, * FROM person", "SELECT * AS x FROM person", "SELECT cn FROM person LIMIT x",
                "SELECT cn FROM person LIMIT 99999999999999999999", "SELECT cn FROM person WHERE cn = \"a\"",
                "SELECT cn FROM person WHERE cn = 'a", "SELECT cn FROM person WHERE cn LIKE 'a'",
                "SELECT cn FROM person WHERE cn = ?", "SELECT cn FROM person; SELECT", "SELECT cn FROM per_son",
                "SELECT cn FROM person WHERE cn = 'a' AND", "SELECT cn FROM person WHERE dn = 'x'",
                "SELECT cn FROM person WHERE " + "(".repeat(33) + "cn = 'x'" + ")".repeat(33)}) {
            SQLException failure = assertThrows(SQLException.class, () -> LdapQuery.parse(sql), String.valueOf(sql));
            assertInstanceOf(SQLFeatureNotSupportedException.class, failure, sql);
            assertEquals("0A000", failure.getSQLState(), sql);
        }
        // Each of these must fail as a syntax error with state 42000: an unknown qualifier x, an
        // empty option after ;, an underscore in a quoted name, and a quoted name that starts with
        // a digit.
        for (String sql : new String[]{"SELECT x.cn FROM person p", "SELECT \"cn;\" FROM person",
                "SELECT \"c_n\" FROM person", "SELECT cn FROM person WHERE \"1cn\" = 'a'"}) {
            assertEquals("42000", assertThrows(SQLException.class, () -> LdapQuery.parse(sql), sql).getSQLState(), sql);
        }
    }
}
