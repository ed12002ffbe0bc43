package com.renritor.jdbc.files;

import com.renritor.jdbc.files.api.FFDataSource;
import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.database.FFTable;
import com.renritor.jdbc.files.database.FFTableProperties;

import java.util.List;

/**
 * Turns a data source into its tables plus the errors met.
 */
public interface FFDataSourceScanner<T, P extends FFTableProperties, J extends FFProperties> {

    FFResult<List<FFTable<T, P>>, Exception> scan(FFDataSource<J> dataSource);
}
