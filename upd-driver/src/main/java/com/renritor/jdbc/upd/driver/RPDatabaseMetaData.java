/*
 * Answers JDBC DatabaseMetaData queries for an RPConnection from two sources: a
 * UPDDatabaseMetaData object handed in at construction, and the connection's protocol. Scalar
 * answers (flags, limits, terms, function lists, versions) are read from one of the metaData
 * groups minorInformation, jdbc3, features, limitations or transactions, while driver name and
 * version come from connection.getDriver(). Row-returning catalogue queries are sent through
 * connection.getProtocol() with the id of connection.getUpdConnection() as the first argument, and
 * each reply is wrapped in an RPResultSet. Several overrides only call the
 * AbstractJdbcDatabaseMetaData implementation, so their answers are decided there. The constructor
 * needs a metaData whose minorInformation() can already supply the URL, because the base class is
 * initialised with it.
 */
package com.renritor.jdbc.upd.driver;

import com.renritor.jdbc.model.AbstractJdbcDatabaseMetaData;
import com.renritor.jdbc.upd.protocol.meta.UPDDatabaseMetaData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jkiss.code.NotNull;

/**
 * The type argument RPConnection lets the methods below call getDriver, getProtocol and
 * getUpdConnection on the inherited connection field without casts.
 */
public class RPDatabaseMetaData extends AbstractJdbcDatabaseMetaData<RPConnection> {

    /**
     * Final and assigned once; every flag, limit, term and database-version answer below is read
     * through it, so those answers change only if this object's own accessors return different
     * values.
     */
    private final UPDDatabaseMetaData metaData;

    public RPDatabaseMetaData(@NotNull RPConnection connection, @NotNull UPDDatabaseMetaData metaData) {
        // The URL is read and passed to the base class before this.metaData is assigned, so the
        // field is still null while the base constructor runs.
        super(connection, metaData.minorInformation().url());
        this.metaData = metaData;
    }

    @Override
    public boolean allProceduresAreCallable() throws SQLException {
        // Each flag in this group, like the URL and user name below, is one minorInformation()
        // accessor returned without caching or conversion.
        return metaData.minorInformation().allProceduresAreCallable();
    }

    @Override
    public boolean allTablesAreSelectable() throws SQLException {
        return metaData.minorInformation().allTablesAreSelectable();
    }

    @Override
    public String getURL() throws SQLException {
        // Reads the URL from minorInformation() again instead of from the base class, so it
        // matches the value given to super in the constructor only while url() keeps returning the
        // same string.
        return metaData.minorInformation().url();
    }

    @Override
    public String getUserName() throws SQLException {
        return metaData.minorInformation().userName();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return metaData.minorInformation().readOnly();
    }

    @Override
    public boolean nullsAreSortedHigh() throws SQLException {
        // Each of the four null-ordering answers is forwarded on its own, so whether they agree
        // with each other depends wholly on what minorInformation() reports.
        return metaData.minorInformation().nullsAreSortedHigh();
    }

    @Override
    public boolean nullsAreSortedLow() throws SQLException {
        return metaData.minorInformation().nullsAreSortedLow();
    }

    @Override
    public boolean nullsAreSortedAtStart() throws SQLException {
        return metaData.minorInformation().nullsAreSortedAtStart();
    }

    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException {
        return metaData.minorInformation().nullsAreSortedAtEnd();
    }

    @Override
    public String getDatabaseProductName() throws SQLException {
        return metaData.minorInformation().databaseProductName();
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {
        return metaData.minorInformation().databaseProductVersion();
    }

    @Override
    public boolean usesLocalFiles() throws SQLException {
        return metaData.minorInformation().usesLocalFiles();
    }

    @Override
    public boolean usesLocalFilePerTable() throws SQLException {
        return metaData.minorInformation().usesLocalFilePerTable();
    }

    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        // The eight identifier-case answers, four unquoted here and four quoted from
        // supportsMixedCaseQuotedIdentifiers on, each map to the minorInformation() accessor of
        // the same name.
        return metaData.minorInformation().supportsMixedCaseIdentifiers();
    }

    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        return metaData.minorInformation().storesUpperCaseIdentifiers();
    }

    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        return metaData.minorInformation().storesLowerCaseIdentifiers();
    }

    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException {
        return metaData.minorInformation().storesMixedCaseIdentifiers();
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        return metaData.minorInformation().supportsMixedCaseQuotedIdentifiers();
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        return metaData.minorInformation().storesUpperCaseQuotedIdentifiers();
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        return metaData.minorInformation().storesLowerCaseQuotedIdentifiers();
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        return metaData.minorInformation().storesMixedCaseQuotedIdentifiers();
    }

    @Override
    public String getDriverName() throws SQLException {
        // Driver name and version come from the connection's driver object, not from metaData, so
        // they do not depend on anything the database reported.
        return connection.getDriver().getDriverName();
    }

    @Override
    public String getDriverVersion() throws SQLException {
        // getFullVersion supplies this string, while the two numeric getters below use
        // getMajorVersion and getMinorVersion; keeping the three in step is left to the driver
        // object.
        return connection.getDriver().getFullVersion();
    }

    /**
     * This override and getDriverMinorVersion declare no SQLException, matching their
     * java.sql.DatabaseMetaData signatures.
     */
    @Override
    public int getDriverMajorVersion() {
        return connection.getDriver().getMajorVersion();
    }

    @Override
    public int getDriverMinorVersion() {
        return connection.getDriver().getMinorVersion();
    }

    @Override
    public int getJDBCMajorVersion() throws SQLException {
        // JDBC version numbers, the SQL state type and the two JDBC 3 flags come from jdbc3(); for
        // example, a server reporting JDBC 4.2 gives 4 here and 2 from getJDBCMinorVersion.
        return metaData.jdbc3().jdbcMajorVersion();
    }

    @Override
    public int getJDBCMinorVersion() throws SQLException {
        return metaData.jdbc3().jdbcMinorVersion();
    }

    @Override
    public int getSQLStateType() throws SQLException {
        // The int is passed through unchanged; under the JDBC constants 1 is sqlStateXOpen and 2
        // is sqlStateSQL, and no range check is made here.
        return metaData.jdbc3().sqlStateType();
    }

    @Override
    public boolean locatorsUpdateCopy() throws SQLException {
        return metaData.jdbc3().locatorsUpdateCopy();
    }

    @Override
    public boolean supportsStatementPooling() throws SQLException {
        return metaData.jdbc3().supportsStatementPooling();
    }

    @Override
    public String getCatalogSeparator() throws SQLException {
        // The separator and the schema and catalog placement flags come from features(); callers
        // that build qualified names such as cat.schema.table combine this string with
        // isCatalogAtStart.
        return metaData.features().catalogSeparator();
    }

    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        return metaData.features().supportsSchemasInDataManipulation();
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        return metaData.features().supportsSchemasInProcedureCalls();
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        return metaData.features().supportsSchemasInTableDefinitions();
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        return metaData.features().supportsSchemasInIndexDefinitions();
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        return metaData.features().supportsSchemasInPrivilegeDefinitions();
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        return metaData.features().supportsCatalogsInDataManipulation();
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        return metaData.features().supportsCatalogsInProcedureCalls();
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return metaData.features().supportsCatalogsInTableDefinitions();
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return metaData.features().supportsCatalogsInIndexDefinitions();
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        return metaData.features().supportsCatalogsInPrivilegeDefinitions();
    }

    @Override
    public boolean supportsPositionedDelete() throws SQLException {
        return metaData.features().supportsPositionedDelete();
    }

    @Override
    public boolean supportsPositionedUpdate() throws SQLException {
        return metaData.features().supportsPositionedUpdate();
    }

    @Override
    public boolean supportsSelectForUpdate() throws SQLException {
        return metaData.features().supportsSelectForUpdate();
    }

    @Override
    public boolean supportsStoredProcedures() throws SQLException {
        return metaData.features().supportsStoredProcedures();
    }

    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        return metaData.features().supportsSubqueriesInComparisons();
    }

    @Override
    public boolean supportsSubqueriesInExists() throws SQLException {
        return metaData.features().supportsSubqueriesInExists();
    }

    @Override
    public boolean supportsSubqueriesInIns() throws SQLException {
        return metaData.features().supportsSubqueriesInIns();
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        return metaData.features().supportsSubqueriesInQuantifieds();
    }

    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException {
        return metaData.features().supportsCorrelatedSubqueries();
    }

    @Override
    public boolean supportsUnion() throws SQLException {
        return metaData.features().supportsUnion();
    }

    @Override
    public boolean supportsUnionAll() throws SQLException {
        return metaData.features().supportsUnionAll();
    }

    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        // Cursor and statement survival across commit and rollback is reported as four separate
        // features() flags, each read on every call.
        return metaData.features().supportsOpenCursorsAcrossCommit();
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        return metaData.features().supportsOpenCursorsAcrossRollback();
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        return metaData.features().supportsOpenStatementsAcrossCommit();
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        return metaData.features().supportsOpenStatementsAcrossRollback();
    }

    @Override
    public int getMaxBinaryLiteralLength() throws SQLException {
        // Limits come from limitations() as plain ints; under JDBC 0 means no limit or unknown, so
        // a 0 from getMaxConnections must not be read as "no connections allowed".
        return metaData.limitations().maxBinaryLiteralLength();
    }

    @Override
    public int getMaxCharLiteralLength() throws SQLException {
        return metaData.limitations().maxCharLiteralLength();
    }

    @Override
    public int getMaxColumnNameLength() throws SQLException {
        return metaData.limitations().maxColumnNameLength();
    }

    @Override
    public int getMaxColumnsInGroupBy() throws SQLException {
        return metaData.limitations().maxColumnsInGroupBy();
    }

    @Override
    public int getMaxColumnsInIndex() throws SQLException {
        return metaData.limitations().maxColumnsInIndex();
    }

    @Override
    public int getMaxColumnsInOrderBy() throws SQLException {
        return metaData.limitations().maxColumnsInOrderBy();
    }

    @Override
    public int getMaxColumnsInSelect() throws SQLException {
        return metaData.limitations().maxColumnsInSelect();
    }

    @Override
    public int getMaxColumnsInTable() throws SQLException {
        return metaData.limitations().maxColumnsInTable();
    }

    @Override
    public int getMaxConnections() throws SQLException {
        return metaData.limitations().maxConnections();
    }

    @Override
    public int getMaxCursorNameLength() throws SQLException {
        return metaData.limitations().maxCursorNameLength();
    }

    @Override
    public int getMaxIndexLength() throws SQLException {
        return metaData.limitations().maxIndexLength();
    }

    @Override
    public int getMaxSchemaNameLength() throws SQLException {
        return metaData.limitations().maxSchemaNameLength();
    }

    @Override
    public int getMaxProcedureNameLength() throws SQLException {
        return metaData.limitations().maxProcedureNameLength();
    }

    @Override
    public int getMaxCatalogNameLength() throws SQLException {
        return metaData.limitations().maxCatalogNameLength();
    }

    @Override
    public int getMaxRowSize() throws SQLException {
        return metaData.limitations().maxRowSize();
    }

    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        // This flag qualifies getMaxRowSize: when true, the byte count returned above already
        // includes LONGVARCHAR and LONGVARBINARY columns.
        return metaData.limitations().doesMaxRowSizeIncludeBlobs();
    }

    @Override
    public int getMaxStatementLength() throws SQLException {
        return metaData.limitations().maxStatementLength();
    }

    @Override
    public int getMaxStatements() throws SQLException {
        return metaData.limitations().maxStatements();
    }

    @Override
    public int getMaxTableNameLength() throws SQLException {
        return metaData.limitations().maxTableNameLength();
    }

    @Override
    public int getMaxTablesInSelect() throws SQLException {
        return metaData.limitations().maxTablesInSelect();
    }

    @Override
    public int getMaxUserNameLength() throws SQLException {
        return metaData.limitations().maxUserNameLength();
    }

    @Override
    public int getDefaultTransactionIsolation() throws SQLException {
        // Returns the isolation code from transactions() unchanged, for example 2 for
        // Connection.TRANSACTION_READ_COMMITTED; no mapping between server and JDBC levels is done
        // here.
        return metaData.transactions().defaultTransactionIsolation();
    }

    @Override
    public boolean supportsTransactions() throws SQLException {
        // supportsTransactions and the DDL/DML flags below are each one transactions() accessor,
        // so combinations such as DML-only versus DDL-causes-commit are exactly what that group
        // reports.
        return metaData.transactions().supportsTransactions();
    }

    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        // Unlike the neighbouring transaction getters, this one does not consult transactions();
        // the base class decides per level, so changing values in metaData does not affect it.
        return super.supportsTransactionIsolationLevel(level);
    }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        return metaData.transactions().supportsDataDefinitionAndDataManipulationTransactions();
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        return metaData.transactions().supportsDataManipulationTransactionsOnly();
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        return metaData.transactions().dataDefinitionCausesTransactionCommit();
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        return metaData.transactions().dataDefinitionIgnoredInTransactions();
    }

    @Override
    public String getCatalogTerm() throws SQLException {
        // Vendor terms for catalog, schema and procedure are strings from features(), as is the
        // catalog-at-start flag used together with getCatalogSeparator.
        return metaData.features().catalogTerm();
    }

    @Override
    public boolean isCatalogAtStart() throws SQLException {
        return metaData.features().catalogAtStart();
    }

    @Override
    public String getSchemaTerm() throws SQLException {
        return metaData.features().schemaTerm();
    }

    @Override
    public String getProcedureTerm() throws SQLException {
        return metaData.features().procedureTerm();
    }

    @Override
    public String getIdentifierQuoteString() throws SQLException {
        // The quote string, keyword and function lists, escape and extra name characters are read
        // from minorInformation(), not features(); JDBC defines the lists as comma-separated
        // names, and they are passed through as they arrive.
        return metaData.minorInformation().identifierQuoteString();
    }

    @Override
    public String getSQLKeywords() throws SQLException {
        return metaData.minorInformation().sqlKeywords();
    }

    @Override
    public String getNumericFunctions() throws SQLException {
        return metaData.minorInformation().numericFunctions();
    }

    @Override
    public String getStringFunctions() throws SQLException {
        return metaData.minorInformation().stringFunctions();
    }

    @Override
    public String getSystemFunctions() throws SQLException {
        return metaData.minorInformation().systemFunctions();
    }

    @Override
    public String getTimeDateFunctions() throws SQLException {
        return metaData.minorInformation().timeDateFunctions();
    }

    @Override
    public String getSearchStringEscape() throws SQLException {
        // Callers use this escape to make % and _ literal in the name patterns given to the
        // metadata queries below, for example escaping my_table so that its _ is not treated as a
        // wildcard.
        return metaData.minorInformation().searchStringEscape();
    }

    @Override
    public String getExtraNameCharacters() throws SQLException {
        return metaData.minorInformation().extraNameCharacters();
    }

    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        return metaData.features().supportsAlterTableWithAddColumn();
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        return metaData.features().supportsAlterTableWithDropColumn();
    }

    @Override
    public boolean supportsColumnAliasing() throws SQLException {
        return metaData.features().supportsColumnAliasing();
    }

    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException {
        return metaData.features().nullPlusNonNullIsNull();
    }

    @Override
    public boolean supportsConvert() throws SQLException {
        return metaData.features().supportsConvert();
    }

    @Override
    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        // The no-argument supportsConvert above reads features(), but this per-type form is
        // answered by the base class, so conversion answers for specific type pairs are not taken
        // from metaData.
        return super.supportsConvert(fromType, toType);
    }

    @Override
    public boolean supportsTableCorrelationNames() throws SQLException {
        return metaData.features().supportsTableCorrelationNames();
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        return metaData.features().supportsDifferentTableCorrelationNames();
    }

    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException {
        return metaData.features().supportsExpressionsInOrderBy();
    }

    @Override
    public boolean supportsOrderByUnrelated() throws SQLException {
        return metaData.features().supportsOrderByUnrelated();
    }

    @Override
    public boolean supportsGroupBy() throws SQLException {
        return metaData.features().supportsGroupBy();
    }

    @Override
    public boolean supportsGroupByUnrelated() throws SQLException {
        return metaData.features().supportsGroupByUnrelated();
    }

    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException {
        return metaData.features().supportsGroupByBeyondSelect();
    }

    @Override
    public boolean supportsLikeEscapeClause() throws SQLException {
        return metaData.features().supportsLikeEscapeClause();
    }

    @Override
    public boolean supportsMultipleResultSets() throws SQLException {
        return metaData.features().supportsMultipleResultSets();
    }

    @Override
    public boolean supportsMultipleTransactions() throws SQLException {
        return metaData.features().supportsMultipleTransactions();
    }

    @Override
    public boolean supportsNonNullableColumns() throws SQLException {
        return metaData.features().supportsNonNullableColumns();
    }

    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        return metaData.features().supportsMinimumSQLGrammar();
    }

    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException {
        return metaData.features().supportsCoreSQLGrammar();
    }

    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException {
        return metaData.features().supportsExtendedSQLGrammar();
    }

    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        return metaData.features().supportsANSI92EntryLevelSQL();
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        return metaData.features().supportsANSI92IntermediateSQL();
    }

    @Override
    public boolean supportsANSI92FullSQL() throws SQLException {
        return metaData.features().supportsANSI92FullSQL();
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return metaData.features().supportsIntegrityEnhancementFacility();
    }

    @Override
    public boolean supportsOuterJoins() throws SQLException {
        return metaData.features().supportsOuterJoins();
    }

    @Override
    public boolean supportsFullOuterJoins() throws SQLException {
        return metaData.features().supportsFullOuterJoins();
    }

    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException {
        return metaData.features().supportsLimitedOuterJoins();
    }

    @Override
    public ResultSet getCatalogs() throws SQLException {
        // Row-returning queries follow one pattern: the connection's protocol is called with the
        // id from getUpdConnection() first, then the caller's filters unchanged, and the reply is
        // wrapped in a new RPResultSet that the caller is expected to close.
        return new RPResultSet(this.connection.getProtocol().readMetadataCatalogs(this.connection.getUpdConnection().getId()));
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        // Sends null for both catalog and schema pattern, which makes this request identical to
        // getSchemas(null, null); under JDBC, null means that filter is not applied.
        return new RPResultSet(this.connection.getProtocol().readMetadataSchemas(this.connection.getUpdConnection().getId(), null, null));
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        // catalog and schemaPattern are forwarded as given, so the distinctions JDBC draws between
        // null, an empty string and a pattern are handled by readMetadataSchemas, not here.
        return new RPResultSet(this.connection.getProtocol().readMetadataSchemas(this.connection.getUpdConnection().getId(), catalog, schemaPattern));
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        return super.supportsStoredFunctionsUsingCallSyntax();
    }

    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        return super.autoCommitFailureClosesAllResultSets();
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        // Needs no filter, so only the connection id is sent; the names it returns are the ones
        // callers may pass in the types array of getTables.
        return new RPResultSet(this.connection.getProtocol().readMetadataTableTypes(this.connection.getUpdConnection().getId()));
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        // types is forwarded as the same array reference the caller passed, so both null (all
        // types) and a list such as {"TABLE", "VIEW"} reach the protocol in that form.
        return new RPResultSet(this.connection.getProtocol().readMetadataTables(this.connection.getUpdConnection().getId(), catalog, schemaPattern, tableNamePattern, types));
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        // The four filters go through in the order catalog, schema, table, column; because all are
        // Strings, swapping two here would still compile but would query the wrong level.
        return new RPResultSet(this.connection.getProtocol().readMetadataTableColumns(this.connection.getUpdConnection().getId(), catalog, schemaPattern, tableNamePattern, columnNamePattern));
    }

    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        // Here the table name is a pattern, whereas getColumnPrivileges below takes an exact
        // schema and table and treats only the column name as a pattern, following the JDBC
        // parameter names.
        return new RPResultSet(this.connection.getProtocol().readMetadataTablePrivileges(this.connection.getUpdConnection().getId(), catalog, schemaPattern, tableNamePattern));
    }

    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        return new RPResultSet(this.connection.getProtocol().readMetadataTableColumnPrivileges(this.connection.getUpdConnection().getId(), catalog, schema, table, columnNamePattern));
    }

    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        // scope and nullable are forwarded unchanged; scope is one of the JDBC codes
        // bestRowTemporary (0), bestRowTransaction (1) or bestRowSession (2) and is not validated
        // here.
        return new RPResultSet(this.connection.getProtocol().readMetadataBestRowIdentifier(this.connection.getUpdConnection().getId(), catalog, schema, table, scope, nullable));
    }

    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        // Pseudo-column lookup uses the same four pattern filters as getColumns but a separate
        // protocol call, so the two row sets are produced independently.
        return new RPResultSet(this.connection.getProtocol().readMetadataPseudoColumns(this.connection.getUpdConnection().getId(), catalog, schemaPattern, tableNamePattern, columnNamePattern));
    }

    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        return super.generatedKeyAlwaysReturned();
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        // Version-column, primary-key and key-relationship queries take exact catalog, schema and
        // table names rather than patterns and pass them to the matching readMetadata call.
        return new RPResultSet(this.connection.getProtocol().readMetadataVersionColumns(this.connection.getUpdConnection().getId(), catalog, schema, table));
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        return new RPResultSet(this.connection.getProtocol().readMetadataPrimaryKeys(this.connection.getUpdConnection().getId(), catalog, schema, table));
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        return new RPResultSet(this.connection.getProtocol().readMetadataImportedKeys(this.connection.getUpdConnection().getId(), catalog, schema, table));
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        return new RPResultSet(this.connection.getProtocol().readMetadataExportedKeys(this.connection.getUpdConnection().getId(), catalog, schema, table));
    }

    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        // The six arguments are passed in parent-then-foreign order, matching
        // readMetadataCrossReference; for example, parentTable ORDERS with foreignTable ITEMS asks
        // for the keys in ITEMS that refer to ORDERS.
        return new RPResultSet(this.connection.getProtocol().readMetadataCrossReference(this.connection.getUpdConnection().getId(), parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable));
    }

    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        // unique=true asks for unique indexes only, and approximate=true allows estimated
        // statistics; both booleans are sent exactly as given.
        return new RPResultSet(this.connection.getProtocol().readMetadataIndexInfo(this.connection.getUpdConnection().getId(), catalog, schema, table, unique, approximate));
    }

    @Override
    public boolean supportsResultSetType(int type) throws SQLException {
        // Result set type, concurrency, visibility and change-detection questions, plus
        // supportsBatchUpdates, are all answered by the base class; none of them reads metaData or
        // the protocol.
        return super.supportsResultSetType(type);
    }

    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        return super.supportsResultSetConcurrency(type, concurrency);
    }

    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        return super.ownUpdatesAreVisible(type);
    }

    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException {
        return super.ownDeletesAreVisible(type);
    }

    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException {
        return super.ownInsertsAreVisible(type);
    }

    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        return super.othersUpdatesAreVisible(type);
    }

    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException {
        return super.othersDeletesAreVisible(type);
    }

    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException {
        return super.othersInsertsAreVisible(type);
    }

    @Override
    public boolean updatesAreDetected(int type) throws SQLException {
        return super.updatesAreDetected(type);
    }

    @Override
    public boolean deletesAreDetected(int type) throws SQLException {
        return super.deletesAreDetected(type);
    }

    @Override
    public boolean insertsAreDetected(int type) throws SQLException {
        return super.insertsAreDetected(type);
    }

    @Override
    public boolean supportsBatchUpdates() throws SQLException {
        return super.supportsBatchUpdates();
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException {
        // Takes no filters, so only the connection id is sent, as with getCatalogs, getTableTypes
        // and getClientInfoProperties.
        return new RPResultSet(this.connection.getProtocol().readMetadataTypeInfo(this.connection.getUpdConnection().getId()));
    }

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        // Procedures and functions are separate protocol calls, and each has a matching columns
        // query that adds a column name pattern as the last filter.
        return new RPResultSet(this.connection.getProtocol().readMetadataProcedures(this.connection.getUpdConnection().getId(), catalog, schemaPattern, procedureNamePattern));
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        return new RPResultSet(this.connection.getProtocol().readMetadataProcedureColumns(this.connection.getUpdConnection().getId(), catalog, schemaPattern, procedureNamePattern, columnNamePattern));
    }

    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        return new RPResultSet(this.connection.getProtocol().readMetadataFunctions(this.connection.getUpdConnection().getId(), catalog, schemaPattern, functionNamePattern));
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        return new RPResultSet(this.connection.getProtocol().readMetadataFunctionColumns(this.connection.getUpdConnection().getId(), catalog, schemaPattern, functionNamePattern, columnNamePattern));
    }

    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        // types holds java.sql.Types codes such as 2002 (STRUCT) or 2001 (DISTINCT) and is
        // forwarded as the same reference; under JDBC, null means all UDT kinds.
        return new RPResultSet(this.connection.getProtocol().readMetadataUDTs(this.connection.getUpdConnection().getId(), catalog, schemaPattern, typeNamePattern, types));
    }

    @Override
    public Connection getConnection() throws SQLException {
        // The answer comes from the base class, which received the RPConnection through the super
        // call in the constructor.
        return super.getConnection();
    }

    @Override
    public boolean supportsSavepoints() throws SQLException {
        return super.supportsSavepoints();
    }

    @Override
    public boolean supportsNamedParameters() throws SQLException {
        // Fixed at false with no lookup in metaData, so callers learn to bind CallableStatement
        // parameters by index rather than by name.
        return false;
    }

    @Override
    public boolean supportsMultipleOpenResults() throws SQLException {
        return super.supportsMultipleOpenResults();
    }

    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException {
        return super.supportsGetGeneratedKeys();
    }

    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        // Type and table hierarchy queries are not sent over the protocol; the base class builds
        // their result, unlike getAttributes below.
        return super.getSuperTypes(catalog, schemaPattern, typeNamePattern);
    }

    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return super.getSuperTables(catalog, schemaPattern, tableNamePattern);
    }

    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        // Uses the same pattern as getColumns, with a type name pattern in place of the table
        // pattern and an attribute pattern in place of the column pattern.
        return new RPResultSet(this.connection.getProtocol().readMetadataAttributes(this.connection.getUpdConnection().getId(), catalog, schemaPattern, typeNamePattern, attributeNamePattern));
    }

    @Override
    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        // Holdability support and the default holdability both come from the base class, not from
        // metaData.
        return super.supportsResultSetHoldability(holdability);
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        return super.getResultSetHoldability();
    }

    @Override
    public int getDatabaseMajorVersion() throws SQLException {
        // Database major and minor numbers come from jdbc3(), apart from the
        // getDatabaseProductVersion string read from minorInformation(), so neither form is
        // derived from the other here.
        return metaData.jdbc3().databaseMajorVersion();
    }

    @Override
    public int getDatabaseMinorVersion() throws SQLException {
        return metaData.jdbc3().databaseMinorVersion();
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        // Like getTypeInfo, this sends only the connection id and wraps the protocol's reply in a
        // new RPResultSet.
        return new RPResultSet(this.connection.getProtocol().readMetadataClientInfoProperties(this.connection.getUpdConnection().getId()));
    }
}
