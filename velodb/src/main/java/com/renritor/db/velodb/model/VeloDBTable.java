/*
 * Table object that works out its data model lazily and reports feature flags from it.
 * getTableModel runs DESCRIBE ... ALL in a metadata session, picks the row whose IndexName equals
 * the table name and maps its IndexKeysType to a VeloDBTableModel. Column lookups trigger this
 * load first, so features are known once columns have been read. The result is cached in a
 * volatile field that refreshObject clears. getSupportedFeatures reads that field without loading
 * and falls back to UNKNOWN.
 */
package com.renritor.db.velodb.model;

import java.sql.SQLException;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.ext.doris.DorisUtils;
import org.jkiss.dbeaver.ext.doris.model.DorisCatalog;
import org.jkiss.dbeaver.ext.doris.model.DorisTable;
import org.jkiss.dbeaver.ext.generic.model.GenericStructContainer;
import org.jkiss.dbeaver.ext.generic.model.GenericTableColumn;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCPreparedStatement;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCSession;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCUtils;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

public class VeloDBTable extends DorisTable {
    private static final Log log = Log.getLog(VeloDBTable.class);

    /**
     * Null means not yet loaded, while UNKNOWN means a load was attempted or skipped without
     * finding a model. The field is volatile so getSupportedFeatures can read it without taking
     * the lock.
     */
    private volatile VeloDBTableModel tableModel;

    public VeloDBTable(GenericStructContainer container, String tableName, String tableType, JDBCResultSet dbResult) {
        super(container, tableName, tableType, dbResult);
    }

    @Override
    public String[] getSupportedFeatures() {
        VeloDBTableModel model = tableModel;
        return (model == null ? VeloDBTableModel.UNKNOWN : model).getSupportedFeatures();
    }

    @Property(viewable = true, order = 6)
    public synchronized VeloDBTableModel getTableModel(DBRProgressMonitor monitor) {
        // When the monitor demands cached data only or is cancelled, the field stays null, so a
        // later call can still load it.
        if (tableModel == null && !monitor.isForceCacheUsage() && !monitor.isCanceled()) {
            // UNKNOWN is set first, so a failed or inapplicable load is not retried on every call.
            tableModel = VeloDBTableModel.UNKNOWN;
            // Only persisted tables in the internal Doris catalog are queried; every other table
            // keeps UNKNOWN.
            if (isPersisted() && getCatalog() instanceof DorisCatalog catalog && catalog.isInternal()) {
                try {
                    tableModel = loadTableModel(monitor);
                } catch (DBException e) {
                    // Keep UNKNOWN if the table model can't be read
                    log.debug("Error loading VeloDB table model", e);
                }
            }
        }
        return tableModel == null ? VeloDBTableModel.UNKNOWN : tableModel;
    }

    @NotNull
    protected VeloDBTableModel loadTableModel(@NotNull DBRProgressMonitor monitor) throws DBException {
        try (JDBCSession session = (JDBCSession) DBUtils.openMetaSession(monitor, this, "Load VeloDB table model")) {
            return readTableModel(session);
        } catch (SQLException e) {
            throw new DBException("Error loading VeloDB table model", e);
        }
    }

    @NotNull
    VeloDBTableModel readTableModel(@NotNull JDBCSession session) throws SQLException {
        // The session is switched to this table's catalog before DESCRIBE. On the getTableModel
        // path that catalog is always an internal DorisCatalog.
        DorisUtils.setCatalogContext(session, getDataSource(), getCatalog().getName());
        String query = "DESCRIBE " + getFullyQualifiedName(DBPEvaluationContext.DDL) + " ALL";
        try (JDBCPreparedStatement statement = session.prepareStatement(query);
             JDBCResultSet resultSet = statement.executeQuery()) {
            // DESCRIBE ALL returns rows for several indexes, and only the one named like the table
            // is used for the keys type. If no row matches, UNKNOWN is returned.
            while (resultSet.next()) {
                if (getName().equals(JDBCUtils.safeGetString(resultSet, "IndexName"))) {
                    return VeloDBTableModel.fromKeysType(JDBCUtils.safeGetString(resultSet, "IndexKeysType"));
                }
            }
        }
        return VeloDBTableModel.UNKNOWN;
    }

    @Override
    public List<? extends GenericTableColumn> getAttributes(@NotNull DBRProgressMonitor monitor) throws DBException {
        // The model is loaded as a side effect, so feature flags are ready alongside the columns;
        // the returned value is ignored.
        getTableModel(monitor);
        return super.getAttributes(monitor);
    }

    @Override
    public GenericTableColumn getAttribute(@NotNull DBRProgressMonitor monitor, @NotNull String attributeName) throws DBException {
        getTableModel(monitor);
        return super.getAttribute(monitor, attributeName);
    }

    @Override
    public synchronized DBSObject refreshObject(@NotNull DBRProgressMonitor monitor) throws DBException {
        // Clearing the cached model makes the next getTableModel call query it again.
        tableModel = null;
        return super.refreshObject(monitor);
    }

    @Override
    public String getFullyQualifiedName(DBPEvaluationContext context) {
        return VeloDBObjectNameUtils.getFullyQualifiedName(this);
    }
}
