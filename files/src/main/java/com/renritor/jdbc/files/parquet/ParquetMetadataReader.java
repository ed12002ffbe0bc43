/*
 * Turns a Parquet file's footer schema into a table structure. Each file gives one table, named
 * after the file without its extension. Each leaf column becomes a ColumnInfo with an SQL type,
 * chosen from its primitive type and logical annotation, plus a value-reading function. Column
 * names come from ParquetFileReader.columnName, so they match the positions that reader fills.
 */
package com.renritor.jdbc.files.parquet;

import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.files.FFDataFileMetadataReader;
import com.renritor.jdbc.files.database.FFSQLType;
import com.renritor.jdbc.files.database.FFSchemaName;
import com.renritor.jdbc.files.database.FFTableStructure;
import com.renritor.jdbc.files.utils.FFIOUtils;
import blue.strategic.parquet.ParquetReader;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.function.Function;

import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.PrimitiveType;

/**
 * Takes the columns and their types from the file's schema: one column per leaf field. Dates
 * (days) and timestamps (millis, micros or nanos since the epoch, read as UTC) are turned into
 * date-time values.
 */
public class ParquetMetadataReader implements FFDataFileMetadataReader<Object, ParquetTableProperties> {

    @Override
    public List<String> getTableSourceNames(Path dataFile) {
        return List.of(FFIOUtils.truncateFileExtension(dataFile));
    }

    @Override
    public FFTableStructure<Object, ParquetTableProperties> getTableStructure(FFSchemaName schemaName, Path dataFile,
            String tableSourceName, ParquetTableProperties tableProperties) throws IOException {
        List<ColumnDescriptor> descriptors = ParquetReader.readMetadata(dataFile.toFile()).getFileMetaData().getSchema().getColumns();
        List<ColumnInfo<Object>> columns = descriptors.stream().map(descriptor -> {
            String name = ParquetFileReader.columnName(descriptor);
            PrimitiveType type = descriptor.getPrimitiveType();
            LogicalTypeAnnotation logical = type.getLogicalTypeAnnotation();
            FFSQLType sqlType;
            // The identity by default; only dates and timestamps replace it with a conversion.
            Function<Object, Object> reader = value -> value;
            switch (type.getPrimitiveTypeName()) {
                case BOOLEAN -> sqlType = FFSQLType.BOOLEAN;
                case INT32 -> {
                    if (logical instanceof LogicalTypeAnnotation.DateLogicalTypeAnnotation) {
                        sqlType = FFSQLType.DATE;
                        // The value counts days from the epoch, so 0 is the epoch day and negative
                        // values fall before it.
                        reader = value -> LocalDate.ofEpochDay(((Number) value).longValue());
                    } else {
                        sqlType = FFSQLType.INTEGER;
                    }
                }
                case INT64 -> {
                    if (logical instanceof LogicalTypeAnnotation.TimestampLogicalTypeAnnotation timestamp) {
                        sqlType = FFSQLType.TIMESTAMP;
                        // The unit comes from this column's annotation, which the lambda captures.
                        reader = value -> timestamp(((Number) value).longValue(), timestamp.getUnit());
                    } else {
                        sqlType = FFSQLType.BIGINT;
                    }
                }
                case FLOAT, DOUBLE -> sqlType = FFSQLType.DOUBLE;
                // BINARY with a string annotation is text; any other BINARY column is bytes.
                case BINARY -> sqlType = logical instanceof LogicalTypeAnnotation.StringLogicalTypeAnnotation
                        ? FFSQLType.VARCHAR : FFSQLType.VARBINARY;
                // The remaining primitive kinds in the Parquet library's enum, INT96 and
                // FIXED_LEN_BYTE_ARRAY, fall back to VARBINARY.
                default -> sqlType = FFSQLType.VARBINARY;
            }
            // The dotted name is passed twice, along with the schema name and table source name.
            return new ColumnInfo<>(schemaName.name(), tableSourceName, name, name, sqlType, reader);
        }).toList();
        // Null table properties are replaced by EMPTY, so the structure always carries properties.
        return new FFTableStructure<>(columns, tableProperties == null ? ParquetTableProperties.EMPTY : tableProperties);
    }

    private static LocalDateTime timestamp(long value, LogicalTypeAnnotation.TimeUnit unit) {
        Instant instant = switch (unit) {
            case MILLIS -> Instant.ofEpochMilli(value);
            // floorDiv and floorMod keep the nanosecond part non-negative before the epoch: -1
            // microsecond gives second -1 plus 999999000 nanoseconds.
            case MICROS -> Instant.ofEpochSecond(Math.floorDiv(value, 1_000_000L), Math.floorMod(value, 1_000_000L) * 1000L);
            case NANOS -> Instant.ofEpochSecond(Math.floorDiv(value, 1_000_000_000L), Math.floorMod(value, 1_000_000_000L));
        };
        // Read at UTC rather than the JVM's zone, so the same file gives the same local time on
        // every machine.
        return LocalDateTime.ofInstant(instant, ZoneOffset.UTC);
    }
}
