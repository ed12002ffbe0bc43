package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.database.FFTableProperties;

import java.io.IOException;

/**
 * Applies "offset" and "limit" to the rows of every table of a file reader: the first offset rows
 * of a table are skipped and at most limit rows are returned after them. The counts are of the
 * rows as the file holds them, a header row included. A table property of the same name wins
 * over the connection property.
 */
public class OffsetLimitFileReader<T> implements FFFileReader<T> {

    public static final String OFFSET = "offset";
    public static final String LIMIT = "limit";

    private final FFFileReader<T> reader;
    private final long offset;
    private final Long limit;
    private long skipped;
    private long returned;

    private OffsetLimitFileReader(FFFileReader<T> reader, long offset, Long limit) {
        this.reader = reader;
        this.offset = offset;
        this.limit = limit;
    }

    public static <T> FFFileReader<T> wrap(FFFileReader<T> reader, FFProperties properties,
            FFTableProperties tableProperties) throws IOException {
        String tableOffset = tableProperties == null ? null : tableProperties.toPropertiesMap().get(OFFSET);
        String tableLimit = tableProperties == null ? null : tableProperties.toPropertiesMap().get(LIMIT);
        Long offset;
        Long limit;
        try {
            offset = tableOffset != null ? Long.valueOf(tableOffset.trim()) : properties.offset();
            limit = tableLimit != null ? Long.valueOf(tableLimit.trim()) : properties.limit();
        } catch (NumberFormatException e) {
            throw new IOException("Invalid offset or limit: " + e.getMessage(), e);
        }
        if ((offset == null || offset <= 0) && limit == null) {
            return reader;
        }
        return new OffsetLimitFileReader<>(reader, offset == null ? 0 : offset, limit);
    }

    @Override
    public boolean openNextTable() throws IOException {
        skipped = 0;
        returned = 0;
        return reader.openNextTable();
    }

    @Override
    public String getCurrentTable() {
        return reader.getCurrentTable();
    }

    @Override
    public T[] readRow() throws IOException {
        while (skipped < offset) {
            if (reader.readRow() == null) {
                return null;
            }
            skipped++;
        }
        if (limit != null && returned >= limit) {
            return null;
        }
        T[] row = reader.readRow();
        if (row != null) {
            returned++;
        }
        return row;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
