package com.renritor.jdbc.files;

import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.files.database.FFTableProperties;
import com.renritor.jdbc.files.database.FFTableStructure;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Merges a declared table structure over the one read from the data file. Declared columns pair
 * with data columns by position: a declared column takes its name, label and type from the
 * declaration and keeps the data column's value reader. A declaration without columns keeps the
 * data columns. Properties are merged with the given strategy.
 */
public class FFTableStructureMergeStrategy<T, P extends FFTableProperties> {

    private final FFTablePropertiesMergeStrategy<P> propertiesMergeStrategy;

    public FFTableStructureMergeStrategy(FFTablePropertiesMergeStrategy<P> propertiesMergeStrategy) {
        this.propertiesMergeStrategy = propertiesMergeStrategy;
    }

    public FFTableStructure<T, P> mergeStructures(FFTableStructure<T, P> fromData, FFTableStructure<T, P> declared) {
        P properties = propertiesMergeStrategy.mergeTableProperties(fromData.properties(), declared.properties());
        if (declared.columns().isEmpty()) {
            return new FFTableStructure<>(fromData.columns(), properties);
        }
        List<ColumnInfo<T>> dataColumns = fromData.columns();
        List<ColumnInfo<T>> columns = new ArrayList<>();
        for (int i = 0; i < declared.columns().size(); i++) {
            ColumnInfo<T> column = declared.columns().get(i);
            ColumnInfo<T> dataColumn = i < dataColumns.size() ? dataColumns.get(i) : null;
            Function<T, Object> reader = dataColumn != null ? dataColumn.valueReader()
                    : dataColumns.isEmpty() ? cell -> null : dataColumns.get(0).valueReader();
            columns.add(new ColumnInfo<>(column.catalogName(),
                    dataColumn != null ? dataColumn.schemaName() : column.schemaName(),
                    dataColumn != null ? dataColumn.tableName() : column.tableName(),
                    column.columnName(), column.columnLabel(), column.type(), column.typeName(), column.precision(),
                    reader, column.nullable()));
        }
        return new FFTableStructure<>(columns, properties);
    }
}
