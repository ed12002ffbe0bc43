/*
 * FFDataSourceScannerImpl calls this contract once per partition group.
 */
package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableProperties;

import java.io.IOException;
import java.util.List;

/**
 * Turns one file group into tables.
 */
public interface FFFileScanner<T, P extends FFTableProperties> {

    /**
     * An exception here fails only this group; the data source scan records it and continues.
     */
    List<FFTable<T, P>> scan(FFDataSource<?> dataSource, FFFileGroup group) throws IOException;
}
