/*
 * Carries proxied RPC calls over a websocket that the caller has already opened. Each call becomes
 * a one-entry JSON object keyed by the method's unique name, with the argument values as an array.
 * It is sent as a single message, and the reply string is handed back to the base handler.
 * closeClient closes the supplied socket.
 */
package com.renritor.jdbc.upd.driver.rpc;

import com.renritor.jdbc.upd.protocol.UPDUtils;
import com.renritor.rpc.ws.WsClient;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.utils.rest.RequestMapping;
import org.jkiss.utils.rest.RpcInvocationHandler;

public class WsTransportInvocationHandler extends RpcInvocationHandler {

    private final WsClient wsClient;

    protected WsTransportInvocationHandler(@NotNull Class<?> clientClass,
                                           @NotNull URI uri,
                                           @NotNull Gson gson,
                                           @NotNull String userAgent,
                                           @NotNull WsClient wsClient) {
        super(clientClass, uri, gson, userAgent);
        this.wsClient = wsClient;
    }

    @Override
    protected boolean isClientClosed() {
        return false;
    }

    @Override
    protected String invokeRemoteMethod(@NotNull Method method,
                                        @Nullable RequestMapping mapping,
                                        @NotNull Map<String, JsonElement> values) {
        try {
            String methodName = UPDUtils.getUniqueMethodName(method);
            // Argument names are dropped here, so only the positions given by the map's iteration
            // order reach the other side.
            List<JsonElement> paramList = new ArrayList<>(values.values());
            // Example: for unique name q and argument values 5 and "x", the message is
            // {"q":[5,"x"]}.
            String requestString = gson.toJson(Map.of(methodName, paramList));
            return wsClient.sendMessage(requestString);
        } catch (IOException e) {
            // The IOException is wrapped unchecked because this override declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void closeClient() {
        wsClient.close();
    }

}
