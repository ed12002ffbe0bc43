/*
 * Tests the multi-source file driver end to end over a temporary directory. Each test writes files
 * in CSV, XML, JSON, Excel or Parquet format, connects through jdbc:dbeaver:file:multi: followed
 * by that directory, and checks that each file becomes a table in schema PUBLIC that joins with
 * the others. The tests cover prefixed per-format settings against common ones, forcing one format
 * with dataFormat, subfolder scanning, regex partitioning, a scan warning from a broken file, and
 * the driver's property info. The helpers flatten every row into a "|"-joined string, so results
 * compare as plain lists.
 */
package com.renritor.jdbc.files.multi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blue.strategic.parquet.ParquetWriter;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName;
import org.apache.parquet.schema.Types;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultiSourceJdbcDriverTest {

    /**
     * JUnit injects a fresh directory into each test, so each test writes its own files and
     * nothing carries over between tests.
     */
    @TempDir
    Path dir;

    /** One file of each format, a file nobody claims, and a CSV file in a subfolder. */
    private void writeFiles() throws Exception {
        // The semicolon delimiter is why the connections pass csv.delimiter=;, which splits each
        // line into two columns.
        Files.writeString(dir.resolve("cities.csv"), "city;country\nOslo;Norway\nRome;Italy\n");
        // Only the second order has a rush attribute, which lets the sampleRows test show that
        // attribute being left out.
        Files.writeString(dir.resolve("orders.xml"), "<orders><order id=\"1\" city=\"Oslo\"/><order id=\"2\" city=\"Rome\" rush=\"true\"/></orders>");
        Files.writeString(dir.resolve("items.json"), "[{\"id\": 1, \"item\": \"pen\"}, {\"id\": 2, \"item\": \"cup\"}, {\"id\": 3, \"item\": \"ink\"}]");
        // No default wildcard matches readme.txt, so the first test sees five tables without it.
        Files.writeString(dir.resolve("readme.txt"), "not data");
        Files.createDirectories(dir.resolve("sub"));
        // This file becomes table more in schema sub, but only when scanSubfolders=true.
        Files.writeString(dir.resolve("sub").resolve("more.csv"), "city;country\nLima;Peru\n");
        try (Workbook book = new XSSFWorkbook()) {
            // The sheet name becomes part of the table name, which yields staff_Staff.
            Sheet sheet = book.createSheet("Staff");
            Row header = sheet.createRow(0);
            header.createCell(0).setCellValue("name");
            header.createCell(1).setCellValue("city");
            Row row = sheet.createRow(1);
            row.createCell(0).setCellValue("Ann");
            row.createCell(1).setCellValue("Oslo");
            try (OutputStream out = Files.newOutputStream(dir.resolve("staff.xlsx"))) {
                book.write(out);
            }
        }
        // The INT64 column is reported as BIGINT by getColumns, and item is a string-annotated
        // binary.
        MessageType schema = new MessageType("row", Types.required(PrimitiveTypeName.INT64).named("order_id"),
                Types.required(PrimitiveTypeName.BINARY).as(LogicalTypeAnnotation.stringType()).named("item"));
        try (ParquetWriter<Object[]> writer = ParquetWriter.writeFile(schema, new File(dir.resolve("lines.parquet").toString()),
                (line, values) -> {
                    values.write("order_id", line[0]);
                    values.write("item", line[1]);
                })) {
            writer.write(new Object[]{1L, "pen"});
            writer.write(new Object[]{2L, "ink"});
        }
    }

    private Connection connect(String... properties) throws SQLException {
        Properties info = new Properties();
        // The limit of 2 keeps any '=' after the first one inside the value.
        Arrays.stream(properties).map(p -> p.split("=", 2)).forEach(p -> info.setProperty(p[0], p[1]));
        return DriverManager.getConnection("jdbc:dbeaver:file:multi:" + dir, info);
    }

    private static List<String> rows(ResultSet resultSet) throws SQLException {
        List<String> rows = new ArrayList<>();
        while (resultSet.next()) {
            List<String> row = new ArrayList<>();
            // JDBC columns count from 1, and a null from getString ends up as the text "null"
            // after String.join, as in "2|Rome|Italy|null|ink".
            for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                row.add(resultSet.getString(i));
            }
            rows.add(String.join("|", row));
        }
        return rows;
    }

    private static List<String> query(Connection connection, String sql) throws SQLException {
        return rows(connection.createStatement().executeQuery(sql));
    }

    private static List<String> tables(Connection connection) throws SQLException {
        // Columns 2 and 3 of getTables are TABLE_SCHEM and TABLE_NAME, so after splitting on the
        // escaped pipe, indexes 1 and 2 give names such as "PUBLIC.cities".
        return rows(connection.getMetaData().getTables(null, null, null, null)).stream()
                .map(r -> r.split("\\|")[1] + "." + r.split("\\|")[2]).toList();
    }

    @Test
    void eachFileGoesToItsFormatAndTablesJoin() throws Exception {
        writeFiles();
        try (Connection connection = connect("csv.delimiter=;")) {
            assertEquals(MultiSourceJdbcDriver.DRIVER_NAME, connection.getMetaData().getDriverName());
            // The tables come back sorted by name, with the Excel table named after file and
            // sheet, and neither readme.txt nor sub/more.csv present.
            assertEquals(List.of("PUBLIC.cities", "PUBLIC.items", "PUBLIC.lines", "PUBLIC.orders", "PUBLIC.staff_Staff"),
                    tables(connection));
            assertNull(connection.getWarnings());
            // Order 1 joins Oslo, Ann and line pen, while order 2 joins Rome and ink. The LEFT
            // JOIN leaves the staff name null for Rome, which has no staff row.
            assertEquals(List.of("1|Oslo|Norway|Ann|pen", "2|Rome|Italy|null|ink"), query(connection,
                    "SELECT o.id, c.city, c.country, s.name, i.item FROM orders o JOIN cities c ON c.city = o.city "
                            + "LEFT JOIN staff_Staff s ON s.city = o.city JOIN lines l ON l.order_id = o.id "
                            + "JOIN items i ON i.item = l.item ORDER BY o.id"));
            ResultSet columns = connection.getMetaData().getColumns(null, null, "lines", null);
            assertTrue(columns.next());
            assertEquals("order_id|BIGINT", columns.getString("COLUMN_NAME") + "|" + columns.getString("TYPE_NAME"));
            // getSchemas returns TABLE_SCHEM then TABLE_CATALOG, so the single row reads
            // "PUBLIC|null".
            assertEquals(List.of("PUBLIC|null"), rows(connection.getMetaData().getSchemas()));
        }
        try (Connection connection = connect("csv.delimiter=;", "scanSubfolders=true")) {
            // The subfolder name becomes the schema that qualifies the table.
            assertEquals(List.of("Lima|Peru"), query(connection, "SELECT * FROM sub.more"));
        }
    }

    @Test
    void dataFormatForcesOneFormatAndSkipsSubfolders() throws Exception {
        // The .txt and .dat files become tables only because dataFormat=csv forces CSV for every
        // file regardless of extension.
        Files.writeString(dir.resolve("a.txt"), "x,y\n1,2\n");
        Files.writeString(dir.resolve("b.dat"), "x,y\n3,4\n");
        Files.createDirectories(dir.resolve("sub"));
        try (Connection connection = connect("dataFormat=csv")) {
            assertEquals(List.of("PUBLIC.a", "PUBLIC.b"), tables(connection));
            assertNull(connection.getWarnings());
            // The UNION ALL stacks both tables, so the sums are 1+3=4 and 2+4=6.
            assertEquals(List.of("4|6"), query(connection,
                    "SELECT SUM(x), SUM(y) FROM (SELECT * FROM a UNION ALL SELECT * FROM b)"));
        }
    }

    @Test
    void prefixedSettingsCommonKeysOrderAndPartitions() throws Exception {
        writeFiles();
        // Both log files match partitioningRegex, and its captured group "log" names the single
        // table they share.
        Files.writeString(dir.resolve("log_1.csv"), "n;m\n1;a\n");
        Files.writeString(dir.resolve("log_2.csv"), "n;m\n2;b\n");
        // CSV comes before JSON, so the .txt file both wildcards match is read as CSV
        try (Connection connection = connect("csv.delimiter=;", "csv.wildcard=**.{csv,txt}", "json.wildcard=**.{json,txt}",
                "excel.header=false", "xml.sampleRows=1", "json.limit=2", "limit=1", "partitioningStrategy=REGEX",
                "partitioningRegex=(log)_\\d\\.csv")) {
            // readme.txt is read as CSV, and its only line, "not data", comes back as the first
            // column name.
            assertEquals("not data", connection.createStatement().executeQuery("SELECT * FROM readme").getMetaData().getColumnName(1));
            // With excel.header=false the header row is read as data, and limit=1 keeps just that
            // row.
            assertEquals(List.of("name|city"), query(connection, "SELECT * FROM staff_Staff"));
            // xml.sampleRows=1 leaves out the attribute of the second row; the common limit wins over json.limit
            assertEquals(List.of("1|Oslo"), query(connection, "SELECT * FROM orders"));
            // The common limit=1 overrides json.limit=2, leaving one of the three items.
            assertEquals(List.of("1|pen"), query(connection, "SELECT * FROM items"));
            // The pattern log% matches exactly one table, log, which stands for both partitioned
            // files.
            assertEquals(List.of("log"), rows(connection.getMetaData().getTables(null, null, "log%", null)).stream()
                    .map(r -> r.split("\\|")[2]).toList());
        }
    }

    @Test
    void aGroupThatFailsToScanLeavesTheOthers() throws Exception {
        writeFiles();
        // This file has an .xlsx name but no workbook content, so scanning it fails. The
        // connection must still open, report a "Scan error" warning, keep a table count of five
        // and answer queries on cities.
        Files.writeString(dir.resolve("broken.xlsx"), "this is no workbook");
        try (Connection connection = connect("csv.delimiter=;")) {
            assertNotNull(connection.getWarnings());
            assertTrue(connection.getWarnings().getMessage().startsWith("Scan error"), connection.getWarnings().getMessage());
            assertEquals(5, tables(connection).size());
            assertEquals(List.of("2"), query(connection, "SELECT COUNT(*) FROM cities"));
        }
    }

    @Test
    void propertyInfoListsDataFormatAndPrefixedDelegateProperties() throws Exception {
        // Any URL with the multi prefix selects the driver, and x is only a placeholder path.
        List<String> names = Arrays.stream(DriverManager.getDriver("jdbc:dbeaver:file:multi:x")
                .getPropertyInfo("jdbc:dbeaver:file:multi:x", new Properties())).map(p -> p.name).toList();
        assertEquals("dataFormat", names.get(0));
        // Delegate properties are listed under their format prefix, next to common keys such as
        // partitioningStrategy and scanSubfolders.
        assertTrue(names.containsAll(List.of("csv.wildcard", "csv.header", "csv.delimiter", "csv.sampleRows", "parquet.wildcard",
                "excel.header", "excel.schemaNameMode", "json.sampleRows", "xml.wildcard", "partitioningStrategy",
                "scanSubfolders")), names.toString());
        // The Excel delegate is listed under excel., and no name may start with xlsx.
        assertTrue(names.stream().noneMatch(name -> name.startsWith("xlsx.")));
    }
}
