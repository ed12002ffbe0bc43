/*
 * Connection properties for the JSON format. They add two entries on top of FFProperties: a file
 * wildcard built from the JSON extensions and a sample-row count. Both are listed as the format's
 * own properties.
 */
package com.renritor.jdbc.files.json;

import com.renritor.jdbc.files.api.FFDataSourceFormat;
import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.api.FFPropertyInfo;
import com.renritor.jdbc.files.utils.FFIOUtils;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public class JsonProperties extends FFProperties {

    /**
     * The default glob matches the JSON extensions in any folder and in either letter case.
     */
    public static final FFPropertyInfo<String> WILDCARD_PROPERTY =
            buildWildcardProperty(FFIOUtils.wildcardForExtensions(FFDataSourceFormat.JSON.fileExtensions()));

    public static final FFPropertyInfo<Integer> SAMPLE_ROWS_PROPERTY = buildSampleRowsProperty(5);

    public JsonProperties(Map<String, String> properties) {
        super(properties);
    }

    public JsonProperties(Properties properties) {
        super(properties);
    }

    @Override
    public String wildcard() {
        return getProperty(WILDCARD_PROPERTY);
    }

    public int sampleRows() {
        return getProperty(SAMPLE_ROWS_PROPERTY);
    }

    @Override
    public List<FFPropertyInfo<?>> implementationProperties() {
        return List.of(WILDCARD_PROPERTY, SAMPLE_ROWS_PROPERTY);
    }
}
