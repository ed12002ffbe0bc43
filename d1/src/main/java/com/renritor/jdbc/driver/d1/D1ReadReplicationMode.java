/*
 * Pairs each read-replication mode constant with the lowercase string that apiValue returns.
 */
package com.renritor.jdbc.driver.d1;

/** Cloudflare D1 read-replication mode. */
public enum D1ReadReplicationMode {
    AUTO("auto"),
    DISABLED("disabled");

    private final String apiValue;

    D1ReadReplicationMode(String apiValue) {
        this.apiValue = apiValue;
    }

    String apiValue() {
        return apiValue;
    }
}
