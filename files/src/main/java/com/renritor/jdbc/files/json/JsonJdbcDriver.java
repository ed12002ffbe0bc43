/*
 * Implements the JDBC driver for JSON data sources, answering URLs that start with its own prefix,
 * and registers one instance with DriverManager when the class loads. For each data source it
 * assembles a partitioned table scanner from JSON parts. One JsonFileReaderFactory is shared by
 * the metadata reader and the table reader factory, so type inference and row reading open files
 * the same way. Table naming, external metadata files, order mapping and structure merging use the
 * shared generic parts. Connection properties become JsonProperties through the properties
 * factory, which the metadata object also receives.
 */
package com.renritor.jdbc.files.json;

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
 * JDBC driver for JSON files holding an array of objects. Each file, or each partition of files, becomes one table.
 */
public class JsonJdbcDriver extends FFJdbcDriver<JsonCell, JsonTableProperties, JsonProperties> {

    /**
     * Returned by getDriverIdentifier and by JsonDatabaseMetaData.getDriverName, so changing it
     * changes both answers.
     */
    public static final String DRIVER_NAME = "JSON JDBC Driver";
    /**
     * URLs are matched against this prefix by the superclass constructor argument below.
     */
    public static final String DRIVER_PREFIX = "jdbc:dbeaver:file:json:";
    public static final int DRIVER_VERSION_MAJOR = 1;
    public static final int DRIVER_VERSION_MINOR = 0;

    static {
        // Registration runs during class initialization; turning the SQLException into a
        // RuntimeException makes initialization fail instead of leaving the class loaded without a
        // registered driver.
        try {
            DriverManager.registerDriver(new JsonJdbcDriver());
        } catch (SQLException e) {
            throw new RuntimeException("Error registering driver", e);
        }
    }

    public JsonJdbcDriver() {
        super(DRIVER_PREFIX, DRIVER_VERSION_MAJOR, DRIVER_VERSION_MINOR);
    }

    @Override
    protected FFDatabaseMetaData createDatabaseMetaData(FFConnection connection, String url, FFDatabase database) {
        return new JsonDatabaseMetaData(connection, url, database, getPropertiesFactory());
    }

    @Override
    public FFDataSourceFormat getSupportedDataSourceFormat() {
        return FFDataSourceFormat.JSON;
    }

    @Override
    public FFFileScannerFactory<JsonCell, JsonTableProperties, JsonProperties> getFileScannerFactory() {
        // Builds a new reader factory for each scanner and binds the metadata and table readers to
        // that data source's properties.
        return (dataSource, connectionClosedFuture) -> {
            JsonFileReaderFactory readerFactory = new JsonFileReaderFactory();
            return new FFPartitionedTableScannerImpl<>(
                    new GenericTableNameFactory(dataSource),
                    new JsonMetadataReader(dataSource.properties(), readerFactory),
                    new FFExternalMetadataReaderImpl<>(JsonTableProperties::new),
                    new JsonTableReaderFactory(readerFactory, dataSource.properties()),
                    new FFOrderMappingStrategy<>(),
                    new FFTableStructureMergeStrategy<>(new FFTablePropertiesMergeStrategy<JsonTableProperties>() {}));
        };
    }

    @Override
    public FFPropertiesFactory<JsonProperties> getPropertiesFactory() {
        // Returns a fresh factory on each call; both overloads wrap their input in JsonProperties,
        // one for java.util.Properties and one for a string map.
        return new FFPropertiesFactory<>() {
            @Override
            public JsonProperties createProperties(Properties properties) {
                return new JsonProperties(properties);
            }

            @Override
            public JsonProperties createProperties(Map<String, String> properties) {
                return new JsonProperties(properties);
            }
        };
    }

    @Override
    public String getDriverIdentifier() {
        return DRIVER_NAME;
    }
}
