/*
 * Carries an InputStream with its kind and declared length; UPDUtils uses the kind to choose
 * LONGVARBINARY or LONGVARCHAR, and Base64 or text encoding.
 */
package com.renritor.jdbc.upd.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * 스트림 종류와 길이를 함께 지닌 InputStream 값.
 */
public class UPDValueStream {

    public enum Type {
        ASCII,
        UNICDE,
        BINARY,
        BLOB
    }

    private final Type type;
    private final InputStream stream;
    private final long length;

    public UPDValueStream(Type type, InputStream stream, long length) {
        this.type = type;
        this.stream = stream;
        this.length = length;
    }

    public Type getType() {
        return type;
    }

    public InputStream getStream() {
        return stream;
    }

    public long getLength() {
        return length;
    }

    /**
     * Reads to the end of the stream without regard to the declared length and wraps IOException
     * as SQLException; the stream is consumed by the call.
     */
    public byte[] readBytes() throws SQLException {
        try {
            return stream.readAllBytes();
        } catch (IOException e) {
            throw new SQLException("Error reading binary stream", e);
        }
    }
}
