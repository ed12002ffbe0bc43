/*
 * Collects shared driver constants: property keys, the endpoint path suffix, ping and idle
 * timings, the protocol version header and value, and the connection URL pattern.
 */
package com.renritor.jdbc.upd.protocol;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Pattern;

public class UPDConstants {
    public static final String DRIVER_INFO = "UPD";
    public static final String DRIVER_PROPERTY_USER = "user";
    public static final String DRIVER_PROPERTY_PASSWORD = "password";
    public static final String DRIVER_PROPERTY_TOKEN = "token";

    public static final String ENDPOINT_SUFFIX = "ws/upd";
    /**
     * The ping interval is 30 seconds and the idle timeout 5 minutes; PING_MESSAGE is the UTF-8
     * bytes of the text PING.
     */
    public static final Duration PING_INTERVAL = Duration.ofSeconds(30);
    public static final Duration IDLE_TIMEOUT = Duration.ofMinutes(5);
    public static final byte[] PING_MESSAGE = "PING".getBytes(StandardCharsets.UTF_8);
    public static final String PROTOCOL_VERSION_HEADER = "X-UPD-Protocol-Version";
    public static final String PROTOCOL_VERSION = "1.0";

    /**
     * Groups: 1 host, 2 port (optional), 3 project id, 4 data source with optional ?name=value&... part.
     */
    public static final Pattern CONNECTION_URL_PATTERN = Pattern.compile("jdbc:dbeaver:upd://([^:/?#]+)(?::(\\d+))?/([^/?#]+)/(.+)");
    /**
     * Mirrors CONNECTION_URL_PATTERN; when no port is written, group 2 is null and group 4 keeps
     * any query part.
     */
    public static final String CONNECTION_URL_EXAMPLE = "jdbc:dbeaver:upd://<host>[:<port>]/<projectId>/<dataSource>[?name=value&...]";

}
