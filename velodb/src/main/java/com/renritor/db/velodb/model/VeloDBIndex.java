/*
 * Adds nothing to GenericTableIndex: the constructor passes all its arguments through unchanged,
 * so instances differ from the base only by their class, which VeloDBModelTest checks.
 */
package com.renritor.db.velodb.model;

import org.jkiss.dbeaver.ext.generic.model.GenericTableBase;
import org.jkiss.dbeaver.ext.generic.model.GenericTableIndex;
import org.jkiss.dbeaver.model.struct.rdb.DBSIndexType;

public class VeloDBIndex extends GenericTableIndex {

    public VeloDBIndex(
        GenericTableBase table,
        boolean nonUnique,
        String qualifier,
        long cardinality,
        String indexName,
        DBSIndexType indexType,
        boolean persisted) {
        super(table, nonUnique, qualifier, cardinality, indexName, indexType, persisted);
    }
}
