/*
 * Stands in for the host tool that loads the velodb plug-in (plain part only), written from the plug-in's calls.
 */
package org.jkiss.dbeaver.ext.generic.model;

/**
 * An object that holds tables: a schema (or a catalog).
 */
public interface GenericStructContainer {
    String getName();

    GenericDataSource getDataSource();

    GenericCatalog getCatalog();

    GenericSchema getSchema();
}
