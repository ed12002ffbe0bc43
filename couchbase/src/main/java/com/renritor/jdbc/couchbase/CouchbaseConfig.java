package com.renritor.jdbc.couchbase;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Properties;

final class CouchbaseConfig {
	/**
	 * Plain and TLS Query Service ports; the constructor picks between them by the resolved ssl
	 * flag.
	 */
	static final int DEFAULT_HTTP_PORT = 8093;
	static final int DEFAULT_HTTPS_PORT = 18093;
	/**
	 * Key-value ports are never kept: the constructor maps each one to a Query Service port.
	 */
	static final int DEFAULT_KV_PORT = 11210;
	static final int DEFAULT_SECURE_KV_PORT = 11207;
	/**
	 * Timeouts are milliseconds, turned into Duration by durationProperty; the body limit is 64
	 * MiB, counted in bytes.
	 */
	static final int DEFAULT_CONNECT_TIMEOUT = 10_000;
	static final int DEFAULT_QUERY_TIMEOUT = 75_000;
	static final int DEFAULT_BODY_LIMIT = 64 * 1024 * 1024;

	/**
	 * Keys read from the merged Properties; the same keys also work as URL query parameters.
	 */
	static final String PROP_USER = "user";
	static final String PROP_PASSWORD = "password";
	static final String PROP_BUCKET = "bucket";
	static final String PROP_SCOPE = "scope";
	static final String PROP_SSL = "ssl";
	static final String PROP_TRUST_CERTIFICATE = "trustCertificate";
	static final String PROP_CONNECT_TIMEOUT = "connectTimeout";
	static final String PROP_QUERY_TIMEOUT = "queryTimeout";
	static final String PROP_MAX_RESPONSE_BYTES = "maxResponseBytes";

	final String host;
	final int port;
	final String bucket;
	final String scope;
	final boolean ssl;
	final String user;
	final String password;
	final Duration connectTimeout;
	final Duration queryTimeout;
	/**
	 * Largest accepted response body in bytes, at least 1, enforced while each body is read.
	 */
	final int bodyLimit;
	/**
	 * Path of a certificate file to use as the only trust source, or null for the JVM default
	 * trust.
	 */
	final String trustCertificate;

	/**
	 * The bucket and scope arguments are fallbacks only: a bucket or scope key in properties wins
	 * over them.
	 */
	private CouchbaseConfig(String host, int port, String bucket, String scope, Properties properties) throws SQLException {
		this.host = host;
		boolean sslEnabled = booleanProperty(properties, PROP_SSL, false);
		// Key-value ports are mapped to the matching Query Service ports
		if (port == DEFAULT_SECURE_KV_PORT) {
			// Port 11207 forces TLS even when ssl=false was given, so host:11207 ends up as https
			// on 18093.
			sslEnabled = true;
			port = DEFAULT_HTTPS_PORT;
		} else if (port == DEFAULT_KV_PORT) {
			port = sslEnabled ? DEFAULT_HTTPS_PORT : DEFAULT_HTTP_PORT;
		} else if (port == DEFAULT_HTTP_PORT && sslEnabled) {
			// Only an explicit 8093 is moved to 18093 under ssl=true; any other explicit port is
			// kept as given.
			port = DEFAULT_HTTPS_PORT;
		}
		this.ssl = sslEnabled;
		// URI.getPort reports -1 when the URL has no port, so this picks the default for the
		// resolved SSL mode.
		if (port < 0) {
			port = sslEnabled ? DEFAULT_HTTPS_PORT : DEFAULT_HTTP_PORT;
		}
		// Only an explicit port can reach this check out of range, e.g. 0 or 70000, and it is
		// rejected.
		if (port < 1 || port > 65_535) {
			throw new SQLException("Invalid Couchbase port: " + port);
		}
		this.port = port;
		// An empty value, e.g. from bucket= in the query, counts as absent.
		this.bucket = emptyToNull(properties.getProperty(PROP_BUCKET, bucket));
		this.scope = emptyToNull(properties.getProperty(PROP_SCOPE, scope));
		// Taken as given; a null user means send adds no Authorization header.
		this.user = properties.getProperty(PROP_USER);
		this.password = properties.getProperty(PROP_PASSWORD);
		this.connectTimeout = durationProperty(properties, PROP_CONNECT_TIMEOUT, DEFAULT_CONNECT_TIMEOUT);
		this.queryTimeout = durationProperty(properties, PROP_QUERY_TIMEOUT, DEFAULT_QUERY_TIMEOUT);
		this.bodyLimit = intProperty(properties, PROP_MAX_RESPONSE_BYTES, DEFAULT_BODY_LIMIT, 1);
		this.trustCertificate = emptyToNull(properties.getProperty(PROP_TRUST_CERTIFICATE));
		// Checked after merging, so a scope from any source without a bucket fails.
		if (this.scope != null && this.bucket == null) {
			throw new SQLException("A Couchbase scope requires a bucket");
		}
	}

	/**
	 * Query parameters override path segments, which override suppliedProperties, because each is
	 * written in that order into a fresh copy; the caller's object is left unchanged.
	 */
	static CouchbaseConfig parse(String url, Properties suppliedProperties) throws SQLException {
		if (!url.startsWith("jdbc:dbeaver:couchbase://")) {
			throw new SQLException("Invalid Couchbase JDBC URL: " + url);
		}

		try {
			// Replacing the JDBC prefix with a plain couchbase scheme lets java.net.URI parse the
			// host, port, path and query.
			String rewritten = "couchbase://" + url.substring("jdbc:dbeaver:couchbase://".length());
			URI uri = URI.create(rewritten);
			if (!"couchbase".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
				throw new SQLException("Invalid Couchbase JDBC URL: " + url);
			}

			String path = uri.getRawPath();
			if (path != null && path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			// A non-empty raw path starts with '/', so segment 0 is empty; e.g.
			// /travel-sample/inventory/ is trimmed to /travel-sample/inventory and splits into "",
			// "travel-sample", "inventory".
			String[] segments = path == null || path.isEmpty() ? new String[0] : path.split("/", -1);
			// The -1 split limit keeps empty segments, so //x or /a//b is rejected, as is anything
			// beyond bucket and scope.
			if (segments.length > 3 || (segments.length > 1 && segments[1].isEmpty()) || (segments.length > 2 && segments[2].isEmpty())) {
				throw new SQLException("Expected jdbc:dbeaver:couchbase://host[:port][/bucket[/scope]]");
			}

			Properties properties = new Properties();
			if (suppliedProperties != null) {
				properties.putAll(suppliedProperties);
			}
			if (segments.length > 1) {
				// Segments are percent-decoded, so a bucket name can carry a space as %20.
				properties.setProperty(PROP_BUCKET, decode(segments[1]));
			}
			if (segments.length > 2) {
				properties.setProperty(PROP_SCOPE, decode(segments[2]));
			}
			parseQuery(uri.getRawQuery(), properties);

			return new CouchbaseConfig(uri.getHost(), uri.getPort(),
				segments.length > 1 ? decode(segments[1]) : null,
				segments.length > 2 ? decode(segments[2]) : null,
				properties);
		} catch (IllegalArgumentException e) {
			throw new SQLException("Invalid Couchbase JDBC URL: " + url, e);
		}
	}

	URI endpoint() {
		return URI.create((ssl ? "https" : "http") + "://" + bracketIpv6(host) + ":" + port + "/query/service");
	}

	/**
	 * Null without a bucket; bucket travel-sample with scope inventory gives
	 * default:`travel-sample`.`inventory`.
	 */
	String queryContext() {
		if (bucket == null) {
			return null;
		}
		return "default:" + quote(bucket) + (scope == null ? "" : "." + quote(scope));
	}

	/**
	 * Splits on '&' and only at the first '=', so a=b=c sets a to b=c; an item with no '=' or an
	 * empty key, such as the middle item of x=1&&y=2, fails.
	 */
	private static void parseQuery(String query, Properties properties) throws SQLException {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String item : query.split("&")) {
			int separator = item.indexOf('=');
			if (separator < 1) {
				throw new SQLException("Invalid URL property: " + item);
			}
			properties.setProperty(decode(item.substring(0, separator)), decode(item.substring(separator + 1)));
		}
	}

	/**
	 * Only true or false, in any letter case, is accepted, so yes or 1 fails instead of silently
	 * reading as false.
	 */
	private static boolean booleanProperty(Properties properties, String name, boolean defaultValue) throws SQLException {
		String value = properties.getProperty(name);
		if (value == null) {
			return defaultValue;
		}
		if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
			throw new SQLException("Property '" + name + "' must be true or false");
		}
		return Boolean.parseBoolean(value);
	}

	private static Duration durationProperty(Properties properties, String name, int defaultMillis) throws SQLException {
		return Duration.ofMillis(intProperty(properties, name, defaultMillis, 1));
	}

	/**
	 * Values below minimumValue take the same NumberFormatException path, so 0, -5 and abc all
	 * produce one SQLException naming the property.
	 */
	private static int intProperty(Properties properties, String name, int defaultValue, int minimumValue) throws SQLException {
		String value = properties.getProperty(name);
		if (value == null) {
			return defaultValue;
		}
		try {
			int result = Integer.parseInt(value);
			if (result < minimumValue) {
				throw new NumberFormatException();
			}
			return result;
		} catch (NumberFormatException e) {
			throw new SQLException("Invalid property '" + name + "': " + value, e);
		}
	}

	/**
	 * URLDecoder also turns '+' into a space.
	 */
	private static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	/**
	 * Wraps a name in backticks and doubles any inner ones: a`b becomes `a``b`.
	 */
	private static String quote(String value) {
		return "`" + value.replace("`", "``") + "`";
	}

	private static String bracketIpv6(String host) {
		// URI.getHost already keeps the brackets of an IPv6 literal, e.g. "[::1]".
		return host.indexOf(':') >= 0 && !host.startsWith("[") ? '[' + host + ']' : host;
	}

	private static String emptyToNull(String value) {
		return value == null || value.isEmpty() ? null : value;
	}
}
