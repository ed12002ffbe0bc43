/*
 * Maps the native time struct for JNA as three shorts laid out in FieldOrder order; ByReference
 * passes it as a pointer.
 */
package com.renritor.jdbc.odbc.bridge.struct;

import com.sun.jna.Structure;

/**
 * SQL_TIME_STRUCT: hour, minute and second.
 */
@Structure.FieldOrder({"hour", "minute", "second"})
public class OdbcTime extends Structure {

    public short hour;
    public short minute;
    public short second;

    public static class ByReference extends OdbcTime implements Structure.ByReference {
    }
}
