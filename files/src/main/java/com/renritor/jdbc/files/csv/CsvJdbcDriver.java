/*
 * Implements the JDBC driver for CSV data sources, answering URLs that start with its own prefix,
 * and registers one instance with DriverManager when the class loads. For each data source it
 * assembles a partitioned table scanner from CSV parts. One CsvFileReaderFactory is shared by the
 * metadata reader and the table reader factory, so type inference and row reading open files the
 * same way. Table naming, external metadata files, order mapping and structure merging use the
 * shared generic parts. Connection properties become CsvProperties through the properties factory,
 * which the metadata object also receives.
 */
package com.renritor.jdbc.files.csv;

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
 * JDBC driver for CSV files. Each file, or each partition of files, becomes one table.
 */
public class CsvJdbcDriver extends FFJdbcDriver<String, CsvTableProperties, CsvProperties> {

    /**
     * Returned by getDriverIdentifier and by CsvDatabaseMetaData.getDriverName, so changing it
     * changes both answers.
     */
    public static final String DRIVER_NAME = "CSV JDBC Driver";
    /**
     * URLs are matched against this prefix by the superclass constructor argument below.
     */
    public static final String DRIVER_PREFIX = "jdbc:dbeaver:file:csv:";
    public static final int DRIVER_VERSION_MAJOR = 1;
    public static final int DRIVER_VERSION_MINOR = 0;

    static {
        // Registration runs during class initialization; turning the SQLException into a
        // RuntimeException makes initialization fail instead of leaving the class loaded without a
        // registered driver.
        try {
            DriverManager.registerDriver(new CsvJdbcDriver());
        } catch (SQLException e) {
            throw new RuntimeException("Error registering driver", e);
        }
    }

    public CsvJdbcDriver() {
        super(DRIVER_PREFIX, DRIVER_VERSION_MAJOR, DRIVER_VERSION_MINOR);
    }

    @Override
    protected FFDatabaseMetaData createDatabaseMetaData(FFConnection connection, String url, FFDatabase database) {
        return new CsvDatabaseMetaData(connection, url, database, getPropertiesFactory());
    }

    @Override
    public FFDataSourceFormat getSupportedDataSourceFormat() {
        return FFDataSourceFormat.CSV;
    }

    @Override
    public FFFileScannerFactory<String, CsvTableProperties, CsvProperties> getFileScannerFactory() {
        // Builds a new reader factory for each scanner and binds it to that data source's
        // properties, so each scanner parses with its own delimiter, header and sample settings.
        return (dataSource, connectionClosedFuture) -> {
            CsvFileReaderFactory readerFactory = new CsvFileReaderFactory();
            return new FFPartitionedTableScannerImpl<>(
                    new GenericTableNameFactory(dataSource),
                    new CsvMetadataReader(dataSource.properties(), readerFactory),
                    new FFExternalMetadataReaderImpl<>(CsvTableProperties::new),
                    new CsvTableReaderFactory(readerFactory, dataSource.properties()),
                    new FFOrderMappingStrategy<>(),
                    new FFTableStructureMergeStrategy<>(new FFTablePropertiesMergeStrategy<CsvTableProperties>() {}));
        };
    }

    @Override
    public FFPropertiesFactory<CsvProperties> getPropertiesFactory() {
        // Returns a fresh factory on each call; both overloads wrap their input in CsvProperties,
        // one for java.util.Properties and one for a string map.
        return new FFPropertiesFactory<>() {
            @Override
            public CsvProperties createProperties(Properties properties) {
                return new CsvProperties(properties);
            }

            @Override
            public CsvProperties createProperties(Map<String, String> properties) {
                return new CsvProperties(properties);
            }
        };
    }

    @Override
    public String getDriverIdentifier() {
        return DRIVER_NAME;
    }
}
