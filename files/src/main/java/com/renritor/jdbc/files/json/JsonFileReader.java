/*
 * Reads a JSON file with Gson's streaming JsonReader, so only one array element at a time is
 * parsed into a tree. openNextTable checks for the top-level array and enters it once. Each
 * readRow then parses the next element and turns its members into cells, converting values by
 * kind; nested objects and arrays are kept as JSON text. close releases the stream.
 */
package com.renritor.jdbc.files.json;

import com.renritor.jdbc.files.FFFileReader;
import com.renritor.jdbc.files.utils.FFIOUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Streams a JSON file (UTF-8) holding a top-level array of objects: the file is one table, each
 * object a row and its keys the cells.
 */
public class JsonFileReader implements FFFileReader<JsonCell> {

    private final Path file;
    private final JsonReader reader;
    private boolean opened;

    public JsonFileReader(Path file) throws IOException {
        this.file = file;
        this.reader = new JsonReader(Files.newBufferedReader(file));
    }

    @Override
    public boolean openNextTable() throws IOException {
        // A file holds exactly one table; any call after the first returns false without touching
        // the stream.
        if (opened) {
            return false;
        }
        // Set before the check, so when the file does not start with an array only the first call
        // throws and later calls return false.
        opened = true;
        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
            throw new IOException(file.getFileName() + " does not hold an array of objects");
        }
        reader.beginArray();
        return true;
    }

    @Override
    public String getCurrentTable() {
        return FFIOUtils.truncateFileExtension(file);
    }

    @Override
    public JsonCell[] readRow() throws IOException {
        // hasNext is false at the array's closing bracket, which ends the table; that bracket is
        // not consumed here.
        if (!reader.hasNext()) {
            return null;
        }
        JsonElement element;
        try {
            // parseReader consumes one complete value from the stream; malformed JSON becomes an
            // IOException naming the file.
            element = JsonParser.parseReader(reader);
        } catch (JsonParseException e) {
            throw new IOException("Failed to read " + file.getFileName() + ": " + e.getMessage(), e);
        }
        if (!element.isJsonObject()) {
            throw new IOException(file.getFileName() + ": an array element is not an object: " + element);
        }
        List<JsonCell> cells = new ArrayList<>();
        // Cells follow the object's member order, so objects with different keys or key order give
        // cell arrays of different lengths and positions.
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            cells.add(new JsonCell(entry.getKey(), value(entry.getValue())));
        }
        return cells.toArray(new JsonCell[0]);
    }

    private static Object value(JsonElement element) {
        if (element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            // Booleans stay Boolean, numbers become BigDecimal so their exact digits survive, and
            // other primitives are returned as text; for example 1.50 stays 1.50 instead of
            // turning into a double.
            return primitive.isBoolean() ? (Object) primitive.getAsBoolean()
                    : primitive.isNumber() ? primitive.getAsBigDecimal() : primitive.getAsString();
        }
        // Objects and arrays are returned as their compact JSON text, for example {"a":1}.
        return element.toString();
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
