/*
 * Holds at most one open file reader: readRow opens the next part only when the current one runs
 * out, so the parts are read one at a time in iterator order. The properties of the table's
 * structure are passed to every new file reader, and closing stops further reads.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableProperties;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;

/**
 * Reads the rows of every data file of a table in turn (the parts of a partition, or the single
 * file), each through a fresh file reader on its first table. With skipFirstRow the first row of
 * every part (its header) is dropped.
 */
public class MultipartTableReader<T, R extends FFFileReader<T>, P extends FFTableProperties, J extends FFProperties>
        implements FFTableReader<T> {

    private final FFTable<T, P> table;
    private final FFFileReaderFactory<R, J, P> readerFactory;
    private final J properties;
    private final boolean skipFirstRow;
    /**
     * The iterator is created once, so the reader makes a single pass and cannot be restarted.
     */
    private final Iterator<Path> parts;
    private FFFileReader<T> current;
    private boolean closed;

    public MultipartTableReader(FFTable<T, P> table, FFFileReaderFactory<R, J, P> readerFactory, J properties,
            boolean skipFirstRow) {
        this.table = table;
        this.readerFactory = readerFactory;
        this.properties = properties;
        this.skipFirstRow = skipFirstRow;
        this.parts = table.tableSource().dataFiles().iterator();
    }

    @Override
    public T[] readRow() throws IOException {
        // The loop moves past exhausted or empty parts until a row appears, the parts run out, or
        // the reader is closed.
        while (!closed) {
            if (current == null) {
                if (!parts.hasNext()) {
                    return null;
                }
                current = readerFactory.createReader(parts.next(), properties, table.structure().properties());
                // A part with no table, or with no row even for the header when skipping, is
                // closed and passed over without ending the table.
                if (!current.openNextTable() || (skipFirstRow && current.readRow() == null)) {
                    closeCurrent();
                    continue;
                }
            }
            T[] row = current.readRow();
            if (row != null) {
                return row;
            }
            // The current part is exhausted, so the next loop pass opens the following part.
            closeCurrent();
        }
        return null;
    }

    private void closeCurrent() throws IOException {
        FFFileReader<T> reader = current;
        // The field is cleared before closing, so a close that throws does not leave a spent
        // reader to be read again.
        current = null;
        reader.close();
    }

    @Override
    public void close() throws IOException {
        // The flag is set first, so readRow returns null afterwards even if closing the current
        // reader throws.
        closed = true;
        if (current != null) {
            closeCurrent();
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }
}
