/*
 * Schema object that changes only how structure is preloaded. It passes the requested scope to the
 * Doris parent with the attribute and association bits cleared, so columns and foreign keys are
 * loaded later.
 */
package com.renritor.db.velodb.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.doris.model.DorisCatalog;
import org.jkiss.dbeaver.ext.doris.model.DorisDataSource;
import org.jkiss.dbeaver.ext.doris.model.DorisDatabase;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class VeloDBDatabase extends DorisDatabase {

    public VeloDBDatabase(DorisDataSource dataSource, DorisCatalog catalog, String schemaName) {
        super(dataSource, catalog, schemaName);
    }

    /**
     * Example: a scope holding tables, attributes and associations reaches the parent as tables
     * only, and any other bits pass through unchanged.
     */
    @Override
    public void cacheStructure(DBRProgressMonitor monitor, int scope) throws DBException {
        // Attributes and associations are not cached up front
        super.cacheStructure(monitor, scope & ~(STRUCT_ATTRIBUTES | STRUCT_ASSOCIATIONS));
    }
}
