/*
 * Combines properties found with the data and external ones into a new map, with external values
 * overriding matching keys and a null external set leaving a copy of the data properties. Copying
 * into a HashMap first lets putAll work even when the input map is immutable, as with EMPTY.
 */
package com.renritor.jdbc.files.xlsx;

import com.renritor.jdbc.files.FFTablePropertiesMergeStrategy;

import java.util.HashMap;
import java.util.Map;

public class XlsxTablePropertiesMergeStrategy implements FFTablePropertiesMergeStrategy<XlsxTableProperties> {
    @Override
    public XlsxTableProperties mergeTableProperties(
        XlsxTableProperties dataProperties,
        XlsxTableProperties externalProperties) {
        Map<String, String> mergedProperties = new HashMap<>(dataProperties.toPropertiesMap());
        if (externalProperties != null) {
            mergedProperties.putAll(externalProperties.toPropertiesMap());
        }
        return new XlsxTableProperties(mergedProperties);
    }
}
