package com.renritor.jdbc.driver.d1;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

final class D1Config {
    /**
     * Defaults here are in milliseconds, except the API URL, the retry count and the byte limit,
     * and durationProperty turns them into Durations.
     */
    static final int DEFAULT_CONNECT_TIMEOUT = 10_000;
    static final int DEFAULT_QUERY_TIMEOUT = 30_000;
    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes, which fits the int field bodyLimit.
     */
    static final int DEFAULT_BODY_LIMIT = 64 * 1024 * 1024;
    static final int DEFAULT_CATALOG_CACHE_TTL = 30_000;
    static final String DEFAULT_API_URL = "https://api.cloudflare.com/client/v4";
    static final int DEFAULT_MAX_RETRIES = 2;
    static final int DEFAULT_RETRY_BASE_DELAY = 250;
    static final int DEFAULT_RETRY_MAX_DELAY = 5_000;

    /**
     * Property keys; user and password are fallbacks for accountId and apiToken, and any key
     * except apiUrl may also appear in the URL query.
     */
    static final String PROP_ACCOUNT_ID = "accountId";
    static final String PROP_API_TOKEN = "apiToken";
    static final String PROP_API_URL = "apiUrl";
    static final String PROP_DATABASE_IDS = "databaseIds";
    static final String PROP_CATALOG_CACHE_TTL = "catalogCacheTtl";
    static final String PROP_CONNECT_TIMEOUT = "connectTimeout";
    static final String PROP_QUERY_TIMEOUT = "queryTimeout";
    static final String PROP_MAX_RESPONSE_BYTES = "maxResponseBytes";
    static final String PROP_MAX_RETRIES = "maxRetries";
    static final String PROP_RETRY_BASE_DELAY = "retryBaseDelay";
    static final String PROP_RETRY_MAX_DELAY = "retryMaxDelay";
    static final String PROP_USER = "user";
    static final String PROP_PASSWORD = "password";

    /**
     * Allows only ASCII letters, digits, underscore and hyphen, so an account or database ID
     * joined into an endpoint path cannot add slashes, a query or percent escapes.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z0-9_-]+");

    final String accountId;
    final String databaseId;
    final String apiToken;
    /**
     * Empty when databaseIds is absent or blank; otherwise unmodifiable, in first-seen order, with
     * duplicates collapsed.
     */
    final Set<String> databaseIds;
    final URI apiUrl;
    final Duration catalogCacheTtl;
    final Duration connectTimeout;
    final Duration queryTimeout;
    final int maxRetries;
    final Duration retryBaseDelay;
    final Duration retryMaxDelay;
    /**
     * Response size limit in bytes, at least 1.
     */
    final int bodyLimit;

    private D1Config(String databaseId, Properties properties) throws SQLException {
        this.databaseId = requireIdentifier("database ID", databaseId);
        // Falls back to user only when accountId is null or blank; if user is missing too,
        // requireIdentifier reports the account ID as required.
        this.accountId = requireIdentifier(
            "account ID",
            firstNonBlank(properties.getProperty(PROP_ACCOUNT_ID), properties.getProperty(PROP_USER)));
        this.apiToken = requireValue(
            "API token",
            firstNonBlank(properties.getProperty(PROP_API_TOKEN), properties.getProperty(PROP_PASSWORD)));
        this.databaseIds = databaseIds(properties.getProperty(PROP_DATABASE_IDS));
        // The default base applies only when the key is absent, and either value must still pass
        // the scheme and host checks in apiUrl.
        this.apiUrl = apiUrl(properties.getProperty(PROP_API_URL, DEFAULT_API_URL));
        // Minimum 0 here and for the retry settings permits zero, whereas the three-argument
        // overload used for the two timeouts demands at least 1.
        this.catalogCacheTtl = durationProperty(
            properties, PROP_CATALOG_CACHE_TTL, DEFAULT_CATALOG_CACHE_TTL, 0);
        this.connectTimeout = durationProperty(properties, PROP_CONNECT_TIMEOUT, DEFAULT_CONNECT_TIMEOUT);
        this.queryTimeout = durationProperty(properties, PROP_QUERY_TIMEOUT, DEFAULT_QUERY_TIMEOUT);
        this.maxRetries = intProperty(properties, PROP_MAX_RETRIES, DEFAULT_MAX_RETRIES, 0);
        this.retryBaseDelay = durationProperty(
            properties, PROP_RETRY_BASE_DELAY, DEFAULT_RETRY_BASE_DELAY, 0);
        this.retryMaxDelay = durationProperty(
            properties, PROP_RETRY_MAX_DELAY, DEFAULT_RETRY_MAX_DELAY, 0);
        // Runs only after both delays have parsed; retryBaseDelay=250 with retryMaxDelay=100 is
        // rejected, while equal values pass.
        if (retryMaxDelay.compareTo(retryBaseDelay) < 0) {
            throw new SQLException(
                "Property '" + PROP_RETRY_MAX_DELAY + "' must not be less than '" + PROP_RETRY_BASE_DELAY + "'");
        }
        this.bodyLimit = intProperty(
            properties, PROP_MAX_RESPONSE_BYTES, DEFAULT_BODY_LIMIT, 1);
    }

    static D1Config parse(String url, Properties supplied) throws SQLException {
        ParsedUrl parsed = parseUrl(url, supplied);
        return new D1Config(parsed.databaseId(), parsed.properties());
    }

    /**
     * Returns the merged URL and supplied properties without the constructor's validation, so
     * incomplete settings still come back.
     */
    static Properties resolveProperties(String url, Properties supplied) throws SQLException {
        return parseUrl(url, supplied).properties();
    }

    private static ParsedUrl parseUrl(String url, Properties supplied) throws SQLException {
        if (!url.regionMatches(true, 0, D1Driver.URL_PREFIX, 0, D1Driver.URL_PREFIX.length())) {
            throw new SQLException("Invalid Cloudflare D1 JDBC URL: " + url);
        }

        try {
            URI uri = URI.create("d1://" + url.substring(D1Driver.URL_PREFIX.length()));
            // Only a host and an optional query may remain: any port, user info, fragment or path,
            // even a lone trailing slash, is rejected.
            if (!"d1".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null
                || uri.getPort() >= 0
                || uri.getUserInfo() != null
                || uri.getFragment() != null
                || uri.getRawPath() != null && !uri.getRawPath().isEmpty()) {
                throw new SQLException("Expected " + D1Driver.URL_PATTERN);
            }

            // Works on a copy so the caller's Properties stay untouched; Hashtable.putAll copies
            // only direct entries, not a defaults chain, and query pairs applied afterwards
            // override supplied values.
            Properties merged = new Properties();
            if (supplied != null) {
                merged.putAll(supplied);
            }
            parseQuery(uri.getRawQuery(), merged);
            return new ParsedUrl(uri.getHost(), merged);
        } catch (IllegalArgumentException e) {
            throw new SQLException("Invalid Cloudflare D1 JDBC URL: " + url, e);
        }
    }

    /**
     * Strips at most one trailing slash, so a base ending in /v4/ yields
     * .../v4/accounts/<account>/d1/database without a double slash.
     */
    URI databasesEndpoint() {
        return URI.create(stripTrailingSlash(apiUrl.toString())
            + "/accounts/" + accountId + "/d1/database");
    }

    /**
     * Validates the given ID again because callers may pass an ID other than the configured
     * databaseId.
     */
    URI databaseEndpoint(String databaseId) throws SQLException {
        return URI.create(databasesEndpoint() + "/" + requireIdentifier("database ID", databaseId));
    }

    /**
     * Appends /raw to the single-database URI, giving .../d1/database/<id>/raw.
     */
    URI rawEndpoint(String databaseId) throws SQLException {
        return URI.create(databaseEndpoint(databaseId) + "/raw");
    }

    /**
     * Splits on & and then on the first =, so values may contain = but names may not be empty, and
     * decoding after splitting keeps %26 and %3D as literal characters. For example a=1&&b=2 fails
     * on its empty middle item, a trailing & is dropped by String.split, a= sets an empty value,
     * and a repeated name keeps its last value.
     */
    private static void parseQuery(String query, Properties properties) throws SQLException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String item : query.split("&")) {
            int equals = item.indexOf('=');
            if (equals < 1) {
                throw new SQLException("Invalid URL property: " + item);
            }
            String name = decode(item.substring(0, equals));
            // Checked on the decoded name, so a percent-encoded apiUrl key is refused as well.
            if (PROP_API_URL.equals(name)) {
                throw new SQLException(
                    "Property '" + PROP_API_URL + "' must be supplied through Properties, not the JDBC URL");
            }
            properties.setProperty(name, decode(item.substring(equals + 1)));
        }
    }

    /**
     * Requires an http or https URI with a host and no user info, query or fragment, then
     * restricts the host; a path is kept, such as /client/v4 in the default.
     */
    private static URI apiUrl(String value) throws SQLException {
        try {
            URI uri = URI.create(value);
            if (!("https".equalsIgnoreCase(uri.getScheme())
                || "http".equalsIgnoreCase(uri.getScheme()))
                || uri.getHost() == null
                || uri.getUserInfo() != null
                || uri.getQuery() != null
                || uri.getFragment() != null) {
                throw new SQLException("Property 'apiUrl' must be an HTTP(S) base URL");
            }
            String host = uri.getHost();
            // URI.getHost returns IPv6 literals inside brackets, hence [::1].
            boolean loopback = "localhost".equalsIgnoreCase(host)
                || "127.0.0.1".equals(host)
                || "[::1]".equals(host);
            // The Cloudflare host needs https on the default port or 443, whereas loopback hosts
            // take http or https on any port.
            boolean cloudflare = "https".equalsIgnoreCase(uri.getScheme())
                && "api.cloudflare.com".equalsIgnoreCase(host)
                && (uri.getPort() == -1 || uri.getPort() == 443);
            if (!cloudflare && !loopback) {
                throw new SQLException(
                    "Property 'apiUrl' must use https://api.cloudflare.com on port 443 "
                        + "or a loopback HTTP(S) endpoint for local tests");
            }
            return uri;
        } catch (IllegalArgumentException e) {
            throw new SQLException("Invalid property 'apiUrl': " + value, e);
        }
    }

    /**
     * Returns the value untrimmed; blank input fails as required and anything outside IDENTIFIER
     * fails as invalid.
     */
    private static String requireIdentifier(String name, String value) throws SQLException {
        String required = requireValue(name, value);
        if (!IDENTIFIER.matcher(required).matches()) {
            throw new SQLException("Invalid Cloudflare D1 " + name);
        }
        return required;
    }

    private static String requireValue(String name, String value) throws SQLException {
        if (value == null || value.isBlank()) {
            throw new SQLException("Cloudflare D1 " + name + " is required");
        }
        return value;
    }

    /**
     * Returns second without checking it, leaving a null or blank result to requireValue.
     */
    private static String firstNonBlank(String first, String second) {
        return first != null && !first.isBlank() ? first : second;
    }

    private static Duration durationProperty(
        Properties properties,
        String name,
        int defaultMillis
    ) throws SQLException {
        return durationProperty(properties, name, defaultMillis, 1);
    }

    private static Duration durationProperty(
        Properties properties,
        String name,
        int defaultMillis,
        int minimum
    ) throws SQLException {
        return Duration.ofMillis(intProperty(properties, name, defaultMillis, minimum));
    }

    /**
     * Absent keys give the default, which is not checked against minimum. Text that is not a
     * decimal int, lies outside int range or falls below minimum throws. Integer.parseInt does not
     * trim, so ' 5' fails while '+5' is accepted.
     */
    private static int intProperty(
        Properties properties,
        String name,
        int defaultValue,
        int minimum
    ) throws SQLException {
        String value = properties.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            int number = Integer.parseInt(value);
            if (number < minimum) {
                // Below-minimum values reuse the catch below, so every rejection carries the same
                // message.
                throw new NumberFormatException();
            }
            return number;
        } catch (NumberFormatException e) {
            throw new SQLException("Invalid property '" + name + "': " + value, e);
        }
    }

    private static Set<String> databaseIds(String value) throws SQLException {
        if (value == null || value.isBlank()) {
            return Set.of();
        }
        Set<String> ids = new LinkedHashSet<>();
        // Each comma-separated entry is trimmed and validated, so ' a , b,a' gives [a, b] and
        // 'a,,b' fails on its blank middle entry; trailing empty entries are dropped by
        // String.split.
        for (String id : Arrays.asList(value.split(","))) {
            ids.add(requireIdentifier("database ID", id.trim()));
        }
        return Collections.unmodifiableSet(ids);
    }

    /**
     * URLDecoder maps + to a space and throws IllegalArgumentException on broken % escapes.
     */
    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String stripTrailingSlash(String value) {
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    /**
     * Carries the URL host as the database ID, together with the merged properties, from parseUrl
     * to its two callers.
     */
    private record ParsedUrl(String databaseId, Properties properties) {
    }
}
