package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTableName;
import com.renritor.jdbc.files.utils.FFIOUtils;

import java.nio.file.Path;
import java.util.List;

/**
 * Schema = the file's folder relative to the data source, its names joined with the subfolder
 * name separator; files directly in the data source folder go to DEFAULT_SCHEMA. Table = each
 * given name.
 */
public class GenericTableNameFactory implements FFTableNameFactory {

    public static final String DEFAULT_SCHEMA = "PUBLIC";

    private final FFDataSource<?> dataSource;

    public GenericTableNameFactory(FFDataSource<?> dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public List<FFTableName> createTableNames(Path file, List<String> tableSourceNames) {
        Path folder = FFIOUtils.relativePathOrFileName(dataSource.path(), file).getParent();
        FFSchemaName schema = new FFSchemaName(folder == null ? DEFAULT_SCHEMA
                : FFIOUtils.concat(folder, dataSource.properties().subfolderNameSeparator()));
        return tableSourceNames.stream().map(name -> new FFTableName(schema, name)).toList();
    }
}
