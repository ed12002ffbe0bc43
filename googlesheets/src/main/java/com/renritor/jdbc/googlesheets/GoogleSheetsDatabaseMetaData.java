/*
 * Answers JDBC metadata queries for a Google Sheets connection by building in-memory result sets
 * from the connection's schemas and tables. Each row-returning method collects Object[] rows and
 * passes them, with a comma-separated column spec, to result(), which checks the connection and
 * types each column. Schema, table, column and pseudo-column lookups share tables(), which applies
 * the catalog, schema and table filters and sorts by schema and then name. Lookups that filter by
 * catalog match only a null or empty one. Keys, indexes and version columns always come back empty
 * but keep their column layouts, and most other methods report fixed capabilities.
 */
package com.renritor.jdbc.googlesheets;

import com.renritor.jdbc.model.AbstractJdbcDatabaseMetaData;
import com.google.api.client.googleapis.GoogleUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

final class GoogleSheetsDatabaseMetaData extends AbstractJdbcDatabaseMetaData<GoogleSheetsConnection> {
    /**
     * Column specs are comma-separated names, each optionally followed by a colon and a JDBCType
     * name; result() turns a bare name into a VARCHAR column.
     */
    private static final String TABLE_FIELDS =
            "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,TYPE_NAME,"
                    + "SELF_REFERENCING_COL_NAME,REF_GENERATION";
    /**
     * After the usual getColumns columns comes one extra, EFFECTIVE_DATA_TYPE, so row arrays built
     * for this spec need 25 values in this order.
     */
    private static final String COLUMN_FIELDS =
            "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE:INTEGER,TYPE_NAME,"
                    + "COLUMN_SIZE:INTEGER,BUFFER_LENGTH:INTEGER,DECIMAL_DIGITS:INTEGER,"
                    + "NUM_PREC_RADIX:INTEGER,NULLABLE:INTEGER,REMARKS,COLUMN_DEF,SQL_DATA_TYPE:INTEGER,"
                    + "SQL_DATETIME_SUB:INTEGER,CHAR_OCTET_LENGTH:INTEGER,ORDINAL_POSITION:INTEGER,"
                    + "IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,"
                    + "SOURCE_DATA_TYPE:SMALLINT,IS_AUTOINCREMENT,IS_GENERATEDCOLUMN,"
                    + "EFFECTIVE_DATA_TYPE:INTEGER";
    /**
     * Shared by getImportedKeys, getExportedKeys and getCrossReference, which all return it with
     * no rows.
     */
    private static final String KEY_FIELDS =
            "PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_CAT,"
                    + "FKTABLE_SCHEM,FKTABLE_NAME,FKCOLUMN_NAME,KEY_SEQ:SMALLINT,"
                    + "UPDATE_RULE:SMALLINT,DELETE_RULE:SMALLINT,FK_NAME,PK_NAME,"
                    + "DEFERRABILITY:SMALLINT";

    /**
     * The methods here read the connection through the field the base class keeps; the driver's
     * URL prefix is passed up alongside it.
     */
    GoogleSheetsDatabaseMetaData(GoogleSheetsConnection connection) {
        super(connection, GoogleSheetsDriver.URL);
    }

    /**
     * Runs the connection's open check before anything else, so even an empty metadata result is
     * refused on a closed connection. Each spec item is split on ':'. "DATA_TYPE:INTEGER" gives
     * column DATA_TYPE of JDBCType.INTEGER, and "TABLE_CAT" gives a VARCHAR column. A misspelt
     * type name makes JDBCType.valueOf throw IllegalArgumentException. Row values must follow spec
     * order, and the result set is given no statement.
     */
    private ResultSet result(String fields, List<Object[]> rows) throws SQLException {
        connection.checkOpen();
        List<GoogleSheetsColumn> columns = new ArrayList<>();
        for (String field : fields.split(",")) {
            String[] parts = field.split(":");
            columns.add(new GoogleSheetsColumn(
                    parts[0], parts.length == 1 ? JDBCType.VARCHAR : JDBCType.valueOf(parts[1])));
        }
        return new GoogleSheetsResultSet(connection, null, columns, rows);
    }

    /**
     * Catalogs are not used, so only a null or empty catalog argument matches; any named catalog
     * filters everything out.
     */
    private static boolean matchesCatalog(String catalog) {
        return catalog == null || catalog.isEmpty();
    }

    /**
     * Always empty, in line with matchesCatalog accepting only an absent catalog.
     */
    @Override
    public ResultSet getCatalogs() throws SQLException { return result("TABLE_CAT", List.of()); }

    @Override
    public ResultSet getSchemas() throws SQLException { return getSchemas(null, null); }

    @Override
    public ResultSet getSchemas(String catalog, String pattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        if (matchesCatalog(catalog)) {
            for (GoogleSheetsConnection.Schema schema : connection.schemas()) {
                if (GoogleSheetsNames.matchesPattern(schema.name(), pattern)) {
                    // TABLE_CATALOG is null because schemas belong to no catalog here.
                    rows.add(new Object[]{schema.name(), null});
                }
            }
        }
        return result("TABLE_SCHEM,TABLE_CATALOG", rows);
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        // TABLE is the only type reported, matching the only value the types filter of getTables
        // lets through.
        return result("TABLE_TYPE", List.<Object[]>of(new Object[]{"TABLE"}));
    }

    /**
     * Tests each schema against schemaPattern before asking the connection for its tables, so
     * tables are fetched only for matching schemas. The list is then ordered by schema and table
     * name, giving callers a stable order.
     */
    private List<GoogleSheetsTable> tables(String catalog, String schemaPattern, String tablePattern)
            throws SQLException {
        List<GoogleSheetsTable> tables = new ArrayList<>();
        if (matchesCatalog(catalog)) {
            for (GoogleSheetsConnection.Schema schema : connection.schemas()) {
                if (!GoogleSheetsNames.matchesPattern(schema.name(), schemaPattern)) {
                    continue;
                }
                for (GoogleSheetsTable table : connection.tables(schema)) {
                    if (GoogleSheetsNames.matchesPattern(table.name, tablePattern)) {
                        tables.add(table);
                    }
                }
            }
        }
        tables.sort(Comparator.comparing((GoogleSheetsTable table) -> table.schema)
                .thenComparing(table -> table.name));
        return tables;
    }

    @Override
    public ResultSet getTables(
            String catalog, String schemaPattern, String tablePattern, String[] types)
            throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        // A null types array means no filter; otherwise "TABLE" must appear exactly, case
        // included, or no rows are returned.
        if (types == null || Arrays.asList(types).contains("TABLE")) {
            for (GoogleSheetsTable table : tables(catalog, schemaPattern, tablePattern)) {
                // REMARKS carries the spreadsheet and sheet ids as "spreadsheetId=<id>;
                // sheetId=<id>", and the trailing canEdit fills the IS_WRITABLE column appended to
                // the ten standard fields.
                rows.add(new Object[]{null, table.schema, table.name, "TABLE",
                        "spreadsheetId=" + table.spreadsheetId + "; sheetId=" + table.sheet.id(),
                        null, null, null, null, null, table.canEdit
                });
            }
        }
        // Orders by TABLE_TYPE, TABLE_SCHEM and TABLE_NAME; since every type here is TABLE, the
        // order comes out by schema and then name.
        rows.sort(Comparator.comparing((Object[] row) -> (String) row[3])
                .thenComparing(row -> (String) row[1])
                .thenComparing(row -> (String) row[2]));
        return result(TABLE_FIELDS + ",IS_WRITABLE:BOOLEAN", rows);
    }

    @Override
    public ResultSet getColumns(
            String catalog, String schemaPattern, String tablePattern, String columnPattern)
            throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (GoogleSheetsTable table : tables(catalog, schemaPattern, tablePattern)) {
            // Hands the connection's open check to the table's column lookup.
            List<GoogleSheetsColumn> columns = table.columns(connection::checkOpen);
            for (int i = 0; i < columns.size(); i++) {
                GoogleSheetsColumn column = columns.get(i);
                // The index i counts every column of the table, so ORDINAL_POSITION keeps the
                // sheet position. For example, the third column is reported as 3 even when the
                // pattern skips the first two.
                if (GoogleSheetsNames.matchesPattern(column.name(), columnPattern)) {
                    // Every column is reported nullable with COLUMN_SIZE 0; DATA_TYPE comes from
                    // jdbcType() and the trailing EFFECTIVE_DATA_TYPE from type().
                    rows.add(new Object[]{null, table.schema, table.name, column.name(),
                            column.jdbcType().getVendorTypeNumber(), column.typeName(), 0, null,
                            null, null, DatabaseMetaData.columnNullable, null, null, null, null,
                            0, i + 1, "YES", null, null, null, null, "NO", "NO",
                            column.type().getVendorTypeNumber()
                    });
                }
            }
        }
        return result(COLUMN_FIELDS, rows);
    }

    /**
     * Reports no primary keys; the empty result still carries the expected column names and types.
     */
    @Override public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,KEY_SEQ:SMALLINT,PK_NAME",
                List.of());
    }

    @Override public ResultSet getIndexInfo(
            String catalog, String schema, String table, boolean unique, boolean approximate)
            throws SQLException {
        // The backslash at each text-block line end suppresses the newline, so result() receives
        // one unbroken comma-separated spec.
        return result("""
                        TABLE_CAT,TABLE_SCHEM,TABLE_NAME,NON_UNIQUE:BOOLEAN,INDEX_QUALIFIER,\
                        INDEX_NAME,TYPE:SMALLINT,ORDINAL_POSITION:SMALLINT,COLUMN_NAME,\
                        ASC_OR_DESC,CARDINALITY:BIGINT,PAGES:BIGINT,FILTER_CONDITION""",
                List.of());
    }

    @Override public ResultSet getBestRowIdentifier(
            String catalog, String schema, String table, int scope, boolean nullable)
            throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        if (matchesCatalog(catalog)) {
            // Resolves the table through the connection with both names quoted and discards the
            // result, so whatever the lookup throws propagates before ROWID is offered. A null
            // schema passes through as null, while a null table makes quote throw
            // NullPointerException.
            connection.table(schema == null ? null : quote(schema), quote(table));
            // Offers ROWID as a pseudo column of size 16 with only temporary scope, in line with
            // the session-local description given in getPseudoColumns.
            rows.add(new Object[]{(short) DatabaseMetaData.bestRowTemporary, "ROWID",
                    Types.ROWID, "ROWID", 16, null, (short) 0,
                    (short) DatabaseMetaData.bestRowPseudo});
        }
        return result("SCOPE:SMALLINT,COLUMN_NAME,DATA_TYPE:INTEGER,TYPE_NAME,"
                + "COLUMN_SIZE:INTEGER,BUFFER_LENGTH:INTEGER,DECIMAL_DIGITS:SMALLINT,"
                + "PSEUDO_COLUMN:SMALLINT", rows);
    }

    /**
     * Wraps a name in double quotes and doubles any inside it; for example a"b becomes "a""b".
     */
    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    @Override public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        return result("""
                        SCOPE:SMALLINT,COLUMN_NAME,DATA_TYPE:INTEGER,TYPE_NAME,COLUMN_SIZE:INTEGER,\
                        BUFFER_LENGTH:INTEGER,DECIMAL_DIGITS:SMALLINT,PSEUDO_COLUMN:SMALLINT""",
                List.of());
    }

    @Override public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        return result(KEY_FIELDS, List.of());
    }

    @Override public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        return result(KEY_FIELDS, List.of());
    }

    @Override public ResultSet getCrossReference(
            String parentCatalog, String parentSchema, String parentTable,
            String foreignCatalog, String foreignSchema, String foreignTable)
            throws SQLException {
        return result(KEY_FIELDS, List.of());
    }

    @Override public ResultSet getPseudoColumns(
            String catalog, String schemaPattern, String tablePattern, String columnPattern)
            throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        // ROWID is the only pseudo column, so a column pattern that rejects it yields no rows
        // without listing any tables.
        if (GoogleSheetsNames.matchesPattern("ROWID", columnPattern)) {
            for (GoogleSheetsTable table : tables(catalog, schemaPattern, tablePattern)) {
                // One row per matching table; its remark says the locator lasts only for the
                // session and that numeric predicates count rows from 1.
                rows.add(new Object[]{null, table.schema, table.name, "ROWID", Types.ROWID,
                        16, null, null, "NO_USAGE_RESTRICTIONS",
                        "Session-local sheet row locator; numeric predicates use "
                                + "one-based row numbers",
                        null, "NO"
                });
            }
        }
        return result("""
                        TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE:INTEGER,\
                        COLUMN_SIZE:INTEGER,DECIMAL_DIGITS:INTEGER,NUM_PREC_RADIX:INTEGER,\
                        COLUMN_USAGE,REMARKS,CHAR_OCTET_LENGTH:INTEGER,IS_NULLABLE""", rows);
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        // Nine types are offered, with STRUCT listed under the name CELL.
        List<JDBCType> types = new ArrayList<>(List.of(JDBCType.VARCHAR, JDBCType.BOOLEAN,
                JDBCType.DOUBLE, JDBCType.BIGINT, JDBCType.DATE, JDBCType.TIME,
                JDBCType.TIMESTAMP, JDBCType.STRUCT, JDBCType.ROWID));
        // Sorting by java.sql.Types code gives ROWID (-8), BIGINT (-5), DOUBLE (8), VARCHAR (12),
        // BOOLEAN (16), DATE, TIME and TIMESTAMP (91–93), then STRUCT (2002).
        types.sort(Comparator.comparingInt(JDBCType::getVendorTypeNumber));
        for (JDBCType type : types) {
            // Text and date/time types take a single quote as literal prefix and suffix; numbers,
            // booleans, cells and row ids take none.
            boolean quoted = type == JDBCType.VARCHAR || type == JDBCType.DATE
                    || type == JDBCType.TIME || type == JDBCType.TIMESTAMP;
            String name = type == JDBCType.STRUCT ? "CELL" : type.getName();
            // PRECISION is 0 and NUM_PREC_RADIX 10 for all types; only VARCHAR is case sensitive,
            // and every type is nullable and searchable.
            rows.add(new Object[]{name, type.getVendorTypeNumber(), 0,
                    quoted ? "'" : null, quoted ? "'" : null, null,
                    (short) typeNullable, type == JDBCType.VARCHAR,
                    (short) typeSearchable, false, false, false, name, (short) 0, (short) 0,
                    null, null, 10
            });
        }
        return result("""
                        TYPE_NAME,DATA_TYPE:INTEGER,PRECISION:INTEGER,LITERAL_PREFIX,\
                        LITERAL_SUFFIX,CREATE_PARAMS,NULLABLE:SMALLINT,CASE_SENSITIVE:BOOLEAN,\
                        SEARCHABLE:SMALLINT,UNSIGNED_ATTRIBUTE:BOOLEAN,FIXED_PREC_SCALE:BOOLEAN,\
                        AUTO_INCREMENT:BOOLEAN,LOCAL_TYPE_NAME,MINIMUM_SCALE:SMALLINT,\
                        MAXIMUM_SCALE:SMALLINT,SQL_DATA_TYPE:INTEGER,SQL_DATETIME_SUB:INTEGER,\
                        NUM_PREC_RADIX:INTEGER""", rows);
    }

    @Override public String getDatabaseProductName() { return "Google Sheets"; }

    /**
     * Product version numbers come from the Google API client library's GoogleUtils constants
     * rather than from the service.
     */
    @Override public String getDatabaseProductVersion() { return GoogleUtils.VERSION; }

    @Override public int getDatabaseMajorVersion() { return GoogleUtils.MAJOR_VERSION; }

    @Override public int getDatabaseMinorVersion() { return GoogleUtils.MINOR_VERSION; }

    @Override public String getDriverName() { return GoogleSheetsDriver.NAME; }

    /**
     * Matches the 1 and 0 returned just below and by the driver's getMajorVersion and
     * getMinorVersion.
     */
    @Override public String getDriverVersion() { return "1.0"; }

    @Override public int getDriverMajorVersion() { return 1; }

    @Override public int getDriverMinorVersion() { return 0; }

    @Override public int getJDBCMajorVersion() { return 4; }

    @Override public int getJDBCMinorVersion() { return 3; }

    /**
     * Follows the connection's read-only flag instead of a fixed value.
     */
    @Override public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }

    @Override public boolean supportsBatchUpdates() { return true; }

    @Override public boolean allTablesAreSelectable() { return true; }

    @Override public String getSchemaTerm() { return "spreadsheet"; }

    @Override public boolean storesMixedCaseIdentifiers() { return true; }

    @Override public boolean supportsMixedCaseQuotedIdentifiers() { return true; }

    @Override public boolean storesMixedCaseQuotedIdentifiers() { return true; }

    @Override public boolean supportsTableCorrelationNames() { return true; }

    @Override public boolean supportsOrderByUnrelated() { return true; }

    @Override public boolean supportsLikeEscapeClause() { return true; }

    /**
     * A query may name only one table; joins are also reported unsupported further down.
     */
    @Override public int getMaxTablesInSelect() { return 1; }

    /**
     * ROWID_VALID_OTHER fits locators described as session-local rather than tied to a transaction
     * or to the stored rows.
     */
    @Override public RowIdLifetime getRowIdLifetime() {
        return RowIdLifetime.ROWID_VALID_OTHER;
    }

    /**
     * There are no transactions: TRANSACTION_NONE is the default and every isolation level is
     * refused.
     */
    @Override public int getDefaultTransactionIsolation() { return Connection.TRANSACTION_NONE; }

    @Override public boolean supportsTransactionIsolationLevel(int level) { return false; }

    /**
     * Only forward-only result sets are claimed, and with concurrency only read-only; any other
     * combination returns false.
     */
    @Override public boolean supportsResultSetType(int type) {
        return type == ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override public boolean supportsResultSetConcurrency(int type, int concurrency) {
        return supportsResultSetType(type) && concurrency == ResultSet.CONCUR_READ_ONLY;
    }

    /**
     * Only HOLD_CURSORS_OVER_COMMIT is claimed, matching getResultSetHoldability.
     */
    @Override public boolean supportsResultSetHoldability(int holdability) {
        return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    @Override public int getResultSetHoldability() { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }

    @Override public boolean supportsAlterTableWithAddColumn() { return false; }

    @Override public boolean supportsAlterTableWithDropColumn() { return false; }

    @Override public boolean supportsConvert() { return false; }

    @Override public boolean supportsConvert(int fromType, int toType) { return false; }

    /**
     * GROUP BY and every SQL grammar level are reported unsupported.
     */
    @Override public boolean supportsGroupBy() { return false; }

    @Override public boolean supportsMinimumSQLGrammar() { return false; }

    @Override public boolean supportsCoreSQLGrammar() { return false; }

    @Override public boolean supportsANSI92EntryLevelSQL() { return false; }

    @Override public boolean supportsANSI92IntermediateSQL() { return false; }

    @Override public boolean supportsANSI92FullSQL() { return false; }

    @Override public boolean supportsOuterJoins() { return false; }

    @Override public boolean supportsFullOuterJoins() { return false; }

    /**
     * Schema and catalog qualifiers are denied in procedure calls, definitions and privileges, and
     * catalogs are also denied in data manipulation.
     */
    @Override public boolean supportsSchemasInProcedureCalls() { return false; }

    @Override public boolean supportsSchemasInTableDefinitions() { return false; }

    @Override public boolean supportsSchemasInIndexDefinitions() { return false; }

    @Override public boolean supportsSchemasInPrivilegeDefinitions() { return false; }

    @Override public boolean supportsCatalogsInDataManipulation() { return false; }

    @Override public boolean supportsCatalogsInProcedureCalls() { return false; }

    @Override public boolean supportsCatalogsInTableDefinitions() { return false; }

    @Override public boolean supportsCatalogsInIndexDefinitions() { return false; }

    @Override public boolean supportsCatalogsInPrivilegeDefinitions() { return false; }
}
