/*
 * Per-table Parquet properties, held as the raw string map. EMPTY wraps an immutable empty map and
 * is what ParquetMetadataReader substitutes for null properties.
 */
package com.renritor.jdbc.files.parquet;

import com.renritor.jdbc.files.database.FFTableProperties;

import java.util.Map;

public record ParquetTableProperties(Map<String, String> rawProperties) implements FFTableProperties {

    public static final ParquetTableProperties EMPTY = new ParquetTableProperties(Map.of());

    @Override
    public Map<String, String> toPropertiesMap() {
        return rawProperties;
    }
}
