/*
 * Carries one result: column names, row values as a two-dimensional array, change and read/write
 * counts, and serving details.
 */
package com.renritor.jdbc.driver.d1;

record D1Response(
    String[] columns,
    Object[][] rows,
    long changes,
    Long lastRowId,
    String servedByRegion,
    String servedByColo,
    long rowsRead,
    long rowsWritten,
    Double sqlDurationMillis,
    Long sizeAfter,
    Boolean changedDatabase,
    Boolean servedByPrimary
) {
}
