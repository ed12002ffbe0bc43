package com.renritor.jdbc.odbc.bridge;

import com.renritor.jdbc.odbc.OdbcException;
import com.renritor.jdbc.odbc.bridge.util.OdbcStatus;

import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Objects;

/**
 * <p>
 * Class representing a resource with a {@link OdbcHandle}. It {@code implements} {@code AutoCloseable},
 * which delegates to its wrapped OdbcHandle.
 * </p>
 * <p>
 * In ODBC, it is common to allocate handles of different types to manage some type of resource.
 * Each OdbcHandle subclass encapsulates a corresponding native handle.
 * In particular, {@link OdbcHandle.Environment OdbcHandle.Environment} can be regarded as a root handle,
 * connection handles are allocated from an environment handle,
 * and statement handles are allocated from a connection handle.
 * We can say that there is hierarchical structure, which is peculiar to ODBC.
 * </p>
 * <p>
 * It is natural to wrap a resource associated with some handle of this type.
 * Each OdbcResource has a reference to its parent. So, we can get a part of this hierarchy.
 * The OdbcResource base class provides some useful functionality to work with warnings.
 * </p>
 */
public class OdbcResource<HANDLE extends OdbcHandle> extends OdbcObject
    implements AutoCloseable {

    /**
     * May be null for a root resource. getParent() then throws, while ensureOpen() and isClosed()
     * stop at this level.
     */
    protected final OdbcResource<?> parent;
    protected final HANDLE handle;
    /**
     * Head of the warning chain. Later warnings hang off it through setNextWarning.
     */
    protected SQLWarning warnings; // aggregates ODBC diagnostics

    public OdbcResource(OdbcResource<?> parent, HANDLE handle) {
        this.parent = parent;
        this.handle = handle;
        this.warnings = null;
    }

    /**
     * @return the parent of this resource (not the @{@link OdbcHandle handle}'s parent!
     *         For descendants of OdbcResource, this is an object of a different type!)
     */
    public Object getParent() {
        return Objects.requireNonNull(parent, "Object has no parent");
    }

    /**
     * @return the handle associated with this resource
     */
    public HANDLE getHandle() {
        return handle;
    }

    /**
     * The method implementing the
     * {@link java.sql.Connection#getWarnings() getWarnings()} JDBC specification for the ODBC resource.
     * @return  the first SQLWarning or null
     * @see     java.sql.Connection#getWarnings() getWarnings()
     */
    public SQLWarning getWarnings() throws SQLException {
        ensureOpen();
        return warnings;
    }

    /**
     * The method implementing the
     * {@link java.sql.Statement#clearWarnings() clearWarnings()} JDBC specification for the ODBC resource.
     * @see     java.sql.Statement#clearWarnings() clearWarnings()
     */
    public void clearWarnings() throws SQLException {
        ensureOpen();
        warnings = null;
    }

    /**
     * This method makes a diagnostic call to retrieve an {@link OdbcException} and then
     * {@link #addWarning(SQLWarning) add} its representation as a SQLWarning.
     */
    public void addWarning() throws SQLException {
        ensureOpen();
        // Only an OdbcException result is recorded. A null result, from a closed handle or no
        // usable diagnostic record, adds nothing.
        var exception = OdbcStatus.diagnose(handle);
        if (exception instanceof OdbcException oe) {
            addWarning(oe.toWarning());
        }
    }

    /**
     * The method that adds a SQLWarning to the end of the chain of warnings associated with this handle.
     * This may be a new {@link #warnings first warning},
     * or the next {@link SQLWarning#setNextWarning(SQLWarning) element of the chain}.
     *
     * @param warning a SQLWarning to add
     */
    public void addWarning(SQLWarning warning) {
        if (warnings == null) {
            warnings = warning;
        } else {
            // setNextWarning appends at the tail of the chain, so warnings keep the order in which
            // they were added.
            warnings.setNextWarning(warning);
        }
    }

    /**
     * This method checks that the resource has not been closed and
     * if it succeeds, it raises a recursive check of its parent (if it differs from null).
     *
     * @throws SQLException if the resource is closed or one of the parents is closed
     */
    public void ensureOpen() throws SQLException {
        // A closed parent makes every descendant report closed, even while the descendant's own
        // handle is still allocated.
        if (isClosed()) {
            throw new OdbcException("Resource is closed");
        }
        if (parent != null) {
            parent.ensureOpen();
        }
    }

    /**
     * The resource is considered closed when one of two conditions is met:
     * <ol>
     * <li>The {@link OdbcResource#handle handle} associated with this resource has been closed</li>
     * <li>The {@link #parent} associated with this resource has been closed (recursively)</li>
     * </ol>
     *
     * @return whether this resource is closed
     */
    public boolean isClosed() {
        // && binds tighter than ||: the resource is closed if its own handle is closed, or if
        // there is a parent and that parent is closed.
        return handle.isClosed() || parent != null && parent.isClosed();
    }

    /**
     * Closes the underlying {@link HANDLE handle}.
     *
     * @throws SQLException if freeing the handle fails
     */
    @Override
    public void close() throws SQLException {
        // This frees only this resource's own handle. Child resources are not freed here; they
        // just start reporting closed through isClosed().
        handle.close();
    }

}
