/*
 * Infers a JSON table's columns by sampling the first objects of its file. Each file is one table
 * source named after the file. getTableStructure opens a reader through the same factory used for
 * row reading and combines each key's type over up to sampleRows objects. It then builds one
 * column per key, whose cell mapper returns the cell's value.
 */
package com.renritor.jdbc.files.json;

import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.files.FFDataFileMetadataReader;
import com.renritor.jdbc.files.FFFileReader;
import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTableStructure;
import com.renritor.jdbc.files.utils.FFDataTypeUtils;
import com.renritor.jdbc.files.utils.FFIOUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLType;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Columns are the keys of the first sampleRows objects, in order of first appearance; their types
 * are inferred from the values and widened across the rows.
 */
public class JsonMetadataReader implements FFDataFileMetadataReader<JsonCell, JsonTableProperties> {

    private final JsonProperties properties;
    private final JsonFileReaderFactory readerFactory;

    public JsonMetadataReader(JsonProperties properties, JsonFileReaderFactory readerFactory) {
        this.properties = properties;
        this.readerFactory = readerFactory;
    }

    @Override
    public List<String> getTableSourceNames(Path dataFile) {
        return List.of(FFIOUtils.truncateFileExtension(dataFile));
    }

    @Override
    public FFTableStructure<JsonCell, JsonTableProperties> getTableStructure(FFSchemaName schemaName, Path dataFile,
            String tableSourceName, JsonTableProperties tableProperties) throws IOException {
        // Null table properties are replaced by EMPTY, so both the reader and the returned
        // structure get a non-null value.
        JsonTableProperties effective = tableProperties == null ? JsonTableProperties.EMPTY : tableProperties;
        // Insertion order decides column order: rows {a, b} then {b, c} give columns a, b, c.
        Map<String, SQLType> types = new LinkedHashMap<>();
        try (FFFileReader<JsonCell> reader = readerFactory.createReader(dataFile, properties, effective)) {
            // An empty array, or a reader that opens no table, leaves the map empty and gives a
            // structure with no columns.
            if (reader.openNextTable()) {
                for (int i = 0; i < properties.sampleRows(); i++) {
                    JsonCell[] row = reader.readRow();
                    if (row == null) {
                        break;
                    }
                    for (JsonCell cell : row) {
                        // Types come from the converted value (null, Boolean, BigDecimal or
                        // String), not from raw text as in the CSV reader.
                        SQLType type = FFDataTypeUtils.determineDataType(cell.value());
                        // A key's first type is stored as is and later ones are combined with it;
                        // a key missing from some rows keeps the type from the rows where it
                        // appears.
                        types.merge(cell.name(), type, FFDataTypeUtils::determineCommonDataType);
                    }
                }
            }
        }
        List<ColumnInfo<JsonCell>> columns = types.entrySet().stream()
                .map(entry -> new ColumnInfo<>(schemaName.name(), tableSourceName, entry.getKey(), entry.getKey(),
                        entry.getValue(), JsonCell::value))
                .toList();
        return new FFTableStructure<>(columns, effective);
    }
}
