/*
 * Produces table names for the sheets of one workbook file according to the data source's
 * schemaNameMode. In RELATIVE_DIR_PATH mode the file name is prefixed to each sheet name and
 * naming is delegated to the generic factory. In RELATIVE_FILE_PATH mode the workbook's relative
 * path, minus its extension, becomes the schema and sheet names are used unchanged as table names.
 */
package com.renritor.jdbc.files.xlsx;

import com.renritor.jdbc.files.FFTableNameFactory;
import com.renritor.jdbc.files.GenericTableNameFactory;
import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTableName;
import com.renritor.jdbc.files.utils.FFIOUtils;

import java.nio.file.Path;
import java.util.List;

public class XlsxTableNameFactory implements FFTableNameFactory {
    private final FFDataSource<XlsxProperties> dataSource;
    private final GenericTableNameFactory tableNameFactory;

    public XlsxTableNameFactory(FFDataSource<XlsxProperties> dataSource,
                                GenericTableNameFactory tableNameFactory) {
        this.dataSource = dataSource;
        this.tableNameFactory = tableNameFactory;
    }

    @Override
    public List<FFTableName> createTableNames(Path file, List<String> tableSourceNames) {
        XlsxProperties properties = dataSource.properties();
        return switch (properties.schemaNameMode()) {
            case RELATIVE_DIR_PATH -> {
                // For example, file sales.xlsx with sheet Q1 hands "sales_Q1" to the generic
                // factory.
                String fileName = FFIOUtils.truncateFileExtension(file);
                List<String> adjustedNames = tableSourceNames.stream()
                    .map(tableName -> fileName + "_" + tableName)
                    .toList();
                yield tableNameFactory.createTableNames(file, adjustedNames);
            }

            case RELATIVE_FILE_PATH -> {
                Path relativized = FFIOUtils.relativePathOrFileName(dataSource.path(), file);
                // The path relative to the data source root is joined with the configured
                // separator.
                String concatenated = FFIOUtils.concat(relativized, properties.subfolderNameSeparator());
                // The extension is cut at the last dot of the joined string; a string with no dot
                // makes lastIndexOf return -1 and substring throw.
                FFSchemaName schemaName = new FFSchemaName(concatenated.substring(0, concatenated.lastIndexOf(".")));
                yield tableSourceNames.stream()
                    .map(it -> new FFTableName(schemaName, it))
                    .toList();
            }

            default -> throw new IllegalArgumentException("Unknown table name mode: " + properties.schemaNameMode());
        };
    }
}
