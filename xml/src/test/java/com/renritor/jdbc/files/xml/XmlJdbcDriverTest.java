/*
 * Tests the XML driver the same way as the XLSX tests: XML text is written into a temporary
 * folder, connections are opened with a "jdbc:dbeaver:file:xml:" URL and key=value properties, and
 * rows are compared as "a|b|c" strings. Each file becomes a table whose rows are the root's child
 * elements. Attributes and child-element text both become columns, in the order they are first
 * met. The cases cover type inference, file encoding, regex partitioning, sampling, offset and
 * limit, external metadata and advertised properties.
 */
package com.renritor.jdbc.files.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlJdbcDriverTest {

    @TempDir
    Path dir;

    /**
     * Shipped mixes a plain date with a date-time and is missing from order 3, and is typed
     * TIMESTAMP. Note appears only in order 3. Totals 10.50, 7 and 2.25 are typed NUMERIC.
     */
    private static final String ORDERS = """
            <?xml version="1.0" encoding="UTF-8"?>
            <orders>
              <order id="1" paid="true"><customer>Ann</customer><total>10.50</total><shipped>2024-01-02</shipped></order>
              <order id="2" paid="false"><customer>Bob</customer><total>7</total><shipped>2024-01-03 10:15</shipped></order>
              <order id="3" paid="true"><customer>Ann</customer><total>2.25</total><note>late</note></order>
            </orders>""";

    private static Connection connect(Path path, String... properties) throws SQLException {
        Properties info = new Properties();
        Arrays.stream(properties).map(p -> p.split("=", 2)).forEach(p -> info.setProperty(p[0], p[1]));
        return DriverManager.getConnection("jdbc:dbeaver:file:xml:" + path, info);
    }

    private static List<String> rows(ResultSet resultSet) throws SQLException {
        List<String> rows = new ArrayList<>();
        while (resultSet.next()) {
            List<String> row = new ArrayList<>();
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

    /**
     * Each metadata row is split on "|". Zero-based parts 3 and 5 are the COLUMN_NAME and
     * TYPE_NAME columns, giving entries like "id:NUMERIC". Null fields join as "null", so
     * positions do not shift.
     */
    private static List<String> columns(Connection connection, String table) throws SQLException {
        return rows(connection.getMetaData().getColumns(null, null, table, null)).stream()
                .map(r -> r.split("\\|")[3] + ":" + r.split("\\|")[5]).toList();
    }

    @Test
    void eachFileIsATableOfItsRows() throws Exception {
        Files.writeString(dir.resolve("orders.xml"), ORDERS);
        try (Connection connection = connect(dir)) {
            assertEquals(XmlJdbcDriver.DRIVER_NAME, connection.getMetaData().getDriverName());
            // substring(5) drops the five-character catalog field and its bar, keeping schema,
            // name and type through "|TABLE".
            assertEquals(List.of("PUBLIC|orders|TABLE"), rows(connection.getMetaData().getTables(null, null, null, null))
                    .stream().map(r -> r.substring(5, r.indexOf("|TABLE") + 6)).toList());
            assertEquals(List.of("id:NUMERIC", "paid:BOOLEAN", "customer:VARCHAR", "total:NUMERIC", "shipped:TIMESTAMP",
                    "note:VARCHAR"), columns(connection, "orders"));
            // Ann has two orders, 10.50 + 2.25 = 12.75. Bob has one, totaling 7.
            assertEquals(List.of("Ann|2|12.75", "Bob|1|7"),
                    query(connection, "SELECT customer, COUNT(*), SUM(total) FROM orders GROUP BY customer ORDER BY customer"));
            // Only order 1 is paid and has a shipped value. Its date-only value is widened to a
            // midnight timestamp.
            assertEquals(List.of("1|2024-01-02 00:00:00.0"), query(connection, "SELECT id, shipped FROM orders WHERE paid AND shipped IS NOT NULL"));
            var statement = connection.prepareStatement("SELECT note FROM orders WHERE id = ?");
            statement.setInt(1, 3);
            assertEquals(List.of("late"), rows(statement.executeQuery()));
        }
        // The declared encoding decodes the file, and reading it leaves no file open.
        Path latin = Files.writeString(dir.resolve("latin.xml"),
                "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><c><r name=\"Zürich\"/></c>", StandardCharsets.ISO_8859_1);
        // A single-file connection. The table takes the file's base name, and the encoding
        // declared in the prolog decodes the ISO-8859-1 bytes.
        try (Connection connection = connect(latin)) {
            assertEquals(List.of("Zürich"), query(connection, "SELECT name FROM latin"));
        }
        // Each entry under /proc/self/fd is a symbolic link to a file this process holds open, so
        // the check depends on a Linux-style /proc.
        List<Path> openFiles = new ArrayList<>();
        try (var descriptors = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    openFiles.add(Files.readSymbolicLink(descriptor));
                } catch (IOException closedMeanwhile) {
                    // the listing's own descriptor
                }
            }
        }
        assertFalse(openFiles.contains(latin), openFiles.toString());
    }

    @Test
    void partitionsSampleRowsAndOffsetLimit() throws Exception {
        Files.writeString(dir.resolve("sales_1.xml"), "<s><r n=\"1\"/><r n=\"2\"/></s>");
        Files.writeString(dir.resolve("sales_2.xml"), "<s><r n=\"3\"/><r n=\"4\" extra=\"x\"/></s>");
        Files.writeString(dir.resolve("other.xml"), "<o><r n=\"9\"/></o>");
        // The capturing group names the merged table, so sales_1.xml and sales_2.xml become one
        // sales table. other.xml does not match and stays a table of its own.
        try (Connection connection = connect(dir, "partitioningStrategy=REGEX", "partitioningRegex=(sales)_\\d+\\.xml")) {
            assertEquals(List.of("other", "sales"), rows(connection.getMetaData().getTables(null, null, null, null))
                    .stream().map(r -> r.split("\\|")[2]).toList());
            // extra appears only in the second part, beyond the rows sampled from the first
            assertEquals(List.of("1", "2", "3", "4"), query(connection, "SELECT * FROM sales ORDER BY n"));
        }
        // Column a holds 1, 2 and then x. Column b appears only on the third row.
        Files.writeString(dir.resolve("wide.xml"), "<w><r a=\"1\"/><r a=\"2\"/><r a=\"x\" b=\"y\"/></w>");
        try (Connection narrow = connect(dir.resolve("wide.xml"), "sampleRows=2"); Connection wide = connect(dir.resolve("wide.xml"))) {
            // Two sampled rows see only a = 1 and 2, so a is NUMERIC and b is never found.
            assertEquals(List.of("a:NUMERIC"), columns(narrow, "wide"));
            assertEquals(List.of("a:VARCHAR", "b:VARCHAR"), columns(wide, "wide"));
        }
        // XML has no header row, so offset 1 skips n=3 and limit 1 keeps only n=4.
        try (Connection connection = connect(dir.resolve("sales_2.xml"), "offset=1", "limit=1")) {
            assertEquals(List.of("4"), query(connection, "SELECT n FROM sales_2"));
        }
    }

    @Test
    void externalMetadataByOrder() throws Exception {
        Files.writeString(dir.resolve("orders.xml"), ORDERS);
        // No sheet property exists here, so the single entry maps to the only table, and limit 2
        // counts data rows directly. The listed columns replace the inferred ones: only id and
        // paid remain, with their declared types.
        Files.writeString(dir.resolve("orders.meta.json"), """
                [{"name": "sales", "properties": {"limit": "2"},
                  "columns": [{"name": "id", "type": "INTEGER"}, {"name": "paid", "type": "VARCHAR"}]}]""");
        try (Connection connection = connect(dir)) {
            assertEquals(List.of("id:INTEGER", "paid:VARCHAR"), columns(connection, "sales"));
            // Because paid is declared VARCHAR, the attribute text "true" and "false" comes back
            // as typed.
            assertEquals(List.of("1|true", "2|false"), query(connection, "SELECT * FROM sales"));
        }
        // Two definitions for one file do not map, and the error appears only when the table is
        // queried.
        Files.writeString(dir.resolve("orders.meta.json"), "[{\"name\": \"a\"}, {\"name\": \"b\"}]");
        try (Connection connection = connect(dir)) {
            SQLException error = assertThrows(SQLException.class, () -> query(connection, "SELECT * FROM orders"));
            assertTrue(error.getMessage().contains("Found 2 table definitions for 1 tables"), error.getMessage());
        }
    }

    @Test
    void nestingDeeperThanARowIsAnError() throws Exception {
        // The element d sits below c inside the row element r, one nesting level more than a row
        // can hold.
        Files.writeString(dir.resolve("deep.xml"), "<t><r><c><d>1</d></c></r></t>");
        try (Connection connection = connect(dir)) {
            // Metadata lists no columns instead of failing, while the query below reports the
            // format error.
            assertEquals(List.of(), columns(connection, "deep"));
            SQLException error = assertThrows(SQLException.class, () -> query(connection, "SELECT * FROM deep"));
            assertTrue(error.getMessage().contains("Invalid XML format"), error.getMessage());
        }
    }

    @Test
    void propertyInfoAndUnknownPath() throws Exception {
        // A null Properties argument is accepted. The names come back in this fixed order, with no
        // header property for XML.
        DriverPropertyInfo[] info = DriverManager.getDriver("jdbc:dbeaver:file:xml:x").getPropertyInfo("jdbc:dbeaver:file:xml:x", null);
        assertEquals(List.of("wildcard", "sampleRows", "partitioningStrategy", "partitioningRegex", "scanSubfolders",
                "subfolderNameSeparator", "offset", "limit"), Arrays.stream(info).map(p -> p.name).toList());
        // The default wildcard matches both lower- and upper-case .xml extensions.
        assertEquals("**.{xml,XML}", info[0].value);
        // A missing path fails with SQLState 08001.
        assertEquals("08001", assertThrows(SQLException.class, () -> connect(dir.resolve("nowhere"))).getSQLState());
    }
}
