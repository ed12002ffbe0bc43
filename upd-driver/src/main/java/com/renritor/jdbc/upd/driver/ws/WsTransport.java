/*
 * A WebSocket transport that is also the socket's event listener. send writes each message as a
 * single final text frame and returns null, so replies arrive only through text and the registered
 * consumer. A close or error event closes the linked RpcChannel and then the client. sendCloseLock
 * makes sends wait for one another and for close.
 */
package com.renritor.jdbc.upd.driver.ws;

import com.renritor.jdbc.upd.driver.RpcChannel;
import com.renritor.jdbc.upd.driver.Transport;

import java.io.IOException;
import java.net.http.WebSocket;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.jkiss.utils.BaseWebSocketClient;

/**
 * WebSocket transport implementation.
 * <p>
 * The protocol is text-based WebSocket, sending <b>one message per frame</b>
 */
public final class WsTransport extends BaseWebSocketClient.Listener implements Transport {

    private static final Logger logger = Logger.getLogger(WsTransport.class.getName());

    /**
     * Set by onOpen, and send depends on it.
     */
    private volatile WebSocket session;
    private final BaseWebSocketClient webSocketClient;
    /**
     * Shared by send and close, so a close cannot interleave with a frame that is being written.
     */
    private final Object sendCloseLock = new Object();

    private volatile Consumer<String> consumer;

    public WsTransport(BaseWebSocketClient webSocketClient) {
        this.webSocketClient = webSocketClient;
    }

    private volatile RpcChannel channel;

    public void setChannel(RpcChannel channel) {
        this.channel = channel;
    }

    @Override
    public void onOpen(WebSocket session) {
        this.session = session;
        super.onOpen(session);
    }

    @Override
    public String send(String message) throws IOException {
        synchronized (sendCloseLock) {
            try {
                // Each message is sent synchronously as a single final frame, sendText() can't run in parallel
                session.sendText(message, true).join();
                activity(session);
            } catch (CompletionException e) {
                throw new IOException("Failed to send WebSocket message", e);
            }
        }
        // Returns null as the Transport contract allows for asynchronous transports, because the
        // reply comes back through text.
        return null;
    }

    @Override
    public void setMessageConsumer(Consumer<String> listener) {
        this.consumer = listener;
    }

    // -- Events

    protected void text(String message) {
        // Copying the field to a local makes the null check and the call use the same consumer; a
        // message that arrives with no consumer set is dropped.
        Consumer<String> c = consumer;
        if (c != null) {
            c.accept(message);
        }
    }

    protected void closed(int statusCode, String reason) {
        // The status code and reason are ignored; any close event tears down the channel and the
        // client.
        closeConnection();
    }

    protected void error(Throwable error) {
        logger.warning("WebSocket error: " + error.getMessage());
        closeConnection();
    }

    private void closeConnection() {
        // The channel is null until the builder links it, so an early close or error closes only
        // the client.
        RpcChannel current = channel;
        if (current != null) {
            current.close();
        }
        webSocketClient.close();
    }

    @Override
    public void close() throws IOException {
        synchronized (sendCloseLock) {
            // An open session is closed through the listener's close(session); otherwise the
            // channel and client are torn down directly.
            if (session != null && isOpen()) {
                close(session);
            } else {
                closeConnection();
            }
        }
    }
}
