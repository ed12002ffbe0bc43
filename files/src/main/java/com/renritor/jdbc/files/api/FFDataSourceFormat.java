package com.renritor.jdbc.files.api;

import java.util.List;
import java.util.Locale;

/**
 * The file formats. The lowercased name is the multi driver's prefix for the format's settings.
 */
public enum FFDataSourceFormat {
    CSV("csv"),
    PARQUET("parquet"),
    EXCEL("xlsx", "xls"),
    JSON("json"),
    XML("xml");

    private final List<String> fileExtensions;

    FFDataSourceFormat(String... fileExtensions) {
        this.fileExtensions = List.of(fileExtensions);
    }

    public List<String> fileExtensions() {
        return fileExtensions;
    }

    /**
     * The format of the given name, trimmed and in any case.
     */
    public static FFDataSourceFormat parse(String value) {
        return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
