/*
 * Replacement of outside code (org.jkiss.utils.rest), written from this project's calls only.
 *
 * Turns each call on a client interface proxy into one remote call: the arguments are serialised
 * with the handler's Gson, in declared order, keyed by their @RequestParameter name or Java
 * parameter name; the subclass sends them (invokeRemoteMethod) and returns the reply text.
 * A reply is the JSON of the return value, or {"error":{"message":..,"sqlState":..,"errorCode":..}}
 * for a failure. An error reply, and a transport failure, are thrown as the SQLException subclass
 * the client interface declares (the most specific one found in its throws clauses), with a
 * SQLException carrying sqlState and errorCode as cause. close() closes the client locally.
 */
package org.jkiss.utils.rest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.net.URI;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class RpcInvocationHandler implements InvocationHandler {

    protected final Class<?> clientClass;
    protected final URI uri;
    protected final Gson gson;
    protected final String userAgent;
    private final Class<? extends SQLException> clientException;

    protected RpcInvocationHandler(Class<?> clientClass, URI uri, Gson gson, String userAgent) {
        this.clientClass = clientClass;
        this.uri = uri;
        this.gson = gson;
        this.userAgent = userAgent;
        this.clientException = findClientException(clientClass);
    }

    protected abstract boolean isClientClosed();

    protected abstract String invokeRemoteMethod(Method method, RequestMapping mapping, Map<String, JsonElement> values);

    protected abstract void closeClient();

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return clientClass.getName() + " RPC client (" + uri + ")";
            }
        }
        if (method.getName().equals("close") && method.getParameterCount() == 0) {
            closeClient();
            return null;
        }
        if (isClientClosed()) {
            throw declaredException(method, new SQLException("RPC client is closed"));
        }

        Map<String, JsonElement> values = new LinkedHashMap<>();
        Parameter[] parameters = method.getParameters();
        Type[] parameterTypes = method.getGenericParameterTypes();
        for (int i = 0; i < parameters.length; i++) {
            RequestParameter requestParameter = parameters[i].getAnnotation(RequestParameter.class);
            String name = requestParameter != null ? requestParameter.value() : parameters[i].getName();
            Object arg = args[i];
            values.put(name, arg == null ? JsonNull.INSTANCE : gson.toJsonTree(arg, parameterTypes[i]));
        }

        String reply;
        try {
            reply = invokeRemoteMethod(method, method.getAnnotation(RequestMapping.class), values);
        } catch (RuntimeException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw declaredException(method, new SQLException(cause.getMessage(), null, 0, cause));
        }

        JsonElement replyJson = reply == null || reply.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(reply);
        if (replyJson.isJsonObject()) {
            JsonObject object = replyJson.getAsJsonObject();
            if (object.size() == 1 && object.has("error") && object.get("error").isJsonObject()) {
                JsonObject error = object.getAsJsonObject("error");
                throw declaredException(method, new SQLException(
                    getString(error, "message"),
                    getString(error, "sqlState"),
                    error.has("errorCode") && !error.get("errorCode").isJsonNull() ? error.get("errorCode").getAsInt() : 0));
            }
        }
        Class<?> returnType = method.getReturnType();
        if (returnType == void.class) {
            return null;
        }
        Object result = gson.fromJson(replyJson, method.getGenericReturnType());
        if (result == null && returnType.isPrimitive()) {
            throw declaredException(method, new SQLException("Empty reply for " + method.getName()));
        }
        return result;
    }

    private static String getString(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /**
     * The client interface's own SQLException subclass if the method may throw it, else the first
     * declared SQLException type; the given error becomes the cause.
     */
    private Throwable declaredException(Method method, SQLException error) {
        Class<?> chosen = null;
        for (Class<?> declared : method.getExceptionTypes()) {
            if (clientException != null && declared.isAssignableFrom(clientException)) {
                chosen = clientException;
                break;
            }
            if (chosen == null && SQLException.class.isAssignableFrom(declared)) {
                chosen = declared;
            }
        }
        if (chosen == null || chosen == SQLException.class) {
            return error;
        }
        try {
            Constructor<?> constructor = chosen.getConstructor(String.class, Throwable.class);
            return (Throwable) constructor.newInstance(error.getMessage(), error);
        } catch (ReflectiveOperationException e) {
            return error;
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends SQLException> findClientException(Class<?> clientClass) {
        Class<? extends SQLException> found = null;
        for (Method method : clientClass.getMethods()) {
            for (Class<?> type : method.getExceptionTypes()) {
                if (SQLException.class.isAssignableFrom(type) && type != SQLException.class
                    && (found == null || found.isAssignableFrom(type))) {
                    found = (Class<? extends SQLException>) type;
                }
            }
        }
        return found;
    }
}
