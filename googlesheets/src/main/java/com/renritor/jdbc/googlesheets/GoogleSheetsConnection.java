/*
 * Exposes Google Sheets as a JDBC connection: each spreadsheet visible through the service becomes
 * a schema, and each of its sheets becomes a table. Both lists are loaded lazily and cached on
 * this object until refreshMetadata or a write drops them. Writes go through write, which forwards
 * to the service, then updates or invalidates the ROWIDs handed out by rowId and evicts that
 * spreadsheet's cached tables. One closed flag is set by whichever of close or abort comes first.
 * After that, checkOpen rejects calls, and statements, ROWIDs, the worker pool and the service are
 * released.
 */
package com.renritor.jdbc.googlesheets;

import com.renritor.jdbc.model.AbstractJdbcConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTransientException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Google Sheets JDBC connection. */
public final class GoogleSheetsConnection extends AbstractJdbcConnection {
    private static final Logger log = Logger.getLogger(GoogleSheetsConnection.class.getName());

    /** A visible spreadsheet modeled as a JDBC schema. */
    record Schema(String id, String name, boolean canEdit) {}

    /**
     * sheetId is null when only a schema name was resolved.
     */
    public record ObjectIdentifiers(String spreadsheetId, Integer sheetId) {}

    private final GoogleSheetsConfig config;
    private final GoogleSheetsService service;
    /**
     * A concurrent set lets closeResources iterate it while statementClosed removes entries,
     * without a ConcurrentModificationException.
     */
    private final Set<GoogleSheetsStatement> statements = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by spreadsheet id and guarded by this object's monitor, which the synchronized methods
     * hold.
     */
    private final Map<String, List<GoogleSheetsTable>> tables = new HashMap<>();
    /**
     * Zero core threads, at most four, and a SynchronousQueue with no capacity. A fifth concurrent
     * task is therefore rejected rather than queued, and execute turns that into HYT01. Idle
     * threads exit after 60 seconds, and the threads are daemons so they never keep the JVM alive.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(
            0, 4, 60, TimeUnit.SECONDS, new SynchronousQueue<>(), task -> {
                Thread thread = new Thread(task, "Google Sheets JDBC query"); //$NON-NLS-1$
                thread.setDaemon(true);
                return thread;
            });
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile boolean readOnly;
    /**
     * Incremented only while holding this monitor. It is volatile so getMetadataVersion can read
     * it without the lock.
     */
    private volatile long metadataVersion;
    /**
     * refreshMetadata takes this lock before the object monitor. Code that holds both must use the
     * same order to avoid deadlock.
     */
    private final Object mutationLock = new Object();
    /**
     * An identity token stamped into every ROWID this connection issues, so validateRowId can
     * reject ROWIDs from other connections.
     */
    private final Object rowIdOwner = new Object();
    /**
     * Used as a weak set guarded by its own monitor, so ROWIDs no longer referenced elsewhere drop
     * out on their own.
     */
    private final Map<GoogleSheetsRowId, Boolean> rowIds = new WeakHashMap<>();
    /**
     * Holds the canonical resolved spreadsheet name, not the text the caller passed.
     */
    private volatile String schema;

    /**
     * null means not loaded yet. It is guarded by this monitor.
     */
    private List<Schema> schemas;

    GoogleSheetsConnection(GoogleSheetsConfig config, GoogleSheetsService service) {
        this.config = config;
        this.service = service;
    }

    /**
     * isInterrupted leaves the interrupt flag set, so later blocking calls still see the
     * cancellation.
     */
    void checkOpen() throws SQLException {
        if (closed.get()) {
            throw new SQLException("Connection is closed", "08003"); //$NON-NLS-1$
        }
        // Immediate metadata reads do not otherwise observe Statement cancellation/timeout.
        if (Thread.currentThread().isInterrupted()) {
            throw new SQLException("Operation cancelled", "HY008"); //$NON-NLS-1$
        }
    }

    /**
     * Titles that collide case-insensitively, and blank titles, get " [id]" appended. If that
     * still clashes with a title or an earlier generated name, underscores are added. Example: ids
     * 1 and 2 both titled "X", plus a third titled "X [1]", give "X [1]_" for id 1 and "X [2]" for
     * id 2. Sorting by id first makes the underscore assignment independent of the listing order.
     */
    synchronized List<Schema> schemas() throws SQLException {
        checkOpen();
        if (schemas == null) {
            List<GoogleSheetsService.SpreadsheetFile> files =
                    new ArrayList<>(service.listSpreadsheets(config.driveId));
            files.sort(Comparator.comparing(GoogleSheetsService.SpreadsheetFile::id));
            Map<String, Integer> occurrences = new HashMap<>();
            Set<String> used = new HashSet<>();
            for (GoogleSheetsService.SpreadsheetFile file : files) {
                String key = file.title().toLowerCase(Locale.ROOT);
                occurrences.merge(key, 1, Integer::sum);
                used.add(key);
            }
            List<Schema> result = new ArrayList<>();
            for (GoogleSheetsService.SpreadsheetFile file : files) {
                String name = file.title();
                // get never returns null here because the loop above counted every title.
                if (name.isBlank() || occurrences.get(name.toLowerCase(Locale.ROOT)) > 1) {
                    name += " [" + file.id() + "]";
                    while (!used.add(name.toLowerCase(Locale.ROOT))) {
                        name += "_";
                    }
                }
                result.add(new Schema(file.id(), name, file.canEdit()));
            }
            // The final order is case-sensitive String order on the disambiguated names.
            result.sort(Comparator.comparing(Schema::name));
            // A stale network result must not be cached if Connection.abort won the race.
            checkOpen();
            this.schemas = List.copyOf(result);
        }
        return schemas;
    }

    /**
     * Sheets are sorted by title. Each table inherits the spreadsheet's display name and canEdit
     * flag.
     */
    synchronized List<GoogleSheetsTable> tables(Schema spreadsheet) throws SQLException {
        checkOpen();
        List<GoogleSheetsTable> result = tables.get(spreadsheet.id());
        if (result == null) {
            result = service.getSpreadsheet(spreadsheet.id()).sheets().stream()
                    .sorted(Comparator.comparing(GoogleSheetsService.SheetInfo::title))
                    .map(sheet -> new GoogleSheetsTable(
                            spreadsheet.name(), spreadsheet.id(), sheet, config, service, spreadsheet.canEdit()))
                    .toList();
            // Same guard as schemas: the connection may have been closed or aborted
            // while this thread was blocked in Sheets network I/O.
            checkOpen();
            tables.put(spreadsheet.id(), result);
        }
        return result;
    }

    /**
     * The spreadsheet is chosen in this order: the explicit name, then the connection schema, then
     * the only spreadsheet if exactly one exists, and otherwise 3F000. The whole lookup is not
     * atomic, because schemas() and tables() each lock separately.
     */
    GoogleSheetsTable table(String spreadsheetName, String sheetName) throws SQLException {
        List<Schema> schemas = schemas();
        final Schema spreadsheet;
        if (spreadsheetName != null) {
            spreadsheet =
                    GoogleSheetsNames.resolve(spreadsheetName, schemas, Schema::name, "schema"); //$NON-NLS-1$
        } else if (schema != null) {
            // The stored schema is re-quoted with embedded quotes doubled, the same as quoted(),
            // so a name like My "Q" becomes "My ""Q""".
            String quoted = "\"" + schema.replace("\"", "\"\"") + "\""; //$NON-NLS-1$ //$NON-NLS-2$
            spreadsheet =
                    GoogleSheetsNames.resolve(quoted, schemas, Schema::name, "schema"); //$NON-NLS-1$
        } else if (schemas.size() == 1) {
            spreadsheet = schemas.get(0);
        } else {
            throw new SQLSyntaxErrorException("Qualify the table with a schema or set the connection schema", "3F000");
        }
        return GoogleSheetsNames.resolve(sheetName, tables(spreadsheet), table -> table.name, "table"); //$NON-NLS-1$
    }

    /** Resolves JDBC schema (spreadsheet) and optional table (sheet) names to stable Sheets IDs. */
    public synchronized ObjectIdentifiers getObjectIdentifiers(String schemaName, String tableName)
            throws SQLException {
        // Both names are raw, not SQL identifiers: each is wrapped by quoted before resolution.
        Schema spreadsheet = GoogleSheetsNames.resolve(quoted(schemaName), schemas(), Schema::name, "schema");
        if (tableName == null) {
            return new ObjectIdentifiers(spreadsheet.id(), null);
        }
        GoogleSheetsTable sheet = GoogleSheetsNames.resolve(
                quoted(tableName), tables(spreadsheet), table -> table.name, "table");
        return new ObjectIdentifiers(sheet.spreadsheetId, sheet.sheet.id());
    }

    /** Drops cached schemas and tables so the next metadata access reloads them. */
    public void refreshMetadata() throws SQLException {
        // mutationLock is taken before this monitor, the order refreshMetadata relies on. Every
        // ROWID issued so far is invalidated along with the caches.
        synchronized (mutationLock) {
            synchronized (this) {
                checkOpen();
                schemas = null;
                tables.clear();
                metadataVersion++;
                invalidateRowIds();
            }
        }
    }

    Object mutationLock() {
        return mutationLock;
    }

    /**
     * Registering the ROWID lets a later write, refresh or close reach it even though the caller
     * holds it.
     */
    GoogleSheetsRowId rowId(GoogleSheetsTable target, int rowNumber) {
        GoogleSheetsRowId rowId = new GoogleSheetsRowId(
                rowIdOwner, target.spreadsheetId, target.sheet.id(), rowNumber);
        synchronized (rowIds) {
            rowIds.put(rowId, Boolean.TRUE);
        }
        return rowId;
    }

    void validateRowId(GoogleSheetsRowId rowId, GoogleSheetsTable target) throws SQLException {
        // A null target skips the table check, so only ownership is verified.
        if (!rowId.belongsTo(rowIdOwner)
                || (target != null && !rowId.targets(target.spreadsheetId, target.sheet.id()))) {
            throw new SQLException("ROWID belongs to a different connection or table", "HY109");
        }
        // The return value is discarded. The call is made only so any exception it raises reaches
        // the caller.
        rowId.getRowNumber();
    }

    void invalidateRowIds() {
        synchronized (rowIds) {
            rowIds.keySet().forEach(GoogleSheetsRowId::invalidate);
        }
    }

    /** Advances whenever cached metadata is invalidated. */
    public long getMetadataVersion() {
        return metadataVersion;
    }

    void checkWritable() throws SQLException {
        checkOpen();
        if (readOnly) {
            throw new SQLException("Connection is read-only", "25006"); //$NON-NLS-1$
        }
    }

    /**
     * The table is resolved through the caches, then the spreadsheet is fetched again. The sheet
     * is matched by numeric id, so a rename since caching still matches, while a deleted sheet
     * gives 42S02. The rebuilt table is not put in the cache.
     */
    synchronized GoogleSheetsTable freshTable(String spreadsheetName, String sheetName) throws SQLException {
        GoogleSheetsTable requested = table(spreadsheetName, sheetName);
        if (!requested.canEdit) {
            throw new SQLException("Spreadsheet is read-only for this account", "42501"); //$NON-NLS-1$
        }
        // Keep the Sheets identifiers but reload the sheet properties before DML.
        GoogleSheetsService.SheetInfo sheet = service.getSpreadsheet(requested.spreadsheetId).sheets().stream()
                .filter(candidate -> candidate.id() == requested.sheet.id())
                .findFirst()
                .orElseThrow(() -> new SQLSyntaxErrorException("Sheet is missing or inaccessible", "42S02"));
        return new GoogleSheetsTable(requested.schema, requested.spreadsheetId, sheet, config, service, requested.canEdit);
    }

    void write(
            GoogleSheetsTable target,
            GoogleSheetsService.Mutation mutation,
            GoogleSheetsTable.Check check) throws SQLException {
        checkWritable();
        try {
            service.write(target.spreadsheetId, target.sheet.id(), mutation, check);
            // Duplicates are removed and rows sorted before each ROWID is adjusted. For example,
            // deletedRows [7, 3, 7] becomes [3, 7].
            List<Integer> deleted = mutation.deletedRows().stream().distinct().sorted().toList();
            synchronized (rowIds) {
                for (GoogleSheetsRowId rowId : rowIds.keySet()) {
                    if (rowId.targets(target.spreadsheetId, target.sheet.id())) {
                        rowId.deleted(deleted);
                    }
                }
            }
        } catch (SQLException error) {
            // On SQLState 40003, ROWIDs are invalidated for every sheet of the spreadsheet, not
            // only the target sheet.
            if ("40003".equals(error.getSQLState())) {
                synchronized (rowIds) {
                    rowIds.keySet().stream()
                            .filter(rowId -> rowId.targetsSpreadsheet(target.spreadsheetId))
                            .forEach(GoogleSheetsRowId::invalidate);
                }
            }
            throw error;
        } finally {
            // Runs on success and failure alike, so after any write attempt the next table lookup
            // reloads that spreadsheet's sheets and the metadata version advances.
            synchronized (this) {
                tables.remove(target.spreadsheetId);
                metadataVersion++;
            }
        }
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        checkOpen();
        this.schema = schema == null
                ? null
                : GoogleSheetsNames.resolve(quoted(schema), schemas(), Schema::name, "schema").name();
    }

    @Override
    public String getSchema() throws SQLException {
        checkOpen();
        return schema;
    }

    /**
     * Example: a"b becomes "a""b".
     */
    private static String quoted(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        return new GoogleSheetsDatabaseMetaData(this);
    }

    @Override
    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException {
        // A null command means the statement carries no SQL of its own.
        return statement(null, type, concurrency, holdability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability)
            throws SQLException {
        if (sql == null) {
            throw new SQLException("SQL must not be null", "HY009");
        }
        // Parsing happens here, so SQL errors are raised by prepareStatement and not at execution.
        return statement(GoogleSheetsCommand.parse(sql), type, concurrency, holdability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        if (autoGeneratedKeys != Statement.NO_GENERATED_KEYS) {
            throw new SQLFeatureNotSupportedException("Generated keys are not supported", "0A000");
        }
        // Sheets has no generated keys, so only NO_GENERATED_KEYS is accepted.
        return prepareStatement(sql);
    }

    /**
     * Exactly one combination is accepted: forward-only, read-only, HOLD_CURSORS_OVER_COMMIT.
     */
    private GoogleSheetsStatement statement(
            GoogleSheetsCommand command, int type, int concurrency, int holdability) throws SQLException {
        checkOpen();
        if (type != ResultSet.TYPE_FORWARD_ONLY || concurrency != ResultSet.CONCUR_READ_ONLY
                || holdability != ResultSet.HOLD_CURSORS_OVER_COMMIT) {
            throw new SQLFeatureNotSupportedException(
                    "Only forward-only, read-only, held result sets are supported", "0A000");
        }
        GoogleSheetsStatement statement = new GoogleSheetsStatement(this, command, config.fetchRows);
        statements.add(statement);
        // If close ran between checkOpen and add, closeResources may have missed this statement.
        // It is closed here, and checkOpen then throws 08003.
        if (closed.get()) {
            statement.close();
            checkOpen();
        }
        return statement;
    }

    void execute(Runnable task) throws SQLException {
        checkOpen();
        try {
            executor.execute(task);
        } catch (RejectedExecutionException rejected) {
            // The worker pool is bounded; report saturation instead of starting extra threads.
            checkOpen();
            throw new SQLTransientException(
                    "Connection query workers are busy; retry after pending HTTP reads finish", "HYT01");
        }
    }

    void statementClosed(GoogleSheetsStatement statement) {
        statements.remove(statement);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        checkOpen();
        return readOnly;
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        checkOpen();
        this.readOnly = readOnly;
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        checkOpen();
        return true;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        checkOpen();
        if (!autoCommit) {
            throw new SQLFeatureNotSupportedException("Transactions are not supported", "0A000");
        }
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        checkOpen();
        return Connection.TRANSACTION_NONE;
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        checkOpen();
        if (level != Connection.TRANSACTION_NONE) {
            throw new SQLFeatureNotSupportedException("Transactions are not supported", "0A000");
        }
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        checkOpen();
        if (catalog != null && !catalog.isEmpty()) {
            throw new SQLFeatureNotSupportedException("Catalogs are not supported", "0A000");
        }
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        checkOpen();
        if (holdability != ResultSet.HOLD_CURSORS_OVER_COMMIT) {
            throw new SQLFeatureNotSupportedException("Unsupported result-set holdability", "0A000");
        }
    }

    @Override
    public boolean isValid(int timeoutSeconds) throws SQLException {
        // A negative timeout throws HY092. A closed connection returns false without a network
        // call. A timeout of 0 waits without limit. Failures inside the probe, timeouts and
        // cancellation return false, but an SQLException from execute, such as a saturated pool,
        // propagates.
        if (timeoutSeconds < 0) {
            throw new SQLException("Negative validation timeout", "HY092");
        }
        if (closed.get()) {
            return false;
        }
        FutureTask<Boolean> ping = new FutureTask<>(() -> {
            // A spreadsheet listing call checks that the service is still reachable.
            service.listSpreadsheets(config.driveId);
            return true;
        });
        try {
            execute(ping);
            return timeoutSeconds == 0
                    ? ping.get()
                    : ping.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException cancelled) {
            // The interrupt flag is restored because catching InterruptedException clears it.
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException | TimeoutException | CancellationException invalid) {
            return false;
        } finally {
            // A zero/overdue timeout must not leave the probe able to run after validation reports false.
            ping.cancel(true);
        }
    }

    @Override
    public void abort(Executor runner) throws SQLException {
        if (runner == null) {
            throw new SQLException("Executor must not be null", "HY009");
        }
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        try {
            runner.execute(() -> {
                try {
                    closeResources();
                } catch (SQLException | RuntimeException error) {
                    log.log(Level.WARNING, "Could not release Google Sheets connection resources after abort", error);
                }
            });
        } catch (RejectedExecutionException rejected) {
            SQLException failure = new SQLException("Executor rejected connection abort", "HY000", rejected);
            try {
                closeResources();
            } catch (SQLException | RuntimeException cleanupFailure) {
                failure.addSuppressed(cleanupFailure);
            }
            throw failure;
        }
    }

    @Override
    public void close() throws SQLException {
        // After abort, this does nothing even if the abort cleanup is still running.
        if (closed.compareAndSet(false, true)) {
            closeResources();
        }
    }

    /**
     * ROWIDs are invalidated and cleared first, then every statement is closed. The first failure
     * is wrapped and later failures are suppressed into it. The pool is shut down with worker
     * interrupts, and try-with-resources closes the service last, even when something earlier
     * throws.
     */
    private void closeResources() throws SQLException {
        try (service) {
            try {
                synchronized (rowIds) {
                    rowIds.keySet().forEach(GoogleSheetsRowId::invalidate);
                    rowIds.clear();
                }
                SQLException failure = null;
                for (GoogleSheetsStatement statement : statements) {
                    try {
                        statement.close();
                    } catch (SQLException | RuntimeException error) {
                        if (failure == null) {
                            failure = new SQLException("Could not close connection statements", error);
                        } else {
                            failure.addSuppressed(error);
                        }
                    }
                }
                statements.clear();
                if (failure != null) {
                    throw failure;
                }
            } finally {
                executor.shutdownNow();
            }
        }
    }

    @Override
    public boolean isClosed() {
        return closed.get();
    }
}
