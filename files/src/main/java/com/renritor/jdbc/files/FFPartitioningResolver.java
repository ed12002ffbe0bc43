package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFPartitioningStrategy;
import com.renritor.jdbc.files.utils.FFIOUtils;
import com.renritor.jdbc.files.utils.FFMetadataUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Groups data files into logical tables. NONE: one group per file, named after the file without
 * its extension. REGEX: a file whose name matches the regex whole joins the group named by the
 * regex's first capturing group (or by the whole name when it has none), among the files of the
 * same folder; other files stay alone. External metadata files (*.meta.json) are never data.
 *
 * @param <X> not used; kept for the callers' diamond
 */
public class FFPartitioningResolver<X> {

    private final FFPartitioningStrategy strategy;
    private final Pattern pattern;

    public FFPartitioningResolver(FFPartitioningStrategy strategy, String regex) {
        this.strategy = strategy == null ? FFPartitioningStrategy.NONE : strategy;
        this.pattern = this.strategy == FFPartitioningStrategy.REGEX ? Pattern.compile(regex == null ? "" : regex) : null;
    }

    public Collection<FFFileGroup> resolvePartitions(List<Path> files) {
        Map<List<Object>, FFFileGroup> groups = new LinkedHashMap<>();
        files.stream()
                .filter(file -> !FFMetadataUtils.isMetadataFile(file))
                .sorted()
                .forEach(file -> {
                    String logicalName = FFIOUtils.truncateFileExtension(file);
                    if (pattern != null) {
                        Matcher matcher = pattern.matcher(file.getFileName().toString());
                        if (matcher.matches()) {
                            logicalName = matcher.group(matcher.groupCount() > 0 ? 1 : 0);
                        }
                    }
                    String name = logicalName;
                    groups.computeIfAbsent(List.of(String.valueOf(file.getParent()), name),
                            key -> new FFFileGroup(name, new ArrayList<>())).allDataFiles().add(file);
                });
        return groups.values().stream().map(group -> new FFFileGroup(group.logicalName(), List.copyOf(group.allDataFiles()))).toList();
    }
}
