/*
 * Tests the XLSX driver end to end. Each test writes real workbooks with Apache POI into a
 * temporary folder, then opens connections through DriverManager with a "jdbc:dbeaver:file:xlsx:"
 * URL and key=value properties. Query and metadata results are flattened into "a|b|c" strings and
 * compared. writeFiles must run before connecting, and every test calls it for its own folder. The
 * cases cover type inference, header, offset and limit handling, schema naming for subfolders,
 * external .meta.json mappings, advertised properties and read-only behavior.
 */
package com.renritor.jdbc.files.xlsx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XlsxJdbcDriverTest {

    /**
     * JUnit creates a fresh directory for each test, so files written by one test never show up as
     * tables in another.
     */
    @TempDir
    Path dir;

    /** book.xlsx: sheet People (header with a blank cell) and sheet Notes; old.xls: a title row above its header. */
    private void writeFiles(Path folder) throws Exception {
        // Needed because the subfolder test writes into sales/eu before that path exists.
        Files.createDirectories(folder);
        try (Workbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(folder.resolve("book.xlsx"))) {
            CellStyle date = book.createCellStyle();
            // Born and Seen both hold date values, and only these two formats tell them apart, so
            // the expected types are DATE for Born and TIMESTAMP for Seen.
            date.setDataFormat(book.createDataFormat().getFormat("yyyy-mm-dd"));
            CellStyle time = book.createCellStyle();
            time.setDataFormat(book.createDataFormat().getFormat("yyyy-mm-dd hh:mm"));
            Sheet people = book.createSheet("People");
            // The empty string leaves index 5 without a header cell, so the driver names that
            // column by its 1-based position as column6. Extra sits at index 6.
            row(people, 0, "Name", "Age", "Active", "Born", "Seen", "", "Extra");
            for (int i = 0; i < 3; i++) {
                // Data rows 1 to 3 are Ann, Bob and Cid with ages 34, 27.5 and 41. Active is false
                // only for Bob (i == 1). Born runs 1990-01-02 to 1992-01-02, and Seen is 07:00 to
                // 07:02.
                Row row = row(people, i + 1, new String[]{"Ann", "Bob", "Cid"}[i]);
                row.createCell(1).setCellValue(new double[]{34, 27.5, 41}[i]);
                row.createCell(2).setCellValue(i != 1);
                row.createCell(3).setCellValue(LocalDate.of(1990 + i, 1, 2));
                row.getCell(3).setCellStyle(date);
                row.createCell(4).setCellValue(LocalDateTime.of(2024, 5, 6, 7, i));
                row.getCell(4).setCellStyle(time);
                // Extra is numeric 1 and 2 for Ann and Bob, then the text "x" in Cid's third data
                // row. So a two-row sample sees only numbers, while a full scan meets the text.
                if (i < 2) {
                    row.createCell(6).setCellValue(i + 1);
                } else {
                    row.createCell(6).setCellValue("x");
                }
            }
            // Notes has the header "title" and one data row, "hello".
            row(book.createSheet("Notes"), 0, "title");
            row(book.getSheet("Notes"), 1, "hello");
            book.write(out);
        }
        try (Workbook old = new HSSFWorkbook(); OutputStream out = Files.newOutputStream(folder.resolve("old.xls"))) {
            Sheet sheet = old.createSheet("Sheet1");
            // The first row is a title above the real header k, v. Values like "1" are written as
            // text cells.
            String[][] rows = {{"Report 2024"}, {"k", "v"}, {"a", "1"}, {"b", "2"}, {"c", "3"}};
            for (int i = 0; i < rows.length; i++) {
                row(sheet, i, rows[i]);
            }
            old.write(out);
        }
    }

    /**
     * Empty strings create no cell at all, so a blank stays an absent cell rather than an empty
     * text cell.
     */
    private static Row row(Sheet sheet, int index, String... values) {
        Row row = sheet.createRow(index);
        for (int i = 0; i < values.length; i++) {
            if (!values[i].isEmpty()) {
                row.createCell(i).setCellValue(values[i]);
            }
        }
        return row;
    }

    private static Connection connect(Path path, String... properties) throws SQLException {
        Properties info = new Properties();
        // The split limit of 2 keeps any further '=' inside the value. An argument without '='
        // fails with an index error before connecting.
        Arrays.stream(properties).map(p -> p.split("=", 2)).forEach(p -> info.setProperty(p[0], p[1]));
        // The path may be a folder, which exposes every matching file, or a single file.
        return DriverManager.getConnection("jdbc:dbeaver:file:xlsx:" + path, info);
    }

    /** The rows as "a|b|c", columns picked by index (all when none given). */
    private static List<String> rows(ResultSet resultSet, int... picked) throws SQLException {
        List<String> rows = new ArrayList<>();
        while (resultSet.next()) {
            List<String> row = new ArrayList<>();
            int count = resultSet.getMetaData().getColumnCount();
            // Picked indices are 1-based JDBC column numbers. With none given, every column from 1
            // to the count is read.
            for (int i : picked.length == 0 ? java.util.stream.IntStream.rangeClosed(1, count).toArray() : picked) {
                row.add(resultSet.getString(i));
            }
            rows.add(String.join("|", row));
        }
        return rows;
    }

    private static List<String> query(Connection connection, String sql) throws SQLException {
        return rows(connection.createStatement().executeQuery(sql));
    }

    @Test
    void sheetsAreTablesWithInferredTypesAndAnswerSql() throws Exception {
        writeFiles(dir);
        try (Connection connection = connect(dir)) {
            var metaData = connection.getMetaData();
            assertEquals(XlsxJdbcDriver.DRIVER_NAME, metaData.getDriverName());
            // Column 1 of getSchemas is TABLE_SCHEM. A plain folder connection exposes a single
            // schema, PUBLIC.
            assertEquals(List.of("PUBLIC"), rows(metaData.getSchemas(), 1));
            // Columns 2 and 3 are TABLE_SCHEM and TABLE_NAME. Each table is named file base name,
            // underscore, sheet name, and the expected list is in name order.
            assertEquals(List.of("PUBLIC|book_Notes", "PUBLIC|book_People", "PUBLIC|old_Sheet1"),
                    rows(metaData.getTables(null, null, "%", null), 2, 3));
            // a blank header cell is named by position, not "null"; columns name the table, not the sheet
            assertEquals(List.of("book_People|Name|VARCHAR", "book_People|Age|NUMERIC", "book_People|Active|BOOLEAN",
                    "book_People|Born|DATE", "book_People|Seen|TIMESTAMP", "book_People|column6|VARCHAR",
                    "book_People|Extra|VARCHAR"), rows(metaData.getColumns(null, "PUBLIC", "book_People", null), 3, 4, 6));
            // The lowercase book_people resolves to book_People. The active filter drops Bob,
            // leaving Cid (41) before Ann (34) in descending age order.
            ResultSet resultSet = connection.createStatement().executeQuery(
                    "SELECT name, age, born, seen FROM book_people WHERE active ORDER BY age DESC");
            assertEquals("book_People", resultSet.getMetaData().getTableName(1));
            assertEquals(List.of("Cid|41|1992-01-02|2024-05-06 07:02:00.0", "Ann|34|1990-01-02|2024-05-06 07:00:00.0"),
                    rows(resultSet));
            // With no filter all three ages count: (34 + 27.5 + 41) / 3 = 102.5 / 3 = 34.1666…,
            // which the cast rounds to 34.17.
            assertEquals(List.of("3|34.17"), query(connection, "SELECT COUNT(*), CAST(AVG(age) AS DECIMAL(10,2)) FROM book_People"));
            // A full scan types Extra as VARCHAR, so the numeric cells come back as their double
            // text "1.0" and "2.0". They come in name order Ann, Bob, Cid.
            assertEquals(List.of("1.0", "2.0", "x"), query(connection, "SELECT extra FROM book_People ORDER BY name"));
        }
    }

    @Test
    void headerOffSampleRowsAndOffsetLimit() throws Exception {
        writeFiles(dir);
        // A single-file connection to the older .xls format. Its only sheet becomes old_Sheet1.
        Path xls = dir.resolve("old.xls");
        // without a header the first row is data; its single cell makes a single generated column
        try (Connection connection = connect(xls, "header=false")) {
            // All five rows are data, including the title and the k/v header row. Only column1 is
            // read.
            assertEquals(List.of("Report 2024", "k", "a", "b", "c"), query(connection, "SELECT column1 FROM old_Sheet1"));
        }
        // offset skips the title row above the header; limit counts the header row
        try (Connection connection = connect(xls, "offset=1", "limit=3")) {
            // Trace: offset 1 drops "Report 2024". Limit 3 keeps k, a and b, and k is used as the
            // header, so c is never read and two data rows remain.
            assertEquals(List.of("a|1", "b|2"), query(connection, "SELECT k, v FROM old_Sheet1"));
        }
        // two sampled rows see only numbers; all rows see "x" and widen to VARCHAR
        try (Connection narrow = connect(dir, "sampleRows=2"); Connection wide = connect(dir)) {
            // Column 6 of getColumns is TYPE_NAME. Sampling Ann and Bob sees 1 and 2, so Extra is
            // typed NUMERIC.
            assertEquals(List.of("NUMERIC"), rows(narrow.getMetaData().getColumns(null, null, "book_People", "Extra"), 6));
            assertEquals(List.of("VARCHAR"), rows(wide.getMetaData().getColumns(null, null, "book_People", "Extra"), 6));
            // Metadata succeeds, but reading Cid's row fails because "x" cannot be converted to
            // the sampled NUMERIC type.
            SQLException error = assertThrows(SQLException.class, () -> query(narrow, "SELECT * FROM book_People"));
            assertTrue(error.getMessage().contains("Cannot convert 'x' to NUMERIC"), error.getMessage());
        }
    }

    @Test
    void schemaNameModesAndWildcardInSubfolders() throws Exception {
        // The same workbooks go both into the nested sales/eu folder and into the root folder.
        writeFiles(dir.resolve("sales").resolve("eu"));
        writeFiles(dir);
        // Only the nested book.xlsx matches the wildcard, so the single schema is the folder path
        // with its parts joined as sales_eu. The root files and the .xls files are not exposed.
        try (Connection connection = connect(dir, "scanSubfolders=true", "wildcard=**/*.xlsx")) {
            assertEquals(List.of("sales_eu"), rows(connection.getMetaData().getSchemas(), 1));
            // Ages between 30 and 40 keep Ann (34) and exclude Bob (27.5) and Cid (41).
            assertEquals(List.of("Ann"), query(connection, "SELECT name FROM sales_eu.book_People WHERE age BETWEEN 30 AND 40"));
        }
        // In this mode the schema is the file's relative path without extension, with parts joined
        // by underscores, such as book and sales_eu_book. The table is just the sheet name.
        try (Connection connection = connect(dir, "scanSubfolders=true", "schemaNameMode=RELATIVE_FILE_PATH")) {
            assertEquals(List.of("book|People", "sales_eu_book|People"),
                    rows(connection.getMetaData().getTables(null, null, "People", null), 2, 3));
            assertEquals(List.of("hello"), query(connection, "SELECT title FROM sales_eu_book.Notes"));
        }
    }

    @Test
    void externalMetadataMapsBySheetOrByOrderAndReportsMappingErrors() throws Exception {
        writeFiles(dir);
        // The JSON sits beside book.xlsx under the workbook's base name. Entries carrying a sheet
        // property map to sheets by name, so "notes" binds to the second sheet though it is listed
        // first. The persons columns are renamed by position: Name becomes who and Age becomes
        // years. A lowercase "integer" type is accepted.
        Files.writeString(dir.resolve("book.meta.json"), """
                [{"name": "notes", "properties": {"sheet": "Notes"}},
                 {"name": "persons", "properties": {"sheet": "People", "limit": "2"},
                  "columns": [{"name": "who"}, {"name": "years", "type": "integer", "label": "Age in years"}]}]""");
        try (Connection connection = connect(dir)) {
            // Limit 2 counts the header row, so only Ann's row remains, and 34 reads as an
            // INTEGER.
            assertEquals(List.of("Ann|34"), query(connection, "SELECT who, years FROM persons"));
            // Columns 6 and 12 are TYPE_NAME and REMARKS, so the column label surfaces as the
            // remark.
            assertEquals(List.of("INTEGER|Age in years"), rows(connection.getMetaData().getColumns(null, null, "persons", "years"), 6, 12));
            assertEquals(List.of("hello"), query(connection, "SELECT title FROM notes"));
        }
        // Neither entry names a sheet, so they map by order: one to People and two to Notes.
        Files.writeString(dir.resolve("book.meta.json"), "[{\"name\": \"one\"}, {\"name\": \"two\"}]");
        try (Connection connection = connect(dir.resolve("book.xlsx"))) {
            assertEquals(List.of("hello"), query(connection, "SELECT title FROM two"));
        }
        // One entry names a sheet and the other does not, which the driver rejects as a mapping
        // error.
        Files.writeString(dir.resolve("book.meta.json"), "[{\"name\": \"a\", \"properties\": {\"sheet\": \"Notes\"}}, {\"name\": \"b\"}]");
        try (Connection connection = connect(dir.resolve("book.xlsx"))) {
            // the tables stay listed under their own names; using their structure fails with the mapping error
            assertEquals(2, rows(connection.getMetaData().getTables(null, null, "book%", null)).size());
            assertEquals(List.of(), rows(connection.getMetaData().getColumns(null, null, "book_Notes", null)));
            // The mapping error is also reported as a connection warning, not only when a query
            // runs.
            assertTrue(connection.getWarnings().getMessage().contains("All tables should have sheet names or none of them"));
            SQLException error = assertThrows(SQLException.class, () -> query(connection, "SELECT * FROM book_Notes"));
            assertTrue(error.getMessage().contains("All tables should have sheet names or none of them"), error.getMessage());
        }
    }

    @Test
    void propertyInfoPathErrorsAndReadOnly() throws Exception {
        writeFiles(dir);
        String url = "jdbc:dbeaver:file:xlsx:" + dir;
        DriverPropertyInfo[] info = DriverManager.getDriver(url).getPropertyInfo(url, new Properties());
        List<String> names = Arrays.stream(info).map(p -> p.name).toList();
        assertTrue(names.containsAll(List.of("wildcard", "header", "sampleRows", "schemaNameMode", "offset", "limit")), names.toString());
        // The partitioning properties that the XML driver offers are not advertised for XLSX.
        assertFalse(names.contains("partitioningStrategy"));
        // Header defaults to "true" and offers the two choices true and false.
        assertEquals("true|[true, false]", Arrays.stream(info).filter(p -> p.name.equals("header"))
                .map(p -> p.value + "|" + Arrays.toString(p.choices)).findFirst().orElseThrow());
        // A path that does not exist fails at connect time, not at first query.
        assertThrows(SQLException.class, () -> connect(dir.resolve("missing")));
        // A mode value that is not one of the accepted mode names, such as "relative", is refused
        // when connecting.
        assertThrows(SQLException.class, () -> connect(dir, "schemaNameMode=relative"));
        try (Connection connection = connect(dir)) {
            // Both DML and DDL are refused, and the following query shows the data is unchanged
            // afterwards.
            assertTrue(connection.isReadOnly());
            assertThrows(SQLException.class, () -> connection.createStatement().executeUpdate("DELETE FROM book_Notes"));
            assertThrows(SQLException.class, () -> connection.createStatement().execute("DROP TABLE book_Notes"));
            assertEquals(List.of("hello"), query(connection, "SELECT * FROM book_Notes"));
        }
    }
}
