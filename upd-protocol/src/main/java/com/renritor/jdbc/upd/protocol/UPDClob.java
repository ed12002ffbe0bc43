/*
 * Keeps character LOB content in one String field and serves the Clob and NClob operations on it
 * using 1-based positions. Reads copy out substrings or wrap the string in readers and streams.
 * setString and truncate replace the string, so every later call sees the change. Writer and
 * OutputStream access throw SQLFeatureNotSupportedException.
 */
package com.renritor.jdbc.upd.protocol;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

public class UPDClob implements Clob, NClob {
    private String data;

    public UPDClob(String data) {
        this.data = data;
    }

    @Override
    public long length() throws SQLException {
        // Length counts UTF-16 chars, the unit every position here uses.
        return data.length();
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException {
        if (pos < 1 || pos > data.length() + 1L) {
            throw new SQLException("Position out of bounds");
        }
        // E.g. "abcdef" with pos 2 and length 3 gives substring(1, 4) = "bcd"; pos one past the
        // end gives "".
        return data.substring((int) pos - 1, (int) Math.min(data.length(), pos - 1 + length));
    }

    @Override
    public Reader getCharacterStream() throws SQLException {
        return new StringReader(data);
    }

    @Override
    public InputStream getAsciiStream() throws SQLException {
        // getBytes() uses the platform default charset.
        return new ByteArrayInputStream(data.getBytes());
    }

    @Override
    public long position(String searchstr, long start) throws SQLException {
        if (start < 1 || start > data.length()) {
            throw new SQLException("Position out of bounds");
        }
        // indexOf returns -1 when nothing matches, which becomes 0 here; e.g. "abcabc" searched
        // for "c" from 4 gives 5 + 1 = 6.
        return data.indexOf(searchstr, (int) start - 1) + 1;
    }

    @Override
    public long position(Clob searchstr, long start) throws SQLException {
        if (start < 1 || start > data.length()) {
            throw new SQLException("Position out of bounds");
        }
        // The pattern Clob is read whole through getSubString.
        return data.indexOf(searchstr.getSubString(1, (int) searchstr.length()), (int) start - 1) + 1;
    }

    @Override
    public int setString(long pos, String str) throws SQLException {
        return setString(pos, str, 0, str.length());
    }

    /**
     * Overwrites len chars starting at pos: "abcdef" with setString(2, "XY") becomes "aXYdef" and
     * 2 is returned. pos may be at most one past the end; text running past the end extends it.
     */
    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException {
        if (pos < 1 || pos > data.length() + 1) {
            throw new SQLException("Position out of bounds");
        }
        if (offset < 0 || len < 0 || offset + len > str.length()) {
            throw new SQLException("Offset or length out of bounds");
        }
        // The tail resumes at pos-1+len, clamped to the end; e.g. "abc" with setString(3, "XYZ")
        // gives "ab" + "XYZ" + "" = "abXYZ".
        this.data = data.substring(0, (int) pos - 1) + str.substring(offset, offset + len) + data.substring(Math.min(data.length(), (int) pos - 1 + len));
        return len;
    }

    @Override
    public OutputStream setAsciiStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException("Not supported");
    }

    @Override
    public Writer setCharacterStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException("Not supported");
    }

    @Override
    public void truncate(long len) throws SQLException {
        // len may equal the current length, which leaves the content unchanged.
        if (len < 0 || len > data.length()) {
            throw new SQLException("Length out of bounds");
        }
        this.data = data.substring(0, (int) len);
    }

    @Override
    public void free() throws SQLException {
        // No-op
    }

    @Override
    public Reader getCharacterStream(long pos, long length) throws SQLException {
        if (pos < 1 || pos > data.length()) {
            throw new SQLException("Position out of bounds");
        }
        // E.g. "abcdef" with pos 2 and length 3 reads "bcd"; unlike getSubString, pos may not be
        // one past the end.
        return new StringReader(data.substring((int) pos - 1, (int) pos - 1 + (int) length));
    }
}
