package com.renritor.jdbc.files.database;

import java.util.Map;

/**
 * Per-table options, as given by a data file or by an external metadata file.
 */
public interface FFTableProperties {

    Map<String, String> toPropertiesMap();
}
