/*
 * Builds each metadata result as a list of Object arrays that result turns into an in-memory
 * result set; each column's type follows its first non-null value. Name filters go through
 * pattern, and tables applies the schema and table filters that getTables and getColumns share.
 * Only getColumns reads a table's structure, and that read can fail for each table separately. The
 * driver name and version come from the connection's driver.
 */
package com.renritor.jdbc.files.api;

import com.renritor.jdbc.base.CachedJdbcResultSet;
import com.renritor.jdbc.base.CachedJdbcResultSetMetaData;
import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.files.FFPropertiesFactory;
import com.renritor.jdbc.files.database.FFDatabase;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.model.AbstractJdbcDatabaseMetaData;

import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Answers the schema, table and column listings from the scanned tables, without loading data.
 * Name patterns take % and _ (escape \) and ignore case, as the SQL names do. Tables are in one
 * catalog-less database; a table whose structure cannot be read is left out of getColumns and
 * reported as a connection warning.
 */
public class FFDatabaseMetaData extends AbstractJdbcDatabaseMetaData<FFConnection> {

    private final FFDatabase database;
    /**
     * Used only to list the property definitions in getClientInfoProperties.
     */
    private final FFPropertiesFactory<?> propertiesFactory;

    public FFDatabaseMetaData(FFConnection connection, String url, FFDatabase database,
            FFPropertiesFactory<?> propertiesFactory) {
        super(connection, url);
        this.database = database;
        this.propertiesFactory = propertiesFactory;
    }

    @Override
    public String getDatabaseProductName() throws SQLException {
        return "Flat files";
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {
        return getDriverVersion();
    }

    @Override
    public String getDriverName() throws SQLException {
        return connection.getDriver().getDriverIdentifier();
    }

    @Override
    public String getDriverVersion() throws SQLException {
        // With major 1 and minor 2 this gives "1.2"; getDatabaseProductVersion returns the same
        // text.
        return getDriverMajorVersion() + "." + getDriverMinorVersion();
    }

    @Override
    public int getDriverMajorVersion() {
        return connection.getDriver().getMajorVersion();
    }

    @Override
    public int getDriverMinorVersion() {
        return connection.getDriver().getMinorVersion();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return true;
    }

    @Override
    public boolean usesLocalFiles() throws SQLException {
        return true;
    }

    @Override
    public boolean allTablesAreSelectable() throws SQLException {
        return true;
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        // Both null arguments match every schema.
        return getSchemas(null, null);
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        Pattern schema = pattern(schemaPattern);
        // Names are deduplicated because many tables share a schema. The catalog argument is
        // ignored and TABLE_CATALOG is always null.
        List<Object[]> rows = database.tables().stream()
                .map(table -> table.name().schema().name())
                .distinct()
                .filter(name -> schema.matcher(name).matches())
                .sorted()
                .map(name -> new Object[]{name, null})
                .toList();
        return result(rows, "TABLE_SCHEM", "TABLE_CATALOG");
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        // TABLE is the only type listed.
        return result(List.<Object[]>of(new Object[]{"TABLE"}), "TABLE_TYPE");
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
            throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        // A null types array, or one containing TABLE in any case, lists tables; any other filter
        // gives an empty result.
        if (types == null || Arrays.stream(types).anyMatch("TABLE"::equalsIgnoreCase)) {
            for (FFTable<?, ?> table : tables(schemaPattern, tableNamePattern)) {
                // REMARKS holds the table's data files as text; the catalog and type columns are
                // null.
                rows.add(new Object[]{null, table.name().schema().name(), table.name().name(), "TABLE",
                        table.tableSource().dataFiles().toString(), null, null, null, null, null});
            }
        }
        return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT",
                "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION");
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
            throws SQLException {
        Pattern column = pattern(columnNamePattern);
        List<Object[]> rows = new ArrayList<>();
        for (FFTable<?, ?> table : tables(schemaPattern, tableNamePattern)) {
            List<? extends ColumnInfo<?>> columns;
            // An unreadable table becomes a warning on the connection, and the other tables are
            // still listed.
            try {
                columns = table.structure().columns();
            } catch (IOException e) {
                connection.addWarning("Table " + table.name().name() + " has no readable structure: " + FFConnection.describe(e), e);
                continue;
            }
            for (int i = 0; i < columns.size(); i++) {
                ColumnInfo<?> info = columns.get(i);
                // Filtered columns are skipped but i still counts them, so ORDINAL_POSITION is the
                // column's place in the table, not in this result.
                if (!column.matcher(info.columnName()).matches()) {
                    continue;
                }
                // typeOf gives the same FFSQLType that the H2 table is built from, so unknown and
                // NULL types are listed as VARCHAR here too.
                JDBCType type = JDBCType.valueOf(FFConnection.typeOf(info).getVendorTypeNumber());
                // COLUMN_SIZE is the precision and NUM_PREC_RADIX is 10, and every column is
                // reported as nullable. REMARKS carries the label only when it differs from the
                // name.
                rows.add(new Object[]{null, table.name().schema().name(), table.name().name(), info.columnName(),
                        type.getVendorTypeNumber(), type.getName(), info.precision(), null, null, 10,
                        DatabaseMetaData.columnNullable,
                        info.columnLabel() == null || info.columnLabel().equals(info.columnName()) ? null : info.columnLabel(),
                        null, null, null, null, i + 1, "YES", null, null, null, null, "NO", "NO"});
            }
        }
        return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME",
                "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF",
                "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE",
                "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT",
                "IS_GENERATEDCOLUMN");
    }

    /**
     * The connection properties this driver knows, with their values on this connection.
     */
    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        FFProperties properties = connection.getProperties();
        List<Object[]> rows = new ArrayList<>();
        // A properties object made from an empty map supplies only the list of definitions. Each
        // value is read from this connection's properties, or is the default when unset.
        for (FFPropertyInfo<?> property : propertiesFactory.createProperties(java.util.Map.of()).implementationProperties()) {
            Object value = properties.getProperty(property);
            // MAX_LEN is 0, and DEFAULT_VALUE holds this connection's value as text, or null when
            // there is none.
            rows.add(new Object[]{property.name(), 0, value == null ? null : String.valueOf(value), property.description()});
        }
        return result(rows, "NAME", "MAX_LEN", "DEFAULT_VALUE", "DESCRIPTION");
    }

    private List<FFTable<?, ?>> tables(String schemaPattern, String tableNamePattern) {
        Pattern schema = pattern(schemaPattern);
        Pattern table = pattern(tableNamePattern);
        // Both names must match their pattern; the scanned order of the tables is kept.
        return database.tables().stream()
                .filter(t -> schema.matcher(t.name().schema().name()).matches() && table.matcher(t.name().name()).matches())
                .toList();
    }

    /**
     * A JDBC name pattern as a regex: % any text, _ one character, \ escapes; null matches all.
     */
    private static Pattern pattern(String namePattern) {
        // A null pattern matches every name, the empty one included.
        if (namePattern == null) {
            return Pattern.compile(".*", Pattern.DOTALL);
        }
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < namePattern.length(); i++) {
            char c = namePattern.charAt(i);
            // A backslash quotes the next character, so \_ matches only an underscore. A trailing
            // backslash has nothing to escape and falls through to be matched literally.
            if (c == '\\' && i + 1 < namePattern.length()) {
                regex.append(Pattern.quote(String.valueOf(namePattern.charAt(++i))));
            } else if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                // Every other character is quoted, so regex characters such as . or ( match only
                // themselves. For example, a\_b% matches a_b, A_bc and a_b.csv but not axb.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // Matching is case-insensitive across Unicode, and DOTALL lets % and _ match line breaks.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    }

    @SuppressWarnings("unchecked")
    private static ResultSet result(List<Object[]> rows, String... names) {
        // A generic array cannot be created, hence the raw array and the unchecked suppression.
        ColumnInfo<Object[]>[] columns = new ColumnInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            int position = i;
            // Integer gives INTEGER and any other value VARCHAR. A column with no non-null value,
            // as in an empty result, is VARCHAR.
            JDBCType type = rows.stream().map(row -> row[position]).filter(v -> v != null).findFirst()
                    .map(v -> v instanceof Integer ? JDBCType.INTEGER : JDBCType.VARCHAR).orElse(JDBCType.VARCHAR);
            // Names are upper-cased, and each column reads the row array at its own position.
            columns[i] = new ColumnInfo<>(names[i].toUpperCase(Locale.ROOT), type, row -> row[position]);
        }
        // No statement owns these result sets, so the statement argument is null.
        return new CachedJdbcResultSet<Statement, CachedJdbcResultSetMetaData<Statement, Object[]>, Object[]>(
                null, new CachedJdbcResultSetMetaData<>(null, columns), rows.toArray(Object[][]::new));
    }
}
