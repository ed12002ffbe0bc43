/*
 * Turns a Mutation into a single Sheets API batchUpdate request. The request holds an optional row
 * append, then one single-cell update per change, then row deletions grouped into contiguous
 * ranges. Values become CellData as formulas, text, booleans, finite numbers, or java.time values
 * stored as serial numbers with a matching number format. The built request is encoded as JSON and
 * its size checked against a byte cap before it is returned.
 */
package com.renritor.jdbc.googlesheets;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.sheets.v4.model.AppendDimensionRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest;
import com.google.api.services.sheets.v4.model.CellData;
import com.google.api.services.sheets.v4.model.CellFormat;
import com.google.api.services.sheets.v4.model.DeleteDimensionRequest;
import com.google.api.services.sheets.v4.model.DimensionRange;
import com.google.api.services.sheets.v4.model.ExtendedValue;
import com.google.api.services.sheets.v4.model.GridCoordinate;
import com.google.api.services.sheets.v4.model.NumberFormat;
import com.google.api.services.sheets.v4.model.Request;
import com.google.api.services.sheets.v4.model.RowData;
import com.google.api.services.sheets.v4.model.UpdateCellsRequest;

import java.io.IOException;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class GoogleSheetsWriteRequest {
    /**
     * Limit on the JSON-encoded request, checked after the whole request is built.
     */
    private static final int MAX_REQUEST_BYTES = 2_000_000;
    /**
     * The same serial day 0 that GoogleSheetsValues decodes from, so written and read dates agree.
     */
    private static final LocalDate EPOCH = LocalDate.of(1899, 12, 30);

    private GoogleSheetsWriteRequest() {
    }

    static BatchUpdateSpreadsheetRequest build(int sheetId, GoogleSheetsService.Mutation mutation) throws SQLException {
        List<Request> requests = new ArrayList<>();
        if (mutation.appendRows() > 0) {
            requests.add(new Request().setAppendDimension(new AppendDimensionRequest()
                    .setSheetId(sheetId).setDimension("ROWS").setLength(mutation.appendRows())));
        }
        for (GoogleSheetsService.CellChange change : mutation.cells()) {
            CellData cell = cell(change.value());
            // Dropping the format keeps the cell's existing number format; the field mask then
            // covers only the value.
            if (change.preserveNumberFormat()) cell.setUserEnteredFormat(null);
            String fields = "userEnteredValue";
            // The mask names only the parts that were set. For a null value, cell() returns
            // CellData with no entered value, so the update clears the cell's value.
            if (cell.getUserEnteredFormat() != null) fields += ",userEnteredFormat.numberFormat";
            requests.add(new Request().setUpdateCells(new UpdateCellsRequest()
                    .setStart(new GridCoordinate().setSheetId(sheetId)
                            .setRowIndex(change.row()).setColumnIndex(change.column()))
                    .setRows(List.of(new RowData().setValues(List.of(cell))))
                    .setFields(fields)));
        }
        // Delete contiguous groups from the bottom up so earlier deletions do not shift later indices.
        List<Integer> deleted = mutation.deletedRows().stream().distinct().sorted(Comparator.reverseOrder()).toList();
        // Deleted rows 7, 6, 5 and 2, sorted descending, produce the ranges 5 to 8 and 2 to 3,
        // with an exclusive end; duplicates are removed first.
        for (int i = 0; i < deleted.size();) {
            int end = deleted.get(i++) + 1;
            int start = end - 1;
            while (i < deleted.size() && deleted.get(i) == start - 1) {
                start = deleted.get(i++);
            }
            requests.add(new Request().setDeleteDimension(new DeleteDimensionRequest()
                    .setRange(new DimensionRange().setSheetId(sheetId).setDimension("ROWS")
                            .setStartIndex(start).setEndIndex(end))));
        }
        BatchUpdateSpreadsheetRequest result = new BatchUpdateSpreadsheetRequest().setRequests(requests);
        try {
            // Measures the same Gson JSON encoding that the request is sent in.
            if (GsonFactory.getDefaultInstance().toByteArray(result).length > MAX_REQUEST_BYTES) {
                throw new SQLDataException("Mutation exceeds the 2000000-byte request limit; use smaller statements", "54000");
            }
            return result;
        } catch (IOException e) {
            throw new SQLDataException("Cannot encode Google Sheets write request", "22000");
        }
    }

    private static CellData cell(Object value) throws SQLException {
        // Writes back a value that was read earlier. A formula cell is rewritten from its raw
        // string. A numeric raw value whose effective value is a date or time is written as that
        // temporal value, so it gets a date format again.
        if (value instanceof GoogleSheetsCell snapshot) {
            if (snapshot.isFormula() && !(snapshot.rawValue() instanceof String)) {
                throw new SQLDataException("Formula cell requires string input", "22018");
            }
            value = snapshot.isFormula() ? new GoogleSheetsFormula((String) snapshot.rawValue()) : snapshot.rawValue();
            if (!snapshot.isFormula() && snapshot.rawValue() instanceof Number && isTemporal(snapshot.effectiveValue())) {
                value = snapshot.effectiveValue();
            }
        }
        CellData result = new CellData();
        ExtendedValue entered = new ExtendedValue();
        // Null gives an empty CellData with no userEnteredValue set.
        if (value == null) return result;
        if (value instanceof GoogleSheetsFormula formula) {
            if (formula.expression() == null || !formula.expression().startsWith("=")) {
                throw new SQLDataException("Formula must begin with =", "22018");
            }
            // Formulas and plain text share the 50,000-character limit.
            if (formula.expression().length() > 50_000) {
                throw new SQLDataException("Cell formula exceeds 50000 characters", "22001");
            }
            entered.setFormulaValue(formula.expression());
        } else if (value instanceof String text) {
            if (text.length() > 50_000) {
                throw new SQLDataException("Cell text exceeds 50000 characters", "22001");
            }
            entered.setStringValue(text);
        } else if (value instanceof Boolean bool) {
            entered.setBoolValue(bool);
        } else if (value instanceof Number number) {
            if (!Double.isFinite(number.doubleValue())) {
                throw new SQLDataException("Cell number is outside the supported range", "22003");
            }
            entered.setNumberValue(number.doubleValue());
        } else if (isTemporal(value)) {
            // A LocalTime uses the epoch date and a LocalDate uses midnight, so a time of 06:00
            // encodes as 0.25 and a date-time at 18:00 two days after the epoch encodes as 2.75.
            // This reverses the decoding in GoogleSheetsValues.effective.
            LocalDate date = value instanceof LocalDate d ? d : value instanceof LocalDateTime dt ? dt.toLocalDate() : EPOCH;
            LocalTime time = value instanceof LocalTime t ? t : value instanceof LocalDateTime dt ? dt.toLocalTime() : LocalTime.MIDNIGHT;
            entered.setNumberValue(ChronoUnit.DAYS.between(EPOCH, date) + time.toNanoOfDay() / 86_400_000_000_000d);
            // The format type matches the Java type, so reading the cell back decodes it as the
            // same kind of value.
            String type = value instanceof LocalDate ? "DATE" : value instanceof LocalTime ? "TIME" : "DATE_TIME";
            String pattern = value instanceof LocalDate ? "yyyy-mm-dd" : value instanceof LocalTime ? "hh:mm:ss" : "yyyy-mm-dd hh:mm:ss";
            result.setUserEnteredFormat(new CellFormat().setNumberFormat(new NumberFormat().setType(type).setPattern(pattern)));
        } else {
            throw new SQLDataException("Unsupported cell input type", "22005");
        }
        return result.setUserEnteredValue(entered);
    }

    private static boolean isTemporal(Object value) {
        return value instanceof LocalDate || value instanceof LocalTime || value instanceof LocalDateTime;
    }
}
