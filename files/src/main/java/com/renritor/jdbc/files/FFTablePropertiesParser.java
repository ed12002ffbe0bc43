/*
 * Converts a flat string map into the format's typed table properties.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.database.FFTableProperties;

import java.util.Map;

public interface FFTablePropertiesParser<P extends FFTableProperties> {

    P parseTableProperties(Map<String, String> properties);
}
