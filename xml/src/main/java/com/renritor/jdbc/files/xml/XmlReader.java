/*
 * Streams rows from an XML file with StAX. The expected layout is a table element holding row
 * elements. Each row element holds childless cell elements, and the row's attributes also become
 * cells. openNextTable must run first: it finds the first start element and records its name, so
 * readRow can spot the table's end. Each readRow call then consumes one row element and leaves the
 * parser just past it.
 */
package com.renritor.jdbc.files.xml;

import com.renritor.jdbc.files.FFFileReader;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

public class XmlReader implements FFFileReader<XmlNode> {

    private final XMLStreamReader streamReader;
    private final Closeable source;
    /**
     * compareAndSet lets openNextTable return true at most once per reader. A later call still
     * advances to the next start element and overwrites tableName, but returns false.
     */
    private final AtomicBoolean tableOpened = new AtomicBoolean(false);
    private String tableName;

    public XmlReader(XMLStreamReader streamReader, Closeable source) {
        this.streamReader = streamReader;
        this.source = source;
    }

    @Override
    public boolean openNextTable() throws IOException {
        try {
            int event;
            do {
                if (!streamReader.hasNext()) {
                    return false;
                }
                event = streamReader.next();
            } while (event != XMLEvent.START_ELEMENT);
            tableName = streamReader.getLocalName();
            return tableOpened.compareAndSet(false, true);
        } catch (Exception e) {
            throw new IOException("Failed to read XML file", e);
        }
    }

    @Override
    public String getCurrentTable() {
        return tableName;
    }

    @Override
    public XmlNode[] readRow() throws IOException {
        try {
            String rowTag = null;
            String cellTag = null;
            List<XmlNode> values = new ArrayList<>();
            StringBuilder valueBuilder = new StringBuilder();
            // For example, `<rows><row id="1"><name>A</name></row></rows>` gives the cells id=1
            // and name=A. Whitespace between elements is ignored because no cell is open then.
            while (streamReader.hasNext()) {
                int event = streamReader.next();
                switch (event) {
                    case XMLEvent.START_ELEMENT: {
                        String tag = streamReader.getLocalName();
                        if (rowTag == null) {
                            rowTag = tag;
                            values.addAll(getAttributes());
                        } else if (cellTag == null) {
                            cellTag = tag;
                        } else {
                            // An element nested inside a cell is a third level, which this layout
                            // does not allow.
                            throw new IOException("Invalid XML format");
                        }
                        break;
                    }
                    case XMLEvent.END_ELEMENT: {
                        String endTag = streamReader.getLocalName();
                        // The cell is checked before the row, so in `<row><row>x</row></row>` the
                        // inner end tag closes the cell and the outer one closes the row.
                        if (endTag.equals(cellTag)) {
                            values.add(new XmlNode(cellTag, valueBuilder.toString()));
                            // Clearing the buffer gives the next cell an empty start.
                            valueBuilder.setLength(0);
                            cellTag = null;
                        } else if (endTag.equals(rowTag)) {
                            return values.toArray(new XmlNode[0]);
                        } else if (endTag.equals(tableName)) {
                            // Reaching the table's end tag means there are no more rows.
                            return null;
                        } else {
                            throw new IOException("Invalid XML format");
                        }
                        break;
                    }
                    case XMLEvent.CHARACTERS: {
                        if (cellTag != null) {
                            // Text can arrive in several CHARACTERS events, so the pieces are
                            // appended until the cell ends.
                            valueBuilder.append(streamReader.getText());
                        }
                        break;
                    }
                }
            }
            // The document ended before a row or table end tag was reached.
            return null;
        } catch (Exception e) {
            // The format IOExceptions thrown above are wrapped here as well, so they appear as the
            // cause.
            throw new IOException("Failed to read XML file", e);
        }
    }

    /**
     * This must run while the parser sits on the row's start element, because attribute access
     * reads the current event.
     */
    private List<XmlNode> getAttributes() {
        List<XmlNode> attributes = new ArrayList<>();
        for (int i = 0; i < streamReader.getAttributeCount(); i++) {
            attributes.add(new XmlNode(
                    streamReader.getAttributeLocalName(i),
                    streamReader.getAttributeValue(i)
            ));
        }
        return attributes;
    }

    @Override
    public void close() throws IOException {
        // Closing the stream reader leaves the file it reads open.
        try (source) {
            // The source is closed after this call, even when it throws, and a failure from either
            // close is wrapped.
            streamReader.close();
        } catch (Exception e) {
            throw new IOException("Failed to close XML file", e);
        }
    }
}
