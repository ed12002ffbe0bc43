/*
 * Parquet JDBC driver that registers itself with DriverManager when the class loads and wires the
 * Parquet parts into the shared file-database machinery. For each data source, the scanner factory
 * builds one partitioned table scanner from several parts: a table-name factory, the schema
 * metadata reader, an external metadata reader producing ParquetTableProperties, a table reader
 * factory, and order-based column mapping and structure merging.
 */
package com.renritor.jdbc.files.parquet;

import com.renritor.jdbc.files.FFExternalMetadataReaderImpl;
import com.renritor.jdbc.files.FFFileScannerFactory;
import com.renritor.jdbc.files.FFOrderMappingStrategy;
import com.renritor.jdbc.files.FFPartitionedTableScannerImpl;
import com.renritor.jdbc.files.FFPropertiesFactory;
import com.renritor.jdbc.files.FFTablePropertiesMergeStrategy;
import com.renritor.jdbc.files.FFTableStructureMergeStrategy;
import com.renritor.jdbc.files.GenericTableNameFactory;
import com.renritor.jdbc.files.api.FFConnection;
import com.renritor.jdbc.files.api.FFDataSourceFormat;
import com.renritor.jdbc.files.api.FFDatabaseMetaData;
import com.renritor.jdbc.files.api.FFJdbcDriver;
import com.renritor.jdbc.files.database.FFDatabase;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

/**
 * JDBC driver for Parquet files. Each file, or each partition of files, becomes one table.
 */
public class ParquetJdbcDriver extends FFJdbcDriver<Object, ParquetTableProperties, ParquetProperties> {

    public static final String DRIVER_NAME = "Parquet JDBC Driver";
    /**
     * Passed to FFJdbcDriver along with the version numbers, which ParquetDatabaseMetaData also
     * reports.
     */
    public static final String DRIVER_PREFIX = "jdbc:dbeaver:file:parquet:";
    public static final int DRIVER_VERSION_MAJOR = 1;
    public static final int DRIVER_VERSION_MINOR = 0;

    static {
        try {
            // Runs once when the class is loaded, so loading it is enough to register an instance.
            // A registration failure makes class initialization fail.
            DriverManager.registerDriver(new ParquetJdbcDriver());
        } catch (SQLException e) {
            throw new RuntimeException("Error registering driver", e);
        }
    }

    public ParquetJdbcDriver() {
        super(DRIVER_PREFIX, DRIVER_VERSION_MAJOR, DRIVER_VERSION_MINOR);
    }

    @Override
    protected FFDatabaseMetaData createDatabaseMetaData(FFConnection connection, String url, FFDatabase database) {
        return new ParquetDatabaseMetaData(connection, url, database, getPropertiesFactory());
    }

    @Override
    public FFDataSourceFormat getSupportedDataSourceFormat() {
        return FFDataSourceFormat.PARQUET;
    }

    @Override
    public FFFileScannerFactory<Object, ParquetTableProperties, ParquetProperties> getFileScannerFactory() {
        // Each call builds a new file reader factory and scanner, so data sources share no reader
        // state. The table reader factory takes that data source's properties.
        return (dataSource, connectionClosedFuture) -> {
            ParquetFileReaderFactory readerFactory = new ParquetFileReaderFactory();
            return new FFPartitionedTableScannerImpl<>(
                    new GenericTableNameFactory(dataSource),
                    new ParquetMetadataReader(),
                    new FFExternalMetadataReaderImpl<>(ParquetTableProperties::new),
                    new ParquetTableReaderFactory(readerFactory, dataSource.properties()),
                    new FFOrderMappingStrategy<>(),
                    new FFTableStructureMergeStrategy<>(new FFTablePropertiesMergeStrategy<ParquetTableProperties>() {}));
        };
    }

    @Override
    public FFPropertiesFactory<ParquetProperties> getPropertiesFactory() {
        // Both overloads return a ParquetProperties. A new factory object is made on every call,
        // including the one from createDatabaseMetaData.
        return new FFPropertiesFactory<>() {
            @Override
            public ParquetProperties createProperties(Properties properties) {
                return new ParquetProperties(properties);
            }

            @Override
            public ParquetProperties createProperties(Map<String, String> properties) {
                return new ParquetProperties(properties);
            }
        };
    }

    @Override
    public String getDriverIdentifier() {
        return DRIVER_NAME;
    }
}
