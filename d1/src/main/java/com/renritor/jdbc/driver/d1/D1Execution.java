/*
 * Holds one execution's responses together with its warnings and request diagnostics.
 */
package com.renritor.jdbc.driver.d1;

import java.sql.SQLWarning;
import java.util.List;

record D1Execution(
    List<D1Response> responses,
    SQLWarning warnings,
    D1RequestDiagnostics diagnostics
) {
}
