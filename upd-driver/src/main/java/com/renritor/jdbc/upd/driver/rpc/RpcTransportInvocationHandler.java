/*
 * Adapts RpcInvocationHandler to an RpcChannel. Each remote call is encoded as a JSON object with
 * one key, the method's unique name, whose value is an array of the argument values. That string
 * goes through the channel, and the channel's reply is returned as the call result.
 */
package com.renritor.jdbc.upd.driver.rpc;

import com.renritor.jdbc.upd.driver.RpcChannel;
import com.renritor.jdbc.upd.protocol.UPDUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.utils.rest.RequestMapping;
import org.jkiss.utils.rest.RpcInvocationHandler;

public class RpcTransportInvocationHandler extends RpcInvocationHandler {

    private final RpcChannel client;

    protected RpcTransportInvocationHandler(Class<?> clientClass, URI uri, Gson gson, String userAgent, RpcChannel client) {
        super(clientClass, uri, gson, userAgent);
        this.client = client;
    }

    protected boolean isClientClosed() {
        // Always reports the client as open, leaving closed-state handling to the channel.
        return false;
    }

    protected String invokeRemoteMethod(Method method, RequestMapping mapping, Map<String, JsonElement> values) {
        try {
            String methodName = UPDUtils.getUniqueMethodName(method);
            // The argument order follows the iteration order of the values map; for two arguments
            // 1 and "x", the value is [1,"x"].
            List<JsonElement> paramList = new ArrayList<>(values.values());
            return client.sendMessage(gson.toJson(Map.of(methodName, paramList)));
        } catch (IOException e) {
            // Wrapped in an unchecked exception because this method does not declare IOException.
            throw new RuntimeException(e);
        }
    }

    protected void closeClient() {
        client.close();
    }
}
