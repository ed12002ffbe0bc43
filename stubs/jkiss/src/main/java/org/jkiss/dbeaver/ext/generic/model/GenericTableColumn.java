/*
 * Stands in for the host tool that loads the velodb plug-in (plain part only), written from the plug-in's calls.
 */
package org.jkiss.dbeaver.ext.generic.model;

import org.jkiss.dbeaver.model.DBPNamedObject;

public class GenericTableColumn implements DBPNamedObject {
    private final GenericTableBase table;
    private final String name;
    private final String typeName;

    public GenericTableColumn(GenericTableBase table, String name, String typeName) {
        this.table = table;
        this.name = name;
        this.typeName = typeName;
    }

    public GenericTableBase getTable() {
        return table;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getTypeName() {
        return typeName;
    }
}
