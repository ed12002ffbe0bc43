package com.renritor.jdbc.odbc.bridge.util;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Class that describes utility methods complementing the JNA library tools.
 * <p>
 * It is used to work with wide character interpretation and
 * converting Strings to JNA Memory and Pointer types and back.
 * </p>
 *
 */
public final class JnaUtil {

    private JnaUtil() {/* restrict instantiation */}

    /**
     * Defaults are 2 bytes with UTF-16LE. Both fields are read on every conversion, so a later
     * size change affects all subsequent strings.
     */
    private static volatile int wcharSize = 2;
    private static volatile Charset wcharCharset = StandardCharsets.UTF_16LE;

    /**
     * Applies the specified size of wide character (only 2 or 4) for characters handling.
     *
     * @param size type of characters (2 for UTF-16). (4 for UTF-32)
     * @throws IllegalArgumentException if size is not 2 or 4
     */
    public static void setWideCharSize(int size) {
        if (size != 2 && size != 4) {
            throw new IllegalArgumentException("Unsupported SQLWCHAR size: " + size);
        }
        wcharSize = size;
        // Both encodings are little-endian and fixed-width, so one character is always exactly
        // wcharSize bytes.
        wcharCharset = size == 2 ? StandardCharsets.UTF_16LE : Charset.forName("UTF-32LE");
    }

    /**
     * @return number of bytes used to encode unicode characters
     */
    public static int wcharSize() {
        return wcharSize;
    }

    /**
     * Creates a JNA {@link Memory Memory} as a wide character string (null-terminated) from a Java {@code String}.
     * <p>
     * One could read the underlying pointer and obtain the characters
     * of the string in native encoding.
     * </p>
     *
     * @param string the string to convert
     * @return instance of Memory representing the input argument
     */
    public static Memory toMemory(String string) {
        byte[] bytes = string.getBytes(wcharCharset);
        // Extra wcharSize bytes hold a zero terminator one unit wide. For "ab", that is 4 + 2 = 6
        // bytes at size 2, and 8 + 4 = 12 bytes at size 4.
        Memory memory = new Memory(bytes.length + wcharSize);
        memory.write(0, bytes, 0, bytes.length);
        memory.setMemory(bytes.length, wcharSize, (byte) 0);
        return memory;
    }

    /**
     * Converts a wide character string from native memory back to a Java String.
     *
     * @param memory wide character string to convert to Java String
     * @param offset memory offset (in bytes)
     * @return the resulting Java String
     */
    public static String getWideString(Memory memory, long offset) {
        return getWideString(memory, offset, memory.size());
    }


    /**
     * Converts a wide character string from native memory back to a Java String.
     *
     * @param pointer wide character string to convert to Java String
     * @param offset memory offset (in bytes)
     * @param size number of bytes to scan for the null terminator
     * @return the resulting Java String
     */
    public static String getWideString(Pointer pointer, long offset, long size) {
        // A whole number of units keeps the stepped scan from reading a partial unit past the end.
        // For example, 1024 bytes at size 2 is 512 units.
        if ((size % wcharSize) != 0) {
            throw new IllegalArgumentException("Size must be a multiple of " + wcharSize);
        }
        var buffer = pointer.getByteBuffer(offset, size);
        for (int i = 0; i < buffer.remaining(); i += wcharSize) {
            if (isNullChar(buffer, i, wcharSize)) {
                // The limit cuts the buffer just before the terminator. A terminator at index 0
                // yields an empty string.
                return wcharCharset.decode(buffer.limit(i)).toString();
            }
        }
        // If no zero unit appears within size bytes, the read stops there instead of running past
        // the buffer.
        throw new IllegalArgumentException("String is not null-terminated");
    }

    private static boolean isNullChar(ByteBuffer buffer, int index, int charSize) {
        return charSize == 2 ? buffer.getShort(index) == 0 : buffer.getInt(index) == 0;
    }

    /**
     * Reads a fixed-size wide character string from memory (does not search for
     * a null terminator).
     *
     * @param pointer the pointer to read from
     * @param offset  the offset to start reading from
     * @param length  the length of the string in ODBC wide character units
     * @return the string read from memory
     */
    public static String getFixedWideString(Pointer pointer, long offset, long length) {
        // A length of 0 returns at once without requesting a zero-length buffer.
        if (length == 0) {
            return "";
        }
        // Length is in characters, not bytes. For example, 5 characters at size 4 is 20 bytes. No
        // terminator is searched for or expected.
        var byteBuffer = pointer.getByteBuffer(offset, length * wcharSize);
        return wcharCharset.decode(byteBuffer).toString();
    }

}
