/*
 * Holds a struct's SQL type name and attributes in memory so UPDStructAdapter can write them as
 * JSON; from copies both out of any driver Struct.
 */
package com.renritor.jdbc.upd.protocol;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Struct;
import java.util.Arrays;
import java.util.Map;

public class UPDStruct implements Struct {
    private final String sqlTypeName;
    private final Object[] attributes;

    public UPDStruct(String sqlTypeName, Object[] attributes) {
        this.sqlTypeName = sqlTypeName;
        this.attributes = attributes;
    }

    public static UPDStruct from(Struct struct) throws SQLException {
        return new UPDStruct(struct.getSQLTypeName(), UPDArray.unwrapElements(struct.getAttributes()));
    }

    @Override
    public String getSQLTypeName() throws SQLException {
        return sqlTypeName;
    }

    @Override
    public Object[] getAttributes() throws SQLException {
        // Returns a shallow copy, so a caller that replaces elements does not change this struct's
        // own array.
        return Arrays.copyOf(attributes, attributes.length);
    }

    @Override
    public Object[] getAttributes(Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("Not supported");
    }
}
