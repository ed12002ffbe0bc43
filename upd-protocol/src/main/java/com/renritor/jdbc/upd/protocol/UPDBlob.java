package com.renritor.jdbc.upd.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Blob held wholly in a byte array, the binary counterpart of UPDClob. Positions are 1-based as
 * in JDBC; writing at length + 1 appends, so an empty blob can be filled with setBytes(1, ...).
 */
public class UPDBlob implements Blob {
    private byte[] data;

    public UPDBlob(byte[] data) {
        this.data = data;
    }

    @Override
    public long length() throws SQLException {
        return data.length;
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        if (pos < 1 || pos > data.length + 1L || length < 0) {
            throw new SQLException("Position out of bounds");
        }
        int from = (int) pos - 1;
        return Arrays.copyOfRange(data, from, Math.min(data.length, from + length));
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        return new ByteArrayInputStream(data);
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        if (pos < 1 || length < 0 || pos - 1 + length > data.length) {
            throw new SQLException("Position out of bounds");
        }
        return new ByteArrayInputStream(data, (int) pos - 1, (int) length);
    }

    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        if (start < 1 || start > data.length + 1L) {
            throw new SQLException("Position out of bounds");
        }
        // 0 when not found, like UPDClob.position.
        for (int i = (int) start - 1; i + pattern.length <= data.length; i++) {
            if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) {
                return i + 1;
            }
        }
        return 0;
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return setBytes(pos, bytes, 0, bytes.length);
    }

    /**
     * Overwrites from pos and grows the blob when the bytes run past its end.
     */
    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        if (pos < 1 || pos > data.length + 1L) {
            throw new SQLException("Position out of bounds");
        }
        if (offset < 0 || len < 0 || offset + len > bytes.length) {
            throw new SQLException("Offset or length out of bounds");
        }
        int from = (int) pos - 1;
        if (from + len > data.length) {
            data = Arrays.copyOf(data, from + len);
        }
        System.arraycopy(bytes, offset, data, from, len);
        return len;
    }

    /**
     * The written bytes go into the blob when the stream is closed.
     */
    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        if (pos < 1 || pos > data.length + 1L) {
            throw new SQLException("Position out of bounds");
        }
        return new ByteArrayOutputStream() {
            @Override
            public void close() {
                try {
                    setBytes(pos, toByteArray());
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    @Override
    public void truncate(long len) throws SQLException {
        if (len < 0 || len > data.length) {
            throw new SQLException("Length out of bounds");
        }
        data = Arrays.copyOf(data, (int) len);
    }

    /**
     * Nothing to release; the bytes live only in this object's field.
     */
    @Override
    public void free() throws SQLException {
        // No-op
    }
}
