/*
 * Runs read-only SQL-style queries and directory browsing requests against an LDAP server through
 * JNDI, and turns the search results into in-memory LdapResultSet rows. Every public read goes
 * through executeRead. It registers one Execution per statement, arms a timer on a shared timeout
 * scheduler, runs the operation, and publishes the result only if the statement is still open and
 * the run was neither cancelled nor timed out. The search helpers open a fresh LdapContext for
 * each read and check the Execution around every blocking enumeration step. Query and browse
 * searches page through results with the paged-results control, and all readers fill a RowBuffer
 * that enforces maxRows and an estimated byte budget. row and attributeValue map LDAP attributes,
 * including subtypes and language options, onto the projected columns.
 */
package com.renritor.jdbc.ldap;

import com.renritor.jdbc.model.AbstractJdbcStatement;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.BasicControl;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

/**
 * Only one read runs per statement at a time; cancel and close may be called from other threads
 * while it runs.
 */
final class LdapStatement extends AbstractJdbcStatement<LdapConnection> implements LdapDirectoryStatement {
    @FunctionalInterface
    private interface ReadOperation {
        /**
         * Body of a read, run by executeRead under the given Execution; it should poll
         * execution.check() around anything that can block.
         */
        LdapResultSet read(Execution execution) throws SQLException;
    }

    /**
     * One daemon thread shared by every statement; it fires stop(true) on an Execution when its
     * deadline passes.
     */
    private static final ScheduledThreadPoolExecutor TIMEOUTS = createTimeoutExecutor();
    /**
     * SQL supplied at construction; when null, the no-argument executeQuery fails with HY010.
     */
    private final String preparedSql;
    /**
     * Volatile so cancel() can read it without taking the statement monitor; it is set and cleared
     * under that monitor.
     */
    private volatile Execution activeExecution;
    private volatile boolean closed;
    /**
     * The last published result; it is closed before the next execution starts and by close() or
     * getMoreResults.
     */
    private LdapResultSet result;
    /**
     * Query timeout in seconds, where 0 means no limit; each Execution copies it when it begins.
     */
    private int timeout;

    /**
     * State of one run: its deadline, the thread doing the work, and whether it was cancelled,
     * timed out or finished. stop is called from other threads and interrupts the worker; the
     * worker polls check to turn that state into an exception; finish restores the worker's own
     * interrupt status.
     */
    static final class Execution {
        final int timeout;
        final long deadline;
        /**
         * Captured on construction; beginExecution runs on the calling thread, so this is the
         * thread stop will interrupt.
         */
        private final Thread thread = Thread.currentThread();
        /**
         * preserveInterrupt records whether the caller was already interrupted on entry, so finish
         * leaves that interrupt in place instead of clearing it.
         */
        private boolean preserveInterrupt = thread.isInterrupted(), interruptSent, finished, cancelled, timedOut;

        Execution(int timeout) {
            this.timeout = timeout;
            // Example: a 30 s timeout gives a deadline of now plus 30,000,000,000 ns;
            // Long.MAX_VALUE is the no-deadline sentinel that check tests for.
            deadline = timeout == 0 ? Long.MAX_VALUE : System.nanoTime() + timeout * 1_000_000_000L;
        }

        ScheduledFuture<?> scheduleTimeout() {
            // The delay is clamped at 0, so a deadline already past fires at once; returns null
            // when there is no timeout, so the caller must null-check before cancelling.
            return timeout == 0 ? null : TIMEOUTS.schedule(() -> stop(true),
                    Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
        }

        synchronized void stop(boolean timedOut) {
            // Only the first stop takes effect, and none after finish, so a late timer or cancel
            // never interrupts the thread once the read is over.
            if (finished || cancelled || this.timedOut) {
                return;
            }
            this.timedOut = timedOut;
            cancelled = !timedOut;
            // An interrupt that reached the thread from elsewhere is remembered here, so finish
            // re-asserts it instead of clearing it as if the statement had sent it.
            preserveInterrupt |= thread.isInterrupted();
            interruptSent = true;
            // The interrupt is meant to wake a worker blocked in JNDI I/O so that it reaches its
            // next check.
            thread.interrupt();
        }

        synchronized void check() throws SQLException {
            // A timeout is reported ahead of cancellation. The deadline test compares a nanoTime
            // difference with 0, which stays correct if nanoTime wraps; for example, being 1 ns
            // past the deadline gives 1 >= 0 and raises HYT00.
            if (timedOut || !cancelled && deadline != Long.MAX_VALUE && System.nanoTime() - deadline >= 0) {
                throw new SQLTimeoutException("LDAP query timeout", "HYT00");
            }
            // Any interrupt of the worker, not only one sent by stop, is reported as a
            // cancellation with HY008.
            if (cancelled || thread.isInterrupted()) {
                throw new SQLException("LDAP query cancelled", "HY008");
            }
        }

        /**
         * A final check before marking the run finished, so a stop that arrives after the
         * operation returned still fails the execution.
         */
        synchronized void complete() throws SQLException {
            check();
            finish();
        }

        /**
         * finish is idempotent and runs on the worker thread. It clears the interrupt the
         * statement sent unless the caller had its own interrupt, which it sets again. Being
         * synchronized, it cannot interleave with stop.
         */
        synchronized void finish() {
            if (finished) {
                return;
            }
            finished = true;
            if (interruptSent && !preserveInterrupt) {
                Thread.interrupted();
            } else if (preserveInterrupt) {
                thread.interrupt();
            }
        }
    }

    /**
     * A daemon thread so pending timeouts do not keep the JVM alive; remove-on-cancel drops
     * cancelled timers from the queue rather than leaving them there until their delay ends.
     */
    private static ScheduledThreadPoolExecutor createTimeoutExecutor() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, task -> {
            Thread thread = new Thread(task, "ldap-jdbc-timeouts");
            thread.setDaemon(true);
            return thread;
        });
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    /**
     * The timeout, fetchSize and maxRows defaults come from the connection config; fetchSize and
     * maxRows are fields inherited from the base class.
     */
    LdapStatement(LdapConnection connection, String sql) throws SQLException {
        super(connection);
        preparedSql = sql;
        timeout = connection.config.queryTimeout;
        fetchSize = connection.config.pageSize;
        maxRows = connection.config.maxRows;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        if (preparedSql == null) {
            throw new SQLException("Statement is not prepared", "HY010");
        }
        return executeQuery(preparedSql);
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        // Parses the query, resolves its table through the schema and expands "*" into every
        // schema column. It then builds column metadata and runs a subtree search from the
        // configured base DN. The dn column is marked required; columns whose schema type is
        // VARCHAR get Types.VARCHAR, and all others get Types.OTHER with the schema's type name
        // kept.
        return executeRead(execution -> {
            LdapQuery query = LdapQuery.parse(sql);
            String table = connection.schema.table(query.table);
            List<LdapQuery.Projection> projections = query.projections;
            // Only the first projection is tested for "*".
            if (projections.get(0).name().equals("*")) {
                projections = connection.schema.columns(table).stream().map(column -> new LdapQuery.Projection(null, column.name(), column.name())).toList();
            }
            String[] names = projections.stream().map(LdapQuery.Projection::name).toArray(String[]::new);
            String[] labels = projections.stream().map(LdapQuery.Projection::label).toArray(String[]::new);
            boolean[] required = new boolean[names.length];
            String[] typeNames = new String[names.length];
            int[] types = new int[names.length];
            for (int index = 0; index < names.length; index++) {
                required[index] = names[index].equalsIgnoreCase("dn");
                typeNames[index] = connection.schema.sqlTypeName(names[index]);
                types[index] = typeNames[index].equals("VARCHAR") ? Types.VARCHAR : Types.OTHER;
            }
            // maxRows 0 means unlimited. Example: LIMIT 50 with maxRows 20 gives 20. A limit of 0
            // skips the server search and returns no rows.
            long limit = Math.min(query.limit, maxRows == 0 ? Long.MAX_VALUE : maxRows);
            List<Object[]> rows = limit == 0 ? List.of() : search(parseDn(connection.config.baseDn), SearchControls.SUBTREE_SCOPE,
                    query.filter, names, limit, false, execution);
            return new LdapResultSet(this, LdapResultSet.columns(table, names, labels, types, typeNames, required), rows);
        });
    }

    @Override
    public String getBaseDn() {
        return connection.config.baseDn;
    }

    @Override
    public boolean isMultiValuedAttribute(String name) {
        return connection.schema.isMultiValued(name);
    }

    @Override
    public ResultSet readChildren(String parentDn) throws SQLException {
        return executeRead(execution -> {
            LdapName parent = parseDn(parentDn);
            LdapName base = parseDn(getBaseDn());
            if (!parent.startsWith(base)) {
                throw new SQLException("LDAP parent DN is outside the configured baseDN", "22023");
            }
            String[] names = {"dn", "objectClass"};
            // This path requires the complete branch, so a result over maxRows raises 54000 rather
            // than being truncated.
            long limit = maxRows == 0 ? Long.MAX_VALUE : maxRows;
            List<Object[]> rows = parent.isEmpty() ? readNamingContexts(limit, execution) :
                    search(parent, SearchControls.ONELEVEL_SCOPE, "(objectClass=*)", names, limit, true, execution);
            // The objectClass column is filled by search but left null for naming contexts; only
            // dn is marked required.
            return new LdapResultSet(this, LdapResultSet.columns(null, names, names, null, new boolean[]{true, false}), rows);
        });
    }

    @Override
    public ResultSet readAttributes(String entryDn) throws SQLException {
        return executeRead(execution -> {
            LdapName entry = parseDn(entryDn);
            if (!entry.startsWith(parseDn(getBaseDn()))) {
                throw new SQLException("LDAP entry DN is outside the configured baseDN", "22023");
            }
            String[] names = {"name", "value"};
            List<Object[]> rows = readEntryAttributes(entry, execution);
            return new LdapResultSet(this, LdapResultSet.columns(null, names, names, new int[]{Types.VARCHAR, Types.OTHER},
                    new boolean[]{true, false}), rows);
        });
    }

    /**
     * Runs an object-scope search on the exact DN, asking for user ("*") and operational ("+")
     * attributes. It requires exactly one returned entry with the same parsed DN. Each string
     * value passes through schema.referenceValue; other values go through text, so byte arrays
     * become base64 text.
     */
    private List<Object[]> readEntryAttributes(LdapName dn, Execution execution) throws SQLException {
        RowBuffer buffer = new RowBuffer(maxRows == 0 ? Long.MAX_VALUE : maxRows);
        execution.check();
        // The connect timeout is the query timeout in milliseconds, capped at Integer.MAX_VALUE;
        // for example, 30 s gives 30000.
        LdapContext context = connection.openContext((int) Math.min(Integer.MAX_VALUE, execution.timeout * 1_000L));
        try {
            SearchControls search = new SearchControls();
            search.setSearchScope(SearchControls.OBJECT_SCOPE);
            search.setReturningObjFlag(false);
            search.setReturningAttributes(new String[]{"*", "+"});
            search.setTimeLimit(applyReadTimeout(context, execution));
            NamingEnumeration<SearchResult> entries = context.search(dn, "(objectClass=*)", search);
            try {
                boolean found = false;
                while (true) {
                    // check runs both before hasMore and before next, because either call can
                    // block on the network.
                    execution.check();
                    if (!entries.hasMore()) {
                        break;
                    }
                    execution.check();
                    SearchResult entry = entries.next();
                    if (found) {
                        throw new SQLException("LDAP object search returned multiple entries", "HY000");
                    }
                    found = true;
                    String returnedDn;
                    try {
                        returnedDn = entry.getNameInNamespace();
                    } catch (UnsupportedOperationException exception) {
                        throw new SQLException("LDAP provider did not supply an absolute entry DN", "HY000");
                    }
                    // Parsed names are compared rather than raw strings, so a spelling of the same
                    // DN that parses to an equal name is accepted.
                    if (!dn.equals(parseDn(returnedDn))) {
                        throw new SQLException("LDAP object search returned a different entry DN", "HY000");
                    }
                    NamingEnumeration<? extends Attribute> attributes = entry.getAttributes().getAll();
                    try {
                        while (true) {
                            execution.check();
                            if (!attributes.hasMore()) {
                                break;
                            }
                            execution.check();
                            Attribute attribute = attributes.next();
                            rejectRangedAttribute(attribute.getID());
                            NamingEnumeration<?> values = attribute.getAll();
                            try {
                                while (true) {
                                    execution.check();
                                    if (!values.hasMore()) {
                                        break;
                                    }
                                    execution.check();
                                    Object value = values.next();
                                    Object reference = value instanceof String text
                                            ? connection.schema.referenceValue(attribute.getID(), text)
                                            : text(value);
                                    buffer.add(new Object[]{attribute.getID(), reference});
                                }
                            } finally {
                                values.close();
                            }
                        }
                    } finally {
                        attributes.close();
                    }
                }
            } finally {
                entries.close();
            }
            return buffer.rows;
        } catch (NamingException exception) {
            // Any naming error discards every row gathered so far; nothing partial is returned.
            throw LdapConnection.failure("LDAP attribute read failed; no partial result returned", exception);
        } finally {
            LdapConnection.closeContext(context);
        }
    }

    /**
     * A null DN and every parser failure end in the same 22023 error; an empty string parses to an
     * empty name.
     */
    private static LdapName parseDn(String dn) throws SQLException {
        try {
            if (dn != null) {
                return new LdapName(dn);
            }
        } catch (InvalidNameException | IllegalArgumentException exception) {
            // Normalize all provider-specific DN parser failures to SQLSTATE 22023.
        }
        throw new SQLException("Invalid LDAP distinguished name", "22023");
    }

    /**
     * Steps: register the Execution, arm the timer, run the operation, then publish under the
     * monitor only after checkOpen and complete pass. If close or cancel races the end of the
     * read, the new result is not stored.
     */
    private ResultSet executeRead(ReadOperation operation) throws SQLException {
        Execution execution = beginExecution();
        ScheduledFuture<?> expiry = null;
        LdapResultSet result;
        try {
            expiry = execution.scheduleTimeout();
            execution.check();
            LdapResultSet next = operation.read(execution);
            synchronized (this) {
                checkOpen();
                execution.complete();
                this.result = next;
                result = this.result;
            }
        } catch (SQLException exception) {
            // If the run was stopped, this replaces the operation's own error (for example, a
            // naming failure caused by the interrupt) with the HYT00 or HY008 exception.
            execution.check();
            throw exception;
        } finally {
            // The timer is cancelled first and the interrupt state restored next. activeExecution
            // is cleared last so another execution can begin.
            if (expiry != null) {
                expiry.cancel(false);
            }
            execution.finish();
            synchronized (this) {
                activeExecution = null;
            }
        }
        return result;
    }

    /**
     * Refuses a second concurrent execution with HY010; the previous result is closed before the
     * new Execution is registered.
     */
    private synchronized Execution beginExecution() throws SQLException {
        checkOpen();
        if (activeExecution != null) {
            throw new SQLException("Statement is already executing", "HY010");
        }
        closeResult();
        activeExecution = new Execution(timeout);
        return activeExecution;
    }

    /**
     * Paged search that buffers rows. In completeBranch mode every matching entry must fit under
     * the limit, each must be an immediate child of base, and every page must be acknowledged.
     * Otherwise reading stops silently at the limit.
     */
    private List<Object[]> search(LdapName base, int scope, String filter, String[] names, long limit,
                                  boolean completeBranch, Execution execution) throws SQLException {
        RowBuffer buffer = new RowBuffer(limit);
        execution.check();
        LdapContext context = connection.openContext((int) Math.min(Integer.MAX_VALUE, execution.timeout * 1_000L));
        try {
            execution.check();
            SearchControls search = new SearchControls();
            search.setSearchScope(scope);
            search.setReturningObjFlag(false);
            // dn comes from the entry name, not an attribute, so it is left out of the request; if
            // nothing else is wanted, "1.1" asks the server for no attributes.
            String[] attributes = Arrays.stream(names).filter(name -> !name.equalsIgnoreCase("dn")).distinct().toArray(String[]::new);
            search.setReturningAttributes(attributes.length == 0 ? new String[]{"1.1"} : attributes);
            byte[] cookie = null;
            do {
                execution.check();
                search.setTimeLimit(applyReadTimeout(context, execution));
                // Example: limit 100 with 40 rows buffered leaves 60. In completeBranch mode one
                // extra is requested (61), so a 101st entry reaches RowBuffer and raises 54000.
                long remaining = limit - buffer.rows.size();
                if (completeBranch && remaining < Long.MAX_VALUE) {
                    remaining++;
                }
                // The page size is min(fetchSize, or the config pageSize when fetchSize is 0;
                // 1000; remaining). The cast is safe because the value is at most 1000; for
                // example, pageSize 500 with 61 remaining gives 61.
                int pageSize = (int) Math.min(Math.min(fetchSize == 0 ? connection.config.pageSize : fetchSize, 1000), remaining);
                // The control is marked critical, so a server that cannot page must reject the
                // search rather than ignore the control.
                Control page = new PagedResultsControl(pageSize, cookie, true);
                // The domain-scope control is added, also critical, only when the connection
                // reports support for it.
                context.setRequestControls(connection.supportsDomainScope
                        ? new Control[]{page,
                        new BasicControl(LdapConnection.DOMAIN_SCOPE_OID, true, new byte[0])}
                        : new Control[]{page});
                NamingEnumeration<SearchResult> entries = context.search(base, filter, search);
                try {
                    while (true) {
                        execution.check();
                        if (!entries.hasMore()) {
                            break;
                        }
                        execution.check();
                        SearchResult entry = entries.next();
                        // The schema is passed only for queries, so browse rows keep raw DN
                        // strings and untyped text values.
                        Object[] row = row(entry, names, completeBranch ? null : connection.schema);
                        if (completeBranch) {
                            LdapName child = parseDn((String) row[0]);
                            if (child.size() != base.size() + 1 || !child.startsWith(base)) {
                                throw new SQLException("LDAP search returned a DN that is not an immediate child of the parent",
                                        "HY000");
                            }
                        }
                        buffer.add(row);
                        // Query mode stops reading at the limit, which truncates the result by
                        // design.
                        if (!completeBranch && buffer.rows.size() >= limit) {
                            break;
                        }
                    }
                } finally {
                    entries.close();
                }
                execution.check();
                // Response controls are read only when another page could be needed. A missing
                // paged response is refused, since the server may have ignored paging and returned
                // a size-limited set.
                if (completeBranch || buffer.rows.size() < limit) {
                    boolean paged = false;
                    cookie = null;
                    Control[] controls = context.getResponseControls();
                    if (controls != null) {
                        for (Control control : controls) {
                            if (control instanceof PagedResultsResponseControl response) {
                                paged = true;
                                cookie = response.getCookie();
                            }
                        }
                    }
                    if (!paged) {
                        throw new SQLException("LDAP server did not acknowledge required paging; refusing potentially truncated results",
                                "HY000");
                    }
                }
            } while (cookie != null && cookie.length > 0 && (completeBranch || buffer.rows.size() < limit));
        } catch (NamingException exception) {
            throw LdapConnection.failure("LDAP search failed; no partial result returned", exception);
        } catch (IOException exception) {
            // Raised when the paged-results control cannot be encoded.
            throw new SQLException("Cannot encode LDAP paging control", "HY000");
        } finally {
            LdapConnection.closeContext(context);
        }
        return buffer.rows;
    }

    /**
     * Sets the JNDI provider read timeout to min(config readTimeout, remaining ms) and returns the
     * remaining ms for use as the server time limit. Example: 2.5 s left with readTimeout 10000
     * gives 2500. The remaining time is at least 1 ms, so a passed deadline never becomes 0, which
     * means no limit.
     */
    private int applyReadTimeout(LdapContext context, Execution execution) throws NamingException, SQLException {
        execution.check();
        if (execution.timeout == 0) {
            return 0;
        }
        long remaining = Math.max(1, (execution.deadline - System.nanoTime()) / 1_000_000L);
        context.addToEnvironment("com.sun.jndi.ldap.read.timeout",
                Long.toString(Math.min(connection.config.readTimeout, remaining)));
        return (int) Math.min(Integer.MAX_VALUE, remaining);
    }

    /**
     * Reads namingContexts from the rootDSE. The attribute is matched by its lowercased
     * description with ;binary removed. Non-string or empty DNs are rejected, and duplicates by
     * parsed name keep their first spelling.
     */
    private List<Object[]> readNamingContexts(long limit, Execution execution) throws SQLException {
        RowBuffer buffer = new RowBuffer(limit);
        execution.check();
        LdapContext context = connection.openContext((int) Math.min(Integer.MAX_VALUE, execution.timeout * 1_000L));
        try {
            applyReadTimeout(context, execution);
            Attribute contexts = mapAttributes(context.getAttributes(new LdapName(""), new String[]{"namingContexts"}))
                    .values().stream()
                    .filter(attribute -> attributeDescription(attribute.getID(), null).equals(List.of("namingcontexts")))
                    .findFirst().orElse(null);
            execution.check();
            if (contexts != null) {
                Set<LdapName> seen = new HashSet<>();
                NamingEnumeration<?> values = contexts.getAll();
                try {
                    while (true) {
                        execution.check();
                        if (!values.hasMore()) {
                            break;
                        }
                        execution.check();
                        Object value = values.next();
                        if (!(value instanceof String dn) || parseDn(dn).isEmpty()) {
                            throw new SQLException("LDAP rootDSE returned an invalid naming context DN", "HY000");
                        }
                        if (seen.add(parseDn(dn))) {
                            buffer.add(new Object[]{dn, null});
                        }
                    }
                } finally {
                    values.close();
                }
            }
            execution.check();
        } catch (NamingException exception) {
            throw LdapConnection.failure("LDAP naming context discovery failed; no partial result returned", exception);
        } finally {
            LdapConnection.closeContext(context);
        }
        return buffer.rows;
    }

    /**
     * Caps rows at a count limit and at an estimated memory size taken from
     * connection.config.maxBufferBytes; either overflow raises 54000.
     */
    private final class RowBuffer {
        private final List<Object[]> rows = new ArrayList<>();
        private final long limit;
        private long bytes;

        private RowBuffer(long limit) {
            this.limit = limit;
        }

        private void add(Object[] row) throws SQLException {
            // Adding past the limit is an error, not truncation; the query path breaks out of its
            // loop before reaching this.
            if (rows.size() >= limit) {
                throw new SQLException("LDAP result exceeds maxRows; increase or disable maxRows to read the complete result", "54000");
            }
            // Each row costs 32 bytes plus 8 per slot, and each non-null value costs 40 plus 2 per
            // character. Example: a row of "cn=a" and null costs 32 + 16 + 40 + 8 = 96.
            bytes += 32L + row.length * 8L;
            for (Object value : row) {
                if (value != null) {
                    bytes += 40L + value.toString().length() * 2L;
                }
            }
            if (bytes > connection.config.maxBufferBytes) {
                throw new SQLException("LDAP result exceeds maxBufferBytes; reduce the row limit or projection", "54000");
            }
            rows.add(row);
        }
    }

    /**
     * Builds a case-insensitive map of attributes by ID; among IDs that differ only in case, the
     * later one replaces the earlier.
     */
    private static Map<String, Attribute> mapAttributes(Attributes attributes) throws NamingException, SQLException {
        Map<String, Attribute> mapped = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        NamingEnumeration<? extends Attribute> all = attributes.getAll();
        try {
            while (all.hasMore()) {
                Attribute attribute = all.next();
                String id = attribute.getID();
                rejectRangedAttribute(id);
                mapped.put(id, attribute);
            }
        } finally {
            all.close();
        }
        return mapped;
    }

    /**
     * Ranged IDs such as "member;range=0-1499" carry only a slice of the values, so they are
     * rejected rather than returned incomplete.
     */
    private static void rejectRangedAttribute(String id) throws SQLFeatureNotSupportedException {
        if (id.toLowerCase(Locale.ROOT).contains(";range=")) {
            throw new SQLFeatureNotSupportedException("AD ranged attributes are not supported; omit this attribute from the projection");
        }
    }

    /**
     * Package-visible form with no schema: the dn stays a string and every value is text.
     */
    static Object[] row(SearchResult entry, String[] names) throws NamingException, SQLException {
        return row(entry, names, null);
    }

    /**
     * Groups the entry's attributes by base type; with a schema, each attribute is filed under
     * every supertype, so a request for a supertype gathers its subtypes too. For each projected
     * name, it keeps the attributes in that group whose options include all the requested ones.
     */
    private static Object[] row(SearchResult entry, String[] names, LdapSchema schema) throws NamingException, SQLException {
        Map<String, Attribute> mapped = mapAttributes(entry.getAttributes());
        Map<String, List<Attribute>> canonical = new HashMap<>();
        for (Attribute attribute : mapped.values()) {
            Set<String> types = schema == null
                    ? Set.of(attributeDescription(attribute.getID(), null).get(0))
                    : schema.attributeSupertypes(attribute.getID());
            for (String type : types) {
                canonical.computeIfAbsent(type.toLowerCase(Locale.ROOT), key -> new ArrayList<>()).add(attribute);
            }
        }
        Object[] row = new Object[names.length];
        for (int index = 0; index < names.length; index++) {
            if (names[index].equalsIgnoreCase("dn")) {
                try {
                    row[index] = entry.getNameInNamespace();
                    if (schema != null) {
                        try {
                            // With a schema, the dn becomes an LdapDn when it parses.
                            row[index] = new LdapDn((String) row[index]);
                        } catch (InvalidNameException ignored) {
                            // Keep the raw DN string when it cannot be parsed.
                        }
                    }
                } catch (UnsupportedOperationException exception) {
                    throw new SQLException("LDAP provider did not supply an absolute entry DN", "HY000");
                }
            } else {
                List<String> description = attributeDescription(names[index], schema);
                List<Attribute> attributes = canonical.getOrDefault(description.get(0), List.of()).stream()
                        .filter(candidate -> matchesOptions(attributeDescription(candidate.getID(), schema), description))
                        .toList();
                row[index] = attributeValue(attributes, names[index], schema);
            }
        }
        return row;
    }

    /**
     * Example: "cn;lang-en;binary" becomes ["cn","lang-en"]. The base name is lowercased and the
     * binary option dropped, but only from the options. With a schema, the name is first replaced
     * by schema.attributeKey.
     */
    private static List<String> attributeDescription(String name, LdapSchema schema) {
        String canonical = schema == null ? name : schema.attributeKey(name);
        List<String> parts = new ArrayList<>(Arrays.asList(canonical.toLowerCase(Locale.ROOT).split(";")));
        parts.subList(1, parts.size()).removeIf(part -> "binary".equals(part));
        return parts;
    }

    /**
     * Every requested option must appear among the actual options, so a request with no options
     * matches every attribute in the group. A "lang-…-" option is a language range: "lang-en-"
     * matches "lang-en-us" by prefix and "lang-en" exactly. The length test keeps the bare range
     * "lang-" from also comparing against "lang".
     */
    private static boolean matchesOptions(List<String> actual, List<String> requested) {
        for (String option : requested.subList(1, requested.size())) {
            boolean range = option.startsWith("lang-") && option.endsWith("-");
            if (actual.subList(1, actual.size()).stream().noneMatch(candidate -> range
                    ? candidate.startsWith(option)
                            || option.length() > 5 && candidate.equals(option.substring(0, option.length() - 1))
                    : candidate.equals(option))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects every value of all matched attributes as display text; with no values it returns
     * SQL NULL. For a non-VARCHAR schema type, values stay typed only if each is a string whose
     * referenceValue is an LdapDn under both the actual ID and the requested name. LDAP_DN stays
     * typed only with exactly one value; other typed types become LdapDnValues.
     */
    private static Object attributeValue(List<Attribute> attributes, String name, LdapSchema schema) throws NamingException {
        String type = schema == null ? "VARCHAR" : schema.sqlTypeName(name);
        boolean typed = !type.equals("VARCHAR");
        List<String> display = new ArrayList<>();
        List<LdapDn> references = new ArrayList<>();
        for (Attribute attribute : attributes) {
            NamingEnumeration<?> values = attribute.getAll();
            try {
                while (values.hasMore()) {
                    Object value = values.next();
                    display.add(text(value));
                    if (typed) {
                        if (value instanceof String text
                                && schema.referenceValue(attribute.getID(), text) instanceof LdapDn reference
                                && schema.referenceValue(name, text) instanceof LdapDn) {
                            references.add(reference);
                        } else {
                            typed = false;
                        }
                    }
                }
            } finally {
                values.close();
            }
        }
        if (display.isEmpty()) {
            return null;
        }
        if (typed && (!type.equals("LDAP_DN") || display.size() == 1)) {
            return type.equals("LDAP_DN") ? references.get(0) : new LdapDnValues(references);
        }
        return display.size() == 1 ? display.get(0) : LdapDnValues.formatValues(display);
    }

    /**
     * Byte arrays become "base64:" followed by standard Base64; for example, bytes 1,2,3 give
     * "base64:AQID".
     */
    private static String text(Object value) {
        return value == null ? null : value instanceof byte[] bytes
                ? "base64:" + Base64.getEncoder().encodeToString(bytes)
                : value.toString();
    }

    /**
     * The connection is checked before the statement itself.
     */
    private void checkOpen() throws SQLException {
        connection.checkOpen();
        if (closed) {
            throw new SQLException("Statement is closed", "HY010");
        }
    }

    private void closeResult() throws SQLException {
        if (result != null) {
            result.close();
            result = null;
        }
    }

    /**
     * Always true, because every execution produces a result set.
     */
    @Override
    public boolean execute() throws SQLException {
        executeQuery();
        return true;
    }

    /**
     * Accepted only when no generated keys are requested in any form.
     */
    protected boolean execute(String sql, int[] columns, String[] names, int generated) throws SQLException {
        if (generated == Statement.NO_GENERATED_KEYS && columns == null && names == null) {
            executeQuery(sql);
            return true;
        }
        throw new SQLFeatureNotSupportedException("Generated keys are not supported");
    }

    /**
     * Every update path fails with SQLSTATE 25006.
     */
    protected int executeUpdate(String sql, int[] columns, String[] names, int generated) throws SQLException {
        throw new SQLFeatureNotSupportedException("LDAP JDBC is read-only", "25006");
    }

    @Override
    public ResultSet getResultSet() {
        // Null before any execution and after getMoreResults or close.
        return result;
    }

    @Override
    public int getUpdateCount() {
        return -1;
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        return getMoreResults(CLOSE_CURRENT_RESULT);
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {
        if (current == KEEP_CURRENT_RESULT) {
            throw new SQLFeatureNotSupportedException("Multiple open results are not supported");
        }
        if (current != CLOSE_CURRENT_RESULT && current != CLOSE_ALL_RESULTS) {
            throw new SQLException("Invalid result disposition");
        }
        closeResult();
        return false;
    }

    @Override
    public int getQueryTimeout() {
        return timeout;
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        if (seconds < 0) {
            throw new SQLException("Negative query timeout");
        }
        timeout = seconds;
    }

    @Override
    public void cancel() {
        Execution execution = activeExecution;
        if (execution != null) {
            execution.stop(false);
        }
    }

    @Override
    public void close() throws SQLException {
        synchronized (this) {
            closed = true;
            cancel();
            closeResult();
        }
        connection.remove(this);
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public int getResultSetType() {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public int getResultSetConcurrency() {
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public int getResultSetHoldability() {
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }
}
