/*
 * Wraps an immutable list of DNs with a display string: a single reference shows as its own text,
 * and zero or several show as a JSON-style array of quoted strings built by formatValues.
 */
package com.renritor.jdbc.ldap;

import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

public final class LdapDnValues {
    private final List<LdapDn> references;
    private final String display;

    public LdapDnValues(List<LdapDn> references) {
        // List.copyOf rejects null elements and keeps the caller's later changes out.
        this.references = List.copyOf(references);
        if (this.references.size() == 1) {
            this.display = this.references.get(0).toString();
        } else {
            this.display = formatValues(this.references);
        }
    }

    /**
     * An empty list gives [] and a null item gives a bare null.
     */
    public static String formatValues(List<?> items) {
        StringJoiner values = new StringJoiner(",", "[", "]");
        for (Object item : items) {
            values.add(jsonString(item == null ? null : item.toString()));
        }
        return values.toString();
    }

    public List<LdapDn> getReferences() {
        return references;
    }

    @Override
    public String toString() {
        return display;
    }

    /**
     * Escapes only the double quote, the backslash and characters below 0x20, the last as a
     * four-digit hex Unicode escape; all other characters pass through unchanged.
     */
    static String jsonString(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder result = new StringBuilder("\"");
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            if (ch == '"' || ch == '\\') {
                result.append('\\').append(ch);
            } else if (ch < 0x20) {
                result.append(String.format(Locale.ROOT, "\\u%04x", (int) ch));
            } else {
                result.append(ch);
            }
        }
        return result.append('"').toString();
    }

}
