/*
 * Connects in five steps: it parses and checks the properties, resolves the path after the URL
 * prefix, and scans it. The scanner is built from the subclass's file scanner factory and the
 * partitioning settings. The found tables and scan errors are then wrapped in an FFConnection. The
 * future created in connectImpl goes to both the scanner and the connection, which completes it on
 * close. connectImpl and getPropertyInfo both use listedProperties, so they see the same set.
 */
package com.renritor.jdbc.files.api;

import com.renritor.jdbc.base.BaseJdbcDriver;
import com.renritor.jdbc.files.FFDataSourceScanner;
import com.renritor.jdbc.files.FFDataSourceScannerFactory;
import com.renritor.jdbc.files.FFDataSourceScannerImpl;
import com.renritor.jdbc.files.FFFileScannerFactory;
import com.renritor.jdbc.files.FFPartitioningResolver;
import com.renritor.jdbc.files.FFPropertiesFactory;
import com.renritor.jdbc.files.FFResult;
import com.renritor.jdbc.files.database.FFDatabase;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableProperties;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Base of the file drivers. The URL is the prefix followed by a folder or a file (a plain path or a
 * file: URI). Connecting scans it into tables through getDataSourceScannerFactory.
 */
public abstract class FFJdbcDriver<T, P extends FFTableProperties, J extends FFProperties> extends BaseJdbcDriver {

    private final String urlPrefix;

    protected FFJdbcDriver(String urlPrefix, int majorVersion, int minorVersion) {
        super(urlPrefix, majorVersion, minorVersion);
        // Kept so connectImpl can cut the prefix off the URL.
        this.urlPrefix = urlPrefix;
    }

    protected abstract FFDatabaseMetaData createDatabaseMetaData(FFConnection connection, String url, FFDatabase database);

    public abstract FFDataSourceFormat getSupportedDataSourceFormat();

    public abstract FFFileScannerFactory<T, P, J> getFileScannerFactory();

    public abstract FFPropertiesFactory<J> getPropertiesFactory();

    @Override
    public abstract String getDriverIdentifier();

    public FFDataSourceScannerFactory<T, P, J> getDataSourceScannerFactory(J properties) {
        return new FFDataSourceScannerFactory<>() {
            @Override
            public FFDataSourceScanner<T, P, J> createDataSourceScanner(FFDataSource<J> dataSource,
                    CompletableFuture<Void> connectionClosedFuture) throws java.io.IOException {
                // The partitioning strategy and regex are read from the properties each time a
                // scanner is created.
                return new FFDataSourceScannerImpl<>(getFileScannerFactory().createScanner(dataSource, connectionClosedFuture),
                        new FFPartitioningResolver<>(properties.getPartitioningStrategy(), properties.getPartitioningRegex()));
            }
        };
    }

    @Override
    protected Connection connectImpl(String url, Properties info) throws SQLException {
        J properties = getPropertiesFactory().createProperties(info);
        // Parsing every listed property once makes a bad value fail the connection now, with
        // 08001, instead of at first use. Hidden properties are not checked here.
        for (FFPropertyInfo<?> property : listedProperties(properties)) {
            try {
                properties.getProperty(property);
            } catch (IllegalArgumentException e) {
                throw new SQLException(e.getMessage(), "08001", e);
            }
        }
        // Everything after the prefix is the location; with prefix jdbc:x: and URL jdbc:x:/data it
        // is /data.
        String location = url.substring(urlPrefix.length());
        Path path;
        try {
            // A file: URI is decoded through URI.create and Path.of(URI); anything else is a plain
            // path. Malformed URIs and invalid paths throw runtime exceptions, which are reported
            // as an invalid path.
            path = location.startsWith("file:") ? Path.of(URI.create(location)) : Path.of(location);
        } catch (RuntimeException e) {
            throw new SQLException("Invalid path " + location, "08001", e);
        }
        if (!Files.exists(path)) {
            throw new SQLException("Path not found: " + path, "08001");
        }
        // The scanner receives the absolute, normalized path, so relative or dotted spellings name
        // the same location.
        FFDataSource<J> dataSource = new FFDataSource<>(path.toAbsolutePath().normalize(), properties);
        CompletableFuture<Void> closed = new CompletableFuture<>();
        FFResult<List<FFTable<T, P>>, Exception> result;
        try {
            // Any exception while creating the scanner or scanning fails the connection.
            result = getDataSourceScannerFactory(properties).createDataSourceScanner(dataSource, closed).scan(dataSource);
        } catch (Exception e) {
            throw new SQLException("Failed to scan " + path + ": " + e.getMessage(), "08001", e);
        }
        // Fails only when no table was found, so a partial scan stays usable: its errors go to
        // FFDatabase and become connection warnings. With neither tables nor errors, the
        // connection opens with no tables.
        if (result.result().isEmpty() && !result.errors().isEmpty()) {
            Exception first = result.errors().get(0);
            SQLException error = new SQLException("Failed to scan " + path + ": " + first.getMessage(), "08001", first);
            // The first error becomes the cause, and the rest are attached as suppressed
            // exceptions.
            result.errors().stream().skip(1).forEach(error::addSuppressed);
            throw error;
        }
        return new FFConnection(this, url, properties, new FFDatabase(result.result(), result.errors()), closed);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        // A null info is treated as empty.
        J properties = getPropertiesFactory().createProperties(info == null ? new Properties() : info);
        return listedProperties(properties).stream().map(property -> {
            String value = info == null ? null : info.getProperty(property.name());
            DriverPropertyInfo result = new DriverPropertyInfo(property.name(),
                    value != null ? value : property.defaultValue() == null ? null : String.valueOf(property.defaultValue()));
            result.description = property.description();
            result.required = property.required();
            // An empty choice list is reported as null.
            result.choices = property.choices().isEmpty() ? null
                    : property.choices().stream().map(String::valueOf).toArray(String[]::new);
            return result;
        }).toArray(DriverPropertyInfo[]::new);
    }

    /**
     * The format's own properties and the common ones, without the hidden ones.
     */
    private static List<FFPropertyInfo<?>> listedProperties(FFProperties properties) {
        // Hidden properties are matched by name, so any listed property with a hidden one's name
        // is dropped.
        Set<String> hidden = properties.hiddenProperties().stream().map(FFPropertyInfo::name).collect(Collectors.toSet());
        return Stream.concat(properties.implementationProperties().stream(), properties.commonProperties().stream())
                .filter(property -> !hidden.contains(property.name()))
                .toList();
    }
}
