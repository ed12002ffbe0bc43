/*
 * Builds row readers for a table by chaining a MultipartTableReader over the table's files with
 * XmlTableReader, which reorders each row to match the table's columns.
 */
package com.renritor.jdbc.files.xml;

import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.files.FFFileReader;
import com.renritor.jdbc.files.FFTableReader;
import com.renritor.jdbc.files.FFTableReaderFactory;
import com.renritor.jdbc.files.MultipartTableReader;
import com.renritor.jdbc.files.database.FFTable;

import java.io.IOException;
import java.util.List;

public class XmlTableReaderFactory implements FFTableReaderFactory<XmlNode, XmlTableProperties> {

    private final XmlFileReaderFactory fileReaderFactory;
    private final XmlProperties properties;

    public XmlTableReaderFactory(XmlFileReaderFactory fileReaderFactory, XmlProperties properties) {
        this.fileReaderFactory = fileReaderFactory;
        this.properties = properties;
    }

    @Override
    public FFTableReader<XmlNode> createReader(FFTable<XmlNode, XmlTableProperties> table) throws IOException {
        // The shared file reader factory and connection properties go in, so each file is opened
        // the same way the metadata reader opened it.
        MultipartTableReader<XmlNode, FFFileReader<XmlNode>, XmlTableProperties, XmlProperties> multipartTableReader =
                new MultipartTableReader<>(
                        table,
                        fileReaderFactory,
                        properties,
                        false);
        // These are the columns inferred from sampled rows, and every row returned by
        // XmlTableReader has exactly this length.
        List<ColumnInfo<XmlNode>> columns = table.structure().columns();
        return new XmlTableReader(columns, multipartTableReader);
    }
}
