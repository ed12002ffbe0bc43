/*
 * Holds one table's name, source and reader factory, and leaves reading its structure to an
 * FFLazyValue. openReader passes the table itself to the factory, so the factory can use its
 * structure and source to build the reader.
 */
package com.renritor.jdbc.files.database;

import com.renritor.jdbc.files.FFTableReader;
import com.renritor.jdbc.files.FFTableReaderFactory;
import com.renritor.jdbc.files.utils.FFLazyValue;

import java.io.IOException;

/**
 * One table of a file database. Its structure is read when first asked for.
 */
public class FFTable<T, P extends FFTableProperties> {

    private final FFTableName name;
    private final FFLazyValue<FFTableStructure<T, P>, IOException> structure;
    private final FFTableSource tableSource;
    private final FFTableReaderFactory<T, P> readerFactory;

    public FFTable(FFTableName name, FFLazyValue<FFTableStructure<T, P>, IOException> structure,
            FFTableSource tableSource, FFTableReaderFactory<T, P> readerFactory) {
        this.name = name;
        this.structure = structure;
        this.tableSource = tableSource;
        this.readerFactory = readerFactory;
    }

    public FFTableName name() {
        return name;
    }

    public FFTableStructure<T, P> structure() throws IOException {
        // Each call goes through the lazy value, which may read the data file and can throw
        // IOException.
        return structure.get();
    }

    public FFTableSource tableSource() {
        return tableSource;
    }

    public FFTableReader<T> openReader() throws IOException {
        return readerFactory.createReader(this);
    }
}
