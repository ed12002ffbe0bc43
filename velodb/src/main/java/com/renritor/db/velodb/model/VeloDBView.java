/*
 * View object that differs from its Doris parent only in naming. Its qualified name comes from
 * VeloDBObjectNameUtils, which drops the internal catalog, and the evaluation context is ignored.
 */
package com.renritor.db.velodb.model;

import org.jkiss.dbeaver.ext.doris.model.DorisView;
import org.jkiss.dbeaver.ext.generic.model.GenericStructContainer;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;

public class VeloDBView extends DorisView {

    public VeloDBView(GenericStructContainer container, String viewName, String tableType, JDBCResultSet dbResult) {
        super(container, viewName, tableType, dbResult);
    }

    @Override
    public String getFullyQualifiedName(DBPEvaluationContext context) {
        return VeloDBObjectNameUtils.getFullyQualifiedName(this);
    }
}
