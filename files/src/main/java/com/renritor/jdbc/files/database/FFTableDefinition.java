package com.renritor.jdbc.files.database;

/**
 * A table as declared in an external metadata file.
 */
public record FFTableDefinition<T, P extends FFTableProperties>(FFTableName tableName, FFTableStructure<T, P> tableStructure) {
}
