/*
 * Wraps a table's raw property map, unchanged and unchecked, as XmlTableProperties.
 */
package com.renritor.jdbc.files.xml;

import com.renritor.jdbc.files.FFTablePropertiesParser;

import java.util.Map;

public class XmlTablePropertiesParser implements FFTablePropertiesParser<XmlTableProperties> {

    @Override
    public XmlTableProperties parseTableProperties(Map<String, String> tableProperties) {
        return new XmlTableProperties(tableProperties);
    }
}
