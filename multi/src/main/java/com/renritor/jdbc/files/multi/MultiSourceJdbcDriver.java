/*
 * JDBC driver that reads several file formats through one connection by delegating to the CSV,
 * Parquet, XLSX, JSON and XML drivers in DELEGATE_DRIVERS. Loading the class registers an instance
 * with DriverManager. For each data source it builds a MultiSourceDataSourceScanner holding one
 * MultiSourceFileScanner per delegate. Each of these is given the source path, properties narrowed
 * to its format and that format's path matcher, while metadata and properties objects come from
 * the multi-source classes.
 */
package com.renritor.jdbc.files.multi;

import com.renritor.jdbc.files.FFDataSourceScanner;
import com.renritor.jdbc.files.FFDataSourceScannerFactory;
import com.renritor.jdbc.files.FFFileScannerFactory;
import com.renritor.jdbc.files.FFPropertiesFactory;
import com.renritor.jdbc.files.api.FFConnection;
import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.api.FFDataSourceFormat;
import com.renritor.jdbc.files.api.FFDatabaseMetaData;
import com.renritor.jdbc.files.api.FFJdbcDriver;
import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.csv.CsvJdbcDriver;
import com.renritor.jdbc.files.database.FFDatabase;
import com.renritor.jdbc.files.database.FFTableProperties;
import com.renritor.jdbc.files.json.JsonJdbcDriver;
import com.renritor.jdbc.files.parquet.ParquetJdbcDriver;
import com.renritor.jdbc.files.utils.FFIOUtils;
import com.renritor.jdbc.files.xlsx.XlsxJdbcDriver;
import com.renritor.jdbc.files.xml.XmlJdbcDriver;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

public class MultiSourceJdbcDriver
    extends FFJdbcDriver<Object, FFTableProperties, MultiSourceProperties>
{

    public static final String DRIVER_NAME = "DBeaver MultiSource File JDBC Driver";

    public static final String DRIVER_PREFIX = "jdbc:dbeaver:file:multi:";

    public static final int DRIVER_VERSION_MAJOR = 1;
    public static final int DRIVER_VERSION_MINOR = 0;

    /**
     * List order sets path-matcher priority, so with no data format given a file accepted by
     * several matchers goes to the earliest driver here; MultiSourceProperties also reads this
     * list to build its per-format factories. It is declared before the static block, so it is
     * already set when that block constructs a driver.
     */
    static final List<FFJdbcDriver<?, ?, ?>> DELEGATE_DRIVERS = List.of(
        new CsvJdbcDriver(), new ParquetJdbcDriver(), new XlsxJdbcDriver(),
        new JsonJdbcDriver(), new XmlJdbcDriver()
    );

    static {
        // A failure here surfaces from class loading as an ExceptionInInitializerError wrapping
        // the RuntimeException, leaving the class unusable.
        try {
            // Auto register driver
            DriverManager.registerDriver(new MultiSourceJdbcDriver());
        } catch (SQLException e) {
            throw new RuntimeException("Error registering driver", e);
        }
    }

    public MultiSourceJdbcDriver() {
        super(DRIVER_PREFIX, DRIVER_VERSION_MAJOR, DRIVER_VERSION_MINOR);
    }

    @Override
    protected FFDatabaseMetaData createDatabaseMetaData(FFConnection connection, String url, FFDatabase database) {
        return new MultiSourceDatabaseMetaData(connection, url, database, getPropertiesFactory());
    }

    @Override
    public FFDataSourceFormat getSupportedDataSourceFormat() {
        // This driver covers several formats, so there is no single answer;
        // getDataSourceScannerFactory asks each delegate for its own format and file scanner
        // factory instead.
        throw new UnsupportedOperationException("Should not be called for universal driver");
    }

    @Override
    public FFFileScannerFactory<Object, FFTableProperties, MultiSourceProperties> getFileScannerFactory() {
        throw new UnsupportedOperationException("Should not be called for universal driver");
    }

    @Override
    public FFDataSourceScannerFactory<Object, FFTableProperties, MultiSourceProperties> getDataSourceScannerFactory(
        MultiSourceProperties properties)
    {
        return new FFDataSourceScannerFactory<>() {
            @Override
            public FFDataSourceScanner<Object, FFTableProperties, MultiSourceProperties> createDataSourceScanner(
                FFDataSource<MultiSourceProperties> dataSource,
                CompletableFuture<Void> connectionClosedFuture)
            {
                // Built anew each time a data source scanner is requested, with every delegate
                // driver registered into it.
                MultiSourceDataSourceScanner dataSourceScanner = new MultiSourceDataSourceScanner();

                for (FFJdbcDriver<?, ?, ?> driver : DELEGATE_DRIVERS) {
                    FFDataSourceFormat format = driver
                        .getSupportedDataSourceFormat();
                    // Same path as the outer source, but properties reduced by
                    // getPropertiesForFormat to that format's prefixed keys plus any common ones
                    // that are set.
                    FFDataSource<FFProperties> adaptedDatasource = new FFDataSource<>(
                        dataSource.path(), dataSource.properties()
                        .<FFProperties> getPropertiesForFormat(format));
                    FFFileScannerFactory<?, ?, ?> fileScannerFactory = driver
                        .getFileScannerFactory();

                    // The proxy defers creating the delegate's scanner until a file group is
                    // scanned.
                    MultiSourceFileScanner proxyScanner = new MultiSourceFileScanner(
                        adaptedDatasource,
                        (FFFileScannerFactory<Object, FFTableProperties, FFProperties>) fileScannerFactory,
                        connectionClosedFuture);
                    // The matcher is built from the adapted data source, not the outer one, so
                    // format-specific settings apply to it.
                    dataSourceScanner.addScanner(format, FFIOUtils.getPathMatcher(adaptedDatasource), proxyScanner);
                }

                return dataSourceScanner;
            }

        };

    }

    @Override
    public FFPropertiesFactory<MultiSourceProperties> getPropertiesFactory() {
        // Returns a new factory on each call; both overloads wrap the input in
        // MultiSourceProperties, which fills its per-format factories from DELEGATE_DRIVERS.
        return new FFPropertiesFactory<>() {
            @Override
            public MultiSourceProperties createProperties(Properties properties) {
                return new MultiSourceProperties(properties);
            }

            @Override
            public MultiSourceProperties createProperties(Map<String, String> properties) {
                return new MultiSourceProperties(properties);
            }

        };
    }

    @Override
    public String getDriverIdentifier() {
        return DRIVER_NAME;
    }

}
