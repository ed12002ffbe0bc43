/*
 * A forward-only, read-only JDBC cursor over rows already held in memory, where each row is an
 * Object array indexed by column position. next moves an index from -1 to rows.size(). Every
 * getter reads through value, which checks that the connection and this result set are open,
 * validates the column through the metadata, requires the cursor to be on a row and records
 * wasNull. The typed getters build on each other: getInt, getShort and getByte go through integer
 * and getLong, getLong and getDouble use getBigDecimal, and getBigDecimal uses scalar. getDate,
 * getTime and getTimestamp go through getObject with a java.time target type. Closing empties the
 * rows and tells the owning statement.
 */
package com.renritor.jdbc.googlesheets;

import com.renritor.jdbc.model.AbstractJdbcResultSet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.RowId;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.List;

final class GoogleSheetsResultSet
	extends AbstractJdbcResultSet<GoogleSheetsStatement, GoogleSheetsResultSetMetaData>
{
	private final GoogleSheetsConnection connection;
	/**
	 * The list is replaced with an empty one on close, so the row-position helpers then see no
	 * rows.
	 */
	private List<Object[]> rows;
	/**
	 * -1 means before the first row and rows.size() means after the last row; getRow turns this
	 * into a 1-based number.
	 */
	private int index = -1;
	private boolean closed;
	/**
	 * Overwritten by every value read, so wasNull() only describes the most recent getter call.
	 */
	private boolean wasNull;

	GoogleSheetsResultSet(
		GoogleSheetsConnection connection,
		GoogleSheetsStatement statement,
		List<GoogleSheetsColumn> columns,
		List<Object[]> rows)
	{
		super(statement, new GoogleSheetsResultSetMetaData(statement, columns));
		this.connection = connection;
		// List.copyOf copies the list but not the row arrays, which stay shared; a null row array
		// makes it throw.
		this.rows = List.copyOf(rows);
	}

	private void checkOpen() throws SQLException
	{
		// The connection is checked first, so a closed connection is reported before this result
		// set's own closed state.
		connection.checkOpen();
		if (closed) {
			throw new SQLException("Result set is closed", "24000");
		}
	}

	@Override
	public boolean next() throws SQLException
	{
		checkOpen();
		// The index stops at rows.size(), so extra calls after the end keep returning false. With
		// 2 rows the index goes -1→0 (true), 0→1 (true), 1→2 (false), then stays at 2. With 0 rows
		// the first call goes -1→0 and returns false.
		if (index < rows.size()) {
			index++;
		}
		return index < rows.size();
	}

	private Object value(int columnIndex) throws SQLException
	{
		checkOpen();
		// This validates the 1-based index and throws 07009 before the cursor check, so a bad
		// column is reported even when no row is current.
		metadata.column(columnIndex);
		if (index < 0 || index >= rows.size()) {
			throw new SQLException("Cursor is not positioned on a row", "24000");
		}
		// JDBC column indexes are 1-based and the array is 0-based.
		Object value = rows.get(index)[columnIndex - 1];
		wasNull = value == null;
		return value;
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException
	{
		return jdbcValue(value(columnIndex));
	}

	@Override
	public RowId getRowId(int columnIndex) throws SQLException
	{
		Object value = value(columnIndex);
		// A null cell gives a null RowId; any other value that is not a RowId is a data error.
		if (value != null && !(value instanceof RowId)) {
			throw new SQLDataException("Column is not a ROWID", "22005");
		}
		return (RowId) value;
	}

	@Override
	public RowId getRowId(String columnLabel) throws SQLException
	{
		return getRowId(findColumn(columnLabel));
	}

	private static Object jdbcValue(Object value)
	{
		// Local fields are copied into java.sql types with no zone conversion; any other value is
		// returned unchanged.
		if (value instanceof LocalDate date) {
			return Date.valueOf(date);
		}
		if (value instanceof LocalTime time) {
			return Time.valueOf(time);
		}
		if (value instanceof LocalDateTime dateTime) {
			return Timestamp.valueOf(dateTime);
		}
		return value;
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
	{
		// Conversion order: the stored value as it is, then its scalar form, then the matching
		// typed getter, then jdbcValue. For example, asking for Integer when the scalar is a
		// BigDecimal of 42 falls through to getInt and returns 42.
		if (type == null) {
			throw new SQLException("Target type must not be null", "HY009");
		}
		Object value = value(columnIndex);
		if (value == null) {
			return null;
		}
		if (type.isInstance(value)) {
			return type.cast(value);
		}
		value = scalar(columnIndex);
		// String skips this shortcut so that a cell is rendered through getString and not through
		// its scalar form; a null scalar gives null for every other type.
		if (type != String.class && (value == null || type.isInstance(value))) {
			return type.cast(value);
		}
		if (type == String.class) {
			value = getString(columnIndex);
		} else if (type == Integer.class) {
			value = getInt(columnIndex);
		} else if (type == Long.class) {
			value = getLong(columnIndex);
		} else if (type == Double.class) {
			value = getDouble(columnIndex);
		} else if (type == BigDecimal.class) {
			value = getBigDecimal(columnIndex);
		} else if (type == Boolean.class) {
			value = getBoolean(columnIndex);
		} else {
			value = jdbcValue(value);
		}
		// A scalar of a type that matches none of the branches, for a target it does not fit, ends
		// here with 22005.
		if (value != null && !type.isInstance(value)) {
			throw new SQLDataException("Unsupported result conversion", "22005");
		}
		return type.cast(value);
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
	{
		return getObject(findColumn(columnLabel), type);
	}

	private Object scalar(int columnIndex) throws SQLException
	{
		// wasNull is set again from the scalar form, because that is the value the numeric and
		// boolean getters actually convert.
		Object value = GoogleSheetsValues.scalar(value(columnIndex));
		wasNull = value == null;
		return value;
	}

	@Override
	public String getString(int columnIndex) throws SQLException
	{
		Object value = value(columnIndex);
		// GoogleSheetsCell values use their rendered text, and other values use toString; wasNull
		// follows the returned string.
		String result = value instanceof GoogleSheetsCell cell ?
			cell.renderedValue() :
			value == null ? null : value.toString();
		wasNull = result == null;
		return result;
	}

	@Override
	public int findColumn(String columnLabel) throws SQLException
	{
		checkOpen();
		if (columnLabel != null) {
			// The label match ignores case, and the first match wins when labels repeat; a null
			// label falls through to 42S22.
			for (int i = 1; i <= metadata.getColumnCount(); i++) {
				if (columnLabel.equalsIgnoreCase(metadata.getColumnLabel(i))) {
					return i;
				}
			}
		}
		throw new SQLException("Unknown result column", "42S22");
	}

	@Override
	public boolean wasNull() throws SQLException
	{
		checkOpen();
		return wasNull;
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException
	{
		return GoogleSheetsValues.number(scalar(columnIndex));
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
	{
		BigDecimal value = getBigDecimal(columnIndex);
		// HALF_UP rounding: 2.345 with scale 2 gives 2.35, and -2.345 gives -2.35.
		return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
	}

	@Override
	public long getLong(int columnIndex) throws SQLException
	{
		BigDecimal value = getBigDecimal(columnIndex);
		try {
			// SQL NULL maps to 0. longValueExact accepts 2.0 but throws for 1.5 or for values
			// beyond the long range, and these become 22003.
			return value == null ? 0 : value.longValueExact();
		} catch (ArithmeticException e) {
			throw new SQLDataException("Value is not representable as an integer", "22003");
		}
	}

	private long integer(int columnIndex, long min, long max) throws SQLException
	{
		// The range check is done on the exact long, so getByte on 300 throws instead of wrapping
		// to 44.
		long value = getLong(columnIndex);
		if (value < min || value > max) {
			throw new SQLDataException("Integer value is outside the requested range", "22003");
		}
		return value;
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException
	{
		return (byte) integer(columnIndex, Byte.MIN_VALUE, Byte.MAX_VALUE);
	}

	@Override
	public short getShort(int columnIndex) throws SQLException
	{
		return (short) integer(columnIndex, Short.MIN_VALUE, Short.MAX_VALUE);
	}

	@Override
	public int getInt(int columnIndex) throws SQLException
	{
		return (int) integer(columnIndex, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException
	{
		// Narrowing to float can lose precision, and no range check is made.
		return (float) getDouble(columnIndex);
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException
	{
		BigDecimal value = getBigDecimal(columnIndex);
		return value == null ? 0 : value.doubleValue();
	}

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException
	{
		Object value = scalar(columnIndex);
		// null, FALSE, "false" in any case and "0" give false, and these checks run before the
		// true forms. The string tests use toString of any scalar, so the Number branch is needed
		// for forms like a BigDecimal of 1.00, whose text is "1.00". Any other number, such as 2,
		// throws 22018.
		if (value == null || Boolean.FALSE.equals(value) || "false".equalsIgnoreCase(value.toString()) || "0".equals(value.toString())) {
			return false;
		}
		if (Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString())) {
			return true;
		}
		if (value instanceof Number) {
			BigDecimal number = GoogleSheetsValues.number(value);
			if (number.compareTo(BigDecimal.ZERO) == 0) {
				return false;
			}
			if (number.compareTo(BigDecimal.ONE) == 0) {
				return true;
			}
		}
		throw new SQLDataException("Value cannot be converted to a boolean", "22018");
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException
	{
		return getDate(columnIndex, null);
	}

	@Override
	public Date getDate(int columnIndex, Calendar calendar) throws SQLException
	{
		LocalDate value = getObject(columnIndex, LocalDate.class);
		if (value == null) {
			return null;
		}
		// With a calendar, the result is midnight in the calendar's zone as epoch millis. For a
		// zone at UTC+2, this is two hours earlier than UTC midnight.
		return calendar == null ?
			Date.valueOf(value) :
			new Date(value.atStartOfDay(calendar.getTimeZone().toZoneId()).toInstant().toEpochMilli());
	}

	@Override
	public Time getTime(int columnIndex, Calendar calendar) throws SQLException
	{
		LocalTime value = getObject(columnIndex, LocalTime.class);
		if (value == null) {
			return null;
		}
		// The time is placed on the epoch day before the calendar's zone is applied.
		return calendar == null ?
			Time.valueOf(value) :
			new Time(value.atDate(LocalDate.EPOCH).atZone(calendar.getTimeZone().toZoneId()).toInstant().toEpochMilli());
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar calendar) throws SQLException
	{
		LocalDateTime value = getObject(columnIndex, LocalDateTime.class);
		if (value == null) {
			return null;
		}
		return calendar == null ?
			Timestamp.valueOf(value) :
			Timestamp.from(value.atZone(calendar.getTimeZone().toZoneId()).toInstant());
	}

	@Override
	public int getConcurrency()
	{
		return CONCUR_READ_ONLY;
	}

	@Override
	public int getHoldability()
	{
		return HOLD_CURSORS_OVER_COMMIT;
	}

	@Override
	public int getRow() throws SQLException
	{
		checkOpen();
		// The result is 1-based, and 0 when the cursor is before the first row or after the last.
		return index >= 0 && index < rows.size() ? index + 1 : 0;
	}

	@Override
	public boolean isBeforeFirst() throws SQLException
	{
		checkOpen();
		// JDBC requires false for an empty result, which is why each position test also checks
		// that rows is not empty.
		return !rows.isEmpty() && index < 0;
	}

	@Override
	public boolean isAfterLast() throws SQLException
	{
		checkOpen();
		return !rows.isEmpty() && index == rows.size();
	}

	@Override
	public boolean isFirst() throws SQLException
	{
		checkOpen();
		return !rows.isEmpty() && index == 0;
	}

	@Override
	public boolean isLast() throws SQLException
	{
		checkOpen();
		return !rows.isEmpty() && index == rows.size() - 1;
	}

	@Override
	public void close() throws SQLException
	{
		// Repeated close calls do nothing, so resultClosed is sent at most once.
		if (closed) {
			return;
		}
		closed = true;
		rows = List.of();
		if (statement != null) {
			statement.resultClosed(this);
		}
	}

	@Override
	public boolean isClosed()
	{
		// This also reports closed when the connection is closed, and it does not throw.
		return closed || connection.isClosed();
	}
}
