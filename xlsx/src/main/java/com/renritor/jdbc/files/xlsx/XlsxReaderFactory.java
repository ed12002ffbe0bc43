/*
 * Builds a file reader for a spreadsheet path, choosing the implementation by file extension. xlsx
 * files go through a streaming workbook with no formula evaluator, while xls files load a full
 * HSSFWorkbook with one. createReader wraps the result in OffsetLimitFileReader using both
 * property sets, and createReader0 returns the bare reader.
 */
package com.renritor.jdbc.files.xlsx;

import com.renritor.jdbc.files.FFFileReader;
import com.renritor.jdbc.files.FFFileReaderFactory;
import com.renritor.jdbc.files.OffsetLimitFileReader;
import com.renritor.jdbc.files.utils.FFIOUtils;
import com.github.pjfanning.xlsx.StreamingReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Workbook;

class XlsxReaderFactory implements FFFileReaderFactory<FFFileReader<XlsxCell>, XlsxProperties, XlsxTableProperties> {

    @Override
    public FFFileReader<XlsxCell> createReader(
        Path path,
        XlsxProperties properties,
        XlsxTableProperties tableProperties) throws IOException {
        return OffsetLimitFileReader.wrap(createReader0(path, properties, tableProperties), properties, tableProperties);
    }


    public FFFileReader<XlsxCell> createReader0(Path path,
                                                XlsxProperties properties,
                                                XlsxTableProperties tableProperties) throws IOException {
        // The extension must match "xlsx" or "xls" exactly in this switch; anything else fails
        // with IOException before any stream is opened.
        String extension = FFIOUtils.getFileExtension(path);
        return switch (extension) {
            case "xlsx" -> createXlsxReader(path, properties);
            case "xls" -> createXlsReader(path, properties);
            default -> throw new IOException("Unsupported file format: " + extension);
        };
    }

    private XlsxReader createXlsxReader(Path path, XlsxProperties properties) throws IOException {

        // The streaming builder keeps a small cache of 200 rows and reads through a fixed buffer,
        // so a large sheet is never held in memory at once.
        Workbook workbook = StreamingReader
            .builder()
            .rowCacheSize(200)
            .bufferSize(10000)
            .open(Files.newInputStream(path));
        // Passing a null evaluator makes XlsxReader.close skip cache clearing for this reader.
        return new XlsxReader(workbook, new DataFormatter(), null);
    }

    private XlsxReader createXlsReader(Path path, XlsxProperties properties) throws IOException {
        // HSSFWorkbook reads the whole file into memory, and the true flag keeps nodes it does not
        // interpret when loading.
        HSSFWorkbook workbook = new HSSFWorkbook(Files.newInputStream(path), true);
        return new XlsxReader(
            workbook,
            new DataFormatter(),
            workbook.getCreationHelper().createFormulaEvaluator()
        );
    }
}
