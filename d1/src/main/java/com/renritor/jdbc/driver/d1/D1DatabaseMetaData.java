package com.renritor.jdbc.driver.d1;

import com.renritor.jdbc.model.AbstractJdbcDatabaseMetaData;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Catalogs are the account's D1 databases, each with the one SQLite schema "main". Tables and
 * columns are read from sqlite_master and pragma_table_info of each database. The result sets are
 * built in memory and belong to no statement.
 */
final class D1DatabaseMetaData extends AbstractJdbcDatabaseMetaData<D1Connection> {
    private static final String PRODUCT_NAME = "Cloudflare D1";
    private static final String SCHEMA = "main";
    /** SQLite's own tables and the ones D1 reserves are not listed. */
    private static final String USER_OBJECTS = "m.type IN ('table', 'view')"
        + " AND m.name NOT LIKE 'sqlite\\_%' ESCAPE '\\' AND m.name NOT LIKE '\\_cf\\_%' ESCAPE '\\'";
    private static final String TABLES_QUERY = "SELECT m.name, m.type FROM sqlite_master AS m WHERE "
        + USER_OBJECTS + " AND m.name LIKE ? ESCAPE '\\' ORDER BY m.name";
    private static final String COLUMNS_QUERY = "SELECT m.name, p.cid, p.name, p.type, p.\"notnull\", p.dflt_value"
        + " FROM sqlite_master AS m JOIN pragma_table_info(m.name) AS p WHERE " + USER_OBJECTS
        + " AND m.name LIKE ? ESCAPE '\\' AND p.name LIKE ? ESCAPE '\\' ORDER BY m.name, p.cid";
    private static final String[] TABLE_COLUMNS = {
        "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM",
        "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION"
    };
    private static final String[] COLUMN_COLUMNS = {
        "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE",
        "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF",
        "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE",
        "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT",
        "IS_GENERATEDCOLUMN"
    };

    D1DatabaseMetaData(D1Connection connection, String url) {
        super(connection, url);
    }

    @Override
    public String getDatabaseProductName() {
        return PRODUCT_NAME;
    }

    /** The D1 version of the connection's database, as the API reports it. */
    @Override
    public String getDatabaseProductVersion() throws SQLException {
        return connection.statementDatabase().version();
    }

    @Override
    public String getDriverName() {
        return D1Driver.DRIVER_NAME;
    }

    @Override
    public String getDriverVersion() {
        return D1Driver.DRIVER_VERSION_MAJOR + "." + D1Driver.DRIVER_VERSION_MINOR;
    }

    @Override
    public int getDriverMajorVersion() {
        return D1Driver.DRIVER_VERSION_MAJOR;
    }

    @Override
    public int getDriverMinorVersion() {
        return D1Driver.DRIVER_VERSION_MINOR;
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
        return connection.config().accountId;
    }

    @Override
    public String getCatalogTerm() {
        return "database";
    }

    @Override
    public ResultSet getCatalogs() throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (D1Database database : connection.refreshDatabases()) {
            rows.add(new Object[] { database.name() });
        }
        rows.sort((left, right) -> ((String) left[0]).compareTo((String) right[0]));
        return result(new String[] { "TABLE_CAT" }, rows);
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        return getSchemas(null, null);
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        if (matches(schemaPattern, SCHEMA)) {
            for (D1Database database : databases(catalog)) {
                rows.add(new Object[] { SCHEMA, database.name() });
            }
        }
        return result(new String[] { "TABLE_SCHEM", "TABLE_CATALOG" }, rows);
    }

    @Override
    public ResultSet getTableTypes() {
        return result(new String[] { "TABLE_TYPE" }, List.of(new Object[] { "TABLE" }, new Object[] { "VIEW" }));
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
            throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        List<String> wanted = types == null ? null : Arrays.asList(types);
        if (matches(schemaPattern, SCHEMA)) {
            for (D1Database database : databases(catalog)) {
                for (Object[] table : query(database, TABLES_QUERY, pattern(tableNamePattern))) {
                    String type = ((String) table[1]).toUpperCase(Locale.ROOT);
                    if (wanted == null || wanted.contains(type)) {
                        rows.add(new Object[] { database.name(), SCHEMA, table[0], type, null, null, null, null, null, null });
                    }
                }
            }
        }
        // JDBC order: TABLE_TYPE, TABLE_CAT, TABLE_NAME (each database's rows come sorted by name).
        rows.sort(Comparator.comparing((Object[] row) -> (String) row[3]).thenComparing(row -> (String) row[0]));
        return result(TABLE_COLUMNS, rows);
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
            throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        if (matches(schemaPattern, SCHEMA)) {
            for (D1Database database : databases(catalog)) {
                for (Object[] column : query(database, COLUMNS_QUERY, pattern(tableNamePattern), pattern(columnNamePattern))) {
                    String typeName = column[3] == null ? "" : (String) column[3];
                    int dataType = dataType(typeName);
                    boolean notNull = ((Number) column[4]).intValue() != 0;
                    boolean numeric = dataType == Types.INTEGER || dataType == Types.DOUBLE || dataType == Types.NUMERIC;
                    rows.add(new Object[] {
                        database.name(), SCHEMA, column[0], column[2], dataType, typeName, null, null, null,
                        numeric ? 10 : null,
                        notNull ? DatabaseMetaData.columnNoNulls : DatabaseMetaData.columnNullable,
                        null, column[5], null, null, null, ((Number) column[1]).intValue() + 1,
                        notNull ? "NO" : "YES", null, null, null, null, "", "NO"
                    });
                }
            }
        }
        // JDBC order: TABLE_CAT, TABLE_NAME, ORDINAL_POSITION (each database's rows come in that order).
        rows.sort(Comparator.comparing((Object[] row) -> (String) row[0]));
        return result(COLUMN_COLUMNS, rows);
    }

    /** The JDBC type of SQLite's type affinity for a declared column type. */
    private static int dataType(String declared) {
        String type = declared.toUpperCase(Locale.ROOT);
        if (type.contains("INT")) {
            return Types.INTEGER;
        }
        if (type.contains("CHAR") || type.contains("CLOB") || type.contains("TEXT")) {
            return Types.VARCHAR;
        }
        if (type.contains("BLOB") || type.isEmpty()) {
            return Types.BLOB;
        }
        if (type.contains("REAL") || type.contains("FLOA") || type.contains("DOUB")) {
            return Types.DOUBLE;
        }
        return Types.NUMERIC;
    }

    /** A null catalog means every database; otherwise the database of that name. */
    private List<D1Database> databases(String catalog) throws SQLException {
        List<D1Database> selected = new ArrayList<>();
        for (D1Database database : connection.refreshDatabases()) {
            if (catalog == null || catalog.equals(database.name())) {
                selected.add(database);
            }
        }
        return selected;
    }

    /** Runs the query against one database through a statement aimed at it, and returns all rows. */
    private List<Object[]> query(D1Database database, String sql, String... parameters) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (D1Statement statement = new D1Statement(connection, sql, Statement.NO_GENERATED_KEYS, database)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setString(i + 1, parameters[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                int count = resultSet.getMetaData().getColumnCount();
                while (resultSet.next()) {
                    Object[] row = new Object[count];
                    for (int i = 0; i < count; i++) {
                        row[i] = resultSet.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static ResultSet result(String[] columns, List<Object[]> rows) {
        return D1Statement.createResultSet(null, columns, rows.toArray(new Object[0][]));
    }

    private static String pattern(String pattern) {
        return pattern == null ? "%" : pattern;
    }

    /** JDBC pattern match: '%' any run, '_' any character, '\' escapes; null matches all. */
    private static boolean matches(String pattern, String value) {
        if (pattern == null) {
            return true;
        }
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < pattern.length()) {
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return value.matches(regex.toString());
    }
}
