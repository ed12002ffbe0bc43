/*
 * Serves the cached rows of a Couchbase query through JDBC getters, checking state before each
 * read and recording wasNull; closing it also closes a statement marked close-on-completion.
 */
package com.renritor.jdbc.couchbase;

import com.renritor.jdbc.base.CachedJdbcResultSet;

import java.sql.SQLException;

final class CouchbaseResultSet extends CachedJdbcResultSet<CouchbaseStatement,
    CouchbaseResultSetMetaData, Object[]> {
  private boolean wasNull;

  CouchbaseResultSet(CouchbaseStatement statement, CouchbaseResultSetMetaData metadata,
      Object[][] rows) {
    super(statement, metadata, rows);
  }

  @Override
  public Object getObject(int columnIndex) throws SQLException {
    // Checks run in order: a closed set, a cursor not on a row (before first or after last), then
    // a column outside 1..column count, each reported as an SQLException.
    if (rows == null) {
      throw new SQLException("Result set is closed");
    }
    if (index < 0 || index >= rows.length) {
      throw new SQLException("Cursor is not positioned on a row");
    }
    if (columnIndex < 1 || columnIndex > metadata.getColumnCount()) {
      throw new SQLException("Invalid column index: " + columnIndex);
    }
    Object value = super.getObject(columnIndex);
    wasNull = value == null;
    return value;
  }

  @Override
  public boolean wasNull() {
    return wasNull;
  }

  /**
   * A statement set to close on completion, as the metadata queries are, closes with its result set.
   */
  @Override
  public void close() throws SQLException {
    // Read before super.close(), so the statement is closed only when this call closes a set that
    // was open.
    boolean open = rows != null;
    super.close();
    if (open && statement.isCloseOnCompletion()) {
      statement.close();
    }
  }
}
