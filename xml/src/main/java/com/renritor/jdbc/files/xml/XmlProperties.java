/*
 * Connection settings for the XML driver. It adds two properties to the shared file properties: a
 * file wildcard built from the XML format's extensions and a number of sample rows used for column
 * inference.
 */
package com.renritor.jdbc.files.xml;

import com.renritor.jdbc.files.api.FFDataSourceFormat;
import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.api.FFPropertyInfo;
import com.renritor.jdbc.files.utils.FFIOUtils;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public class XmlProperties extends FFProperties {

    public static final FFPropertyInfo<String> WILDCARD_PROPERTY = buildWildcardProperty(FFIOUtils.wildcardForExtensions(FFDataSourceFormat.XML.fileExtensions()));
    /**
     * XmlMetadataReader reads this through sampleRows() to decide how many rows it inspects per
     * file.
     */
    public static final FFPropertyInfo<Integer> SAMPLE_ROWS_PROPERTY = buildSampleRowsProperty(5);


    public XmlProperties() {
        // Starts from an empty Properties, so neither property has a value set by the caller.
        this(new Properties());
    }

    public XmlProperties(Map<String, String> originalProperties) {
        super(originalProperties);
    }

    public XmlProperties(Properties properties) {
        super(properties);
    }

    public String wildcard() {
        return getProperty(WILDCARD_PROPERTY);
    }

    public int sampleRows() {
        return getProperty(SAMPLE_ROWS_PROPERTY);
    }

    @Override
    public List<FFPropertyInfo<?>> implementationProperties() {
        return List.of(
                WILDCARD_PROPERTY,
                SAMPLE_ROWS_PROPERTY
        );
    }


}
