package com.renritor.jdbc.driver.d1;

/**
 * Diagnostics for the most recent Cloudflare HTTP exchange.
 *
 * @param statusCode last HTTP status code, or zero before a request
 * @param elapsedMillis elapsed wall-clock time of the request, or zero
 * @param attempts number of HTTP attempts used by the request
 * @param cfRay Cloudflare response ray when present
 * @param rateLimit {@code RateLimit} response header when present
 * @param rateLimitPolicy {@code RateLimit-Policy} response header when present
 * @param retryAfter {@code Retry-After} response header when present
 */
public record D1RequestDiagnostics(
    int statusCode,
    long elapsedMillis,
    int attempts,
    String cfRay,
    String rateLimit,
    String rateLimitPolicy,
    String retryAfter
) {
    /** Empty diagnostics before a connection has performed an HTTP request. */
    public static final D1RequestDiagnostics EMPTY =
        new D1RequestDiagnostics(0, 0L, 0, null, null, null, null);
}
