/*
 * Copies the twenty-one size and count limits of a DatabaseMetaData into final fields in
 * createFrom, so they can be read, or carried elsewhere, after the metadata object is gone. The
 * constructor takes the values positionally in field order, and createFrom supplies them from the
 * matching getters. Each accessor only returns its field. Nothing is computed or checked, so
 * whatever value the driver reports, negative or odd, is kept as is.
 */
package com.renritor.jdbc.upd.protocol.meta;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Immutable snapshot of the size and count limits of one DatabaseMetaData; 0 means no limit or
 * unknown, as in JDBC. The accessors drop the get prefix.
 */
public class UPDLimitationsMeta {
    /**
     * Counted in hex characters of a binary literal, following the JDBC getter it comes from.
     */
    private final int maxBinaryLiteralLength;
    private final int maxCharLiteralLength;
    private final int maxColumnNameLength;
    private final int maxColumnsInGroupBy;
    private final int maxColumnsInIndex;
    private final int maxColumnsInOrderBy;
    private final int maxColumnsInSelect;
    private final int maxColumnsInTable;
    /**
     * Active connections the database allows at once, as reported at capture time; a later change
     * on the server is not seen here.
     */
    private final int maxConnections;
    private final int maxCursorNameLength;
    private final int maxIndexLength;
    private final int maxSchemaNameLength;
    private final int maxProcedureNameLength;
    private final int maxCatalogNameLength;
    /**
     * In bytes; doesMaxRowSizeIncludeBlobs tells whether large binary and character columns count
     * toward it, so read the two together.
     */
    private final int maxRowSize;
    private final boolean doesMaxRowSizeIncludeBlobs;
    private final int maxStatementLength;
    /**
     * Statements that may be open at one time on one connection, as reported by getMaxStatements.
     */
    private final int maxStatements;
    private final int maxTableNameLength;
    private final int maxTablesInSelect;
    private final int maxUserNameLength;

    /**
     * Twenty of the twenty-one parameters are int and all differ only by position, so swapping two
     * arguments still compiles and silently stores a limit under the wrong name; keep the order in
     * step with createFrom and the field list.
     */
    public UPDLimitationsMeta(
            int maxBinaryLiteralLength,
            int maxCharLiteralLength,
            int maxColumnNameLength,
            int maxColumnsInGroupBy,
            int maxColumnsInIndex,
            int maxColumnsInOrderBy,
            int maxColumnsInSelect,
            int maxColumnsInTable,
            int maxConnections,
            int maxCursorNameLength,
            int maxIndexLength,
            int maxSchemaNameLength,
            int maxProcedureNameLength,
            int maxCatalogNameLength,
            int maxRowSize,
            boolean doesMaxRowSizeIncludeBlobs,
            int maxStatementLength,
            int maxStatements,
            int maxTableNameLength,
            int maxTablesInSelect,
            int maxUserNameLength
    ) {
        // Only assignments, with no range check, so the object holds exactly what the caller
        // passed.
        this.maxBinaryLiteralLength = maxBinaryLiteralLength;
        this.maxCharLiteralLength = maxCharLiteralLength;
        this.maxColumnNameLength = maxColumnNameLength;
        this.maxColumnsInGroupBy = maxColumnsInGroupBy;
        this.maxColumnsInIndex = maxColumnsInIndex;
        this.maxColumnsInOrderBy = maxColumnsInOrderBy;
        this.maxColumnsInSelect = maxColumnsInSelect;
        this.maxColumnsInTable = maxColumnsInTable;
        this.maxConnections = maxConnections;
        this.maxCursorNameLength = maxCursorNameLength;
        this.maxIndexLength = maxIndexLength;
        this.maxSchemaNameLength = maxSchemaNameLength;
        this.maxProcedureNameLength = maxProcedureNameLength;
        this.maxCatalogNameLength = maxCatalogNameLength;
        this.maxRowSize = maxRowSize;
        this.doesMaxRowSizeIncludeBlobs = doesMaxRowSizeIncludeBlobs;
        this.maxStatementLength = maxStatementLength;
        this.maxStatements = maxStatements;
        this.maxTableNameLength = maxTableNameLength;
        this.maxTablesInSelect = maxTablesInSelect;
        this.maxUserNameLength = maxUserNameLength;
    }

    /**
     * Calls each getter once, in parameter order, on the given metadata; if any throws
     * SQLException, construction stops and the exception propagates, so no partly filled snapshot
     * is returned. For example, a driver answering 0 from getMaxRowSize and true from
     * doesMaxRowSizeIncludeBlobs yields maxRowSize() == 0 with the flag still true.
     */
    public static UPDLimitationsMeta createFrom(DatabaseMetaData metaData) throws SQLException {
        return new UPDLimitationsMeta(
                metaData.getMaxBinaryLiteralLength(),
                metaData.getMaxCharLiteralLength(),
                metaData.getMaxColumnNameLength(),
                metaData.getMaxColumnsInGroupBy(),
                metaData.getMaxColumnsInIndex(),
                metaData.getMaxColumnsInOrderBy(),
                metaData.getMaxColumnsInSelect(),
                metaData.getMaxColumnsInTable(),
                metaData.getMaxConnections(),
                metaData.getMaxCursorNameLength(),
                metaData.getMaxIndexLength(),
                metaData.getMaxSchemaNameLength(),
                metaData.getMaxProcedureNameLength(),
                metaData.getMaxCatalogNameLength(),
                metaData.getMaxRowSize(),
                metaData.doesMaxRowSizeIncludeBlobs(),
                metaData.getMaxStatementLength(),
                metaData.getMaxStatements(),
                metaData.getMaxTableNameLength(),
                metaData.getMaxTablesInSelect(),
                metaData.getMaxUserNameLength()
        );
    }

    /**
     * The accessors are plain reads of final fields; with no setters, a snapshot never changes
     * after construction.
     */
    public int maxBinaryLiteralLength() {
        return this.maxBinaryLiteralLength;
    }

    public int maxCharLiteralLength() {
        return this.maxCharLiteralLength;
    }

    public int maxColumnNameLength() {
        return this.maxColumnNameLength;
    }

    public int maxColumnsInGroupBy() {
        return this.maxColumnsInGroupBy;
    }

    public int maxColumnsInIndex() {
        return this.maxColumnsInIndex;
    }

    public int maxColumnsInOrderBy() {
        return this.maxColumnsInOrderBy;
    }

    public int maxColumnsInSelect() {
        return this.maxColumnsInSelect;
    }

    public int maxColumnsInTable() {
        return this.maxColumnsInTable;
    }

    public int maxConnections() {
        return this.maxConnections;
    }

    public int maxCursorNameLength() {
        return this.maxCursorNameLength;
    }

    public int maxIndexLength() {
        return this.maxIndexLength;
    }

    public int maxSchemaNameLength() {
        return this.maxSchemaNameLength;
    }

    public int maxProcedureNameLength() {
        return this.maxProcedureNameLength;
    }

    public int maxCatalogNameLength() {
        return this.maxCatalogNameLength;
    }

    public int maxRowSize() {
        return this.maxRowSize;
    }

    public boolean doesMaxRowSizeIncludeBlobs() {
        return this.doesMaxRowSizeIncludeBlobs;
    }

    public int maxStatementLength() {
        return this.maxStatementLength;
    }

    public int maxStatements() {
        return this.maxStatements;
    }

    public int maxTableNameLength() {
        return this.maxTableNameLength;
    }

    public int maxTablesInSelect() {
        return this.maxTablesInSelect;
    }

    public int maxUserNameLength() {
        return this.maxUserNameLength;
    }
}
