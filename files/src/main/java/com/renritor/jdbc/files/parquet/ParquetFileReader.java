/*
 * Streams one Parquet file as a single table of Object arrays. The constructor reads the schema
 * once and maps each dotted leaf-column path to its position. It then opens a hydrator-driven
 * spliterator that fills a fresh array per record using that map. openNextTable reports the one
 * table once, and readRow pulls one record per call until the spliterator runs dry.
 */
package com.renritor.jdbc.files.parquet;

import com.renritor.jdbc.files.FFFileReader;
import com.renritor.jdbc.files.utils.FFIOUtils;
import blue.strategic.parquet.Hydrator;
import blue.strategic.parquet.ParquetReader;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.parquet.column.ColumnDescriptor;

/**
 * Reads a Parquet file as one table. A row holds the values of the schema's leaf columns, in
 * schema order.
 */
public class ParquetFileReader implements FFFileReader<Object> {

    private final Path file;
    private final ParquetReader<Object[], Object[], String[]> reader;
    private boolean opened;
    private Object[] current;

    public ParquetFileReader(Path file) throws IOException {
        this.file = file;
        List<ColumnDescriptor> columns = ParquetReader.readMetadata(file.toFile()).getFileMetaData().getSchema().getColumns();
        // The hydrator relies on these keys matching the names made by columnName, which
        // ParquetMetadataReader also uses for the table's column names.
        Map<String, Integer> positions = new HashMap<>();
        for (int i = 0; i < columns.size(); i++) {
            positions.put(columnName(columns.get(i)), i);
        }
        this.reader = ParquetReader.spliterator(file.toFile(), new Hydrator<Object[], Object[], String[]>() {
            @Override
            public Object[] start() {
                return new Object[columns.size()];
            }

            @Override
            public Object[] add(Object[] row, String[] heading, Object value) {
                // A value whose joined heading is not a leaf column is dropped; a leaf column with
                // no value stays null in the row.
                Integer position = positions.get(String.join(".", heading));
                if (position != null) {
                    row[position] = value;
                }
                return row;
            }

            @Override
            public Object[] finish(Object[] row) {
                return row;
            }
        });
    }

    /**
     * A leaf column's name: its path joined with dots.
     */
    static String columnName(ColumnDescriptor column) {
        return String.join(".", column.getPath());
    }

    @Override
    public boolean openNextTable() {
        // Only the first call opens a table; every later call reports none.
        if (opened) {
            return false;
        }
        opened = true;
        return true;
    }

    @Override
    public String getCurrentTable() {
        return FFIOUtils.truncateFileExtension(file);
    }

    @Override
    public Object[] readRow() throws IOException {
        // Cleared first so that when tryAdvance finds no record, null is returned to signal the
        // end.
        current = null;
        try {
            reader.tryAdvance(row -> current = row);
        } catch (RuntimeException e) {
            // Runtime failures from the Parquet reader surface as an IOException naming the file.
            throw new IOException("Failed to read " + file.getFileName() + ": " + e.getMessage(), e);
        }
        return current;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
