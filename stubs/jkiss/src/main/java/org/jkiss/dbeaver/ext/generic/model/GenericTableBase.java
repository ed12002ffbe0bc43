/*
 * Stands in for the host tool that loads the velodb plug-in (plain part only), written from the plug-in's calls.
 */
package org.jkiss.dbeaver.ext.generic.model;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBPNamedObject;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * A table or view. It is persisted (exists on the server) when it was made from a table-list
 * row, that is with a non-null dbResult.
 */
public abstract class GenericTableBase implements DBSObject {
    private final GenericStructContainer container;
    private final String name;
    private final String tableType;
    private final boolean persisted;
    private List<GenericTableColumn> attributes;

    protected GenericTableBase(GenericStructContainer container, String tableName, String tableType, JDBCResultSet dbResult) {
        this.container = container;
        this.name = tableName;
        this.tableType = tableType;
        this.persisted = dbResult != null;
    }

    public GenericStructContainer getContainer() {
        return container;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getTableType() {
        return tableType;
    }

    @Override
    public GenericDataSource getDataSource() {
        return container.getDataSource();
    }

    public GenericCatalog getCatalog() {
        return container.getCatalog();
    }

    public GenericSchema getSchema() {
        return container.getSchema();
    }

    public boolean isPersisted() {
        return persisted;
    }

    public String getFullyQualifiedName(DBPEvaluationContext context) {
        List<DBPNamedObject> path = new ArrayList<>();
        if (getCatalog() != null) {
            path.add(getCatalog());
        }
        if (getSchema() != null) {
            path.add(getSchema());
        }
        path.add(this);
        return DBUtils.getFullQualifiedName(getDataSource(), path.toArray(new DBPNamedObject[0]));
    }

    /**
     * Data-editor feature ids; the plain host claims none.
     */
    public String[] getSupportedFeatures() {
        // This stub returns no features, while the host's JDBC tables report data features such as
        // row counting and filtering.
        return new String[0];
    }

    /**
     * Columns from the driver's getColumns, read once until refreshObject.
     */
    public synchronized List<? extends GenericTableColumn> getAttributes(DBRProgressMonitor monitor) throws DBException {
        // This stub keeps the columns in a field of each table, while the host reads and caches
        // them through the owning container's table cache.
        if (attributes == null) {
            GenericSchema schema = getSchema();
            List<GenericTableColumn> columns = new ArrayList<>();
            try (JDBCSession session = DBUtils.openMetaSession(monitor, this, "Load table columns");
                 JDBCResultSet resultSet = session.getMetaData().getColumns(
                     null, schema == null ? container.getName() : schema.getName(), name, getDataSource().getAllObjectsPattern())) {
                while (resultSet.next()) {
                    columns.add(new GenericTableColumn(this,
                        JDBCUtils.safeGetString(resultSet, "COLUMN_NAME"),
                        JDBCUtils.safeGetString(resultSet, "TYPE_NAME")));
                }
            } catch (SQLException e) {
                throw new DBException("Error loading columns of " + name, e);
            }
            attributes = columns;
        }
        return attributes;
    }

    public GenericTableColumn getAttribute(DBRProgressMonitor monitor, String attributeName) throws DBException {
        for (GenericTableColumn column : getAttributes(monitor)) {
            if (column.getName().equalsIgnoreCase(attributeName)) {
                return column;
            }
        }
        return null;
    }

    /**
     * Drops what was read, so the next call reads it again.
     */
    public synchronized DBSObject refreshObject(DBRProgressMonitor monitor) throws DBException {
        attributes = null;
        return this;
    }
}
