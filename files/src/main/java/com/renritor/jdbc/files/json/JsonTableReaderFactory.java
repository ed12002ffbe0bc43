/*
 * Builds table readers for JSON. A multipart reader yields each object's cells in whatever order
 * they arrived. The returned wrapper keys them by cell name and lays them out in the table's
 * column order. Close and closed state pass straight through to the multipart reader.
 */
package com.renritor.jdbc.files.json;

import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.files.FFFileReader;
import com.renritor.jdbc.files.FFTableReader;
import com.renritor.jdbc.files.FFTableReaderFactory;
import com.renritor.jdbc.files.MultipartTableReader;
import com.renritor.jdbc.files.database.FFTable;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads every part file of a table and aligns each object's keys to the table's columns: a
 * missing key is null, an unknown key is dropped.
 */
public class JsonTableReaderFactory implements FFTableReaderFactory<JsonCell, JsonTableProperties> {

    private final JsonFileReaderFactory readerFactory;
    private final JsonProperties properties;

    public JsonTableReaderFactory(JsonFileReaderFactory readerFactory, JsonProperties properties) {
        this.readerFactory = readerFactory;
        this.properties = properties;
    }

    @Override
    public FFTableReader<JsonCell> createReader(FFTable<JsonCell, JsonTableProperties> table) throws IOException {
        // The column list is taken once, before any row is read, so every row is aligned against
        // the same columns.
        List<ColumnInfo<JsonCell>> columns = table.structure().columns();
        FFTableReader<JsonCell> parts = new MultipartTableReader<JsonCell, FFFileReader<JsonCell>, JsonTableProperties, JsonProperties>(
                table, readerFactory, properties, false);
        return new FFTableReader<>() {
            @Override
            public JsonCell[] readRow() throws IOException {
                JsonCell[] row = parts.readRow();
                // Null means no more rows and is passed on as is.
                if (row == null) {
                    return null;
                }
                // A fresh map is built for each row; if an object repeats a name, the later cell
                // wins. Example: cells b=2, a=1 against columns a, b, c give [a=1, b=2, null].
                Map<String, JsonCell> cells = new HashMap<>();
                for (JsonCell cell : row) {
                    cells.put(cell.name(), cell);
                }
                JsonCell[] aligned = new JsonCell[columns.size()];
                for (int i = 0; i < aligned.length; i++) {
                    aligned[i] = cells.get(columns.get(i).columnName());
                }
                return aligned;
            }

            @Override
            public void close() throws IOException {
                parts.close();
            }

            @Override
            public boolean isClosed() {
                return parts.isClosed();
            }
        };
    }
}
