/*
 * Names per-column properties such as nullability, signedness and writability as flags.
 */
package com.renritor.jdbc.upd.protocol;

public enum UPDColumnFlag {
    AUTO_INCREMENT,
    NULLABLE,
    SEARCHABLE,
    CASE_SENSITIVE,
    CURRENCY,
    SIGNED,
    READ_ONLY,
    WRITABLE,
    DEFINITELY_WRITABLE;
}
