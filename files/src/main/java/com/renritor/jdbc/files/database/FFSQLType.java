/*
 * Lists the SQL types the drivers give to columns. Each constant carries its java.sql.Types code
 * and reports this package's vendor name through the SQLType interface.
 */
package com.renritor.jdbc.files.database;

import java.sql.SQLType;
import java.sql.Types;

/**
 * The column types the file drivers infer or declare.
 */
public enum FFSQLType implements SQLType {
    VARCHAR(Types.VARCHAR),
    NUMERIC(Types.NUMERIC),
    INTEGER(Types.INTEGER),
    BIGINT(Types.BIGINT),
    DOUBLE(Types.DOUBLE),
    BOOLEAN(Types.BOOLEAN),
    DATE(Types.DATE),
    TIMESTAMP(Types.TIMESTAMP),
    VARBINARY(Types.VARBINARY),
    NULL(Types.NULL);

    private final int vendorTypeNumber;

    FFSQLType(int vendorTypeNumber) {
        this.vendorTypeNumber = vendorTypeNumber;
    }

    @Override
    public String getName() {
        // Returns the constant's own name, so renaming a constant changes the type name that
        // clients see.
        return name();
    }

    @Override
    public String getVendor() {
        return "com.renritor.jdbc.files";
    }

    @Override
    public Integer getVendorTypeNumber() {
        return vendorTypeNumber;
    }
}
