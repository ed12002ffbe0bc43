/*
 * Builds a format's connection properties from either JDBC Properties or a plain string map.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFProperties;

import java.util.Map;
import java.util.Properties;

public interface FFPropertiesFactory<J extends FFProperties> {

    J createProperties(Properties properties);

    J createProperties(Map<String, String> properties);
}
