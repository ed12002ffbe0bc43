/*
 * Replacement of outside code (org.jkiss.utils), written from this project's calls only:
 * a WebSocket client on java.net.http. connect() returns once the listener's onOpen ran; the
 * listener joins partial text frames into whole messages. With an idle timeout set, a ping goes out
 * every tenth of it, and the socket is closed when nothing (not even a pong) came for the timeout.
 */
package org.jkiss.utils;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class BaseWebSocketClient {

    private static final ScheduledExecutorService IDLE_TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "WebSocket idle timer");
        thread.setDaemon(true);
        return thread;
    });

    private static final byte[] PING = "PING".getBytes(StandardCharsets.UTF_8);

    private final boolean useHttpProxy;
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile WebSocket webSocket;
    private volatile ScheduledFuture<?> idleCheck;

    public BaseWebSocketClient(boolean useHttpProxy) {
        this.useHttpProxy = useHttpProxy;
    }

    public WebSocket connect(URI uri, Map<String, String> headers, Listener listener) throws InterruptedException, ExecutionException {
        HttpClient.Builder clientBuilder = HttpClient.newBuilder();
        if (useHttpProxy) {
            WSClientUtils.ProxyInfo proxyInfo = WSClientUtils.findProxyInfo();
            if (proxyInfo.exists()) {
                clientBuilder.proxy(ProxySelector.of(new InetSocketAddress(proxyInfo.getHost(), proxyInfo.getPort())));
            }
        }
        WebSocket.Builder builder = clientBuilder.build().newWebSocketBuilder();
        headers.forEach(builder::header);
        WebSocket socket = builder.buildAsync(uri, listener).get();
        listener.opened.await();
        this.webSocket = socket;
        Duration idleTimeout = listener.idleTimeout;
        if (idleTimeout != null) {
            long period = Math.max(1, idleTimeout.toMillis() / 10);
            idleCheck = IDLE_TIMER.scheduleAtFixedRate(() -> {
                if (!listener.isOpen()) {
                    return;
                }
                try {
                    if (System.nanoTime() - listener.lastActivity > idleTimeout.toNanos()) {
                        listener.close(socket);
                    } else {
                        socket.sendPing(ByteBuffer.wrap(PING));
                    }
                } catch (RuntimeException e) {
                    // a failed ping shows as missing activity later
                }
            }, period, period, TimeUnit.MILLISECONDS);
        }
        return socket;
    }

    /**
     * Drops the connection without a close handshake. Safe to call more than once.
     */
    public void close() {
        if (closed.compareAndSet(false, true)) {
            ScheduledFuture<?> check = idleCheck;
            if (check != null) {
                check.cancel(false);
            }
            WebSocket socket = webSocket;
            if (socket != null) {
                socket.abort();
            }
        }
    }

    public static abstract class Listener implements WebSocket.Listener {
        private final CountDownLatch opened = new CountDownLatch(1);
        private final StringBuilder message = new StringBuilder();
        private volatile WebSocket socket;
        private volatile Duration idleTimeout;
        private volatile long lastActivity = System.nanoTime();

        @Override
        public void onOpen(WebSocket webSocket) {
            this.socket = webSocket;
            activity(webSocket);
            opened.countDown();
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            activity(webSocket);
            message.append(data);
            if (last) {
                String text = message.toString();
                message.setLength(0);
                text(text);
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onPong(WebSocket webSocket, ByteBuffer message) {
            activity(webSocket);
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            closed(statusCode, reason);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            error(error);
        }

        protected void activity(WebSocket webSocket) {
            lastActivity = System.nanoTime();
        }

        public void setIdleTimeout(Duration idleTimeout) {
            this.idleTimeout = idleTimeout;
        }

        public boolean isOpen() {
            WebSocket current = socket;
            return current != null && !current.isOutputClosed() && !current.isInputClosed();
        }

        /**
         * Sends a normal close frame; the peer's answer arrives through closed().
         */
        public void close(WebSocket webSocket) {
            if (!webSocket.isOutputClosed()) {
                webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").exceptionally(e -> {
                    webSocket.abort();
                    return null;
                });
            }
        }

        protected abstract void text(String message);

        protected abstract void closed(int statusCode, String reason);

        protected abstract void error(Throwable error);
    }
}
