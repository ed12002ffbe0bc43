/*
 * Copies a scanned file database into an in-memory H2 database on the first getQueryConnection
 * call, and statements created here then run against that database. The admin engine connection
 * creates one schema and table per file table and batch-inserts its rows. After that, a reader
 * user with a random password and SELECT grants is created and opened for queries. Scan errors
 * become warnings at construction and load failures become warnings at first use; loadErrors also
 * keeps the load failures as text. Close completes the future shared with the scanner and closes
 * both H2 connections.
 */
package com.renritor.jdbc.files.api;

import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.files.FFTableReader;
import com.renritor.jdbc.files.database.FFDatabase;
import com.renritor.jdbc.files.database.FFSQLType;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableProperties;
import com.renritor.jdbc.files.database.FFTableStructure;
import com.renritor.jdbc.files.utils.FFDataTypeUtils;
import com.renritor.jdbc.model.AbstractJdbcConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/**
 * A read-only connection to the tables of a file data source. SQL runs in a private in-memory H2
 * database that the first statement fills: one H2 table per file table, with the declared column
 * types. Queries run as an H2 user that may only read, so writes are refused. Tables that fail to
 * load, and the scan errors, are reported as warnings.
 */
public class FFConnection extends AbstractJdbcConnection {

    /**
     * Rows queued before each executeBatch while loading. With 2500 rows, batches run after rows
     * 1000 and 2000, and the final flush sends the last 500.
     */
    private static final int BATCH_SIZE = 1000;

    private final FFJdbcDriver<?, ?, ?> driver;
    private final String url;
    private final FFProperties properties;
    private final FFDatabase database;
    private final CompletableFuture<Void> closedFuture;
    /**
     * Admin connection, used to create the tables, insert the rows and create the reader user. It
     * stays open until close, since H2 discards an in-memory database once its last connection
     * closes.
     */
    private Connection engine;
    /**
     * Stays null until the first getQueryConnection, which is how that method knows the database
     * has not been filled yet.
     */
    private Connection queryConnection;
    /**
     * Head of the warning chain; null when there are no warnings or after clearWarnings.
     */
    private SQLWarning warnings;
    private final List<String> loadErrors = new java.util.ArrayList<>();
    /**
     * Set once by close and never reset; checkOpen reads it.
     */
    private boolean closed;

    FFConnection(FFJdbcDriver<?, ?, ?> driver, String url, FFProperties properties, FFDatabase database,
            CompletableFuture<Void> closedFuture) {
        this.driver = driver;
        this.url = url;
        this.properties = properties;
        this.database = database;
        this.closedFuture = closedFuture;
        // Errors that the scan reported next to its tables become warnings before any statement
        // runs.
        database.errors().forEach(error -> addWarning("Scan error: " + describe(error), error));
    }

    FFJdbcDriver<?, ?, ?> getDriver() {
        return driver;
    }

    public FFDatabase getDatabase() {
        return database;
    }

    public FFProperties getProperties() {
        return properties;
    }

    /**
     * The messages of the exception and of its causes, joined.
     */
    static String describe(Throwable error) {
        // String.valueOf turns a null message into the text null. Each cause's message is appended
        // after ": " unless the text so far already contains it. So "load failed" wrapping "disk
        // full" gives "load failed: disk full", while a wrapper that repeats its cause's message
        // adds nothing.
        StringBuilder text = new StringBuilder(String.valueOf(error.getMessage()));
        // Stops at the end of the chain or at a cause that is its own cause, so a self-referencing
        // chain cannot loop.
        for (Throwable cause = error.getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause()) {
            if (cause.getMessage() != null && !text.toString().contains(cause.getMessage())) {
                text.append(": ").append(cause.getMessage());
            }
        }
        return text.toString();
    }

    /**
     * The tables that could not be loaded, with the reason, or "" when all loaded.
     */
    String loadErrors() {
        // Entries have the form "schema.table: reason" and are joined with "; ".
        return String.join("; ", loadErrors);
    }

    void addWarning(String message, Throwable cause) {
        // Each warning has no SQL state and vendor code 0. setNextWarning appends to the end of
        // the chain, so warnings keep the order in which they were added.
        SQLWarning warning = new SQLWarning(message, null, 0, cause);
        if (warnings == null) {
            warnings = warning;
        } else {
            warnings.setNextWarning(warning);
        }
    }

    /**
     * The H2 connection that runs the statements, filling the database on first use.
     */
    synchronized Connection getQueryConnection() throws SQLException {
        // Synchronized with close, so two threads cannot fill the database twice, and a fill
        // cannot overlap with a close.
        checkOpen();
        if (queryConnection == null) {
            // A random UUID names a fresh in-memory database for each connection, so connections
            // never see each other's tables. Identifiers keep their case but match in any case.
            String h2Url = "jdbc:h2:mem:ff" + UUID.randomUUID() + ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
            org.h2.Driver h2 = new org.h2.Driver();
            Properties admin = new Properties();
            admin.setProperty("user", "sa");
            admin.setProperty("password", "");
            // The admin user has full rights and only builds the database; queries never run on
            // this connection.
            engine = h2.connect(h2Url, admin);
            Set<String> schemas = new LinkedHashSet<>();
            // PUBLIC is granted to the reader even when no table lives in it.
            schemas.add("PUBLIC");
            for (FFTable<?, ?> table : database.tables()) {
                try {
                    load(table, schemas);
                } catch (Exception e) {
                    String error = table.name().schema().name() + "." + table.name().name() + ": " + describe(e);
                    loadErrors.add(error);
                    addWarning("Table not loaded: " + error, e);
                }
            }
            // The reader's password is random and is passed only in the reader Properties below.
            String password = UUID.randomUUID().toString();
            try (PreparedStatement createUser = engine.prepareStatement("CREATE USER \"reader\" PASSWORD ?");
                 Statement grant = engine.createStatement()) {
                createUser.setString(1, password);
                createUser.execute();
                // Grants cover every schema created while loading, including one whose table
                // failed and was dropped, because load adds the schema right after creating it.
                for (String schema : schemas) {
                    grant.execute("GRANT SELECT ON SCHEMA " + quote(schema) + " TO \"reader\"");
                }
            }
            Properties reader = new Properties();
            reader.setProperty("user", "reader");
            reader.setProperty("password", password);
            // Opened only after every table has been loaded, so queries never see a table that is
            // still filling. SELECT grants alone make writes fail.
            queryConnection = h2.connect(h2Url, reader);
        }
        return queryConnection;
    }

    private <T, P extends FFTableProperties> void load(FFTable<T, P> table, Set<String> schemas) throws Exception {
        FFTableStructure<T, P> structure = table.structure();
        List<ColumnInfo<T>> columns = structure.columns();
        // A table with no columns cannot be created in SQL, so it fails here and is reported as a
        // load error.
        if (columns.isEmpty()) {
            throw new SQLException("the table has no columns");
        }
        String schema = table.name().schema().name();
        String name = quote(schema) + "." + quote(table.name().name());
        // Column types are fixed once here and used both for CREATE TABLE and for converting every
        // cell, so the two agree.
        FFSQLType[] types = columns.stream().map(FFConnection::typeOf).toArray(FFSQLType[]::new);
        try (Statement ddl = engine.createStatement()) {
            ddl.execute("CREATE SCHEMA IF NOT EXISTS " + quote(schema));
            schemas.add(schema);
            StringBuilder create = new StringBuilder("CREATE TABLE ").append(name).append(" (");
            for (int i = 0; i < columns.size(); i++) {
                create.append(i == 0 ? "" : ", ").append(quote(columns.get(i).columnName())).append(' ').append(engineType(types[i]));
            }
            ddl.execute(create.append(')').toString());
            // One placeholder per column in column order; with three columns the statement ends in
            // VALUES (?, ?, ?).
            String insert = "INSERT INTO " + name + " VALUES (" + columns.stream().map(c -> "?").collect(Collectors.joining(", ")) + ")";
            long rowNumber = 0;
            try (FFTableReader<T> reader = table.openReader();
                 PreparedStatement statement = engine.prepareStatement(insert)) {
                T[] row;
                while ((row = reader.readRow()) != null) {
                    rowNumber++;
                    for (int i = 0; i < columns.size(); i++) {
                        // Rows shorter than the column list are padded with nulls, and cells past
                        // the last column are ignored. A null cell skips the value reader.
                        T cell = i < row.length ? row[i] : null;
                        Object value = cell == null ? null : columns.get(i).valueReader().apply(cell);
                        try {
                            // JDBC parameters are 1-based, so column i binds to i + 1.
                            statement.setObject(i + 1, FFDataTypeUtils.convertValue(value, types[i]));
                        } catch (IllegalArgumentException e) {
                            // The row number counts rows as they are read, starting at 1, and
                            // together with the column name it locates the cell that failed to
                            // convert.
                            throw new SQLException("row " + rowNumber + ", column " + columns.get(i).columnName() + ": "
                                    + e.getMessage() + " (raise sampleRows or declare the column)", e);
                        }
                    }
                    statement.addBatch();
                    // Flushes every BATCH_SIZE rows to bound how many rows the pending batch
                    // holds.
                    if (rowNumber % BATCH_SIZE == 0) {
                        statement.executeBatch();
                    }
                }
                // Sends the rows left over after the last full batch.
                statement.executeBatch();
            } catch (Exception e) {
                // Drops the table so a failed load leaves no partly filled table behind. The
                // exception then goes on to getQueryConnection, which records it.
                ddl.execute("DROP TABLE IF EXISTS " + name);
                throw e;
            }
        }
    }

    /**
     * The column's FFSQLType by its type name; NULL (only blank cells sampled) and unknown types
     * are VARCHAR.
     */
    static FFSQLType typeOf(ColumnInfo<?> column) {
        try {
            // valueOf throws for an unknown name and also for a null one; both cases are caught
            // below.
            FFSQLType type = FFSQLType.valueOf(column.typeName());
            return type == FFSQLType.NULL ? FFSQLType.VARCHAR : type;
        } catch (RuntimeException e) {
            return FFSQLType.VARCHAR;
        }
    }

    private static String engineType(FFSQLType type) {
        // NUMERIC becomes DECFLOAT, and any type not listed, VARCHAR included, becomes CHARACTER
        // VARYING.
        return switch (type) {
            case NUMERIC -> "DECFLOAT";
            case INTEGER -> "INTEGER";
            case BIGINT -> "BIGINT";
            case DOUBLE -> "DOUBLE PRECISION";
            case BOOLEAN -> "BOOLEAN";
            case DATE -> "DATE";
            case TIMESTAMP -> "TIMESTAMP";
            case VARBINARY -> "BINARY VARYING";
            default -> "CHARACTER VARYING";
        };
    }

    static String quote(String identifier) {
        // Wraps the name in double quotes and doubles any inner quote, so a"b becomes "a""b".
        // Quoting also keeps the name's case.
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    private void checkOpen() throws SQLException {
        if (closed) {
            // 08003 is the SQL state for a connection that does not exist.
            throw new SQLException("Connection is closed", "08003");
        }
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        return driver.createDatabaseMetaData(this, url, database);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        checkOpen();
        // The result set arguments are not used. The statement gets no SQL here, unlike
        // prepareStatement, which passes it.
        return new FFStatement(this, null);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        checkOpen();
        return new FFStatement(this, sql);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        // Queries run as a user that holds only SELECT rights.
        return true;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return warnings;
    }

    @Override
    public void clearWarnings() throws SQLException {
        warnings = null;
    }

    @Override
    public synchronized void close() throws SQLException {
        // Repeated calls return at once.
        if (closed) {
            return;
        }
        closed = true;
        // Completes the future that connect passed to the scanner, before the H2 connections
        // close.
        closedFuture.complete(null);
        // The finally closes the engine even if closing the query connection throws; once both are
        // closed, H2 discards the in-memory database.
        try {
            if (queryConnection != null) {
                queryConnection.close();
            }
        } finally {
            if (engine != null) {
                engine.close();
            }
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        return closed;
    }
}
