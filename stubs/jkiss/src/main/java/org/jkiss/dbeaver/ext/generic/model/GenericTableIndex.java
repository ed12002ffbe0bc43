/*
 * Stands in for the host tool that loads the velodb plug-in (plain part only), written from the plug-in's calls.
 */
package org.jkiss.dbeaver.ext.generic.model;

import org.jkiss.dbeaver.model.DBPNamedObject;
import org.jkiss.dbeaver.model.struct.rdb.DBSIndexType;

public class GenericTableIndex implements DBPNamedObject {
    private final GenericTableBase table;
    private final boolean nonUnique;
    private final String qualifier;
    private final long cardinality;
    private final String name;
    private final DBSIndexType indexType;
    private final boolean persisted;

    public GenericTableIndex(GenericTableBase table, boolean nonUnique, String qualifier, long cardinality,
                             String indexName, DBSIndexType indexType, boolean persisted) {
        this.table = table;
        this.nonUnique = nonUnique;
        this.qualifier = qualifier;
        this.cardinality = cardinality;
        this.name = indexName;
        this.indexType = indexType;
        this.persisted = persisted;
    }

    public GenericTableBase getTable() {
        return table;
    }

    public boolean isUnique() {
        return !nonUnique;
    }

    public String getQualifier() {
        return qualifier;
    }

    public long getCardinality() {
        return cardinality;
    }

    @Override
    public String getName() {
        return name;
    }

    public DBSIndexType getIndexType() {
        return indexType;
    }

    public boolean isPersisted() {
        return persisted;
    }
}
