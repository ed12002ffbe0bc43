/*
 * Copies the six transaction answers of a DatabaseMetaData into final fields in createFrom, so
 * they can be read later without the metadata object. The constructor takes them positionally, and
 * each accessor returns one field unchanged.
 */
package com.renritor.jdbc.upd.protocol.meta;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Immutable snapshot of the transaction answers of one DatabaseMetaData.
 */
public class UPDTransactionsMeta {
    /**
     * One of the Connection.TRANSACTION_* constants, as reported by the driver; stored as a plain
     * int and not checked against them.
     */
    private final int defaultTransactionIsolation;
    private final boolean supportsTransactions;
    /**
     * The two DDL/DML support flags and the two DDL behaviour flags are copied separately; nothing
     * checks that they agree with supportsTransactions.
     */
    private final boolean supportsDataDefinitionAndDataManipulationTransactions;
    private final boolean supportsDataManipulationTransactionsOnly;
    private final boolean dataDefinitionCausesTransactionCommit;
    private final boolean dataDefinitionIgnoredInTransactions;

    /**
     * Five adjacent booleans follow the int, so swapped arguments still compile; keep the order in
     * step with createFrom.
     */
    public UPDTransactionsMeta(
            int defaultTransactionIsolation,
            boolean supportsTransactions,
            boolean supportsDataDefinitionAndDataManipulationTransactions,
            boolean supportsDataManipulationTransactionsOnly,
            boolean dataDefinitionCausesTransactionCommit,
            boolean dataDefinitionIgnoredInTransactions
    ) {
        this.defaultTransactionIsolation = defaultTransactionIsolation;
        this.supportsTransactions = supportsTransactions;
        this.supportsDataDefinitionAndDataManipulationTransactions = supportsDataDefinitionAndDataManipulationTransactions;
        this.supportsDataManipulationTransactionsOnly = supportsDataManipulationTransactionsOnly;
        this.dataDefinitionCausesTransactionCommit = dataDefinitionCausesTransactionCommit;
        this.dataDefinitionIgnoredInTransactions = dataDefinitionIgnoredInTransactions;
    }

    /**
     * Reads each answer once, in parameter order; any SQLException propagates and no object is
     * built.
     */
    public static UPDTransactionsMeta createFrom(DatabaseMetaData metaData) throws SQLException {
        return new UPDTransactionsMeta(
                metaData.getDefaultTransactionIsolation(),
                metaData.supportsTransactions(),
                metaData.supportsDataDefinitionAndDataManipulationTransactions(),
                metaData.supportsDataManipulationTransactionsOnly(),
                metaData.dataDefinitionCausesTransactionCommit(),
                metaData.dataDefinitionIgnoredInTransactions()
        );
    }

    /**
     * Compare against Connection constants such as Connection.TRANSACTION_READ_COMMITTED rather
     * than raw numbers.
     */
    public int defaultTransactionIsolation() {
        return this.defaultTransactionIsolation;
    }

    public boolean supportsTransactions() {
        return this.supportsTransactions;
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions() {
        return this.supportsDataDefinitionAndDataManipulationTransactions;
    }

    public boolean supportsDataManipulationTransactionsOnly() {
        return this.supportsDataManipulationTransactionsOnly;
    }

    public boolean dataDefinitionCausesTransactionCommit() {
        return this.dataDefinitionCausesTransactionCommit;
    }

    public boolean dataDefinitionIgnoredInTransactions() {
        return this.dataDefinitionIgnoredInTransactions;
    }
}
