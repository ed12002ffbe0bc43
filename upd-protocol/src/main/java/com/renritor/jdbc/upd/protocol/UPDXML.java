/*
 * Keeps an SQLXML value as a single String held in memory. setString replaces that string at once,
 * while the writer and output stream from setCharacterStream and setBinaryStream replace it only
 * when closed, so nothing written through them is visible before close. Reads return the current
 * string directly or through a new reader or byte stream.
 */
package com.renritor.jdbc.upd.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

public class UPDXML implements SQLXML {
    private String xml;

    public UPDXML(String xml) {
        this.xml = xml;
    }

    @Override
    public void free() throws SQLException {
        // do nothing
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        // The bytes come from the platform default charset.
        return new ByteArrayInputStream(xml.getBytes());
    }

    @Override
    public OutputStream setBinaryStream() throws SQLException {
        return new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                super.close();
                // toString() decodes the buffered bytes with the platform default charset, the
                // same charset getBinaryStream encodes with.
                xml = this.toString();
            }
        };
    }

    @Override
    public Reader getCharacterStream() throws SQLException {
        return new StringReader(xml);
    }

    @Override
    public Writer setCharacterStream() throws SQLException {
        return new StringWriter() {
            @Override
            public void close() throws IOException {
                super.close();
                // The text becomes the new value only here, on close, as with the byte stream
                // above.
                xml = this.toString();
            }
        };
    }

    @Override
    public String getString() throws SQLException {
        return xml;
    }

    @Override
    public void setString(String value) throws SQLException {
        this.xml = value;
    }

    @Override
    public <T extends Source> T getSource(Class<T> sourceClass) throws SQLException {
        return null;
    }

    @Override
    public <T extends Result> T setResult(Class<T> resultClass) throws SQLException {
        throw new SQLFeatureNotSupportedException("Not supported");
    }
}
