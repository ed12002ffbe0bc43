/*
 * Reads rows of one table from a file reader, positioning lazily on the table's sheet. The first
 * readRow call advances through sheets until one's name equals the table's "sheet" property, then
 * skips one header row when configured. Every row after that is cut or padded with nulls to the
 * table's column count, and close marks the reader closed before closing the file reader.
 */
package com.renritor.jdbc.files.xlsx;

import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.files.FFFileReader;
import com.renritor.jdbc.files.FFTableReader;
import com.renritor.jdbc.files.database.FFTable;

import java.io.IOException;
import java.util.List;

class XlsxTableReader implements FFTableReader<XlsxCell> {

    private final FFFileReader<XlsxCell> xlsxReader;
    private final XlsxProperties properties;

    private final FFTable<XlsxCell, XlsxTableProperties> table;

    private boolean opened = false;

    private boolean closed = false;

    public XlsxTableReader(
        FFFileReader<XlsxCell> xlsxReader,
        XlsxProperties properties,
        FFTable<XlsxCell, XlsxTableProperties> table) {
        this.xlsxReader = xlsxReader;
        this.properties = properties;
        this.table = table;
    }

    @Override
    public XlsxCell[] readRow() throws IOException {
        // Runs on every call, but the opened flag makes every call after the first return at once.
        openTableSheet();
        XlsxCell[] row = xlsxReader.readRow();
        if (row == null) {
            return null;
        }
        List<ColumnInfo<XlsxCell>> columns = table.structure().columns();
        // With 3 columns, a row of 5 cells keeps its first 3 and a row of 2 cells gets null in the
        // third slot.
        XlsxCell[] adjustedRow = new XlsxCell[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            if (i >= row.length) {
                adjustedRow[i] = null;
            } else {
                adjustedRow[i] = row[i];
            }
        }
        return adjustedRow;
    }

    @Override
    public void close() throws IOException {
        closed = true;
        xlsxReader.close();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    private void openTableSheet() throws IOException {
        if (opened) {
            return;
        }
        while (!opened) {
            if (!xlsxReader.openNextTable()) {
                // Sheets are visited only forward, so reaching the end without a name match fails
                // with the wanted sheet name in the message.
                throw new IOException("Sheet not found: " + table.structure().properties().sheetName());
            }
            String sheetName = table.structure().properties().sheetName();
            assert sheetName != null;
            opened = sheetName.equals(xlsxReader.getCurrentTable());
        }
        // The header row is consumed right after positioning; on an empty sheet that call simply
        // returns null.
        if (properties.header()) {
            xlsxReader.readRow();
        }
    }
}
