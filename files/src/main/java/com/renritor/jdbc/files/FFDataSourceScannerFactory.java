/*
 * Creates the scanner for one data source; creation itself may throw IOException, while the
 * created scanner reports its failures inside the returned FFResult.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.database.FFTableProperties;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public interface FFDataSourceScannerFactory<T, P extends FFTableProperties, J extends FFProperties> {

    FFDataSourceScanner<T, P, J> createDataSourceScanner(FFDataSource<J> dataSource,
            CompletableFuture<Void> connectionClosedFuture) throws IOException;
}
