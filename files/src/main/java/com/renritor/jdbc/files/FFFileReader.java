package com.renritor.jdbc.files;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads one data file holding one or more tables. openNextTable moves to the next table;
 * readRow gives the next row of the current table, or null at its end.
 */
public interface FFFileReader<T> extends Closeable {

    boolean openNextTable() throws IOException;

    String getCurrentTable();

    T[] readRow() throws IOException;

    @Override
    void close() throws IOException;
}
