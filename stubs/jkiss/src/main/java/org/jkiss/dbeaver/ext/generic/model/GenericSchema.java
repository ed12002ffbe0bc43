/*
 * Stands in for the host tool that loads the velodb plug-in (plain part only), written from the plug-in's calls.
 */
package org.jkiss.dbeaver.ext.generic.model;

import org.jkiss.dbeaver.model.DBPNamedObject;

public class GenericSchema implements GenericStructContainer, DBPNamedObject {
    private final GenericDataSource dataSource;
    private final GenericCatalog catalog;
    private final String name;

    public GenericSchema(GenericDataSource dataSource, GenericCatalog catalog, String name) {
        this.dataSource = dataSource;
        this.catalog = catalog;
        this.name = name;
    }

    @Override
    public GenericDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public GenericCatalog getCatalog() {
        return catalog;
    }

    @Override
    public GenericSchema getSchema() {
        return this;
    }

    @Override
    public String getName() {
        return name;
    }
}
