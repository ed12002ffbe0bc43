/*
 * Stands in for the host tool that loads the velodb plug-in (plain part only), written from the plug-in's calls.
 */
package org.jkiss.dbeaver.ext.generic.model;

import org.jkiss.dbeaver.model.DBPNamedObject;

public class GenericCatalog implements DBPNamedObject {
    private final GenericDataSource dataSource;
    private final String name;

    public GenericCatalog(GenericDataSource dataSource, String name) {
        this.dataSource = dataSource;
        this.name = name;
    }

    public GenericDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public String getName() {
        return name;
    }
}
