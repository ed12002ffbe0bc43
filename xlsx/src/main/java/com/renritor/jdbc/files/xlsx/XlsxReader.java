/*
 * Walks a workbook sheet by sheet and row by row, turning each row into an array of XlsxCell
 * values built with the shared formatter and a formula evaluator that may be null. openNextTable
 * must succeed before getCurrentTable or readRow is called, since both rely on the sheet and row
 * iterator it sets. Each call to it moves forward to the next sheet in workbook order, and close
 * releases evaluator caches and the workbook.
 */
package com.renritor.jdbc.files.xlsx;

import com.renritor.jdbc.files.FFFileReader;

import java.io.IOException;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

class XlsxReader implements FFFileReader<XlsxCell> {
    private final Workbook workbook;
    private final Iterator<Sheet> sheetIterator;

    private final DataFormatter formatter;
    private final FormulaEvaluator evaluator;

    private Sheet currentSheet;
    private Iterator<Row> rowIterator;


    public XlsxReader(Workbook workbook, DataFormatter formatter, FormulaEvaluator evaluator) {
        this.workbook = workbook;
        this.sheetIterator = workbook.sheetIterator();
        this.formatter = formatter;
        this.evaluator = evaluator;
    }

    @Override
    public boolean openNextTable() throws IOException {
        if (sheetIterator.hasNext()) {
            currentSheet = sheetIterator.next();
            rowIterator = currentSheet.rowIterator();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getCurrentTable() {
        return currentSheet.getSheetName();
    }

    @Override
    public XlsxCell[] readRow() throws IOException {
        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();
            // getLastCellNum is one past the last cell index, so a row whose last cell sits at
            // index 4 gives an array of 5. It is negative for a row with no cells, and such rows
            // are skipped in favour of the next row.
            short lastCellNum = row.getLastCellNum();
            if (lastCellNum < 0) {
                continue;
            }
            XlsxCell[] cells = new XlsxCell[lastCellNum];
            for (int i = 0; i < cells.length; i++) {
                cells[i] = new XlsxCell(row.getCell(i), formatter, evaluator);
            }
            return cells;
        }
        // Null tells the caller the current sheet has no more rows.
        return null;
    }

    @Override
    public void close() throws IOException {
        // The streaming xlsx path passes no evaluator, so the cache is cleared only when one
        // exists.
        if (evaluator != null) {
            evaluator.clearAllCachedResultValues();
        }
        workbook.close();
    }

}
