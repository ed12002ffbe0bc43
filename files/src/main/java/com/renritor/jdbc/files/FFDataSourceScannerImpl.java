package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableProperties;
import com.renritor.jdbc.files.utils.FFIOUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Scans a data source of one format: walks the folder (its direct children, or every level with
 * scanSubfolders), keeps the regular files whose relative path matches the wildcard, groups them
 * into partitions and scans each group. A group that fails is reported and the others are kept.
 */
public class FFDataSourceScannerImpl<T, P extends FFTableProperties, J extends FFProperties>
        implements FFDataSourceScanner<T, P, J> {

    private final FFFileScanner<T, P> fileScanner;
    private final FFPartitioningResolver<?> partitioningResolver;

    public FFDataSourceScannerImpl(FFFileScanner<T, P> fileScanner, FFPartitioningResolver<?> partitioningResolver) {
        this.fileScanner = fileScanner;
        this.partitioningResolver = partitioningResolver;
    }

    @Override
    public FFResult<List<FFTable<T, P>>, Exception> scan(FFDataSource<J> dataSource) {
        List<FFTable<T, P>> tables = new ArrayList<>();
        List<Exception> errors = new ArrayList<>();
        Path start = dataSource.path();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(start, dataSource.properties().scanSubfolders() ? Integer.MAX_VALUE : 1)) {
            PathMatcher matcher = FFIOUtils.getPathMatcher(dataSource);
            files = walk.filter(Files::isRegularFile)
                    .filter(file -> matcher.matches(FFIOUtils.relativePathOrFileName(start, file)))
                    .toList();
        } catch (Exception e) {
            return new FFResult<>(List.of(), List.of(e));
        }
        for (FFFileGroup group : partitioningResolver.resolvePartitions(files)) {
            try {
                tables.addAll(fileScanner.scan(dataSource, group));
            } catch (Exception e) {
                errors.add(new java.io.IOException("Failed to scan " + group.allDataFiles() + ": " + e.getMessage(), e));
            }
        }
        return new FFResult<>(tables, errors);
    }
}
