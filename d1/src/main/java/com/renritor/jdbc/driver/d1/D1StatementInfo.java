/*
 * Declares an interface whose implementers supply D1StatementMetrics and D1RequestDiagnostics
 * objects through two getters.
 */
package com.renritor.jdbc.driver.d1;

public interface D1StatementInfo {
    D1StatementMetrics getD1Metrics();

    D1RequestDiagnostics getD1RequestDiagnostics();
}
