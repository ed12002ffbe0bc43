/*
 * Gathers a complete database metadata snapshot by passing one DatabaseMetaData to the createFrom
 * factories of four grouped holders and UPD3Meta, then adding the driver's version numbers. The
 * accessors return the held part objects themselves, so callers get the same instances each time.
 */
package com.renritor.jdbc.upd.protocol.meta;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class UPDDatabaseMetaData {
    private final UPDMinorInformationMeta minorInformation;
    private final UPDFeaturesMeta features;
    private final UPDLimitationsMeta limitations;
    private final UPDTransactionsMeta transactions;
    private final UPD3Meta jdbc3;
    /**
     * Versions of the driver, separate from the database and JDBC spec versions held in jdbc3.
     */
    private final int driverMajorVersion;
    private final int driverMinorVersion;

    /**
     * Nothing is checked for null, so an instance built directly may return null from any part
     * accessor.
     */
    public UPDDatabaseMetaData(
            UPDMinorInformationMeta minorInformation,
            UPDFeaturesMeta features,
            UPDLimitationsMeta limitations,
            UPDTransactionsMeta transactions,
            UPD3Meta jdbc3,
            int driverMajorVersion,
            int driverMinorVersion
    ) {
        this.minorInformation = minorInformation;
        this.features = features;
        this.limitations = limitations;
        this.transactions = transactions;
        this.jdbc3 = jdbc3;
        this.driverMajorVersion = driverMajorVersion;
        this.driverMinorVersion = driverMinorVersion;
    }

    /**
     * The part factories run in argument order against the same source. An SQLException from any
     * of them aborts the whole build, and the source must stay usable until this method returns.
     */
    public static UPDDatabaseMetaData createFrom(DatabaseMetaData metaData) throws SQLException {
        return new UPDDatabaseMetaData(
                UPDMinorInformationMeta.createFrom(metaData),
                UPDFeaturesMeta.createFrom(metaData),
                UPDLimitationsMeta.createFrom(metaData),
                UPDTransactionsMeta.createFrom(metaData),
                UPD3Meta.createFrom(metaData),
                metaData.getDriverMajorVersion(),
                metaData.getDriverMinorVersion()
        );
    }

    public int driverMajorVersion() {
        return this.driverMajorVersion;
    }

    public int driverMinorVersion() {
        return this.driverMinorVersion;
    }

    public UPDMinorInformationMeta minorInformation() {
        return this.minorInformation;
    }

    public UPDFeaturesMeta features() {
        return this.features;
    }

    public UPDLimitationsMeta limitations() {
        return this.limitations;
    }

    public UPDTransactionsMeta transactions() {
        return this.transactions;
    }

    public UPD3Meta jdbc3() {
        return this.jdbc3;
    }
}
