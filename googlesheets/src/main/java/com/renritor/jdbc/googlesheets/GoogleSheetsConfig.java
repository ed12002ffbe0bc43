/*
 * Turns JDBC connection Properties into an immutable, validated settings object, and parse is the
 * only way to build one because the constructor is private. The access token is checked first, so
 * a missing token is reported even when other properties are also bad. Every integer goes through
 * one bounded helper that returns a default when the property is absent. A bad number fails with
 * SQLState 08001 and a bad token with 28000. The token leaves the object only as a Bearer header
 * value.
 */
package com.renritor.jdbc.googlesheets;

import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.Properties;

/** Connection properties and defaults. */
final class GoogleSheetsConfig {
    static final String ACCESS_TOKEN = "accessToken";
    static final String CONNECT_TIMEOUT = "connectTimeout";
    static final String READ_TIMEOUT = "readTimeout";
    static final String MAX_RETRIES = "maxRetries";
    static final String HEADER_ROW = "headerRow";
    static final String SAMPLE_ROWS = "sampleRows";
    static final String FETCH_ROWS = "fetchRows";
    static final String DRIVE_ID = "driveId";
    static final String ROOT_URL = "rootUrl";

    final int connectTimeout;
    final int readTimeout;
    final int maxRetries;
    final int headerRow;
    final int sampleRows;
    final int fetchRows;
    final String driveId;
    /** API root for both Drive and Sheets; null keeps Google's own roots. */
    final String rootUrl;
    private final String accessToken;

    private GoogleSheetsConfig(String accessToken, int connectTimeout, int readTimeout, int maxRetries,
            Properties values) throws SQLException {
        this.accessToken = accessToken;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.maxRetries = maxRetries;
        // Zero is allowed here, while sampleRows and fetchRows must be at least 1. For example, no
        // headerRow property yields 0 and "-1" is rejected.
        headerRow = integer(values, HEADER_ROW, 0, 0, Integer.MAX_VALUE - 1);
        sampleRows = integer(values, SAMPLE_ROWS, 100, 1, 10_000);
        fetchRows = integer(values, FETCH_ROWS, 1000, 1, 10_000);
        driveId = values.getProperty(DRIVE_ID);
        rootUrl = values.getProperty(ROOT_URL);
        // An absent driveId (null) is accepted, but a present one made only of whitespace, such as
        // "  ", is rejected.
        if (driveId != null && driveId.isBlank()) {
            throw new SQLException("driveId must not be blank", "08001"); //$NON-NLS-1$
        }
    }

    static GoogleSheetsConfig parse(Properties properties) throws SQLException {
        // A null Properties is treated as empty, so the caller gets the missing-token error rather
        // than a NullPointerException.
        Properties values = properties == null ? new Properties() : properties;
        String token = values.getProperty(ACCESS_TOKEN);
        if (token == null || token.isBlank()) {
            throw new SQLInvalidAuthorizationSpecException( //$NON-NLS-1$
                    "The accessToken connection property is required", "28000");
        }
        // The token goes into an HTTP header, so only visible ASCII characters are accepted.
        for (int i = 0; i < token.length(); i++) {
            // This rejects space (0x20), control characters such as tab, DEL (0x7f) and every
            // non-ASCII char. Only '!' (0x21) through '~' (0x7e) pass.
            if (token.charAt(i) <= 0x20 || token.charAt(i) >= 0x7f) {
                throw new SQLInvalidAuthorizationSpecException("Invalid accessToken connection property", "28000");
            }
        }
        return new GoogleSheetsConfig(
                token,
                integer(values, CONNECT_TIMEOUT, 10_000, 1, Integer.MAX_VALUE),
                integer(values, READ_TIMEOUT, 60_000, 1, Integer.MAX_VALUE),
                integer(values, MAX_RETRIES, 3, 0, 8),
                values);
    }


    String authorization() {
        return "Bearer " + accessToken;
    }

    /**
     * Returns defaultValue when the property is absent. Otherwise the value must parse and fall
     * within the inclusive range. For example, maxRetries "8" gives 8, "9" fails, and " 5" fails
     * because parseInt does not trim.
     */
    private static int integer(Properties values, String name, int defaultValue, int minimum, int maximum)
            throws SQLException {
        String value = values.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            int parsed = Integer.parseInt(value);
            if (parsed >= minimum && parsed <= maximum) {
                return parsed;
            }
        } catch (NumberFormatException ignored) {
            // Report a stable limit instead of a parser-specific message.
        }
        // Both non-numeric and out-of-range values end here with the same message.
        throw new SQLException(name + " must be an integer between " + minimum + " and " + maximum, "08001"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
