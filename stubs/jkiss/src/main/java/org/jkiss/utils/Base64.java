/*
 * Replacement of outside code (org.jkiss.utils), written from this project's calls only:
 * standard Base64 through the JDK.
 */
package org.jkiss.utils;

public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
