/*
 * Plugs the XLSX format into the shared file-database JDBC framework: it registers itself with
 * DriverManager on class load, builds the metadata object for a connection, and supplies the
 * factories that turn an Excel data source into scanners, table readers and properties. A data
 * source scanner wraps one file scanner per call with partitioning switched off. Each file scanner
 * gets its own XlsxReaderFactory, shared by its metadata reader and its table reader factory.
 */
package com.renritor.jdbc.files.xlsx;

import com.renritor.jdbc.files.FFDataSourceScanner;
import com.renritor.jdbc.files.FFDataSourceScannerFactory;
import com.renritor.jdbc.files.FFDataSourceScannerImpl;
import com.renritor.jdbc.files.FFExternalMetadataReader;
import com.renritor.jdbc.files.FFExternalMetadataReaderImpl;
import com.renritor.jdbc.files.FFFileScannerFactory;
import com.renritor.jdbc.files.FFPartitioningResolver;
import com.renritor.jdbc.files.FFPropertiesFactory;
import com.renritor.jdbc.files.FFTableStructureMergeStrategy;
import com.renritor.jdbc.files.GenericTableNameFactory;
import com.renritor.jdbc.files.api.FFConnection;
import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.api.FFDataSourceFormat;
import com.renritor.jdbc.files.api.FFDatabaseMetaData;
import com.renritor.jdbc.files.api.FFJdbcDriver;
import com.renritor.jdbc.files.api.FFPartitioningStrategy;
import com.renritor.jdbc.files.database.FFDatabase;

import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

public class XlsxJdbcDriver extends FFJdbcDriver<XlsxCell, XlsxTableProperties, XlsxProperties> {

    public static final String DRIVER_NAME = "DBeaver XLSX JDBC Driver";
    public static final String DRIVER_PREFIX = "jdbc:dbeaver:file:xlsx:";
    public static final int DRIVER_VERSION_MAJOR = 1;
    public static final int DRIVER_VERSION_MINOR = 0;

    static {
        try {
            DriverManager.registerDriver(new XlsxJdbcDriver());
        } catch (SQLException e) {
            throw new RuntimeException("Error registering driver", e);
        }
    }

    public XlsxJdbcDriver() {
        // Hands the URL prefix and version 1.0 to the base driver.
        super(DRIVER_PREFIX, DRIVER_VERSION_MAJOR, DRIVER_VERSION_MINOR);
    }

    @Override
    public String getDriverIdentifier() {
        return DRIVER_NAME;
    }

    @Override
    protected FFDatabaseMetaData createDatabaseMetaData(FFConnection connection, String connectionString,
            FFDatabase database) {
        // The metadata object gets a fresh properties factory, so it parses connection settings
        // into XlsxProperties the same way the driver does.
        return new XlsxDatabaseMetaData(connection, connectionString, database, getPropertiesFactory());
    }

    @Override
    public FFDataSourceFormat getSupportedDataSourceFormat() {
        return FFDataSourceFormat.EXCEL;
    }

    @Override
    public FFFileScannerFactory<XlsxCell, XlsxTableProperties, XlsxProperties> getFileScannerFactory() {
        // A new reader factory and set of collaborators is built for each data source; table
        // naming falls back to the generic factory, and externally found table properties are
        // parsed and merged by the XLSX-specific strategies.
        return (dataSource, connectionClosedFuture) -> {
            var readerFactory = new XlsxReaderFactory();
            return new XlsxFileScannerImpl(
                    new XlsxTableNameFactory(dataSource, new GenericTableNameFactory(dataSource)),
                    new XlsxMetadataReader(dataSource.properties(), readerFactory),
                    new FFExternalMetadataReaderImpl<>(new XlsxTablePropertiesParser()),
                    new XlsxTableReaderFactory(dataSource.properties(), readerFactory),
                    new XlsxSheetMappingStrategy(),
                    new FFTableStructureMergeStrategy<>(new XlsxTablePropertiesMergeStrategy()));
        };
    }

    @Override
    public FFDataSourceScannerFactory<XlsxCell, XlsxTableProperties, XlsxProperties>
    getDataSourceScannerFactory(XlsxProperties properties) {
        return new FFDataSourceScannerFactory<>() {
            @Override
            public FFDataSourceScanner<XlsxCell, XlsxTableProperties, XlsxProperties>
            createDataSourceScanner(FFDataSource<XlsxProperties> dataSource,
                    CompletableFuture<Void> connectionClosedFuture) throws IOException {
                // Partitioning is fixed to NONE with an empty pattern, matching the partitioning
                // properties that XlsxProperties reports as hidden.
                return new FFDataSourceScannerImpl<>(
                        getFileScannerFactory().createScanner(dataSource, connectionClosedFuture),
                        new FFPartitioningResolver<>(FFPartitioningStrategy.NONE, ""));
            }
        };
    }

    @Override
    public FFPropertiesFactory<XlsxProperties> getPropertiesFactory() {
        // Both overloads build XlsxProperties, from java.util.Properties or from a string map, so
        // either connection input yields the same settings type.
        return new FFPropertiesFactory<>() {
            @Override
            public XlsxProperties createProperties(Properties properties) {
                return new XlsxProperties(properties);
            }

            @Override
            public XlsxProperties createProperties(Map<String, String> properties) {
                return new XlsxProperties(properties);
            }
        };
    }

}
