package com.renritor.jdbc.files;

import com.renritor.jdbc.files.database.FFTableProperties;

public interface FFTablePropertiesMergeStrategy<P extends FFTableProperties> {

    /**
     * By default the declared properties win whole; without them the data file's stay.
     */
    default P mergeTableProperties(P dataProperties, P externalProperties) {
        return externalProperties != null ? externalProperties : dataProperties;
    }
}
