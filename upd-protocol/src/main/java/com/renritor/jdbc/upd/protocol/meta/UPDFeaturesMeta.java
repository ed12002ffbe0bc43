/*
 * Keeps a fixed snapshot of a JDBC DatabaseMetaData object's SQL feature flags and naming terms,
 * so they can be read later without asking the driver again. The static factory createFrom asks
 * the driver once per property and hands each answer, by position, to the all-arguments
 * constructor. The constructor copies those answers into final fields. After that the object never
 * changes, and each accessor returns the value captured at build time. The factory's argument list
 * and the constructor's parameter list must stay in the same order, because position is the only
 * thing that ties a value to its field.
 */
package com.renritor.jdbc.upd.protocol.meta;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Holds fifty-six captured values: fifty-two booleans and four strings. Every field is final and
 * assigned exactly once in the constructor, so an instance can be passed around and read
 * repeatedly with the same answers.
 */
public class UPDFeaturesMeta {
    /**
     * Fields are declared in the same order as the constructor parameters and the calls in
     * createFrom. Keeping the three lists lined up makes a misplaced entry easy to spot when one
     * is added or removed.
     */
    private final boolean supportsAlterTableWithAddColumn;
    private final boolean supportsAlterTableWithDropColumn;
    private final boolean supportsColumnAliasing;
    /**
     * Unlike most flags here, this name has no "supports" prefix because it copies
     * DatabaseMetaData.nullPlusNonNullIsNull. It records whether concatenating NULL with a
     * non-null value yields NULL.
     */
    private final boolean nullPlusNonNullIsNull;
    private final boolean supportsConvert;
    private final boolean supportsTableCorrelationNames;
    private final boolean supportsDifferentTableCorrelationNames;
    private final boolean supportsExpressionsInOrderBy;
    private final boolean supportsOrderByUnrelated;
    private final boolean supportsGroupBy;
    private final boolean supportsGroupByUnrelated;
    private final boolean supportsGroupByBeyondSelect;
    private final boolean supportsLikeEscapeClause;
    private final boolean supportsMultipleResultSets;
    private final boolean supportsMultipleTransactions;
    private final boolean supportsNonNullableColumns;
    /**
     * The three grammar levels are stored as separate flags exactly as the driver reports them.
     * Nothing here derives one from another, so a true core flag does not force the minimum flag
     * to read true.
     */
    private final boolean supportsMinimumSQLGrammar;
    private final boolean supportsCoreSQLGrammar;
    private final boolean supportsExtendedSQLGrammar;
    /**
     * The ANSI-92 levels are kept independently in the same way, with no check that full support
     * implies intermediate or entry level.
     */
    private final boolean supportsANSI92EntryLevelSQL;
    private final boolean supportsANSI92IntermediateSQL;
    private final boolean supportsANSI92FullSQL;
    private final boolean supportsIntegrityEnhancementFacility;
    /**
     * The general, full and limited outer-join flags are each copied on their own. Callers wanting
     * a combined answer must test them together themselves.
     */
    private final boolean supportsOuterJoins;
    private final boolean supportsFullOuterJoins;
    private final boolean supportsLimitedOuterJoins;
    /**
     * The three vocabulary strings are the driver's preferred words for schema, procedure and
     * catalog. They are stored as returned, with no trimming or default.
     */
    private final String schemaTerm;
    private final String procedureTerm;
    private final String catalogTerm;
    /**
     * Whether the catalog name comes before the object name in a qualified name. Combined with
     * catalogSeparator it says how to build such a name: with true and "." the result reads
     * cat.tbl, with false the catalog goes after the object name.
     */
    private final boolean catalogAtStart;
    private final String catalogSeparator;
    /**
     * Five flags for where a schema qualifier may appear: data manipulation, procedure calls,
     * table, index and privilege definitions. The catalog group below mirrors them one for one.
     */
    private final boolean supportsSchemasInDataManipulation;
    private final boolean supportsSchemasInProcedureCalls;
    private final boolean supportsSchemasInTableDefinitions;
    private final boolean supportsSchemasInIndexDefinitions;
    private final boolean supportsSchemasInPrivilegeDefinitions;
    private final boolean supportsCatalogsInDataManipulation;
    private final boolean supportsCatalogsInProcedureCalls;
    private final boolean supportsCatalogsInTableDefinitions;
    private final boolean supportsCatalogsInIndexDefinitions;
    private final boolean supportsCatalogsInPrivilegeDefinitions;
    /**
     * Positioned delete and update and SELECT FOR UPDATE are the driver's cursor-based
     * modification capabilities, captured as plain booleans.
     */
    private final boolean supportsPositionedDelete;
    private final boolean supportsPositionedUpdate;
    private final boolean supportsSelectForUpdate;
    private final boolean supportsStoredProcedures;
    /**
     * The subquery flags are independent, so each context (comparison, EXISTS, IN, quantified,
     * correlated) must be checked separately.
     */
    private final boolean supportsSubqueriesInComparisons;
    private final boolean supportsSubqueriesInExists;
    private final boolean supportsSubqueriesInIns;
    private final boolean supportsSubqueriesInQuantifieds;
    private final boolean supportsCorrelatedSubqueries;
    private final boolean supportsUnion;
    private final boolean supportsUnionAll;
    /**
     * The last four flags say whether open cursors or statements stay usable after commit or
     * rollback. They complete the parameter list and must stay the final four arguments in
     * createFrom too.
     */
    private final boolean supportsOpenCursorsAcrossCommit;
    private final boolean supportsOpenCursorsAcrossRollback;
    private final boolean supportsOpenStatementsAcrossCommit;
    private final boolean supportsOpenStatementsAcrossRollback;

    /**
     * Takes every value by position and checks nothing. Since fifty-two of the parameters are
     * boolean, swapping two of them, such as supportsFullOuterJoins and supportsLimitedOuterJoins,
     * still compiles but silently stores each answer under the other's name. Any change here must
     * be made at the same position in createFrom.
     */
    public UPDFeaturesMeta(
        boolean supportsAlterTableWithAddColumn,
        boolean supportsAlterTableWithDropColumn,
        boolean supportsColumnAliasing,
        boolean nullPlusNonNullIsNull,
        boolean supportsConvert,
        boolean supportsTableCorrelationNames,
        boolean supportsDifferentTableCorrelationNames,
        boolean supportsExpressionsInOrderBy,
        boolean supportsOrderByUnrelated,
        boolean supportsGroupBy,
        boolean supportsGroupByUnrelated,
        boolean supportsGroupByBeyondSelect,
        boolean supportsLikeEscapeClause,
        boolean supportsMultipleResultSets,
        boolean supportsMultipleTransactions,
        boolean supportsNonNullableColumns,
        boolean supportsMinimumSQLGrammar,
        boolean supportsCoreSQLGrammar,
        boolean supportsExtendedSQLGrammar,
        boolean supportsANSI92EntryLevelSQL,
        boolean supportsANSI92IntermediateSQL,
        boolean supportsANSI92FullSQL,
        boolean supportsIntegrityEnhancementFacility,
        boolean supportsOuterJoins,
        boolean supportsFullOuterJoins,
        boolean supportsLimitedOuterJoins,
        String schemaTerm,
        String procedureTerm,
        String catalogTerm,
        boolean catalogAtStart,
        String catalogSeparator,
        boolean supportsSchemasInDataManipulation,
        boolean supportsSchemasInProcedureCalls,
        boolean supportsSchemasInTableDefinitions,
        boolean supportsSchemasInIndexDefinitions,
        boolean supportsSchemasInPrivilegeDefinitions,
        boolean supportsCatalogsInDataManipulation,
        boolean supportsCatalogsInProcedureCalls,
        boolean supportsCatalogsInTableDefinitions,
        boolean supportsCatalogsInIndexDefinitions,
        boolean supportsCatalogsInPrivilegeDefinitions,
        boolean supportsPositionedDelete,
        boolean supportsPositionedUpdate,
        boolean supportsSelectForUpdate,
        boolean supportsStoredProcedures,
        boolean supportsSubqueriesInComparisons,
        boolean supportsSubqueriesInExists,
        boolean supportsSubqueriesInIns,
        boolean supportsSubqueriesInQuantifieds,
        boolean supportsCorrelatedSubqueries,
        boolean supportsUnion,
        boolean supportsUnionAll,
        boolean supportsOpenCursorsAcrossCommit,
        boolean supportsOpenCursorsAcrossRollback,
        boolean supportsOpenStatementsAcrossCommit,
        boolean supportsOpenStatementsAcrossRollback) {
        // Plain field copies with no derivation, so each accessor returns exactly the argument
        // given at this position. Null strings are accepted as they are.
        this.supportsAlterTableWithAddColumn = supportsAlterTableWithAddColumn;
        this.supportsAlterTableWithDropColumn = supportsAlterTableWithDropColumn;
        this.supportsColumnAliasing = supportsColumnAliasing;
        this.nullPlusNonNullIsNull = nullPlusNonNullIsNull;
        this.supportsConvert = supportsConvert;
        this.supportsTableCorrelationNames = supportsTableCorrelationNames;
        this.supportsDifferentTableCorrelationNames = supportsDifferentTableCorrelationNames;
        this.supportsExpressionsInOrderBy = supportsExpressionsInOrderBy;
        this.supportsOrderByUnrelated = supportsOrderByUnrelated;
        this.supportsGroupBy = supportsGroupBy;
        this.supportsGroupByUnrelated = supportsGroupByUnrelated;
        this.supportsGroupByBeyondSelect = supportsGroupByBeyondSelect;
        this.supportsLikeEscapeClause = supportsLikeEscapeClause;
        this.supportsMultipleResultSets = supportsMultipleResultSets;
        this.supportsMultipleTransactions = supportsMultipleTransactions;
        this.supportsNonNullableColumns = supportsNonNullableColumns;
        this.supportsMinimumSQLGrammar = supportsMinimumSQLGrammar;
        this.supportsCoreSQLGrammar = supportsCoreSQLGrammar;
        this.supportsExtendedSQLGrammar = supportsExtendedSQLGrammar;

        // From here on the assignments cover the ANSI level, join, vocabulary and qualifier groups
        // in the same order as the parameter list.
        this.supportsANSI92EntryLevelSQL = supportsANSI92EntryLevelSQL;
        this.supportsANSI92IntermediateSQL = supportsANSI92IntermediateSQL;
        this.supportsANSI92FullSQL = supportsANSI92FullSQL;
        this.supportsIntegrityEnhancementFacility = supportsIntegrityEnhancementFacility;
        this.supportsOuterJoins = supportsOuterJoins;
        this.supportsFullOuterJoins = supportsFullOuterJoins;
        this.supportsLimitedOuterJoins = supportsLimitedOuterJoins;
        // The strings are kept by reference; because String is immutable, later reads cannot see a
        // changed value.
        this.schemaTerm = schemaTerm;
        this.procedureTerm = procedureTerm;
        this.catalogTerm = catalogTerm;
        // catalogAtStart is the one boolean inside the vocabulary group, placed between
        // catalogTerm and catalogSeparator just as in the parameter list.
        this.catalogAtStart = catalogAtStart;
        this.catalogSeparator = catalogSeparator;
        this.supportsSchemasInDataManipulation = supportsSchemasInDataManipulation;
        this.supportsSchemasInProcedureCalls = supportsSchemasInProcedureCalls;
        this.supportsSchemasInTableDefinitions = supportsSchemasInTableDefinitions;
        this.supportsSchemasInIndexDefinitions = supportsSchemasInIndexDefinitions;
        this.supportsSchemasInPrivilegeDefinitions = supportsSchemasInPrivilegeDefinitions;
        this.supportsCatalogsInDataManipulation = supportsCatalogsInDataManipulation;
        this.supportsCatalogsInProcedureCalls = supportsCatalogsInProcedureCalls;
        this.supportsCatalogsInTableDefinitions = supportsCatalogsInTableDefinitions;
        this.supportsCatalogsInIndexDefinitions = supportsCatalogsInIndexDefinitions;
        this.supportsCatalogsInPrivilegeDefinitions = supportsCatalogsInPrivilegeDefinitions;
        this.supportsPositionedDelete = supportsPositionedDelete;
        this.supportsPositionedUpdate = supportsPositionedUpdate;
        this.supportsSelectForUpdate = supportsSelectForUpdate;
        this.supportsStoredProcedures = supportsStoredProcedures;
        this.supportsSubqueriesInComparisons = supportsSubqueriesInComparisons;
        this.supportsSubqueriesInExists = supportsSubqueriesInExists;
        this.supportsSubqueriesInIns = supportsSubqueriesInIns;
        this.supportsSubqueriesInQuantifieds = supportsSubqueriesInQuantifieds;
        this.supportsCorrelatedSubqueries = supportsCorrelatedSubqueries;
        this.supportsUnion = supportsUnion;
        this.supportsUnionAll = supportsUnionAll;
        this.supportsOpenCursorsAcrossCommit = supportsOpenCursorsAcrossCommit;
        this.supportsOpenCursorsAcrossRollback = supportsOpenCursorsAcrossRollback;
        this.supportsOpenStatementsAcrossCommit = supportsOpenStatementsAcrossCommit;
        this.supportsOpenStatementsAcrossRollback = supportsOpenStatementsAcrossRollback;
    }

    /**
     * Builds a snapshot by calling each DatabaseMetaData method once. Java evaluates the arguments
     * left to right, so the driver is queried in the listed order. If any call throws
     * SQLException, the remaining calls are skipped, no object is created and the exception
     * reaches the caller. The meta object must still be usable for the whole sequence, and the
     * result reflects the driver's answers only at that moment.
     */
    public static UPDFeaturesMeta createFrom(DatabaseMetaData meta) throws SQLException {
        return new UPDFeaturesMeta(
            meta.supportsAlterTableWithAddColumn(),
            meta.supportsAlterTableWithDropColumn(),
            meta.supportsColumnAliasing(),
            meta.nullPlusNonNullIsNull(),
            meta.supportsConvert(),
            meta.supportsTableCorrelationNames(),
            meta.supportsDifferentTableCorrelationNames(),
            meta.supportsExpressionsInOrderBy(),
            meta.supportsOrderByUnrelated(),
            meta.supportsGroupBy(),
            meta.supportsGroupByUnrelated(),
            meta.supportsGroupByBeyondSelect(),
            meta.supportsLikeEscapeClause(),
            meta.supportsMultipleResultSets(),
            meta.supportsMultipleTransactions(),
            meta.supportsNonNullableColumns(),
            meta.supportsMinimumSQLGrammar(),
            meta.supportsCoreSQLGrammar(),
            meta.supportsExtendedSQLGrammar(),
            meta.supportsANSI92EntryLevelSQL(),
            meta.supportsANSI92IntermediateSQL(),
            meta.supportsANSI92FullSQL(),
            meta.supportsIntegrityEnhancementFacility(),
            meta.supportsOuterJoins(),
            meta.supportsFullOuterJoins(),
            meta.supportsLimitedOuterJoins(),
            meta.getSchemaTerm(),
            meta.getProcedureTerm(),
            meta.getCatalogTerm(),
            meta.isCatalogAtStart(),
            meta.getCatalogSeparator(),
            meta.supportsSchemasInDataManipulation(),
            meta.supportsSchemasInProcedureCalls(),
            meta.supportsSchemasInTableDefinitions(),
            meta.supportsSchemasInIndexDefinitions(),
            meta.supportsSchemasInPrivilegeDefinitions(),
            meta.supportsCatalogsInDataManipulation(),
            meta.supportsCatalogsInProcedureCalls(),
            meta.supportsCatalogsInTableDefinitions(),
            meta.supportsCatalogsInIndexDefinitions(),
            meta.supportsCatalogsInPrivilegeDefinitions(),
            meta.supportsPositionedDelete(),
            meta.supportsPositionedUpdate(),
            meta.supportsSelectForUpdate(),
            meta.supportsStoredProcedures(),
            meta.supportsSubqueriesInComparisons(),
            meta.supportsSubqueriesInExists(),
            meta.supportsSubqueriesInIns(),
            meta.supportsSubqueriesInQuantifieds(),
            meta.supportsCorrelatedSubqueries(),
            meta.supportsUnion(),
            meta.supportsUnionAll(),
            meta.supportsOpenCursorsAcrossCommit(),
            meta.supportsOpenCursorsAcrossRollback(),
            meta.supportsOpenStatementsAcrossCommit(),
            meta.supportsOpenStatementsAcrossRollback());
    }

    /**
     * Each accessor returns its stored field without contacting the driver, so unlike the
     * DatabaseMetaData methods they copy, none of them throws SQLException.
     */
    public boolean supportsAlterTableWithAddColumn() {
        return supportsAlterTableWithAddColumn;
    }

    public boolean supportsAlterTableWithDropColumn() {
        return supportsAlterTableWithDropColumn;
    }

    public boolean supportsColumnAliasing() {
        return supportsColumnAliasing;
    }

    /**
     * Keeps the name of the DatabaseMetaData method it copies, so code written against that
     * interface can switch to this snapshot without renaming the call.
     */
    public boolean nullPlusNonNullIsNull() {
        return nullPlusNonNullIsNull;
    }

    public boolean supportsConvert() {
        return supportsConvert;
    }

    public boolean supportsTableCorrelationNames() {
        return supportsTableCorrelationNames;
    }

    public boolean supportsDifferentTableCorrelationNames() {
        return supportsDifferentTableCorrelationNames;
    }

    public boolean supportsExpressionsInOrderBy() {
        return supportsExpressionsInOrderBy;
    }

    public boolean supportsOrderByUnrelated() {
        return supportsOrderByUnrelated;
    }

    public boolean supportsGroupBy() {
        return supportsGroupBy;
    }

    public boolean supportsGroupByUnrelated() {
        return supportsGroupByUnrelated;
    }

    public boolean supportsGroupByBeyondSelect() {
        return supportsGroupByBeyondSelect;
    }

    public boolean supportsLikeEscapeClause() {
        return supportsLikeEscapeClause;
    }

    public boolean supportsMultipleResultSets() {
        return supportsMultipleResultSets;
    }

    public boolean supportsMultipleTransactions() {
        return supportsMultipleTransactions;
    }

    public boolean supportsNonNullableColumns() {
        return supportsNonNullableColumns;
    }

    /**
     * The grammar-level accessors return the independent flags described on the fields. A caller
     * testing for "at least core" has to check the core and extended flags itself.
     */
    public boolean supportsMinimumSQLGrammar() {
        return supportsMinimumSQLGrammar;
    }

    public boolean supportsCoreSQLGrammar() {
        return supportsCoreSQLGrammar;
    }

    public boolean supportsExtendedSQLGrammar() {
        return supportsExtendedSQLGrammar;
    }

    public boolean supportsANSI92EntryLevelSQL() {
        return supportsANSI92EntryLevelSQL;
    }

    public boolean supportsANSI92IntermediateSQL() {
        return supportsANSI92IntermediateSQL;
    }

    public boolean supportsANSI92FullSQL() {
        return supportsANSI92FullSQL;
    }

    public boolean supportsIntegrityEnhancementFacility() {
        return supportsIntegrityEnhancementFacility;
    }

    /**
     * Outer-join accessors report the three driver answers separately and never combine them.
     */
    public boolean supportsOuterJoins() {
        return supportsOuterJoins;
    }

    public boolean supportsFullOuterJoins() {
        return supportsFullOuterJoins;
    }

    public boolean supportsLimitedOuterJoins() {
        return supportsLimitedOuterJoins;
    }

    /**
     * Drops the "get" prefix used by DatabaseMetaData.getSchemaTerm, so code moving from the
     * interface to this snapshot must rename this call and the other two term getters.
     */
    public String schemaTerm() {
        return schemaTerm;
    }

    public String procedureTerm() {
        return procedureTerm;
    }

    public String catalogTerm() {
        return catalogTerm;
    }

    /**
     * Named without the "is" prefix of DatabaseMetaData.isCatalogAtStart, which matters for
     * callers adapted from that interface.
     */
    public boolean catalogAtStart() {
        return catalogAtStart;
    }

    /**
     * Returns the separator string exactly as captured. Use it together with catalogAtStart when
     * assembling qualified names.
     */
    public String catalogSeparator() {
        return catalogSeparator;
    }

    /**
     * The schema and catalog qualifier accessors return one captured flag each, one per statement
     * context.
     */
    public boolean supportsSchemasInDataManipulation() {
        return supportsSchemasInDataManipulation;
    }

    public boolean supportsSchemasInProcedureCalls() {
        return supportsSchemasInProcedureCalls;
    }

    public boolean supportsSchemasInTableDefinitions() {
        return supportsSchemasInTableDefinitions;
    }

    public boolean supportsSchemasInIndexDefinitions() {
        return supportsSchemasInIndexDefinitions;
    }

    public boolean supportsSchemasInPrivilegeDefinitions() {
        return supportsSchemasInPrivilegeDefinitions;
    }

    public boolean supportsCatalogsInDataManipulation() {
        return supportsCatalogsInDataManipulation;
    }

    public boolean supportsCatalogsInProcedureCalls() {
        return supportsCatalogsInProcedureCalls;
    }

    public boolean supportsCatalogsInTableDefinitions() {
        return supportsCatalogsInTableDefinitions;
    }

    public boolean supportsCatalogsInIndexDefinitions() {
        return supportsCatalogsInIndexDefinitions;
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() {
        return supportsCatalogsInPrivilegeDefinitions;
    }

    /**
     * Cursor-based modification flags are read straight from the snapshot. A later change in the
     * driver's answer is not reflected until a new instance is built.
     */
    public boolean supportsPositionedDelete() {
        return supportsPositionedDelete;
    }

    public boolean supportsPositionedUpdate() {
        return supportsPositionedUpdate;
    }

    public boolean supportsSelectForUpdate() {
        return supportsSelectForUpdate;
    }

    public boolean supportsStoredProcedures() {
        return supportsStoredProcedures;
    }

    /**
     * The subquery accessors each answer for one context only. Support in comparisons says nothing
     * about IN or EXISTS.
     */
    public boolean supportsSubqueriesInComparisons() {
        return supportsSubqueriesInComparisons;
    }

    public boolean supportsSubqueriesInExists() {
        return supportsSubqueriesInExists;
    }

    public boolean supportsSubqueriesInIns() {
        return supportsSubqueriesInIns;
    }

    public boolean supportsSubqueriesInQuantifieds() {
        return supportsSubqueriesInQuantifieds;
    }

    public boolean supportsCorrelatedSubqueries() {
        return supportsCorrelatedSubqueries;
    }

    /**
     * UNION and UNION ALL are captured separately, so one may read true while the other reads
     * false if that is what the driver reported.
     */
    public boolean supportsUnion() {
        return supportsUnion;
    }

    public boolean supportsUnionAll() {
        return supportsUnionAll;
    }

    /**
     * The four commit and rollback accessors mirror the last four constructor parameters. They
     * tell callers whether a cursor or statement kept open across a transaction end can still be
     * used.
     */
    public boolean supportsOpenCursorsAcrossCommit() {
        return supportsOpenCursorsAcrossCommit;
    }

    public boolean supportsOpenCursorsAcrossRollback() {
        return supportsOpenCursorsAcrossRollback;
    }

    public boolean supportsOpenStatementsAcrossCommit() {
        return supportsOpenStatementsAcrossCommit;
    }

    public boolean supportsOpenStatementsAcrossRollback() {
        return supportsOpenStatementsAcrossRollback;
    }

}
