/*
 * Infers a CSV table's columns by reading the start of its file. Each file yields one table source
 * named after the file. getTableStructure opens a reader through the shared factory, so the same
 * wrapping applies as when rows are later read. It then takes the first row as names or as data
 * depending on the header setting, gathers up to sampleRows data rows and combines each column's
 * type over them. Columns that receive no inferred type become VARCHAR.
 */
package com.renritor.jdbc.files.csv;

import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.files.FFDataFileMetadataReader;
import com.renritor.jdbc.files.FFFileReader;
import com.renritor.jdbc.files.database.FFSQLType;
import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTableStructure;
import com.renritor.jdbc.files.utils.FFDataTypeUtils;
import com.renritor.jdbc.files.utils.FFIOUtils;
import com.renritor.jdbc.files.utils.FFMetadataUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLType;
import java.util.ArrayList;
import java.util.List;

/**
 * Names the columns from the header row (or generates them) and infers their types from the
 * first sampleRows data rows.
 */
public class CsvMetadataReader implements FFDataFileMetadataReader<String, CsvTableProperties> {

    private final CsvProperties properties;
    private final CsvFileReaderFactory readerFactory;

    public CsvMetadataReader(CsvProperties properties, CsvFileReaderFactory readerFactory) {
        this.properties = properties;
        this.readerFactory = readerFactory;
    }

    @Override
    public List<String> getTableSourceNames(Path dataFile) {
        return List.of(FFIOUtils.truncateFileExtension(dataFile));
    }

    @Override
    public FFTableStructure<String, CsvTableProperties> getTableStructure(FFSchemaName schemaName, Path dataFile,
            String tableSourceName, CsvTableProperties tableProperties) throws IOException {
        // Null table properties are replaced by EMPTY, so both the reader and the returned
        // structure get a non-null value.
        CsvTableProperties effective = tableProperties == null ? CsvTableProperties.EMPTY : tableProperties;
        try (FFFileReader<String> reader = readerFactory.createReader(dataFile, properties, effective)) {
            // An empty file, or a reader that opens no table, gives a structure with no columns.
            String[] first = reader.openNextTable() ? reader.readRow() : null;
            if (first == null) {
                return new FFTableStructure<>(List.of(), effective);
            }
            List<String[]> sample = new ArrayList<>();
            String[] names;
            // With a header the first row supplies only names; without one, names are generated
            // for as many columns as the first row has and the row itself becomes sample data.
            if (properties.header()) {
                names = FFMetadataUtils.normalizeColumnNames(first);
            } else {
                names = FFMetadataUtils.generateColumnNames(first.length);
                sample.add(first);
            }
            // sample holds data rows only: with sampleRows 5, a header file samples rows 2 to 6
            // and a headerless file rows 1 to 5. The loop stops early at end of file; with
            // sampleRows 0 and no header the first row is still sampled.
            while (sample.size() < properties.sampleRows()) {
                String[] row = reader.readRow();
                if (row == null) {
                    break;
                }
                sample.add(row);
            }
            // The column count is fixed by the names; a short row leaves the later columns
            // unchanged, and cells beyond the last name are ignored.
            SQLType[] types = new SQLType[names.length];
            for (String[] row : sample) {
                for (int i = 0; i < names.length && i < row.length; i++) {
                    // Each slot starts as null and is combined in turn with the type of every
                    // sampled cell at that position.
                    types[i] = FFDataTypeUtils.determineCommonDataType(types[i], FFDataTypeUtils.determineDataType(row[i]));
                }
            }
            List<ColumnInfo<String>> columns = new ArrayList<>();
            for (int i = 0; i < names.length; i++) {
                columns.add(new ColumnInfo<>(schemaName.name(), tableSourceName, names[i], names[i],
                        types[i] == null ? FFSQLType.VARCHAR : types[i], value -> value));
            }
            return new FFTableStructure<>(columns, effective);
        }
    }
}
