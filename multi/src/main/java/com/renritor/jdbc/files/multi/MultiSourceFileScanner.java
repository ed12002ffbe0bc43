/*
 * Adapts one delegate format's file scanner to the multi-format scanner: each scan builds a fresh
 * delegate from the stored factory and runs it on the stored format-specific data source.
 */
package com.renritor.jdbc.files.multi;

import com.renritor.jdbc.files.FFFileGroup;
import com.renritor.jdbc.files.FFFileScanner;
import com.renritor.jdbc.files.FFFileScannerFactory;
import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableProperties;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class MultiSourceFileScanner implements FFFileScanner<Object, FFTableProperties> {

    private final FFDataSource<FFProperties> adaptedDatasource;
    private final FFFileScannerFactory<Object, FFTableProperties, FFProperties> delegateFactory;
    private final CompletableFuture<Void> connectionClosedFuture;

    public MultiSourceFileScanner(
            FFDataSource<FFProperties> adaptedDatasource,
            FFFileScannerFactory<Object, FFTableProperties, FFProperties> scannerFactory,
            CompletableFuture<Void> connectionClosedFuture) {
        this.adaptedDatasource = adaptedDatasource;
        this.delegateFactory = scannerFactory;
        this.connectionClosedFuture = connectionClosedFuture;
    }

    /**
     * The dataSource argument is not used; the delegate only sees the adapted data source, whose
     * properties hold its own format's settings, and a new delegate is created for every file
     * group with the connection close future passed on.
     */
    @Override
    public List<FFTable<Object, FFTableProperties>> scan(FFDataSource<?> dataSource, FFFileGroup group)
            throws IOException {
        FFFileScanner<Object, FFTableProperties> delegate = delegateFactory.createScanner(
                adaptedDatasource,
                connectionClosedFuture);
        return delegate.scan(adaptedDatasource, group);
    }

}
