/*
 * Builds an in-memory java.sql.Array from any driver Array. from() takes getArray(); when that
 * yields something other than an Object[], such as an int[], it reads the Array's result set and
 * keeps each element's string form. unwrapElement converts elements recursively: nested Arrays
 * become UPDArray, nested Object[] become converted copies, and Structs become UPDStruct.
 * getArray(), the slicing getArray and the type getters return stored data, while the map-taking
 * and result set methods throw SQLFeatureNotSupportedException.
 */
package com.renritor.jdbc.upd.protocol;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class UPDArray implements Array {
    private final String baseTypeName;
    private final int baseType;
    /**
     * Held as given and not copied, so getArray() hands out this same array.
     */
    private final Object[] values;

    public UPDArray(String baseTypeName, int baseType, Object[] values) {
        this.baseTypeName = baseTypeName;
        this.baseType = baseType;
        this.values = values;
    }

    public static UPDArray from(Array array) throws SQLException {
        Object values = array.getArray();
        // Object[] matches arrays with reference-typed elements; a primitive array such as int[]
        // fails this test and takes the result set route below.
        if (values instanceof Object[] objects) {
            return new UPDArray(array.getBaseTypeName(), array.getBaseType(), unwrapElements(objects));
        }

        List<String> result = new ArrayList<>();
        try (ResultSet resultSet = array.getResultSet()) {
            while (resultSet.next()) {
                // In the JDBC Array result set layout, column 1 is the element index and column 2
                // is the value.
                Object object = resultSet.getObject(2);
                result.add(object != null ? object.toString() : null);
            }
        }
        // Values built here are always Strings, even when the base type is numeric.
        return new UPDArray(array.getBaseTypeName(), array.getBaseType(), result.toArray(new String[0]));
    }

    static Object[] unwrapElements(Object[] values) throws SQLException {
        Object[] result = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = unwrapElement(values[i]);
        }
        return result;
    }

    /**
     * Null stays null, and Arrays, Object[] and Structs are converted recursively; for example
     * Object[]{Array{1,2}} becomes Object[]{UPDArray}.
     */
    static Object unwrapElement(Object value) throws SQLException {
        if (value == null) {
            return null;
        }
        if (value instanceof Array array) {
            return UPDArray.from(array);
        }
        if (value instanceof Object[] objects) {
            return unwrapElements(objects);
        }
        if (value instanceof Struct struct) {
            return UPDStruct.from(struct);
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof Character || value instanceof CharSequence || value instanceof byte[]) {
            return value;
        }
        return value.toString(); // Any other type is passed on as its string form
    }

    @Override
    public String getBaseTypeName() throws SQLException {
        return baseTypeName;
    }

    @Override
    public int getBaseType() throws SQLException {
        return baseType;
    }

    @Override
    public Object getArray() throws SQLException {
        return values;
    }

    @Override
    public Object getArray(Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("Not supported");
    }

    /**
     * index is 1-based and must name an existing element, so an empty array rejects every index;
     * count 0 yields an empty copy.
     */
    @Override
    public Object getArray(long index, int count) throws SQLException {
        if (index < 1 || index > values.length) {
            throw new SQLException("Index out of bounds: " + index);
        }
        if (count < 0) {
            throw new SQLException("Count cannot be negative: " + count);
        }
        // The bounds check above guarantees that index fits in an int.
        int fromIndex = (int) index - 1; // Convert to 0-based index
        // Summing as long avoids int overflow when count is near Integer.MAX_VALUE; e.g. 5 values,
        // index 2, count 10 gives from 1 and to min(11, 5) = 5, so elements 2 to 5.
        int toIndex = (int) Math.min((long) fromIndex + count, values.length);
        return Arrays.copyOfRange(values, fromIndex, toIndex);
    }

    @Override
    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("Not supported");
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        throw new SQLFeatureNotSupportedException("Not supported");
    }

    @Override
    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("Not supported");
    }

    @Override
    public ResultSet getResultSet(long index, int count) throws SQLException {
        throw new SQLFeatureNotSupportedException("Not supported");
    }

    @Override
    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("Not supported");
    }

    /**
     * Nothing is released, because the values live on the heap.
     */
    @Override
    public void free() throws SQLException {
        // No-op
    }
}
