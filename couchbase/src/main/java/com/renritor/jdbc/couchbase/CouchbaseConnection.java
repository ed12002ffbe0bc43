/*
 * Implements a JDBC connection that sends queries to the Couchbase Query Service over HTTP using
 * the JDK HttpClient. The constructor builds one client from the parsed settings, optionally with
 * a custom TLS trust store. Statements call send to post a JSON request, then receive to wait for
 * it, read a size-limited body and turn it into a CouchbaseResponse or a SQLException with a
 * SQLState. Transport failures are classified by walking the exception cause chain. The only
 * mutable state is the volatile closed flag, which checkOpen consults before requests and new
 * statements.
 */
package com.renritor.jdbc.couchbase;

import com.renritor.jdbc.model.AbstractJdbcConnection;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

public final class CouchbaseConnection extends AbstractJdbcConnection {
	/**
	 * Shared serializer for request bodies; Gson instances are thread-safe.
	 */
	private static final Gson GSON = new Gson();

	private final String url;
	private final CouchbaseConfig config;
	private final HttpClient client;
	/**
	 * Volatile so a close on one thread is seen by checkOpen on others; nothing else is released
	 * on close.
	 */
	private volatile boolean closed;

	/**
	 * The connect timeout bounds opening each TCP connection; a trust certificate, when set,
	 * replaces default trust for every HTTPS request this client makes.
	 */
	CouchbaseConnection(String url, CouchbaseConfig config) throws SQLException {
		this.url = url;
		this.config = config;
		HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(config.connectTimeout);
		if (config.trustCertificate != null) {
			builder.sslContext(createSslContext(config.trustCertificate));
		}
		this.client = builder.build();
	}

	/**
	 * Trusts every certificate in the file, stored under the aliases couchbase-0, couchbase-1 and
	 * so on; the trust manager is built from this store alone, so a server must chain to one of
	 * them rather than to the JVM's default authorities.
	 */
	private static SSLContext createSslContext(String trustCertificate) throws SQLException {
		try (var input = Files.newInputStream(Path.of(trustCertificate))) {
			var certificates = CertificateFactory.getInstance("X.509").generateCertificates(input);
			if (certificates.isEmpty()) {
				throw new SQLException("No X.509 certificates found in " + trustCertificate);
			}
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// A KeyStore must be loaded before entries can be added; a null stream creates an
			// empty store.
			trustStore.load(null);
			int index = 0;
			for (var certificate : certificates) {
				trustStore.setCertificateEntry("couchbase-" + index++, certificate);
			}
			TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustFactory.init(trustStore);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, trustFactory.getTrustManagers(), null);
			return context;
		} catch (IOException | GeneralSecurityException e) {
			throw new SQLException("Cannot load Couchbase trust certificate: " + trustCertificate, e);
		}
	}

	/**
	 * Fails with 08003 if closed, otherwise posts the request object as JSON and returns at once;
	 * the timeout bounds the wait for the response, and the returned future must be passed to
	 * receive to get a result.
	 */
	CompletableFuture<HttpResponse<InputStream>> send(JsonObject requestObject, Duration timeout) throws SQLException {
		checkOpen();
		HttpRequest.Builder builder = HttpRequest.newBuilder(config.endpoint())
			.timeout(timeout)
			.header("Accept", "application/json")
			.header("Content-Type", "application/json")
			.header("User-Agent", "DBeaver Couchbase JDBC Driver/1.0")
			.POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(requestObject), StandardCharsets.UTF_8));
		if (config.user != null) {
			// A missing password is sent as empty, so user admin encodes admin: .
			String credentials = config.user + ":" + (config.password == null ? "" : config.password);
			builder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		return client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
	}

	/**
	 * Blocks on the future, so transport failures surface here too. A timeout status in the body
	 * is checked first and wins; after that, a non-2xx code, any errors member, or a status other
	 * than success or completed becomes a query error.
	 */
	CouchbaseResponse receive(CompletableFuture<HttpResponse<InputStream>> future) throws SQLException {
		try {
			HttpResponse<InputStream> response = future.get();
			byte[] bytes;
			try (InputStream input = response.body()) {
				bytes = readBounded(input, config.bodyLimit);
			}
			JsonObject body;
			try {
				// A top-level value that is not an object, e.g. an array, fails here through
				// IllegalStateException.
				body = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
			} catch (JsonParseException | IllegalStateException e) {
				throw new SQLException("Invalid response from Couchbase Query Service (HTTP " + response.statusCode() + ")", e);
			}

			String status = body.has("status") ? body.get("status").getAsString() : null;
			if ("timeout".equalsIgnoreCase(status)) {
				throw new SQLTimeoutException(queryException(response.statusCode(), body).getMessage(), "HYT00");
			}
			if (response.statusCode() < 200 || response.statusCode() >= 300 || body.has("errors") ||
				(status != null && !"success".equalsIgnoreCase(status) && !"completed".equalsIgnoreCase(status))) {
				throw queryException(response.statusCode(), body);
			}

			// A missing or non-array results member gives zero rows, and a missing mutationCount
			// reads as 0, so DDL and empty answers still succeed.
			JsonArray rows = body.has("results") && body.get("results").isJsonArray()
				? body.getAsJsonArray("results")
				: new JsonArray();
			JsonObject metrics = body.has("metrics") && body.get("metrics").isJsonObject()
				? body.getAsJsonObject("metrics")
				: null;
			long mutationCount = metrics != null && metrics.has("mutationCount") ? metrics.get("mutationCount").getAsLong() : 0L;
			return new CouchbaseResponse(rows, mutationCount, body);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller still sees the interruption, and cancels
			// the pending exchange.
			Thread.currentThread().interrupt();
			future.cancel(true);
			throw new SQLException("Couchbase query interrupted", "HY008", e);
		} catch (CancellationException e) {
			throw new SQLException("Couchbase query cancelled", "HY008", e);
		} catch (ExecutionException e) {
			// Failures inside the HTTP client arrive wrapped; requestException classifies the
			// cause.
			throw requestException(e.getCause());
		} catch (SQLTimeoutException e) {
			throw e;
		} catch (IOException e) {
			// Reached when reading the body stream fails after the response has started; SQLState
			// 08006 marks a broken connection.
			throw new SQLException(
				"Cannot read response from Couchbase Query Service at " + endpoint() + ": " + causeDescription(e),
				"08006", e);
		}
	}

	/**
	 * The cause chain may match several checks, so the first match decides; e.g. a connect
	 * timeout, a subtype of HttpTimeoutException, is tested before ConnectException and is
	 * reported as an HYT00 timeout rather than an unreachable host.
	 */
	private SQLException requestException(Throwable cause) {
		if (hasCause(cause, UnknownHostException.class) || hasCause(cause, UnresolvedAddressException.class)) {
			return new SQLException("Couchbase host '" + config.host + "' cannot be resolved", "08001", cause);
		}
		if (hasCause(cause, HttpTimeoutException.class)) {
			return new SQLTimeoutException(
				"Couchbase Query Service at " + endpoint() + " did not respond within the configured timeout",
				"HYT00", cause);
		}
		if (hasCause(cause, ConnectException.class)) {
			return new SQLException(
				"Couchbase Query Service at " + endpoint() + " is unreachable; verify the host and port",
				"08001", cause);
		}
		if (hasCause(cause, SSLException.class)) {
			return new SQLException(
				"TLS connection to Couchbase Query Service at " + endpoint() + " failed: " + causeDescription(cause),
				"08001", cause);
		}
		return new SQLException(
			"Couchbase Query Service request to " + endpoint() + " failed: " + causeDescription(cause),
			"08001", cause);
	}

	private static boolean hasCause(Throwable throwable, Class<? extends Throwable> type) {
		for (Throwable current = throwable; current != null; current = current.getCause()) {
			if (type.isInstance(current)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gives the first non-blank message along the cause chain, falling back to the outer
	 * exception's simple class name.
	 */
	private static String causeDescription(Throwable throwable) {
		for (Throwable current = throwable; current != null; current = current.getCause()) {
			if (current.getMessage() != null && !current.getMessage().isBlank()) {
				return current.getMessage();
			}
		}
		return throwable.getClass().getSimpleName();
	}

	/**
	 * Host and port only, e.g. db.local:18093, for error messages.
	 */
	private String endpoint() {
		return config.endpoint().getAuthority();
	}

	/**
	 * Takes the first error that has a code as SQLState and the HTTP status as vendor code; e.g.
	 * errors {code 3000, msg syntax error} and {code 4000, msg x} give "Couchbase Query Service
	 * error: [3000] syntax error; [4000] x". Without an errors array the message names only the
	 * HTTP status, and SQLState is null.
	 */
	private static SQLException queryException(int status, JsonObject body) {
		StringBuilder message = new StringBuilder("Couchbase Query Service error");
		String sqlState = null;
		if (body.has("errors") && body.get("errors").isJsonArray()) {
			for (JsonElement element : body.getAsJsonArray("errors")) {
				JsonObject error = element.getAsJsonObject();
				if (error.has("code") && sqlState == null) {
					sqlState = error.get("code").getAsString();
				}
				// The first error gets ': ' and later ones '; ', decided by whether a colon is
				// already in the message.
				message.append(message.indexOf(":") < 0 ? ": " : "; ");
				if (error.has("code")) {
					message.append('[').append(error.get("code").getAsString()).append("] ");
				}
				message.append(error.has("msg") ? error.get("msg").getAsString() : error.toString());
			}
		} else {
			message.append(" (HTTP ").append(status).append(')');
		}
		return new SQLException(message.toString(), sqlState, status);
	}

	/**
	 * Counts each chunk before writing it, so no more than limit bytes are ever kept; a larger
	 * body, e.g. 65 MiB against the 64 MiB default, fails with SQLState 54000. The initial
	 * capacity is capped so a large limit is not preallocated.
	 */
	private static byte[] readBounded(InputStream input, int limit) throws IOException, SQLException {
		ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(limit, 8192));
		byte[] buffer = new byte[8192];
		int total = 0;
		int count;
		while ((count = input.read(buffer)) >= 0) {
			total += count;
			if (total > limit) {
				throw new SQLException("Couchbase response exceeds maxResponseBytes (" + limit + ")", "54000");
			}
			output.write(buffer, 0, count);
		}
		return output.toByteArray();
	}

	CouchbaseConfig config() {
		return config;
	}

	/**
	 * Runs a trivial SELECT with the connect timeout as the whole request timeout and discards the
	 * result; any failure propagates as the SQLException from receive.
	 */
	void verifyConnectivity() throws SQLException {
		JsonObject request = new JsonObject();
		request.addProperty("statement", "SELECT 1 AS dbeaver_connection_test");
		receive(send(request, config.connectTimeout));
	}

	void checkOpen() throws SQLException {
		if (closed) {
			throw new SQLException("Connection is closed", "08003");
		}
	}

	/**
	 * Only type and concurrency are validated; a null SQL marks a plain statement, while
	 * prepareStatement passes its SQL text along.
	 */
	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		validateResultSet(resultSetType, resultSetConcurrency);
		checkOpen();
		return new CouchbaseStatement(this, null);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		validateResultSet(resultSetType, resultSetConcurrency);
		checkOpen();
		return new CouchbaseStatement(this, sql);
	}

	private static void validateResultSet(int type, int concurrency) throws SQLException {
		if (type != ResultSet.TYPE_FORWARD_ONLY || concurrency != ResultSet.CONCUR_READ_ONLY) {
			throw new SQLFeatureNotSupportedException("Only forward-only, read-only result sets are supported");
		}
	}

	@Override
	public CouchbaseDatabaseMetaData getMetaData() throws SQLException {
		checkOpen();
		return new CouchbaseDatabaseMetaData(this, url);
	}

	/**
	 * Bucket and scope act as catalog and schema; either may be null.
	 */
	@Override
	public String getCatalog() {
		return config.bucket;
	}

	@Override
	public String getSchema() {
		return config.scope;
	}

	/**
	 * Answers from the closed flag alone, without a network round trip.
	 */
	@Override
	public boolean isValid(int timeout) {
		return !closed;
	}

	/**
	 * Only marks the connection closed; later sends and new statements then fail with 08003.
	 */
	@Override
	public void close() {
		closed = true;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}
}
