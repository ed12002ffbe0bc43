/*
 * Carries the outcome of one statement execution: an id, update count, result set, more-results
 * flag and warnings, each filled through its setter and possibly null.
 */
package com.renritor.jdbc.upd.protocol;

import java.util.List;

public class UPDExecutionResult {
    private UPDObjectId id;
    private Long updateCount;
    private UPDResultSet resultSet;
    private Boolean hasMoreResults;
    private List<UPDWarning> warnings;

    public UPDObjectId getId() {
        return id;
    }

    public void setId(UPDObjectId id) {
        this.id = id;
    }

    /**
     * A null updateCount maps to -1, the JDBC value for no count; e.g. null gives -1 and 7 gives
     * 7.
     */
    public long getLongUpdateCount() {
        return updateCount == null ? -1 : updateCount;
    }

    /**
     * intValue truncates counts above Integer.MAX_VALUE, which getLongUpdateCount keeps intact.
     */
    public int getUpdateCount() {
        return updateCount == null ? -1 : updateCount.intValue();
    }

    public void setUpdateCount(Long updateCount) {
        this.updateCount = updateCount;
    }

    public UPDResultSet getResultSet() {
        return resultSet;
    }

    public void setResultSet(UPDResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public Boolean getHasMoreResults() {
        return hasMoreResults;
    }

    public void setHasMoreResults(Boolean hasMoreResults) {
        this.hasMoreResults = hasMoreResults;
    }

    public List<UPDWarning> getWarnings() {
        return warnings;
    }

    public void setWarnings(List<UPDWarning> warnings) {
        this.warnings = warnings;
    }
}
