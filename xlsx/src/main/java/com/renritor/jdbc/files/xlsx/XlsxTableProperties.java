/*
 * Holds a table's raw string properties, of which only the "sheet" key is read here. sheetName
 * returns null when the key is absent, which is how the mapping strategy tells unnamed tables
 * apart.
 */
package com.renritor.jdbc.files.xlsx;

import com.renritor.jdbc.files.database.FFTableProperties;

import java.util.Map;

public record XlsxTableProperties(Map<String, String> rawProperties) implements FFTableProperties {
    public static final String SHEET_NAME_TBL_PROPERTY = "sheet";

    /**
     * Backed by Map.of, so this shared instance cannot be modified.
     */
    public static final XlsxTableProperties EMPTY = new XlsxTableProperties(Map.of());

    @Override
    public Map<String, String> toPropertiesMap() {
        return rawProperties;
    }

    public String sheetName() {
        return rawProperties.get(SHEET_NAME_TBL_PROPERTY);
    }
}
