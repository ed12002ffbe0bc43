/*
 * Declares the XLSX connection settings (file wildcard, header flag, sample row count and schema
 * name mode) with their defaults and parsers, and reads them back through the FFProperties lookup.
 * The partitioning settings are reported as hidden.
 */
package com.renritor.jdbc.files.xlsx;

import com.renritor.jdbc.files.api.FFDataSourceFormat;
import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.api.FFPropertyInfo;
import com.renritor.jdbc.files.utils.FFIOUtils;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public class XlsxProperties extends FFProperties {

    /**
     * The default wildcard is built from the Excel format's file extensions.
     */
    public static final FFPropertyInfo<String> WILDCARD_PROPERTY =
            buildWildcardProperty(FFIOUtils.wildcardForExtensions(FFDataSourceFormat.EXCEL.fileExtensions()));

    /**
     * Boolean.parseBoolean turns any text other than true, in any letter case, into false.
     */
    public static final FFPropertyInfo<Boolean> HEADER_PROPERTY = FFPropertyInfo.<Boolean>builder()
            .withName("header")
            .withValue(Boolean.TRUE)
            .withDescription("Header")
            .withChoices(Boolean.TRUE, Boolean.FALSE)
            .withParser(Boolean::parseBoolean)
            .build();

    /**
     * Parsed with valueOf, so a value must match a constant name exactly or parsing throws
     * IllegalArgumentException.
     */
    public final FFPropertyInfo<XlsxSchemaNameMode> schemaNameModeProperty =
            FFPropertyInfo.<XlsxSchemaNameMode>builder()
                    .withName("schemaNameMode")
                    .withDescription("Determines how the schema name is derived from the file path.")
                    .withValue(XlsxSchemaNameMode.RELATIVE_DIR_PATH)
                    .isRequired(true)
                    .withChoices(XlsxSchemaNameMode.values())
                    .withParser(XlsxSchemaNameMode::valueOf)
                    .build();

    /**
     * Up to five rows are sampled by default when inferring column types.
     */
    public final FFPropertyInfo<Integer> sampleRowsProperty = buildSampleRowsProperty(5);

    public XlsxProperties() {
        super(Map.of());
    }

    public XlsxProperties(Map<String, String> properties) {
        super(properties);
    }

    public XlsxProperties(Properties properties) {
        super(properties);
    }

    boolean header() {
        return getProperty(HEADER_PROPERTY);
    }

    public String wildcard() {
        return getProperty(WILDCARD_PROPERTY);
    }

    int sampleRows() {
        return getProperty(sampleRowsProperty);
    }

    public XlsxSchemaNameMode schemaNameMode() {
        return getProperty(schemaNameModeProperty);
    }

    @Override
    public List<FFPropertyInfo<?>> implementationProperties() {
        // These four are the settings offered for this format, while the partitioning ones below
        // are reported as hidden.
        return List.of(WILDCARD_PROPERTY, HEADER_PROPERTY, sampleRowsProperty, schemaNameModeProperty);
    }

    @Override
    public List<FFPropertyInfo<?>> hiddenProperties() {
        return List.of(PARTITIONING_STRATEGY_PROPERTY, PARTITIONING_REGEX_PROPERTY);
    }

}
