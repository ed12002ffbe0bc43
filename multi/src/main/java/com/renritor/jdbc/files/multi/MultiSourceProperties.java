/*
 * Connection properties for the multi-source driver: an optional dataFormat choice plus settings
 * for each delegate format, written with a lowercase format-name prefix. For a format constant
 * named CSV, such keys start with csv. implementationProperties advertises these prefixed
 * variants. getPropertiesForFormat turns the shared settings back into one format's own properties
 * object, using factories taken from the delegate drivers.
 */
package com.renritor.jdbc.files.multi;

import com.renritor.jdbc.files.FFPropertiesFactory;
import com.renritor.jdbc.files.api.FFDataSourceFormat;
import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.api.FFPropertyInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

public final class MultiSourceProperties extends FFProperties {

    public static final FFPropertyInfo<FFDataSourceFormat> DATA_FORMAT_PROPERTY = FFPropertyInfo.<FFDataSourceFormat>builder()
            .withName("dataFormat")
            .withDescription("Data format")
            .withChoices(FFDataSourceFormat.values())
            .withParser(FFDataSourceFormat::parse)
            .build();

    /**
     * Filled by the Map and Properties constructors; the no-argument constructor leaves it empty,
     * so such an instance lists only dataFormat and cannot produce per-format properties.
     */
    private final Map<FFDataSourceFormat, FFPropertiesFactory<?>> factories = new HashMap<>();

    public MultiSourceProperties() {
        super(new Properties());
    }

    public MultiSourceProperties(Map<String, String> properties) {
        super(properties);
        MultiSourceJdbcDriver.DELEGATE_DRIVERS.forEach(driver -> factories.put(driver.getSupportedDataSourceFormat(),
                driver.getPropertiesFactory()));
    }

    MultiSourceProperties(Properties properties) {
        super(properties);
        MultiSourceJdbcDriver.DELEGATE_DRIVERS.forEach(driver -> factories.put(driver.getSupportedDataSourceFormat(),
                driver.getPropertiesFactory()));
    }

    /**
     * When this returns null, MultiSourceDataSourceScanner picks each file's scanner by path
     * matcher instead.
     */
    public FFDataSourceFormat dataFormat() {
        return getProperty(DATA_FORMAT_PROPERTY);
    }

    public String wildcard() {
        throw new UnsupportedOperationException("Wildcard is not supported for UniversalProperties");
    }

    @Override
    public List<FFPropertyInfo<?>> implementationProperties() {
        // for all the factories created from drivers add their overridable properties,
        // copied with names prefixed by the format key
        Stream<FFPropertyInfo<?>> delegatesProperties = factories.entrySet().stream()
                .flatMap(entry -> entry.getValue()
                        .createProperties(new Properties())
                        .implementationProperties().stream()
                        .filter(FFPropertyInfo::overridable)
                        .map(property -> addPrefix(property, entry.getKey().name().toLowerCase(Locale.ROOT))));
        return Stream.concat(Stream.of(DATA_FORMAT_PROPERTY), delegatesProperties).toList();
    }

    private static <T> FFPropertyInfo<T> addPrefix(FFPropertyInfo<T> property, String prefix) {
        return FFPropertyInfo.from(property)
                .withName(prefix + "." + property.name())
                .build();
    }

    public <P extends FFProperties> P getPropertiesForFormat(FFDataSourceFormat type) {
        // for corresponding type get a prefix,
        // then prefixed properties should be copied to a new properties object without prefix
        // Common properties that are set should be copied to the new properties object as well
        Properties driverProperties = new Properties();
        // propertyNames also yields keys from the defaults of the Properties object. With type
        // CSV, csv.delimiter=; is copied as delimiter=;, while a key starting with json. is
        // skipped.
        properties.propertyNames().asIterator().forEachRemaining(key -> {
            String keyStr = key.toString();
            String prefix = type.name().toLowerCase(Locale.ROOT);
            if (keyStr.startsWith(prefix + ".")) {
                driverProperties.setProperty(keyStr.substring(prefix.length() + 1), properties.getProperty(keyStr));
            }
        });

        // Common properties are copied under their own names after the prefixed ones, so an
        // unprefixed common value replaces a prefixed value that strips to the same name.
        commonProperties().forEach(property -> {
            if (properties.containsKey(property.name())) {
                driverProperties.setProperty(property.name(), properties.getProperty(property.name()));
            }
        });

        FFPropertiesFactory<?> ffPropertiesFactory = factories.get(type);
        // Reached when the instance came from the no-argument constructor or no delegate driver
        // supports the type.
        if (ffPropertiesFactory == null) {
            throw new IllegalArgumentException("No properties factory for type: " + type);
        }

        return (P) ffPropertiesFactory.createProperties(driverProperties);
    }
}
