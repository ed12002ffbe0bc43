/*
 * Implements a read-only JDBC Connection without transactions that holds the configuration, the
 * discovered schema and its open statements. The constructor opens one short-lived context through
 * ContextFactory and checks that the base DN is readable. It then discovers the schema,
 * DomainScope support and optional AD classes, and turns optional failures into warnings. Later
 * work opens its own contexts through openContext. Statements are tracked so that close reaches
 * all of them, and failure maps JNDI exceptions to SQLStates for the whole package.
 */
package com.renritor.jdbc.ldap;

import com.renritor.jdbc.model.AbstractJdbcConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLTimeoutException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;

import javax.naming.AuthenticationException;
import javax.naming.InterruptedNamingException;
import javax.naming.NamingException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

final class LdapConnection extends AbstractJdbcConnection {
    /**
     * Looked for among the root entry's supportedControl values to set supportsDomainScope.
     */
    static final String DOMAIN_SCOPE_OID = "1.2.840.113556.1.4.1339";

    final LdapConfig config;
    final LdapSchema schema;
    final boolean supportsDomainScope;
    private final ContextFactory factory;
    /**
     * Only read or changed inside synchronized methods.
     */
    private final Set<LdapStatement> statements = new HashSet<>();
    /**
     * volatile so that isClosed and checkOpen see close from other threads without taking the
     * lock.
     */
    private volatile boolean closed;
    /**
     * Head of a warning chain filled by the constructor; clearWarnings drops the whole chain.
     */
    private SQLWarning warning;

    LdapConnection(LdapConfig config, ContextFactory factory) throws SQLException {
        this.config = config;
        this.factory = factory;
        LdapContext context = openContext();
        LdapSchema discovered;
        boolean domainScope = false;
        try {
            // Reading objectClass of the base entry proves that the base DN exists; a
            // NamingException here aborts construction through the outer catch.
            context.getAttributes(new LdapName(config.baseDn), new String[]{"objectClass"});
            try {
                discovered = LdapSchema.read(context, config.baseDn);
            } catch (InterruptedNamingException exception) {
                throw exception;
            } catch (NamingException exception) {
                // Assigned directly because no warning exists yet at this point.
                discovered = LdapSchema.fallback();
                warning = new SQLWarning("LDAP schema unavailable; using limited built-in object classes and attributes", "01000");
            }
            if (discovered.operationalAttributesUnavailable) {
                addWarning("LDAP operational attribute discovery unavailable; retaining discovered object class schema");
            }
            try {
                Attribute controls = context.getAttributes(new LdapName(""), new String[]{"supportedControl"})
                        .get("supportedControl");
                domainScope = controls != null && controls.contains(DOMAIN_SCOPE_OID);
            } catch (InterruptedNamingException exception) {
                throw exception;
            } catch (NamingException exception) {
                addWarning("LDAP supported-control discovery unavailable; DomainScope disabled and referrals remain errors");
            }
            // A failed AD read is only a warning unless the thread is interrupted; failure sets
            // that flag for an InterruptedNamingException, and then construction aborts.
            try {
                discovered = LdapAdSchema.enrich(context, discovered, config);
            } catch (SQLException exception) {
                if (Thread.currentThread().isInterrupted()) {
                    throw exception;
                }
                addWarning("AD auxiliary attributes unavailable; retaining previously discovered LDAP schema");
            }
        } catch (NamingException exception) {
            throw failure("Cannot read LDAP search base", exception);
        } finally {
            // The discovery context is closed on every path, so the connection holds no open
            // context afterwards.
            closeContext(context);
        }
        this.schema = discovered;
        this.supportsDomainScope = domainScope;
    }

    /**
     * setNextWarning on the head appends to the end of the chain, so warnings stay in the order
     * they were raised.
     */
    private void addWarning(String message) {
        SQLWarning next = new SQLWarning(message, "01000");
        if (warning == null) {
            warning = next;
        } else {
            warning.setNextWarning(next);
        }
    }

    LdapContext openContext() throws SQLException {
        return openContext(0);
    }

    LdapContext openContext(int timeoutMillis) throws SQLException {
        checkOpen();
        try {
            return factory.open(timeoutMillis);
        } catch (NamingException exception) {
            throw failure("Cannot connect to LDAP server", exception);
        }
    }

    /**
     * Authentication errors map to 28000, and interruption maps to HY008 after the interrupt flag
     * is restored. A server time limit becomes an SQLTimeoutException with HYT00, and everything
     * else HY000. Only the exception's simple class name goes into the message.
     */
    static SQLException failure(String operation, NamingException exception) {
        if (exception instanceof InterruptedNamingException) {
            Thread.currentThread().interrupt();
        }
        String state = exception instanceof AuthenticationException ? "28000" :
                exception instanceof InterruptedNamingException ? "HY008" : "HY000";
        if (exception instanceof TimeLimitExceededException) {
            return new SQLTimeoutException(operation + ": time limit exceeded", "HYT00");
        }
        return new SQLException(operation + " (" + exception.getClass().getSimpleName() + ")", state);
    }

    /**
     * Errors from close are discarded so that cleanup in finally blocks never replaces the
     * original exception.
     */
    static void closeContext(LdapContext context) {
        try {
            context.close();
        } catch (NamingException ignored) {
        }
    }

    void checkOpen() throws SQLException {
        if (closed) {
            throw new SQLException("Connection is closed", "08003");
        }
    }

    @Override
    public synchronized Statement createStatement(int type, int concurrency, int holdability)
            throws SQLException {
        checkOpen();
        validateResultSet(type, concurrency, holdability);
        // A null SQL marks a plain Statement; prepareStatement passes its SQL instead.
        LdapStatement statement = new LdapStatement(this, null);
        statements.add(statement);
        return statement;
    }

    private static void validateResultSet(int type, int concurrency, int holdability)
            throws SQLException {
        if (type != ResultSet.TYPE_FORWARD_ONLY || concurrency != ResultSet.CONCUR_READ_ONLY
                || holdability != ResultSet.HOLD_CURSORS_OVER_COMMIT) {
            throw new SQLFeatureNotSupportedException(
                    "Only forward-only, read-only, holdable results are supported");
        }
    }

    synchronized void remove(LdapStatement statement) {
        statements.remove(statement);
    }

    @Override
    public synchronized PreparedStatement prepareStatement(
            String sql,
            int type,
            int concurrency,
            int holdability
    ) throws SQLException {
        checkOpen();
        validateResultSet(type, concurrency, holdability);
        // Parsed now only so that a syntax error surfaces at prepare time; the parsed result is
        // discarded.
        LdapQuery.parse(sql);
        LdapStatement statement = new LdapStatement(this, sql);
        statements.add(statement);
        return statement;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        return new LdapDatabaseMetaData(this);
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        checkOpen();
        if (!readOnly) {
            throw new SQLFeatureNotSupportedException("LDAP JDBC is read-only", "25006");
        }
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        checkOpen();
        if (!autoCommit) {
            throw new SQLFeatureNotSupportedException("LDAP does not support transactions");
        }
    }

    @Override
    public int getTransactionIsolation() {
        return Connection.TRANSACTION_NONE;
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        checkOpen();
        if (level != Connection.TRANSACTION_NONE) {
            throw new SQLFeatureNotSupportedException("LDAP does not support transactions");
        }
    }

    @Override
    public void setHoldability(int value) throws SQLException {
        checkOpen();
        if (value != ResultSet.HOLD_CURSORS_OVER_COMMIT) {
            throw new SQLFeatureNotSupportedException("Unsupported holdability");
        }
    }

    @Override
    public SQLWarning getWarnings() {
        return warning;
    }

    @Override
    public void clearWarnings() {
        warning = null;
    }

    /**
     * Opens a fresh context limited by timeout seconds converted to milliseconds (5 gives 5000; 0
     * keeps the configured limits). It then reads the base DN asking for 1.1, which in LDAP
     * requests no attributes. Any failure returns false; only a negative timeout throws.
     */
    @Override
    public boolean isValid(int timeout) throws SQLException {
        if (timeout < 0) {
            throw new SQLException("Negative timeout");
        }
        if (closed) {
            return false;
        }
        LdapStatement.Execution execution = new LdapStatement.Execution(timeout);
        ScheduledFuture<?> expiry = execution.scheduleTimeout();
        try {
            execution.check();
            LdapContext context = openContext((int) Math.min(Integer.MAX_VALUE,
                    timeout * 1_000L));
            try {
                execution.check();
                context.getAttributes(new LdapName(config.baseDn), new String[]{"1.1"});
            } finally {
                closeContext(context);
            }
            execution.complete();
            return true;
        } catch (NamingException exception) {
            // An interruption still returns false, but the interrupt flag is restored for the
            // caller.
            if (exception instanceof InterruptedNamingException) {
                Thread.currentThread().interrupt();
            }
            return false;
        } catch (SQLException exception) {
            return false;
        } finally {
            if (expiry != null) {
                expiry.cancel(false);
            }
            execution.finish();
        }
    }

    /**
     * Sets closed first so that checkOpen rejects new work, then closes statements from a copy so
     * the live set can change while they close. A second call does nothing.
     */
    @Override
    public synchronized void close() throws SQLException {
        if (!closed) {
            closed = true;
            for (LdapStatement statement : Set.copyOf(statements)) {
                statement.close();
            }
            statements.clear();
        }
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        // The executor is ignored and closing happens on the calling thread.
        close();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * openContext() passes 0 here for the default limits; isValid passes its timeout in
     * milliseconds.
     */
    @FunctionalInterface
    interface ContextFactory {
        LdapContext open(int timeoutMillis) throws NamingException;
    }
}
