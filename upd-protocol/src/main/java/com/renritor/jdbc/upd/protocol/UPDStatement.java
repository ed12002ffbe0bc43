/*
 * Represents a statement by its own id plus the connection id passed at construction.
 */
package com.renritor.jdbc.upd.protocol;

public class UPDStatement extends UPDObject {
    private final UPDObjectId connectionId;

    public UPDStatement(UPDObjectId connectionId, UPDObjectId objectId) {
        super(objectId);
        this.connectionId = connectionId;
    }

    public UPDObjectId getConnectionId() {
        return connectionId;
    }
}
