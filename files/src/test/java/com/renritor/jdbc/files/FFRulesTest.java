/*
 * Unit tests pin down the rules the file drivers apply below SQL. They cover how one text value's
 * type is guessed and two guessed types are widened, and how text converts to typed values. They
 * also cover how column and table names come from headers and paths, how extension globs and regex
 * partitioning choose and group files, and how offset and limit apply to each table. Most tests
 * call static helpers on literal inputs and compare exact results. The offset/limit test instead
 * wraps an in-memory ListReader of two four-row tables in OffsetLimitFileReader. It takes
 * connection properties from TestProperties and table properties from a supplier that overrides
 * them.
 */
package com.renritor.jdbc.files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.jdbc.files.api.FFDataSourceFormat;
import com.renritor.jdbc.files.api.FFPartitioningStrategy;
import com.renritor.jdbc.files.api.FFProperties;
import com.renritor.jdbc.files.api.FFPropertyInfo;
import com.renritor.jdbc.files.database.FFSQLType;
import com.renritor.jdbc.files.utils.FFDataTypeUtils;
import com.renritor.jdbc.files.utils.FFIOUtils;
import com.renritor.jdbc.files.utils.FFMetadataUtils;

import java.math.BigDecimal;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FFRulesTest {

    /**
     * The assertions follow the pipeline in order: guess a type from one value, widen two guessed
     * types to one column type, then convert text to that type.
     */
    @Test
    void typeInferenceWideningAndConversion() {
        // A blank string counts as no value, while the leap-day date and the exponent form must
        // both be recognised; '12 apples' starts with digits yet is expected to fall back to
        // VARCHAR.
        assertEquals(FFSQLType.NULL, FFDataTypeUtils.determineDataType(" "));
        assertEquals(FFSQLType.BOOLEAN, FFDataTypeUtils.determineDataType("TRUE"));
        assertEquals(FFSQLType.NUMERIC, FFDataTypeUtils.determineDataType("-1.5e3"));
        assertEquals(FFSQLType.DATE, FFDataTypeUtils.determineDataType("2024-02-29"));
        assertEquals(FFSQLType.TIMESTAMP, FFDataTypeUtils.determineDataType("2024-02-29T10:11:12.5"));
        assertEquals(FFSQLType.VARCHAR, FFDataTypeUtils.determineDataType("12 apples"));

        // Widening picks a type that holds both sides: DOUBLE with INTEGER goes to NUMERIC rather
        // than DOUBLE, and BOOLEAN with NUMERIC can only meet at VARCHAR.
        assertEquals(FFSQLType.TIMESTAMP, FFDataTypeUtils.determineCommonDataType(FFSQLType.DATE, FFSQLType.TIMESTAMP));
        assertEquals(FFSQLType.BIGINT, FFDataTypeUtils.determineCommonDataType(FFSQLType.INTEGER, FFSQLType.BIGINT));
        assertEquals(FFSQLType.NUMERIC, FFDataTypeUtils.determineCommonDataType(FFSQLType.DOUBLE, FFSQLType.INTEGER));
        assertEquals(FFSQLType.VARCHAR, FFDataTypeUtils.determineCommonDataType(FFSQLType.BOOLEAN, FFSQLType.NUMERIC));

        // Conversion trims before parsing; an empty string becomes null for DATE but stays empty
        // for VARCHAR, and a timestamp with a space separator and no seconds is still accepted.
        assertEquals(new BigDecimal("7"), FFDataTypeUtils.convertValue(" 7 ", FFSQLType.NUMERIC));
        assertNull(FFDataTypeUtils.convertValue("", FFSQLType.DATE));
        assertEquals("", FFDataTypeUtils.convertValue("", FFSQLType.VARCHAR));
        assertEquals(LocalDateTime.of(2024, 1, 2, 3, 4), FFDataTypeUtils.convertValue("2024-01-02 03:04", FFSQLType.TIMESTAMP));
        // A BigDecimal converted to VARCHAR is expected as its plain decimal text, 0.1.
        assertEquals("0.1", FFDataTypeUtils.convertValue(BigDecimal.valueOf(0.1), FFSQLType.VARCHAR));
        // Values that do not fit the target type throw IllegalArgumentException instead of being
        // coerced: yes is not taken as a boolean and 1.5 is not truncated to an integer.
        assertThrows(IllegalArgumentException.class, () -> FFDataTypeUtils.convertValue("yes", FFSQLType.BOOLEAN));
        assertThrows(IllegalArgumentException.class, () -> FFDataTypeUtils.convertValue("1.5", FFSQLType.INTEGER));
    }

    @Test
    void nameNormalisation() {
        // Names are trimmed; a blank or null name becomes column plus its 1-based position
        // (column2, column6); a name repeating an earlier one ignoring case keeps its own spelling
        // and gains _2, _3 by occurrence.
        assertArrayEquals(new String[]{"id", "column2", "Name", "name_2", "NAME_3", "column6"},
                FFMetadataUtils.normalizeColumnNames(new String[]{" id ", "", "Name", "name", "NAME", null}));
        assertArrayEquals(new String[]{"column1", "column2"}, FFMetadataUtils.generateColumnNames(2));
        // Only the last extension is cut, whatever its case, so a.b.CSV yields a.b.
        assertEquals("a.b", FFIOUtils.truncateFileExtension(Path.of("x", "a.b.CSV")));
        // When the file is the base path itself, the result is its file name instead of an empty
        // relative path.
        assertEquals(Path.of("f.xml"), FFIOUtils.relativePathOrFileName(Path.of("/d/f.xml"), Path.of("/d/f.xml")));
    }

    @Test
    void defaultWildcardMatchesInSubfoldersAndEitherCase() {
        // The glob built from the Excel extensions must match at the root and at any depth, with
        // either case of extension, but not a file whose whole name is an extension without a dot.
        String glob = FFIOUtils.wildcardForExtensions(FFDataSourceFormat.EXCEL.fileExtensions());
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + glob);
        assertTrue(matcher.matches(Path.of("a.xlsx")));
        assertTrue(matcher.matches(Path.of("sub", "deeper", "b.XLS")));
        assertFalse(matcher.matches(Path.of("sub", "c.csv")));
        assertFalse(matcher.matches(Path.of("sub", "xlsx")));
    }

    @Test
    void partitionGrouping() {
        // The input is unsorted, spans two folders and includes a file that fits no CSV pattern.
        List<Path> files = List.of(Path.of("d", "sales_2.csv"), Path.of("d", "sales_1.csv"), Path.of("d", "other.csv"),
                Path.of("e", "sales_3.csv"), Path.of("d", "sales.meta.json"));
        // Under REGEX the first capture group names the partition; a file the pattern does not
        // match becomes its own group, named by its file name without extension.
        List<FFFileGroup> groups = new ArrayList<>(new FFPartitioningResolver<>(FFPartitioningStrategy.REGEX, "(sales)_\\d+\\.csv")
                .resolvePartitions(files));
        // Groups split by folder as well as by name, files inside a group come sorted, and
        // sales.meta.json is in no group.
        assertEquals(List.of(new FFFileGroup("other", List.of(Path.of("d", "other.csv"))),
                new FFFileGroup("sales", List.of(Path.of("d", "sales_1.csv"), Path.of("d", "sales_2.csv"))),
                new FFFileGroup("sales", List.of(Path.of("e", "sales_3.csv")))), groups);
        // With NONE each file is its own table; 4 results from 5 paths shows sales.meta.json is
        // dropped here as well.
        assertEquals(4, new FFPartitioningResolver<>(FFPartitioningStrategy.NONE, "").resolvePartitions(files).size());
    }

    @Test
    void offsetAndLimitPerTableWithTablePropertiesWinning() throws Exception {
        // Connection offset 1 and limit 2 apply to each table separately: a is skipped and b, c
        // are read in both t1 and t2.
        FFProperties connection = new TestProperties(Map.of("offset", "1", "limit", "2"));
        List<String> rows = readAll(OffsetLimitFileReader.wrap(new ListReader(), connection, () -> Map.of()));
        assertEquals(List.of("t1:b", "t1:c", "t2:b", "t2:c"), rows);
        // Table properties win over the connection's: offset 3 with limit 1 leaves only d in each
        // table.
        rows = readAll(OffsetLimitFileReader.wrap(new ListReader(), connection, () -> Map.of("limit", "1", "offset", "3")));
        assertEquals(List.of("t1:d", "t2:d"), rows);
        // A non-numeric limit fails inside wrap itself, before any row is read.
        assertThrows(java.io.IOException.class,
                () -> OffsetLimitFileReader.wrap(new ListReader(), connection, () -> Map.of("limit", "many")));
    }

    /**
     * Walks tables until openNextTable returns false and rows until readRow returns null, tagging
     * each row as table:first-cell.
     */
    private static List<String> readAll(FFFileReader<String> reader) throws Exception {
        List<String> rows = new ArrayList<>();
        while (reader.openNextTable()) {
            for (String[] row = reader.readRow(); row != null; row = reader.readRow()) {
                rows.add(reader.getCurrentTable() + ":" + row[0]);
            }
        }
        return rows;
    }

    /** Two tables, t1 and t2, each of the rows a, b, c, d. */
    private static final class ListReader implements FFFileReader<String> {
        /**
         * Number of the open table, 0 before the first openNextTable call; only 1 and 2 exist.
         */
        private int table;
        /**
         * Index of the next row of the current table, reset whenever a table is opened.
         */
        private int row;

        public boolean openNextTable() {
            row = 0;
            // Pre-increment makes the first call open t1, the second t2 and the third return
            // false.
            return ++table <= 2;
        }

        public String getCurrentTable() {
            return "t" + table;
        }

        public String[] readRow() {
            // Yields a to d as one-cell rows, then null; row advances only when a row is returned.
            return row < 4 ? new String[]{String.valueOf((char) ('a' + row++))} : null;
        }

        public void close() {
        }
    }

    /**
     * Minimal concrete FFProperties over a plain map, adding no properties and using a match-all
     * wildcard.
     */
    private static final class TestProperties extends FFProperties {
        TestProperties(Map<String, String> properties) {
            super(properties);
        }

        public List<FFPropertyInfo<?>> implementationProperties() {
            return List.of();
        }

        public String wildcard() {
            return "**";
        }
    }
}
