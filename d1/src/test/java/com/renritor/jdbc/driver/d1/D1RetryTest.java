/*
 * Checks the D1 driver's retry rules against a loopback HTTP server. The server answers each
 * request with the next status queued in failures, or with 200 once the queue is empty. A failure
 * carries an error body with code 971, and a success carries a database object, or an empty result
 * for paths ending in /raw. The tests queue statuses, connect with maxRetries 2, and read the
 * attempt count and final error from the connection; the delay test calls retryDelay directly.
 */
package com.renritor.jdbc.driver.d1;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The retry rule: only GET requests are sent again, on 429/5xx, at most maxRetries times, waiting
 * Retry-After or the backoff, never longer than retryMaxDelay.
 */
class D1RetryTest {
    private static final String DATABASE = "{\"uuid\":\"db1\",\"name\":\"one\",\"version\":\"production\"}";
    private HttpServer server;
    /** Statuses answered before the real reply, one per request. */
    private final Deque<Integer> failures = new ArrayDeque<>();
    /**
     * Counts every request the handler receives, so a test can reset it and then see how many
     * requests one call made.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, which connect() reads back through
        // getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Each request takes one queued status, so the order of add() calls in a test is the
            // order of replies.
            Integer failure = failures.poll();
            int status = failure == null ? 200 : failure;
            String body = failure != null
                ? "{\"success\":false,\"errors\":[{\"code\":971,\"message\":\"busy\"}],\"messages\":[],\"result\":null}"
                : exchange.getRequestURI().getPath().endsWith("/raw")
                    ? "{\"success\":true,\"errors\":[],\"messages\":[],\"result\":[]}"
                    : "{\"success\":true,\"errors\":[],\"messages\":[],\"result\":" + DATABASE + "}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Every reply says Retry-After 0, so retries do not sleep and the tests stay fast.
            exchange.getResponseHeaders().set("Retry-After", "0");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private Connection connect() throws SQLException {
        Properties properties = new Properties();
        properties.setProperty("accountId", "acc");
        properties.setProperty("apiToken", "token");
        // Points the driver at this server under the /client/v4 prefix instead of the real API.
        properties.setProperty("apiUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/client/v4");
        // With 2 retries, one request may be tried at most three times: the first attempt plus
        // two.
        properties.setProperty("maxRetries", "2");
        return DriverManager.getConnection("jdbc:dbeaver:d1://db1", properties);
    }

    @Test
    void retriesGetUpToMaxRetries() throws SQLException {
        failures.add(503);
        failures.add(429);
        try (D1Connection connection = connect().unwrap(D1Connection.class)) {
            // 503 and 429 use up the first two attempts, and the third gets the 200, so the count
            // is 3.
            assertEquals(3, connection.getLastRequestDiagnostics().attempts());
            assertEquals(200, connection.getLastRequestDiagnostics().statusCode());
        }
        // Three 503s outlast all three allowed attempts, so connecting fails and the last error
        // body's code 971 becomes the SQLException error code.
        failures.add(503);
        failures.add(503);
        failures.add(503);
        SQLException error = assertThrows(SQLException.class, this::connect);
        assertEquals(971, error.getErrorCode());
    }

    @Test
    void neverRetriesPost() throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // Reset after connecting, so only the statement's own requests are counted.
            requests.set(0);
            failures.add(503);
            SQLException error = assertThrows(SQLException.class, () -> statement.execute("SELECT 1"));
            assertEquals(971, error.getErrorCode());
            // A single request although maxRetries is 2: the statement's failed request is not
            // sent again.
            assertEquals(1, requests.get());
            assertEquals(1, connection.unwrap(D1Connection.class).getLastRequestDiagnostics().attempts());
        }
    }

    @Test
    void delayFollowsRetryAfterAndBackoffCappedAtMax() throws SQLException {
        Properties properties = new Properties();
        properties.setProperty("accountId", "acc");
        properties.setProperty("apiToken", "token");
        properties.setProperty("retryBaseDelay", "100");
        properties.setProperty("retryMaxDelay", "1000");
        D1Connection connection = new D1Connection("jdbc:dbeaver:d1://db1",
            D1Config.parse("jdbc:dbeaver:d1://db1", properties));
        // The expected values fit base × 2^(attempt−1): attempt 1 gives 100 ms and attempt 3 gives
        // 400 ms. Attempt 5 would give 1600 ms and is cut to the 1000 ms maximum.
        assertEquals(Duration.ofMillis(100), connection.retryDelay(1, null));
        assertEquals(Duration.ofMillis(400), connection.retryDelay(3, null));
        assertEquals(Duration.ofMillis(1000), connection.retryDelay(5, null));
        // A Retry-After value replaces the backoff, so "0" gives no wait even on attempt 4.
        assertEquals(Duration.ZERO, connection.retryDelay(4, "0"));
        // A Retry-After of 30 is longer than retryMaxDelay, so it is cut to 1000 ms.
        assertEquals(Duration.ofMillis(1000), connection.retryDelay(1, "30"));
    }
}
