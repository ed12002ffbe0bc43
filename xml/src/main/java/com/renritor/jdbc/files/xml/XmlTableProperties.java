/*
 * A table's raw key-value settings, handed back unchanged as its properties map.
 */
package com.renritor.jdbc.files.xml;

import com.renritor.jdbc.files.database.FFTableProperties;

import java.util.Map;

public record XmlTableProperties(Map<String, String> rawProperties) implements FFTableProperties {

    /**
     * Used by XmlMetadataReader when no table properties are provided.
     */
    public static final XmlTableProperties EMPTY = new XmlTableProperties(Map.of());

    @Override
    public Map<String, String> toPropertiesMap() {
        return rawProperties;
    }
}
