package com.renritor.jdbc.files.api;

/**
 * How data files are grouped into tables: NONE makes a table of each file, REGEX joins the files
 * whose name matches partitioningRegex into the table named by its first group.
 */
public enum FFPartitioningStrategy {
    NONE,
    REGEX
}
