/*
 * Wraps a parameter value with the SQL type it was bound with and a scale or length, which the
 * two-argument constructor sets to 0; UPDStatementParameter.of reads the type and value and
 * changes the type only for UUIDs.
 */
package com.renritor.jdbc.upd.protocol;

public class UPDValueObject implements UPDValue {
    private final int sqlType;
    private final Object value;

    private final int scaleOrLength;

    public UPDValueObject(int sqlType, Object value) {
        this.sqlType = sqlType;
        this.value = value;
        this.scaleOrLength = 0;
    }

    public UPDValueObject(int sqlType, Object value, int scaleOrLength) {
        this.sqlType = sqlType;
        this.value = value;
        this.scaleOrLength = scaleOrLength;
    }

    public int getSqlType() {
        return sqlType;
    }

    public int getScaleOrLength() {
        return scaleOrLength;
    }

    public Object getValue() {
        return value;
    }
}
