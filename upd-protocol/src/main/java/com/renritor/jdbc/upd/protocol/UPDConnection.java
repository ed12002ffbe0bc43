/*
 * Represents a connection solely by the object id held in its UPDObject base.
 */
package com.renritor.jdbc.upd.protocol;

public class UPDConnection extends UPDObject {
    public UPDConnection(UPDObjectId objectId) {
        super(objectId);
    }
}
