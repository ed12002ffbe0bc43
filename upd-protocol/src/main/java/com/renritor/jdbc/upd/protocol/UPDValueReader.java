package com.renritor.jdbc.upd.protocol;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Reader value with its kind and the caller's length (-1 when not given), the character
 * counterpart of UPDValueStream.
 */
public class UPDValueReader {

    public enum Type {
        CHARACTER,
        NCHAR,
        CLOB,
        NCLOB
    }

    private final Type type;
    private final Reader reader;
    /**
     * Stored as given and never checked against the reader.
     */
    private final long length;

    public UPDValueReader(Type type, Reader reader, long length) {
        this.type = type;
        this.reader = reader;
        this.length = length;
    }

    public Type getType() {
        return type;
    }

    public Reader getReader() {
        return reader;
    }

    public long getLength() {
        return length;
    }

    /**
     * Reads all remaining characters regardless of length. IOException is rethrown as
     * SQLException.
     */
    public String readString() throws SQLException {
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
            return text.toString();
        } catch (IOException e) {
            throw new SQLException("Error reading character stream", e);
        }
    }
}
