/*
 * Parses one CSV file with Apache Commons CSV using the configured delimiter and exposes it as a
 * single table named after the file without its extension. The parser opens the file in the
 * constructor, openNextTable must run once before readRow, and close releases the parser and its
 * reader.
 */
package com.renritor.jdbc.files.csv;

import com.renritor.jdbc.files.FFFileReader;
import com.renritor.jdbc.files.utils.FFIOUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Reads a CSV file (UTF-8) as one table whose rows are the records' values.
 */
public class CsvFileReader implements FFFileReader<String> {

    private final Path file;
    private final CSVParser parser;
    private Iterator<CSVRecord> records;

    public CsvFileReader(Path file, String delimiter) throws IOException {
        this.file = file;
        this.parser = CSVFormat.DEFAULT.builder().setDelimiter(delimiter).get().parse(Files.newBufferedReader(file));
    }

    @Override
    public boolean openNextTable() {
        // A file holds exactly one table: the first call starts iteration and every later call
        // returns false.
        if (records != null) {
            return false;
        }
        records = parser.iterator();
        return true;
    }

    @Override
    public String getCurrentTable() {
        return FFIOUtils.truncateFileExtension(file);
    }

    @Override
    public String[] readRow() throws IOException {
        try {
            // Returns null once the records run out; readRow before openNextTable has no iterator
            // to read from.
            return records.hasNext() ? records.next().values() : null;
        } catch (UncheckedIOException e) {
            // The record iterator wraps read failures in UncheckedIOException; unwrapping restores
            // the checked IOException this method declares.
            throw e.getCause();
        }
    }

    @Override
    public void close() throws IOException {
        parser.close();
    }
}
