/*
 * Gson adapter for UPDStruct. serialize writes an object with a sqlTypeName string and an
 * attributes array serialized by the context. deserialize reads that shape back and decodes each
 * attribute through UPDArrayAdapter.deserializeValue.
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

public class UPDStructAdapter implements JsonSerializer<UPDStruct>, JsonDeserializer<UPDStruct> {

    @Override
    public JsonElement serialize(UPDStruct src, Type typeOfSrc, JsonSerializationContext context) {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("sqlTypeName", src.getSQLTypeName());
            jsonObject.add("attributes", context.serialize(src.getAttributes()));
            return jsonObject;
        } catch (Exception e) {
            throw new JsonParseException(e);
        }
    }

    @Override
    public UPDStruct deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json.isJsonObject()) {
            JsonObject jsonObject = json.getAsJsonObject();
            // A missing sqlTypeName gives a null type name rather than an error.
            String sqlTypeName = jsonObject.has("sqlTypeName") ? jsonObject.get("sqlTypeName").getAsString() : null;
            JsonArray attributesArray = jsonObject.getAsJsonArray("attributes");
            Object[] attributes = new Object[attributesArray.size()];
            for (int i = 0; i < attributesArray.size(); i++) {
                attributes[i] = UPDArrayAdapter.deserializeValue(attributesArray.get(i), context);
            }
            return new UPDStruct(sqlTypeName, attributes);
        } else {
            // JSON arrays, primitives and JSON null are all rejected here.
            throw new JsonParseException("Expected a JSON object");
        }
    }
}
