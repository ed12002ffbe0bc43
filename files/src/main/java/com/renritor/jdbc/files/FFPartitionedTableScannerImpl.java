/*
 * Each group's first data file is used to list source names, build table names and find the
 * external metadata file; all tables of the group share one FFTableSource holding every part.
 * Definitions are read under the first table's schema, paired with the source names by the mapping
 * strategy, and each table gets a lazy structure that reads the data file on first use. The scan
 * therefore opens the data file only to list its sources, never to read columns.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableDefinition;
import com.renritor.jdbc.files.database.FFTableName;
import com.renritor.jdbc.files.database.FFTableProperties;
import com.renritor.jdbc.files.database.FFTableSource;
import com.renritor.jdbc.files.database.FFTableStructure;
import com.renritor.jdbc.files.utils.FFLazyValue;
import com.renritor.jdbc.files.utils.FFMetadataUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.utils.Pair;

/**
 * Turns a file group into tables for formats whose files hold one table each. A group of several
 * part files is one table named after the group's logical name; its structure is read from the
 * first part. Declared definitions from the external metadata file are mapped to the tables and
 * merged over the structures, which are read lazily. When the definitions cannot be read or
 * mapped, the tables are still listed and fail with that error when their structure is used.
 */
public class FFPartitionedTableScannerImpl<T, P extends FFTableProperties> implements FFFileScanner<T, P> {

    /**
     * Builds schema-qualified names from the first data file and the source names, one per source.
     */
    private final FFTableNameFactory tableNameFactory;
    /**
     * Lists the sources inside a data file and reads one source's structure from it.
     */
    private final FFDataFileMetadataReader<T, P> metadataReader;
    private final FFExternalMetadataReader<P> externalMetadataReader;
    private final FFTableReaderFactory<T, P> tableReaderFactory;
    private final FFStructureMappingStrategy<T, P> structureMappingStrategy;
    private final FFTableStructureMergeStrategy<T, P> tableStructureMergeStrategy;

    public FFPartitionedTableScannerImpl(FFTableNameFactory tableNameFactory, FFDataFileMetadataReader<T, P> metadataReader,
            FFExternalMetadataReader<P> externalMetadataReader, FFTableReaderFactory<T, P> tableReaderFactory,
            FFStructureMappingStrategy<T, P> structureMappingStrategy,
            FFTableStructureMergeStrategy<T, P> tableStructureMergeStrategy) {
        this.tableNameFactory = tableNameFactory;
        this.metadataReader = metadataReader;
        this.externalMetadataReader = externalMetadataReader;
        this.tableReaderFactory = tableReaderFactory;
        this.structureMappingStrategy = structureMappingStrategy;
        this.tableStructureMergeStrategy = tableStructureMergeStrategy;
    }

    @Override
    public List<FFTable<T, P>> scan(FFDataSource<?> dataSource, FFFileGroup group) throws IOException {
        Path dataFile = group.allDataFiles().get(0);
        // A group of several parts is one table, so the logical name stands in as its only source
        // name and is later passed to getTableStructure together with the first part.
        List<String> sourceNames = group.allDataFiles().size() > 1
                ? List.of(group.logicalName()) : metadataReader.getTableSourceNames(dataFile);
        List<FFTableName> tableNames = tableNameFactory.createTableNames(dataFile, sourceNames).stream()
                .map(FFMetadataUtils::normalizeTableName)
                .toList();
        // A null result means there is no metadata file, in which case no definitions are read.
        Path metadataFile = FFMetadataUtils.findMetadataFile(dataFile, group.logicalName());
        FFTableSource tableSource = new FFTableSource(dataSource, group.allDataFiles(), metadataFile);

        List<Pair<String, FFTableDefinition<T, P>>> mapped;
        try {
            // With no table names there is no schema to read under, so the definitions are
            // skipped.
            List<FFTableDefinition<T, P>> definitions = metadataFile == null || tableNames.isEmpty()
                    ? List.of() : externalMetadataReader.readTableDefinitions(tableNames.get(0).schema(), metadataFile);
            // Both read failures and mapping failures, such as more definitions than sources under
            // order mapping, end up in the catch below.
            mapped = structureMappingStrategy.map(sourceNames, definitions);
        } catch (Exception mappingException) {
            // One failing value is shared by every table of the group, so the scan still lists
            // them and the error appears only when a structure is used.
            FFLazyValue<FFTableStructure<T, P>, IOException> failure = new FFLazyValue<>() {
                @Override
                protected FFTableStructure<T, P> initialize() throws IOException {
                    throw new IOException("Failed to map table definitions to data sources", mappingException);
                }
            };
            return tableNames.stream().map(name -> new FFTable<>(name, failure, tableSource, tableReaderFactory)).toList();
        }

        List<FFTable<T, P>> tables = new ArrayList<>();
        // Index i addresses both lists, so the mapping must keep one entry per source, in source
        // order, just as the name factory keeps one name per source.
        for (int i = 0; i < mapped.size(); i++) {
            String sourceName = mapped.get(i).getFirst();
            FFTableDefinition<T, P> definition = mapped.get(i).getSecond();
            FFTableName tableName = tableNames.get(i);
            FFSchemaName schema = tableName.schema();
            // The structure is built only on first use, which keeps listing tables cheap; the
            // captured locals are final copies made for this anonymous class.
            FFLazyValue<FFTableStructure<T, P>, IOException> structure = new FFLazyValue<>() {
                @Override
                protected FFTableStructure<T, P> initialize() throws IOException {
                    if (definition == null) {
                        return metadataReader.getTableStructure(schema, dataFile, sourceName, null);
                    }
                    // The declared properties are passed into the data read, so the file is
                    // already read with them before the declared columns are merged on top.
                    FFTableStructure<T, P> declared = definition.tableStructure();
                    return tableStructureMergeStrategy.mergeStructures(
                            metadataReader.getTableStructure(schema, dataFile, sourceName, declared.properties()), declared);
                }
            };
            // A declared table name replaces the generated one.
            tables.add(new FFTable<>(definition != null ? definition.tableName() : tableName, structure, tableSource,
                    tableReaderFactory));
        }
        return tables;
    }
}
