/*
 * Carries RPC messages over HTTP long polling. send POSTs each message to the outbound URI and
 * returns the response body to the caller. A single background thread, started by the constructor,
 * repeatedly GETs the inbound URI and hands any non-blank body to the registered consumer. Both
 * sides share sessionId, which stays empty until a POST whose response body equals HANDSHAKE
 * carries a session header; until then the poll loop only sleeps. close sets the closed flag and
 * interrupts the poll thread, after which send throws.
 */
package com.renritor.jdbc.upd.driver.lp;

import com.renritor.jdbc.upd.driver.Transport;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jkiss.utils.CommonUtils;

/**
 * Transport based on HTTP long polling.
 */
public class LpTransport implements Transport {
    private static final Logger logger = Logger.getLogger(LpTransport.class.getName());
    /**
     * Both this header and the legacy one are sent with every request once a session exists; when
     * a session is read back, this one is preferred.
     */
    public static final String LP_SESSION = "CB-LP-Session";
    @Deprecated(forRemoval = true)
    public static final String LP_SESSION_LEGACY = "X-LP-Session";
    /**
     * The builder sends this as the first message, and a response body equal to it marks the
     * response that carries the session header.
     */
    public static final String HANDSHAKE = "_handshake_";

    /**
     * The poll request timeout is derived from this as 30 + 10 = 40 seconds.
     */
    public static final int POLL_TIMEOUT_SEC = 30;

    private final HttpClient client;
    private final URI endpointUriOut; // HTTP POST endpoint to send RPC requests
    private final URI endpointUriIn; // HTTP GET endpoint to poll async messages
    private final Map<String, String> headers;
    /**
     * Volatile because close writes it on a caller thread while the poll thread reads it.
     */
    private volatile boolean closed = false;
    private volatile Consumer<String> consumer;
    /**
     * Written on the thread that calls send during the handshake and read by the poll thread, so
     * it must be volatile for the new value to be seen.
     */
    private volatile String sessionId;

    /**
     * A single thread means at most one poll request is outstanding at a time.
     */
    private final ExecutorService pollExecutor = Executors.newSingleThreadExecutor();

    public LpTransport(URI endpointUriOut, URI endpointUriIn, HttpClient client, Map<String, String> headers) {
        this.client = client;
        this.endpointUriOut = endpointUriOut;
        this.endpointUriIn = endpointUriIn;
        this.headers = headers;
        startPolling();
    }

    @Override
    public String send(String message) throws IOException {
        if (closed) {
            throw new IOException("Connection closed");
        }
        HttpRequest.Builder builder = applyHeaders(HttpRequest.newBuilder(endpointUriOut))
            .header("Content-Type", "application/json");
        // Before the handshake, no session headers are attached, so the handshake POST itself goes
        // out without them.
        if (!CommonUtils.isEmpty(sessionId)) {
            builder.header(LP_SESSION, sessionId);
            builder.header(LP_SESSION_LEGACY, sessionId);
        }
        HttpRequest req = builder.POST(HttpRequest.BodyPublishers.ofString(message)).build();
        try {
            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            int code = resp.statusCode();
            String body = resp.body();
            // Both 200 and 204 count as success. Any other status throws an IOException, with a
            // separate message for 401 and 403.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NO_CONTENT) {
                logger.log(Level.WARNING, "LP send failed: HTTP " + code + ", body=" + body);
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                    throw new IOException("Authentication failed: HTTP " + code + ", body=" + body);
                } else {
                    throw new IOException("Failed to send event: HTTP " + code + ", body=" + body);
                }
            }
            // The session id is refreshed only on the handshake reply; if that reply has neither
            // session header, the previous value stays.
            if (HANDSHAKE.equals(body)) {
                updateSessionId(resp);
            }
            return body;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption after it is
            // wrapped in an IOException.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    @Override
    public void setMessageConsumer(Consumer<String> listener) {
        this.consumer = listener;
    }

    @Override
    public void close() {
        closed = true;
        // shutdownNow interrupts the poll thread, which breaks a blocking client.send; the loop
        // then exits on the InterruptedException or on the closed check.
        pollExecutor.shutdownNow();
    }

    private void startPolling() {
        pollExecutor.submit(() -> {
            // Every exception except interruption is logged and retried after 300 ms, including
            // the 401, 403 and 410 errors from handlePollOnce, so polling continues until close.
            while (!closed) {
                try {
                    handlePollOnce();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Polling error", e);
                    if (!closed) {
                        pause(300);
                    }
                }
            }
        });
    }

    private void handlePollOnce() throws IOException, InterruptedException {
        // Until the handshake has stored a session id, each cycle just sleeps 300 ms, which makes
        // the loop a slow spin rather than a busy one.
        if (CommonUtils.isEmpty(sessionId)) {
            pause(300); // Not yet initialized
            return;
        }

        // If the 40-second request timeout elapses, the client throws an IOException, which
        // reaches the loop's generic catch and is retried after 300 ms.
        HttpRequest req = applyHeaders(HttpRequest.newBuilder(endpointUriIn))
            .timeout(Duration.ofSeconds(POLL_TIMEOUT_SEC + 10))
            .header(LP_SESSION, sessionId)
            .header(LP_SESSION_LEGACY, sessionId)
            .GET()
            .build();
        HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
        int code = resp.statusCode();
        String body = resp.body();

        // A 204 returns at once, so the loop sends the next GET with no delay.
        if (code == HttpURLConnection.HTTP_NO_CONTENT) {
            // Timeout is long-polling behavior. Just retry
            return;
        }
        if (code == HttpURLConnection.HTTP_OK) {
            // A message that arrives before any consumer is registered is dropped.
            if (consumer != null && body != null && !body.isBlank()) {
                consumer.accept(body);
            }
            return;
        }
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
            throw new IOException("Authentication error: HTTP " + code + ", body=" + body);
        }
        if (code == HttpURLConnection.HTTP_GONE) {
            // Session gone
            throw new IOException("Session expired (HTTP 410)");
        }
        // Server errors and any other unhandled status are both logged, followed by a 300 ms wait,
        // and then the loop polls again.
        if (code >= 500 && code <= 599) {
            // Retry with small delay
            logger.log(Level.WARNING, "Server error: HTTP " + code + ", body=" + body);
            pause(300);
            return;
        }

        // Other errors just retry with small delay
        logger.log(Level.WARNING, "Polling error: HTTP " + code + ", body=" + body);
        pause(300);
    }

    private HttpRequest.Builder applyHeaders(HttpRequest.Builder builder) {
        // The extra headers go on both the POST and the GET requests; a null map adds none.
        if (headers != null) {
            headers.forEach(builder::header);
        }
        return builder;
    }

    private void updateSessionId(HttpResponse<?> resp) {
        // The primary header is tried first and the legacy one second; if neither is present, the
        // session id is left unchanged.
        resp.headers().firstValue(LP_SESSION)
            .or(() -> resp.headers().firstValue(LP_SESSION_LEGACY))
            .ifPresent(sessionId -> this.sessionId = sessionId);
    }

    private void pause(long millis) {
        // parkNanos does not throw, and it can return before 300 ms have passed, for example when
        // the thread is interrupted.
        LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(millis));
    }
}
