package com.renritor.jdbc.files.utils;

import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTableName;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class FFMetadataUtils {

    /**
     * Suffix of the external metadata file: "&lt;logical name&gt;.meta.json" beside the data file.
     */
    public static final String METADATA_FILE_SUFFIX = ".meta.json";

    private FFMetadataUtils() {
    }

    /**
     * The external metadata file of a table source, or null when there is none.
     */
    public static Path findMetadataFile(Path dataFile, String logicalName) {
        Path metadataFile = dataFile.resolveSibling(logicalName + METADATA_FILE_SUFFIX);
        return Files.isRegularFile(metadataFile) ? metadataFile : null;
    }

    public static boolean isMetadataFile(Path file) {
        return file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(METADATA_FILE_SUFFIX);
    }

    /**
     * Trims the schema and table names.
     */
    public static FFTableName normalizeTableName(FFTableName tableName) {
        return new FFTableName(new FFSchemaName(tableName.schema().name().trim()), tableName.name().trim());
    }

    /**
     * Trims the names, names blank ones "column&lt;position&gt;" and makes repeated names unique
     * (ignoring case) with a "_&lt;n&gt;" suffix.
     */
    public static String[] normalizeColumnNames(String[] names) {
        String[] result = new String[names.length];
        Set<String> used = new HashSet<>();
        for (int i = 0; i < names.length; i++) {
            String name = names[i] == null ? "" : names[i].trim();
            if (name.isEmpty()) {
                name = "column" + (i + 1);
            }
            String unique = name;
            for (int n = 2; !used.add(unique.toLowerCase(Locale.ROOT)); n++) {
                unique = name + "_" + n;
            }
            result[i] = unique;
        }
        return result;
    }

    /**
     * Names for columns of a file without a header: column1, column2, ...
     */
    public static String[] generateColumnNames(int count) {
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = "column" + (i + 1);
        }
        return names;
    }
}
