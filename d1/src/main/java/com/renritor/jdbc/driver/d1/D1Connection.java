/*
 * Sends SQL and catalog lookups to the D1 REST API over one HttpClient and turns the JSON replies
 * into D1Execution, D1Response and D1Database values. A statement calls send to start a POST to
 * its database's /raw endpoint and later calls receive to wait for it, while database records and
 * listings use get. Both paths meet in exchange, which retries failed GETs, stores diagnostics in
 * lastRequestDiagnostics and maps failures to SQLExceptions, while limitedBody caps the size of
 * every reply. The current database is fetched by verifyConnectivity or lazily by
 * statementDatabase and switched by setCatalog, and refreshDatabases caches the account's list.
 */
package com.renritor.jdbc.driver.d1;

import com.renritor.jdbc.model.AbstractJdbcConnection;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLTimeoutException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;

/**
 * HTTP client of the Cloudflare D1 REST API. SQL goes to the database's /raw endpoint; catalogs
 * are the account's databases. D1 keeps no session, so close only rejects further requests and
 * closes the statements of this connection.
 */
public final class D1Connection extends AbstractJdbcConnection {
    /**
     * One Gson for all connections, used only to write request bodies.
     */
    private static final Gson GSON = new Gson();
    /** Databases asked for per page when listing the account's databases. */
    private static final int LIST_PAGE_SIZE = 1000;
    /**
     * What getSchema reports for every database.
     */
    private static final String SCHEMA = "main";

    private final String url;
    private final D1Config config;
    private final HttpClient client;
    /**
     * Open statements, added by registerStatement and removed by statementClosed; a concurrent
     * set, so adding and removing need no lock.
     */
    private final Set<D1Statement> statements = ConcurrentHashMap.newKeySet();
    /**
     * Volatile, so a close on one thread is seen by checkOpen on others.
     */
    private volatile boolean closed;
    /** The database new statements run against; switched by setCatalog. */
    private volatile D1Database database;
    /**
     * The cached listing and the System.nanoTime it was loaded at, read and written only inside
     * the synchronized refreshDatabases.
     */
    private List<D1Database> databases;
    private long databasesLoadedAt;
    /**
     * Replaced after every exchange, failed ones included, so callers can read the status,
     * attempts and rate-limit headers even after an error; it is never null.
     */
    private volatile D1RequestDiagnostics lastRequestDiagnostics = D1RequestDiagnostics.EMPTY;

    D1Connection(String url, D1Config config) throws SQLException {
        this.url = url;
        this.config = config;
        // Only the connect timeout is set on the client; each request gets its own timeout in
        // requestBuilder.
        this.client = HttpClient.newBuilder().connectTimeout(config.connectTimeout).build();
    }

    /**
     * One HTTP exchange in flight. The future is what a statement cancels; the request is kept so
     * that a GET can be sent again.
     */
    record D1PendingRequest(HttpRequest request, CompletableFuture<HttpResponse<byte[]>> future, long startedNanos) {
    }

    D1Config config() {
        return config;
    }

    /** Posts a /raw request for the target database; a null timeout means none. */
    D1PendingRequest send(JsonObject request, Duration timeout, D1Database target) throws SQLException {
        checkOpen();
        // The request object is written as UTF-8 JSON; start begins the exchange without waiting,
        // so the statement holds a future it can cancel.
        HttpRequest.Builder builder = requestBuilder(config.rawEndpoint(target.id()), timeout)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(request), StandardCharsets.UTF_8));
        return start(builder.build());
    }

    D1Execution receive(D1PendingRequest pending) throws SQLException {
        // exchange has already rejected a non-2xx status or a missing success flag, so only the
        // shape of the result is checked here.
        Envelope envelope = exchange(pending);
        JsonElement result = envelope.body().get("result");
        if (result == null || !result.isJsonArray()) {
            throw new SQLException("Invalid response from Cloudflare D1 API: result is not an array", "08006");
        }
        List<D1Response> responses = new ArrayList<>();
        // Each element becomes one D1Response, in order; response throws for any element marked
        // unsuccessful, which fails the whole call.
        for (JsonElement element : result.getAsJsonArray()) {
            responses.add(response(element.getAsJsonObject()));
        }
        // The copy makes the list unmodifiable, and the envelope's messages become the warning
        // chain.
        return new D1Execution(List.copyOf(responses), warnings(envelope.body()), envelope.diagnostics());
    }

    public D1RequestDiagnostics getLastRequestDiagnostics() {
        return lastRequestDiagnostics;
    }

    /**
     * Uses connectTimeout, unlike the lazy fetch in statementDatabase, which uses queryTimeout.
     */
    void verifyConnectivity() throws SQLException {
        // Reading the database's own record checks the token, the account and the database ID.
        database = fetchDatabase(config.databaseId, config.connectTimeout);
    }

    /**
     * The account's databases (only those named by databaseIds, when set). The list is reloaded
     * once it is older than catalogCacheTtl; a TTL of 0 reloads it on every call.
     */
    synchronized List<D1Database> refreshDatabases() throws SQLException {
        checkOpen();
        // Differences of nanoTime are unaffected by wall-clock changes, and a null list always
        // loads.
        long now = System.nanoTime();
        if (databases != null && now - databasesLoadedAt < config.catalogCacheTtl.toNanos()) {
            return databases;
        }
        List<D1Database> loaded = new ArrayList<>();
        int fetched = 0;
        for (int page = 1; ; page++) {
            // Pages are numbered from 1, and each asks for LIST_PAGE_SIZE entries.
            URI endpoint = URI.create(config.databasesEndpoint() + "?page=" + page + "&per_page=" + LIST_PAGE_SIZE);
            JsonObject body = get(endpoint, config.queryTimeout);
            // A reply without a result array counts as an empty page, which ends the loop.
            JsonArray items = body.has("result") && body.get("result").isJsonArray()
                ? body.getAsJsonArray("result")
                : new JsonArray();
            for (JsonElement item : items) {
                D1Database listed = database(item.getAsJsonObject());
                // The databaseIds filter applies after fetching, so fetched counts every listed
                // entry; total_count is compared with that count, not with the filtered one.
                if (config.databaseIds.isEmpty() || config.databaseIds.contains(listed.id())) {
                    loaded.add(listed);
                }
            }
            fetched += items.size();
            JsonObject info = body.has("result_info") && body.get("result_info").isJsonObject()
                ? body.getAsJsonObject("result_info")
                : null;
            // Without a total the listing ends at the first short page.
            long total = info != null && info.has("total_count") ? info.get("total_count").getAsLong() : -1;
            // With total_count 2500, pages of 1000, 1000 and 500 bring fetched to 2500 and stop
            // after page 3; without a total, a page of 999 stops, and an empty page always stops.
            if (items.isEmpty() || (total >= 0 ? fetched >= total : items.size() < LIST_PAGE_SIZE)) {
                break;
            }
        }
        // The stored list is immutable, so callers can keep it; the load time is the one taken
        // before loading began.
        databases = List.copyOf(loaded);
        databasesLoadedAt = now;
        return databases;
    }

    D1Database statementDatabase() throws SQLException {
        // The volatile field is read once, so the null check and the return see the same value.
        D1Database current = database;
        if (current == null) {
            current = fetchDatabase(config.databaseId, config.queryTimeout);
            database = current;
        }
        return current;
    }

    void registerStatement(D1Statement statement) throws SQLException {
        // Checked first, so a statement cannot register on a closed connection.
        checkOpen();
        statements.add(statement);
    }

    void statementClosed(D1Statement statement) {
        statements.remove(statement);
    }

    /** D1 runs the SQLite text as given; the target database needs no rewriting of it. */
    String nativeSQL(String sql, D1Database target) {
        return sql;
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        // Resolving the current database may fetch it over the network.
        checkOpen();
        return nativeSQL(sql, statementDatabase());
    }

    void checkOpen() throws SQLException {
        if (closed) {
            // SQLState 08003 is the standard code for a connection that does not exist.
            throw new SQLException("Connection is closed", "08003");
        }
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        // The holdability is accepted but not used; a null SQL makes a plain Statement.
        validateResultSet(resultSetType, resultSetConcurrency);
        checkOpen();
        return new D1Statement(this, null, Statement.NO_GENERATED_KEYS);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        validateResultSet(resultSetType, resultSetConcurrency);
        checkOpen();
        return new D1Statement(this, sql, Statement.NO_GENERATED_KEYS);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        checkOpen();
        // Only the two JDBC constants are accepted, and any other value fails before a statement
        // exists.
        if (autoGeneratedKeys != Statement.NO_GENERATED_KEYS && autoGeneratedKeys != Statement.RETURN_GENERATED_KEYS) {
            throw new SQLException("Invalid autoGeneratedKeys value: " + autoGeneratedKeys);
        }
        return new D1Statement(this, sql, autoGeneratedKeys);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        // The keys returned are always the last row ids, whatever columns are named.
        checkOpen();
        return new D1Statement(this, sql, Statement.RETURN_GENERATED_KEYS);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        // Works like the columnIndexes form: the names do not change which keys come back.
        checkOpen();
        return new D1Statement(this, sql, Statement.RETURN_GENERATED_KEYS);
    }

    private static void validateResultSet(int type, int concurrency) throws SQLException {
        if (type != ResultSet.TYPE_FORWARD_ONLY || concurrency != ResultSet.CONCUR_READ_ONLY) {
            throw new SQLFeatureNotSupportedException("Only forward-only, read-only result sets are supported");
        }
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        // A new metadata object on each call, holding this connection and its URL.
        return new D1DatabaseMetaData(this, url);
    }

    /** The catalog is the name of the database that statements run against. */
    @Override
    public String getCatalog() throws SQLException {
        checkOpen();
        // May fetch the database record first when none is loaded yet.
        return statementDatabase().name();
    }

    /** Switches later statements to the account's database of that name. */
    @Override
    public void setCatalog(String catalog) throws SQLException {
        checkOpen();
        D1Database current = database;
        // Naming the current database needs no listing; otherwise the cached listing is searched,
        // so only databases allowed by databaseIds can be chosen.
        if (current != null && current.name().equals(catalog)) {
            return;
        }
        for (D1Database candidate : refreshDatabases()) {
            // With duplicate names the first listed database wins; no match throws SQLState 3D000.
            if (candidate.name().equals(catalog)) {
                database = candidate;
                return;
            }
        }
        throw new SQLException("Unknown Cloudflare D1 database: " + catalog, "3D000");
    }

    /** SQLite names the schema of the database itself "main". */
    @Override
    public String getSchema() {
        return SCHEMA;
    }

    @Override
    public void close() {
        // A second close does nothing; setting closed first makes checkOpen refuse new statements
        // and requests while the existing statements close.
        if (closed) {
            return;
        }
        closed = true;
        // A copy, because each statement's close calls statementClosed.
        for (D1Statement statement : List.copyOf(statements)) {
            statement.close();
        }
        statements.clear();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * Reads one database record by ID with the given timeout; a reply without a result object is
     * reported as SQLState 08006.
     */
    private D1Database fetchDatabase(String databaseId, Duration timeout) throws SQLException {
        JsonObject body = get(config.databaseEndpoint(databaseId), timeout);
        if (!body.has("result") || !body.get("result").isJsonObject()) {
            throw new SQLException("Invalid response from Cloudflare D1 API: no database record", "08006");
        }
        return database(body.getAsJsonObject("result"));
    }

    private JsonObject get(URI endpoint, Duration timeout) throws SQLException {
        checkOpen();
        // Starts the request and waits for it in one step; GETs are the only requests exchange
        // retries.
        return exchange(start(requestBuilder(endpoint, timeout).GET().build())).body();
    }

    private HttpRequest.Builder requestBuilder(URI endpoint, Duration timeout) {
        // Every request carries the bearer token and a User-Agent made of the driver name and its
        // major.minor version.
        HttpRequest.Builder builder = HttpRequest.newBuilder(endpoint)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer " + config.apiToken)
            .header("User-Agent", D1Driver.DRIVER_NAME + "/" + D1Driver.DRIVER_VERSION_MAJOR + "." + D1Driver.DRIVER_VERSION_MINOR);
        // A null timeout leaves the request with no timeout of its own.
        if (timeout != null) {
            builder.timeout(timeout);
        }
        return builder;
    }

    private D1PendingRequest start(HttpRequest request) {
        // startedNanos is taken once here, so elapsed times in diagnostics include every retry and
        // pause.
        return new D1PendingRequest(request, client.sendAsync(request, limitedBody(config.bodyLimit)), System.nanoTime());
    }

    /**
     * Waits for the reply and checks the envelope. A GET that fails with 429 or 5xx, or cannot
     * connect, is sent again up to maxRetries times; other requests are sent once.
     */
    private Envelope exchange(D1PendingRequest pending) throws SQLException {
        // Only GETs are retried; a POST's outcome always comes from its first send.
        boolean retryable = "GET".equals(pending.request().method());
        CompletableFuture<HttpResponse<byte[]>> future = pending.future();
        // attempts counts sends: with maxRetries 2 the request goes out at most three times,
        // because attempts 1 and 2 pass the retry check and attempt 3 does not.
        int attempts = 1;
        while (true) {
            HttpResponse<byte[]> response;
            try {
                response = future.get();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the request cancelled before throwing HY008.
                Thread.currentThread().interrupt();
                future.cancel(true);
                lastRequestDiagnostics = diagnostics(pending, attempts, null);
                throw new SQLException("Cloudflare D1 request interrupted", "HY008", e);
            } catch (CancellationException e) {
                lastRequestDiagnostics = diagnostics(pending, attempts, null);
                throw new SQLException("Cloudflare D1 request cancelled", "HY008", e);
            } catch (ExecutionException e) {
                // Among failures raised as exceptions, only connection failures are retried, with
                // the plain backoff since there is no Retry-After header.
                if (retryable && attempts <= config.maxRetries && hasCause(e.getCause(), ConnectException.class)) {
                    pause(retryDelay(attempts, null));
                    attempts++;
                    future = client.sendAsync(pending.request(), limitedBody(config.bodyLimit));
                    continue;
                }
                lastRequestDiagnostics = diagnostics(pending, attempts, null);
                // Every other failure, timeouts and size-limit breaches included, is mapped by
                // requestException.
                throw requestException(e.getCause());
            }
            int status = response.statusCode();
            // Any 429 or 5xx reply is retried until attempts exceeds maxRetries; the last such
            // reply falls through and is reported like any other error.
            if (retryable && attempts <= config.maxRetries && (status == 429 || status >= 500)) {
                pause(retryDelay(attempts, response.headers().firstValue("Retry-After").orElse(null)));
                attempts++;
                future = client.sendAsync(pending.request(), limitedBody(config.bodyLimit));
                continue;
            }
            // Stored before the body is parsed, so the diagnostics stay set when parsing fails.
            D1RequestDiagnostics diagnostics = diagnostics(pending, attempts, response);
            lastRequestDiagnostics = diagnostics;
            JsonObject body;
            try {
                // getAsJsonObject throws IllegalStateException for valid JSON that is not an
                // object, so both cases become 08006 with the status as vendor code.
                body = JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (JsonParseException | IllegalStateException e) {
                throw new SQLException("Invalid response from Cloudflare D1 API (HTTP " + status + ")", "08006", status, e);
            }
            // success must be a JSON true; an absent or false flag is a failure even with a 2xx
            // status.
            boolean success = body.has("success") && body.get("success").isJsonPrimitive()
                && body.get("success").getAsBoolean();
            if (status < 200 || status >= 300 || !success) {
                throw apiException(status, body);
            }
            return new Envelope(body, diagnostics);
        }
    }

    /**
     * Exponential backoff from retryBaseDelay; a Retry-After header (seconds or HTTP date) replaces
     * it. Either way the wait is at most retryMaxDelay.
     */
    Duration retryDelay(int attempt, String retryAfter) {
        Duration delay = null;
        if (retryAfter != null) {
            try {
                // A numeric header counts in seconds, so "5" waits 5 s.
                delay = Duration.ofSeconds(Long.parseLong(retryAfter.trim()));
            } catch (NumberFormatException e) {
                try {
                    // Otherwise the header is read as an HTTP date; a date already past gives a
                    // negative delay, which is clamped below.
                    delay = Duration.between(ZonedDateTime.now(),
                        ZonedDateTime.parse(retryAfter.trim(), DateTimeFormatter.RFC_1123_DATE_TIME));
                } catch (RuntimeException ignored) {
                    // An unreadable header falls back to the backoff.
                }
            }
        }
        if (delay == null) {
            // The base doubles with each attempt: with a 200 ms base, attempts 1, 2 and 3 wait
            // 200, 400 and 800 ms; the shift stops at 30 to stay in range.
            delay = config.retryBaseDelay.multipliedBy(1L << Math.min(attempt - 1, 30));
        }
        if (delay.isNegative()) {
            delay = Duration.ZERO;
        }
        // The cap applies to header delays too, so a Retry-After longer than retryMaxDelay is cut
        // to it.
        return delay.compareTo(config.retryMaxDelay) > 0 ? config.retryMaxDelay : delay;
    }

    /**
     * Sleeps between retries; an interrupt restores the flag and aborts with HY008.
     */
    private static void pause(Duration delay) throws SQLException {
        try {
            Thread.sleep(delay.toMillis());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException("Cloudflare D1 request interrupted", "HY008", e);
        }
    }

    private static D1RequestDiagnostics diagnostics(D1PendingRequest pending, int attempts, HttpResponse<?> response) {
        long elapsed = Duration.ofNanos(System.nanoTime() - pending.startedNanos()).toMillis();
        // A failure with no reply records status 0 and no headers.
        if (response == null) {
            return new D1RequestDiagnostics(0, elapsed, attempts, null, null, null, null);
        }
        return new D1RequestDiagnostics(
            response.statusCode(),
            elapsed,
            attempts,
            response.headers().firstValue("CF-Ray").orElse(null),
            response.headers().firstValue("RateLimit").orElse(null),
            response.headers().firstValue("RateLimit-Policy").orElse(null),
            response.headers().firstValue("Retry-After").orElse(null));
    }

    /**
     * The message lists every error as "[code] message"; the first code is the vendor code. An
     * authentication failure has SQLState 28000, another client error 42000.
     */
    private static SQLException apiException(int status, JsonObject body) {
        StringBuilder message = new StringBuilder("Cloudflare D1 API error (HTTP ").append(status).append(')');
        // The vendor code stays the HTTP status unless the first error carries a code.
        int code = status;
        boolean first = true;
        if (body.has("errors") && body.get("errors").isJsonArray()) {
            for (JsonElement element : body.getAsJsonArray("errors")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject error = element.getAsJsonObject();
                message.append(first ? ": " : "; ");
                if (error.has("code") && error.get("code").isJsonPrimitive()) {
                    // Only the first error's code is used: HTTP 400 with errors [{code 1234,
                    // message "x"}, {code 5, message "y"}] gives a message ending ": [1234] x; [5]
                    // y" and vendor code 1234.
                    if (first) {
                        code = error.get("code").getAsInt();
                    }
                    message.append('[').append(error.get("code").getAsString()).append("] ");
                }
                // An error without a message is shown as its JSON text.
                message.append(error.has("message") ? error.get("message").getAsString() : error.toString());
                first = false;
            }
        }
        // 401 and 403 give 28000 and other 4xx give 42000; anything else, such as a 5xx or a 2xx
        // with success false, gives HY000.
        String sqlState = status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN
            ? "28000" : status >= 400 && status < 500 ? "42000" : "HY000";
        return new SQLException(message.toString(), sqlState, code);
    }

    private SQLException requestException(Throwable cause) {
        // Messages name the authority of the API URL, not its path.
        String endpoint = config.apiUrl.getAuthority();
        // Checked first, so a breach of the size limit is reported as 54000 whatever else the
        // chain holds.
        if (hasCause(cause, ResponseTooLargeException.class)) {
            return new SQLException(
                "Cloudflare D1 response exceeds maxResponseBytes (" + config.bodyLimit + ")", "54000", cause);
        }
        // The HTTP client may report a cancelled future as a failure caused by the cancellation.
        if (hasCause(cause, CancellationException.class)) {
            return new SQLException("Cloudflare D1 request cancelled", "HY008", cause);
        }
        if (hasCause(cause, HttpTimeoutException.class)) {
            return new SQLTimeoutException(
                "Cloudflare D1 API at " + endpoint + " did not respond within the timeout", "HYT00", cause);
        }
        if (hasCause(cause, ConnectException.class)) {
            return new SQLException("Cloudflare D1 API at " + endpoint + " is unreachable", "08001", cause);
        }
        // Any other failure is also 08001, with the cause's text in the message.
        return new SQLException("Cloudflare D1 request to " + endpoint + " failed: " + cause, "08001", cause);
    }

    private static boolean hasCause(Throwable throwable, Class<? extends Throwable> type) {
        // The walk starts at the throwable itself and follows getCause to the end of the chain.
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (type.isInstance(current)) {
                return true;
            }
        }
        return false;
    }

    /** The envelope's messages become a warning chain, in order. */
    private static SQLWarning warnings(JsonObject body) {
        SQLWarning head = null;
        if (body.has("messages") && body.get("messages").isJsonArray()) {
            for (JsonElement element : body.getAsJsonArray("messages")) {
                SQLWarning warning;
                if (element.isJsonObject()) {
                    JsonObject item = element.getAsJsonObject();
                    warning = new SQLWarning(
                        item.has("message") ? item.get("message").getAsString() : item.toString(),
                        null,
                        item.has("code") && item.get("code").isJsonPrimitive() ? item.get("code").getAsInt() : 0);
                } else {
                    warning = new SQLWarning(element.isJsonPrimitive() ? element.getAsString() : element.toString());
                }
                if (head == null) {
                    head = warning;
                } else {
                    // setNextWarning appends to the end of the chain, so the messages keep their
                    // order; with no messages the result is null.
                    head.setNextWarning(warning);
                }
            }
        }
        return head;
    }

    private static D1Response response(JsonObject item) throws SQLException {
        // Only an explicit false fails; an entry without success counts as a success.
        if (item.has("success") && item.get("success").isJsonPrimitive() && !item.get("success").getAsBoolean()) {
            throw new SQLException("Cloudflare D1 statement failed: " + text(item, "error"), "42000");
        }
        JsonObject results = item.has("results") && item.get("results").isJsonObject()
            ? item.getAsJsonObject("results")
            : new JsonObject();
        JsonArray columnArray = results.has("columns") && results.get("columns").isJsonArray()
            ? results.getAsJsonArray("columns")
            : new JsonArray();
        String[] columns = new String[columnArray.size()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = columnArray.get(i).getAsString();
        }
        JsonArray rowArray = results.has("rows") && results.get("rows").isJsonArray()
            ? results.getAsJsonArray("rows")
            : new JsonArray();
        Object[][] rows = new Object[rowArray.size()][];
        for (int r = 0; r < rows.length; r++) {
            JsonArray values = rowArray.get(r).getAsJsonArray();
            Object[] row = new Object[columns.length];
            // Each row has exactly one cell per column: with two columns, [1] gives {1, null} and
            // [1, 2, 3] gives {1, 2}.
            for (int c = 0; c < row.length && c < values.size(); c++) {
                row[c] = value(values.get(c));
            }
            rows[r] = row;
        }
        JsonObject meta = item.has("meta") && item.get("meta").isJsonObject() ? item.getAsJsonObject("meta") : new JsonObject();
        JsonObject timings = meta.has("timings") && meta.get("timings").isJsonObject()
            ? meta.getAsJsonObject("timings")
            : new JsonObject();
        // sql_duration_ms under timings is preferred over meta.duration; with neither, the
        // duration is null.
        Double duration = number(timings, "sql_duration_ms") != null
            ? Double.valueOf(number(timings, "sql_duration_ms").doubleValue())
            : number(meta, "duration") != null ? Double.valueOf(number(meta, "duration").doubleValue()) : null;
        // Absent counts such as changes, rows_read and rows_written become 0, while last_row_id,
        // size_after and the flags become null.
        return new D1Response(
            columns,
            rows,
            longValue(meta, "changes"),
            number(meta, "last_row_id") == null ? null : number(meta, "last_row_id").longValue(),
            text(meta, "served_by_region"),
            text(meta, "served_by_colo"),
            longValue(meta, "rows_read"),
            longValue(meta, "rows_written"),
            duration,
            number(meta, "size_after") == null ? null : number(meta, "size_after").longValue(),
            flag(meta, "changed_db"),
            flag(meta, "served_by_primary"));
    }

    /**
     * Whole numbers become Integer or Long, other numbers Double; an array of numbers is a BLOB;
     * any other array or object is kept as JSON text.
     */
    private static Object value(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isNumber()) {
                String text = primitive.getAsString();
                // Only whole-number text goes through Long: "42" gives Integer 42, "3000000000"
                // gives a Long, and "1.5" or "1e3" gives a Double.
                if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
                    try {
                        long number = Long.parseLong(text);
                        return number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE ? (Object) (int) number : (Object) number;
                    } catch (NumberFormatException e) {
                        // Whole numbers beyond the long range keep their full precision as
                        // BigDecimal.
                        return new BigDecimal(text);
                    }
                }
                return primitive.getAsDouble();
            }
            return primitive.getAsString();
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            byte[] bytes = new byte[array.size()];
            for (int i = 0; i < bytes.length; i++) {
                JsonElement item = array.get(i);
                // A single non-number element turns the whole array into JSON text, so [1, "a"]
                // stays as text.
                if (!item.isJsonPrimitive() || !item.getAsJsonPrimitive().isNumber()) {
                    return array.toString();
                }
                // The cast keeps the low 8 bits, so 255 becomes -1; an empty array gives an empty
                // byte array.
                bytes[i] = (byte) item.getAsInt();
            }
            return bytes;
        }
        return element.toString();
    }

    private static D1Database database(JsonObject item) {
        JsonObject replication = item.has("read_replication") && item.get("read_replication").isJsonObject()
            ? item.getAsJsonObject("read_replication")
            : null;
        String mode = replication == null ? null : text(replication, "mode");
        D1ReadReplicationMode readReplicationMode = null;
        // A missing or unknown mode leaves readReplicationMode null, since no apiValue equals it.
        for (D1ReadReplicationMode candidate : D1ReadReplicationMode.values()) {
            if (candidate.apiValue().equals(mode)) {
                readReplicationMode = candidate;
            }
        }
        return new D1Database(
            text(item, "uuid"),
            text(item, "name"),
            text(item, "created_at"),
            text(item, "jurisdiction"),
            text(item, "version"),
            number(item, "file_size") == null ? null : number(item, "file_size").longValue(),
            text(item, "running_in_region"),
            readReplicationMode);
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        // An absent value or JSON null gives null, and an array or object gives its JSON text.
        return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private static Number number(JsonObject object, String name) {
        JsonElement value = object.get(name);
        // Only JSON numbers count; a numeric string gives null.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() ? value.getAsNumber() : null;
    }

    private static long longValue(JsonObject object, String name) {
        Number value = number(object, name);
        // An absent or non-numeric value reads as 0.
        return value == null ? 0L : value.longValue();
    }

    private static Boolean flag(JsonObject object, String name) {
        JsonElement value = object.get(name);
        // Only a JSON boolean counts; anything else gives null.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean() : null;
    }

    /** Collects the body as bytes and fails as soon as it grows past the limit. */
    private static HttpResponse.BodyHandler<byte[]> limitedBody(int limit) {
        return info -> new HttpResponse.BodySubscriber<byte[]>() {
            private final HttpResponse.BodySubscriber<byte[]> delegate = HttpResponse.BodySubscribers.ofByteArray();
            private Flow.Subscription subscription;
            private long total;
            private boolean failed;

            @Override
            public CompletionStage<byte[]> getBody() {
                return delegate.getBody();
            }

            @Override
            public void onSubscribe(Flow.Subscription subscription) {
                this.subscription = subscription;
                delegate.onSubscribe(subscription);
            }

            @Override
            public void onNext(List<ByteBuffer> items) {
                // Once the limit has failed the body, further chunks are dropped.
                if (failed) {
                    return;
                }
                for (ByteBuffer item : items) {
                    // The whole batch is counted before any of it is passed on: with limit 10,
                    // chunks of 6 and 6 pass the first and fail on the second at 12.
                    total += item.remaining();
                }
                if (total > limit) {
                    failed = true;
                    // Cancelling stops the transfer, and the error fails the body future, so
                    // exchange sees the exception as the cause of an ExecutionException.
                    subscription.cancel();
                    delegate.onError(new ResponseTooLargeException(limit));
                    return;
                }
                delegate.onNext(items);
            }

            @Override
            public void onError(Throwable throwable) {
                // After a limit breach the delegate has already failed, so later terminal signals
                // are dropped to keep it at one.
                if (!failed) {
                    delegate.onError(throwable);
                }
            }

            @Override
            public void onComplete() {
                if (!failed) {
                    delegate.onComplete();
                }
            }
        };
    }

    /**
     * The parsed reply together with the diagnostics recorded for it.
     */
    private record Envelope(JsonObject body, D1RequestDiagnostics diagnostics) {
    }

    /**
     * An IOException, so it can fail the body like a network error; requestException finds it with
     * hasCause and reports 54000.
     */
    private static final class ResponseTooLargeException extends IOException {
        private static final long serialVersionUID = 1L;

        ResponseTooLargeException(int limit) {
            super("Response exceeds " + limit + " bytes");
        }
    }
}
