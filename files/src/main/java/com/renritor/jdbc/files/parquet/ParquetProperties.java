/*
 * Connection properties for the Parquet format. The only entry added to FFProperties is a file
 * wildcard, whose default glob covers the Parquet extensions in both letter cases, and it is the
 * sole item in the format's own property list.
 */
package com.renritor.jdbc.files.parquet;

import com.renritor.jdbc.files.api.FFDataSourceFormat;
import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.api.FFPropertyInfo;
import com.renritor.jdbc.files.utils.FFIOUtils;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Parquet files carry their schema, so no rows are sampled.
 */
public class ParquetProperties extends FFProperties {

    public static final FFPropertyInfo<String> WILDCARD_PROPERTY =
            buildWildcardProperty(FFIOUtils.wildcardForExtensions(FFDataSourceFormat.PARQUET.fileExtensions()));

    public ParquetProperties(Map<String, String> properties) {
        super(properties);
    }

    public ParquetProperties(Properties properties) {
        super(properties);
    }

    @Override
    public String wildcard() {
        return getProperty(WILDCARD_PROPERTY);
    }

    @Override
    public List<FFPropertyInfo<?>> implementationProperties() {
        // Unlike JSON, no sample-row property is listed.
        return List.of(WILDCARD_PROPERTY);
    }
}
