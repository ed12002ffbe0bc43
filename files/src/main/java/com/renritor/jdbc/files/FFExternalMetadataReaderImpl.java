/*
 * Parses an external metadata file with Gson into the private TableJson and ColumnJson holders,
 * then checks every table and column name and resolves each column type. Each table becomes an
 * FFTableDefinition under the given schema, with its properties flattened to strings and handed to
 * the injected parser. Every problem with the file's content surfaces as an IOException naming the
 * file, so callers only need to handle one exception type.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.files.database.FFSQLType;
import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTableDefinition;
import com.renritor.jdbc.files.database.FFTableName;
import com.renritor.jdbc.files.database.FFTableProperties;
import com.renritor.jdbc.files.database.FFTableStructure;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads "&lt;logical name&gt;.meta.json": a JSON array of tables, each
 * {"name": ..., "columns": [{"name": ..., "type": ..., "label": ...}], "properties": {...}}.
 * "columns", "type", "label" and "properties" may be left out; "type" is an FFSQLType name.
 * Declared columns read no value themselves: the merge gives them the data file's readers.
 */
public class FFExternalMetadataReaderImpl<P extends FFTableProperties> implements FFExternalMetadataReader<P> {

    /**
     * One Gson instance serves every reader; Gson is thread-safe, so concurrent reads can share
     * it.
     */
    private static final Gson GSON = new Gson();

    /**
     * Turns each table's flattened string map into the format's properties type P, even when that
     * map is empty.
     */
    private final FFTablePropertiesParser<P> propertiesParser;

    public FFExternalMetadataReaderImpl(FFTablePropertiesParser<P> propertiesParser) {
        this.propertiesParser = propertiesParser;
    }

    @Override
    public <T> List<FFTableDefinition<T, P>> readTableDefinitions(FFSchemaName schemaName, Path metadataFile) throws IOException {
        TableJson[] tables;
        try (Reader reader = Files.newBufferedReader(metadataFile)) {
            // Gson fills the holder fields by matching JSON keys to field names and ignores
            // unknown keys; malformed JSON or a non-array top level throws a JsonParseException
            // subtype, caught below.
            tables = GSON.fromJson(reader, TableJson[].class);
        } catch (JsonParseException e) {
            throw new IOException("Invalid metadata file " + metadataFile + ": " + e.getMessage(), e);
        }
        // Gson returns null instead of throwing when the input is empty or only whitespace, so
        // that case is turned into an error here.
        if (tables == null) {
            throw new IOException("Empty metadata file " + metadataFile);
        }
        List<FFTableDefinition<T, P>> definitions = new ArrayList<>();
        for (TableJson table : tables) {
            if (table.name == null || table.name.isBlank()) {
                throw new IOException("A table in " + metadataFile + " has no name");
            }
            List<ColumnInfo<T>> columns = new ArrayList<>();
            // A missing "columns" key gives an empty column list, which makes the structure merge
            // keep the data file's columns.
            for (ColumnJson column : table.columns == null ? List.<ColumnJson>of() : table.columns) {
                if (column.name == null || column.name.isBlank()) {
                    throw new IOException("A column of table " + table.name + " in " + metadataFile + " has no name");
                }
                FFSQLType type;
                try {
                    // The type is trimmed and upper-cased with Locale.ROOT, so " varchar "
                    // resolves to VARCHAR under every default locale; an absent type means
                    // VARCHAR.
                    type = column.type == null ? FFSQLType.VARCHAR : FFSQLType.valueOf(column.type.trim().toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown type " + column.type + " of column " + column.name + " in " + metadataFile);
                }
                // The label falls back to the column name when "label" is absent.
                columns.add(new ColumnInfo<>(schemaName.name(), table.name, column.name,
                        column.label == null ? column.name : column.label, type, cell -> null));
            }
            Map<String, String> properties = new LinkedHashMap<>();
            if (table.properties != null) {
                // Values become strings: JSON null stays null, a primitive gives its text (5 gives
                // "5", true gives "true"), and an object or array keeps its JSON text, such as
                // {"a":1}; the LinkedHashMap keeps the file's key order.
                table.properties.forEach((key, value) -> properties.put(key,
                        value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString()));
            }
            definitions.add(new FFTableDefinition<>(new FFTableName(schemaName, table.name),
                    new FFTableStructure<>(columns, propertiesParser.parseTableProperties(properties))));
        }
        return definitions;
    }

    /**
     * Field names must stay equal to the JSON keys, because Gson binds by field name; renaming a
     * field silently drops that key.
     */
    private static final class TableJson {
        String name;
        List<ColumnJson> columns;
        Map<String, JsonElement> properties;
    }

    private static final class ColumnJson {
        String name;
        String type;
        String label;
    }
}
