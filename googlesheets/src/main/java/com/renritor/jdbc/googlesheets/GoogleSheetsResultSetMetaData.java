/*
 * Column metadata over a fixed, copied list of GoogleSheetsColumn. Every method first validates
 * the 1-based index through column, which the result set also calls before it reads a value. Two
 * type properties are used: type() drives the effective type, case sensitivity and nullability,
 * while jdbcType() drives the reported type number, signedness and class name. Writability
 * combines each column's writable flag with the read-only state of the statement's connection.
 */
package com.renritor.jdbc.googlesheets;

import com.renritor.jdbc.model.AbstractJdbcResultSetMetaData;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;

final class GoogleSheetsResultSetMetaData
	extends AbstractJdbcResultSetMetaData<GoogleSheetsStatement>
	implements GoogleSheetsCellMetaData
{
	private final List<GoogleSheetsColumn> columns;

	GoogleSheetsResultSetMetaData(GoogleSheetsStatement statement, List<GoogleSheetsColumn> columns)
	{
		super(statement);
		this.columns = List.copyOf(columns);
	}

	/**
	 * Valid indexes are 1 to getColumnCount(); 0 or count+1 throws 07009.
	 */
	GoogleSheetsColumn column(int columnIndex) throws SQLException
	{
		if (columnIndex < 1 || columnIndex > columns.size()) {
			throw new SQLException("Invalid column index: " + columnIndex, "07009");
		}
		return columns.get(columnIndex - 1);
	}

	@Override
	public int getColumnCount()
	{
		return columns.size();
	}

	@Override
	public JDBCType getEffectiveColumnType(int columnIndex) throws SQLException
	{
		return column(columnIndex).type();
	}

	@Override
	public String getColumnName(int columnIndex) throws SQLException
	{
		return column(columnIndex).name();
	}

	@Override
	public String getColumnLabel(int columnIndex) throws SQLException
	{
		return column(columnIndex).label();
	}

	@Override
	public String getSchemaName(int columnIndex) throws SQLException
	{
		return column(columnIndex).schema();
	}

	@Override
	public String getTableName(int columnIndex) throws SQLException
	{
		return column(columnIndex).table();
	}

	@Override
	public String getCatalogName(int columnIndex) throws SQLException
	{
		// The answer is constant, but the column is still validated so that a bad index throws
		// instead of returning a default.
		column(columnIndex);
		return "";
	}

	@Override
	public int getColumnType(int columnIndex) throws SQLException
	{
		// getVendorTypeNumber gives the java.sql.Types code for the JDBC type.
		return column(columnIndex).jdbcType().getVendorTypeNumber();
	}

	@Override
	public String getColumnTypeName(int columnIndex) throws SQLException
	{
		return column(columnIndex).typeName();
	}

	@Override
	public boolean isAutoIncrement(int columnIndex) throws SQLException
	{
		column(columnIndex);
		return false;
	}

	@Override
	public boolean isCaseSensitive(int columnIndex) throws SQLException
	{
		// Only an effective VARCHAR type counts as case-sensitive.
		return column(columnIndex).type() == JDBCType.VARCHAR;
	}

	@Override
	public boolean isSearchable(int columnIndex) throws SQLException
	{
		column(columnIndex);
		return true;
	}

	@Override
	public boolean isCurrency(int columnIndex) throws SQLException
	{
		column(columnIndex);
		return false;
	}

	@Override
	public int isNullable(int columnIndex) throws SQLException
	{
		// ROWID columns are reported as non-nullable, and every other column as nullable.
		return column(columnIndex).type() == JDBCType.ROWID ? columnNoNulls : columnNullable;
	}

	@Override
	public boolean isReadOnly(int columnIndex) throws SQLException
	{
		return !isWritable(columnIndex);
	}

	@Override
	public boolean isWritable(int columnIndex) throws SQLException
	{
		// The checks short-circuit: a null statement means not writable before the connection is
		// reached, and a read-only connection makes every column read-only.
		return column(columnIndex).writable() &&
			statement != null &&
			!statement.getConnection().isReadOnly();
	}

	@Override
	public boolean isDefinitelyWritable(int columnIndex) throws SQLException
	{
		column(columnIndex);
		return false;
	}

	@Override
	public int getScale(int columnIndex) throws SQLException
	{
		column(columnIndex);
		// Zero means unknown here, and it is returned for every valid column.
		return 0;
	}

	@Override
	public int getPrecision(int columnIndex) throws SQLException
	{
		column(columnIndex);
		return 0;
	}

	@Override
	public int getColumnDisplaySize(int columnIndex) throws SQLException
	{
		column(columnIndex);
		return 0;
	}

	@Override
	public boolean isSigned(int columnIndex) throws SQLException
	{
		return switch (column(columnIndex).jdbcType()) {
			case DOUBLE, BIGINT, INTEGER, SMALLINT, DECIMAL -> true;
			default -> false;
		};
	}

	@Override
	public String getColumnClassName(int columnIndex) throws SQLException
	{
		// Date, Time and Timestamp match the java.sql types that the result set's getObject
		// returns. VARCHAR and any unlisted type report String.
		return switch (column(columnIndex).jdbcType()) {
			case DOUBLE -> Double.class.getName();
			case BIGINT -> Long.class.getName();
			case INTEGER -> Integer.class.getName();
			case SMALLINT -> Short.class.getName();
			case DECIMAL -> BigDecimal.class.getName();
			case ROWID -> RowId.class.getName();
			case STRUCT -> Struct.class.getName();
			case BOOLEAN -> Boolean.class.getName();
			case DATE -> Date.class.getName();
			case TIME -> Time.class.getName();
			case TIMESTAMP -> Timestamp.class.getName();
			default -> String.class.getName();
		};
	}
}
