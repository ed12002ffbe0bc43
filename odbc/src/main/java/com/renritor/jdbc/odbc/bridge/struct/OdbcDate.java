/*
 * Maps the native date struct for JNA as three shorts laid out in FieldOrder order; ByReference
 * passes it as a pointer.
 */
package com.renritor.jdbc.odbc.bridge.struct;

import com.sun.jna.Structure;

/**
 * SQL_DATE_STRUCT: year, month (1-12) and day.
 */
@Structure.FieldOrder({"year", "month", "day"})
public class OdbcDate extends Structure {

    public short year;
    public short month;
    public short day;

    public static class ByReference extends OdbcDate implements Structure.ByReference {
    }
}
