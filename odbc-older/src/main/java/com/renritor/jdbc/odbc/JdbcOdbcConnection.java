/*
 * Wraps one ODBC connection handle, allocated under the driver's environment, as a JDBC
 * Connection. The constructor allocates the handle and connects with SQLDriverConnectW, freeing
 * the handle if that fails, then builds the metadata and reads the default holdability. Most
 * getters and setters call ensureOpen and then map to SQLGetConnectAttrW or SQLSetConnectAttrW
 * with an ODBC attribute number, checking each return code through OdbcException.check. Statements
 * accept only forward-only, read-only result sets. close disconnects, frees the handle and, in a
 * finally block, deregisters from the driver so the environment can close after the last
 * connection.
 */
package com.renritor.jdbc.odbc;

import com.renritor.jdbc.base.AbstractJdbcConnection;
import com.renritor.jdbc.odbc.bridge.OdbcHandle;
import com.renritor.jdbc.odbc.bridge.OdbcLibrary;
import com.renritor.jdbc.odbc.bridge.OdbcResource;
import com.renritor.jdbc.odbc.bridge.util.OdbcException;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.IntByReference;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Objects;
import java.util.Properties;

import org.jkiss.code.NotNull;

/**
 * Connection
 */
public class JdbcOdbcConnection extends AbstractJdbcConnection {

    private final JdbcOdbcDatabaseMetaData metadata;
    /**
     * Owns this connection's ODBC handle, with the environment resource as its parent, and
     * collects the connection's warnings.
     */
    private final OdbcResource<OdbcHandle.Connection> resource;

    @SuppressWarnings("WeakerAccess")
    public JdbcOdbcConnection(@NotNull OdbcResource<OdbcHandle.Environment> parent, @NotNull String url) throws SQLException {
        // The parent environment is already open here, because State.connect opens it before
        // calling this constructor.
        resource = new OdbcResource<>(parent, parent.getHandle().newConnectionHandle());
        try {
            // -3 is SQL_NTS (null-terminated string)
            OdbcException.check(OdbcLibrary.INSTANCE.SQLDriverConnectW(
                    getHandle(),
                    null,
                    url,
                    (short) -3, null, (short) 0, null, (short) 0),
                    getHandle());
        } catch (SQLException e) {
            // No caller can reach this connection once the constructor throws, so free its handle.
            resource.close();
            throw e;
        }

        // Metadata is created only after the connect succeeds, since it queries the live handle.
        metadata = new JdbcOdbcDatabaseMetaData(this, url);
        try {
            // Failing to read holdability is not fatal: the error becomes a warning and the
            // inherited holdability value is left unchanged.
            holdability = metadata.getResultSetHoldability();
        } catch (SQLException e) {
            resource.addWarning(new SQLWarning("Unable to determine result set holdability", e));
        }
    }

    OdbcResource<OdbcHandle.Connection> getResource() {
        return resource;
    }

    OdbcHandle.Connection getHandle() {
        return resource.getHandle();
    }

    private void ensureOpen() throws SQLException {
        resource.ensureOpen();
    }

    @Override
    public Statement createStatement() throws SQLException {
        // Forward-only and read-only are the only type and concurrency that the statement
        // factories below accept.
        return createStatement(
            ResultSet.TYPE_FORWARD_ONLY,
            ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return prepareStatement(
            sql,
            ResultSet.TYPE_FORWARD_ONLY,
            ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return prepareCall(
            sql,
            ResultSet.TYPE_FORWARD_ONLY,
            ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        ensureOpen();

        IntByReference stringLength = new IntByReference();
        // First call, with no buffer, reports only the length in characters. The second call fills
        // a buffer sized from it plus one character for the terminator. Example: 10 characters with
        // a 2-byte WCHAR give a buffer length of 11 and 22 bytes.
        OdbcException.check(OdbcLibrary.INSTANCE.SQLNativeSqlW(getHandle(), sql, -3, null, 0, stringLength), getHandle());

        // The cast makes the multiplication run in long, and the extra character leaves room for
        // the terminator.
        try (Memory string = new Memory((long) (stringLength.getValue() + 1) * Native.WCHAR_SIZE)) {
            OdbcException.check(OdbcLibrary.INSTANCE.SQLNativeSqlW(getHandle(), sql, -3, string, stringLength.getValue() + 1, null), getHandle());
            // Reads up to the first null terminator.
            return string.getWideString(0);
        }
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // SQL_ATTR_AUTOCOMMIT
        setAttrInt((short) 102, autoCommit ? 1 : 0);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        // Any value other than 1 reads as false.
        return getAttrInt((short) 102) == 1;
    }

    @Override
    public void commit() throws SQLException {
        ensureOpen();
        // SQL_COMMIT
        OdbcException.check(OdbcLibrary.INSTANCE.SQLEndTran(getHandle().getType(), getHandle(), (short) 0), getHandle());
    }

    @Override
    public void rollback() throws SQLException {
        ensureOpen();
        // SQL_ROLLBACK
        OdbcException.check(OdbcLibrary.INSTANCE.SQLEndTran(getHandle().getType(), getHandle(), (short) 1), getHandle());
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        ensureOpen();
        return metadata;
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        // SQL_ATTR_ACCESS_MODE
        setAttrInt((short) 101, readOnly ? 1 : 0);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return getAttrInt((short) 101) == 1;
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        // SQL_ATTR_CURRENT_CATALOG
        setAttrString((short) 109, Objects.requireNonNull(catalog, "catalog must not be null"));
    }

    @Override
    public String getCatalog() throws SQLException {
        return getAttrString((short) 109);
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        // SQL_ATTR_TXN_ISOLATION
        setAttrInt((short) 108, level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return getAttrInt((short) 108);
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return resource.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        resource.clearWarnings();
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        ensureOpen();
        // HOLD_CURSORS_OVER_COMMIT is accepted only if the data source keeps cursors open across
        // commit, and CLOSE_CURSORS_AT_COMMIT is always accepted. The value is stored locally and
        // is not sent to the driver.
        if (holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT &&
                metadata.supportsOpenCursorsAcrossCommit()) {
            this.holdability = holdability;
        } else if (holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            this.holdability = holdability;
        } else {
            throw new SQLException("Unsupported holdability: " + holdability);
        }
    }

    @Override
    public int getHoldability() throws SQLException {
        ensureOpen();
        return holdability;
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
            throw new SQLException("Unsupported result set type: " + resultSetType);
        }

        if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
            throw new SQLException("Unsupported result set concurrency: " + resultSetConcurrency);
        }

        // Holdability is only checked against the two JDBC values and is not passed on to the
        // statement.
        if (resultSetHoldability != ResultSet.HOLD_CURSORS_OVER_COMMIT &&
                resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            throw new SQLException("Unsupported result set holdability: " + resultSetHoldability);
        }

        return new JdbcOdbcStatement(this);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
            throw new SQLException("Unsupported result set type: " + resultSetType);
        }

        if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
            throw new SQLException("Unsupported result set concurrency: " + resultSetConcurrency);
        }

        if (resultSetHoldability != ResultSet.HOLD_CURSORS_OVER_COMMIT &&
                resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            throw new SQLException("Unsupported result set holdability: " + resultSetHoldability);
        }

        return new JdbcOdbcPreparedStatement(this, Objects.requireNonNull(sql, "sql must not be null"));
    }

    @Override
    public void setClientInfo(String name, String value) {
        // Not supported
    }

    @Override
    public void setClientInfo(Properties properties) {
        // Not supported
    }

    @Override
    public void close() throws SQLException {
        // A second close returns early, so the driver's disconnect, which throws for an untracked
        // connection, is not reached twice.
        if (isClosed()) {
            return;
        }
        try {
            // If SQLDisconnect fails, resource.close is skipped, but the finally block still
            // removes this connection from the driver.
            OdbcException.check(OdbcLibrary.INSTANCE.SQLDisconnect(getHandle()), getHandle());
            resource.close();
        } finally {
            // If this was the last tracked connection, the driver closes the environment handle.
            JdbcOdbcBridgeDriver.disconnect(this);
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        return resource.isClosed();
    }

    @NotNull
    private String getAttrString(short attribute) throws SQLException {
        ensureOpen();

        IntByReference stringLength = new IntByReference();
        // Two-call pattern: the first call reports the length in bytes, then the buffer is sized as
        // that length plus one WCHAR for the terminator, and its whole size is passed.
        OdbcException.check(OdbcLibrary.INSTANCE.SQLGetConnectAttrW(getHandle(), attribute, (ByReference) null, 0, stringLength), getHandle());

        // Example: a reported length of 12 bytes with a 2-byte WCHAR allocates 14 bytes.
        try (Memory string = new Memory((long) stringLength.getValue() + Native.WCHAR_SIZE)) {
            // The full buffer size in bytes is passed, so the terminator fits.
            OdbcException.check(OdbcLibrary.INSTANCE.SQLGetConnectAttrW(getHandle(), attribute, string, (int) string.size(), null), getHandle());
            return string.getWideString(0);
        }
    }

    private int getAttrInt(short attribute) throws SQLException {
        ensureOpen();

        IntByReference value = new IntByReference();
        // Buffer length 0 is used because ODBC ignores the length for integer attributes and
        // writes 4 bytes into value.
        OdbcException.check(OdbcLibrary.INSTANCE.SQLGetConnectAttrW(getHandle(), attribute, value, 0, null), getHandle());
        return value.getValue();
    }

    private void setAttrString(short attribute, @NotNull String value) throws SQLException {
        ensureOpen();
        // -3 is SQL_NTS, so the driver reads the value up to its null terminator.
        OdbcException.check(OdbcLibrary.INSTANCE.SQLSetConnectAttrW(getHandle(), attribute, value, -3), getHandle());
    }

    private void setAttrInt(short attribute, int value) throws SQLException {
        ensureOpen();
        // ODBC takes an integer attribute as the pointer value itself, so the int is wrapped as a
        // constant pointer rather than pointing at memory.
        OdbcException.check(OdbcLibrary.INSTANCE.SQLSetConnectAttrW(getHandle(), attribute, Pointer.createConstant(value), 0), getHandle());
    }
}
