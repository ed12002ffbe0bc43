package com.renritor.jdbc.base;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CachedJdbcResultSetTest {

    @SuppressWarnings("unchecked")
    private static ResultSet resultSet(Object[]... rows) {
        ColumnInfo<Object[]>[] columns = new ColumnInfo[]{
            new ColumnInfo<Object[]>("ID", JDBCType.INTEGER, row -> row[0]),
            new ColumnInfo<Object[]>(null, "T", "NAME", "Label", JDBCType.VARCHAR, row -> row[1]),
        };
        return new CachedJdbcResultSet<Statement, CachedJdbcResultSetMetaData<Statement, Object[]>, Object[]>(
            null, new CachedJdbcResultSetMetaData<>(null, columns), rows);
    }

    @Test
    void cursorStartsBeforeFirstAndStopsAfterLast() throws SQLException {
        ResultSet rs = resultSet(new Object[]{1, "a"}, new Object[]{2, "b"});
        assertTrue(rs.isBeforeFirst());
        assertThrows(SQLException.class, () -> rs.getObject(1));
        assertTrue(rs.next());
        assertTrue(rs.isFirst());
        assertTrue(rs.next());
        assertEquals(2, rs.getRow());
        assertFalse(rs.next());
        assertFalse(rs.next());
        assertTrue(rs.isAfterLast());
        assertEquals(0, rs.getRow());
        rs.close();
        assertTrue(rs.isClosed());
        assertThrows(SQLException.class, rs::next);
    }

    @Test
    void labelsAreFoundCaseInsensitivelyByLabelThenName() throws SQLException {
        ResultSet rs = resultSet(new Object[]{1, "a"});
        rs.next();
        assertEquals("a", rs.getString("label"));
        assertEquals("a", rs.getString("name"));
        assertEquals(1, rs.getInt("id"));
        SQLException e = assertThrows(SQLException.class, () -> rs.findColumn("missing"));
        assertEquals("42S22", e.getSQLState());
        assertEquals("Label", rs.getMetaData().getColumnLabel(2));
    }

    @Test
    void wasNullFollowsTheLastRead() throws SQLException {
        ResultSet rs = resultSet(new Object[]{null, "a"});
        rs.next();
        assertEquals(0, rs.getInt(1));
        assertTrue(rs.wasNull());
        rs.getString(2);
        assertFalse(rs.wasNull());
    }

    @Test
    void typedGettersConvertTheValue() throws SQLException {
        ResultSet rs = resultSet(new Object[]{"42", "2024-03-04 05:06:07.5"}, new Object[]{true, "x"});
        rs.next();
        assertEquals(42L, rs.getLong(1));
        assertEquals(new BigDecimal("42"), rs.getBigDecimal(1));
        assertEquals(Integer.valueOf(42), rs.getObject(1, Integer.class));
        assertEquals(Timestamp.valueOf("2024-03-04 05:06:07.5"), rs.getTimestamp(2));
        assertEquals(Date.valueOf("2024-03-04"), rs.getDate(2));
        assertEquals(LocalDate.of(2024, 3, 4), rs.getObject(2, LocalDate.class));
        assertArrayEquals("42".getBytes(), rs.getBytes(1));
        rs.next();
        assertEquals(1, rs.getInt(1));
        assertTrue(rs.getBoolean(1));
        assertThrows(SQLException.class, () -> rs.getInt(2));
        assertThrows(SQLException.class, () -> rs.getDate(2));
    }

    @Test
    void forwardOnlyAndReadOnly() throws SQLException {
        ResultSet rs = resultSet(new Object[]{1, "a"});
        assertEquals(ResultSet.TYPE_FORWARD_ONLY, rs.getType());
        assertEquals(ResultSet.CONCUR_READ_ONLY, rs.getConcurrency());
        assertThrows(SQLFeatureNotSupportedException.class, rs::previous);
        assertThrows(SQLFeatureNotSupportedException.class, () -> rs.updateInt(1, 2));
        assertNull(rs.getWarnings());
    }
}
