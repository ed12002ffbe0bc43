/*
 * Wraps a schema's name as its own value type, compared by value.
 */
package com.renritor.jdbc.files.database;

public record FFSchemaName(String name) {
}
