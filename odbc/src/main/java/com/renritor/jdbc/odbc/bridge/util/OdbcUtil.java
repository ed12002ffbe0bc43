package com.renritor.jdbc.odbc.bridge.util;

import com.renritor.jdbc.odbc.OdbcFeatureNotSupportedException;

import java.sql.SQLFeatureNotSupportedException;

/**
 * Utility class for ODBC driver.
 */
public class OdbcUtil {

    /**
     * Feature not supported state.
     */
    public static final String STATE_FEATURE_NOT_SUPPORTED = "IM001";
    /**
     * Feature not implemented state.
     */
    public static final String STATE_FEATURE_NOT_IMPLEMENTED = "HYC00";

    /**
     * Read once at class load. Only the value "true", ignoring case, enables tracing, and setting
     * the property later has no effect.
     */
    private static final boolean TRACING_ENABLED = Boolean.getBoolean("dbeaver.odbc.tracing.enabled");

    /**
     * Creates an exception to use in methods that are not or cannot be implemented.
     */
    public static SQLFeatureNotSupportedException notImplemented() {
        // Index 2 skips getStackTrace and notImplemented, so it names the method that asked for
        // the exception.
        return new OdbcFeatureNotSupportedException(
            "Method " + Thread.currentThread().getStackTrace()[2] + " not implemented");
    }

    /**
     * Creates an exception to use in methods that have no corresponding API in the standard.
     *
     */
    public static SQLFeatureNotSupportedException notSupported() {
        // Delegates so both overloads sit at the same stack depth for the frame lookup.
        return notSupportedInternal("no corresponding ODBC API");
    }

    /**
     * Creates an exception to use in methods that have no corresponding API in the standard.
     *
     * @param reason the reason for lack of support
     */
    public static SQLFeatureNotSupportedException notSupported(String reason) {
        return notSupportedInternal(reason);
    }

    private static SQLFeatureNotSupportedException notSupportedInternal(String reason) {
        return new OdbcFeatureNotSupportedException(
            "Method " + Thread.currentThread().getStackTrace()[3] + " not implemented: " + reason);
    }

    /**
     * Returns an option whether method tracing is enabled.
     * It's checked by the proxy invocation handler on each library call.
     *
     * @return true if tracing is enabled
     */
    public static boolean isTracingEnabled() {
        return TRACING_ENABLED;
    }
}
