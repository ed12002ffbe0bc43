/*
 * Holds a result set as its object id, optional metadata and the full list of rows, each row an
 * Object[].
 */
package com.renritor.jdbc.upd.protocol;

import java.util.List;

public class UPDResultSet extends UPDObject {
    private UPDResultSetMetaData metaData;
    private final List<Object[]> rows;

    /**
     * This constructor leaves metaData null until setMetaData is called.
     */
    public UPDResultSet(UPDObjectId id, List<Object[]> rows) {
        super(id);
        this.rows = rows;
    }

    public UPDResultSet(UPDObjectId objectId, UPDResultSetMetaData metaData, List<Object[]> data) {
        super(objectId);
        this.metaData = metaData;
        this.rows = data;
    }

    public UPDResultSetMetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(UPDResultSetMetaData metaData) {
        this.metaData = metaData;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Object[]> getRows() {
        return rows;
    }
}
