/*
 * Finds the tables of a multi-format data source. It walks the files under the source path and
 * assigns each regular file to one per-format file scanner. A partitioning resolver then groups
 * each scanner's files, and that scanner is asked for the tables of each group. Scanners are
 * registered beforehand through addScanner, keyed both by format and by path matcher. The walk
 * chooses by format when the properties name one, otherwise by the first matching path matcher,
 * and failures are gathered into the FFResult rather than thrown.
 */
package com.renritor.jdbc.files.multi;

import com.renritor.jdbc.files.FFDataSourceScanner;
import com.renritor.jdbc.files.FFFileGroup;
import com.renritor.jdbc.files.FFFileScanner;
import com.renritor.jdbc.files.FFPartitioningResolver;
import com.renritor.jdbc.files.FFResult;
import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.api.FFDataSourceFormat;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableProperties;
import com.renritor.jdbc.files.utils.FFIOUtils;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.utils.Pair;

public class MultiSourceDataSourceScanner
    implements FFDataSourceScanner<Object, FFTableProperties, MultiSourceProperties>
{

    /**
     * Read only when the properties name a data format; put overwrites, so a second scanner
     * registered for the same format replaces the first here.
     */
    private final Map<FFDataSourceFormat, FFFileScanner<Object, FFTableProperties>> dataFormatScanner = new HashMap<>();

    /**
     * Tried in registration order and the first match wins: if two matchers both accept a file,
     * the one added earlier takes it.
     */
    private final List<Pair<PathMatcher, FFFileScanner<Object, FFTableProperties>>> pathMatcherScanner = new ArrayList<>();

    public MultiSourceDataSourceScanner() {

    }

    /**
     * Every format must be registered before scan runs, since the walk reads both collections.
     */
    public void addScanner(FFDataSourceFormat format, PathMatcher pathMatcher,
        FFFileScanner<Object, FFTableProperties> scanner)
    {
        dataFormatScanner.put(format, scanner);
        pathMatcherScanner.add(new Pair<>(pathMatcher, scanner));
    }

    @Override
    public FFResult<List<FFTable<Object, FFTableProperties>>, Exception> scan(
        FFDataSource<MultiSourceProperties> dataSource)
    {
        // Depth 1 visits only the direct entries of the source path; Integer.MAX_VALUE lets the
        // walk descend through every subfolder level.
        int maxDepth = (
            dataSource.properties()).scanSubfolders()
            ? Integer.MAX_VALUE : 1;

        try {
            return scan0(dataSource, maxDepth);
        } catch (Exception e) {
            return new FFResult<>(List.of(), List.of(e));
        }
    }

    private FFResult<List<FFTable<Object, FFTableProperties>>, Exception> scan0(
        FFDataSource<MultiSourceProperties> dataSource, int maxDepth)
        throws IOException
    {
        MultiSourceProperties properties = dataSource.properties();
        FFDataSourceFormat dataFormat = properties.dataFormat();
        properties.getPartitioningStrategy();
        final Path start = dataSource.path();
        // Keyed by scanner identity so that all files bound to one scanner instance collect in one
        // list; tables from different scanners come back in no fixed order.
        Map<FFFileScanner<Object, FFTableProperties>, List<Path>> scannerToFiles = new IdentityHashMap<>();
        Files.walkFileTree(start, EnumSet.noneOf(FileVisitOption.class),
            maxDepth, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file,
                    BasicFileAttributes attrs)
                {
                    // With a depth of 1 the walk hands subfolders over as files: they are no data.
                    if (!attrs.isRegularFile()) {
                        return FileVisitResult.CONTINUE;
                    }

                    FFFileScanner<Object, FFTableProperties> scanner = null;
                    // With a format set, every regular file goes to that format's scanner whatever
                    // its name; if none was registered for it, get returns null and nothing is
                    // collected.
                    if (dataFormat == null) {
                        // Matchers test the path given back by relativePathOrFileName for the walk
                        // root, not the absolute path.
                        Path relativisedPath = FFIOUtils
                            .relativePathOrFileName(start, file);
                        // if dataFormat is not specified,
                        // we use path matchers
                        for (
                            Pair<PathMatcher, FFFileScanner<Object, FFTableProperties>> pathMatcherScannerPair : pathMatcherScanner)
                        {
                            PathMatcher pathMatcher = pathMatcherScannerPair
                                .getFirst();

                            if (pathMatcher.matches(relativisedPath)) {
                                scanner = pathMatcherScannerPair.getSecond();
                                break;
                            }
                        }
                    } else {
                        // if dataFormat is specified,
                        // we use the scanner for specific format
                        scanner = dataFormatScanner.get(dataFormat);
                    }

                    if (scanner != null) {
                        scannerToFiles.computeIfAbsent(scanner,
                                k -> new ArrayList<>()).add(file);
                    }

                    return FileVisitResult.CONTINUE;
                }
            });

        List<FFTable<Object, FFTableProperties>> tables = new ArrayList<>();
        List<Exception> errors = new ArrayList<>();

        // One resolver, built from the source's partitioning strategy and regex, serves every
        // scanner.
        FFPartitioningResolver resolver = new FFPartitioningResolver(
            dataSource.properties()
                .getPartitioningStrategy(),
            dataSource.properties()
                .getPartitioningRegex());
        for (Map.Entry<FFFileScanner<Object, FFTableProperties>, List<Path>> entry : scannerToFiles
            .entrySet())
        {
            FFFileScanner<Object, FFTableProperties> fileScanner = entry
                .getKey();
            List<Path> files = entry.getValue();
            Collection<FFFileGroup> fileGroups = resolver
                .resolvePartitions(files);

            // A failure in one group is recorded and the other groups and scanners still run, so
            // the result can hold both tables and errors.
            for (FFFileGroup fileGroup : fileGroups) {
                try {
                    tables.addAll(fileScanner.scan(dataSource, fileGroup));
                } catch (Exception e) {
                    errors.add(e);
                }
            }
        }

        return new FFResult<>(tables, errors);
    }

}
