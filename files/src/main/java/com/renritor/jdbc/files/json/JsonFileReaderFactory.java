/*
 * Creates the reader for one JSON file, which needs only the path, and hands it to
 * OffsetLimitFileReader.wrap together with the connection and table properties.
 */
package com.renritor.jdbc.files.json;

import com.renritor.jdbc.files.FFFileReader;
import com.renritor.jdbc.files.FFFileReaderFactory;
import com.renritor.jdbc.files.OffsetLimitFileReader;

import java.io.IOException;
import java.nio.file.Path;

public class JsonFileReaderFactory implements FFFileReaderFactory<FFFileReader<JsonCell>, JsonProperties, JsonTableProperties> {

    @Override
    public FFFileReader<JsonCell> createReader(Path path, JsonProperties properties, JsonTableProperties tableProperties)
            throws IOException {
        return OffsetLimitFileReader.wrap(new JsonFileReader(path), properties, tableProperties);
    }
}
