/*
 * Base for remote object handles, each fixed to one UPDObjectId at construction.
 */
package com.renritor.jdbc.upd.protocol;

public abstract class UPDObject {
    private final UPDObjectId id;

    protected UPDObject(UPDObjectId id) {
        this.id = id;
    }

    public UPDObjectId getId() {
        return id;
    }
}
