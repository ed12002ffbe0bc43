/*
 * Holds a result set's column descriptions as an array of ColumnInfo values, each filled once by
 * its constructor and then read through getters. getColumn maps a JDBC 1-based index onto that
 * array, and getColumns hands out the array itself. Per-column flags are tested with hasFlag
 * against the column's EnumSet rather than exposed as a set.
 */
package com.renritor.jdbc.upd.protocol;

import java.util.EnumSet;

/**
 * Column descriptions in result order; getColumn takes JDBC 1-based indexes.
 */
public class UPDResultSetMetaData {
    /**
     * Stored as passed to the constructor; its length is the column count that bounds getColumn.
     */
    private final ColumnInfo[] columns;

    /**
     * Has no setters, so a column's values change after construction only through the flags set
     * shared with whoever built it.
     */
    public static class ColumnInfo {
        private String catalog;
        private String schema;
        private String table;
        private String name;
        private String label;
        private int type;
        private String typeName;
        private int displaySize;
        private String className;
        private Integer precision;
        private Integer scale;
        /**
         * precision and scale are boxed and may be null. flags must not be null, since hasFlag
         * calls contains on it directly.
         */
        private EnumSet<UPDColumnFlag> flags;

        /**
         * Every argument is stored as given, including the flags set, so later changes the caller
         * makes to that set show up in hasFlag.
         */
        public ColumnInfo(String catalog, String schema, String table, String name, String label, int type, String typeName, int displaySize, String className, Integer precision, Integer scale, EnumSet<UPDColumnFlag> flags) {
            this.catalog = catalog;
            this.schema = schema;
            this.table = table;
            this.name = name;
            this.label = label;
            this.type = type;
            this.typeName = typeName;
            this.displaySize = displaySize;
            this.className = className;
            this.precision = precision;
            this.scale = scale;
            this.flags = flags;
        }

        public String getCatalog() {
            return catalog;
        }

        public String getSchema() {
            return schema;
        }

        public String getTable() {
            return table;
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }

        public int getType() {
            return type;
        }

        public String getTypeName() {
            return typeName;
        }

        public int getDisplaySize() {
            return displaySize;
        }

        public String getClassName() {
            return className;
        }

        public Integer getPrecision() {
            return precision;
        }

        public Integer getScale() {
            return scale;
        }

        public boolean hasFlag(UPDColumnFlag flag) {
            return flags.contains(flag);
        }

        @Override
        public String toString() {
            // Joins name and type name with one space: name "id" with typeName "INT4" gives "id
            // INT4", and a null field prints as "null".
            return name + " " + typeName;
        }
    }

    /**
     * The array is kept as given, so the caller's later changes to it also reach getColumn and
     * getColumns.
     */
    public UPDResultSetMetaData(ColumnInfo[] columns) {
        this.columns = columns;
    }

    /**
     * Returns the internal array itself, so changes reach this object.
     */
    public ColumnInfo[] getColumns() {
        return columns;
    }

    /**
     * With 3 columns, getColumn(1) returns columns[0], while getColumn(0) or getColumn(4) throws
     * UPDException.
     */
    public ColumnInfo getColumn(int index) throws UPDException {
        if (index <= 0 || index > columns.length) {
            throw new UPDException("Column index out of range " + index + " > " + columns.length);
        }
        return columns[index - 1];
    }
}
