/*
 * Wraps the given map as XlsxTableProperties as is, with no validation or copy, so later changes
 * to the map show through.
 */
package com.renritor.jdbc.files.xlsx;

import com.renritor.jdbc.files.FFTablePropertiesParser;

import java.util.Map;

public class XlsxTablePropertiesParser implements FFTablePropertiesParser<XlsxTableProperties> {
    @Override
    public XlsxTableProperties parseTableProperties(Map<String, String> properties) {
        return new XlsxTableProperties(properties);
    }
}
