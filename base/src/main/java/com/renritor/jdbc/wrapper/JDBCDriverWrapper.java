package com.renritor.jdbc.wrapper;

import java.sql.SQLException;

/**
 * A version-specific wrapper over classes of a JDBC driver library that lives in the driver's own
 * class loader. Implementations are created by {@link JDBCWrapperLoader}, which calls
 * {@link #checkCompatibility()} before handing them out.
 */
public interface JDBCDriverWrapper {

    /**
     * Checks that the library found through the driver class loader supports this wrapper.
     *
     * @throws SQLException if it does not
     */
    void checkCompatibility() throws SQLException;

    /**
     * Compares dotted version numbers part by part: missing parts count as 0, and whatever follows
     * the leading digits of a part ("0-SNAPSHOT") is ignored.
     *
     * @param feature what the wrapper needs the version for, named in the error
     * @param actual  version reported by the library; null is refused
     * @param minimum lowest version accepted
     * @param maximum first version no longer accepted, or null for no upper bound
     * @throws SQLException if the version is missing or outside the range
     */
    static void checkVersion(String feature, String actual, String minimum, String maximum) throws SQLException {
        if (actual == null || actual.isBlank()) {
            throw new SQLException(feature + " requires version " + minimum + " or later, but the driver reports no version");
        }
        if (compareVersions(actual, minimum) < 0) {
            throw new SQLException(feature + " requires version " + minimum + " or later, found " + actual);
        }
        if (maximum != null && compareVersions(actual, maximum) >= 0) {
            throw new SQLException(feature + " requires a version before " + maximum + ", found " + actual);
        }
    }

    private static int compareVersions(String left, String right) {
        String[] leftParts = left.trim().split("\\.");
        String[] rightParts = right.trim().split("\\.");
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
            int result = Long.compare(
                    versionPart(i < leftParts.length ? leftParts[i] : ""),
                    versionPart(i < rightParts.length ? rightParts[i] : ""));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static long versionPart(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
