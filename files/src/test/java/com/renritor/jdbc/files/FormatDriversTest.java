/*
 * End-to-end tests open CSV, JSON and Parquet sources through DriverManager with
 * jdbc:dbeaver:file:<format>: URLs. They check driver names, the columns and types
 * DatabaseMetaData reports, and query results. Each test first writes its input files into a fresh
 * JUnit temporary directory, so the only tables are the ones it created. The helpers connect, rows
 * and columns turn key=value settings into connection properties and render results as pipe-joined
 * rows or name:TYPE pairs for whole-list comparison. writeParquet builds Parquet input in code.
 */
package com.renritor.jdbc.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blue.strategic.parquet.ParquetWriter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName;
import org.apache.parquet.schema.Types;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormatDriversTest {

    @TempDir
    Path dir;

    /**
     * Each setting is split at its first '=', so a value may itself contain '='; a setting with no
     * '=' fails with an array index error.
     */
    static Connection connect(String url, String... properties) throws SQLException {
        Properties info = new Properties();
        for (String property : properties) {
            String[] pair = property.split("=", 2);
            info.setProperty(pair[0], pair[1]);
        }
        return DriverManager.getConnection(url, info);
    }

    /**
     * Joins each row's cells with '|' in column order; a SQL NULL is appended as the text null.
     */
    static List<String> rows(ResultSet resultSet) throws SQLException {
        List<String> rows = new ArrayList<>();
        int count = resultSet.getMetaData().getColumnCount();
        while (resultSet.next()) {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= count; i++) {
                row.append(i > 1 ? "|" : "").append(resultSet.getString(i));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /**
     * Lists COLUMN_NAME:TYPE_NAME for each column of the table, in the order the metadata returns
     * them.
     */
    static List<String> columns(Connection connection, String table) throws SQLException {
        List<String> columns = new ArrayList<>();
        ResultSet resultSet = connection.getMetaData().getColumns(null, null, table, null);
        while (resultSet.next()) {
            columns.add(resultSet.getString("COLUMN_NAME") + ":" + resultSet.getString("TYPE_NAME"));
        }
        return columns;
    }

    /** Writes a Parquet file of (id INT32, name STRING, score DOUBLE, day DATE) rows with parquet-floor. */
    static void writeParquet(Path file, Object[]... rows) throws Exception {
        MessageType schema = new MessageType("row",
                Types.required(PrimitiveTypeName.INT32).named("id"),
                Types.optional(PrimitiveTypeName.BINARY).as(LogicalTypeAnnotation.stringType()).named("name"),
                Types.optional(PrimitiveTypeName.DOUBLE).named("score"),
                Types.optional(PrimitiveTypeName.INT32).as(LogicalTypeAnnotation.dateType()).named("day"));
        String[] names = {"id", "name", "score", "day"};
        // Null cells are skipped rather than written, leaving the optional fields unset; id is
        // required, so every row must supply it.
        try (ParquetWriter<Object[]> writer = ParquetWriter.writeFile(schema, new File(file.toString()), (row, values) -> {
            for (int i = 0; i < names.length; i++) {
                if (row[i] != null) {
                    values.write(names[i], row[i]);
                }
            }
        })) {
            for (Object[] row : rows) {
                writer.write(row);
            }
        }
    }

    @Test
    void csvFilesAreTables() throws Exception {
        // The quoted 'Smith; Cid' contains the delimiter, Bob has an empty age and Cid an empty
        // since.
        Files.writeString(dir.resolve("people.csv"), "name;age;since\nAnn;34;2020-01-01\nBob;;2021-02-03\n\"Smith; Cid\";41;\n");
        Files.writeString(dir.resolve("raw.csv"), "1,x\n2,y\n");
        // With the URL on the folder, each .csv file in it becomes a table named after the file.
        try (Connection connection = connect("jdbc:dbeaver:file:csv:" + dir, "delimiter=;")) {
            assertEquals("CSV JDBC Driver", connection.getMetaData().getDriverName());
            // Empty cells do not change the guessed type: age stays NUMERIC and since stays DATE.
            assertEquals(List.of("name:VARCHAR", "age:NUMERIC", "since:DATE"), columns(connection, "people"));
            // Numeric sorting puts 41 before 34, and Bob's empty age reads as null and goes last.
            assertEquals(List.of("Smith; Cid|41", "Ann|34", "Bob|null"), rows(connection.createStatement().executeQuery(
                    "SELECT name, age FROM people ORDER BY age DESC NULLS LAST")));
        }
        // A URL naming one file exposes just that file; header=false makes the first line data and
        // names the columns column1 and column2.
        try (Connection connection = connect("jdbc:dbeaver:file:csv:" + dir.resolve("raw.csv"), "header=false")) {
            assertEquals(List.of("column1:NUMERIC", "column2:VARCHAR"), columns(connection, "raw"));
            // The sum of 1 and 2 is 3, proving the first line was read as a row.
            assertEquals(List.of("3"), rows(connection.createStatement().executeQuery("SELECT SUM(column1) FROM raw")));
        }
    }

    @Test
    void csvPartitionsDropEachPartsHeader() throws Exception {
        // Both parts begin with the header n, and the regex capture group merges them into one
        // table named log.
        Files.writeString(dir.resolve("log_1.csv"), "n\n1\n2\n");
        Files.writeString(dir.resolve("log_2.csv"), "n\n3\n");
        try (Connection connection = connect("jdbc:dbeaver:file:csv:" + dir, "partitioningStrategy=regex",
                "partitioningRegex=(log)_.*")) {
            // A count of 3 rather than 4 shows the second part's header line is not read as data;
            // the sum is 1+2+3.
            assertEquals(List.of("3|6"), rows(connection.createStatement().executeQuery("SELECT COUNT(*), SUM(n) FROM log")));
        }
    }

    @Test
    void jsonArraysOfObjectsAreTables() throws Exception {
        // Objects differ in keys: added appears only in the second object and extra only in the
        // third.
        Files.writeString(dir.resolve("items.json"), """
                [{"id": 1, "name": "pen", "tags": ["a", "b"], "ok": true},
                 {"id": 2.5, "name": null, "added": "2024-03-04"},
                 {"id": 3, "name": "cup", "ok": false, "extra": 1}]
                """);
        Files.writeString(dir.resolve("bad.json"), "{\"not\": \"an array\"}");
        // sampleRows=2 limits column and type discovery to the first two objects, so extra never
        // becomes a column.
        try (Connection connection = connect("jdbc:dbeaver:file:json:" + dir, "sampleRows=2")) {
            // Columns follow first appearance; id is NUMERIC because 1 and 2.5 meet, and the tags
            // array is exposed as VARCHAR.
            assertEquals(List.of("id:NUMERIC", "name:VARCHAR", "tags:VARCHAR", "ok:BOOLEAN", "added:DATE"), columns(connection, "items"));
            // The array reads back as compact JSON text, and a key missing from an object reads as
            // null.
            assertEquals(List.of("1|pen|[\"a\",\"b\"]|true|null", "2.5|null|null|null|2024-03-04", "3|cup|null|false|null"),
                    rows(connection.createStatement().executeQuery("SELECT * FROM items ORDER BY id")));
            // A file whose top level is an object still lists as a table with no columns, while
            // querying it raises an SQLException with a descriptive message.
            assertEquals(List.of(), columns(connection, "bad"));
            SQLException error = assertThrows(SQLException.class, () -> connection.createStatement().executeQuery("SELECT * FROM bad"));
            assertTrue(error.getMessage().contains("does not hold an array of objects"), error.getMessage());
        }
    }

    @Test
    void parquetSchemaGivesTheColumns() throws Exception {
        // day is a Parquet DATE counted in days since the Unix epoch, so 19000 must read back as
        // 2022-01-08.
        writeParquet(dir.resolve("scores.parquet"), new Object[]{1, "Ann", 1.5, 19000}, new Object[]{2, null, 4.0, null});
        try (Connection connection = connect("jdbc:dbeaver:file:parquet:" + dir)) {
            assertEquals("Parquet JDBC", connection.getMetaData().getDatabaseProductName());
            // Types come from the Parquet schema rather than sampling: INT32 gives INTEGER and the
            // string-annotated BINARY gives VARCHAR.
            assertEquals(List.of("id:INTEGER", "name:VARCHAR", "score:DOUBLE", "day:DATE"), columns(connection, "scores"));
            assertEquals(List.of("1|Ann|1.5|2022-01-08", "2|null|4.0|null"),
                    rows(connection.createStatement().executeQuery("SELECT * FROM scores ORDER BY id")));
        }
    }
}
