package com.renritor.jdbc.base;

import java.sql.ResultSetMetaData;
import java.sql.SQLType;
import java.util.function.Function;

/**
 * One column of an in-memory result set: its names, type and the reader that takes its value from a row.
 */
public record ColumnInfo<R>(
    String catalogName,
    String schemaName,
    String tableName,
    String columnName,
    String columnLabel,
    int type,
    String typeName,
    int precision,
    Function<R, Object> valueReader,
    int nullable
) {

    public ColumnInfo(String schemaName, String tableName, String columnName, String columnLabel, SQLType type,
                      Function<R, Object> valueReader) {
        this(null, schemaName, tableName, columnName, columnLabel, type.getVendorTypeNumber(), type.getName(), 0,
            valueReader, ResultSetMetaData.columnNullable);
    }

    public ColumnInfo(String columnName, SQLType type, Function<R, Object> valueReader) {
        this(null, null, columnName, columnName, type, valueReader);
    }
}
