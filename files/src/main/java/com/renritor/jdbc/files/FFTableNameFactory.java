/*
 * Turns a file's source names into schema-qualified table names, one per name.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.database.FFTableName;

import java.nio.file.Path;
import java.util.List;

public interface FFTableNameFactory {

    List<FFTableName> createTableNames(Path file, List<String> tableSourceNames);
}
