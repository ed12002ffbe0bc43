package stubs.upd;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renritor.jdbc.upd.protocol.UPDProtocol;
import com.renritor.jdbc.upd.protocol.UPDUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.jkiss.utils.rest.RpcConstants;

/**
 * Stand-in part (not the real product): carries out one call of the UPD wire format on a UPDProtocol object. A call is
 * {"method(ParamTypes)":[args...]}; the reply is the JSON of the return value ("null" for void), or
 * {"error":{"message":..,"sqlState":..,"errorCode":..}} when the call fails.
 */
public final class UPDDispatcher {

    private static final Gson GSON = RpcConstants.COMPACT_GSON;
    private static final Map<String, Method> METHODS = new HashMap<>();

    static {
        for (Method method : UPDProtocol.class.getMethods()) {
            METHODS.put(UPDUtils.getUniqueMethodName(method), method);
        }
    }

    private UPDDispatcher() {
    }

    public static String dispatch(UPDProtocol target, String request) {
        try {
            JsonObject call = JsonParser.parseString(request).getAsJsonObject();
            if (call.size() != 1) {
                return error("Expected one call, got " + call.size(), null, 0);
            }
            Entry<String, JsonElement> entry = call.entrySet().iterator().next();
            Method method = METHODS.get(entry.getKey());
            if (method == null || method.getName().equals("close")) {
                return error("Unknown method " + entry.getKey(), null, 0);
            }
            JsonArray arguments = entry.getValue().getAsJsonArray();
            Type[] types = method.getGenericParameterTypes();
            if (arguments.size() != types.length) {
                return error(entry.getKey() + " takes " + types.length + " arguments, got " + arguments.size(), null, 0);
            }
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = GSON.fromJson(arguments.get(i), types[i]);
            }
            Object result = method.invoke(target, args);
            if (method.getReturnType() == void.class) {
                return GSON.toJson(JsonNull.INSTANCE);
            }
            return GSON.toJson(result, method.getGenericReturnType());
        } catch (InvocationTargetException e) {
            return error(e.getCause());
        } catch (Exception e) {
            return error(e);
        }
    }

    private static String error(Throwable failure) {
        String sqlState = null;
        int errorCode = 0;
        for (Throwable t = failure; t != null; t = t.getCause()) {
            if (t instanceof SQLException sqlException) {
                if (sqlState == null) {
                    sqlState = sqlException.getSQLState();
                }
                if (errorCode == 0) {
                    errorCode = sqlException.getErrorCode();
                }
            }
        }
        String message = failure.getMessage() != null ? failure.getMessage() : failure.toString();
        return error(message, sqlState, errorCode);
    }

    private static String error(String message, String sqlState, int errorCode) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("sqlState", sqlState);
        error.addProperty("errorCode", errorCode);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        return GSON.toJson(reply);
    }
}
