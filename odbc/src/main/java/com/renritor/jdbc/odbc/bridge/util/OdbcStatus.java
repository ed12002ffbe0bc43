package com.renritor.jdbc.odbc.bridge.util;

import com.renritor.jdbc.odbc.OdbcException;
import com.renritor.jdbc.odbc.OdbcFeatureNotSupportedException;
import com.renritor.jdbc.odbc.bridge.OdbcHandle;
import com.renritor.jdbc.odbc.bridge.OdbcLibrary;
import com.renritor.jdbc.odbc.bridge.OdbcResource;
import com.sun.jna.Memory;
import com.sun.jna.ptr.IntByReference;

import java.sql.SQLException;

/**
 * A record class representing the return code of an ODBC function call.
 * <p>
 * Upon invocation of the function, it returns the return code, which indicates whether
 * the function executed successfully or failed.
 * In the latter case, the corresponding {@link SQLException} object can be obtained
 * using the {@link #diagnose} method.
 * </p>
 * <p>
 * The actual return code of the function is stored in the {@link #code code} parameter.
 * </p>
 * Codes are defined by the ODBC standard as:
 *
 * <table border="1">
 *   <thead>
 *     <tr>
 *       <th>Code</th>
 *       <th>Constant</th>
 *       <th>Description</th>
 *     </tr>
 *   </thead>
 *   <tbody>
 *     <tr>
 *       <td>0</td>
 *       <td>SQL_SUCCESS</td>
 *       <td>Function was successful and did not return any message.</td>
 *     </tr>
 *     <tr>
 *       <td>1</td>
 *       <td>SQL_SUCCESS_WITH_INFO</td>
 *       <td>Function was successful and information is available in the diagnostic data structure.
 *       This is not an error per se, but the user may be interested in examining the information.</td>
 *     </tr>
 *     <tr>
 *       <td>2</td>
 *       <td>SQL_STILL_EXECUTING</td>
 *       <td>An asynchronous operation was started and is still running.</td>
 *     </tr>
 *     <tr>
 *       <td>-1</td>
 *       <td>SQL_ERROR</td>
 *       <td>Function was unsuccessful and information is being returned in the diagnostic data structure.</td>
 *     </tr>
 *     <tr>
 *       <td>-2</td>
 *       <td>SQL_INVALID_HANDLE</td>
 *       <td>An invalid handle was passed and no additional information is available.</td>
 *     </tr>
 *     <tr>
 *       <td>99</td>
 *       <td>SQL_NEED_DATA</td>
 *       <td>Additional input was requested using the <b>SQLParamData</b> function.</td>
 *     </tr>
 *     <tr>
 *       <td>100</td>
 *       <td>SQL_NO_DATA</td>
 *       <td>No data was returned, e.g. the <b>SQLFetch[Scroll]</b> function was called
 *           and no data remained to be fetched. This is not an error.</td>
 *     </tr>
 *   </tbody>
 * </table>
 *
 * @see OdbcLibrary#SQLGetDiagRecW OdbcLibrary.SQLGetDiagRecW()
 */
public record OdbcStatus(short code) {

    public static final short SQL_SUCCESS = 0;
    public static final short SQL_SUCCESS_WITH_INFO = 1;
    public static final short SQL_STILL_EXECUTING = 2;
    public static final short SQL_NEED_DATA = 99;
    public static final short SQL_NO_DATA = 100;
    public static final short SQL_ERROR = -1;
    public static final short SQL_INVALID_HANDLE = -2;

    /**
     * This method ensures that the ODBC method call succeeded before proceeding to the next action.
     *
     * @param resource for which the action was performed
     * @throws SQLException if the method was called unsuccessfully
     * @see #check(OdbcHandle)
     */
    public void check(OdbcResource<?> resource) throws SQLException {
        // The warning is collected before the handle check. SQL_SUCCESS_WITH_INFO counts as
        // success, so check() then returns normally.
        if (code() == SQL_SUCCESS_WITH_INFO) {
            resource.addWarning();
        }
        check(resource.getHandle());
    }

    /**
     * This method is similar to {@link #check(OdbcResource)}, but it does not add the information
     * about any warnings to this resource.
     *
     * @param handle The handle for which the action was performed
     * @throws SQLException if the method was called unsuccessfully
     */
    public void check(OdbcHandle handle) throws SQLException {
        // Any code other than SQL_SUCCESS or SQL_SUCCESS_WITH_INFO throws, including SQL_NO_DATA
        // and SQL_STILL_EXECUTING.
        if (succeeded()) {
            return;
        }
        // A diagnostic record, when one is present, takes priority over the generic messages
        // below.
        var exception = diagnose(handle);
        if (exception != null) {
            throw exception;
        }
        switch (code()) {
            case SQL_INVALID_HANDLE -> throw new OdbcException(
                "Invalid handle: " + handle.getType(), null, code());
            case SQL_NEED_DATA -> throw new OdbcException(
                "Need data", null, code());
            case SQL_NO_DATA -> throw new OdbcException(
                "No data", null, code());
            // This covers SQL_ERROR without a usable record, SQL_STILL_EXECUTING and any unlisted
            // code.
            default -> throw new OdbcException(
                "Unknown error", null, code());
        }
    }

    /**
     * The diagnosis-call method for a handle.
     * @param handle for which the diagnosing function is called
     * @return null if the handle is closed or the first {@link SQLException} of this handle
     */
    public static SQLException diagnose(OdbcHandle handle) {
        // A closed handle has no pointer to pass, and getPointer would throw. It yields null
        // instead.
        if (handle.isClosed()) {
            return null;
        }
        // Sized as 512 wide characters: 1024 bytes at size 2, 2048 bytes at size 4.
        try (var messageBuffer = new Memory(512L * JnaUtil.wcharSize())) {
            // Six characters take 12 bytes at size 2 and 24 bytes at size 4.
            try (var stateBuffer = new Memory(6L * JnaUtil.wcharSize())) { // five-character SQLSTATE plus terminator
                var nativeError = new IntByReference();
                SQLException result = null;
                // ODBC record numbers start at 1. The bound of 1 reads a single record.
                for (short recordNumber = 1; recordNumber <= 1; recordNumber++) { // retrieve only the first one for now
                    var status = OdbcLibrary.INSTANCE.SQLGetDiagRecW(handle.getType(), handle, recordNumber,
                        stateBuffer, nativeError, messageBuffer, (short) (512 - 1), null);
                    // When no record exists, the call does not succeed, so the loop ends and null
                    // is returned.
                    if (!status.succeeded()) {
                        break;
                    }
                    // The whole buffer is scanned, and the read throws if the driver left no
                    // terminator.
                    var message = JnaUtil.getWideString(messageBuffer, 0);
                    var state = JnaUtil.getWideString(stateBuffer, 0);
                    int error = nativeError.getValue();
                    // Records with an empty message or state are skipped and produce no exception.
                    if (message.isEmpty() || state.isEmpty()) {
                        continue;
                    }
                    // IM001 and HYC00 map to the feature-not-supported subtype. Every other state
                    // becomes a plain OdbcException.
                    result = OdbcUtil.STATE_FEATURE_NOT_SUPPORTED.equals(state) || OdbcUtil.STATE_FEATURE_NOT_IMPLEMENTED.equals(state)
                        ? new OdbcFeatureNotSupportedException(message, state, error)
                        : new OdbcException(message, state, error); // return only the latest exception;
                }
                return result;
            }
        }
    }

    public boolean succeeded() {
        return code() == SQL_SUCCESS || code() == SQL_SUCCESS_WITH_INFO;
    }
}
