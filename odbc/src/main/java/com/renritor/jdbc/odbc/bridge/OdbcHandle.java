package com.renritor.jdbc.odbc.bridge;

import com.renritor.jdbc.odbc.OdbcException;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.sql.SQLException;
import java.util.Objects;

/**
 * <p>
 * Class representing a handle (generic memory pointer) in a native library.
 * </p>
 * <p>
 * OdbcHandle has a {@link #getType() type} property that distinguishes one handle type from another.
 * At compile-time, however, one cannot do anything with this type except pass it to
 * native functions.
 * To account for this, the OdbcHandle class is sealed. It is only permitted
 * to be extended by its three nested (directly defined) subclasses
 * that model different types of handles:
 * {@link Environment Environment}, {@link Connection Connection} and {@link Statement Statement}.
 * Specific subclasses are expected to have method to allocate handles of
 * their children subclass.
 * </p>
 *
 * @see OdbcLibrary#SQLAllocHandle OdbcLibrary.SQLAllocHandle()
 * @see Type
 * @see Environment
 * @see Connection
 * @see Statement
 */
public sealed class OdbcHandle implements AutoCloseable permits OdbcHandle.Environment, OdbcHandle.Connection, OdbcHandle.Statement {

    public enum Type {
        ENVIRONMENT(OdbcLibrary.SQL_HANDLE_ENV),
        CONNECTION(OdbcLibrary.SQL_HANDLE_DBC),
        STATEMENT(OdbcLibrary.SQL_HANDLE_STMT);
        private final short value;

        Type(short value) {
            this.value = value;
        }

        public short getValue() {
            return value;
        }
    }

    public static final class Environment extends OdbcHandle {
        private Environment() {
            super(Type.ENVIRONMENT);
        }

        /**
         * The returned environment holds no pointer, so isClosed() is true until open() allocates
         * one. Unlike the other handle types, nothing is allocated at construction.
         */
        public static Environment nullHandle() {
            return new Environment();
        }

        public Connection newConnectionHandle() throws SQLException {
            return new Connection(this);
        }
    }

    public static final class Connection extends OdbcHandle {

        /**
         * Allocation happens inside the constructor, so a failed SQLAllocHandle throws and no
         * half-built Connection ever escapes.
         */
        private Connection(Environment environment) throws SQLException {
            super(Type.CONNECTION);
            open(environment);
        }

        public Statement newStatementHandle() throws SQLException {
            return new Statement(this);
        }
    }

    public static final class Statement extends OdbcHandle {
        private Statement(Connection connection) throws SQLException {
            super(Type.STATEMENT);
            open(connection);
        }
    }

    private final Type type;
    private Pointer pointer;

    private OdbcHandle(Type type) {
        this.type = type;
    }

    /**
     * The input is the parent handle passed to SQLAllocHandle. Opening is allowed only while no
     * pointer is held. Because close() clears the pointer, a closed handle can be opened again.
     */
    public void open(OdbcHandle input) throws SQLException {
        if (isClosed()) {
            pointer = OdbcHandle.allocate(type, input);
        } else {
            throw new SQLException("Handle is open");
        }
    }

    /**
     * @return Type of handle that this instance represents
     */
    public Type getType() {
        return type;
    }

    /**
     * @return Underlying pointer to the memory represented by this instance
     */
    public Pointer getPointer() {
        // The type mapper passes every handle argument through this getter. A closed handle
        // therefore fails here before any native call is made.
        return Objects.requireNonNull(pointer, "Handle is closed");
    }

    public boolean isClosed() {
        return pointer == null;
    }

    @Override
    public void close() throws SQLException {
        if (pointer != null) {
            // The pointer is cleared only after the status check passes. check(this) needs the
            // handle still open to read diagnostics, and a failed free leaves it open so close()
            // can be retried.
            OdbcLibrary.INSTANCE.SQLFreeHandle(type, this).check(this);
            pointer = null;
        }
    }

    @Override
    public String toString() {
        return "OdbcHandle{" + type + ", " + pointer + "}";
    }

    private static Pointer allocate(Type type, OdbcHandle input) throws OdbcException {
        PointerByReference output = new PointerByReference();
        var status = OdbcLibrary.INSTANCE.SQLAllocHandle(type, input, output);
        if (status.succeeded()) {
            return output.getValue();
        }
        // No SQLSTATE or native code is available here, because no handle of the requested type
        // exists to diagnose.
        throw new OdbcException("Can't allocate handle of type " + type, null, 0);
    }
}
