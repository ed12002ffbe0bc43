/*
 * Holds the seeded spreadsheets in memory for the life of the process and answers files.list,
 * spreadsheets.get and batchUpdate from them, with nothing persisted. Request kinds, field masks
 * and dimensions beyond the few handled here get a 400, where the real Sheets API accepts them.
 */
package stubs.googlesheets;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in state for the Google Sheets / Drive APIs (not Google code): spreadsheets held in memory,
 * seeded from a JSON file, with the grid reads and the batchUpdate requests the googlesheets
 * driver sends. Cells are kept as Sheets CellData JSON. Formulas are stored, not evaluated: a formula
 * cell has no effective value unless the seed gives one.
 *
 * <p>Seed file: {@code {"accessToken": "...", "spreadsheets": [{"id", "title", "canEdit", "driveId",
 * "sheets": [{"sheetId", "title", "sheetType", "rowCount", "columnCount", "rows": [[cell, ...], ...]}]}]}}.
 * A cell is a JSON string (text, or a formula when it starts with "="), number, boolean, null (empty),
 * or a CellData object ({@code userEnteredValue}, {@code userEnteredFormat}, optional
 * {@code effectiveValue}).
 */
final class SheetsStore {
    private static final LocalDate SERIAL_EPOCH = LocalDate.of(1899, 12, 30);
    private static final Pattern A1 = Pattern.compile("([A-Za-z]*)(\\d*)");

    /** A request the API refuses, with its HTTP status and error reason. */
    static final class ApiError extends Exception {
        final int status;
        final String reason;

        ApiError(int status, String reason, String message) {
            super(message);
            this.status = status;
            this.reason = reason;
        }
    }

    static final class Sheet {
        int sheetId;
        String title;
        String sheetType;
        boolean hidden;
        int rowCount;
        int columnCount;
        /** Row-major cells; rows and cells past the stored ones are empty, a null cell is empty. */
        List<List<JsonObject>> rows = new ArrayList<>();

        Sheet copy() {
            Sheet copy = new Sheet();
            copy.sheetId = sheetId;
            copy.title = title;
            copy.sheetType = sheetType;
            copy.hidden = hidden;
            copy.rowCount = rowCount;
            copy.columnCount = columnCount;
            for (List<JsonObject> row : rows) {
                List<JsonObject> cells = new ArrayList<>();
                for (JsonObject cell : row) cells.add(cell == null ? null : cell.deepCopy());
                copy.rows.add(cells);
            }
            return copy;
        }

        JsonObject cell(int row, int column) {
            if (row >= rows.size()) return null;
            List<JsonObject> cells = rows.get(row);
            return column < cells.size() ? cells.get(column) : null;
        }

        void setCell(int row, int column, JsonObject cell) {
            while (rows.size() <= row) rows.add(new ArrayList<>());
            List<JsonObject> cells = rows.get(row);
            while (cells.size() <= column) cells.add(null);
            cells.set(column, cell == null || cell.size() == 0 ? null : cell);
        }
    }

    static final class Spreadsheet {
        String id;
        String title;
        boolean canEdit;
        String driveId;
        List<Sheet> sheets = new ArrayList<>();
    }

    final String accessToken;
    private final Map<String, Spreadsheet> spreadsheets = new LinkedHashMap<>();

    private SheetsStore(String accessToken) {
        this.accessToken = accessToken;
    }

    static SheetsStore load(Path seedFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            JsonObject seed = JsonParser.parseReader(reader).getAsJsonObject();
            SheetsStore store = new SheetsStore(seed.get("accessToken").getAsString());
            for (JsonElement element : seed.getAsJsonArray("spreadsheets")) {
                JsonObject source = element.getAsJsonObject();
                Spreadsheet spreadsheet = new Spreadsheet();
                spreadsheet.id = source.get("id").getAsString();
                spreadsheet.title = source.get("title").getAsString();
                spreadsheet.canEdit = !source.has("canEdit") || source.get("canEdit").getAsBoolean();
                spreadsheet.driveId = string(source, "driveId");
                for (JsonElement sheetElement : source.getAsJsonArray("sheets")) {
                    JsonObject sheetSource = sheetElement.getAsJsonObject();
                    Sheet sheet = new Sheet();
                    sheet.sheetId = sheetSource.get("sheetId").getAsInt();
                    sheet.title = sheetSource.get("title").getAsString();
                    sheet.sheetType = sheetSource.has("sheetType") ? sheetSource.get("sheetType").getAsString() : "GRID";
                    sheet.hidden = sheetSource.has("hidden") && sheetSource.get("hidden").getAsBoolean();
                    JsonArray rows = sheetSource.has("rows") ? sheetSource.getAsJsonArray("rows") : new JsonArray();
                    int width = 0;
                    for (int r = 0; r < rows.size(); r++) {
                        JsonArray cells = rows.get(r).getAsJsonArray();
                        width = Math.max(width, cells.size());
                        for (int c = 0; c < cells.size(); c++) sheet.setCell(r, c, seedCell(cells.get(c)));
                    }
                    sheet.rowCount = sheetSource.has("rowCount") ? sheetSource.get("rowCount").getAsInt() : Math.max(1, rows.size());
                    sheet.columnCount = sheetSource.has("columnCount") ? sheetSource.get("columnCount").getAsInt() : Math.max(1, width);
                    spreadsheet.sheets.add(sheet);
                }
                store.spreadsheets.put(spreadsheet.id, spreadsheet);
            }
            return store;
        }
    }

    private static JsonObject seedCell(JsonElement value) {
        if (value == null || value.isJsonNull()) return null;
        if (value.isJsonObject()) return value.getAsJsonObject().deepCopy();
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        JsonObject entered = new JsonObject();
        if (primitive.isBoolean()) entered.add("boolValue", primitive);
        else if (primitive.isNumber()) entered.addProperty("numberValue", primitive.getAsDouble());
        else if (primitive.getAsString().startsWith("=")) entered.add("formulaValue", primitive);
        else entered.add("stringValue", primitive);
        JsonObject cell = new JsonObject();
        cell.add("userEnteredValue", entered);
        return cell;
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    // ---- Drive files.list ----

    synchronized JsonObject listFiles(String corpora, String driveId, int pageSize, String pageToken) throws ApiError {
        boolean sharedDrive = "drive".equals(corpora);
        if (sharedDrive && driveId == null) throw new ApiError(400, "badRequest", "driveId is required for corpora=drive");
        List<Spreadsheet> visible = new ArrayList<>();
        for (Spreadsheet spreadsheet : spreadsheets.values()) {
            if (sharedDrive ? driveId.equals(spreadsheet.driveId) : spreadsheet.driveId == null) visible.add(spreadsheet);
        }
        int start;
        try {
            // The page token is just the decimal offset of the next visible file, for example
            // "100" after a first page of 100. Real Drive page tokens are opaque strings.
            start = pageToken == null ? 0 : Integer.parseInt(pageToken);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "invalid", "Invalid pageToken");
        }
        int size = pageSize <= 0 ? 100 : Math.min(pageSize, 1000);
        JsonArray files = new JsonArray();
        for (int i = start; i < Math.min(visible.size(), start + size); i++) {
            Spreadsheet spreadsheet = visible.get(i);
            JsonObject file = new JsonObject();
            file.addProperty("kind", "drive#file");
            file.addProperty("id", spreadsheet.id);
            file.addProperty("name", spreadsheet.title);
            file.addProperty("mimeType", "application/vnd.google-apps.spreadsheet");
            JsonObject capabilities = new JsonObject();
            capabilities.addProperty("canEdit", spreadsheet.canEdit);
            file.add("capabilities", capabilities);
            files.add(file);
        }
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        result.addProperty("incompleteSearch", false);
        if (start + size < visible.size()) result.addProperty("nextPageToken", String.valueOf(start + size));
        result.add("files", files);
        return result;
    }

    // ---- Sheets spreadsheets.get ----

    synchronized JsonObject get(String id, List<String> ranges, boolean includeGridData) throws ApiError {
        Spreadsheet spreadsheet = spreadsheet(id);
        JsonObject result = new JsonObject();
        result.addProperty("spreadsheetId", spreadsheet.id);
        JsonObject properties = new JsonObject();
        properties.addProperty("title", spreadsheet.title);
        // Every spreadsheet reports en_US and Etc/UTC here, whatever the seed holds. The real API
        // returns the spreadsheet's own locale and time zone.
        properties.addProperty("locale", "en_US");
        properties.addProperty("timeZone", "Etc/UTC");
        result.add("properties", properties);
        // Without ranges every sheet is returned; with ranges only the sheets they name, each
        // with one data block per range when grid data is asked for.
        Map<Sheet, JsonArray> data = new LinkedHashMap<>();
        if (ranges.isEmpty()) {
            for (Sheet sheet : spreadsheet.sheets) {
                data.put(sheet, new JsonArray());
                if (includeGridData) data.get(sheet).add(gridData(sheet, 0, sheet.rowCount, 0, sheet.columnCount));
            }
        } else {
            for (String range : ranges) {
                int[] bounds = new int[4];
                Sheet sheet = resolveRange(spreadsheet, range, bounds);
                data.computeIfAbsent(sheet, key -> new JsonArray());
                if (includeGridData) data.get(sheet).add(gridData(sheet, bounds[0], bounds[1], bounds[2], bounds[3]));
            }
        }
        JsonArray sheets = new JsonArray();
        for (Map.Entry<Sheet, JsonArray> entry : data.entrySet()) {
            JsonObject sheet = new JsonObject();
            sheet.add("properties", sheetProperties(entry.getKey(), spreadsheet.sheets.indexOf(entry.getKey())));
            if (includeGridData) sheet.add("data", entry.getValue());
            sheets.add(sheet);
        }
        result.add("sheets", sheets);
        return result;
    }

    private static JsonObject sheetProperties(Sheet sheet, int index) {
        JsonObject properties = new JsonObject();
        properties.addProperty("sheetId", sheet.sheetId);
        properties.addProperty("title", sheet.title);
        properties.addProperty("index", index);
        properties.addProperty("sheetType", sheet.sheetType);
        if (sheet.hidden) properties.addProperty("hidden", true);
        if ("GRID".equals(sheet.sheetType)) {
            JsonObject grid = new JsonObject();
            grid.addProperty("rowCount", sheet.rowCount);
            grid.addProperty("columnCount", sheet.columnCount);
            properties.add("gridProperties", grid);
        }
        return properties;
    }

    /**
     * Parses an A1 range such as {@code 'Bob''s'!A1:C10}, {@code Sheet1!B2:D}, {@code 'Sheet1'} or
     * {@code A1:C3} (first sheet) into 0-based half-open bounds {startRow, endRow, startColumn, endColumn}.
     */
    private static Sheet resolveRange(Spreadsheet spreadsheet, String range, int[] bounds) throws ApiError {
        String title = null;
        String cells = range;
        if (range.startsWith("'")) {
            StringBuilder name = new StringBuilder();
            int i = 1;
            while (true) {
                if (i >= range.length()) throw badRange(range);
                char c = range.charAt(i++);
                if (c == '\'') {
                    if (i < range.length() && range.charAt(i) == '\'') {
                        name.append('\'');
                        i++;
                    } else break;
                } else name.append(c);
            }
            title = name.toString();
            cells = i == range.length() ? "" : range.charAt(i) == '!' ? range.substring(i + 1) : null;
            if (cells == null) throw badRange(range);
        } else if (range.contains("!")) {
            title = range.substring(0, range.lastIndexOf('!'));
            cells = range.substring(range.lastIndexOf('!') + 1);
        } else if (spreadsheet.sheets.stream().anyMatch(sheet -> sheet.title.equals(range))
                || !A1.matcher(range.split(":", -1)[0]).matches()) {
            // A bare name is a sheet title when such a sheet exists or it is no cell reference.
            title = range;
            cells = "";
        }
        Sheet sheet = null;
        for (Sheet candidate : spreadsheet.sheets) {
            if (title == null ? sheet == null : candidate.title.equals(title)) sheet = candidate;
        }
        if (sheet == null || !"GRID".equals(sheet.sheetType)) {
            throw new ApiError(400, "badRequest", "Unable to parse range: " + range);
        }
        bounds[0] = 0;
        bounds[1] = sheet.rowCount;
        bounds[2] = 0;
        bounds[3] = sheet.columnCount;
        if (!cells.isEmpty()) {
            String[] parts = cells.split(":", -1);
            if (parts.length > 2) throw badRange(range);
            Matcher from = A1.matcher(parts[0]);
            Matcher to = A1.matcher(parts.length == 2 ? parts[1] : parts[0]);
            if (!from.matches() || !to.matches()) throw badRange(range);
            if (!from.group(1).isEmpty()) bounds[2] = columnIndex(from.group(1));
            if (!from.group(2).isEmpty()) bounds[0] = Integer.parseInt(from.group(2)) - 1;
            if (!to.group(1).isEmpty()) bounds[3] = columnIndex(to.group(1)) + 1;
            if (!to.group(2).isEmpty()) bounds[1] = Integer.parseInt(to.group(2));
            if (bounds[0] < 0 || bounds[1] <= bounds[0] || bounds[3] <= bounds[2]) throw badRange(range);
            if (bounds[1] > sheet.rowCount || bounds[3] > sheet.columnCount) {
                throw new ApiError(400, "badRequest", "Range (" + range + ") exceeds grid limits. Max rows: "
                        + sheet.rowCount + ", max columns: " + sheet.columnCount);
            }
        }
        return sheet;
    }

    private static ApiError badRange(String range) {
        return new ApiError(400, "badRequest", "Unable to parse range: " + range);
    }

    /** Bijective base 26: A = 0, Z = 25, AA = 26. */
    private static int columnIndex(String letters) {
        int index = 0;
        for (char c : letters.toUpperCase().toCharArray()) index = index * 26 + (c - 'A' + 1);
        return index - 1;
    }

    /** One data block; trailing empty rows and trailing empty cells of a row are left out. */
    private static JsonObject gridData(Sheet sheet, int startRow, int endRow, int startColumn, int endColumn) {
        JsonArray rowData = new JsonArray();
        int pendingEmptyRows = 0;
        for (int r = startRow; r < endRow && r < sheet.rows.size(); r++) {
            JsonArray values = new JsonArray();
            int pendingEmptyCells = 0;
            for (int c = startColumn; c < endColumn; c++) {
                JsonObject cell = sheet.cell(r, c);
                if (cell == null) {
                    pendingEmptyCells++;
                    continue;
                }
                for (; pendingEmptyCells > 0; pendingEmptyCells--) values.add(new JsonObject());
                values.add(render(cell));
            }
            if (values.isEmpty()) {
                pendingEmptyRows++;
                continue;
            }
            for (; pendingEmptyRows > 0; pendingEmptyRows--) rowData.add(new JsonObject());
            JsonObject row = new JsonObject();
            row.add("values", values);
            rowData.add(row);
        }
        JsonObject data = new JsonObject();
        data.addProperty("startRow", startRow);
        data.addProperty("startColumn", startColumn);
        data.add("rowData", rowData);
        return data;
    }

    /** A stored cell as the API returns it: entered value, effective value, format and text. */
    private static JsonObject render(JsonObject stored) {
        JsonObject result = new JsonObject();
        JsonObject entered = stored.has("userEnteredValue") ? stored.getAsJsonObject("userEnteredValue") : null;
        JsonObject effective = stored.has("effectiveValue") ? stored.getAsJsonObject("effectiveValue")
                : entered != null && !entered.has("formulaValue") ? entered : null;
        JsonObject numberFormat = stored.has("userEnteredFormat")
                && stored.getAsJsonObject("userEnteredFormat").has("numberFormat")
                ? stored.getAsJsonObject("userEnteredFormat").getAsJsonObject("numberFormat") : null;
        if (entered != null) result.add("userEnteredValue", entered.deepCopy());
        if (effective != null) result.add("effectiveValue", effective.deepCopy());
        if (numberFormat != null) {
            JsonObject format = new JsonObject();
            format.add("numberFormat", numberFormat.deepCopy());
            result.add("effectiveFormat", format);
        }
        String text = stored.has("formattedValue") ? stored.get("formattedValue").getAsString()
                : formatted(effective, numberFormat == null ? null : string(numberFormat, "type"));
        if (text != null) result.addProperty("formattedValue", text);
        if (stored.has("userEnteredFormat")) result.add("userEnteredFormat", stored.get("userEnteredFormat").deepCopy());
        return result;
    }

    private static String formatted(JsonObject value, String numberFormat) {
        if (value == null) return null;
        if (value.has("stringValue")) return value.get("stringValue").getAsString();
        if (value.has("boolValue")) return value.get("boolValue").getAsBoolean() ? "TRUE" : "FALSE";
        if (value.has("errorValue")) return "#" + string(value.getAsJsonObject("errorValue"), "type");
        if (!value.has("numberValue")) return null;
        double number = value.get("numberValue").getAsDouble();
        // Date, time and date-time numbers always use these fixed patterns, and other numbers
        // print as plain decimals, so 1.50 gives "1.5". The format's pattern and the locale are
        // ignored. Real Sheets builds formattedValue from the cell's number format pattern and the
        // spreadsheet locale.
        if ("DATE".equals(numberFormat) || "TIME".equals(numberFormat) || "DATE_TIME".equals(numberFormat)) {
            long days = (long) Math.floor(number);
            long millis = Math.round((number - days) * 86_400_000L);
            LocalDateTime dateTime = SERIAL_EPOCH.plusDays(days).atStartOfDay().plusNanos(millis * 1_000_000L);
            return dateTime.format(DateTimeFormatter.ofPattern(
                    "DATE".equals(numberFormat) ? "yyyy-MM-dd" : "TIME".equals(numberFormat) ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss"));
        }
        return BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
    }

    // ---- Sheets spreadsheets.batchUpdate ----

    /** Applies every request in order to copies of the sheets and keeps them only if all succeed. */
    synchronized JsonObject batchUpdate(String id, JsonObject body) throws ApiError {
        Spreadsheet spreadsheet = spreadsheet(id);
        if (!spreadsheet.canEdit) throw new ApiError(403, "forbidden", "The caller does not have permission");
        List<Sheet> sheets = new ArrayList<>();
        for (Sheet sheet : spreadsheet.sheets) sheets.add(sheet.copy());
        JsonArray replies = new JsonArray();
        JsonArray requests = body.has("requests") ? body.getAsJsonArray("requests") : new JsonArray();
        for (JsonElement element : requests) {
            JsonObject request = element.getAsJsonObject();
            if (request.size() != 1) throw invalid("Each request must set exactly one kind");
            String kind = request.keySet().iterator().next();
            JsonObject arguments = request.getAsJsonObject(kind);
            // Only appendDimension, updateCells and deleteDimension are handled. The real API has
            // many more request kinds, and all of them are refused here as unsupported.
            switch (kind) {
                case "appendDimension" -> {
                    Sheet sheet = sheet(sheets, arguments.get("sheetId"));
                    int length = arguments.get("length").getAsInt();
                    // appendDimension accepts only ROWS here. Sheets also accepts COLUMNS, and a
                    // COLUMNS request fails in this stub.
                    if (!"ROWS".equals(string(arguments, "dimension")) || length < 1) {
                        throw invalid("appendDimension supports dimension ROWS with a positive length");
                    }
                    sheet.rowCount += length;
                }
                case "updateCells" -> updateCells(sheets, arguments);
                case "deleteDimension" -> {
                    JsonObject range = arguments.getAsJsonObject("range");
                    Sheet sheet = sheet(sheets, range.get("sheetId"));
                    int start = range.get("startIndex").getAsInt();
                    int end = range.get("endIndex").getAsInt();
                    // deleteDimension likewise accepts only ROWS, while the real API can also
                    // delete columns.
                    if (!"ROWS".equals(string(range, "dimension")) || start < 0 || end <= start || end > sheet.rowCount) {
                        throw invalid("deleteDimension range is outside the grid");
                    }
                    if (end - start == sheet.rowCount) {
                        throw invalid("You can't delete all the rows on the sheet.");
                    }
                    for (int r = Math.min(end, sheet.rows.size()) - 1; r >= start; r--) sheet.rows.remove(r);
                    sheet.rowCount -= end - start;
                }
                default -> throw invalid("Unsupported request kind: " + kind);
            }
            replies.add(new JsonObject());
        }
        spreadsheet.sheets = sheets;
        JsonObject result = new JsonObject();
        result.addProperty("spreadsheetId", id);
        result.add("replies", replies);
        return result;
    }

    private static void updateCells(List<Sheet> sheets, JsonObject arguments) throws ApiError {
        JsonObject start = arguments.getAsJsonObject("start");
        if (start == null) throw invalid("updateCells requires start");
        Sheet sheet = sheet(sheets, start.get("sheetId"));
        int row = start.has("rowIndex") ? start.get("rowIndex").getAsInt() : 0;
        int column = start.has("columnIndex") ? start.get("columnIndex").getAsInt() : 0;
        String fields = string(arguments, "fields");
        if (fields == null || fields.isBlank()) throw invalid("updateCells requires fields");
        JsonArray rows = arguments.has("rows") ? arguments.getAsJsonArray("rows") : new JsonArray();
        for (int r = 0; r < rows.size(); r++) {
            JsonObject rowData = rows.get(r).getAsJsonObject();
            JsonArray values = rowData.has("values") ? rowData.getAsJsonArray("values") : new JsonArray();
            for (int c = 0; c < values.size(); c++) {
                int targetRow = row + r;
                int targetColumn = column + c;
                if (targetRow < 0 || targetRow >= sheet.rowCount || targetColumn < 0 || targetColumn >= sheet.columnCount) {
                    throw invalid("Range (" + sheet.title + "!" + (targetRow + 1) + ") exceeds grid limits");
                }
                JsonObject given = values.get(c).getAsJsonObject();
                JsonObject current = sheet.cell(targetRow, targetColumn);
                JsonObject cell = current == null ? new JsonObject() : current.deepCopy();
                for (String field : fields.split(",")) applyField(cell, given, field.trim());
                sheet.setCell(targetRow, targetColumn, cell);
            }
        }
    }

    /** Copies one field-mask path from the given cell into the stored cell, clearing it when absent. */
    private static void applyField(JsonObject cell, JsonObject given, String field) throws ApiError {
        // Only "*", userEnteredValue, userEnteredFormat and userEnteredFormat.numberFormat are
        // understood. Sheets accepts any CellData field path, such as note or
        // userEnteredFormat.textFormat, and those fail here.
        switch (field) {
            case "*" -> {
                for (String key : new ArrayList<>(cell.keySet())) cell.remove(key);
                for (String key : given.keySet()) cell.add(key, given.get(key).deepCopy());
            }
            case "userEnteredValue" -> {
                // A new entered value replaces whatever a formula had computed.
                cell.remove("effectiveValue");
                cell.remove("formattedValue");
                if (given.has("userEnteredValue")) cell.add("userEnteredValue", given.get("userEnteredValue").deepCopy());
                else cell.remove("userEnteredValue");
            }
            case "userEnteredFormat" -> {
                if (given.has("userEnteredFormat")) cell.add("userEnteredFormat", given.get("userEnteredFormat").deepCopy());
                else cell.remove("userEnteredFormat");
            }
            case "userEnteredFormat.numberFormat" -> {
                cell.remove("formattedValue");
                JsonObject format = cell.has("userEnteredFormat") ? cell.getAsJsonObject("userEnteredFormat") : new JsonObject();
                JsonObject givenFormat = given.has("userEnteredFormat") ? given.getAsJsonObject("userEnteredFormat") : null;
                if (givenFormat != null && givenFormat.has("numberFormat")) format.add("numberFormat", givenFormat.get("numberFormat").deepCopy());
                else format.remove("numberFormat");
                if (format.size() == 0) cell.remove("userEnteredFormat");
                else cell.add("userEnteredFormat", format);
            }
            default -> throw invalid("Unsupported field mask: " + field);
        }
    }

    private static Sheet sheet(List<Sheet> sheets, JsonElement sheetId) throws ApiError {
        int id = sheetId == null ? 0 : sheetId.getAsInt();
        for (Sheet sheet : sheets) {
            if (sheet.sheetId == id && "GRID".equals(sheet.sheetType)) return sheet;
        }
        throw invalid("No grid with id: " + id);
    }

    private Spreadsheet spreadsheet(String id) throws ApiError {
        Spreadsheet spreadsheet = spreadsheets.get(id);
        if (spreadsheet == null) throw new ApiError(404, "notFound", "Requested entity was not found.");
        return spreadsheet;
    }

    private static ApiError invalid(String message) {
        return new ApiError(400, "badRequest", "Invalid requests: " + message);
    }
}
