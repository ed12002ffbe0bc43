/*
 * Builds the tables for one file group. The sheet names of the first data file are read, turned
 * into normalized table names, and paired by a mapping strategy with any definitions read from an
 * external metadata file. Each pair becomes a table whose structure is only computed on first
 * access. If reading or mapping the definitions throws, the scan still returns one table per
 * sheet, and the failure is deferred until a structure is accessed. The collaborators are set once
 * in the constructor and shared by all scans.
 */
package com.renritor.jdbc.files.xlsx;

import com.renritor.jdbc.files.FFExternalMetadataReader;
import com.renritor.jdbc.files.FFFileGroup;
import com.renritor.jdbc.files.FFFileScanner;
import com.renritor.jdbc.files.FFTableStructureMergeStrategy;
import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableDefinition;
import com.renritor.jdbc.files.database.FFTableName;
import com.renritor.jdbc.files.database.FFTableSource;
import com.renritor.jdbc.files.database.FFTableStructure;
import com.renritor.jdbc.files.exception.FFMappingException;
import com.renritor.jdbc.files.utils.FFLazyValue;
import com.renritor.jdbc.files.utils.FFMetadataUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jkiss.utils.Pair;

/**
 * Turns one file group into one table per sheet of its first data file. Table structures are read
 * lazily, when first requested.
 */
public class XlsxFileScannerImpl implements FFFileScanner<XlsxCell, XlsxTableProperties> {

    private final XlsxTableNameFactory tableNameFactory;
    private final XlsxMetadataReader metadataReader;
    /**
     * Consulted only when a metadata file was found for the group.
     */
    private final FFExternalMetadataReader<XlsxTableProperties> externalMetadataReader;
    private final XlsxTableReaderFactory tableReaderFactory;
    /**
     * Pairs sheet names with external definitions; its result drives the number of tables built.
     */
    private final XlsxSheetMappingStrategy structureMappingStrategy;
    /**
     * Used only inside the lazy structure of a table that has a definition.
     */
    private final FFTableStructureMergeStrategy<XlsxCell, XlsxTableProperties> tableStructureMergeStrategy;

    public XlsxFileScannerImpl(XlsxTableNameFactory tableNameFactory, XlsxMetadataReader metadataReader,
            FFExternalMetadataReader<XlsxTableProperties> externalMetadataReader, XlsxTableReaderFactory tableReaderFactory,
            XlsxSheetMappingStrategy structureMappingStrategy,
            FFTableStructureMergeStrategy<XlsxCell, XlsxTableProperties> tableStructureMergeStrategy) {
        this.tableNameFactory = tableNameFactory;
        this.metadataReader = metadataReader;
        this.externalMetadataReader = externalMetadataReader;
        this.tableReaderFactory = tableReaderFactory;
        this.structureMappingStrategy = structureMappingStrategy;
        this.tableStructureMergeStrategy = tableStructureMergeStrategy;
    }

    @Override
    public List<FFTable<XlsxCell, XlsxTableProperties>> scan(FFDataSource<?> dataSource, FFFileGroup group) throws IOException {
        // Throws if the group has no data files. Only the first file is read for sheet names and
        // for locating the metadata file.
        Path dataFile = group.allDataFiles().get(0);
        // findMetadataFile is checked for null in performScan, so a group may have no metadata
        // file. The full list of data files is still handed to every table source.
        return performScan(dataSource, dataFile, group.allDataFiles(), FFMetadataUtils.findMetadataFile(dataFile, group.logicalName()));
    }

    private List<FFTable<XlsxCell, XlsxTableProperties>> performScan(FFDataSource<?> dataSource, Path dataFile,
            List<Path> allDataFiles, Path metadataFile) throws IOException {
        // An IOException here, for example an unreadable workbook, is outside the try below and
        // fails the whole scan.
        List<String> tableSourceNames = metadataReader.getTableSourceNames(dataFile);
        // A workbook without sheets yields no tables rather than an error.
        if (tableSourceNames.isEmpty()) {
            return List.of();
        }

        // The result is indexed in parallel with tableSourceNames, so the factory must keep one
        // name per sheet in the same order.
        List<FFTableName> tableNames = tableNameFactory.createTableNames(dataFile, tableSourceNames).stream()
                .map(FFMetadataUtils::normalizeTableName)
                .toList();

        try {
            // All definitions are read under the schema of the first table name. With no metadata
            // file, an empty list still goes through the mapping strategy, so every sheet can come
            // back without a definition.
            List<FFTableDefinition<XlsxCell, XlsxTableProperties>> definitions = metadataFile == null ?
                    List.of() : externalMetadataReader.readTableDefinitions(tableNames.get(0).schema(), metadataFile);
            return buildTables(dataSource, dataFile, allDataFiles, metadataFile, tableNames,
                    tableSourceNames, definitions);
        } catch (Exception mappingException) {
            return buildFallbackTables(dataSource, allDataFiles, metadataFile, tableNames, tableSourceNames,
                    mappingException);
        }
    }

    private List<FFTable<XlsxCell, XlsxTableProperties>> buildTables(FFDataSource<?> dataSource, Path dataFile,
            List<Path> allDataFiles, Path metadataFile, List<FFTableName> tableNames, List<String> tableSourceNames,
            List<FFTableDefinition<XlsxCell, XlsxTableProperties>> definitions) throws FFMappingException {

        // Index i must pair the mapped entry with the table name of the same sheet. The mapping
        // strategy has to return one entry per source name, in the source order.
        assert tableNames.size() == tableSourceNames.size();

        List<Pair<String, FFTableDefinition<XlsxCell, XlsxTableProperties>>> mappedTables =
                structureMappingStrategy.map(tableSourceNames, definitions);

        List<FFTable<XlsxCell, XlsxTableProperties>> tables = new ArrayList<>();

        // The loop is bounded by the mapped list. Index i is also used on tableNames, so a longer
        // mapped list would go out of bounds.
        for (int i = 0; i < mappedTables.size(); i++) {
            Pair<String, FFTableDefinition<XlsxCell, XlsxTableProperties>> mappedTable = mappedTables.get(i);
            String tableSource = mappedTable.getFirst();
            FFTableDefinition<XlsxCell, XlsxTableProperties> definition = mappedTable.getSecond();
            FFTableName tableName = tableNames.get(i);

            // A definition's own table name replaces the derived one. The lazy structure always
            // uses the schema of the derived name. For example, sheet "Q1" with a definition named
            // "sales" gives a table "sales", while its structure is still read from sheet "Q1".
            FFTable<XlsxCell, XlsxTableProperties> table = new FFTable<>(
                    definition != null ? definition.tableName() : tableName,
                    buildTableStructureLazyValue(tableName.schema(), dataFile, tableSource, definition),
                    new FFTableSource(dataSource, allDataFiles, metadataFile), tableReaderFactory);
            tables.add(table);
        }

        return tables;
    }

    private List<FFTable<XlsxCell, XlsxTableProperties>> buildFallbackTables(
            FFDataSource<?> dataSource, List<Path> allDataFiles, Path metadataFile,
            List<FFTableName> tableNames, List<String> tableSourceNames, Exception mappingException) {

        // Assertions run only with -ea, so the size check may not run at all.
        assert tableNames.size() == tableSourceNames.size();

        // A single lazy value is shared by every fallback table. Each access rethrows the original
        // failure as the cause of an IOException.
        FFLazyValue<FFTableStructure<XlsxCell, XlsxTableProperties>, IOException> lazyValue =
                new FFLazyValue<>() {
                    @Override
                    protected FFTableStructure<XlsxCell, XlsxTableProperties> initialize() throws IOException {
                        throw new IOException("Failed to map table definitions to data sources", mappingException);
                    }
                };

        // Fallback tables keep the derived names because no definitions are available. Each one
        // gets its own table source but shares the failing structure.
        return tableNames.stream()
                .map(tableName -> new FFTable<>(tableName, lazyValue,
                        new FFTableSource(dataSource, allDataFiles, metadataFile), tableReaderFactory))
                .collect(Collectors.toList());
    }

    /**
     * The sheet is not opened here. Reading happens only when the returned value is initialized,
     * so a scan of a large workbook reads sheet names alone.
     */
    private FFLazyValue<FFTableStructure<XlsxCell, XlsxTableProperties>, IOException> buildTableStructureLazyValue(
            FFSchemaName schemaName, Path dataFile, String dataSourceName,
            FFTableDefinition<XlsxCell, XlsxTableProperties> definition) {

        // With a definition, the sheet is read using the definition's properties, and the result
        // is then merged with the declared structure.
        if (definition != null) {
            return new FFLazyValue<>() {
                @Override
                protected FFTableStructure<XlsxCell, XlsxTableProperties> initialize() throws IOException {
                    // The definition's properties go to the reader, so options such as the sheet
                    // selection shape the sampled rows. The inferred result is then merged with
                    // the declared structure.
                    var tableStructure = definition.tableStructure();
                    return tableStructureMergeStrategy.mergeStructures(
                            metadataReader.getTableStructure(schemaName, dataFile, dataSourceName,
                                    tableStructure.properties()),
                            tableStructure);
                }
            };
        } else {
            return new FFLazyValue<>() {
                @Override
                protected FFTableStructure<XlsxCell, XlsxTableProperties> initialize() throws IOException {
                    // Passing null properties leaves only the default sheet selection applied in
                    // XlsxMetadataReader.
                    return metadataReader.getTableStructure(schemaName, dataFile, dataSourceName, null);
                }
            };
        }
    }

}
