/*
 * Creates a dynamic proxy for an RPC client interface. It takes a fresh ClientBuilder from the
 * supplier, connects a channel with it, and wires that channel into an
 * RpcTransportInvocationHandler so each interface call is sent through the channel. The channel is
 * connected with the builder's own settings; endpointURL only reaches the invocation handler. If
 * anything fails, an opened channel is closed and the error is rethrown as UPDException.
 */
package com.renritor.jdbc.upd.driver.rpc;

import com.renritor.jdbc.upd.driver.ClientBuilder;
import com.renritor.jdbc.upd.driver.RpcChannel;
import com.renritor.jdbc.upd.protocol.UPDException;
import com.google.gson.Gson;

import java.net.URI;
import java.net.http.WebSocketHandshakeException;
import java.util.function.Supplier;

import org.jkiss.utils.rest.RpcClient;
import org.jkiss.utils.rest.RpcConstants;

public class RpcClientBuilder extends RpcClient {
    private static final Gson GSON = RpcConstants.COMPACT_GSON;

    public static <T> T createClient(Class<T> clientClass, Supplier<ClientBuilder> builder, String endpointURL, boolean useProxy)
        throws UPDException
    {
        RpcChannel channel = null;
        try {
            channel = builder.get().connect(useProxy);
            return createProxy(clientClass, new RpcTransportInvocationHandler(
                clientClass,
                URI.create(endpointURL),
                GSON,
                "DBeaver UPD Client",
                channel
            ));
        } catch (Exception e) {
            // The channel is still null if connect itself threw, and in that case there is nothing
            // to close.
            if (channel != null) {
                channel.close();
            }
            throw new UPDException(unwrapException(e));
        }
    }

    private static Throwable unwrapException(Exception exception) {
        // For a WebSocket handshake failure, the deepest cause is reported instead of the wrapper;
        // any other exception is passed on as it is.
        if (exception.getCause() instanceof WebSocketHandshakeException) {
            return findRootCause(exception.getCause());
        }
        return exception;
    }

    private static Throwable findRootCause(Throwable exception) {
        Throwable rootCause = exception;
        while (rootCause.getCause() != null) {
            rootCause = rootCause.getCause();
        }
        return rootCause;
    }
}
