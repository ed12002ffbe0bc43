package com.renritor.jdbc.files.database;

import com.renritor.jdbc.base.ColumnInfo;

import java.util.List;

/**
 * The columns of a table, each reading its value from one cell, and the table's properties.
 */
public record FFTableStructure<T, P extends FFTableProperties>(List<ColumnInfo<T>> columns, P properties) {
}
