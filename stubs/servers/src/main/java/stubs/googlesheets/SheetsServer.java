package stubs.googlesheets;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the Google Drive v3 and Sheets v4 REST APIs (not Google code), serving the calls the
 * googlesheets driver makes, on 127.0.0.1 over plain HTTP. One root serves both APIs:
 * <ul>
 *   <li>GET /drive/v3/files (files.list: spreadsheets of the user or of one shared drive, paged)</li>
 *   <li>GET /v4/spreadsheets/{id} (metadata; grid data with includeGridData=true and A1 ranges)</li>
 *   <li>POST /v4/spreadsheets/{id}:batchUpdate (gzip body or plain; appendDimension, updateCells,
 *   deleteDimension applied to the grid)</li>
 * </ul>
 * Every request must carry {@code Authorization: Bearer <accessToken of the seed file>}, else 401.
 * Errors use the Google JSON error body. Usage: {@code SheetsServer <port> <seed.json>}.
 */
public final class SheetsServer implements AutoCloseable {
    private static final String SPREADSHEETS = "/v4/spreadsheets/";
    private static final String FILES = "/drive/v3/files";

    private final HttpServer server;
    private final SheetsStore store;
    private final Deque<SheetsStore.ApiError> failures = new ArrayDeque<>();
    private final AtomicInteger requests = new AtomicInteger();

    private SheetsServer(HttpServer server, SheetsStore store) {
        this.server = server;
        this.store = store;
    }

    /** Starts the stand-in on 127.0.0.1 (port 0 picks a free port), seeded from a JSON file. */
    public static SheetsServer start(int port, Path seedFile) throws IOException {
        SheetsStore store = SheetsStore.load(seedFile);
        // Without TCP_NODELAY every small JSON reply waits ~40 ms for a delayed ACK. Read once, when
        // the JDK server is first used.
        if (System.getProperty("sun.net.httpserver.nodelay") == null) System.setProperty("sun.net.httpserver.nodelay", "true");
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        SheetsServer result = new SheetsServer(http, store);
        http.createContext("/", result::handle);
        http.start();
        return result;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: SheetsServer <port> <seed.json>");
            System.exit(2);
        }
        SheetsServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Google Sheets/Drive API stand-in listening on " + server.rootUrl());
    }

    /** The root URL both APIs are served under, for the driver's root URL property. */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Makes the next request (after the token check) fail with this status and error reason. */
    public synchronized void failNext(int status, String reason) {
        failures.add(new SheetsStore.ApiError(status, reason == null ? "backendError" : reason, "Injected failure"));
    }

    /** Number of requests received so far. */
    public int requestCount() {
        return requests.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            requests.incrementAndGet();
            try {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (!("Bearer " + store.accessToken).equals(authorization)) {
                    throw new SheetsStore.ApiError(401, "authError", "Request had invalid authentication credentials.");
                }
                synchronized (this) {
                    if (!failures.isEmpty()) {
                        throw failures.poll();
                    }
                }
                send(exchange, 200, route(exchange));
            } catch (SheetsStore.ApiError e) {
                send(exchange, e.status, error(e.status, e.reason, e.getMessage()));
            } catch (RuntimeException e) {
                send(exchange, 400, error(400, "badRequest", "Invalid request: " + e));
            }
        }
    }

    private JsonObject route(HttpExchange exchange) throws IOException, SheetsStore.ApiError {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
        if (path.equals(FILES) && method.equals("GET")) {
            return store.listFiles(first(query, "corpora"), first(query, "driveId"),
                    query.containsKey("pageSize") ? Integer.parseInt(first(query, "pageSize")) : 0,
                    first(query, "pageToken"));
        }
        if (path.startsWith(SPREADSHEETS)) {
            String id = path.substring(SPREADSHEETS.length());
            if (method.equals("POST") && id.endsWith(":batchUpdate")) {
                return store.batchUpdate(id.substring(0, id.length() - ":batchUpdate".length()), body(exchange));
            }
            if (method.equals("GET") && !id.isEmpty() && !id.contains("/") && !id.contains(":")) {
                return store.get(id, query.getOrDefault("ranges", List.of()),
                        "true".equals(first(query, "includeGridData")));
            }
        }
        throw new SheetsStore.ApiError(404, "notFound", "Not found: " + method + " " + path);
    }

    /** Reads a JSON body, gunzipping it when the client sent Content-Encoding: gzip. */
    private static JsonObject body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return result;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            result.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        }
        return result;
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static JsonObject error(int status, String reason, String message) {
        JsonObject detail = new JsonObject();
        detail.addProperty("message", message);
        detail.addProperty("domain", "global");
        detail.addProperty("reason", reason);
        JsonArray errors = new JsonArray();
        errors.add(detail);
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        error.add("errors", errors);
        JsonObject result = new JsonObject();
        result.add("error", error);
        return result;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
