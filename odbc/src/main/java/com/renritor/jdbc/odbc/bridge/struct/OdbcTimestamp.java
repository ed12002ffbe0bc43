package com.renritor.jdbc.odbc.bridge.struct;

import com.sun.jna.Structure;

/**
 * SQL_TIMESTAMP_STRUCT: the date and time parts embedded by value, then the fraction of a second
 * in nanoseconds.
 */
@Structure.FieldOrder({"date", "time", "fraction"})
public class OdbcTimestamp extends Structure {

    public OdbcDate date;
    public OdbcTime time;
    public int fraction;

    public static class ByReference extends OdbcTimestamp implements Structure.ByReference {
    }
}
