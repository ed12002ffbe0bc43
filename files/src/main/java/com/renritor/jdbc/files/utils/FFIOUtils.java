package com.renritor.jdbc.files.utils;

import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.api.FFProperties;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public final class FFIOUtils {

    private FFIOUtils() {
    }

    /**
     * The file name without its last extension: "a.b.csv" gives "a.b".
     */
    public static String truncateFileExtension(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The last extension of the file name, lowercased, or "" when there is none.
     */
    public static String getFileExtension(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    /**
     * The file's path relative to the start folder. When the start is the file itself (the URL
     * names one file), its file name.
     */
    public static Path relativePathOrFileName(Path start, Path file) {
        Path relative = start.relativize(file);
        return relative.toString().isEmpty() ? file.getFileName() : relative;
    }

    /**
     * Joins the name elements of the path with the separator.
     */
    public static String concat(Path path, String separator) {
        return StreamSupport.stream(path.spliterator(), false)
                .map(Path::toString)
                .collect(Collectors.joining(separator));
    }

    /**
     * A glob matcher for the data source's wildcard. It is given paths relative to the data
     * source folder.
     */
    public static PathMatcher getPathMatcher(FFDataSource<? extends FFProperties> dataSource) {
        return FileSystems.getDefault().getPathMatcher("glob:" + dataSource.properties().wildcard());
    }

    /**
     * A glob that matches the extensions in any folder and in either case, e.g.
     * "**.{csv,CSV}".
     */
    public static String wildcardForExtensions(List<String> extensions) {
        return extensions.stream()
                .flatMap(ext -> java.util.stream.Stream.of(ext.toLowerCase(Locale.ROOT), ext.toUpperCase(Locale.ROOT)))
                .distinct()
                .collect(Collectors.joining(",", "**.{", "}"));
    }
}
