/*
 * Converts UPDArray to and from Gson JSON as an object with baseTypeName, baseType and values
 * fields. Serialization passes the values array to the Gson context. Deserialization first scans
 * values for nested arrays or objects. If it finds any, each element is decoded on its own: nested
 * arrays recursively with the same base type, and objects by their keys into UPDStruct or
 * UPDArray. Otherwise the whole array is decoded into a typed Java array chosen from the
 * java.sql.Types base type.
 */
package com.renritor.jdbc.upd.protocol;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public class UPDArrayAdapter implements JsonSerializer<UPDArray>, JsonDeserializer<UPDArray> {
    @Override
    public JsonElement serialize(UPDArray src, Type typeOfSrc, JsonSerializationContext context) {
        try {
            JsonObject json = new JsonObject();
            json.addProperty("baseTypeName", src.getBaseTypeName());
            json.addProperty("baseType", src.getBaseType());
            json.add("values", context.serialize(src.getArray()));
            return json;
        } catch (SQLException e) {
            // serialize cannot throw checked exceptions, so the SQLException from the getters is
            // wrapped.
            throw new JsonParseException(e);
        }
    }

    @Override
    public UPDArray deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // All three fields are read without checks; a missing one makes get return null, and the
        // call that follows fails.
        JsonObject jsonObject = json.getAsJsonObject();
        String baseTypeName = jsonObject.get("baseTypeName").getAsString();
        int baseType = jsonObject.get("baseType").getAsInt();
        Object[] values = deserializeValues(jsonObject.get("values"), baseType, context);
        return new UPDArray(baseTypeName, baseType, values);
    }

    private static Object[] deserializeValues(JsonElement values, int baseType, JsonDeserializationContext context) {
        JsonArray jsonArray = values.getAsJsonArray();
        // A single array or object at the top level switches the whole array to per-element
        // decoding.
        boolean structured = false;
        for (JsonElement element : jsonArray) {
            if (element.isJsonArray() || element.isJsonObject()) {
                structured = true;
                break;
            }
        }
        if (structured) {
            Object[] result = new Object[jsonArray.size()];
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonElement element = jsonArray.get(i);
                // E.g. baseType INTEGER and [[1,2],null] give {Integer[]{1,2}, null}: the inner
                // array is flat, so it reaches the typed switch, and null goes through
                // deserializeValue.
                result[i] = element.isJsonArray() ? deserializeValues(element, baseType, context) : deserializeValue(element, context);
            }
            return result;
        }
        // Flat arrays map by base type; e.g. Types.INTEGER with [1,2] gives Integer[]{1,2}, and
        // several codes share one Java type, as BIT and BOOLEAN both give Boolean[].
        switch (baseType) {
            case Types.BIGINT:
                return context.deserialize(values, Long[].class);
            case Types.BIT:
            case Types.BOOLEAN:
                return context.deserialize(values, Boolean[].class);
            case Types.TINYINT:
                return context.deserialize(values, Byte[].class);
            case Types.SMALLINT:
                return context.deserialize(values, Short[].class);
            case Types.INTEGER:
                return context.deserialize(values, Integer[].class);
            case Types.REAL:
                return context.deserialize(values, Float[].class);
            case Types.DECIMAL:
            case Types.NUMERIC:
                return context.deserialize(values, BigDecimal[].class);
            case Types.DOUBLE:
            case Types.FLOAT:
                return context.deserialize(values, Double[].class);
            case Types.DATE:
                return context.deserialize(values, Date[].class);
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                return context.deserialize(values, Time[].class);
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return context.deserialize(values, Timestamp[].class);
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
                return context.deserialize(values, String[].class);
            default:
                // Unlisted types decode as Object[], where Gson's default object handling turns
                // JSON numbers into Double.
                return context.deserialize(values, Object[].class);
        }
    }

    /**
     * A JSON object with sqlTypeName becomes UPDStruct; failing that, one with baseTypeName
     * becomes UPDArray. An object that holds both keys is therefore read as a struct.
     */
    static Object deserializeValue(JsonElement element, JsonDeserializationContext context) {
        if (element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("sqlTypeName")) {
                return context.deserialize(element, UPDStruct.class);
            } else if (object.has("baseTypeName")) {
                return context.deserialize(element, UPDArray.class);
            }
            return context.deserialize(element, Object.class);
        }
        if (element.isJsonArray()) {
            // Arrays reached here ignore the base type and become Object[] of recursively decoded
            // elements.
            JsonArray array = element.getAsJsonArray();
            Object[] result = new Object[array.size()];
            for (int i = 0; i < array.size(); i++) {
                result[i] = UPDArrayAdapter.deserializeValue(array.get(i), context);
            }
            return result;
        }
        // Primitives go to Gson's Object handling, which gives a String, Double or Boolean.
        return context.deserialize(element, Object.class);
    }

}
