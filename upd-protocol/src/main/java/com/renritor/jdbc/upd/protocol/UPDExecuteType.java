/*
 * Names the four execution styles that UPDProtocol.executeStatement accepts.
 */
package com.renritor.jdbc.upd.protocol;

public enum UPDExecuteType {
    QUERY,
    EXECUTE,
    UPDATE,
    LARGE_UPDATE;
}
