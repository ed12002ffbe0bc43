/*
 * Opens a row reader for a table; each FFTable carries this factory.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableProperties;

import java.io.IOException;

public interface FFTableReaderFactory<T, P extends FFTableProperties> {

    FFTableReader<T> createReader(FFTable<T, P> table) throws IOException;
}
