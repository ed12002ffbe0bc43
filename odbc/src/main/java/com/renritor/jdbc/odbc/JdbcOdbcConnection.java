/*
 * Wraps one ODBC connection handle allocated from the driver's shared environment. The constructor
 * connects with SQLDriverConnectW, then builds the metadata object and reads the default
 * holdability from it. Attribute getters and setters go through four private helpers, and each
 * helper checks that the handle is open before calling SQLGetConnectAttrW or SQLSetConnectAttrW.
 * Statements are only created as forward-only and read-only. close disconnects, frees the handle
 * and deregisters from the driver state, which closes the environment after the last connection.
 */
package com.renritor.jdbc.odbc;

import com.renritor.jdbc.model.AbstractJdbcConnection;
import com.renritor.jdbc.odbc.bridge.OdbcHandle;
import com.renritor.jdbc.odbc.bridge.OdbcLibrary;
import com.renritor.jdbc.odbc.bridge.OdbcResource;
import com.renritor.jdbc.odbc.bridge.util.JnaUtil;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.ShortByReference;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Objects;
import java.util.Properties;

/**
 * A connection.
 */
public class JdbcOdbcConnection extends AbstractJdbcConnection {

    /**
     * Built once from the connection string after a successful connect. getMetaData returns this
     * same object, and setHoldability asks it whether held cursors are supported.
     */
    private final JdbcOdbcDatabaseMetaData metadata;
    /**
     * Owns the connection handle and its warnings, with the environment resource as parent;
     * isClosed and ensureOpen both read its state.
     */
    private final OdbcResource<OdbcHandle.Connection> resource;

    public JdbcOdbcConnection(OdbcResource<OdbcHandle.Environment> parent, String url)
        throws SQLException
    {
        // The environment must already be open here; the driver state opens it before calling this
        // constructor.
        resource = new OdbcResource<>(parent, parent.getHandle().newConnectionHandle());
        // The URL length is SQL_NTS. There is no output buffer, so the completed connection string
        // is not returned. SQL_DRIVER_NOPROMPT asks the driver not to prompt. If connecting fails, the
        // connection handle is freed before the error is thrown.
        try {
            OdbcLibrary.INSTANCE.SQLDriverConnectW(
                getHandle(),
                null,
                url,
                OdbcLibrary.SQL_NTS,
                null,
                (short) 0,
                new ShortByReference(),
                OdbcLibrary.SQL_DRIVER_NOPROMPT)
                .check(getHandle());
        } catch (SQLException e) {
            resource.close();
            throw e;
        }
        metadata = new JdbcOdbcDatabaseMetaData(this, url);
        try {
            // If the lookup fails, the connection still opens; a warning records the failure and
            // holdability keeps the value it already had.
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

    /**
     * Forward-only and read-only are the only type and concurrency that the checked overloads
     * below accept.
     */
    @Override
    public Statement createStatement() throws SQLException {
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
        // The first call passes no buffer and only reports the length of the translated text. A
        // zero length returns an empty string without a second call.
        IntByReference lengthRef = new IntByReference();
        OdbcLibrary.INSTANCE.SQLNativeSqlW(getHandle(), sql, OdbcLibrary.SQL_NTS, null, 0, lengthRef).check(getHandle());
        int length = lengthRef.getValue();
        if (length == 0) {
            return "";
        }
        // The length is in characters. One extra wide character is reserved for the terminator and
        // counted in the buffer length. For example, a length of 10 with 2-byte wide chars passes
        // 11 and allocates twice 22 bytes, because the SQLite driver writes past the length given.
        try (Memory string = new Memory((long) (length + 1) * 2 * JnaUtil.wcharSize())) {
            OdbcLibrary.INSTANCE.SQLNativeSqlW(getHandle(), sql, OdbcLibrary.SQL_NTS, string, length + 1, null).check(getHandle());
            return JnaUtil.getFixedWideString(string, 0L, length);
        }
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        setAttrInt(OdbcLibrary.SQL_ATTR_AUTOCOMMIT, autoCommit ? OdbcLibrary.SQL_AUTOCOMMIT_ON : OdbcLibrary.SQL_AUTOCOMMIT_OFF);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        // Any value other than the on constant reads as false.
        return getAttrInt(OdbcLibrary.SQL_ATTR_AUTOCOMMIT) == OdbcLibrary.SQL_AUTOCOMMIT_ON;
    }

    @Override
    public void commit() throws SQLException {
        ensureOpen();
        // The connection handle type limits the commit to transactions on this connection;
        // rollback below does the same.
        OdbcLibrary.INSTANCE.SQLEndTran(getHandle().getType(), getHandle(), OdbcLibrary.SQL_COMMIT).check(getHandle());
    }

    @Override
    public void rollback() throws SQLException {
        ensureOpen();
        OdbcLibrary.INSTANCE.SQLEndTran(getHandle().getType(), getHandle(), OdbcLibrary.SQL_ROLLBACK).check(getHandle());
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        ensureOpen();
        return metadata;
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        // Read-only mode is the ODBC access mode attribute; isReadOnly treats any value but the
        // read-only constant as false.
        setAttrInt(OdbcLibrary.SQL_ACCESS_MODE, readOnly ? OdbcLibrary.SQL_MODE_READ_ONLY : OdbcLibrary.SQL_MODE_READ_WRITE);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return getAttrInt(OdbcLibrary.SQL_ACCESS_MODE) == OdbcLibrary.SQL_MODE_READ_ONLY;
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        // A null catalog fails with NullPointerException before any ODBC call is made.
        setAttrString(OdbcLibrary.SQL_ATTR_CURRENT_CATALOG, Objects.requireNonNull(catalog, "catalog must not be null"));
    }

    @Override
    public String getCatalog() throws SQLException {
        return getAttrString(OdbcLibrary.SQL_ATTR_CURRENT_CATALOG);
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        // The level is passed to ODBC as given, without checking or mapping it.
        setAttrInt(OdbcLibrary.SQL_ATTR_TXN_ISOLATION, level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return getAttrInt(OdbcLibrary.SQL_ATTR_TXN_ISOLATION);
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        // Includes the warning that the constructor adds when holdability cannot be read.
        return resource.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        resource.clearWarnings();
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        ensureOpen();
        // Holding cursors over commit is accepted only if the metadata reports support, while
        // closing at commit is always accepted. Any other value, or holding when it is
        // unsupported, throws. The choice is stored in the field only, and no ODBC attribute is
        // set.
        if (holdability == JdbcOdbcResultSet.HOLD_CURSORS_OVER_COMMIT && metadata.supportsOpenCursorsAcrossCommit()) {
            this.holdability = holdability;
        } else if (holdability == JdbcOdbcResultSet.CLOSE_CURSORS_AT_COMMIT) {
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
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
        throws SQLException
    {
        // Each argument is checked in turn, and the first unsupported value throws; either
        // holdability constant is accepted.
        if (resultSetType == JdbcOdbcResultSet.TYPE_FORWARD_ONLY) {
            // no-op
        } else {
            throw new SQLException("Unsupported result set type: " + resultSetType);
        }

        if (resultSetConcurrency == JdbcOdbcResultSet.CONCUR_READ_ONLY) {
            // no-op
        } else {
            throw new SQLException("Unsupported result set concurrency: " + resultSetConcurrency);
        }

        if (resultSetHoldability == JdbcOdbcResultSet.HOLD_CURSORS_OVER_COMMIT || resultSetHoldability == JdbcOdbcResultSet.CLOSE_CURSORS_AT_COMMIT) {
            // no-op
        } else {
            throw new SQLException("Unsupported result set holdability: " + resultSetHoldability);
        }

        return new JdbcOdbcStatement(this);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
        throws SQLException
    {
        if (resultSetType == JdbcOdbcResultSet.TYPE_FORWARD_ONLY) {
            // no-op
        } else {
            throw new SQLException("Unsupported result set type: " + resultSetType);
        }

        if (resultSetConcurrency == JdbcOdbcResultSet.CONCUR_READ_ONLY) {
            // no-op
        } else {
            throw new SQLException("Unsupported result set concurrency: " + resultSetConcurrency);
        }

        if (resultSetHoldability == JdbcOdbcResultSet.HOLD_CURSORS_OVER_COMMIT || resultSetHoldability == JdbcOdbcResultSet.CLOSE_CURSORS_AT_COMMIT) {
            // no-op
        } else {
            throw new SQLException("Unsupported result set holdability: " + resultSetHoldability);
        }

        // A null SQL string fails before a statement object is created.
        return new JdbcOdbcPreparedStatement(this, Objects.requireNonNull(sql, "sql must not be null"));
    }

    @Override
    public void setClientInfo(String name, String value) {
    }

    @Override
    public void setClientInfo(Properties properties) {
    }

    @Override
    public void close() throws SQLException {
        // Returning early makes a repeated close a no-op instead of reaching the driver's
        // already-closed error.
        if (isClosed()) {
            return;
        }
        // SQLDisconnect must come before the handle is freed. If disconnecting fails, its error is
        // thrown and the connection stays open and registered, so close() can be called again.
        OdbcLibrary.INSTANCE.SQLDisconnect(getHandle()).check(getHandle());
        // The handle is freed before deregistering, because deregistering the last connection
        // closes the environment it was allocated from.
        resource.close();
        // The shared environment closes with the last connection.
        JdbcOdbcBridgeDriver.disconnect(this);
    }

    @Override
    public boolean isClosed() {
        return resource.isClosed();
    }

    private String getAttrString(short attribute) throws SQLException {
        ensureOpen();
        // The first call passes no buffer and reads the attribute's length in bytes. A zero length
        // returns an empty string without a second call.
        IntByReference lengthRef = new IntByReference();
        OdbcLibrary.INSTANCE.SQLGetConnectAttrW(getHandle(), attribute, (ByReference) null, 0, lengthRef).check(getHandle());
        int length = lengthRef.getValue();
        if (length == 0) {
            return "";
        }
        // The length is in bytes; one extra wide character leaves room for the terminator.
        try (Memory string = new Memory((long) length + JnaUtil.wcharSize())) {
            // The whole allocation is offered as the buffer length. With 2-byte wide chars, a
            // length of 8 gives a 10-byte buffer whose last two bytes leave room for the
            // terminator.
            OdbcLibrary.INSTANCE.SQLGetConnectAttrW(getHandle(), attribute, string, (int) string.size(), null).check(getHandle());
            return JnaUtil.getWideString(string, 0L);
        }
    }

    private int getAttrInt(short attribute) throws SQLException {
        ensureOpen();
        // Integer attributes are written into a 4-byte reference. A buffer length of 0 and no
        // length output follow ODBC's convention for fixed-size values.
        IntByReference ref = new IntByReference();
        OdbcLibrary.INSTANCE.SQLGetConnectAttrW(getHandle(), attribute, ref, 0, null).check(getHandle());
        return ref.getValue();
    }

    private void setAttrString(short attribute, String value) throws SQLException {
        ensureOpen();
        // SQL_NTS marks the string as terminated, so no explicit length is passed.
        OdbcLibrary.INSTANCE.SQLSetConnectAttrW(getHandle(), attribute, value, OdbcLibrary.SQL_NTS).check(getHandle());
    }

    private void setAttrInt(short attribute, int value) throws SQLException {
        ensureOpen();
        // For integer attributes, ODBC takes the value itself in the pointer argument rather than
        // an address, so the int becomes a constant pointer with length 0.
        OdbcLibrary.INSTANCE.SQLSetConnectAttrW(getHandle(), attribute, Pointer.createConstant(value), 0).check(getHandle());
    }

}
