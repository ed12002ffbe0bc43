package com.renritor.jdbc.files.database;

import com.renritor.jdbc.files.api.FFDataSource;

import java.nio.file.Path;
import java.util.List;

/**
 * Where a table comes from: its data files (one, or every part of a partition) and the external
 * metadata file that described it, or null.
 */
public record FFTableSource(FFDataSource<?> dataSource, List<Path> dataFiles, Path metadataFile) {
}
