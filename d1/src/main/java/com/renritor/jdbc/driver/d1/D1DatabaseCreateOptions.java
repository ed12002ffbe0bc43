package com.renritor.jdbc.driver.d1;

/**
 * Optional Cloudflare-managed placement settings for a new D1 database.
 *
 * @param jurisdiction data residency requirement, or {@code null}.
 * @param primaryLocationHint preferred primary location, or {@code null}.
 */
public record D1DatabaseCreateOptions(String jurisdiction, String primaryLocationHint) {
    /** Creates a database with default Cloudflare placement behavior. */
    public static final D1DatabaseCreateOptions DEFAULT = new D1DatabaseCreateOptions(null, null);
}
