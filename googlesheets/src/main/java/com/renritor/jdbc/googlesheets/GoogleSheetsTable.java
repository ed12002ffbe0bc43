/*
 * Presents one sheet of a spreadsheet as a SQL table. It takes column names from a configured
 * header row and column types from a sample of the data rows below it, then caches that metadata.
 * Data rows are streamed as arrays of converted cell values. Every read goes through the private
 * chunked reader, which calls service.readCells in row batches that stay under a per-read cell
 * cap. The reader runs the caller's Check before and after each request and before each row, so
 * the check can abort a long scan. Scans reject rows that are wider than the cached columns or
 * whose cell types differ from them.
 */
package com.renritor.jdbc.googlesheets;

import java.sql.JDBCType;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class GoogleSheetsTable {
    static final String TABLE_TYPE = "TABLE";

    final String name;
    final String schema;
    final String spreadsheetId;
    final GoogleSheetsService.SheetInfo sheet;
    final boolean canEdit;

    private final GoogleSheetsConfig config;
    private final GoogleSheetsService service;
    /**
     * Starts as null and is filled by the first columns() call; after that it is returned
     * unchanged for the life of this instance.
     */
    private List<GoogleSheetsColumn> columns;

    GoogleSheetsTable(String schema, String spreadsheetId, GoogleSheetsService.SheetInfo sheet,
                      GoogleSheetsConfig config, GoogleSheetsService service) {
        this(schema, spreadsheetId, sheet, config, service, true);
    }

    GoogleSheetsTable(String schema, String spreadsheetId, GoogleSheetsService.SheetInfo sheet,
                      GoogleSheetsConfig config, GoogleSheetsService service, boolean canEdit) {
        this.name = sheet.title();
        this.schema = schema;
        this.spreadsheetId = spreadsheetId;
        this.sheet = sheet;
        this.config = config;
        this.service = service;
        this.canEdit = canEdit;
    }

    /**
     * The reader calls run() many times during a single read, so it must be cheap and repeatable;
     * beforeWrite() calls run() unless an implementation overrides it.
     */
    @FunctionalInterface
    interface Check {
        void run() throws SQLException;
        default void beforeWrite() throws SQLException {
            run();
        }
    }

    /**
     * Returning false stops the scan early; returning true asks for the next row.
     */
    @FunctionalInterface
    interface Rows {
        boolean accept(Object[] row) throws SQLException;
    }

    @FunctionalInterface
    interface IndexedRows {
        boolean accept(int row, Object[] values) throws SQLException;
    }

    /**
     * Synchronized so that concurrent first calls build the metadata only once. The check still
     * runs when the metadata is already cached.
     */
    synchronized List<GoogleSheetsColumn> columns(Check check) throws SQLException {
        check.run();
        if (columns != null) {
            return columns;
        }
        List<List<GoogleSheetsService.Cell>> headers = new ArrayList<>();
        // headerRow is 1-based and 0 means there is no header. With headerRow=1 the reader reads
        // only grid row 0, and only if the sheet has at least one row.
        if (config.headerRow > 0 && config.headerRow <= sheet.rowCount()) {
            read(config.headerRow - 1, config.headerRow, 1, check,
                    (row, values) -> {
                        headers.add(values);
                        return true;
                    });
        }
        List<GoogleSheetsService.Cell> headerRow = headers.isEmpty() ? List.of() : headers.get(0);
        List<JDBCType> types = new ArrayList<>();
        // Samples 0-based rows from headerRow up to headerRow+sampleRows, capped at rowCount; the
        // long addition avoids int overflow. With headerRow=1, sampleRows=100 and rowCount=50,
        // rows 1 to 49 are sampled.
        read(config.headerRow,
                (int) Math.min(sheet.rowCount(), (long) config.headerRow + config.sampleRows),
                config.fetchRows,
                check,
                (ordinal, values) -> {
                    // Width runs to the last populated cell, so trailing empty cells do not add
                    // columns, and empty cells never affect a column's type.
                    int width = usedWidth(values);
                    while (types.size() < width) {
                        types.add(null);
                    }
                    for (int i = 0; i < width; i++) {
                        Object value = GoogleSheetsValues.effective(values.get(i));
                        if (value != null) {
                            types.set(i, GoogleSheetsValues.merge(types.get(i), GoogleSheetsValues.type(value)));
                        }
                    }
                    return true;
                });
        int count = Math.max(usedWidth(headerRow), types.size());
        // With no header and no sampled data, falls back to the grid's column count so an empty
        // sheet still has columns. A sheet with a header row but no header text or data ends up
        // with zero columns.
        if (count == 0 && config.headerRow == 0) {
            count = sheet.columnCount();
        }
        List<String> names = new ArrayList<>();
        Set<String> defaultNames = new HashSet<>();
        for (int i = 0; i < count; i++) {
            Object value = i < headerRow.size() ? GoogleSheetsValues.rendered(headerRow.get(i)) : null;
            // A missing or blank header cell is replaced by GoogleSheetsClient.columnName(i) for
            // that position.
            String column = value == null || value.toString().isBlank() ? GoogleSheetsClient.columnName(i) : value.toString();
            names.add(column);
            defaultNames.add(column.toLowerCase(Locale.ROOT));
        }
        List<GoogleSheetsColumn> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Reserves rowid, ignoring case, so a header with that name is renamed and cannot clash
        // with the ROWID pseudo-column added by queryColumns.
        seen.add("ROWID".toLowerCase(Locale.ROOT));
        for (int i = 0; i < count; i++) {
            String column = names.get(i);
            // Duplicates are compared ignoring case and get _2, _3 and so on. A candidate is
            // skipped if it equals any column's own name, including a later one. For example,
            // headers a, a, a_2 become a, a_3, a_2.
            if (!seen.add(column.toLowerCase(Locale.ROOT))) {
                int suffix = 2;
                do {
                    column = names.get(i) + "_" + suffix++;
                } while (defaultNames.contains(column.toLowerCase(Locale.ROOT))
                        || !seen.add(column.toLowerCase(Locale.ROOT)));
            }
            // A column whose sample held no non-empty value defaults to VARCHAR.
            JDBCType type = i < types.size() ? types.get(i) : null;
            result.add(new GoogleSheetsColumn(column, column, schema, name,
                    type == null ? JDBCType.VARCHAR : type, true, canEdit));
        }
        columns = List.copyOf(result);
        return columns;
    }

    /**
     * ROWID goes last so its position matches the extra element that withRowId appends.
     */
    List<GoogleSheetsColumn> queryColumns(Check check) throws SQLException {
        List<GoogleSheetsColumn> result = new ArrayList<>(columns(check));
        result.add(new GoogleSheetsColumn("ROWID", "ROWID", schema, name, JDBCType.ROWID, false, false));
        return result;
    }

    /**
     * Appends the 1-based sheet row number as a Long after the data values; a 0-based row of 4
     * gives 5L.
     */
    static Object[] withRowId(int row, Object[] values) {
        Object[] result = Arrays.copyOf(values, values.length + 1);
        result[values.length] = row + 1L;
        return result;
    }

    void scan(int batchSize, Check check, Rows consumer) throws SQLException {
        scanIndexed(batchSize, check, (row, values) -> consumer.accept(values));
    }

    /**
     * Reads from the first data row to the end of the grid. The row passed to the consumer is the
     * 0-based grid index.
     */
    void scanIndexed(int batchSize, Check check, IndexedRows consumer) throws SQLException {
        List<GoogleSheetsColumn> metadata = columns(check);
        read(config.headerRow, sheet.rowCount(), batchSize, check, (row, values) -> {
            int width = usedWidth(values);
            // Rows with no populated cell are skipped and never reach the consumer.
            if (width == 0) {
                return true;
            }
            // Metadata built from a limited sample can be narrower than later rows, so a populated
            // cell past the known columns fails the scan instead of being dropped.
            if (width > metadata.size()) {
                throw new SQLDataException("Data extends beyond sampled columns; refresh metadata or increase sampleRows", "22005");
            }
            Object[] result = new Object[metadata.size()];
            for (int i = 0; i < result.length; i++) {
                // Unpopulated cells stay null. Each populated cell keeps its raw value, its
                // display text, its value converted to the column's sampled type, and its formula;
                // the conversion throws if the type differs.
                if (i < values.size() && populated(values.get(i))) {
                    GoogleSheetsService.Cell cell = values.get(i);
                    result[i] = new GoogleSheetsCell(GoogleSheetsValues.raw(cell), GoogleSheetsValues.rendered(cell),
                            GoogleSheetsValues.convertCell(GoogleSheetsValues.effective(cell), metadata.get(i).type()),
                            cell.formula());
                }
            }
            return consumer.accept(row, result);
        });
    }

    /**
     * Returns the 0-based index just after the last non-empty data row, or headerRow when there is
     * none. Blank rows in between do not stop the scan. With headerRow=1, data in rows 1 to 3 and
     * row 4 empty, the result is 4.
     */
    int appendRow(int batchSize, Check check) throws SQLException {
        int[] end = {config.headerRow};
        read(config.headerRow, sheet.rowCount(), batchSize, check, (row, values) -> {
            if (usedWidth(values) > 0) {
                end[0] = row + 1;
            }
            return true;
        });
        return end[0];
    }

    /**
     * first is inclusive and last is exclusive, both as 0-based rows; every request spans columns
     * 0 to columnCount.
     */
    private void read(int first, int last, int batchSize, Check check, CellRows consumer) throws SQLException {
        int columns = sheet.columnCount();
        if (columns < 0 || columns > GoogleSheetsClient.MAX_CELLS_PER_READ || sheet.rowCount() < 0) {
            throw new SQLDataException("Unsupported grid dimensions", "22003");
        }
        if (columns == 0) {
            return;
        }
        // Each request holds at most chunk rows times all columns, so it stays within
        // MAX_CELLS_PER_READ. A batchSize of 0 or less is raised to 1.
        int chunk = Math.min(Math.max(1, batchSize), GoogleSheetsClient.MAX_CELLS_PER_READ / columns);
        for (int start = first; start < last;) {
            check.run();
            // The long addition keeps start+chunk from overflowing near Integer.MAX_VALUE.
            int end = (int) Math.min(last, (long) start + chunk);
            GoogleSheetsService.CellBlock block = service.readCells(spreadsheetId, sheet.id(), start, end, 0, columns);
            check.run();
            // Rows are numbered from the block's own startRow, not from the requested start.
            int row = block.startRow();
            for (List<GoogleSheetsService.Cell> cells : block.rows()) {
                check.run();
                // When the returned block starts after column 0, empty cells are added in front so
                // that a list index equals the sheet column index.
                if (block.startColumn() != 0) {
                    List<GoogleSheetsService.Cell> aligned = new ArrayList<>();
                    for (int i = 0; i < block.startColumn(); i++) {
                        aligned.add(new GoogleSheetsService.Cell(null, null, null));
                    }
                    aligned.addAll(cells);
                    cells = aligned;
                }
                // A false result ends the whole read, including any remaining chunks.
                if (!consumer.accept(row++, cells)) {
                    return;
                }
            }
            start = end;
        }
    }

    @FunctionalInterface
    private interface CellRows {
        boolean accept(int row, List<GoogleSheetsService.Cell> cells) throws SQLException;
    }

    /**
     * A cell counts as populated if any one of its raw value, value, formatted text or error is
     * present.
     */
    private static boolean populated(GoogleSheetsService.Cell cell) {
        return cell.rawValue() != null || cell.value() != null || cell.formattedValue() != null || cell.error() != null;
    }

    /**
     * Returns one more than the index of the last populated cell, or 0 when every cell is empty.
     */
    private static int usedWidth(List<GoogleSheetsService.Cell> cells) {
        for (int i = cells.size() - 1; i >= 0; i--) {
            if (populated(cells.get(i))) {
                return i + 1;
            }
        }
        return 0;
    }
}
