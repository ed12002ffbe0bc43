/*
 * Stands in for the host tool that loads the velodb plug-in (plain part only), written from the plug-in's calls.
 */
package org.jkiss.dbeaver.ext.doris.model;

import org.jkiss.dbeaver.ext.generic.model.GenericCatalog;

/**
 * A Doris catalog: the internal one holds the server's own databases, others are external sources.
 */
public class DorisCatalog extends GenericCatalog {
    private final boolean internal;

    public DorisCatalog(DorisDataSource dataSource, String name, boolean internal) {
        super(dataSource, name);
        this.internal = internal;
    }

    public boolean isInternal() {
        return internal;
    }
}
