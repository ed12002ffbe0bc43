package stubs.couchbase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.h2.tools.RunScript;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Couchbase Query Service, not the real product: an HTTP server on 127.0.0.1
 * answering {@code POST /query/service} with Basic auth, doing the work in an in-memory H2
 * database. A bucket is an H2 schema with the one scope {@code _default}; a collection is an H2
 * table. The {@code system:} keyspaces are views over H2's catalog. Statements are rewritten by
 * {@link SqlPlusRewriter} (only what the couchbase driver's own texts need) and otherwise run
 * as H2 SQL. Replies carry {@code results} (objects keyed by the SELECT labels, in SELECT order,
 * nulls written out), {@code signature}, {@code metrics.mutationCount}, {@code errors},
 * {@code status} and {@code warnings}.
 *
 * <p>Error codes: 10000 refused credentials, 1080 the request's {@code timeout} ran out, 1000 a
 * request this stand-in cannot read, and H2's own error code for a failing statement. Warning
 * 9000 says MISSING was evaluated as NULL. These codes are this stand-in's choice.
 *
 * <p>Start: {@code CouchbaseQueryServer <port> [seed.sql ...]}; the credentials are the system
 * properties {@code couchbase.user} (default Administrator) and {@code couchbase.password}
 * (default password).
 */
public final class CouchbaseQueryServer implements AutoCloseable {
    private static final AtomicInteger DATABASES = new AtomicInteger();
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Pattern DURATION_PART = Pattern.compile("(\\d+(?:\\.\\d+)?)(ns|us|µs|ms|s|m|h)");

    private static final String[] SYSTEM_VIEWS = {
        "CREATE SCHEMA \"system\"",
        "CREATE VIEW \"system\".\"buckets\" AS SELECT SCHEMA_NAME AS \"name\" FROM INFORMATION_SCHEMA.SCHEMATA "
            + "WHERE SCHEMA_NAME NOT IN ('INFORMATION_SCHEMA', 'PUBLIC', 'system')",
        "CREATE VIEW \"system\".\"all_scopes\" AS SELECT '_default' AS \"name\", b.\"name\" AS \"bucket\" "
            + "FROM \"system\".\"buckets\" AS b",
        "CREATE VIEW \"system\".\"keyspaces\" AS SELECT t.TABLE_NAME AS \"name\", t.TABLE_SCHEMA AS \"bucket\", "
            + "'_default' AS \"scope\" FROM INFORMATION_SCHEMA.TABLES AS t "
            + "JOIN \"system\".\"buckets\" AS b ON b.\"name\" = t.TABLE_SCHEMA WHERE t.TABLE_TYPE = 'BASE TABLE'",
        // index_key holds the key expressions as the service writes them, e.g. `name`.
        "CREATE VIEW \"system\".\"indexes\" AS SELECT i.INDEX_NAME AS \"name\", i.TABLE_SCHEMA AS \"bucket_id\", "
            + "'_default' AS \"scope_id\", i.TABLE_NAME AS \"keyspace_id\", "
            + "(SELECT ARRAY_AGG('`' || c.COLUMN_NAME || '`' ORDER BY c.ORDINAL_POSITION) "
            + "FROM INFORMATION_SCHEMA.INDEX_COLUMNS AS c "
            + "WHERE c.INDEX_SCHEMA = i.INDEX_SCHEMA AND c.INDEX_NAME = i.INDEX_NAME) AS \"index_key\", "
            + "CAST(NULL AS VARCHAR) AS \"condition\" FROM INFORMATION_SCHEMA.INDEXES AS i "
            + "JOIN \"system\".\"buckets\" AS b ON b.\"name\" = i.TABLE_SCHEMA WHERE NOT i.IS_GENERATED",
        // One row per index key, for "system:indexes AS idx UNNEST idx.`index_key` AS k".
        "CREATE VIEW \"system\".\"index_keys\" AS SELECT x.*, '`' || c.COLUMN_NAME || '`' AS \"key\" "
            + "FROM \"system\".\"indexes\" AS x JOIN INFORMATION_SCHEMA.INDEX_COLUMNS AS c "
            + "ON c.INDEX_SCHEMA = x.\"bucket_id\" AND c.INDEX_NAME = x.\"name\"",
        "CREATE ALIAS PUBLIC.ARRAY_POSITION FOR 'stubs.couchbase.CouchbaseQueryServer.arrayPosition'"
    };

    private final String databaseUrl;
    private final Connection keeper;
    private final String expectedAuthorization;
    private final HttpServer server;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "couchbase-stand-in-timeout");
        thread.setDaemon(true);
        return thread;
    });

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: CouchbaseQueryServer <port> [seed.sql ...]");
            System.exit(2);
        }
        List<Path> seeds = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            seeds.add(Path.of(args[i]));
        }
        CouchbaseQueryServer server = new CouchbaseQueryServer(Integer.parseInt(args[0]),
                System.getProperty("couchbase.user", "Administrator"),
                System.getProperty("couchbase.password", "password"), seeds);
        System.out.println("Couchbase query service stand-in at http://127.0.0.1:" + server.port() + "/query/service");
    }

    /** Port 0 picks a free port; see {@link #port()}. */
    public CouchbaseQueryServer(int port, String user, String password, List<Path> seedFiles)
            throws IOException, SQLException {
        databaseUrl = "jdbc:h2:mem:couchbase-stand-in-" + DATABASES.incrementAndGet()
                + ";DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;SCHEMA_SEARCH_PATH=PUBLIC";
        keeper = DriverManager.getConnection(databaseUrl);
        try (Statement statement = keeper.createStatement()) {
            for (String sql : SYSTEM_VIEWS) {
                statement.execute(sql);
            }
        }
        for (Path seed : seedFiles) {
            try (Reader reader = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
                RunScript.execute(keeper, reader);
            }
        }
        expectedAuthorization = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/query/service", this::handle);
        server.setExecutor(workers);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() throws SQLException {
        server.stop(0);
        workers.shutdownNow();
        timer.shutdownNow();
        try (Statement statement = keeper.createStatement()) {
            statement.execute("SHUTDOWN");
        }
    }

    /** SQL++ ARRAY_POSITION as an H2 function: the 0-based position of value, -1 when absent. */
    public static int arrayPosition(String[] array, String value) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] != null && array[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            JsonObject reply = new JsonObject();
            int status;
            // Only POST is answered here, and any other method gets 405. The Couchbase query
            // service also accepts GET for read-only statements.
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                status = 405;
                fail(reply, "errors", 1000, "Only POST is served");
            } else if (!expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                fail(reply, "fatal", 10000, "Authentication Failure");
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                status = query(body, reply);
            }
            byte[] bytes = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(bytes);
            }
        }
    }

    private static void fail(JsonObject reply, String status, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("msg", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        reply.add("errors", errors);
        reply.addProperty("status", status);
    }

    /** Runs one request and fills the reply; returns the HTTP status. */
    private int query(String body, JsonObject reply) {
        JsonObject request;
        long timeoutNanos;
        try {
            // The body must be a JSON object. The Couchbase service also reads form-encoded
            // parameters such as statement=..., but in this stub such a body fails here and is
            // answered with code 1000 and HTTP 400.
            request = JsonParser.parseString(body).getAsJsonObject();
            if (!request.has("statement")) {
                fail(reply, "errors", 1000, "No statement in the request");
                return 400;
            }
            timeoutNanos = request.has("timeout") ? duration(request.get("timeout").getAsString()) : 0;
        } catch (RuntimeException e) {
            fail(reply, "errors", 1000, "Unreadable request: " + e.getMessage());
            return 400;
        }
        SqlPlusRewriter.Result rewritten = SqlPlusRewriter.rewrite(request.get("statement").getAsString());
        AtomicBoolean timedOut = new AtomicBoolean();
        try (Connection connection = DriverManager.getConnection(databaseUrl)) {
            if (request.has("query_context")) {
                useQueryContext(connection, request.get("query_context").getAsString());
            }
            try (PreparedStatement statement = connection.prepareStatement(rewritten.sql())) {
                // Only the positional args array is bound. Named parameters, which Couchbase takes
                // as request fields starting with $, are never read in this stub.
                JsonArray args = request.has("args") ? request.getAsJsonArray("args") : new JsonArray();
                for (int i = 0; i < args.size(); i++) {
                    bind(statement, i + 1, args.get(i));
                }
                ScheduledFuture<?> cancel = timeoutNanos <= 0 ? null : timer.schedule(() -> {
                    timedOut.set(true);
                    try {
                        statement.cancel();
                    } catch (SQLException ignored) {
                        // the statement has finished meanwhile
                    }
                }, timeoutNanos, TimeUnit.NANOSECONDS);
                try {
                    JsonObject metrics = new JsonObject();
                    if (statement.execute()) {
                        try (ResultSet resultSet = statement.getResultSet()) {
                            JsonArray results = rows(resultSet, reply);
                            reply.add("results", results);
                            metrics.addProperty("resultCount", results.size());
                        }
                    } else {
                        reply.add("results", new JsonArray());
                        metrics.addProperty("mutationCount", Math.max(statement.getLargeUpdateCount(), 0));
                    }
                    reply.addProperty("status", "success");
                    reply.add("metrics", metrics);
                } finally {
                    if (cancel != null) {
                        cancel.cancel(false);
                    }
                }
            }
        } catch (SQLException e) {
            if (timedOut.get()) {
                fail(reply, "timeout", 1080, "Timeout " + request.get("timeout").getAsString() + " exceeded");
                return 500;
            }
            fail(reply, "errors", e.getErrorCode(), e.getMessage());
            return 400;
        }
        if (!rewritten.warnings().isEmpty()) {
            JsonArray warnings = new JsonArray();
            for (String message : rewritten.warnings()) {
                JsonObject warning = new JsonObject();
                warning.addProperty("code", 9000);
                warning.addProperty("msg", message);
                warnings.add(warning);
            }
            reply.add("warnings", warnings);
        }
        return 200;
    }

    /**
     * query_context is [namespace:]bucket[.scope], names optionally in backticks. The bucket
     * becomes the H2 schema that unqualified collection names resolve in.
     */
    private static void useQueryContext(Connection connection, String context) throws SQLException {
        String path = context.substring(context.indexOf(':') + 1);
        List<String> names = new ArrayList<>();
        StringBuilder name = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '`' && quoted && i + 1 < path.length() && path.charAt(i + 1) == '`') {
                name.append(c);
                i++;
            } else if (c == '`') {
                quoted = !quoted;
            } else if (c == '.' && !quoted) {
                names.add(name.toString());
                name.setLength(0);
            } else {
                name.append(c);
            }
        }
        names.add(name.toString());
        // Couchbase resolves named scopes as well, but this stub keeps every collection in
        // _default, so any other scope fails. The 1000 passed here reaches the reply as its error
        // code through the SQLException catch in query.
        if (names.size() > 2 || (names.size() == 2 && !"_default".equals(names.get(1)))) {
            throw new SQLException("Scope not found: " + context + " (this stand-in serves only _default)", "42000", 1000);
        }
        connection.setSchema(names.get(0));
    }

    /** A Go-style duration such as 75000ms, 1.5s or 1m30s, in nanoseconds. */
    private static long duration(String text) {
        Matcher matcher = DURATION_PART.matcher(text);
        double nanos = 0;
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            double value = Double.parseDouble(matcher.group(1));
            nanos += value * switch (matcher.group(2)) {
                case "ns" -> 1L;
                case "us", "µs" -> 1_000L;
                case "ms" -> 1_000_000L;
                case "s" -> 1_000_000_000L;
                case "m" -> 60_000_000_000L;
                default -> 3_600_000_000_000L;
            };
            end = matcher.end();
        }
        // Go's time.ParseDuration accepts a bare 0, a leading sign and a fraction without its
        // integer digit such as .5s, but all three are rejected here. The IllegalArgumentException
        // is caught in query and becomes code 1000 with HTTP 400.
        if (end == 0 || end != text.length()) {
            throw new IllegalArgumentException("Invalid timeout: " + text);
        }
        return (long) nanos;
    }

    private static void bind(PreparedStatement statement, int index, JsonElement value) throws SQLException {
        if (value.isJsonNull()) {
            statement.setObject(index, null);
        } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
            statement.setBoolean(index, value.getAsBoolean());
        } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            BigDecimal number = value.getAsBigDecimal();
            try {
                statement.setLong(index, number.longValueExact());
            } catch (ArithmeticException notWhole) {
                statement.setBigDecimal(index, number);
            }
        } else if (value.isJsonPrimitive()) {
            statement.setString(index, value.getAsString());
        } else {
            statement.setString(index, value.toString());
        }
    }

    /** Fills the signature (label to type name, in SELECT order) and returns the rows. */
    private static JsonArray rows(ResultSet resultSet, JsonObject reply) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        int count = metaData.getColumnCount();
        JsonObject signature = new JsonObject();
        for (int column = 1; column <= count; column++) {
            signature.addProperty(metaData.getColumnLabel(column), signatureType(metaData.getColumnType(column)));
        }
        reply.add("signature", signature);
        JsonArray rows = new JsonArray();
        while (resultSet.next()) {
            JsonObject row = new JsonObject();
            for (int column = 1; column <= count; column++) {
                row.add(metaData.getColumnLabel(column), value(resultSet, column, metaData));
            }
            rows.add(row);
        }
        return rows;
    }

    private static String signatureType(int type) {
        return switch (type) {
            case Types.BOOLEAN, Types.BIT -> "boolean";
            case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.NUMERIC, Types.DECIMAL,
                 Types.REAL, Types.FLOAT, Types.DOUBLE -> "number";
            case Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.CLOB, Types.NCHAR, Types.NVARCHAR,
                 Types.LONGNVARCHAR, Types.NCLOB, Types.DATE, Types.TIME, Types.TIMESTAMP,
                 Types.TIME_WITH_TIMEZONE, Types.TIMESTAMP_WITH_TIMEZONE -> "string";
            default -> "json";
        };
    }

    /** JSON columns come back as JSON, arrays as arrays, binary as Base64, dates as text. */
    private static JsonElement value(ResultSet resultSet, int column, ResultSetMetaData metaData) throws SQLException {
        Object value = resultSet.getObject(column);
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if ("JSON".equalsIgnoreCase(metaData.getColumnTypeName(column))) {
            return JsonParser.parseString(resultSet.getString(column));
        }
        if (value instanceof Array array) {
            JsonArray items = new JsonArray();
            for (Object item : (Object[]) array.getArray()) {
                items.add(item == null ? JsonNull.INSTANCE : plain(item));
            }
            return items;
        }
        if (value instanceof Boolean || value instanceof Number || value instanceof byte[]) {
            return plain(value);
        }
        return new JsonPrimitive(resultSet.getString(column));
    }

    private static JsonElement plain(Object value) {
        if (value instanceof Boolean bool) {
            return new JsonPrimitive(bool);
        }
        if (value instanceof Double number && (number.isNaN() || number.isInfinite())
                || value instanceof Float single && (single.isNaN() || single.isInfinite())) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof Number number) {
            return new JsonPrimitive(number);
        }
        if (value instanceof byte[] bytes) {
            return new JsonPrimitive(Base64.getEncoder().encodeToString(bytes));
        }
        return new JsonPrimitive(value.toString());
    }
}
