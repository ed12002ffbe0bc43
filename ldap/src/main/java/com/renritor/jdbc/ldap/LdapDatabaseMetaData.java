/*
 * Answers JDBC metadata calls for an LDAP connection from the schema that connection already
 * holds. Object classes become tables of the single type TABLE, and their attributes become
 * columns typed VARCHAR or OTHER. Every result set is an in-memory LdapResultSet built by result
 * from a fixed column-name array, an optional type array and a list of row arrays. getTables and
 * getColumns share tables, which applies the JDBC search patterns and the catalog and schema rule.
 * By default tables also runs a one-row query per candidate class and keeps only classes that have
 * entries. Product and driver facts are constants, and the connection is reported as read-only and
 * forward-only.
 */
package com.renritor.jdbc.ldap;

import com.renritor.jdbc.model.AbstractJdbcDatabaseMetaData;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Object classes are reported as tables and their attributes as columns. There is no catalog and
 * no schema; every result is built in memory from the schema the connection discovered.
 */
final class LdapDatabaseMetaData extends AbstractJdbcDatabaseMetaData<LdapConnection> {
    /**
     * Set on every table and column while the built-in fallback schema is in use.
     */
    private static final String FALLBACK_REMARK = "Built-in object class; the server schema was unavailable";
    /**
     * No type array goes with these names, so getTables reports all ten columns as VARCHAR. Row
     * arrays in getTables must keep this order and length.
     */
    private static final String[] TABLE_COLUMNS = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE",
            "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION"};
    private static final String[] COLUMN_COLUMNS = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME",
            "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE",
            "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION",
            "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT",
            "IS_GENERATEDCOLUMN"};
    /**
     * Parallel to COLUMN_COLUMNS: entry i is the SQL type of column i, and both arrays have 24
     * entries. The rows built in getColumns follow the same positions.
     */
    private static final int[] COLUMN_TYPES = {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
            Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER,
            Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER,
            Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.VARCHAR,
            Types.VARCHAR};
    private static final String[] TYPE_INFO_COLUMNS = {"TYPE_NAME", "DATA_TYPE", "PRECISION", "LITERAL_PREFIX",
            "LITERAL_SUFFIX", "CREATE_PARAMS", "NULLABLE", "CASE_SENSITIVE", "SEARCHABLE", "UNSIGNED_ATTRIBUTE",
            "FIXED_PREC_SCALE", "AUTO_INCREMENT", "LOCAL_TYPE_NAME", "MINIMUM_SCALE", "MAXIMUM_SCALE",
            "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "NUM_PREC_RADIX"};
    /**
     * Parallel to TYPE_INFO_COLUMNS, 18 entries each. The SMALLINT slots match the short values
     * that getTypeInfo puts in NULLABLE, SEARCHABLE and the two scale columns.
     */
    private static final int[] TYPE_INFO_TYPES = {Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.VARCHAR,
            Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.BOOLEAN, Types.SMALLINT, Types.BOOLEAN,
            Types.BOOLEAN, Types.BOOLEAN, Types.VARCHAR, Types.SMALLINT, Types.SMALLINT, Types.INTEGER,
            Types.INTEGER, Types.INTEGER};
    private static final String[] INDEX_COLUMNS = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE",
            "INDEX_QUALIFIER", "INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC",
            "CARDINALITY", "PAGES", "FILTER_CONDITION"};
    /**
     * Typed even though getIndexInfo returns no rows, so callers still see the JDBC column types.
     */
    private static final int[] INDEX_TYPES = {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BOOLEAN,
            Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.SMALLINT, Types.VARCHAR, Types.VARCHAR,
            Types.BIGINT, Types.BIGINT, Types.VARCHAR};

    LdapDatabaseMetaData(LdapConnection connection) {
        // The connection's configured URL goes to the base class together with the connection
        // itself.
        super(connection, connection.config.url);
    }

    @Override
    public String getDatabaseProductName() {
        return "LDAP";
    }

    @Override
    public String getDatabaseProductVersion() {
        // The protocol version the driver asks for (java.naming.ldap.version).
        return "3";
    }

    @Override
    public String getDriverName() {
        return LdapDriver.DRIVER_NAME;
    }

    @Override
    public String getDriverVersion() {
        return "1.0";
    }

    @Override
    public int getDriverMajorVersion() {
        return 1;
    }

    @Override
    public int getDriverMinorVersion() {
        return 0;
    }

    @Override
    public int getJDBCMajorVersion() {
        return 4;
    }

    @Override
    public int getJDBCMinorVersion() {
        return 3;
    }

    @Override
    public String getUserName() {
        return connection.config.user;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public boolean allTablesAreSelectable() {
        return true;
    }

    @Override
    public boolean supportsResultSetType(int type) {
        // Only forward-only is accepted. supportsResultSetConcurrency additionally requires
        // read-only, so every scrollable or updatable combination is refused.
        return type == ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) {
        return supportsResultSetType(type) && concurrency == ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public ResultSet getCatalogs() {
        // No catalogs exist: a one-column result with no rows. Every other result puts null in
        // TABLE_CAT.
        return result(new String[]{"TABLE_CAT"}, null, List.of());
    }

    @Override
    public ResultSet getSchemas() {
        return getSchemas(null, null);
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) {
        // Both arguments are ignored because there are no schemas to filter.
        return result(new String[]{"TABLE_SCHEM", "TABLE_CATALOG"}, null, List.of());
    }

    @Override
    public ResultSet getTableTypes() {
        return result(new String[]{"TABLE_TYPE"}, null, List.<Object[]>of(new Object[]{"TABLE"}));
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
            throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        // A null types array means any type. Otherwise TABLE must be among the entries, matched
        // without regard to case, so a request for {"VIEW"} yields no rows.
        if (types == null || Arrays.stream(types).anyMatch("TABLE"::equalsIgnoreCase)) {
            for (String table : tables(catalog, schemaPattern, tableNamePattern)) {
                // Catalog and schema are null, the type is TABLE, and REMARKS holds the fallback
                // note or null.
                rows.add(new Object[]{null, null, table, "TABLE", remark(), null, null, null, null, null});
            }
        }
        return result(TABLE_COLUMNS, null, rows);
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
                                String columnNamePattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        // Compiled once and then tested against each attribute name. A null pattern matches every
        // column.
        Pattern columnPattern = pattern(columnNamePattern);
        for (String table : tables(catalog, schemaPattern, tableNamePattern)) {
            // ORDINAL_POSITION is index + 1 within this full list, so a column keeps its number
            // when the pattern filters others out. For example, dn comes first and is 1.
            List<LdapSchema.Column> columns = connection.schema.columns(table);
            for (int index = 0; index < columns.size(); index++) {
                LdapSchema.Column column = columns.get(index);
                if (!columnPattern.matcher(column.name()).matches()) {
                    continue;
                }
                String typeName = connection.schema.sqlTypeName(column.name());
                // Same rule as table queries: VARCHAR text, every DN type is OTHER.
                int dataType = typeName.equals("VARCHAR") ? Types.VARCHAR : Types.OTHER;
                // A required attribute gives columnNoNulls and IS_NULLABLE "NO"; any other
                // attribute gives columnNullable and "YES". Size, digits and radix stay null, and
                // both the auto-increment and generated flags are always "NO".
                rows.add(new Object[]{null, null, table, column.name(), dataType, typeName, null, null, null, null,
                        column.required() ? DatabaseMetaData.columnNoNulls : DatabaseMetaData.columnNullable,
                        remark(), null, null, null, null, index + 1, column.required() ? "NO" : "YES", null, null,
                        null, null, "NO", "NO"});
            }
        }
        return result(COLUMN_COLUMNS, COLUMN_TYPES, rows);
    }

    @Override
    public ResultSet getTypeInfo() {
        List<Object[]> rows = new ArrayList<>();
        // Three fixed types. VARCHAR maps to Types.VARCHAR and both DN types map to OTHER, the
        // same split getColumns uses. Each type is nullable and searchable, and its literals are
        // quoted with single quotes.
        for (String name : List.of("VARCHAR", "LDAP_DN", "LDAP_DN_VALUES")) {
            rows.add(new Object[]{name, name.equals("VARCHAR") ? Types.VARCHAR : Types.OTHER, null, "'", "'", null,
                    (short) DatabaseMetaData.typeNullable, false, (short) DatabaseMetaData.typeSearchable, false,
                    false, false, name, (short) 0, (short) 0, null, null, null});
        }
        return result(TYPE_INFO_COLUMNS, TYPE_INFO_TYPES, rows);
    }

    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) {
        // No indexes exist: the JDBC column layout and types are returned with no rows.
        return result(INDEX_COLUMNS, INDEX_TYPES, List.of());
    }

    private String remark() {
        // The remark is non-null only while the connection's schema is the built-in fallback.
        return connection.schema.fallback ? FALLBACK_REMARK : null;
    }

    /**
     * Object classes matching the pattern. With showOnlyCommonObjectClasses, these are the common
     * classes the schema knows, without looking at entries; otherwise every class that has at least
     * one entry under the base DN. Catalog and schema exist only as "" (or unspecified).
     */
    private List<String> tables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        List<String> tables = new ArrayList<>();
        // && binds tighter than ||, so no tables come back when the catalog is non-empty, or when
        // the schema pattern cannot match the empty string. For example, catalog "somewhere" gives
        // none; a schema pattern of null or "%" matches "" and passes; "x" does not.
        if (catalog != null && !catalog.isEmpty() || !pattern(schemaPattern).matcher("").matches()) {
            return tables;
        }
        Pattern tablePattern = pattern(tableNamePattern);
        // A case-insensitive TreeSet folds names that differ only by case into one. It also sorts
        // them alphabetically, ignoring case, which fixes the row order of getTables and
        // getColumns.
        Set<String> candidates = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        if (connection.config.showOnlyCommonObjectClasses) {
            for (String common : LdapSchema.fallback().tables()) {
                try {
                    // Each fallback name is resolved through the server schema, so the server's
                    // form of the name is kept. A class the server lacks throws and is left out.
                    candidates.add(connection.schema.table(common));
                } catch (SQLException unknown) {
                    // Not in this server's schema.
                }
            }
        } else {
            candidates.addAll(connection.schema.tables());
        }
        for (String table : candidates) {
            // hasEntries runs only for names that already match the pattern, so excluded classes
            // cost no query. With showOnlyCommonObjectClasses set, it never runs at all.
            if (tablePattern.matcher(table).matches()
                    && (connection.config.showOnlyCommonObjectClasses || hasEntries(table))) {
                tables.add(table);
            }
        }
        return tables;
    }

    /**
     * Runs a one-row table query, so the check has the query timeout, paging and DomainScope of
     * any other query.
     */
    private boolean hasEntries(String table) throws SQLException {
        // The table name is quoted so it parses as one identifier even when it is not a plain
        // word, such as an OID. Only whether a first row exists matters, and a failing query
        // propagates out of getTables or getColumns.
        try (Statement statement = connection.createStatement();
             ResultSet entries = statement.executeQuery("SELECT dn FROM \"" + table + "\" LIMIT 1")) {
            return entries.next();
        }
    }

    /**
     * A JDBC search pattern as a case-insensitive regular expression: '%' is any text, '_' one
     * character, and '\' escapes the next character. Null matches everything.
     */
    private static Pattern pattern(String searchPattern) {
        if (searchPattern == null) {
            return Pattern.compile(".*", Pattern.DOTALL);
        }
        StringBuilder regex = new StringBuilder();
        for (int index = 0; index < searchPattern.length(); index++) {
            char c = searchPattern.charAt(index);
            // A backslash that is the last character has nothing to escape, so it falls to the
            // final branch and is matched literally.
            if (c == '\\' && index + 1 < searchPattern.length()) {
                // ++index consumes the escaped character so the loop does not read it again. For
                // example, "a\_" matches only "a_", never "ab".
                regex.append(Pattern.quote(Character.toString(searchPattern.charAt(++index))));
            } else if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                // Each literal is quoted so regex metacharacters such as '.' or '(' match only
                // themselves.
                regex.append(Pattern.quote(Character.toString(c)));
            }
        }
        // Callers use matches(), so the pattern must cover the whole name. For example, "INET%"
        // matches inetOrgPerson, and "mai_" matches mail but nothing longer. UNICODE_CASE folds
        // case beyond ASCII, and DOTALL lets '%' and '_' match line breaks.
        return Pattern.compile(regex.toString(), Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /**
     * Metadata results are LdapResultSets without a statement. Null types make every column
     * VARCHAR.
     */
    private static ResultSet result(String[] names, int[] types, List<Object[]> rows) {
        // Only names and optional types go into columns; the remaining column details are passed
        // as null.
        return new LdapResultSet(null, LdapResultSet.columns(null, names, null, types, null), rows);
    }
}
