/*
 * Static helpers over the ODBC environment: listing data sources and installed drivers, and
 * matching catalog names against patterns. Both listing methods get the driver's environment
 * handle, opening it if needed, and allocate two native wide-character buffers of 1024 characters.
 * They then call the ODBC enumeration function with a first-fetch direction and afterwards
 * SQL_FETCH_NEXT until SQL_NO_DATA, turning each entry into an info object. Try-with-resources
 * frees the buffers whether the loop ends normally or a status check throws. matchesName compares
 * exactly, while matchesPattern turns an SQL LIKE pattern into a Java regular expression.
 */
package com.renritor.jdbc.odbc;

import com.renritor.jdbc.odbc.bridge.OdbcHandle;
import com.renritor.jdbc.odbc.bridge.OdbcLibrary;
import com.renritor.jdbc.odbc.bridge.util.JnaUtil;
import com.renritor.jdbc.odbc.bridge.util.OdbcStatus;
import com.sun.jna.Memory;
import com.sun.jna.ptr.ShortByReference;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class JdbcOdbcUtils
{
    private JdbcOdbcUtils()
    {
    }

    /**
     * Chooses which data sources listDataSources asks for: system, user, or both via
     * SQL_FETCH_FIRST.
     */
    public enum DataSourceType
    {
        SYSTEM,
        USER,
        ALL,
    }

    /**
     * Immutable pair of a data source name and its description.
     */
    public static class DataSourceInfo
    {
        private final String name;
        private final String description;

        public DataSourceInfo(String name, String description)
        {
            this.name = name;
            this.description = description;
        }

        public String getName()
        {
            return name;
        }

        public String getDescription()
        {
            return description;
        }
    }

    public static DataSourceInfo[] listDataSources(DataSourceType type) throws SQLException
    {
        // Sized in characters times the platform's wide-character size, so it holds 1024 wide
        // characters on any platform.
        try (Memory name = new Memory(1024L * JnaUtil.wcharSize())) {
            try (Memory description = new Memory(1024L * JnaUtil.wcharSize())) {
                ShortByReference nameLen = new ShortByReference();
                ShortByReference descriptionLen = new ShortByReference();
                OdbcHandle.Environment handle = JdbcOdbcBridgeDriver.getDriverState()
                        .getHandleAndOpenIfRequired();
                short direction;
                // The direction chosen here applies only to the first call. Later calls switch to
                // SQL_FETCH_NEXT to move to the next entry.
                switch (type) {
                case SYSTEM:
                    direction = OdbcLibrary.SQL_FETCH_FIRST_SYSTEM;
                    break;
                case USER:
                    direction = OdbcLibrary.SQL_FETCH_FIRST_USER;
                    break;
                case ALL:
                    direction = OdbcLibrary.SQL_FETCH_FIRST;
                    break;
                default:
                    // Raised only if the enum gains a constant not handled above.
                    throw new IncompatibleClassChangeError();
                }
                DataSourceInfo[] infos;
                List<DataSourceInfo> result = new ArrayList<>();
                while (true) {
                    // 1023 is passed as each buffer length, and the lengths actually returned are
                    // written into nameLen and descriptionLen.
                    OdbcStatus status = OdbcLibrary.INSTANCE.SQLDataSourcesW(
                            handle,
                            direction,
                            name, (short) 1023, nameLen,
                            description, (short) 1023, descriptionLen
                    );
                    // SQL_NO_DATA ends the list. If no entries were found, an empty array is
                    // returned.
                    if (status.code() == OdbcStatus.SQL_NO_DATA) {
                        infos = result.toArray(DataSourceInfo[]::new);
                        break;
                    }
                    // An error status throws here and ends the listing; the try blocks still free
                    // both buffers.
                    status.check(handle);
                    // The returned length, not a terminator scan, decides how much of the buffer
                    // becomes the string.
                    String nameStr = JnaUtil.getFixedWideString(name, 0L, nameLen.getValue());
                    String descriptionStr = JnaUtil.getFixedWideString(
                            description,
                            0L,
                            descriptionLen.getValue()
                    );
                    result.add(new DataSourceInfo(nameStr, descriptionStr));
                    // continue with the next entry
                    direction = OdbcLibrary.SQL_FETCH_NEXT;
                }
                return infos;
            }
        }
    }

    /**
     * A driver description with its attribute map, which listDrivers makes unmodifiable.
     */
    public static class DriverInfo
    {
        private final String description;
        private final Map<String, String> attributes;

        public DriverInfo(String description, Map<String, String> attributes)
        {
            this.description = description;
            this.attributes = attributes;
        }

        public String getDescription()
        {
            return description;
        }

        public Map<String, String> getAttributes()
        {
            return attributes;
        }
    }

    public static DriverInfo[] listDrivers() throws SQLException
    {
        try (Memory description = new Memory(1024L * JnaUtil.wcharSize())) {
            try (Memory attributes = new Memory(1024L * JnaUtil.wcharSize())) {
                ShortByReference descriptionLen = new ShortByReference();
                ShortByReference attributesLen = new ShortByReference();
                OdbcHandle.Environment handle = JdbcOdbcBridgeDriver.getDriverState()
                        .getHandleAndOpenIfRequired();
                // Drivers form a single list, so the first call always uses SQL_FETCH_FIRST.
                short direction = OdbcLibrary.SQL_FETCH_FIRST;
                DriverInfo[] infos;
                List<DriverInfo> result = new ArrayList<>();
                while (true) {
                    OdbcStatus status = OdbcLibrary.INSTANCE.SQLDriversW(
                            handle,
                            direction,
                            description, (short) 1023, descriptionLen,
                            attributes, (short) 1023, attributesLen
                    );
                    if (status.code() == OdbcStatus.SQL_NO_DATA) {
                        infos = result.toArray(DriverInfo[]::new);
                        break;
                    }
                    status.check(handle);
                    String descriptionStr = JnaUtil.getFixedWideString(
                            description,
                            0L,
                            descriptionLen.getValue()
                    );
                    String attributesStr = JnaUtil.getFixedWideString(
                            attributes,
                            0L,
                            attributesLen.getValue()
                    );
                    // attributes come as NUL-separated key=value pairs
                    Map<String, String> attrs = new HashMap<>();
                    // Empty pieces, such as the one after a trailing NUL, are skipped; for example
                    // "A=1\0B\0C=x=y" gives A to 1, B to null, and C to null because it splits
                    // into three parts.
                    for (String attr : attributesStr.split("\0")) {
                        if (!attr.isEmpty()) {
                            String[] parts = attr.split("=");
                            if (parts.length == 2) {
                                attrs.put(parts[0], parts[1]);
                            } else {
                                attrs.put(parts[0], null);
                            }
                        }
                    }
                    result.add(new DriverInfo(descriptionStr, Collections.unmodifiableMap(attrs)));
                    // continue with the next entry
                    direction = OdbcLibrary.SQL_FETCH_NEXT;
                }
                return infos;
            }
        }
    }

    /**
     * A null pattern matches anything, an empty pattern matches only null or empty, and otherwise
     * the match is exact and case-sensitive.
     */
    public static boolean matchesName(String pattern, String test)
    {
        if (pattern == null) {
            return true;
        } else if (pattern.isEmpty()) {
            return test == null || test.isEmpty();
        } else {
            return pattern.equals(test);
        }
    }

    /**
     * A null pattern matches anything and a null test never matches; String.matches requires the
     * whole string to fit.
     */
    public static boolean matchesPattern(String pattern, String test)
    {
        if (pattern == null) {
            return true;
        } else {
            return test != null && test.matches(likeToRegex(pattern));
        }
    }

    /**
     * Quotes the whole pattern, then breaks the quoted span at each % and _ to insert .* and . and
     * drops empty quote pairs; for example "AB%" becomes \QAB%\E, then \QAB\E.*\Q\E, then
     * \QAB\E.*.
     */
    private static String likeToRegex(String like)
    {
        return Pattern.quote(like)
                .replace("%", "\\E.*\\Q")
                .replace("_", "\\E.\\Q")
                .replace("\\Q\\E", "");
    }
}
