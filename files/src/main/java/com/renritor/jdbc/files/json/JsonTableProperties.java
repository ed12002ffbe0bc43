/*
 * Per-table JSON properties, held as the raw string map. EMPTY wraps an immutable empty map, and
 * toPropertiesMap returns the same map it holds.
 */
package com.renritor.jdbc.files.json;

import com.renritor.jdbc.files.database.FFTableProperties;

import java.util.Map;

public record JsonTableProperties(Map<String, String> rawProperties) implements FFTableProperties {

    public static final JsonTableProperties EMPTY = new JsonTableProperties(Map.of());

    @Override
    public Map<String, String> toPropertiesMap() {
        return rawProperties;
    }
}
