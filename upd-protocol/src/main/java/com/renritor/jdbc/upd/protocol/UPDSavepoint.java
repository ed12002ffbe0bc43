package com.renritor.jdbc.upd.protocol;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * Copy of a caller's Savepoint that can travel in a call: a named savepoint keeps its name, an
 * unnamed one its id; the other field stays null.
 */
public class UPDSavepoint implements Savepoint {
    private final Integer savepointId;
    private final String savepointName;

    public UPDSavepoint(Savepoint savepoint) throws SQLException {
        Integer id;
        String name;
        try {
            id = savepoint.getSavepointId();
        } catch (SQLException e) {
            id = null;
        }
        try {
            name = savepoint.getSavepointName();
        } catch (SQLException e) {
            name = null;
        }
        this.savepointId = id;
        this.savepointName = name;
    }

    @Override
    public int getSavepointId() throws SQLException {
        if (savepointId == null) {
            throw new SQLException("Named savepoint has no id");
        }
        return savepointId;
    }

    @Override
    public String getSavepointName() throws SQLException {
        if (savepointName == null) {
            throw new SQLException("Unnamed savepoint has no name");
        }
        return savepointName;
    }
}
