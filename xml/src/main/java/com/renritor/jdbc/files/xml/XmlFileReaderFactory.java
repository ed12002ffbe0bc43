/*
 * Opens an XML file as a streaming row reader for the file-database layer. createReader0 builds
 * the parser over the raw file stream, and createReader wraps that reader in OffsetLimitFileReader
 * together with the connection and table properties.
 */
package com.renritor.jdbc.files.xml;

import com.renritor.jdbc.files.FFFileReader;
import com.renritor.jdbc.files.FFFileReaderFactory;
import com.renritor.jdbc.files.OffsetLimitFileReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XmlFileReaderFactory implements FFFileReaderFactory<FFFileReader<XmlNode>, XmlProperties, XmlTableProperties> {

    @Override
    public FFFileReader<XmlNode> createReader(Path filePath, XmlProperties properties, XmlTableProperties tableProperties) throws IOException {
        // The wrapper receives both property sets, so any offset or limit handling sits above the
        // raw XML parsing.
        return OffsetLimitFileReader.wrap(createReader0(filePath), properties, tableProperties);
    }

    public XmlReader createReader0(Path filePath) throws IOException {
        // The parser reads bytes, so it decodes the file in the encoding its declaration names.
        // The reader closes the file; so does a failure here.
        InputStream input = Files.newInputStream(filePath);
        try {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // With DTD support off, the parser does not process document type declarations or any
            // external entities they would pull in.
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader streamReader = inputFactory.createXMLStreamReader(input);
            // The stream is handed to XmlReader as its Closeable source, which is how
            // XmlReader.close() reaches the file.
            return new XmlReader(streamReader, input);
        } catch (XMLStreamException e) {
            input.close();
            throw new IOException("Failed to parse XML file", e);
        }
    }
}
