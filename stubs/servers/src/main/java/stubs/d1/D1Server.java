/*
 * Each request runs on a daemon thread from the cached pool. handle turns whatever route returns,
 * or the ApiError or runtime error it throws, into the JSON envelope. route checks the path
 * pattern and the bearer token before choosing the list, describe or raw branch. raw opens its own
 * SQLite connection for the request and splits each sql text with SqlSplitter. It binds the JSON
 * params in order across the split statements and builds one result object per statement from a
 * follow-up query of SQLite's counters. Statements that are executing sit in a shared set, so
 * close can cancel them before it stops the pool.
 */
package stubs.d1;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stand-in for the Cloudflare D1 REST API, for tests and local runs of the D1 JDBC driver (d1).
 * It is not Cloudflare's service: it serves only the three endpoints the driver calls, over local
 * SQLite files (sqlite-jdbc), on 127.0.0.1 only.
 *
 * <ul>
 * <li>{@code GET  <prefix>/accounts/{account}/d1/database?page=&per_page=} lists the databases</li>
 * <li>{@code GET  <prefix>/accounts/{account}/d1/database/{id}} returns one database</li>
 * <li>{@code POST <prefix>/accounts/{account}/d1/database/{id}/raw} runs {@code {"sql","params"}}
 * or {@code {"batch":[...]}}</li>
 * </ul>
 *
 * Each file {@code <name>.sqlite} in the folder is one database; its id is the name-based UUID of
 * the name ({@link #databaseId(String)}). Any account id is accepted and sees the same folder.
 * Requests need {@code Authorization: Bearer <token>} with one of the tokens given at start.
 * Replies use the Cloudflare envelope {@code {success, errors, messages, result}}; SQL errors are
 * HTTP 400 with code 7500. A batch runs in one transaction. The meta fields come from SQLite:
 * changes from changes() (0 when total_changes() did not move), last_row_id from last_insert_rowid(), size_after from
 * page_count * page_size; rows_read is the number of rows returned and rows_written the changes.
 *
 * <p>Start: {@code java stubs.d1.D1Server <port> <folder> <token> [token...]} (port 0 picks one).
 */
public final class D1Server implements AutoCloseable {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final Pattern PATH = Pattern.compile(
            "^.*?/accounts/([A-Za-z0-9_-]+)/d1/database(?:/([A-Za-z0-9_-]+)(/raw)?)?/?$");
    private static final String SUFFIX = ".sqlite";
    private static final int SQL_ERROR = 7500;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path folder;
    private final Set<String> tokens;
    /** Statements running now; closing the stand-in interrupts them. */
    private final Set<java.sql.Statement> running = ConcurrentHashMap.newKeySet();

    private D1Server(int port, Path folder, Set<String> tokens) throws IOException {
        this.folder = folder;
        this.tokens = tokens;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "d1-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a stand-in on 127.0.0.1; port 0 picks a free port. */
    public static D1Server start(int port, Path folder, String... tokens) throws IOException {
        if (tokens.length == 0) {
            throw new IllegalArgumentException("At least one API token is required");
        }
        Files.createDirectories(folder);
        D1Server d1 = new D1Server(port, folder, Set.of(tokens));
        d1.server.start();
        return d1;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: D1Server <port> <folder> <token> [token...]");
            System.exit(2);
        }
        String[] tokens = java.util.Arrays.copyOfRange(args, 2, args.length);
        D1Server d1 = start(Integer.parseInt(args[0]), Path.of(args[1]), tokens);
        System.out.println("D1 stand-in: apiUrl=http://127.0.0.1:" + d1.port() + "/client/v4");
        for (Path file : d1.databaseFiles()) {
            String name = nameOf(file);
            System.out.println("  database " + databaseId(name) + " " + name);
        }
    }

    /** The id under which the database file {@code <name>.sqlite} is served. */
    public static String databaseId(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        for (java.sql.Statement statement : running) {
            try {
                statement.cancel();
            } catch (SQLException ignored) {
                // The statement has finished meanwhile.
            }
        }
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Reply reply;
            try {
                reply = route(exchange);
            } catch (ApiError error) {
                reply = Reply.failure(error.status, error.code, error.getMessage());
            } catch (RuntimeException error) {
                reply = Reply.failure(500, 7000, String.valueOf(error));
            }
            byte[] body = GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The ray id here is a random hex number with no data-centre suffix, unlike the CF-Ray
            // ids Cloudflare sends.
            exchange.getResponseHeaders().set("CF-Ray", Long.toHexString(ThreadLocalRandom.current().nextLong()));
            exchange.sendResponseHeaders(reply.status, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }

    private Reply route(HttpExchange exchange) throws IOException, ApiError {
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        if (!path.matches()) {
            throw new ApiError(404, 7003, "No route for that URI");
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")
                || !tokens.contains(authorization.substring("Bearer ".length()).trim())) {
            throw new ApiError(401, 10000, "Authentication error");
        }
        String id = path.group(2);
        boolean raw = path.group(3) != null;
        String method = exchange.getRequestMethod();
        if (id == null && "GET".equals(method)) {
            return list(exchange.getRequestURI().getRawQuery());
        }
        if (id != null && !raw && "GET".equals(method)) {
            return Reply.success(describe(find(id)), null);
        }
        if (id != null && raw && "POST".equals(method)) {
            JsonElement request;
            try (InputStream input = exchange.getRequestBody()) {
                request = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            } catch (JsonParseException e) {
                throw new ApiError(400, 7400, "Request body is not JSON");
            }
            return Reply.success(raw(find(id), request), null);
        }
        throw new ApiError(405, 7001, "Method not allowed");
    }

    private Reply list(String query) throws IOException, ApiError {
        int page = Math.max(1, intParameter(query, "page", 1));
        int perPage = Math.max(1, intParameter(query, "per_page", 1000));
        List<Path> files = databaseFiles();
        JsonArray result = new JsonArray();
        int from = Math.min(files.size(), (page - 1) * perPage);
        int to = Math.min(files.size(), from + perPage);
        for (Path file : files.subList(from, to)) {
            result.add(describe(file));
        }
        JsonObject info = new JsonObject();
        info.addProperty("page", page);
        info.addProperty("per_page", perPage);
        info.addProperty("count", result.size());
        info.addProperty("total_count", files.size());
        return Reply.success(result, info);
    }

    private static int intParameter(String query, String name, int fallback) throws ApiError {
        if (query == null) {
            return fallback;
        }
        for (String item : query.split("&")) {
            if (item.startsWith(name + "=")) {
                try {
                    return Integer.parseInt(item.substring(name.length() + 1));
                } catch (NumberFormatException e) {
                    throw new ApiError(400, 7400, "Invalid " + name);
                }
            }
        }
        return fallback;
    }

    private List<Path> databaseFiles() throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(file -> file.getFileName().toString().endsWith(SUFFIX) && Files.isRegularFile(file))
                    .sorted()
                    .toList();
        }
    }

    private static String nameOf(Path file) {
        String fileName = file.getFileName().toString();
        return fileName.substring(0, fileName.length() - SUFFIX.length());
    }

    private Path find(String id) throws IOException, ApiError {
        for (Path file : databaseFiles()) {
            if (databaseId(nameOf(file)).equals(id)) {
                return file;
            }
        }
        throw new ApiError(404, 7404, "The database " + id + " could not be found");
    }

    private static JsonObject describe(Path file) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
        String name = nameOf(file);
        JsonObject database = new JsonObject();
        database.addProperty("uuid", databaseId(name));
        database.addProperty("name", name);
        database.addProperty("created_at", attributes.creationTime().toInstant().toString());
        database.addProperty("version", "production");
        database.addProperty("file_size", attributes.size());
        JsonObject replication = new JsonObject();
        // Read replication is reported as disabled for every database in this stub, whereas D1
        // reports each database's own setting.
        replication.addProperty("mode", "disabled");
        database.add("read_replication", replication);
        return database;
    }

    private JsonArray raw(Path file, JsonElement request) throws ApiError {
        if (!request.isJsonObject()) {
            throw new ApiError(400, 7400, "Request body must be a JSON object");
        }
        JsonObject body = request.getAsJsonObject();
        List<JsonObject> queries = new ArrayList<>();
        boolean batch = body.has("batch");
        if (batch) {
            if (!body.get("batch").isJsonArray()) {
                throw new ApiError(400, 7400, "batch must be an array");
            }
            for (JsonElement entry : body.getAsJsonArray("batch")) {
                if (!entry.isJsonObject()) {
                    throw new ApiError(400, 7400, "batch entries must be objects");
                }
                queries.add(entry.getAsJsonObject());
            }
        } else {
            queries.add(body);
        }
        JsonArray results = new JsonArray();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            // A batch is all or nothing; a single request runs each statement on its own.
            connection.setAutoCommit(!batch);
            try {
                for (JsonObject query : queries) {
                    if (!query.has("sql") || !query.get("sql").isJsonPrimitive()) {
                        throw new ApiError(400, 7400, "sql is required");
                    }
                    JsonArray params = query.has("params") && query.get("params").isJsonArray()
                            ? query.getAsJsonArray("params")
                            : new JsonArray();
                    runSql(connection, query.get("sql").getAsString(), params, results);
                }
                if (batch) {
                    connection.commit();
                }
            } catch (SQLException | ApiError | RuntimeException e) {
                if (batch) {
                    connection.rollback();
                }
                throw e;
            }
        } catch (SQLException e) {
            throw new ApiError(400, SQL_ERROR, e.getMessage());
        }
        return results;
    }

    /**
     * Runs each statement of the text. The parameters are consumed in order, each statement taking
     * as many as it has placeholders.
     */
    private void runSql(Connection connection, String sql, JsonArray params, JsonArray results)
            throws SQLException, ApiError {
        int next = 0;
        List<String> statements = SqlSplitter.split(sql);
        if (statements.isEmpty()) {
            throw new ApiError(400, SQL_ERROR, "No SQL statements to run");
        }
        for (String text : statements) {
            long changesBefore = scalar(connection, "SELECT total_changes()");
            long started = System.nanoTime();
            try (PreparedStatement statement = connection.prepareStatement(text)) {
                int count = statement.getParameterMetaData().getParameterCount();
                if (next + count > params.size()) {
                    throw new ApiError(400, SQL_ERROR, "Wrong number of parameter bindings for: " + text);
                }
                for (int i = 1; i <= count; i++) {
                    bind(statement, i, params.get(next++));
                }
                JsonArray columns = new JsonArray();
                JsonArray rows = new JsonArray();
                running.add(statement);
                try {
                    if (statement.execute()) {
                        try (ResultSet resultSet = statement.getResultSet()) {
                            ResultSetMetaData metaData = resultSet.getMetaData();
                            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                                columns.add(metaData.getColumnLabel(i));
                            }
                            while (resultSet.next()) {
                                JsonArray row = new JsonArray();
                                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                                    row.add(toJson(resultSet.getObject(i)));
                                }
                                rows.add(row);
                            }
                        }
                    }
                } finally {
                    running.remove(statement);
                }
                double duration = (System.nanoTime() - started) / 1_000_000.0;
                results.add(result(connection, columns, rows, changesBefore, duration));
            }
        }
        if (next != params.size()) {
            throw new ApiError(400, SQL_ERROR, "Wrong number of parameter bindings: " + params.size()
                    + " given, " + next + " used");
        }
    }

    private static JsonObject result(Connection connection, JsonArray columns, JsonArray rows,
            long changesBefore, double duration) throws SQLException {
        long changes;
        long lastRowId;
        long size;
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT total_changes(), changes(), last_insert_rowid(),"
                        + " (SELECT page_count FROM pragma_page_count()) * (SELECT page_size FROM pragma_page_size())");
                ResultSet resultSet = statement.executeQuery()) {
            resultSet.next();
            // changes() still holds the count of an earlier statement when this one changed nothing;
            // unlike total_changes() it leaves out rows changed by triggers.
            changes = resultSet.getLong(1) == changesBefore ? 0 : resultSet.getLong(2);
            lastRowId = resultSet.getLong(3);
            size = resultSet.getLong(4);
        }
        JsonObject results = new JsonObject();
        results.add("columns", columns);
        results.add("rows", rows);
        JsonObject timings = new JsonObject();
        timings.addProperty("sql_duration_ms", duration);
        JsonObject meta = new JsonObject();
        meta.addProperty("changes", changes);
        meta.addProperty("last_row_id", lastRowId);
        meta.addProperty("changed_db", changes > 0);
        meta.addProperty("size_after", size);
        meta.addProperty("rows_read", rows.size());
        meta.addProperty("rows_written", changes);
        meta.addProperty("duration", duration);
        meta.add("timings", timings);
        // Always true here, because the stub has no replicas; D1 can answer from a read replica
        // when replication is on.
        meta.addProperty("served_by_primary", true);
        JsonObject result = new JsonObject();
        result.add("results", results);
        result.addProperty("success", true);
        result.add("meta", meta);
        return result;
    }

    private static long scalar(Connection connection, String sql) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql);
                ResultSet resultSet = statement.executeQuery()) {
            resultSet.next();
            return resultSet.getLong(1);
        }
    }

    private static void bind(PreparedStatement statement, int index, JsonElement value) throws SQLException {
        if (value == null || value.isJsonNull()) {
            statement.setObject(index, null);
        } else if (value.isJsonArray()) {
            // Byte arrays arrive as arrays of 0..255.
            JsonArray array = value.getAsJsonArray();
            byte[] bytes = new byte[array.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) array.get(i).getAsInt();
            }
            statement.setBytes(index, bytes);
        } else if (value.isJsonObject()) {
            statement.setString(index, value.toString());
        } else {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                statement.setLong(index, primitive.getAsBoolean() ? 1 : 0);
            } else if (primitive.isNumber()) {
                String text = primitive.getAsString();
                if (text.matches("-?\\d+")) {
                    try {
                        statement.setLong(index, Long.parseLong(text));
                        return;
                    } catch (NumberFormatException ignored) {
                        // Too large for INTEGER: stored as REAL below.
                    }
                }
                statement.setDouble(index, primitive.getAsDouble());
            } else {
                statement.setString(index, primitive.getAsString());
            }
        }
    }

    private static JsonElement toJson(Object value) {
        if (value == null) {
            return com.google.gson.JsonNull.INSTANCE;
        }
        if (value instanceof byte[] bytes) {
            JsonArray array = new JsonArray(bytes.length);
            for (byte item : bytes) {
                array.add(Byte.toUnsignedInt(item));
            }
            return array;
        }
        if (value instanceof Number number) {
            return new JsonPrimitive(number);
        }
        return new JsonPrimitive(value.toString());
    }

    /** Splits SQL text into statements the way sqlite3_complete sees their ends. */
    static final class SqlSplitter {
        private SqlSplitter() {
        }

        static List<String> split(String sql) {
            List<String> statements = new ArrayList<>();
            int start = 0;
            int i = 0;
            boolean hasToken = false;
            // In a CREATE TRIGGER body a ';' ends the statement only after the END keyword.
            List<String> words = new ArrayList<>();
            while (i < sql.length()) {
                char c = sql.charAt(i);
                if (c == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
                    int end = sql.indexOf('\n', i);
                    i = end < 0 ? sql.length() : end + 1;
                } else if (c == '/' && i + 1 < sql.length() && sql.charAt(i + 1) == '*') {
                    int end = sql.indexOf("*/", i + 2);
                    i = end < 0 ? sql.length() : end + 2;
                } else if (c == '\'' || c == '"' || c == '`' || c == '[') {
                    char close = c == '[' ? ']' : c;
                    int j = i + 1;
                    while (j < sql.length()) {
                        if (sql.charAt(j) == close) {
                            if (close != ']' && j + 1 < sql.length() && sql.charAt(j + 1) == close) {
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        j++;
                    }
                    i = Math.min(j + 1, sql.length());
                    hasToken = true;
                    words.add("");
                } else if (c == ';') {
                    boolean trigger = isTrigger(words);
                    if (!trigger || !words.isEmpty() && "END".equals(words.get(words.size() - 1))) {
                        if (hasToken) {
                            statements.add(sql.substring(start, i).trim());
                        }
                        start = i + 1;
                        hasToken = false;
                        words.clear();
                    } else {
                        words.add(";");
                    }
                    i++;
                } else if (Character.isLetterOrDigit(c) || c == '_') {
                    int j = i;
                    while (j < sql.length() && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_')) {
                        j++;
                    }
                    words.add(sql.substring(i, j).toUpperCase(Locale.ROOT));
                    hasToken = true;
                    i = j;
                } else {
                    if (!Character.isWhitespace(c)) {
                        hasToken = true;
                        words.add(String.valueOf(c));
                    }
                    i++;
                }
            }
            if (hasToken) {
                statements.add(sql.substring(start).trim());
            }
            return statements;
        }

        private static boolean isTrigger(List<String> words) {
            int at = 0;
            if (at < words.size() && "EXPLAIN".equals(words.get(at))) {
                at++;
                if (at + 1 < words.size() && "QUERY".equals(words.get(at)) && "PLAN".equals(words.get(at + 1))) {
                    at += 2;
                }
            }
            if (at >= words.size() || !"CREATE".equals(words.get(at))) {
                return false;
            }
            at++;
            if (at < words.size() && ("TEMP".equals(words.get(at)) || "TEMPORARY".equals(words.get(at)))) {
                at++;
            }
            return at < words.size() && "TRIGGER".equals(words.get(at));
        }
    }

    private record Reply(int status, JsonObject body) {
        static Reply success(JsonElement result, JsonObject resultInfo) {
            JsonObject body = new JsonObject();
            body.addProperty("success", true);
            body.add("errors", new JsonArray());
            body.add("messages", new JsonArray());
            body.add("result", result);
            if (resultInfo != null) {
                body.add("result_info", resultInfo);
            }
            return new Reply(200, body);
        }

        static Reply failure(int status, int code, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("code", code);
            error.addProperty("message", message);
            JsonArray errors = new JsonArray();
            errors.add(error);
            JsonObject body = new JsonObject();
            body.addProperty("success", false);
            body.add("errors", errors);
            body.add("messages", new JsonArray());
            body.add("result", com.google.gson.JsonNull.INSTANCE);
            return new Reply(status, body);
        }
    }

    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        private final int status;
        private final int code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
