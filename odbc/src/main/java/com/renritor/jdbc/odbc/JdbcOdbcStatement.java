/*
 * Presents one ODBC statement handle as a JDBC Statement. The constructor asks the connection
 * handle for a new statement handle and registers it under the connection's resource. Most methods
 * first check that the resource is open, then call the ODBC library and check the returned status
 * against the handle. The four-argument execute runs SQL directly and picks between a result set
 * and an update count by the column count. The fields resultSet and moreResultsRequested are
 * shared state: execute resets them, getResultSet and getUpdateCount read them, and
 * createResultSet refuses while a result set is still held.
 */
package com.renritor.jdbc.odbc;

import com.renritor.jdbc.model.AbstractJdbcStatement;
import com.renritor.jdbc.odbc.bridge.OdbcHandle;
import com.renritor.jdbc.odbc.bridge.OdbcLibrary;
import com.renritor.jdbc.odbc.bridge.OdbcResource;
import com.renritor.jdbc.odbc.bridge.util.OdbcStatus;
import com.renritor.jdbc.odbc.bridge.util.OdbcUtil;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.ShortByReference;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Objects;
import java.util.stream.IntStream;

public class JdbcOdbcStatement
        extends AbstractJdbcStatement<JdbcOdbcConnection>
{
    /**
     * Pairs the statement handle with the connection's resource; open and closed state, warnings
     * and closing all go through it.
     */
    private final OdbcResource<OdbcHandle.Statement> resource;
    /**
     * The current result set, set by execute when the statement returns columns and closed and
     * cleared before the next run; createResultSet requires it to be null.
     */
    protected JdbcOdbcResultSet resultSet;
    /**
     * Set by getMoreResults and cleared by execute; while set, getResultSet returns null and
     * getUpdateCount returns -1.
     */
    protected boolean moreResultsRequested;

    public JdbcOdbcStatement(JdbcOdbcConnection connection) throws SQLException
    {
        super(connection);
        this.resource = new OdbcResource<>(
                connection.getResource(),
                connection.getHandle().newStatementHandle()
        );
    }

    OdbcResource<OdbcHandle.Statement> getResource()
    {
        return this.resource;
    }

    OdbcHandle.Statement getHandle()
    {
        return resource.getHandle();
    }

    void ensureOpen() throws SQLException
    {
        resource.ensureOpen();
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException
    {
        // Relies on execute leaving the produced result set in the resultSet field whenever it
        // returns true.
        if (execute(sql)) {
            return resultSet;
        } else {
            throw new SQLException("No result set was produced");
        }
    }

    @Override
    public boolean isClosed()
    {
        return resource.isClosed();
    }

    @Override
    public void close() throws SQLException
    {
        // The guard makes a second close a no-op at this level.
        if (!isClosed()) {
            resource.close();
        }
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        return resource.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        resource.clearWarnings();
    }

    @Override
    public boolean getMoreResults() throws SQLException
    {
        return getMoreResults(Statement.CLOSE_CURRENT_RESULT);
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException
    {
        // The current argument is ignored; only the flag changes, and false reports that no
        // further result follows.
        moreResultsRequested = true;
        return false;
    }

    @Override
    public int getMaxFieldSize() throws SQLException
    {
        return getAttrInt(OdbcLibrary.SQL_ATTR_MAX_LENGTH);
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException
    {
        setAttrInt(OdbcLibrary.SQL_ATTR_MAX_LENGTH, max);
    }

    @Override
    public int getMaxRows() throws SQLException
    {
        // Clamps rather than wraps, so a limit of 3000000000 reports as 2147483647.
        return (int) Math.min(getLargeMaxRows(), Integer.MAX_VALUE);
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException
    {
        // SQL_ATTR_NOSCAN is the inverse of escape processing: enabling sets it to 0 and disabling
        // sets it to 1.
        setAttrInt(
                OdbcLibrary.SQL_ATTR_NOSCAN,
                enable ? 0 : 1
        );
    }

    @Override
    public int getQueryTimeout() throws SQLException
    {
        return getAttrInt(OdbcLibrary.SQL_ATTR_QUERY_TIMEOUT);
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException
    {
        setAttrInt(OdbcLibrary.SQL_ATTR_QUERY_TIMEOUT, seconds);
    }

    @Override
    public void cancel() throws SQLException
    {
        ensureOpen();
        // Passes the handle's own type so ODBC knows this is a statement handle to cancel.
        OdbcLibrary.INSTANCE.SQLCancelHandle(getHandle().getType(), getHandle()).check(getHandle());
    }

    @Override
    public void setCursorName(String name) throws SQLException
    {
        Objects.requireNonNull(name, "name must not be null");
        ensureOpen();
        // SQL_NTS marks the name as null-terminated, so no explicit length is passed.
        OdbcLibrary.INSTANCE.SQLSetCursorNameW(getHandle(), name, OdbcLibrary.SQL_NTS)
                .check(getHandle());
    }

    @Override
    public ResultSet getResultSet() throws SQLException
    {
        // Multiple result sets are not currently supported,
        // but as long as at least one result set was requested via getMoreResults(),
        // notify the caller that there are no pending ResultSets
        if (moreResultsRequested) {
            return null;
        }
        // Reached only when no further results were requested; a closed statement throws here.
        ensureOpen();
        return resultSet;
    }

    @Override
    public int getUpdateCount() throws SQLException
    {
        if ( // according to the javadoc,
             // getUpdateCount returns -1 both if the update count is not available,
             // and if the current result is a ResultSet:
                resultSet == null // if there is no ResultSet
                // and multiple ResultSets are not supported,
                // so that we can be positive about there being suitable update count:
                && !moreResultsRequested
        ) {
            return getRowCount();
        } else {
            return -1;
        }
    }

    @Override
    public long getLargeUpdateCount() throws SQLException
    {
        // Widens the int count, so -1 stays -1.
        return getUpdateCount();
    }

    @Override
    public long[] executeLargeBatch() throws SQLException
    {
        // Converts each count from executeBatch to long, keeping the order.
        return IntStream.of(executeBatch())
                .asLongStream()
                .toArray();
    }

    public JdbcOdbcResultSet createResultSet() throws SQLException
    {
        return createResultSet(null, false);
    }

    public JdbcOdbcResultSet createResultSet(boolean orphan) throws SQLException
    {
        return createResultSet(null, orphan);
    }

    public JdbcOdbcResultSet createResultSet(JdbcOdbcResultSetMetaData metadata) throws SQLException
    {
        return createResultSet(metadata, false);
    }

    /**
     * With no metadata, the result set constructor that takes only the statement and orphan flag
     * is used; the new result set is stored in resultSet, so it must be closed and the field
     * cleared before another can be made.
     */
    public JdbcOdbcResultSet createResultSet(JdbcOdbcResultSetMetaData metadata, boolean orphan)
            throws SQLException
    {
        ensureOpen();
        if (resultSet != null) {
            throw new OdbcException("Result set is not closed");
        }
        if (metadata != null) {
            resultSet = new JdbcOdbcResultSet(this, metadata, orphan);
        } else {
            resultSet = new JdbcOdbcResultSet(this, orphan);
        }
        return resultSet;
    }

    protected boolean execute(
            String sql,
            int[] columnIndexes,
            String[] columnNames,
            int autoGeneratedKeys
    ) throws SQLException
    {
        ensureOpen();
        // Any generated-keys mode other than NO_GENERATED_KEYS is rejected before anything runs.
        if (autoGeneratedKeys != Statement.NO_GENERATED_KEYS) {
            throw new SQLException("Unsupported value for autoGeneratedKeys: " + autoGeneratedKeys);
        }
        if (columnNames != null) {
            // column names are currently not supported
            throw OdbcUtil.notImplemented();
        }
        boolean result;
        // Clearing the flag lets getResultSet and getUpdateCount report on this new run.
        moreResultsRequested = false;
        // The previous result set is closed before the same handle runs new SQL.
        if (resultSet != null) {
            resultSet.close();
            resultSet = null;
        }
        // The row limit must be on the handle before SQLExecDirectW for it to cover this run.
        applyMaxRows();
        OdbcStatus rc =
                OdbcLibrary.INSTANCE.SQLExecDirectW(getHandle(), sql, OdbcLibrary.SQL_NTS);
        if (rc.code() != OdbcStatus.SQL_NO_DATA) {
            // SQL_NO_DATA (e.g. an UPDATE or DELETE that affected no rows) is not an error
            rc.check(resource);
        }
        // A positive column count marks a query; columnIndexes is passed on to the metadata.
        if (getColumnCount() > 0) {
            // the statement produces a result set
            resultSet = new JdbcOdbcResultSet(this, new JdbcOdbcResultSetMetaData(
                    this,
                    null,
                    columnIndexes
            ));
            result = true;
        } else {
            // the statement is an update statement, no result set produced
            result = false;
        }
        return result;
    }

    protected int executeUpdate(
            String sql,
            int[] columnIndexes,
            String[] columnNames,
            int autoGeneratedKeys
    ) throws SQLException
    {
        // After a false result, resultSet is null and the count comes from SQLRowCount.
        if (!execute(sql, columnIndexes, columnNames, autoGeneratedKeys)) {
            return getUpdateCount();
        } else {
            throw new SQLException("No update count was produced");
        }
    }

    /**
     * Sets the maximum rows limit (SQL_ATTR_MAX_ROWS) before the statement runs. Only a positive
     * limit is set on the statement; zero or a negative value leaves the attribute untouched.
     */
    void applyMaxRows() throws SQLException
    {
        if (getLargeMaxRows() > 0) {
            setAttrLong(OdbcLibrary.SQL_ATTR_MAX_ROWS, getLargeMaxRows());
        }
    }

    private int getRowCount() throws SQLException
    {
        ensureOpen();
        // The count is an SQLLEN, 8 bytes on 64-bit platforms.
        LongByReference ref = new LongByReference();
        OdbcLibrary.INSTANCE.SQLRowCount(getHandle(), ref).check(getHandle());
        // SQLRowCount reports the rows affected by the last run; the long value is cast to int.
        return (int) ref.getValue();
    }

    protected int getColumnCount() throws SQLException
    {
        ensureOpen();
        ShortByReference ref = new ShortByReference();
        OdbcLibrary.INSTANCE.SQLNumResultCols(getHandle(), ref).check(getHandle());
        // Zero result columns means the last run was not a query.
        return ref.getValue();
    }

    /**
     * Reads the attribute into a 64-bit buffer, passing 0 as buffer length and null for the output
     * length, then casts to int.
     */
    int getAttrInt(short attribute) throws SQLException
    {
        ensureOpen();
        // The attributes read here (query timeout, max field size) are SQLULEN, 8 bytes on 64-bit
        // platforms.
        LongByReference ref = new LongByReference();
        OdbcLibrary.INSTANCE.SQLGetStmtAttrW(getHandle(), attribute, ref, 0, null)
                .check(getHandle());
        return (int) ref.getValue();
    }

    void setAttrInt(short attribute, int value) throws SQLException
    {
        ensureOpen();
        // ODBC takes integer attribute values in the pointer argument itself, so the value is
        // wrapped as a constant pointer with length 0.
        OdbcLibrary.INSTANCE.SQLSetStmtAttrW(getHandle(), attribute, Pointer.createConstant(value), 0)
                .check(getHandle());
    }

    void setAttrLong(short attribute, long value) throws SQLException
    {
        ensureOpen();
        // Same as setAttrInt but keeps the full long, which is used for the row limit.
        OdbcLibrary.INSTANCE.SQLSetStmtAttrW(getHandle(), attribute, Pointer.createConstant(value), 0)
                .check(getHandle());
    }
}
