/*
 * Immutable per-statement execution figures; the three counts are primitive, while the other
 * fields are boxed so null can mark an absent value.
 */
package com.renritor.jdbc.driver.d1;

public record D1StatementMetrics(
    long rowsRead,
    long rowsWritten,
    long changes,
    Long lastRowId,
    String servedByRegion,
    String servedByColo,
    Double sqlDurationMillis,
    Long sizeAfter,
    Boolean changedDatabase,
    Boolean servedByPrimary
) {
    /**
     * Shared instance with zero counts and every optional field null.
     */
    public static final D1StatementMetrics EMPTY = new D1StatementMetrics(0, 0, 0, null, null, null, null, null, null, null);
}
