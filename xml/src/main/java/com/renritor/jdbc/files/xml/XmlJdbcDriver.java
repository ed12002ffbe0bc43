/*
 * Defines the XML JDBC driver and registers an instance with DriverManager when the class loads.
 * For each data source it assembles a partitioned table scanner. One XmlFileReaderFactory is
 * shared by the metadata reader, which infers columns, and the table reader factory, which streams
 * rows. A data-source scanner wraps that file scanner with a partitioning resolver. The
 * connection's XmlProperties, built by the properties factory, feed both sampling and
 * partitioning.
 */
package com.renritor.jdbc.files.xml;

import com.renritor.jdbc.files.FFDataSourceScanner;
import com.renritor.jdbc.files.FFDataSourceScannerFactory;
import com.renritor.jdbc.files.FFDataSourceScannerImpl;
import com.renritor.jdbc.files.FFExternalMetadataReaderImpl;
import com.renritor.jdbc.files.FFFileScannerFactory;
import com.renritor.jdbc.files.FFOrderMappingStrategy;
import com.renritor.jdbc.files.FFPartitionedTableScannerImpl;
import com.renritor.jdbc.files.FFPartitioningResolver;
import com.renritor.jdbc.files.FFPropertiesFactory;
import com.renritor.jdbc.files.FFTablePropertiesMergeStrategy;
import com.renritor.jdbc.files.FFTableStructureMergeStrategy;
import com.renritor.jdbc.files.GenericTableNameFactory;
import com.renritor.jdbc.files.api.FFConnection;
import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.api.FFDataSourceFormat;
import com.renritor.jdbc.files.api.FFDatabaseMetaData;
import com.renritor.jdbc.files.api.FFJdbcDriver;
import com.renritor.jdbc.files.database.FFDatabase;

import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

public class XmlJdbcDriver extends FFJdbcDriver<XmlNode, XmlTableProperties, XmlProperties> {

    public static final String DRIVER_NAME = "DBeaver XML JDBC Driver";
    /**
     * Passed to the base driver as the URL prefix, together with the version numbers below.
     */
    public static final String DRIVER_PREFIX = "jdbc:dbeaver:file:xml:";

    /**
     * XmlDatabaseMetaData reads these constants for its major and minor driver versions.
     */
    public static final int DRIVER_VERSION_MAJOR = 1;
    public static final int DRIVER_VERSION_MINOR = 0;

    public XmlJdbcDriver() {
        super(DRIVER_PREFIX, DRIVER_VERSION_MAJOR, DRIVER_VERSION_MINOR);
    }

    @Override
    protected FFDatabaseMetaData createDatabaseMetaData(FFConnection connection, String url, FFDatabase database) {
        // Each call builds a new properties factory, since getPropertiesFactory returns a fresh
        // anonymous instance every time.
        return new XmlDatabaseMetaData(connection, url, database, getPropertiesFactory());
    }

    @Override
    public FFDataSourceFormat getSupportedDataSourceFormat() {
        return FFDataSourceFormat.XML;
    }

    @Override
    public FFFileScannerFactory<XmlNode, XmlTableProperties, XmlProperties> getFileScannerFactory() {
        // A new XmlFileReaderFactory is made for each scanner and passed to both the metadata
        // reader and the table reader factory, so column inference and row reading open files the
        // same way.
        return (dataSource, connectionClosedFuture) -> {
            XmlFileReaderFactory readerFactory = new XmlFileReaderFactory();
            return new FFPartitionedTableScannerImpl<>(
                    new GenericTableNameFactory(dataSource),
                    new XmlMetadataReader(dataSource.properties(), readerFactory),
                    new FFExternalMetadataReaderImpl<>(new XmlTablePropertiesParser()),
                    new XmlTableReaderFactory(readerFactory, dataSource.properties()),
                    new FFOrderMappingStrategy(),
                    new FFTableStructureMergeStrategy(new FFTablePropertiesMergeStrategy<XmlTableProperties>() {}));
        };
    }

    @Override
    public FFDataSourceScannerFactory<XmlNode, XmlTableProperties, XmlProperties> getDataSourceScannerFactory(XmlProperties jdbcProperties) {
        // Partitioning settings come from the jdbcProperties given to this method, while the file
        // scanner reads dataSource.properties().
        return new FFDataSourceScannerFactory<>() {
            @Override
            public FFDataSourceScanner<XmlNode, XmlTableProperties, XmlProperties> createDataSourceScanner(
                    FFDataSource<XmlProperties> dataSource,
                    CompletableFuture<Void> connectionClosedFuture) throws IOException {
                return new FFDataSourceScannerImpl<>(
                        getFileScannerFactory().createScanner(dataSource, connectionClosedFuture),
                        new FFPartitioningResolver<>(
                                jdbcProperties.getPartitioningStrategy(),
                                jdbcProperties.getPartitioningRegex()));
            }
        };
    }

    @Override
    public FFPropertiesFactory<XmlProperties> getPropertiesFactory() {
        // Both overloads wrap the given settings in XmlProperties, one from a Properties object
        // and one from a string map.
        return new FFPropertiesFactory<>() {
            @Override
            public XmlProperties createProperties(Properties properties) {
                return new XmlProperties(properties);
            }

            @Override
            public XmlProperties createProperties(Map<String, String> properties) {
                return new XmlProperties(properties);
            }
        };
    }

    @Override
    public String getDriverIdentifier() {
        return DRIVER_NAME;
    }

    static {
        // This runs once when the class is initialized. A registration failure becomes a
        // RuntimeException, which fails the class initialization.
        try {
            DriverManager.registerDriver(new XmlJdbcDriver());
        } catch (SQLException e) {
            throw new RuntimeException("Error registering driver", e);
        }
    }
}
