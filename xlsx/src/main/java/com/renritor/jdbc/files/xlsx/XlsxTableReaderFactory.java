/*
 * Creates a table reader for a table by opening its first data file through the shared reader
 * factory, whose createReader applies offset and limit wrapping with the table's own properties.
 * Each call opens a new file reader, which the returned table reader owns and closes.
 */
package com.renritor.jdbc.files.xlsx;

import com.renritor.jdbc.files.FFTableReader;
import com.renritor.jdbc.files.FFTableReaderFactory;
import com.renritor.jdbc.files.database.FFTable;

import java.io.IOException;
import java.nio.file.Path;

public class XlsxTableReaderFactory implements FFTableReaderFactory<XlsxCell, XlsxTableProperties> {
    private final XlsxProperties properties;
    private final XlsxReaderFactory readerFactory;

    XlsxTableReaderFactory(XlsxProperties properties, XlsxReaderFactory readerFactory) {
        this.properties = properties;
        this.readerFactory= readerFactory;
    }

    @Override
    public FFTableReader<XlsxCell> createReader(FFTable<XlsxCell, XlsxTableProperties> table) throws IOException {
        // Only the first data file is read; an empty list makes get(0) throw.
        Path xlsxPath = table.tableSource().dataFiles().get(0);
        return new XlsxTableReader(
            readerFactory.createReader(xlsxPath, properties, table.structure().properties()),
            properties,
            table
        );
    }
}
