/*
 * Opens a websocket client to an endpoint and wraps it in a dynamic proxy of the requested
 * interface, so each interface call goes out as a message over that socket. The socket is
 * connected straight away with the given headers and the idle timeout. Any failure is rethrown as
 * UPDException, and a websocket upgrade failure is first reduced to the deepest cause in its
 * chain.
 */
package com.renritor.jdbc.upd.driver.rpc;

import com.renritor.jdbc.upd.protocol.UPDConstants;
import com.renritor.jdbc.upd.protocol.UPDException;
import com.renritor.rpc.ws.WsClient;
import com.renritor.rpc.ws.WsClientBuilder;
import com.google.gson.Gson;

import java.net.URI;
import java.util.Map;

import org.eclipse.jetty.websocket.core.exception.UpgradeException;
import org.jkiss.utils.rest.RpcClient;
import org.jkiss.utils.rest.RpcConstants;

public class WsRpcClientBuilder extends RpcClient {

    private static final Gson GSON = RpcConstants.COMPACT_GSON;

    public static <T> T createClient(Class<T> clientClass, String endpointURL, Map<String, String> headers) throws UPDException {
        try {
            // connect() runs here, so the socket is already open before the proxy is created.
            WsClient wsClient = new WsClientBuilder()
                .url(endpointURL)
                .headers(headers)
                .timeout(UPDConstants.IDLE_TIMEOUT)
                .connect();
            WsTransportInvocationHandler transport =
                new WsTransportInvocationHandler(clientClass, URI.create(endpointURL), GSON, "DBeaver UPD Client", wsClient);
            return RpcClient.createProxy(clientClass, transport);
        } catch (Exception e) {
            throw new UPDException(unwrapException(e));
        }
    }

    // Websocket upgrade failures hide the real reason deep in the cause chain
    private static Throwable unwrapException(Exception exception) {
        // Only the direct cause is tested, so an UpgradeException nested deeper leaves the
        // exception unchanged.
        if (exception.getCause() instanceof UpgradeException) {
            return findRootCause(exception.getCause());
        }
        return exception;
    }

    /**
     * Follows getCause links until one returns null; for a chain A caused by B caused by C it
     * returns C.
     */
    private static Throwable findRootCause(Throwable exception) {
        Throwable rootCause = exception;
        while (rootCause.getCause() != null) {
            rootCause = rootCause.getCause();
        }
        return rootCause;
    }
}
