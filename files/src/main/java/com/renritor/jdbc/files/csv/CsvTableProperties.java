/*
 * Per-table CSV options kept as a raw string map, which toPropertiesMap returns as is; EMPTY
 * stands in when a table has none.
 */
package com.renritor.jdbc.files.csv;

import com.renritor.jdbc.files.database.FFTableProperties;

import java.util.Map;

public record CsvTableProperties(Map<String, String> rawProperties) implements FFTableProperties {

    public static final CsvTableProperties EMPTY = new CsvTableProperties(Map.of());

    @Override
    public Map<String, String> toPropertiesMap() {
        return rawProperties;
    }
}
