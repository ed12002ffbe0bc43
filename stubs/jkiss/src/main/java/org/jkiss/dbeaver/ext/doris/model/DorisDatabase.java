/*
 * Stands in for the host tool that loads the velodb plug-in (plain part only), written from the plug-in's calls.
 */
package org.jkiss.dbeaver.ext.doris.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.model.GenericSchema;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * A Doris database (a schema under a catalog). cacheStructure records the scope it was asked for.
 */
public class DorisDatabase extends GenericSchema {
    public static final int STRUCT_ENTITIES = 1;
    public static final int STRUCT_ATTRIBUTES = 2;
    public static final int STRUCT_ASSOCIATIONS = 4;

    private int cachedScope;

    public DorisDatabase(DorisDataSource dataSource, DorisCatalog catalog, String schemaName) {
        super(dataSource, catalog, schemaName);
    }

    public void cacheStructure(DBRProgressMonitor monitor, int scope) throws DBException {
        cachedScope = scope;
    }

    public int getCachedScope() {
        return cachedScope;
    }
}
