/*
 * Builds a Parquet table reader as a plain MultipartTableReader over the table, the file reader
 * factory and the connection properties. Unlike the JSON factory, it adds no column-realigning
 * wrapper, since ParquetFileReader already places values by schema position.
 */
package com.renritor.jdbc.files.parquet;

import com.renritor.jdbc.files.FFFileReader;
import com.renritor.jdbc.files.FFTableReader;
import com.renritor.jdbc.files.FFTableReaderFactory;
import com.renritor.jdbc.files.MultipartTableReader;
import com.renritor.jdbc.files.database.FFTable;

import java.io.IOException;

/**
 * Reads every part file of a table in turn; rows are in schema order already.
 */
public class ParquetTableReaderFactory implements FFTableReaderFactory<Object, ParquetTableProperties> {

    private final ParquetFileReaderFactory readerFactory;
    private final ParquetProperties properties;

    public ParquetTableReaderFactory(ParquetFileReaderFactory readerFactory, ParquetProperties properties) {
        this.readerFactory = readerFactory;
        this.properties = properties;
    }

    @Override
    public FFTableReader<Object> createReader(FFTable<Object, ParquetTableProperties> table) throws IOException {
        // The final argument is false, as in the JSON factory.
        return new MultipartTableReader<Object, FFFileReader<Object>, ParquetTableProperties, ParquetProperties>(
                table, readerFactory, properties, false);
    }
}
