/*
 * Takes an immutable snapshot of twelve JDBC-level capability flags and version numbers read from
 * a java.sql.DatabaseMetaData. Every field is a final primitive, so the values stay fixed once
 * built and do not depend on the source metadata object or its connection. Callers normally build
 * it with createFrom and then read values through the same-named accessors.
 */
package com.renritor.jdbc.upd.protocol.meta;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class UPD3Meta {
    private final boolean supportsSavepoints;
    private final boolean supportsNamedParameters;
    private final boolean supportsMultipleOpenResults;
    private final boolean supportsGetGeneratedKeys;
    /**
     * Raw int from getResultSetHoldability, to be compared with ResultSet.HOLD_CURSORS_OVER_COMMIT
     * or ResultSet.CLOSE_CURSORS_AT_COMMIT rather than read as a count.
     */
    private final int resultSetHoldability;
    private final int databaseMajorVersion;
    private final int databaseMinorVersion;
    private final int jdbcMajorVersion;
    private final int jdbcMinorVersion;
    /**
     * Raw int from getSQLStateType, to be matched against DatabaseMetaData.sqlStateXOpen or
     * DatabaseMetaData.sqlStateSQL when reading SQLState codes.
     */
    private final int sqlStateType;
    private final boolean locatorsUpdateCopy;
    private final boolean supportsStatementPooling;

    /**
     * Stores each argument as given, with no checks. Many neighbouring parameters share a type, so
     * swapping two booleans or two version ints still compiles and silently mislabels the
     * snapshot.
     */
    public UPD3Meta(
            boolean supportsSavepoints,
            boolean supportsNamedParameters,
            boolean supportsMultipleOpenResults,
            boolean supportsGetGeneratedKeys,
            int resultSetHoldability,
            int databaseMajorVersion,
            int databaseMinorVersion,
            int jdbcMajorVersion,
            int jdbcMinorVersion,
            int sqlStateType,
            boolean locatorsUpdateCopy,
            boolean supportsStatementPooling
    ) {
        this.supportsSavepoints = supportsSavepoints;
        this.supportsNamedParameters = supportsNamedParameters;
        this.supportsMultipleOpenResults = supportsMultipleOpenResults;
        this.supportsGetGeneratedKeys = supportsGetGeneratedKeys;
        this.resultSetHoldability = resultSetHoldability;
        this.databaseMajorVersion = databaseMajorVersion;
        this.databaseMinorVersion = databaseMinorVersion;
        this.jdbcMajorVersion = jdbcMajorVersion;
        this.jdbcMinorVersion = jdbcMinorVersion;
        this.sqlStateType = sqlStateType;
        this.locatorsUpdateCopy = locatorsUpdateCopy;
        this.supportsStatementPooling = supportsStatementPooling;
    }

    /**
     * Calls each getter exactly once, left to right in parameter order. The first SQLException
     * thrown ends the call with no object built. A null metaData fails with a NullPointerException
     * at the first getter.
     */
    public static UPD3Meta createFrom(DatabaseMetaData metaData) throws SQLException {
        return new UPD3Meta(
                metaData.supportsSavepoints(),
                metaData.supportsNamedParameters(),
                metaData.supportsMultipleOpenResults(),
                metaData.supportsGetGeneratedKeys(),
                metaData.getResultSetHoldability(),
                metaData.getDatabaseMajorVersion(),
                metaData.getDatabaseMinorVersion(),
                metaData.getJDBCMajorVersion(),
                metaData.getJDBCMinorVersion(),
                metaData.getSQLStateType(),
                metaData.locatorsUpdateCopy(),
                metaData.supportsStatementPooling()
        );
    }

    public boolean supportsSavepoints() {
        return this.supportsSavepoints;
    }

    public boolean supportsNamedParameters() {
        return this.supportsNamedParameters;
    }

    public boolean supportsMultipleOpenResults() {
        return this.supportsMultipleOpenResults;
    }

    public boolean supportsGetGeneratedKeys() {
        return this.supportsGetGeneratedKeys;
    }

    public int resultSetHoldability() {
        return this.resultSetHoldability;
    }

    public int databaseMajorVersion() {
        return this.databaseMajorVersion;
    }

    public int databaseMinorVersion() {
        return this.databaseMinorVersion;
    }

    public int jdbcMajorVersion() {
        return this.jdbcMajorVersion;
    }

    public int jdbcMinorVersion() {
        return this.jdbcMinorVersion;
    }

    public int sqlStateType() {
        return this.sqlStateType;
    }

    /**
     * True means the driver's JDBC contract has LOB updates apply to a copy rather than directly
     * to the value in the database.
     */
    public boolean locatorsUpdateCopy() {
        return this.locatorsUpdateCopy;
    }

    public boolean supportsStatementPooling() {
        return this.supportsStatementPooling;
    }
}
