/*
 * Opens a format's file reader for one data file.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.database.FFTableProperties;

import java.io.IOException;
import java.nio.file.Path;

public interface FFFileReaderFactory<R extends FFFileReader<?>, J extends FFProperties, P extends FFTableProperties> {

    /**
     * MultipartTableReader calls this once per part, passing the table's structure properties.
     */
    R createReader(Path path, J properties, P tableProperties) throws IOException;
}
