/*
 * Serves rows already held in memory as a cursor that only next advances, starting before the
 * first row. getObject checks state and bounds and records wasNull, and the typed getters shown
 * here convert whatever getObject returns. close drops the rows, which also marks the set closed,
 * and notifies the owning statement once.
 */
package com.renritor.jdbc.driver.d1;

import com.renritor.jdbc.model.AbstractJdbcResultSet;

import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

final class D1ResultSet extends AbstractJdbcResultSet<D1Statement, D1ResultSetMetaData> {
    /**
     * Null once closed; each row is read at column index minus one, so rows must be at least as
     * wide as the metadata column count.
     */
    private Object[][] rows;
    private int index = -1;
    private boolean wasNull;

    D1ResultSet(D1Statement statement, D1ResultSetMetaData metaData, Object[][] rows) {
        super(statement, metaData);
        this.rows = rows;
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        // Checks run in the order closed, cursor position, column range, each with its own
        // SQLState.
        if (rows == null) {
            throw new SQLException("Result set is closed", "24000");
        }
        // Catches both the position before the first next and every position after next has
        // returned false.
        if (index < 0 || index >= rows.length) {
            throw new SQLException("Cursor is not positioned on a row", "24000");
        }
        if (columnIndex < 1 || columnIndex > metadata.getColumnCount()) {
            throw new SQLException("Invalid column index: " + columnIndex, "S1002");
        }
        Object value = rows[index][columnIndex - 1];
        wasNull = value == null;
        return value;
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        // A byte[] value is returned as the same array, not a copy; other values become the UTF-8
        // bytes of toString, so 42 gives the bytes of the text 42.
        return value == null || value instanceof byte[]
            ? (byte[]) value
            : value.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        // Any nonzero number is true, so 0.5 is true; other values go through
        // Boolean.parseBoolean, so text true in any case is true but the text 1 is false.
        if (value instanceof Number number) {
            return number.doubleValue() != 0;
        }
        return value != null && Boolean.parseBoolean(value.toString());
    }

    @Override
    public void close() throws SQLException {
        // Repeated close calls return here, so the statement is notified only once.
        if (this.rows == null) {
            return;
        }
        this.rows = null;
        if (this.statement != null) {
            this.statement.resultSetClosed(this);
        }
    }

    @Override
    public boolean wasNull() {
        return this.wasNull;
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        // Returns the first 1-based column whose label or name equals the argument, ignoring case.
        for (int i = 1; i <= metadata.getColumnCount(); i++) {
            if (columnLabel.equalsIgnoreCase(metadata.getColumnLabel(i))
                || columnLabel.equalsIgnoreCase(metadata.getColumnName(i))) {
                return i;
            }
        }
        throw new SQLException("Column '" + columnLabel + "' not found in result set");
    }

    @Override
    public boolean next() throws SQLException {
        if (rows == null)
            throw new SQLException("Result set is closed", "24000");

        // Increments even past the end, so later calls keep returning false and getObject keeps
        // rejecting the position.
        index++;
        return index < rows.length;
    }

    @Override
    public boolean isClosed() {
        return rows == null;
    }

    /**
     * cal is unused here. Timestamp and Time values take the java.util.Date branch through their
     * millisecond value, and text must fit the yyyy-[m]m-[d]d form of Date.valueOf. Any conversion
     * failure is wrapped in SQLException.
     */
    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        Object object = getObject(columnIndex);

        try {
            if (object == null) {
                return null;
            } else if (object instanceof Date) {
                return (Date) object;
            } else if (object instanceof java.util.Date) {
                return new Date(((java.util.Date) object).getTime());
            } else {
                return Date.valueOf(object.toString());
            }
        } catch (Exception e) {
            throw new SQLException("Error converting from object '" + object + "' to date", e);
        }
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        Object object = getObject(columnIndex);

        try {
            if (object == null) {
                return null;
            } else if (object instanceof Time) {
                return (Time) object;
            } else if (object instanceof java.util.Date) {
                return new Time(((java.util.Date) object).getTime());
            } else {
                // Tries HH:mm:ss.SSS, then HH:mm:ss, then Time.valueOf; 12:30:45 fails the first
                // pattern at the missing dot and passes the second, while 12:30 fails all three
                // and ends in the SQLException below. cal is unused.
                java.util.Date utilDate;
                try {
                    utilDate = new SimpleDateFormat("HH:mm:ss.SSS").parse(object.toString());
                } catch (ParseException e) {
                    try {
                        utilDate = new SimpleDateFormat("HH:mm:ss").parse(object.toString());
                    } catch (ParseException ex) { // Don't know the format
                        utilDate = Time.valueOf(object.toString());
                    }
                }
                return new Time(utilDate.getTime());
            }
        } catch (Exception e) {
            throw new SQLException("Error converting from object '" + object + "' to time", e);
        }
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        Object object = getObject(columnIndex);

        try {
            if (object == null) {
                return null;
            } else if (object instanceof Timestamp) {
                return (Timestamp) object;
            } else if (object instanceof java.util.Date) {
                return new Timestamp(((java.util.Date) object).getTime());
            } else {
                // Text must fit the date-and-time form of Timestamp.valueOf. With a cal, that
                // wall-clock value is reread in cal's zone, so 12:00:00 with a UTC calendar
                // becomes 12:00 UTC rather than noon in the JVM zone.
                Timestamp timestamp = Timestamp.valueOf(object.toString());
                if (cal == null) {
                    return timestamp;
                } else {
                    return Timestamp.from(
                        timestamp.toLocalDateTime().atZone(cal.getTimeZone().toZoneId()).toInstant());
                }
            }
        } catch (Exception e) {
            throw new SQLException("Error converting from object '" + object + "' to timestamp", e);
        }
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        // Resolves the label through findColumn before converting.
        return getTimestamp(findColumn(columnLabel), cal);
    }
}
