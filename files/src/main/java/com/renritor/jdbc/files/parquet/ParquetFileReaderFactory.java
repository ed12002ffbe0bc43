/*
 * Creates the reader for one Parquet file: a ParquetFileReader passed through
 * OffsetLimitFileReader.wrap together with the connection properties and the table properties.
 */
package com.renritor.jdbc.files.parquet;

import com.renritor.jdbc.files.FFFileReader;
import com.renritor.jdbc.files.FFFileReaderFactory;
import com.renritor.jdbc.files.OffsetLimitFileReader;

import java.io.IOException;
import java.nio.file.Path;

public class ParquetFileReaderFactory implements FFFileReaderFactory<FFFileReader<Object>, ParquetProperties, ParquetTableProperties> {

    @Override
    public FFFileReader<Object> createReader(Path path, ParquetProperties properties, ParquetTableProperties tableProperties)
            throws IOException {
        return OffsetLimitFileReader.wrap(new ParquetFileReader(path), properties, tableProperties);
    }
}
