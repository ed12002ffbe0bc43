/*
 * Gives the protocol its own SQLException subtype, so code catching SQLException also catches it.
 */
package com.renritor.jdbc.upd.protocol;

import java.sql.SQLException;

public class UPDException extends SQLException {
    public UPDException(String message) {
        super(message);
    }

    public UPDException(String message, Throwable cause) {
        super(message, cause);
    }

    public UPDException(Throwable cause) {
        super(cause);
    }
}
