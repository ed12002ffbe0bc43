/*
 * Identifies a table by its schema and its name within that schema, compared by value.
 */
package com.renritor.jdbc.files.database;

public record FFTableName(FFSchemaName schema, String name) {
}
