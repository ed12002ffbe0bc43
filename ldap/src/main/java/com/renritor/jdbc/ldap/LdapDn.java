/*
 * Holds a validated distinguished name, an optional bit-string UID split from its end, and the
 * text it came from, which toString returns unchanged.
 */
package com.renritor.jdbc.ldap;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

public final class LdapDn {
    private final String distinguishedName;
    private final String uid;
    private final String original;

    public LdapDn(String distinguishedName) throws InvalidNameException {
        this(distinguishedName, null, distinguishedName);
    }

    /**
     * LdapName raises InvalidNameException for bad syntax itself; its IllegalArgumentException is
     * converted so that callers see one exception type.
     */
    private LdapDn(String distinguishedName, String uid, String original)
            throws InvalidNameException {
        try {
            new LdapName(distinguishedName);
        } catch (IllegalArgumentException exception) {
            throw new InvalidNameException("Invalid LDAP distinguished name");
        }
        this.distinguishedName = distinguishedName;
        this.uid = uid;
        this.original = original;
    }

    /** Splits an optional trailing {@code #'bits'B} UID from the name; backslash-escaped characters are skipped. */
    static LdapDn nameAndOptionalUid(String value) throws InvalidNameException {
        // Only the last unescaped # counts: cn=a,dc=x#'0101'B gives the DN cn=a,dc=x and the UID
        // '0101'B, while a # not followed by a quote leaves the whole value as the DN.
        int separator = -1;
        for (int index = 0; index < value.length(); index++) {
            if (value.charAt(index) == '\\') {
                index++;
            } else if (value.charAt(index) == '#') {
                separator = index;
            }
        }
        if (separator < 0 || !value.startsWith("'", separator + 1)) {
            return new LdapDn(value);
        }
        String uid = value.substring(separator + 1);
        if (!uid.matches("'[01]*'[Bb]")) {
            throw new InvalidNameException("Invalid LDAP optional UID");
        }
        return new LdapDn(value.substring(0, separator), uid, value);
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String toString() {
        return original;
    }
}
