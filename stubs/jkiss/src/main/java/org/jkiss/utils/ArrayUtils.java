/*
 * Replacement of outside code (org.jkiss.utils), written from this project's calls only.
 */
package org.jkiss.utils;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }
}
