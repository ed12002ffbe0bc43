/*
 * Opens a row reader for one CSV table, which may be spread over several part files.
 * MultipartTableReader reads the parts through the shared file reader factory and receives the
 * header flag. The returned reader delegates reading, closing and the closed state to it, and
 * resizes every row to the table's column count so row lengths always match the structure.
 */
package com.renritor.jdbc.files.csv;

import com.renritor.jdbc.files.FFFileReader;
import com.renritor.jdbc.files.FFTableReader;
import com.renritor.jdbc.files.FFTableReaderFactory;
import com.renritor.jdbc.files.MultipartTableReader;
import com.renritor.jdbc.files.database.FFTable;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads every part file of a table, dropping each part's header row, and sizes each row to the
 * table's column count.
 */
public class CsvTableReaderFactory implements FFTableReaderFactory<String, CsvTableProperties> {

    private final CsvFileReaderFactory readerFactory;
    private final CsvProperties properties;

    public CsvTableReaderFactory(CsvFileReaderFactory readerFactory, CsvProperties properties) {
        this.readerFactory = readerFactory;
        this.properties = properties;
    }

    @Override
    public FFTableReader<String> createReader(FFTable<String, CsvTableProperties> table) throws IOException {
        // Read once, when the reader is created; structure() may parse the file on its first call
        // and can throw IOException here.
        int columnCount = table.structure().columns().size();
        FFTableReader<String> parts = new MultipartTableReader<String, FFFileReader<String>, CsvTableProperties, CsvProperties>(
                table, readerFactory, properties, properties.header());
        return new FFTableReader<>() {
            @Override
            public String[] readRow() throws IOException {
                String[] row = parts.readRow();
                // Arrays.copyOf pads short rows with null and cuts long ones: with 3 columns, [a,
                // b] becomes [a, b, null] and [a, b, c, d] becomes [a, b, c].
                return row == null ? null : Arrays.copyOf(row, columnCount);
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
