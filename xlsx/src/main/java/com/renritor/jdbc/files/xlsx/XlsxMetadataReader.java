/*
 * Reads sheet names and column structure from Excel files through readers from XlsxReaderFactory.
 * getTableSourceNames walks every sheet in reader order, while getTableStructure walks until the
 * named sheet is current. It then reads the first row as header or data and samples further rows
 * to infer one SQL type per column. Both open a fresh reader and close it before returning, and
 * the column count comes from the first row alone.
 */
package com.renritor.jdbc.files.xlsx;

import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.files.FFDataFileMetadataReader;
import com.renritor.jdbc.files.FFFileReader;
import com.renritor.jdbc.files.database.FFSQLType;
import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTableName;
import com.renritor.jdbc.files.database.FFTableStructure;
import com.renritor.jdbc.files.utils.FFDataTypeUtils;
import com.renritor.jdbc.files.utils.FFMetadataUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class XlsxMetadataReader implements FFDataFileMetadataReader<XlsxCell, XlsxTableProperties> {

    private final XlsxProperties properties;
    private final XlsxReaderFactory readerFactory;
    private final XlsxTablePropertiesMergeStrategy propertiesMergeStrategy = new XlsxTablePropertiesMergeStrategy();

    XlsxMetadataReader(XlsxProperties properties, XlsxReaderFactory readerFactory) {
        this.properties = properties;
        this.readerFactory = readerFactory;
    }

    @Override
    public FFTableStructure<XlsxCell, XlsxTableProperties> getTableStructure(
            FFSchemaName schemaName, Path dataPath,
            String tableSourceName,
            XlsxTableProperties tableProperties) throws IOException {

        // The sheet name is passed as a sheet property and merged with any external table
        // properties; the merged result is also stored on the returned structure.
        var effectiveTableProperties = propertiesMergeStrategy.mergeTableProperties(
                new XlsxTableProperties(Map.of("sheet", tableSourceName)), tableProperties);

        try (FFFileReader<XlsxCell> reader = readerFactory.createReader(dataPath, properties,
                effectiveTableProperties)) {
            do {
                if (!reader.openNextTable() ) {
                    break;
                }
                // The match is exact and case-sensitive; when the reader runs out of sheets the
                // loop breaks, the reader is closed, and the IOException below reports the missing
                // sheet.
                if (tableSourceName.equals(reader.getCurrentTable())) {
                    return new FFTableStructure<>(
                            readMetadata0(new FFTableName(schemaName, tableSourceName), reader),
                            effectiveTableProperties
                    );
                }
            } while (true);
        }
        throw new IOException("Sheet not found: " + tableSourceName);
    }

    @Override
    public List<String> getTableSourceNames(Path dataPath) throws IOException {
        List<String> tableNames = new ArrayList<>();
        // Empty table properties are passed because no sheet is being selected; names keep the
        // order in which the reader opens sheets.
        try (FFFileReader<XlsxCell> reader = readerFactory.createReader(dataPath, properties,
                XlsxTableProperties.EMPTY)) {
            do {
                if (!reader.openNextTable() ) {
                    break;
                }
                tableNames.add(reader.getCurrentTable());
            } while (true);
        }
        return tableNames;
    }

    private List<ColumnInfo<XlsxCell>> readMetadata0(FFTableName tableQualifier, FFFileReader<XlsxCell> reader) throws IOException {
        XlsxCell[] firstRow = reader.readRow();
        // A sheet with no rows yields an empty column list rather than an error.
        if (firstRow == null) {
            return List.of();
        }

        List<XlsxCell[]> sampleRows = new ArrayList<>();
        String[] header;
        if (properties.header()) {
            header = FFMetadataUtils.normalizeColumnNames(
                    Arrays.stream(firstRow)
                            .map(cell -> cell == null || cell.getCellValue() == null ? "" : String.valueOf(cell.getCellValue()))
                            .toArray(String[]::new)
            );
        } else {
            header = FFMetadataUtils.generateColumnNames(firstRow.length);
            sampleRows.add(firstRow);
        }

        // Starting at the current sample size makes a data first row count toward the limit: with
        // the default of 5 and no header, four more rows are read, while with a header five data
        // rows are read.
        for (int i = sampleRows.size(); i < properties.sampleRows(); i++) {
            XlsxCell[] row = reader.readRow();
            if (row == null) {
                break;
            }
            sampleRows.add(row);
        }

        SQLType[] dataTypes = inferDataTypes(sampleRows, header.length);

        List<ColumnInfo<XlsxCell>> columns = new ArrayList<>(header.length);

        for (int i = 0; i < header.length; i++) {
            // Columns with no sample data, as in a header-only sheet, keep a null type and fall
            // back to VARCHAR here.
            columns.add(i, new ColumnInfo<>(tableQualifier.schema().name(), tableQualifier.name(),
                            header[i], header[i], dataTypes[i] == null ? FFSQLType.VARCHAR : dataTypes[i],
                            xlsxCell -> xlsxCell.getCellValue()));
        }
        return columns;
    }

    private SQLType[] inferDataTypes(List<XlsxCell[]> sampleRows, int columnCount) {
        SQLType[] dataTypes = new SQLType[columnCount];
        for (XlsxCell[] row : sampleRows) {
            var rowDataTypes = defineDataTypes(row);
            for (int j = 0; j < columnCount; j++) {
                // A row shorter than the header forces that column to VARCHAR; cells beyond the
                // header width are ignored.
                if (j >= rowDataTypes.length) {
                    dataTypes[j] = FFSQLType.VARCHAR;
                } else {
                    dataTypes[j] = dataTypes[j] == null ? rowDataTypes[j] :
                            FFDataTypeUtils.determineCommonDataType(dataTypes[j], rowDataTypes[j]);
                }
            }
        }
        return dataTypes;
    }

    private SQLType[] defineDataTypes(XlsxCell[] row) {
        return Stream.of(row).map(XlsxCell::getJdbcType).toArray(SQLType[]::new);
    }

}
