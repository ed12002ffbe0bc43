/*
 * Wraps the Google Drive and Sheets REST clients behind the GoogleSheetsService operations:
 * listing spreadsheet files, reading spreadsheet and tab metadata, reading a bounded rectangle of
 * cells, and sending a batch update. Each operation first checks the shared volatile closed flag.
 * Reads go through execute, which retries throttling and server errors with capped exponential
 * backoff and maps Google and transport failures to SQLException subclasses carrying SQLSTATE
 * codes. write sends its request once, with no retry. readCells calls getSpreadsheet first,
 * because the A1 range it sends is built from the tab's current title rather than its numeric ID.
 */
package com.renritor.jdbc.googlesheets;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest;
import com.google.api.services.sheets.v4.model.CellData;
import com.google.api.services.sheets.v4.model.ExtendedValue;
import com.google.api.services.sheets.v4.model.GridData;
import com.google.api.services.sheets.v4.model.GridProperties;
import com.google.api.services.sheets.v4.model.RowData;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.SheetProperties;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.SpreadsheetProperties;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransientConnectionException;
import java.sql.SQLTransientException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

final class GoogleSheetsClient implements GoogleSheetsService {
    /**
     * Caps rows times columns for one readCells call; for example 1,000 rows by 100 columns is
     * exactly the limit, while 1,001 by 100 is rejected.
     */
    static final int MAX_CELLS_PER_READ = 100_000;
    private static final String APPLICATION_NAME = "DBeaver Google Sheets JDBC";
    /**
     * Drive search filter that keeps only native spreadsheet files that are not in the trash.
     */
    private static final String FILE_QUERY =
            "mimeType = 'application/vnd.google-apps.spreadsheet' and trashed = false";
    /**
     * Partial-response mask for getSpreadsheet: it asks only for the spreadsheet and tab
     * properties that are copied into SpreadsheetInfo and SheetInfo.
     */
    private static final String METADATA_FIELDS =
            "spreadsheetId,properties(title,locale,timeZone),sheets(properties(sheetId,title,sheetType,hidden,gridProperties(rowCount,columnCount)))";
    /**
     * Partial-response mask for readCells: for each cell it asks for the entered value, computed
     * value, display text and number format type, which cell() maps into a Cell.
     */
    private static final String CELL_FIELDS =
            "sheets(properties(sheetId),data(startRow,startColumn,rowData(values(userEnteredValue,effectiveValue,formattedValue,effectiveFormat(numberFormat(type))))))";

    private final GoogleSheetsConfig config;
    private final HttpTransport transport;
    private final Drive drive;
    private final Sheets sheets;
    /**
     * Volatile so that a close on one thread is seen by checkOpen on another thread before that
     * thread's next request or retry attempt.
     */
    private volatile boolean closed;

    GoogleSheetsClient(GoogleSheetsConfig config) {
        // When config.rootUrl is set, Drive and Sheets share that one root; otherwise each uses
        // its public endpoint.
        this(config, new NetHttpTransport(), config.rootUrl != null ? config.rootUrl : "https://www.googleapis.com/",
                config.rootUrl != null ? config.rootUrl : "https://sheets.googleapis.com/");
    }

    GoogleSheetsClient(GoogleSheetsConfig config, HttpTransport transport,
            String driveRoot, String sheetsRoot) {
        this.config = config;
        this.transport = transport;
        // Applied to every request of both clients; authorization is read from config on each
        // request, and the library's own retries are turned off so that execute holds the only
        // retry policy.
        HttpRequestInitializer initializer = request -> {
            request.getHeaders().setAuthorization(config.authorization());
            request.setConnectTimeout(config.connectTimeout);
            request.setReadTimeout(config.readTimeout);
            request.setNumberOfRetries(0);
            request.setFollowRedirects(false);
            request.setLoggingEnabled(false);
            request.setCurlLoggingEnabled(false);
        };
        GsonFactory json = GsonFactory.getDefaultInstance();
        drive = new Drive.Builder(transport, json, initializer).setRootUrl(driveRoot)
                .setApplicationName(APPLICATION_NAME).build();
        sheets = new Sheets.Builder(transport, json, initializer).setRootUrl(sheetsRoot)
                .setApplicationName(APPLICATION_NAME).build();
    }

    @Override
    public List<SpreadsheetFile> listSpreadsheets(String driveId) throws SQLException {
        checkOpen();
        // A null driveId searches the user's own files; a blank one is rejected rather than
        // treated as null.
        if (driveId != null && driveId.isBlank()) {
            throw new SQLException("Shared drive ID must not be blank", "HY009");
        }
        try {
            Drive.Files.List request = drive.files().list().setQ(FILE_QUERY).setSpaces("drive")
                    .setCorpora(driveId == null ? "user" : "drive").setDriveId(driveId)
                    .setSupportsAllDrives(true).setIncludeItemsFromAllDrives(true)
                    .setPageSize(1000)
                    .setFields("nextPageToken,incompleteSearch,files(id,name,capabilities(canEdit))");
            // Keyed by file ID, so a file that appears on two pages is kept once at its first
            // position, with the later page's name and edit flag.
            Map<String, SpreadsheetFile> files = new LinkedHashMap<>();
            // Keeps every page token seen so far; a repeated token would make the loop endless, so
            // it is reported as an invalid response instead.
            Set<String> pageTokens = new HashSet<>();
            String pageToken = null;
            do {
                FileList page = execute(request.setPageToken(pageToken), "list spreadsheets");
                // A partial listing would silently hide spreadsheets, so the whole call fails
                // instead of returning what was found.
                if (Boolean.TRUE.equals(page.getIncompleteSearch())) {
                    throw new SQLNonTransientException("Google Drive returned an incomplete spreadsheet list; "
                            + "retry discovery for a specific shared drive", "HY000");
                }
                for (File file : list(page.getFiles())) {
                    String id = required(file.getId());
                    // A file counts as editable unless its capabilities explicitly report canEdit
                    // as false; missing capabilities or a null canEdit both give true.
                    files.put(id, new SpreadsheetFile(id, required(file.getName()),
                            file.getCapabilities() == null
                                    || !Boolean.FALSE.equals(file.getCapabilities().getCanEdit())));
                }
                pageToken = page.getNextPageToken();
                // An empty token is treated like null and ends the loop.
                if (pageToken != null && !pageToken.isEmpty() && !pageTokens.add(pageToken)) {
                    throw invalidResponse();
                }
            } while (pageToken != null && !pageToken.isEmpty());
            return List.copyOf(files.values());
        } catch (IOException e) {
            throw transportFailure(e, "list spreadsheets");
        }
    }

    @Override
    public SpreadsheetInfo getSpreadsheet(String spreadsheetId) throws SQLException {
        checkOpen();
        validateSpreadsheetId(spreadsheetId);
        try {
            Spreadsheet spreadsheet = execute(sheets.spreadsheets().get(spreadsheetId)
                    .setIncludeGridData(false).setFields(METADATA_FIELDS), "read spreadsheet metadata");
            SpreadsheetProperties properties = spreadsheet.getProperties();
            // The response must echo the requested ID and carry properties; otherwise it is
            // rejected.
            if (properties == null || !spreadsheetId.equals(spreadsheet.getSpreadsheetId())) {
                throw invalidResponse();
            }
            List<SheetInfo> tabs = new ArrayList<>();
            for (Sheet sheet : list(spreadsheet.getSheets())) {
                SheetProperties tab = sheet.getProperties();
                if (tab == null) {
                    throw invalidResponse();
                }
                // Tabs whose type is set to anything other than GRID are skipped; a missing type
                // is treated as a grid.
                if (tab.getSheetType() != null && !"GRID".equals(tab.getSheetType())) {
                    continue;
                }
                GridProperties grid = tab.getGridProperties();
                // A grid tab must report its ID and both dimensions, because SheetInfo is built
                // from them.
                if (tab.getSheetId() == null || grid == null || grid.getRowCount() == null
                        || grid.getColumnCount() == null) {
                    throw invalidResponse();
                }
                tabs.add(new SheetInfo(tab.getSheetId(), required(tab.getTitle()),
                        grid.getRowCount(), grid.getColumnCount(),
                        Boolean.TRUE.equals(tab.getHidden())));
            }
            return new SpreadsheetInfo(spreadsheetId, required(properties.getTitle()),
                    properties.getLocale(), properties.getTimeZone(), tabs);
        } catch (IOException e) {
            throw transportFailure(e, "read spreadsheet metadata");
        }
    }

    @Override
    public CellBlock readCells(String spreadsheetId, int sheetId, int startRow, int endRow,
            int startColumn, int endColumn) throws SQLException {
        checkOpen();
        validateSpreadsheetId(spreadsheetId);
        // Rows and columns are zero-based half-open ranges [start, end). The cell count is
        // computed in long so that a huge range cannot overflow int and slip under the limit; for
        // example rows 0 to 2 and columns 0 to 3 give 6 cells.
        if (sheetId < 0 || startRow < 0 || endRow <= startRow || startColumn < 0
                || endColumn <= startColumn
                || (long) (endRow - startRow) * (endColumn - startColumn) > MAX_CELLS_PER_READ) {
            throw new SQLException("Cell range must be bounded, nonempty, and contain at most "
                    + MAX_CELLS_PER_READ + " cells", "HY009");
        }
        // The tab is looked up by ID in fresh metadata on every call, so a deleted tab gives 42S02
        // and a renamed tab is read under its new title.
        SheetInfo target = getSpreadsheet(spreadsheetId).sheets().stream()
                .filter(sheet -> sheet.id() == sheetId).findFirst()
                .orElseThrow(() -> new SQLSyntaxErrorException(
                        "Sheet is missing or no longer accessible", "42S02"));
        // The title is quoted with its inner quotes doubled, the zero-based start row becomes
        // 1-based, and the exclusive end row equals the last 1-based row. For example, title It's
        // with rows 0 to 2 and columns 0 to 3 gives 'It''s'!A1:C2.
        String range = "'" + target.title().replace("'", "''") + "'!"
                + columnName(startColumn) + (startRow + 1) + ":"
                + columnName(endColumn - 1) + endRow;
        try {
            Spreadsheet spreadsheet = execute(sheets.spreadsheets().get(spreadsheetId).setRanges(List.of(range))
                    .setIncludeGridData(true).setFields(CELL_FIELDS), "read cells");
            // The returned tab is matched by sheet ID, not by its position in the list.
            Sheet returnedSheet = list(spreadsheet.getSheets()).stream()
                    .filter(sheet -> sheet.getProperties() != null
                            && Integer.valueOf(sheetId).equals(sheet.getProperties().getSheetId()))
                    .findFirst()
                    .orElseThrow(() -> new SQLSyntaxErrorException(
                            "Sheet is missing or no longer accessible", "42S02"));
            List<GridData> blocks = list(returnedSheet.getData());
            // No data block means nothing is in the range; the empty result is anchored at the
            // requested start.
            if (blocks.isEmpty()) {
                return new CellBlock(startRow, startColumn, List.of());
            }
            // Only one range was requested, so more than one grid block is inconsistent.
            if (blocks.size() != 1) {
                throw invalidResponse();
            }
            GridData data = blocks.get(0);
            // Missing start offsets are treated as 0.
            int rowOffset = data.getStartRow() == null ? 0 : data.getStartRow();
            int columnOffset = data.getStartColumn() == null ? 0 : data.getStartColumn();
            List<RowData> sourceRows = list(data.getRowData());
            if (sourceRows.isEmpty()) {
                return new CellBlock(startRow, startColumn, List.of());
            }
            // The block must start inside the requested rectangle and must not run past endRow. A
            // later start, fewer rows or shorter rows are accepted, so rows may be ragged.
            if (rowOffset < startRow || rowOffset >= endRow || columnOffset < startColumn
                    || columnOffset >= endColumn
                    || sourceRows.size() > endRow - rowOffset) {
                throw invalidResponse();
            }
            List<List<Cell>> rows = new ArrayList<>();
            for (RowData source : sourceRows) {
                List<CellData> values = list(source.getValues());
                // Each row must fit between the block's column offset and endColumn.
                if (values.size() > endColumn - columnOffset) {
                    throw invalidResponse();
                }
                List<Cell> cells = new ArrayList<>();
                for (CellData value : values) cells.add(cell(value));
                rows.add(cells);
            }
            // The block is anchored at the returned offsets, not the requested start, so callers
            // must place rows by these offsets.
            return new CellBlock(rowOffset, columnOffset, rows);
        } catch (IOException e) {
            throw transportFailure(e, "read cells");
        }
    }

    /**
     * Converts a zero-based index to a spreadsheet column letter with bijective base 26. For
     * example 0 gives A, 25 gives Z, and 27 gives AB: column is 28, (27 % 26) gives B, then column
     * becomes 1, which gives A, and the result is reversed.
     */
    static String columnName(int index) {
        StringBuilder name = new StringBuilder();
        int column = index + 1;
        while (column > 0) {
            name.append((char) ('A' + (column - 1) % 26));
            column = (column - 1) / 26;
        }
        return name.reverse().toString();
    }

    /**
     * The computed value is picked in the order error, boolean, number, string. An error cell gets
     * its error type and a null value.
     */
    private static Cell cell(CellData data) {
        ExtendedValue effective = data.getEffectiveValue();
        Object value = null;
        String error = null;
        if (effective != null) {
            if (effective.getErrorValue() != null) {
                error = effective.getErrorValue().getType();
            } else if (effective.getBoolValue() != null) {
                value = effective.getBoolValue();
            } else if (effective.getNumberValue() != null) {
                value = effective.getNumberValue();
            } else {
                value = effective.getStringValue();
            }
        }
        var format = data.getEffectiveFormat();
        String numberFormat = format == null || format.getNumberFormat() == null
                ? null : format.getNumberFormat().getType();
        // The entered value is picked in the order formula, boolean, number, string. The formula
        // flag is true only when a formula value is present.
        var entered = data.getUserEnteredValue();
        Object rawValue = null;
        if (entered != null) {
            if (entered.getFormulaValue() != null) rawValue = entered.getFormulaValue();
            else if (entered.getBoolValue() != null) rawValue = entered.getBoolValue();
            else if (entered.getNumberValue() != null) rawValue = entered.getNumberValue();
            else rawValue = entered.getStringValue();
        }
        return new Cell(value, numberFormat, error, rawValue, data.getFormattedValue(),
                entered != null && entered.getFormulaValue() != null);
    }

    @Override
    public void write(String spreadsheetId, int sheetId, Mutation mutation, GoogleSheetsTable.Check check)
            throws SQLException {
        checkOpen();
        validateSpreadsheetId(spreadsheetId);
        // The request body is built before the try, so an invalid mutation fails before any
        // network call.
        BatchUpdateSpreadsheetRequest body = GoogleSheetsWriteRequest.build(sheetId, mutation);
        try {
            var request = sheets.spreadsheets().batchUpdate(spreadsheetId, body);
            // Runs after the request is built and just before it is sent.
            check.beforeWrite();
            if (request.execute() == null) throw unknownWriteOutcome();
        } catch (GoogleJsonResponseException e) {
            // Server errors, I/O failures and IllegalArgumentException all give the
            // unknown-outcome error (40003), since the update may already have been applied.
            if (e.getStatusCode() >= 500) throw unknownWriteOutcome();
            // 400 maps to data exception 22000 and 403 to 42501, both with the HTTP status as
            // vendor code; other statuses go through apiFailure (for example 401 gives 28000 and
            // 404 gives 42S02).
            if (e.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new SQLDataException("Google Sheets rejected the write; check cell values, "
                        + "merged cells, and array/spill formulas", "22000", HttpURLConnection.HTTP_BAD_REQUEST);
            }
            if (e.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new SQLException("Google Sheets rejected the write; check write authorization, "
                        + "file permissions, and protected ranges", "42501", HttpURLConnection.HTTP_FORBIDDEN);
            }
            throw apiFailure(e, "write cells");
        } catch (IOException | IllegalArgumentException e) {
            throw unknownWriteOutcome();
        }
    }

    static SQLException unknownWriteOutcome() {
        return new SQLNonTransientException("Google Sheets write outcome is unknown; reload the sheet before "
                + "deciding whether to repeat the operation", "40003");
    }

    /**
     * Before each attempt it checks the closed flag and the thread's interrupt flag, so closing or
     * cancelling stops a retry sequence. Only retryable API errors are retried, up to
     * config.maxRetries extra times; with maxRetries 3 there are at most 4 attempts. I/O errors
     * fail at once, and a null result counts as an invalid response.
     */
    private <T> T execute(AbstractGoogleClientRequest<T> request, String operation) throws SQLException {
        int attempt = 0;
        while (true) {
            checkOpen();
            if (Thread.currentThread().isInterrupted()) throw cancelled();
            try {
                T result = request.execute();
                if (result == null) throw invalidResponse();
                return result;
            } catch (GoogleJsonResponseException e) {
                if (!retryable(e) || attempt >= config.maxRetries) throw apiFailure(e, operation);
            } catch (IOException e) {
                throw transportFailure(e, operation);
            } catch (IllegalArgumentException e) {
                throw invalidResponse();
            }
            // Exponential backoff capped at 32 seconds, plus up to one second of jitter
            try {
                // The delay doubles with each attempt; for example attempt 3 waits 8,000 ms plus
                // jitter, and from attempt 5 onward the base is 32,000 ms.
                Thread.sleep(Math.min(32_000L, 1_000L << attempt)
                        + ThreadLocalRandom.current().nextLong(1_000));
            } catch (InterruptedException e) {
                // The interrupt flag is restored so that code further up can still see the
                // cancellation.
                Thread.currentThread().interrupt();
                throw cancelled();
            }
            attempt++;
        }
    }

    /**
     * Retries 429, 500, 502, 503 and 504. A 403 is retried only when its error details list a
     * rateLimitExceeded or userRateLimitExceeded reason; a 403 without details is not retried.
     */
    private static boolean retryable(GoogleJsonResponseException error) {
        int status = error.getStatusCode();
        return status == 429 || status == HttpURLConnection.HTTP_INTERNAL_ERROR || status == HttpURLConnection.HTTP_BAD_GATEWAY
                || status == HttpURLConnection.HTTP_UNAVAILABLE || status == HttpURLConnection.HTTP_GATEWAY_TIMEOUT
                || status == HttpURLConnection.HTTP_FORBIDDEN && error.getDetails() != null
                && error.getDetails().getErrors() != null
                && error.getDetails().getErrors().stream().anyMatch(detail ->
                "rateLimitExceeded".equals(detail.getReason())
                        || "userRateLimitExceeded".equals(detail.getReason()));
    }

    /**
     * 401 is checked first and always gives 28000. Retryable statuses that ran out of attempts
     * become transient errors. Other 403s give 42501, 404 gives 42S02, and anything else gives
     * HY000. The HTTP status is always the vendor code.
     */
    private static SQLException apiFailure(GoogleJsonResponseException error, String operation) {
        int status = error.getStatusCode();
        String message = "Google API could not " + operation + " (HTTP " + status + ")";
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            return new SQLInvalidAuthorizationSpecException(
                    message + "; obtain a new access token and reconnect", "28000", status);
        }
        return retryable(error)
                ? new SQLTransientException(message + "; retry after the service or quota recovers", "HY000", status)
                : switch (status) {
            case HttpURLConnection.HTTP_FORBIDDEN -> new SQLNonTransientException(
                    message + "; check granted scopes and file permissions", "42501", status);
            case HttpURLConnection.HTTP_NOT_FOUND -> new SQLSyntaxErrorException(
                    message + "; spreadsheet or sheet is missing or inaccessible", "42S02", status);
            default -> new SQLNonTransientException(message, "HY000", status);
        };
    }

    private static SQLException transportFailure(IOException error, String operation) {
        // Checked first because SocketTimeoutException is a subclass of InterruptedIOException and
        // would otherwise be reported as a cancellation.
        if (error instanceof SocketTimeoutException) {
            return new SQLTimeoutException("Timed out attempting to " + operation, "HYT00");
        }
        if (error instanceof InterruptedIOException || Thread.currentThread().isInterrupted()) {
            Thread.currentThread().interrupt();
            return cancelled();
        }
        // Other I/O failures give 08006, and the message carries only the exception's class name.
        return new SQLTransientConnectionException("Google API transport failed attempting to "
                + operation + " (" + error.getClass().getSimpleName() + ")", "08006");
    }

    private static SQLException cancelled() {
        return new SQLException("Google Sheets request interrupted", "HY008");
    }

    private static SQLException invalidResponse() {
        return new SQLNonTransientException("Google API returned an inconsistent or incomplete response", "HY000");
    }

    private static String required(String value) throws SQLException {
        if (value == null) throw invalidResponse();
        return value;
    }
    private static void validateSpreadsheetId(String id) throws SQLException {
        if (id.isBlank()) throw new SQLException("Spreadsheet ID must not be blank", "HY009");
    }
    /**
     * Treats a null list from the API as empty, so callers can loop without null checks.
     */
    private static <T> List<T> list(List<T> values) { return values == null ? List.of() : values; }
    private void checkOpen() throws SQLException {
        if (closed) throw new SQLException("Google Sheets client is closed", "08003");
    }

    @Override
    public void close() throws SQLException {
        // Closing twice is a no-op. The flag is set before shutdown, so the client stays closed
        // even if the shutdown fails.
        if (closed) return;
        closed = true;
        try {
            transport.shutdown();
        } catch (IOException e) {
            throw transportFailure(e, "close the connection");
        }
    }
}
