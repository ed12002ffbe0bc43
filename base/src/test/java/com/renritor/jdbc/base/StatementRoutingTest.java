package com.renritor.jdbc.base;

import com.renritor.jdbc.model.AbstractJdbcStatement;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class StatementRoutingTest {

    /** Records what reaches the hooks and the terminal setters. */
    static final class RecordingStatement extends AbstractJdbcStatement<Connection> {
        final List<String> calls = new ArrayList<>();

        RecordingStatement() {
            super(null);
        }

        @Override
        protected boolean execute(String sql, int[] columnIndexes, String[] columnNames, int keys) {
            calls.add("execute " + sql + " " + Arrays.toString(columnIndexes) + " " + Arrays.toString(columnNames) + " " + keys);
            return false;
        }

        @Override
        protected int executeUpdate(String sql, int[] columnIndexes, String[] columnNames, int keys) {
            calls.add("update " + sql + " " + Arrays.toString(columnIndexes) + " " + Arrays.toString(columnNames) + " " + keys);
            return 1;
        }

        @Override
        public void setObject(int index, Object x, int type, int scale) {
            calls.add("set " + index + " " + x + " " + type + " " + scale);
        }

        @Override
        public void setDate(int index, Date x, Calendar cal) {
            assertNotNull(cal);
            calls.add("date " + x);
        }

        @Override
        public ResultSet executeQuery(String sql) {
            return null;
        }

        @Override
        public ResultSet getResultSet() {
            return null;
        }

        @Override
        public int getUpdateCount() {
            return -1;
        }

        @Override
        public boolean getMoreResults() {
            return false;
        }

        @Override
        public boolean getMoreResults(int current) {
            return false;
        }

        @Override
        public void cancel() {
        }

        @Override
        public void close() {
        }

        @Override
        public boolean isClosed() {
            return false;
        }
    }

    @Test
    void executeOverloadsReachTheHooksWithNoGeneratedKeysForArrays() throws SQLException {
        RecordingStatement statement = new RecordingStatement();
        statement.execute("a");
        statement.execute("b", Statement.RETURN_GENERATED_KEYS);
        statement.execute("c", new int[]{2});
        statement.executeUpdate("d", new String[]{"id"});
        assertEquals(1, statement.executeLargeUpdate("e"));
        assertEquals(List.of(
            "execute a null null 2",
            "execute b null null 1",
            "execute c [2] null 2",
            "update d null [id] 2",
            "update e null null 2"), statement.calls);
    }

    @Test
    void settersRouteToSetObjectAndDatesGetACalendar() throws SQLException {
        RecordingStatement statement = new RecordingStatement();
        statement.setInt(1, 5);
        statement.setString(2, "x");
        statement.setNull(3, Types.INTEGER);
        statement.setObject(4, "y", Types.VARCHAR);
        statement.setDate(5, Date.valueOf("2024-01-02"));
        assertEquals(List.of(
            "set 1 5 1111 0",
            "set 2 x 1111 0",
            "set 3 null 4 0",
            "set 4 y 12 0",
            "date 2024-01-02"), statement.calls);
    }

    @Test
    void maxRowsIsOneStoreAndRefusesNegatives() throws SQLException {
        RecordingStatement statement = new RecordingStatement();
        statement.setMaxRows(7);
        assertEquals(7, statement.getLargeMaxRows());
        statement.setLargeMaxRows(9);
        assertEquals(9, statement.getMaxRows());
        assertThrows(SQLException.class, () -> statement.setMaxRows(-1));
        assertThrows(SQLException.class, () -> statement.addBatch("x"));
    }
}
