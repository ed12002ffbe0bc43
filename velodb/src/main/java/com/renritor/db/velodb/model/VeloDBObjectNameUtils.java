/*
 * Builds quoted qualified names for VeloDB tables and views, leaving out the catalog part when it
 * is the internal Doris catalog.
 */
package com.renritor.db.velodb.model;

import org.jkiss.dbeaver.ext.doris.model.DorisCatalog;
import org.jkiss.dbeaver.ext.generic.model.GenericCatalog;
import org.jkiss.dbeaver.ext.generic.model.GenericDataSource;
import org.jkiss.dbeaver.ext.generic.model.GenericSchema;
import org.jkiss.dbeaver.ext.generic.model.GenericTableBase;
import org.jkiss.dbeaver.model.DBPNamedObject;
import org.jkiss.dbeaver.model.DBUtils;

final class VeloDBObjectNameUtils {

    private VeloDBObjectNameUtils() {
    }

    static boolean useCatalogInObjectName(GenericCatalog catalog) {
        // True for any catalog that is not a DorisCatalog and for Doris catalogs that are not
        // internal, so only the internal catalog is omitted from names.
        return !(catalog instanceof DorisCatalog dorisCatalog) || !dorisCatalog.isInternal();
    }

    static String getFullyQualifiedName(GenericTableBase object) {
        GenericDataSource dataSource = (GenericDataSource) object.getDataSource();
        GenericCatalog catalog = object.getCatalog();
        GenericSchema schema = object.getSchema();
        // Example: table t in schema s of a non-internal catalog c gives c.s.t, under the internal
        // catalog it gives s.t, and with no schema only the quoted t remains.
        if (catalog != null && schema != null && useCatalogInObjectName(catalog)) {
            return DBUtils.getFullQualifiedName(dataSource, new DBPNamedObject[]{catalog, schema, object});
        }
        if (schema != null) {
            return DBUtils.getFullQualifiedName(dataSource, new DBPNamedObject[]{schema, object});
        }
        return DBUtils.getQuotedIdentifier(dataSource, object.getName());
    }
}
