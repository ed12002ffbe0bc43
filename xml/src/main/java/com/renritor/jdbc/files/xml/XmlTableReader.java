/*
 * Aligns each raw row to the table's column list. It looks up every column by name among the row's
 * nodes and returns them in column order.
 */
package com.renritor.jdbc.files.xml;

import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.files.FFTableReader;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class XmlTableReader implements FFTableReader<XmlNode> {

    private final List<ColumnInfo<XmlNode>> columns;
    private final FFTableReader<XmlNode> reader;

    public XmlTableReader(List<ColumnInfo<XmlNode>> columns, FFTableReader<XmlNode> reader) {
        this.columns = columns;
        this.reader = reader;
    }

    @Override
    public XmlNode[] readRow() throws IOException {
        XmlNode[] row = reader.readRow();
        if (row == null) {
            return null;
        }
        // Collectors.toMap throws IllegalStateException on a duplicate key, so a row with two
        // same-named cells, or an attribute and a child sharing a name, fails here.
        Map<String, ? extends XmlNode> rowValues = Arrays.stream(row).collect(Collectors.toMap(XmlNode::name, xmlNode -> xmlNode));
        // For example, with columns [id, name, age] and a row holding name=A and id=1, the result
        // is id=1, name=A, age=null. Names that are not columns are dropped.
        XmlNode[] fullRow = new XmlNode[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            ColumnInfo<XmlNode> column = columns.get(i);
            XmlNode node = rowValues.get(column.columnName());
            if (node == null) {
                fullRow[i] = new XmlNode(column.columnName(), null);
            } else {
                fullRow[i] = node;
            }
        }
        return fullRow;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    @Override
    public boolean isClosed() {
        return reader.isClosed();
    }
}
