package com.renritor.jdbc.upd.protocol;

import java.util.Objects;
import java.util.UUID;

/**
 * Id of a connection, statement or result set on the server. Compared by value, so it can key the
 * server's maps after a round trip through JSON ({"id":"..."}).
 */
public final class UPDObjectId {
    private final String id;

    public UPDObjectId(String id) {
        this.id = id;
    }

    /**
     * A new random id, for the server side.
     */
    public static UPDObjectId create() {
        return new UPDObjectId(UUID.randomUUID().toString());
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UPDObjectId other && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
