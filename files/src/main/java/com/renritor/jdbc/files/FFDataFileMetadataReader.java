package com.renritor.jdbc.files;

import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTableProperties;
import com.renritor.jdbc.files.database.FFTableStructure;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Reads table names and table structures from a data file.
 */
public interface FFDataFileMetadataReader<T, P extends FFTableProperties> {

    /**
     * @param tableProperties the table's declared properties, or null
     */
    FFTableStructure<T, P> getTableStructure(FFSchemaName schemaName, Path dataFile, String tableSourceName,
            P tableProperties) throws IOException;

    List<String> getTableSourceNames(Path dataFile) throws IOException;
}
