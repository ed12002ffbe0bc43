/*
 * Holds the raw property strings and turns them into typed values through FFPropertyInfo
 * definitions. getProperty returns a definition's default when its name is unset and otherwise
 * runs its parser. The static definitions are the properties shared by every format. The typed
 * getters call getProperty each time, so nothing is cached. Subclasses list their own definitions
 * and can build wildcard and sampleRows definitions with the two helpers.
 */
package com.renritor.jdbc.files.api;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Connection properties of a file driver. Values are kept as given and parsed when read, so the
 * constructors call nothing a subclass overrides.
 */
public abstract class FFProperties {

    /**
     * Accepts any case and surrounding spaces, so " regex " parses to REGEX; an unknown name
     * throws, and getProperty reports it as invalid.
     */
    public static final FFPropertyInfo<FFPartitioningStrategy> PARTITIONING_STRATEGY_PROPERTY =
            FFPropertyInfo.<FFPartitioningStrategy>builder()
                    .withName("partitioningStrategy")
                    .withDescription("NONE: a table per file; REGEX: files whose name matches partitioningRegex form one table")
                    .withValue(FFPartitioningStrategy.NONE)
                    .withChoices(FFPartitioningStrategy.values())
                    .withParser(value -> FFPartitioningStrategy.valueOf(value.trim().toUpperCase(Locale.ROOT)))
                    .build();

    /**
     * Has no parser, so the value is used as given.
     */
    public static final FFPropertyInfo<String> PARTITIONING_REGEX_PROPERTY = FFPropertyInfo.<String>builder()
            .withName("partitioningRegex")
            .withDescription("Regex matched against whole file names; its first group names the table")
            .withValue("")
            .build();

    /**
     * Boolean.parseBoolean never throws: only "true", in any case, is true, so "yes" reads as
     * false.
     */
    public static final FFPropertyInfo<Boolean> SCAN_SUBFOLDERS_PROPERTY = FFPropertyInfo.<Boolean>builder()
            .withName("scanSubfolders")
            .withDescription("Read files in subfolders too")
            .withValue(Boolean.FALSE)
            .withChoices(Boolean.TRUE, Boolean.FALSE)
            .withParser(Boolean::parseBoolean)
            .build();

    public static final FFPropertyInfo<String> SUBFOLDER_NAME_SEPARATOR_PROPERTY = FFPropertyInfo.<String>builder()
            .withName("subfolderNameSeparator")
            .withDescription("Joins the folder names of a subfolder into a schema name")
            .withValue("_")
            .build();

    public static final FFPropertyInfo<Long> OFFSET_PROPERTY = FFPropertyInfo.<Long>builder()
            .withName(com.renritor.jdbc.files.OffsetLimitFileReader.OFFSET)
            .withDescription("Rows skipped at the start of each table, a header row included")
            .withValue(0L)
            .withParser(value -> Long.valueOf(value.trim()))
            .build();

    /**
     * Sets no default value. The parser trims, so " 100 " is 100, while "abc" is reported as
     * invalid.
     */
    public static final FFPropertyInfo<Long> LIMIT_PROPERTY = FFPropertyInfo.<Long>builder()
            .withName(com.renritor.jdbc.files.OffsetLimitFileReader.LIMIT)
            .withDescription("Most rows read from each table after the offset, a header row included; unset: all")
            .withParser(value -> Long.valueOf(value.trim()))
            .build();

    protected final Properties properties = new Properties();

    protected FFProperties(Properties properties) {
        // stringPropertyNames also includes names from the given object's defaults. Each value is
        // copied, so later changes to the caller's object do not reach this one.
        properties.stringPropertyNames().forEach(name -> this.properties.setProperty(name, properties.getProperty(name)));
    }

    protected FFProperties(Map<String, String> properties) {
        // Null names and values are skipped because Properties, being a Hashtable, rejects them.
        properties.forEach((name, value) -> {
            if (name != null && value != null) {
                this.properties.setProperty(name, value);
            }
        });
    }

    /**
     * The property's value parsed, or its default when it is not set.
     *
     * @throws IllegalArgumentException when the value does not parse
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(FFPropertyInfo<T> info) {
        // Only an unset name falls back to the default; an empty string still goes to the parser.
        String value = properties.getProperty(info.name());
        if (value == null) {
            return info.defaultValue();
        }
        try {
            // Without a parser, the raw string is returned cast to T.
            return info.parser() == null ? (T) value : info.parser().apply(value);
        } catch (RuntimeException e) {
            // Any parse failure becomes an IllegalArgumentException naming the value and the
            // property; connectImpl turns it into an SQLException.
            throw new IllegalArgumentException("Invalid value '" + value + "' of property " + info.name(), e);
        }
    }

    /**
     * The properties of the format itself.
     */
    public abstract List<FFPropertyInfo<?>> implementationProperties();

    /**
     * Properties that are accepted but not listed for the user.
     */
    public List<FFPropertyInfo<?>> hiddenProperties() {
        return List.of();
    }

    /**
     * Properties every file driver has.
     */
    public List<FFPropertyInfo<?>> commonProperties() {
        // Lists the six shared properties in this order, after the format's own in
        // listedProperties.
        return List.of(PARTITIONING_STRATEGY_PROPERTY, PARTITIONING_REGEX_PROPERTY, SCAN_SUBFOLDERS_PROPERTY,
                SUBFOLDER_NAME_SEPARATOR_PROPERTY, OFFSET_PROPERTY, LIMIT_PROPERTY);
    }

    /**
     * Glob matched against each file's path relative to the data source folder.
     */
    public abstract String wildcard();

    public boolean scanSubfolders() {
        // Each getter parses again on every call and throws IllegalArgumentException for a bad
        // value.
        return getProperty(SCAN_SUBFOLDERS_PROPERTY);
    }

    public FFPartitioningStrategy getPartitioningStrategy() {
        return getProperty(PARTITIONING_STRATEGY_PROPERTY);
    }

    public String getPartitioningRegex() {
        return getProperty(PARTITIONING_REGEX_PROPERTY);
    }

    public String subfolderNameSeparator() {
        return getProperty(SUBFOLDER_NAME_SEPARATOR_PROPERTY);
    }

    public Long offset() {
        return getProperty(OFFSET_PROPERTY);
    }

    public Long limit() {
        return getProperty(LIMIT_PROPERTY);
    }

    protected static FFPropertyInfo<String> buildWildcardProperty(String defaultGlob) {
        // Every format's wildcard definition has this name and description; only the default glob
        // differs.
        return FFPropertyInfo.<String>builder()
                .withName("wildcard")
                .withDescription("Glob of the files to read, matched against their path relative to the folder")
                .withValue(defaultGlob)
                .build();
    }

    protected static FFPropertyInfo<Integer> buildSampleRowsProperty(int defaultRows) {
        // Parsed after trimming; a value that is not an int is reported as invalid.
        return FFPropertyInfo.<Integer>builder()
                .withName("sampleRows")
                .withDescription("Rows read to infer the column types")
                .withValue(defaultRows)
                .withParser(value -> Integer.valueOf(value.trim()))
                .build();
    }
}
