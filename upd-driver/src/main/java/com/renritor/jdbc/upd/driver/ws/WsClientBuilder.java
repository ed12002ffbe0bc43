/*
 * Builds an RPC channel over a WebSocket. The setters store the URL, headers and timeout, and
 * connect creates a BaseWebSocketClient with a WsTransport as its listener. It then opens the
 * connection, wraps the transport in an RpcChannelImpl, and links that channel back into the
 * transport so a socket close or error also closes the channel. Every failure path closes the
 * client before throwing.
 */
package com.renritor.jdbc.upd.driver.ws;

import com.renritor.jdbc.upd.driver.ClientBuilder;
import com.renritor.jdbc.upd.driver.RpcChannel;
import com.renritor.jdbc.upd.driver.rpc.RpcChannelImpl;

import java.io.IOException;
import java.net.URI;
import java.net.http.WebSocketHandshakeException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.jkiss.utils.BaseWebSocketClient;
import org.jkiss.utils.WSClientUtils;

public class WsClientBuilder implements ClientBuilder {
    private String url;
    private Map<String, String> headers;
    /**
     * Has no default; it stays null unless timeout is called.
     */
    private Duration timeout;

    @Override
    public WsClientBuilder url(String url) {
        this.url = url;
        return this;
    }

    @Override
    public WsClientBuilder headers(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    @Override
    public WsClientBuilder timeout(Duration timeout) {
        this.timeout = timeout;
        return this;
    }

    @Override
    public RpcChannel connect(boolean useHttpProxy) throws IOException {
        var client = new BaseWebSocketClient(useHttpProxy);
        var transport = new WsTransport(client);
        // Only a positive timeout becomes the transport's idle timeout; null, zero or a negative
        // value leaves the transport's own setting.
        if (timeout != null && timeout.toMillis() > 0) {
            transport.setIdleTimeout(timeout);
        }
        try {
            // A null header map is replaced with an empty one before connecting.
            client.connect(URI.create(url), headers == null ? Map.of() : headers, transport);
            RpcChannel channel = new RpcChannelImpl(transport);
            // This link is what lets closeConnection in the transport close the channel, so it
            // must be set once the channel exists.
            transport.setChannel(channel);
            return channel;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            client.close();
            throw new IOException("WebSocket connection interrupted", e);
        } catch (ExecutionException e) {
            client.close();
            // When the server rejects the handshake and sends X-Handshake-Error, the first value
            // is reported; otherwise a generic message carries the underlying cause.
            if (e.getCause() instanceof WebSocketHandshakeException handshake) {
                List<String> errors = WSClientUtils.getHeaders(
                    handshake.getResponse().headers().map(), "X-Handshake-Error");
                if (errors != null && !errors.isEmpty()) {
                    throw new IOException("Handshake error: " + errors.get(0), e);
                }
            }
            throw new IOException("WebSocket connection failed", e.getCause());
        } catch (RuntimeException e) {
            client.close();
            throw e;
        }
    }
}
