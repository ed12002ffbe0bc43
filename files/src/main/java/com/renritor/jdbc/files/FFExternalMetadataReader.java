package com.renritor.jdbc.files;

import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTableDefinition;
import com.renritor.jdbc.files.database.FFTableProperties;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Reads the table definitions of an external metadata file.
 */
public interface FFExternalMetadataReader<P extends FFTableProperties> {

    <T> List<FFTableDefinition<T, P>> readTableDefinitions(FFSchemaName schemaName, Path metadataFile) throws IOException;
}
