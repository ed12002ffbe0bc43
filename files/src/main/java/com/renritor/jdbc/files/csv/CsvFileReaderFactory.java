/*
 * Creates the reader for one CSV file, taking the delimiter from the connection properties, and
 * hands it to OffsetLimitFileReader.wrap together with both property sets.
 */
package com.renritor.jdbc.files.csv;

import com.renritor.jdbc.files.FFFileReader;
import com.renritor.jdbc.files.FFFileReaderFactory;
import com.renritor.jdbc.files.OffsetLimitFileReader;

import java.io.IOException;
import java.nio.file.Path;

public class CsvFileReaderFactory implements FFFileReaderFactory<FFFileReader<String>, CsvProperties, CsvTableProperties> {

    @Override
    public FFFileReader<String> createReader(Path path, CsvProperties properties, CsvTableProperties tableProperties)
            throws IOException {
        return OffsetLimitFileReader.wrap(new CsvFileReader(path, properties.delimiter()), properties, tableProperties);
    }
}
