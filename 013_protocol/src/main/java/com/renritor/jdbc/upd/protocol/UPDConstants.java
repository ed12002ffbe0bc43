package com.renritor.jdbc.upd.protocol;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Shared protocol names and values. The 30-second ping interval fits ten times into the 5-minute
 * idle timeout.
 */
public class UPDConstants {
    public static final String DRIVER_INFO = "UPD";
    public static final String DRIVER_PROPERTY_USER = "user";
    public static final String DRIVER_PROPERTY_PASSWORD = "password";
    public static final String DRIVER_PROPERTY_TOKEN = "token";

    public static final String ENDPOINT_SUFFIX = "ws/upd";
    public static final Duration PING_INTERVAL = Duration.ofSeconds(30);
    public static final Duration IDLE_TIMEOUT = Duration.ofMinutes(5);
    public static final byte[] PING_MESSAGE = "PING".getBytes(StandardCharsets.UTF_8);
    public static final String PROTOCOL_VERSION_HEADER = "X-UPD-Protocol-Version";
    public static final String PROTOCOL_VERSION = "1.0";

}
