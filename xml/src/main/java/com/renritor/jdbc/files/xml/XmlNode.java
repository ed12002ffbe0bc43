/*
 * One named value of a row: either a row element's attribute or a child element's text, keyed by
 * its local name.
 */
package com.renritor.jdbc.files.xml;

public record XmlNode(
        String name,
        String value
) {
}
