/*
 * Answers JDBC metadata calls for a Couchbase connection by building queries over the
 * system:buckets, system:all_scopes, system:keyspaces and system:indexes catalogs, plus inline
 * literals for type info. Each list method starts from a SELECT ending in WHERE TRUE and lets
 * condition() append one AND clause and one argument for each non-null filter. It then hands the
 * text and arguments to query(), which binds them in the order they were appended. Product name
 * and version are fetched from the server once and cached, while driver facts come from
 * CouchbaseDriver constants.
 */
package com.renritor.jdbc.couchbase;

import com.renritor.jdbc.model.AbstractJdbcDatabaseMetaData;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CouchbaseDatabaseMetaData extends AbstractJdbcDatabaseMetaData<CouchbaseConnection> {
  private static final String PRODUCT_INFO_QUERY = "SELECT 'Couchbase Server' AS PRODUCT_NAME, DS_VERSION() AS PRODUCT_VERSION";

  // Keyspaces are mapped as bucket -> catalog, scope -> schema, collection -> table;
  // bucket-level keyspaces fall back to the '_default' scope and collection.
  private static final String KEYSPACE_CATALOG = "IFMISSINGORNULL(k.`bucket`, k.`name`)";
  private static final String KEYSPACE_SCHEMA =
      "IFMISSINGORNULL(k.`scope`, '_default')";
  /**
   * A keyspace row without a bucket field stands for a whole bucket, so its name becomes the
   * catalog and both schema and table read '_default'. For example, the bucket row travel maps to
   * travel/_default/_default, while collection airline in scope inventory of bucket travel maps to
   * travel/inventory/airline.
   */
  private static final String KEYSPACE_TABLE =
      "CASE WHEN k.`bucket` IS MISSING THEN '_default' ELSE k.`name` END";
  /**
   * Index rows use the same mapping through bucket_id, scope_id and keyspace_id, so an index on a
   * bucket-level keyspace reports table '_default'.
   */
  private static final String INDEX_CATALOG =
      "IFMISSINGORNULL(idx.`bucket_id`, idx.`keyspace_id`)";
  private static final String INDEX_SCHEMA =
      "IFMISSINGORNULL(idx.`scope_id`, '_default')";
  private static final String INDEX_TABLE =
      "CASE WHEN idx.`bucket_id` IS MISSING THEN '_default' ELSE idx.`keyspace_id` END";

  /**
   * Both fields are filled together by readProductInfo(); a non-null version means the name is set
   * too.
   */
  private String databaseProductName;
  private String databaseProductVersion;

  CouchbaseDatabaseMetaData(CouchbaseConnection connection, String url) {
    super(connection, url);
  }

  @Override
  public String getDatabaseProductName() throws SQLException {
    readProductInfo();
    return databaseProductName;
  }

  @Override
  public String getDatabaseProductVersion() throws SQLException {
    readProductInfo();
    return databaseProductVersion;
  }

  @Override
  public String getDriverName() {
    return CouchbaseDriver.DRIVER_NAME;
  }

  @Override
  public String getDriverVersion() {
    return CouchbaseDriver.DRIVER_VERSION_MAJOR + "." + CouchbaseDriver.DRIVER_VERSION_MINOR;
  }

  @Override
  public int getDriverMajorVersion() {
    return CouchbaseDriver.DRIVER_VERSION_MAJOR;
  }

  @Override
  public int getDriverMinorVersion() {
    return CouchbaseDriver.DRIVER_VERSION_MINOR;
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
    return connection.config().user;
  }

  @Override
  public boolean allTablesAreSelectable() {
    return true;
  }

  @Override
  public boolean supportsResultSetType(int type) {
    // Only forward-only cursors are reported; scroll types give false, so
    // supportsResultSetConcurrency also gives false for them whatever the concurrency.
    return type == ResultSet.TYPE_FORWARD_ONLY;
  }

  @Override
  public boolean supportsResultSetConcurrency(int type, int concurrency) {
    return supportsResultSetType(type) && concurrency == ResultSet.CONCUR_READ_ONLY;
  }

  @Override
  public ResultSet getCatalogs() throws SQLException {
    return query("SELECT b.`name` AS TABLE_CAT FROM system:buckets AS b ORDER BY TABLE_CAT");
  }

  @Override
  public ResultSet getSchemas() throws SQLException {
    // Null filters add no clause, so every scope of every bucket is listed.
    return getSchemas(null, null);
  }

  @Override
  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
    StringBuilder sql = new StringBuilder(
        "SELECT s.`name` AS TABLE_SCHEM, s.`bucket` AS TABLE_CATALOG FROM system:all_scopes AS s WHERE TRUE");
    List<Object> args = new ArrayList<>();
    // The catalog must match exactly with =, while the schema pattern goes through LIKE, so % and
    // _ act as wildcards there.
    condition(sql, args, "s.`bucket`", catalog, false);
    condition(sql, args, "s.`name`", schemaPattern, true);
    sql.append(" ORDER BY TABLE_CATALOG, TABLE_SCHEM");
    return query(sql.toString(), args);
  }

  @Override
  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
      throws SQLException {
    // When types is given but holds no TABLE entry (case ignored), the same column layout is
    // queried with WHERE FALSE, giving an empty result that still carries the expected column
    // names; null or empty types means all types.
    if (types != null && types.length > 0 && Arrays.stream(types).noneMatch(type -> "TABLE".equalsIgnoreCase(type))) {
      return query("SELECT " + KEYSPACE_CATALOG + " AS TABLE_CAT, " + KEYSPACE_SCHEMA + " AS TABLE_SCHEM, "
          + KEYSPACE_TABLE + " AS TABLE_NAME, 'TABLE' AS TABLE_TYPE, NULL AS REMARKS FROM system:keyspaces AS k "
          + "WHERE FALSE");
    }
    StringBuilder sql = new StringBuilder("SELECT " + KEYSPACE_CATALOG + " AS TABLE_CAT, "
        + KEYSPACE_SCHEMA + " AS TABLE_SCHEM, "
        + KEYSPACE_TABLE + " AS TABLE_NAME, 'TABLE' AS TABLE_TYPE, NULL AS REMARKS FROM system:keyspaces AS k "
        + "WHERE TRUE");
    List<Object> args = new ArrayList<>();
    // Filters compare against the mapped expressions, not the raw fields, so catalog travel
    // matches both the bucket-level row and the collection rows of that bucket.
    condition(sql, args, KEYSPACE_CATALOG, catalog, false);
    condition(sql, args, KEYSPACE_SCHEMA, schemaPattern, true);
    condition(sql, args, KEYSPACE_TABLE, tableNamePattern, true);
    sql.append(" ORDER BY TABLE_CAT, TABLE_SCHEM, TABLE_NAME");
    return query(sql.toString(), args);
  }

  @Override
  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
      String columnNamePattern) throws SQLException {
    // Each keyspace is reported with exactly one column, '##document', typed Types.OTHER with type
    // name JSON, standing for the whole document.
    StringBuilder sql = new StringBuilder("SELECT " + KEYSPACE_CATALOG + " AS TABLE_CAT, "
        + KEYSPACE_SCHEMA + " AS TABLE_SCHEM, "
        + KEYSPACE_TABLE + " AS TABLE_NAME, '##document' AS COLUMN_NAME, "
        + Types.OTHER + " AS DATA_TYPE, 'JSON' AS TYPE_NAME, 0 AS COLUMN_SIZE, "
        + "NULL AS BUFFER_LENGTH, NULL AS DECIMAL_DIGITS, NULL AS NUM_PREC_RADIX, "
        + DatabaseMetaData.columnNullable + " AS NULLABLE, NULL AS REMARKS, "
        + "NULL AS COLUMN_DEF, NULL AS SQL_DATA_TYPE, NULL AS SQL_DATETIME_SUB, "
        + "0 AS CHAR_OCTET_LENGTH, 1 AS ORDINAL_POSITION, 'YES' AS IS_NULLABLE, "
        + "NULL AS SCOPE_CATALOG, NULL AS SCOPE_SCHEMA, NULL AS SCOPE_TABLE, "
        + "NULL AS SOURCE_DATA_TYPE, 'NO' AS IS_AUTOINCREMENT, "
        + "'NO' AS IS_GENERATEDCOLUMN FROM system:keyspaces AS k WHERE TRUE");
    List<Object> args = new ArrayList<>();
    condition(sql, args, KEYSPACE_CATALOG, catalog, false);
    condition(sql, args, KEYSPACE_SCHEMA, schemaPattern, true);
    condition(sql, args, KEYSPACE_TABLE, tableNamePattern, true);
    // The column pattern is matched against the literal '##document', so a pattern such as 'id'
    // removes every row while null or '%' keeps them all.
    condition(sql, args, "'##document'", columnNamePattern, true);
    sql.append(" ORDER BY TABLE_CAT, TABLE_SCHEM, TABLE_NAME, ORDINAL_POSITION");
    return query(sql.toString(), args);
  }

  @Override
  public ResultSet getTableTypes() throws SQLException {
    // Lists the single table type that getTables reports.
    return query("SELECT 'TABLE' AS TABLE_TYPE");
  }

  @Override
  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
      throws SQLException {
    // UNNEST yields one row per index key. ARRAY_POSITION is 0-based, so the first key gets
    // ORDINAL_POSITION 1. Every index is reported as non-unique, so asking for unique indexes
    // gives no rows; the approximate flag is not used.
    StringBuilder sql = new StringBuilder("SELECT " + INDEX_CATALOG + " AS TABLE_CAT, "
        + INDEX_SCHEMA + " AS TABLE_SCHEM, "
        + INDEX_TABLE + " AS TABLE_NAME, TRUE AS NON_UNIQUE, "
        + "NULL AS INDEX_QUALIFIER, idx.`name` AS INDEX_NAME, "
        + DatabaseMetaData.tableIndexOther + " AS TYPE, "
        + "ARRAY_POSITION(idx.`index_key`, indexKey) + 1 AS ORDINAL_POSITION, "
        + "indexKey AS COLUMN_NAME, NULL AS ASC_OR_DESC, NULL AS CARDINALITY, "
        + "NULL AS PAGES, idx.`condition` AS FILTER_CONDITION "
        + "FROM system:indexes AS idx UNNEST idx.`index_key` AS indexKey WHERE TRUE");
    List<Object> args = new ArrayList<>();
    // Unlike getTables, schema and table here are exact names compared with =, not LIKE patterns.
    condition(sql, args, INDEX_CATALOG, catalog, false);
    condition(sql, args, INDEX_SCHEMA, schema, false);
    condition(sql, args, INDEX_TABLE, table, false);
    if (unique) {
      sql.append(" AND FALSE");
    }
    sql.append(" ORDER BY INDEX_NAME, ORDINAL_POSITION");
    return query(sql.toString(), args);
  }

  @Override
  public ResultSet getTypeInfo() throws SQLException {
    // The FROM source is an inline JSON array with one object per type, and each code equals the
    // java.sql.Types constant for that name. For example, JSON maps to 1111, which is Types.OTHER
    // and matches DATA_TYPE in getColumns.
    String sql = "SELECT t.name AS TYPE_NAME, t.code AS DATA_TYPE, 0 AS PRECISION, NULL AS LITERAL_PREFIX, "
        + "NULL AS LITERAL_SUFFIX, NULL AS CREATE_PARAMS, "
        + DatabaseMetaData.typeNullable + " AS NULLABLE, TRUE AS CASE_SENSITIVE, "
        + DatabaseMetaData.typeSearchable + " AS SEARCHABLE, FALSE AS UNSIGNED_ATTRIBUTE, "
        + "FALSE AS FIXED_PREC_SCALE, FALSE AS AUTO_INCREMENT, t.name AS LOCAL_TYPE_NAME, "
        + "0 AS MINIMUM_SCALE, 0 AS MAXIMUM_SCALE, NULL AS SQL_DATA_TYPE, NULL AS SQL_DATETIME_SUB, "
        + "10 AS NUM_PREC_RADIX "
        + "FROM ([{\"name\":\"BOOLEAN\",\"code\":16},{\"name\":\"INTEGER\",\"code\":4},"
        + "{\"name\":\"BIGINT\",\"code\":-5},{\"name\":\"DECIMAL\",\"code\":3},"
        + "{\"name\":\"VARCHAR\",\"code\":12},{\"name\":\"JSON\",\"code\":1111}]) AS t";
    return query(sql);
  }

  /**
   * Parameters are bound in the order condition() appended them, starting at 1. The statement
   * closes when the caller closes the returned result set, or at once when the query fails.
   */
  private ResultSet query(String sql, List<Object> args) throws SQLException {
    PreparedStatement statement = connection.prepareStatement(sql);
    try {
      for (int i = 0; i < args.size(); i++) {
        statement.setObject(i + 1, args.get(i));
      }
      statement.closeOnCompletion();
      return statement.executeQuery();
    } catch (SQLException e) {
      statement.close();
      throw e;
    }
  }

  /**
   * Used for queries with no filters; this statement likewise closes along with its result set
   * through closeOnCompletion.
   */
  private ResultSet query(String sql) throws SQLException {
    Statement statement = connection.createStatement();
    statement.closeOnCompletion();
    return statement.executeQuery(sql);
  }

  /**
   * Synchronized so that concurrent first calls run the query only once. A failed query leaves
   * both fields null, and the next call tries again.
   */
  private synchronized void readProductInfo() throws SQLException {
    if (databaseProductVersion != null) {
      return;
    }
    try (Statement statement = connection.createStatement();
        ResultSet resultSet = statement.executeQuery(PRODUCT_INFO_QUERY)) {
      if (!resultSet.next()) {
        throw new SQLException("Couchbase server did not return product information");
      }
      String productName = resultSet.getString("PRODUCT_NAME");
      String productVersion = resultSet.getString("PRODUCT_VERSION");
      // A null in either value raises an error rather than caching a half-filled pair, which the
      // null check on the version relies on.
      if (productName == null || productVersion == null) {
        throw new SQLException("Couchbase server returned incomplete product information");
      }
      databaseProductName = productName;
      databaseProductVersion = productVersion;
    }
  }

  /**
   * Appends nothing for a null value, so a null filter means no restriction. Otherwise it adds '
   * AND field = ?' or ' AND field LIKE ?' and records the value; for example, catalog travel adds
   * ' AND s.`bucket` = ?' with args [travel]. The base queries end in WHERE TRUE so the clause can
   * always start with AND, and placeholder order matches args order.
   */
  private static void condition(StringBuilder sql, List<Object> args, String field,
      String value, boolean pattern) {
    if (value == null) {
      return;
    }
    sql.append(" AND ").append(field).append(pattern ? " LIKE ?" : " = ?");
    args.add(value);
  }
}
