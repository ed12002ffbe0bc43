/*
 * Runs SQL against the connection as a JDBC statement, either from SQL text or from one prepared
 * command fixed at construction. Every execute, executeQuery, executeUpdate and batch entry goes
 * through run(). Under the statement lock, run() rejects overlapping runs, closes the previous
 * result and snapshots the fetch size, max rows and timeout; outside the lock it hands a
 * FutureTask to the connection and waits, then publishes either a result set or an update count.
 * An Execution object passed into the command checks for close, cancel and the deadline, and
 * records whether a write was submitted, so an aborted write is reported as having an unknown
 * outcome.
 */
package com.renritor.jdbc.googlesheets;

import com.renritor.jdbc.model.AbstractJdbcStatement;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.BatchUpdateException;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLTimeoutException;
import java.sql.SQLType;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class GoogleSheetsStatement extends AbstractJdbcStatement<GoogleSheetsConnection> {
    /**
     * Null for a plain statement. When set, the SQL-text methods are rejected and execute() runs
     * this command.
     */
    private final GoogleSheetsCommand prepared;
    /**
     * Values are keyed by 1-based index and already normalized by GoogleSheetsValues.parameter.
     * Each run or batch entry copies the map, so setters called later do not change work that is
     * already queued.
     */
    private final Map<Integer, Object> parameters = new HashMap<>();
    /**
     * Volatile so cancel() can read the in-flight task without taking the statement lock.
     */
    private volatile FutureTask<GoogleSheetsQuery.Data> running;
    private volatile boolean closed;
    private GoogleSheetsResultSet result;
    private int timeout;
    private boolean closeOnCompletion;
    /**
     * A value of -1 means the last execution produced a result set, or that there is no current
     * result.
     */
    private int updateCount = -1;
    private final List<BatchEntry> batchEntries = new ArrayList<>();

    private record BatchEntry(GoogleSheetsCommand command, Map<Integer, Object> parameters) {
    }

    GoogleSheetsStatement(GoogleSheetsConnection connection, GoogleSheetsCommand prepared, int fetchRows)
            throws SQLException {
        super(connection);
        this.prepared = prepared;
        this.fetchSize = fetchRows;
    }

    private void checkOpen() throws SQLException {
        connection.checkOpen();
        if (closed) {
            throw new SQLException("Statement is closed", "HY010");
        }
    }

    private boolean run(GoogleSheetsCommand command) throws SQLException {
        // Copies the current parameters so the task sees a fixed set even if setters run while it
        // executes.
        return run(command, new HashMap<>(parameters));
    }

    private boolean run(GoogleSheetsCommand command, Map<Integer, Object> values) throws SQLException {
        FutureTask<GoogleSheetsQuery.Data> task;
        int seconds;
        Execution execution;
        // Everything the task needs is captured inside this lock. A second concurrent run() fails
        // here instead of clobbering result and updateCount.
        synchronized (this) {
            checkOpen();
            if (running != null) {
                throw new SQLException("Statement is already executing", "HY010");
            }
            closeResult();
            updateCount = -1;
            // A fetch size of 0 falls back to batches of 1000 rows.
            int batch = fetchSize == 0 ? 1000 : fetchSize;
            long maximum = maxRows;
            seconds = timeout;
            execution = new Execution(seconds);
            // The lambda captures the local snapshots rather than the fields, so a setQueryTimeout
            // or setMaxRows call during execution affects only the next run.
            task = new FutureTask<>(() -> command.execute(connection, values, batch, maximum, execution));
            running = task;
        }
        try {
            connection.execute(task);
            // A timeout of 0 waits indefinitely. Execution.run() also enforces the same limit from
            // inside the command.
            GoogleSheetsQuery.Data data = seconds == 0 ? task.get() : task.get(seconds, TimeUnit.SECONDS);
            synchronized (this) {
                // Checks again after the wait, so a statement closed during execution throws
                // instead of publishing a result set that nothing will close.
                checkOpen();
                updateCount = data.updateCount();
                // A negative count marks a query. For example, data with updateCount 3 leaves
                // result null, and the method returns false.
                result = updateCount < 0 ? new GoogleSheetsResultSet(connection, this, data.columns(), data.rows()) : null;
            }
            return data.updateCount() < 0;
        } catch (TimeoutException e) {
            // If beforeWrite() had already run, the write may or may not have reached the sheet,
            // so the caller gets the unknown-outcome error instead of a plain timeout.
            if (execution.abort()) {
                throw unknownWriteOutcome();
            }
            throw new SQLTimeoutException("Query deadline exceeded", "HYT00");
        } catch (CancellationException e) {
            if (execution.abort()) {
                throw unknownWriteOutcome();
            }
            throw new SQLException("Statement cancelled", "HY008");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            if (execution.abort()) {
                throw unknownWriteOutcome();
            }
            throw new SQLException("Statement interrupted", "HY008");
        } catch (ExecutionException e) {
            // SQLExceptions thrown by the command are rethrown unchanged so their SQLState is
            // kept; any other cause is wrapped as HY000.
            if (e.getCause() instanceof SQLException sql) {
                throw sql;
            }
            throw new SQLException("Query evaluation failed", "HY000", e.getCause());
        } finally {
            // Runs on success too. Aborting makes a still-running command fail at its next check,
            // cancelling interrupts it, and clearing running allows the next run().
            execution.abort();
            task.cancel(true);
            synchronized (this) {
                running = null;
            }
        }
    }

    private SQLException unknownWriteOutcome() {
        // Row IDs are dropped before reporting because a write that may have been applied can
        // leave them pointing at the wrong rows.
        connection.invalidateRowIds();
        return GoogleSheetsClient.unknownWriteOutcome();
    }

    // Tracks deadline and cancellation; abort() reports whether a write was already submitted.
    private final class Execution implements GoogleSheetsTable.Check {
        /**
         * Captured when run() builds this object, before the task is submitted, so time spent
         * queued counts toward the deadline.
         */
        private final long started = System.nanoTime();
        private final int seconds;
        private boolean aborted;
        private boolean submitted;

        private Execution(int seconds) {
            this.seconds = seconds;
        }

        @Override
        public synchronized void run() throws SQLException {
            checkOpen();
            if (aborted) {
                throw new SQLException("Statement cancelled", "HY008");
            }
            if (seconds > 0 && System.nanoTime() - started >= TimeUnit.SECONDS.toNanos(seconds)) {
                throw new SQLTimeoutException("Query deadline exceeded", "HYT00");
            }
        }

        @Override
        public synchronized void beforeWrite() throws SQLException {
            run();
            submitted = true;
        }

        synchronized boolean abort() {
            aborted = true;
            return submitted;
        }
    }

    /**
     * Generated keys are only accepted when none are requested: no index array, no name array and
     * NO_GENERATED_KEYS.
     */
    protected boolean execute(String sql, int[] indexes, String[] names, int keys) throws SQLException {
        checkOpen();
        if (prepared != null) {
            throw new SQLException("SQL text cannot be supplied to a prepared statement",
                    "HY010");
        }
        if (indexes != null || names != null || keys != Statement.NO_GENERATED_KEYS) {
            throw new SQLFeatureNotSupportedException("Generated keys are not supported",
                    "0A000");
        }
        return run(GoogleSheetsCommand.parse(sql));
    }

    @Override
    public boolean execute() throws SQLException {
        checkOpen();
        if (prepared == null) {
            throw new SQLException("Statement has no prepared SQL", "HY010");
        }
        return run(prepared);
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        if (prepared != null) {
            throw new SQLException("SQL text cannot be supplied to a prepared statement",
                    "HY010");
        }
        GoogleSheetsCommand query = GoogleSheetsCommand.parse(sql);
        // Rejects a non-SELECT before anything is executed.
        requireQuery(query, true);
        run(query);
        return getResultSet();
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // A null prepared command fails here as well, with the executeQuery message.
        requireQuery(prepared, true);
        execute();
        return getResultSet();
    }

    @Override
    public synchronized ResultSet getResultSet() throws SQLException {
        checkOpen();
        return result;
    }

    @Override
    public int getUpdateCount() throws SQLException {
        checkOpen();
        return updateCount;
    }

    @Override
    public long getLargeUpdateCount() throws SQLException {
        // Widens the int count; -1 stays -1.
        return getUpdateCount();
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

    /**
     * Mirrors execute(sql, ...) but requires a data-modifying command and returns its count
     * instead of a flag.
     */
    protected int executeUpdate(String sql, int[] indexes, String[] names, int keys) throws SQLException {
        checkOpen();
        if (prepared != null) {
            throw new SQLException("SQL text cannot be supplied to a prepared statement",
                    "HY010");
        }
        if (indexes != null || names != null || keys != Statement.NO_GENERATED_KEYS) {
            throw new SQLFeatureNotSupportedException("Generated keys are not supported",
                    "0A000");
        }
        GoogleSheetsCommand command = GoogleSheetsCommand.parse(sql);
        requireQuery(command, false);
        run(command);
        return getUpdateCount();
    }

    @Override
    public int executeUpdate() throws SQLException {
        requireQuery(prepared, false);
        execute();
        return getUpdateCount();
    }

    @Override
    public long executeLargeUpdate() throws SQLException {
        return executeUpdate();
    }

    private static void requireQuery(GoogleSheetsCommand command, boolean query) throws SQLException {
        // The instanceof result is compared with the expected kind. Calling executeQuery (query =
        // true) on an UPDATE gives false != true, so it throws.
        if (command == null || command instanceof GoogleSheetsQuery != query) {
            throw new SQLException(query ? "executeQuery requires SELECT"
                    : "executeUpdate requires INSERT, UPDATE, or DELETE", "HY010");
        }
    }

    @Override
    public synchronized void addBatch() throws SQLException {
        checkOpen();
        requireQuery(prepared, false);
        // Copies the parameters, so the caller can set new values for the next entry without
        // changing this one.
        batchEntries.add(new BatchEntry(prepared, new HashMap<>(parameters)));
    }

    @Override
    public synchronized void addBatch(String sql) throws SQLException {
        checkOpen();
        if (prepared != null) {
            throw new SQLException("SQL text cannot be supplied to a prepared statement",
                    "HY010");
        }
        GoogleSheetsCommand command = GoogleSheetsCommand.parse(sql);
        requireQuery(command, false);
        // Entries built from SQL text carry no parameters.
        batchEntries.add(new BatchEntry(command, Map.of()));
    }

    @Override
    public synchronized void clearBatch() throws SQLException {
        checkOpen();
        batchEntries.clear();
    }

    @Override
    public int[] executeBatch() throws SQLException {
        List<BatchEntry> entries;
        synchronized (this) {
            checkOpen();
            // The list is copied and cleared under the lock, so the batch is emptied even if one
            // of its entries fails.
            entries = List.copyOf(batchEntries);
            batchEntries.clear();
        }
        int[] counts = new int[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            try {
                BatchEntry entry = entries.get(i);
                run(entry.command(), entry.parameters());
                // The entries run one at a time through run(). Each count is read right after its
                // own run, before the next entry resets updateCount.
                counts[i] = getUpdateCount();
            } catch (SQLException e) {
                // Only the counts of entries that completed are reported. If the third entry (i =
                // 2) fails, the array holds the first two counts.
                throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(),
                        Arrays.copyOf(counts, i), e);
            }
        }
        return counts;
    }

    @Override
    public long[] executeLargeBatch() throws SQLException {
        return Arrays.stream(executeBatch()).asLongStream().toArray();
    }

    @Override
    public synchronized boolean getMoreResults(int current) throws SQLException {
        checkOpen();
        // Each execution yields one result, so keeping it open while advancing is unsupported.
        // Closing it always reports no further results, with an update count of -1.
        if (current == Statement.KEEP_CURRENT_RESULT) {
            throw new SQLFeatureNotSupportedException("Multiple results are not supported",
                    "0A000");
        }
        if (current != Statement.CLOSE_CURRENT_RESULT && current != Statement.CLOSE_ALL_RESULTS) {
            throw new SQLException("Invalid result disposition", "HY092");
        }
        closeResult();
        updateCount = -1;
        return false;
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        return getMoreResults(Statement.CLOSE_CURRENT_RESULT);
    }

    private void closeResult() throws SQLException {
        GoogleSheetsResultSet previous = result;
        result = null;
        if (previous != null) {
            previous.close();
        }
    }

    /**
     * Called when a result set closes. Only the current result clears the field and can trigger
     * closeOnCompletion; closing a stale result set does nothing.
     */
    synchronized void resultClosed(GoogleSheetsResultSet closedResult) throws SQLException {
        if (result == closedResult) {
            result = null;
            if (closeOnCompletion) {
                close();
            }
        }
    }

    @Override
    public void cancel() throws SQLException {
        checkOpen();
        // Reads the volatile field without the lock. The cancelled task surfaces in run() as a
        // CancellationException.
        FutureTask<?> task = running;
        if (task != null) {
            task.cancel(true);
        }
    }

    @Override
    public synchronized void close() throws SQLException {
        // Repeated calls do nothing. A task still running is cancelled, and the thread waiting in
        // run() then fails its second checkOpen or gets a cancellation.
        if (!closed) {
            closed = true;
            if (running != null) {
                running.cancel(true);
            }
            closeResult();
            parameters.clear();
            batchEntries.clear();
            connection.statementClosed(this);
        }
    }

    @Override
    public boolean isClosed() {
        // Also reports closed when the connection is closed, even if close() was never called.
        return closed || connection.isClosed();
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        checkOpen();
        closeOnCompletion = true;
    }

    @Override
    public boolean isCloseOnCompletion() {
        return closeOnCompletion;
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        checkOpen();
        return timeout;
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        checkOpen();
        // Zero means no limit. The new value applies from the next run, because run() snapshots
        // it.
        if (seconds < 0) {
            throw new SQLException("Negative query timeout", "HY092");
        }
        timeout = seconds;
    }

    @Override
    public synchronized void setObject(int index, Object value) throws SQLException {
        checkOpen();
        // A row ID is checked against the connection before the index is validated.
        if (value instanceof GoogleSheetsRowId rowId) {
            connection.validateRowId(rowId, null);
        }
        if (prepared == null || index < 1 || index > prepared.parameterCount()) {
            throw new SQLException("Invalid parameter index", "07009");
        }
        parameters.put(index, GoogleSheetsValues.parameter(value));
    }

    @Override
    public void setObject(int index, Object value, int type, int scale) throws SQLException {
        // Conversion is skipped for null, for OTHER and JAVA_OBJECT, and for a STRUCT or ROWID
        // value that is already the driver's own type; those are passed through as given.
        if (value != null && type != Types.OTHER && type != Types.JAVA_OBJECT
                && !(type == Types.STRUCT && value instanceof GoogleSheetsCell)
                && !(type == Types.ROWID && value instanceof GoogleSheetsRowId)) {
            try {
                value = switch (type) {
                    // Accepts a Boolean, "true" or "false" in any case, or "1" and "0". Any other
                    // text throws SQLDataException 22018.
                    case Types.BOOLEAN, Types.BIT -> value instanceof Boolean ? value
                            : "true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()) ? true
                            : "false".equalsIgnoreCase(value.toString()) || "0".equals(value.toString()) ? false
                            : throwParameter();
                    // The exact conversions throw ArithmeticException on a fraction or overflow.
                    // For example, 300 as TINYINT is reported as SQLDataException 22018.
                    case Types.TINYINT -> GoogleSheetsValues.number(value).byteValueExact();
                    case Types.SMALLINT -> GoogleSheetsValues.number(value).shortValueExact();
                    case Types.INTEGER -> GoogleSheetsValues.number(value).intValueExact();
                    case Types.BIGINT -> GoogleSheetsValues.number(value).longValueExact();
                    // Rounds half up to the requested scale, so 2.345 with scale 2 becomes 2.35.
                    case Types.DECIMAL, Types.NUMERIC ->
                            GoogleSheetsValues.number(value).setScale(scale, RoundingMode.HALF_UP);
                    case Types.FLOAT, Types.REAL, Types.DOUBLE ->
                            GoogleSheetsValues.number(value).doubleValue();
                    case Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.NVARCHAR -> value.toString();
                    // Other values are parsed from their text. A string that Date.valueOf cannot
                    // parse throws IllegalArgumentException, which becomes 22018.
                    case Types.DATE -> value instanceof LocalDate || value instanceof Date
                            ? value : Date.valueOf(value.toString());
                    case Types.TIME -> value instanceof LocalTime || value instanceof Time
                            ? value : Time.valueOf(value.toString());
                    case Types.TIMESTAMP -> value instanceof LocalDateTime || value instanceof Timestamp
                            ? value : Timestamp.valueOf(value.toString());
                    // This exception is not caught by the clause below, so an unsupported type
                    // keeps its 0A000 state.
                    default -> throw new SQLFeatureNotSupportedException("Unsupported parameter SQL type",
                            "0A000");
                };
            } catch (IllegalArgumentException | ArithmeticException e) {
                throw new SQLDataException("Parameter cannot be converted to the requested SQL type",
                        "22018");
            }
        }
        setObject(index, value);
    }

    @Override
    public void setObject(int i, Object x, SQLType type) throws SQLException {
        // Uses scale 0, which rounds DECIMAL and NUMERIC values to whole numbers.
        setObject(i, x, type, 0);
    }

    @Override
    public void setObject(int i, Object x, SQLType type, int scale) throws SQLException {
        // The vendor type number is used as the java.sql.Types code.
        if (type == null || type.getVendorTypeNumber() == null) {
            throw new SQLException("SQL type is required", "HY009");
        }
        setObject(i, x, type.getVendorTypeNumber().intValue(), scale);
    }

    /**
     * Declared to return Object so it can stand as a branch of the boolean conditional expression.
     */
    private static Object throwParameter() throws SQLException {
        throw new SQLDataException("Invalid boolean parameter", "22018");
    }

    @Override
    public void setNull(int i, int type) throws SQLException {
        // The SQL type is ignored and a null value is stored.
        setObject(i, null);
    }

    @Override
    public void setRowId(int i, RowId value) throws SQLException {
        setObject(i, value);
    }

    @Override
    public void setNull(int i, int type, String name) throws SQLException {
        setObject(i, null);
    }

    @Override
    public void setBoolean(int i, boolean x) throws SQLException {
        setObject(i, x);
    }

    @Override
    public void setByte(int i, byte x) throws SQLException {
        setObject(i, x);
    }

    @Override
    public void setShort(int i, short x) throws SQLException {
        setObject(i, x);
    }

    @Override
    public void setInt(int i, int x) throws SQLException {
        setObject(i, x);
    }

    @Override
    public void setLong(int i, long x) throws SQLException {
        setObject(i, x);
    }

    @Override
    public void setFloat(int i, float x) throws SQLException {
        setObject(i, x);
    }

    @Override
    public void setDouble(int i, double x) throws SQLException {
        setObject(i, x);
    }

    @Override
    public void setBigDecimal(int i, BigDecimal x) throws SQLException {
        setObject(i, x);
    }

    @Override
    public void setString(int i, String x) throws SQLException {
        setObject(i, x);
    }

    @Override
    public void setNString(int i, String x) throws SQLException {
        setObject(i, x);
    }

    @Override
    public void setDate(int i, Date x) throws SQLException {
        setObject(i, x);
    }

    @Override
    public void setDate(int i, Date x, Calendar cal) throws SQLException {
        // The value's instant is converted to a local date in the calendar's zone. A null value or
        // a null calendar passes the Date through unchanged.
        setObject(i, x == null || cal == null ? x
                : Instant.ofEpochMilli(x.getTime()).atZone(cal.getTimeZone().toZoneId()).toLocalDate());
    }

    @Override
    public void setTime(int i, Time x, Calendar cal) throws SQLException {
        setObject(i, x == null || cal == null ? x
                : Instant.ofEpochMilli(x.getTime()).atZone(cal.getTimeZone().toZoneId()).toLocalTime());
    }

    @Override
    public void setTimestamp(int i, Timestamp x, Calendar cal) throws SQLException {
        // Converts through the instant to a LocalDateTime in the calendar's zone, which keeps the
        // full nanosecond precision.
        setObject(i, x == null || cal == null ? x
                : x.toInstant().atZone(cal.getTimeZone().toZoneId()).toLocalDateTime());
    }

    @Override
    public synchronized void clearParameters() throws SQLException {
        checkOpen();
        // Batch entries that were already added keep their own copies of the parameters.
        parameters.clear();
    }
}
