/*
 * Reports JDBC column metadata from a fixed array of ColumnInfo descriptors, mapping each column's
 * java.sql.Types code to a Java class name and to signedness.
 */
package com.renritor.jdbc.couchbase;

import com.renritor.jdbc.base.CachedJdbcResultSetMetaData;
import com.renritor.jdbc.base.ColumnInfo;

import java.sql.Types;

final class CouchbaseResultSetMetaData extends CachedJdbcResultSetMetaData<CouchbaseStatement,
    Object[]> {
  /**
   * Kept here as well so the overrides can read a descriptor at the 1-based column number minus
   * one.
   */
  private final ColumnInfo<Object[]>[] columns;

  CouchbaseResultSetMetaData(CouchbaseStatement statement, ColumnInfo<Object[]>[] columns) {
    super(statement, columns);
    this.columns = columns;
  }

  @Override
  public String getColumnClassName(int column) {
    String name;
    // DECIMAL and DOUBLE both report Number; any other code, including VARCHAR and OTHER for JSON,
    // reports String.
    switch (getTypeUnchecked(column)) {
      case Types.BOOLEAN -> name = Boolean.class.getName();
      case Types.INTEGER -> name = Integer.class.getName();
      case Types.BIGINT -> name = Long.class.getName();
      case Types.DECIMAL, Types.DOUBLE -> name = Number.class.getName();
      default -> name = String.class.getName();
    }
    return name;
  }

  @Override
  public int isNullable(int column) {
    return columns[column - 1].nullable();
  }

  @Override
  public boolean isSigned(int column) {
    int type = getTypeUnchecked(column);
    // Signed only for the four numeric codes; BOOLEAN and text columns are not signed.
    return type == Types.INTEGER || type == Types.BIGINT || type == Types.DECIMAL
        || type == Types.DOUBLE;
  }

  @Override
  public String getCatalogName(int column) {
    return columns[column - 1].catalogName();
  }

  @Override
  public String getSchemaName(int column) {
    return columns[column - 1].schemaName();
  }

  /**
   * The column number is 1-based; a value outside 1..length throws ArrayIndexOutOfBoundsException
   * rather than SQLException.
   */
  private int getTypeUnchecked(int column) {
    return columns[column - 1].type();
  }
}
