/*
 * Immutable carrier of two bookmark strings and a message, with no validation, so any component
 * may be null.
 */
package com.renritor.jdbc.driver.d1;

public record D1TimeTravelRestore(
    String bookmark,
    String previousBookmark,
    String message
) {
}
