/*
 * Infers a table's columns from an XML file. Each file yields one table, named after the file
 * without its extension. The reader opens the first element as the table, reads up to sampleRows()
 * rows, and takes the union of their attribute and child-element names as columns. Each column's
 * type is merged across all the sampled values under that name.
 */
package com.renritor.jdbc.files.xml;

import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.files.FFDataFileMetadataReader;
import com.renritor.jdbc.files.FFFileReader;
import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTableName;
import com.renritor.jdbc.files.database.FFTableStructure;
import com.renritor.jdbc.files.utils.FFDataTypeUtils;
import com.renritor.jdbc.files.utils.FFIOUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class XmlMetadataReader implements FFDataFileMetadataReader<XmlNode, XmlTableProperties> {

    private final XmlProperties properties;
    private final XmlFileReaderFactory fileReaderFactory;

    public XmlMetadataReader(XmlProperties properties, XmlFileReaderFactory fileReaderFactory) {
        this.properties = properties;
        this.fileReaderFactory = fileReaderFactory;
    }

    @Override
    public List<String> getTableSourceNames(Path tableFile) throws IOException {
        // One source name per file, for example "orders.xml" gives "orders".
        return List.of(FFIOUtils.truncateFileExtension(tableFile));
    }

    @Override
    public FFTableStructure<XmlNode, XmlTableProperties> getTableStructure(
            FFSchemaName schemaName,
            Path sourceFilePath,
            String sourceName,
            XmlTableProperties providedTableProperties) throws IOException {
        // EMPTY replaces null, so the file reader and the returned structure never receive null
        // properties.
        XmlTableProperties tableProperties = providedTableProperties == null ? XmlTableProperties.EMPTY : providedTableProperties;
        try (FFFileReader<XmlNode> reader = fileReaderFactory.createReader(sourceFilePath, properties, tableProperties)) {
            // Opening the table moves the parser onto the first start element; if the file has
            // none, the table cannot be described.
            if (!reader.openNextTable()) {
                throw new IOException("No tables found in XML file");
            }
            // The table takes the file's name, not the root element's tag.
            FFTableName tableName = new FFTableName(schemaName, FFIOUtils.truncateFileExtension(sourceFilePath));
            return new FFTableStructure<>(extractColumns(tableName, reader), tableProperties);
        }
    }

    private List<ColumnInfo<XmlNode>> extractColumns(FFTableName table, FFFileReader<XmlNode> reader) throws IOException {
        // A table with no rows has no columns, since columns are built only from names found in
        // rows.
        XmlNode[] firstRow = reader.readRow();
        if (firstRow == null) {
            return List.of();
        }

        // The first row always counts, so with the default of 5 the loop reads at most 4 more rows
        // and stops early at the end of the table.
        List<XmlNode[]> sampleRows = new ArrayList<>(properties.sampleRows());
        sampleRows.add(firstRow);
        for (int i = 1; i < properties.sampleRows(); i++) {
            XmlNode[] record = reader.readRow();
            if (record == null) {
                break;
            }
            sampleRows.add(record);
        }
        // LinkedHashMap keeps columns in first-seen order. For example, rows with names {id, name}
        // and then {id, age} give columns id, name, age.
        LinkedHashMap<String, SQLType> columnTypes = new LinkedHashMap<>();
        for (XmlNode[] row : sampleRows) {
            for (XmlNode cell : row) {
                SQLType newType = FFDataTypeUtils.determineDataType(cell.value());
                // The first value seen for a name sets its type. Each later value under that name,
                // including a repeat in the same row, is merged with determineCommonDataType.
                columnTypes.compute(cell.name(), (key, oldType) -> oldType == null ? newType : FFDataTypeUtils.determineCommonDataType(oldType, newType));
            }
        }

        // The column name and label are both the XML name, and each cell's value is read through
        // XmlNode::value.
        return columnTypes.entrySet().stream()
                .map(entry -> new ColumnInfo<>(
                        table.schema().name(),
                        table.name(),
                        entry.getKey(),
                        entry.getKey(),
                        entry.getValue(),
                        XmlNode::value))
                .toList();
    }
}
