package com.renritor.jdbc.files;

import java.io.Closeable;
import java.io.IOException;

/**
 * The rows of one table, each aligned to the table's columns; null at the end.
 */
public interface FFTableReader<T> extends Closeable {

    T[] readRow() throws IOException;

    @Override
    void close() throws IOException;

    boolean isClosed();
}
