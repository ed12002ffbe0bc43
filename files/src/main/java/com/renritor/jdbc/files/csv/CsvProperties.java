/*
 * Declares the CSV connection properties and reads their typed values. Each accessor looks its
 * descriptor up through FFProperties.getProperty, and implementationProperties lists the four
 * descriptors this format defines.
 */
package com.renritor.jdbc.files.csv;

import com.renritor.jdbc.files.api.FFDataSourceFormat;
import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.api.FFPropertyInfo;
import com.renritor.jdbc.files.utils.FFIOUtils;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CsvProperties extends FFProperties {

    /**
     * The default file pattern comes from the extensions registered for the CSV format.
     */
    public static final FFPropertyInfo<String> WILDCARD_PROPERTY =
            buildWildcardProperty(FFIOUtils.wildcardForExtensions(FFDataSourceFormat.CSV.fileExtensions()));

    /**
     * By default five data rows are sampled for type inference.
     */
    public static final FFPropertyInfo<Integer> SAMPLE_ROWS_PROPERTY = buildSampleRowsProperty(5);

    /**
     * Boolean.parseBoolean treats any text other than a case-insensitive "true" as false, so a
     * misspelled value turns the header off.
     */
    public static final FFPropertyInfo<Boolean> HEADER_PROPERTY = FFPropertyInfo.<Boolean>builder()
            .withName("header")
            .withValue(Boolean.TRUE)
            .withDescription("The first row of each file holds the column names")
            .withChoices(Boolean.TRUE, Boolean.FALSE)
            .withParser(Boolean::parseBoolean)
            .build();

    /**
     * Defaults to a comma; the value goes unchanged to the Commons CSV builder's setDelimiter.
     */
    public static final FFPropertyInfo<String> DELIMITER_PROPERTY = FFPropertyInfo.<String>builder()
            .withName("delimiter")
            .withValue(",")
            .withDescription("Separates the values of a row")
            .build();

    public CsvProperties(Map<String, String> properties) {
        super(properties);
    }

    public CsvProperties(Properties properties) {
        super(properties);
    }

    @Override
    public String wildcard() {
        return getProperty(WILDCARD_PROPERTY);
    }

    public int sampleRows() {
        return getProperty(SAMPLE_ROWS_PROPERTY);
    }

    public boolean header() {
        return getProperty(HEADER_PROPERTY);
    }

    public String delimiter() {
        return getProperty(DELIMITER_PROPERTY);
    }

    @Override
    public List<FFPropertyInfo<?>> implementationProperties() {
        // The order here is the order in which the four descriptors are listed.
        return List.of(WILDCARD_PROPERTY, SAMPLE_ROWS_PROPERTY, HEADER_PROPERTY, DELIMITER_PROPERTY);
    }
}
