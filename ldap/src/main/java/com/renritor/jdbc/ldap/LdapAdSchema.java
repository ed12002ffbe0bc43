/*
 * Adds Active Directory class definitions to a schema that was already discovered, reading them
 * from the server's schema naming context. enrich runs under a deadline-bound execution and looks
 * up schemaNamingContext on the root entry. Only when that attribute is present does it call read,
 * which pages through every classSchema entry. Each entry becomes a Definition through definition,
 * and values checks every identifier that goes into it. Timeouts, the buffer limit, ranged
 * attributes and unacknowledged paging all end the read with an SQLException rather than a partial
 * schema.
 */
package com.renritor.jdbc.ldap;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

final class LdapAdSchema {
    private static final String[] ATTRIBUTES = {
            "lDAPDisplayName", "subClassOf", "auxiliaryClass", "systemAuxiliaryClass",
            "mustContain", "systemMustContain", "mayContain", "systemMayContain"
    };

    private LdapAdSchema() {
    }

    /**
     * Returns schema unchanged when the root entry has no schemaNamingContext, so servers that are
     * not AD pass through; otherwise it returns a copy that carries the AD definitions. The timer
     * is cancelled and the execution finished in finally, whether the read succeeds or fails.
     */
    static LdapSchema enrich(LdapContext context, LdapSchema schema, LdapConfig config) throws SQLException {
        LdapStatement.Execution execution = new LdapStatement.Execution(config.queryTimeout);
        ScheduledFuture<?> expiry = execution.scheduleTimeout();
        try {
            execution.check();
            // With referrals set to throw, a referral arrives as a NamingException and is reported
            // as a failure instead of being followed to another server.
            context.addToEnvironment(Context.REFERRAL, "throw");
            Attribute schemaContext = context.getAttributes(new LdapName(""), new String[]{"schemaNamingContext"})
                    .get("schemaNamingContext");
            LdapSchema result = schema;
            if (schemaContext != null) {
                if (schemaContext.size() != 1 || !(schemaContext.get() instanceof String name) || name.isBlank()) {
                    throw new SQLException("Invalid AD schema naming context", "HY000");
                }
                result = schema.withDefinitions(read(context, new LdapName(name), config, execution));
            }
            execution.complete();
            return result;
        } catch (NamingException exception) {
            SQLException failure = LdapConnection.failure("Cannot read AD auxiliary schema", exception);
            // check runs before the generic failure is thrown, so any exception that check raises
            // propagates instead of it.
            execution.check();
            throw failure;
        } catch (IOException exception) {
            throw new SQLException("Cannot encode AD schema paging control", "HY000");
        } finally {
            if (expiry != null) {
                expiry.cancel(false);
            }
            execution.finish();
        }
    }

    /**
     * Repeats paged searches under base until the server returns an empty or absent cookie,
     * collecting one Definition per entry. Each page recomputes its limits from the shared
     * deadline, and one estimated byte total runs across all pages.
     */
    private static List<LdapSchema.Definition> read(
            LdapContext context,
            LdapName base,
            LdapConfig config,
            LdapStatement.Execution execution
    ) throws NamingException, IOException, SQLException {
        SearchControls search = new SearchControls();
        search.setSearchScope(SearchControls.SUBTREE_SCOPE);
        search.setReturningObjFlag(false);
        search.setReturningAttributes(ATTRIBUTES);
        List<LdapSchema.Definition> definitions = new ArrayList<>();
        long bytes = 0;
        byte[] cookie = null;

        do {
            execution.check();
            // Milliseconds left before the deadline, floored at 1 so a late page never sends a
            // zero limit; 2.5 s left gives 2500, which caps both the server time limit and the
            // read timeout for this page.
            long remaining = Math.max(1, (execution.deadline - System.nanoTime()) / 1_000_000L);
            search.setTimeLimit((int) Math.min(Integer.MAX_VALUE, remaining));
            context.addToEnvironment("com.sun.jndi.ldap.read.timeout",
                    Long.toString(Math.min(config.readTimeout, remaining)));
            // The paging control is critical, so the server must refuse the search rather than
            // ignore paging; the previous page's cookie resumes the search.
            context.setRequestControls(new Control[]{new PagedResultsControl(config.pageSize, cookie, true)});
            NamingEnumeration<SearchResult> entries = context.search(
                    base,
                    "(objectClass=classSchema)",
                    search);
            try {
                while (true) {
                    // hasMore can block on the network, so the execution is checked both before
                    // and after it.
                    execution.check();
                    if (!entries.hasMore()) {
                        break;
                    }
                    execution.check();
                    LdapSchema.Definition definition = definition(entries.next().getAttributes());
                    // Rough memory estimate: 128 plus 2 per name character for each class, and 48
                    // plus 2 per character for each parent, required and optional value. A class
                    // user with the single parent organizationalPerson adds 136 + 88 = 224.
                    bytes += 128L + definition.name().length() * 2L;
                    for (List<String> values : List.of(
                            definition.parents(), definition.required(), definition.optional())) {
                        for (String value : values) {
                            bytes += 48L + value.length() * 2L;
                        }
                    }
                    if (bytes > config.maxBufferBytes) {
                        throw new SQLException("AD schema exceeds maxBufferBytes", "54000");
                    }
                    definitions.add(definition);
                }
            } finally {
                // The enumeration is closed on every path, including a buffer-limit failure.
                entries.close();
            }
            execution.check();
            boolean paged = false;
            // Resetting the cookie stops a page without a paged response from reusing the old
            // cookie; such a page is an error, not the last page.
            cookie = null;
            Control[] responses = context.getResponseControls();
            if (responses != null) {
                for (Control control : responses) {
                    if (control instanceof PagedResultsResponseControl response) {
                        paged = true;
                        cookie = response.getCookie();
                    }
                }
            }
            if (!paged) {
                throw new SQLException("AD schema paging was not acknowledged", "HY000");
            }
        } while (cookie != null && cookie.length > 0);

        if (definitions.isEmpty()) {
            throw new SQLException("AD class schema is empty or inaccessible", "HY000");
        }
        return definitions;
    }

    /**
     * Any attribute ID containing ;range= means the server returned only part of a multi-valued
     * attribute, so the whole entry is rejected. Parents combine subClassOf with both
     * auxiliary-class attributes; required and optional each merge the plain and system variants.
     */
    private static LdapSchema.Definition definition(Attributes attributes)
            throws NamingException, SQLException {
        NamingEnumeration<String> names = attributes.getIDs();
        try {
            while (names.hasMore()) {
                if (names.next().toLowerCase(Locale.ROOT).contains(";range=")) {
                    throw new SQLException("AD schema returned an incomplete ranged attribute", "HY000");
                }
            }
        } finally {
            names.close();
        }
        List<String> classNames = values(attributes, "lDAPDisplayName");
        if (classNames.size() != 1) {
            throw new SQLException("Missing or invalid AD class name", "HY000");
        }
        String name = classNames.get(0);
        List<String> parents = values(attributes, "subClassOf");
        // For the class top, any parent equal to top (compared case-insensitively) is dropped, so
        // the root never lists itself as a parent.
        if (name.equalsIgnoreCase("top")) {
            parents.removeIf(name::equalsIgnoreCase);
        }
        parents.addAll(values(attributes, "auxiliaryClass", "systemAuxiliaryClass"));
        return new LdapSchema.Definition(
                name,
                parents,
                values(attributes, "mustContain", "systemMustContain"),
                values(attributes, "mayContain", "systemMayContain"));
    }

    /**
     * Concatenates the values of the named attributes, in argument order, into a new mutable list;
     * definition depends on that when it edits parents. Absent attributes add nothing, and one
     * value that is not a string or fails LdapQuery.validName rejects the entry.
     */
    private static List<String> values(Attributes attributes, String... names)
            throws NamingException, SQLException {
        List<String> result = new ArrayList<>();
        for (String name : names) {
            Attribute attribute = attributes.get(name);
            if (attribute != null) {
                NamingEnumeration<?> values = attribute.getAll();
                try {
                    while (values.hasMore()) {
                        Object value = values.next();
                        if (!(value instanceof String text) || !LdapQuery.validName(text)) {
                            throw new SQLException("Invalid AD schema identifier", "HY000");
                        }
                        result.add(text);
                    }
                } finally {
                    values.close();
                }
            }
        }
        return result;
    }
}
