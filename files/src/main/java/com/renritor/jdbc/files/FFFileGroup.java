package com.renritor.jdbc.files;

import java.nio.file.Path;
import java.util.List;

/**
 * A logical table made of one data file or of every part file of a partition.
 */
public record FFFileGroup(String logicalName, List<Path> allDataFiles) {
}
