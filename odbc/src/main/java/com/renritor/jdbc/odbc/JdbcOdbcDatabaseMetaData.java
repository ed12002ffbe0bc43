/*
 * Answers JDBC database metadata questions for one ODBC connection by asking the ODBC driver
 * through the native bridge. Scalar answers come from SQLGetInfoW, read as a wide string, an
 * unsigned 2-byte value or a 4-byte value. Each is then compared with an ODBC constant, tested
 * against a bitmask, or decoded into a comma list of names. Catalog questions create a statement
 * on the connection and run an ODBC catalog function on its handle. The rows that function leaves
 * pending become the result set, and some calls reshape the columns through
 * JdbcOdbcResultSetMetaData. Nothing is cached, so every call goes back to the driver, and the
 * only state is the inherited connection and a local bridge driver object.
 */
package com.renritor.jdbc.odbc;

import com.renritor.jdbc.base.CachedJdbcResultSet;
import com.renritor.jdbc.base.CachedJdbcResultSetMetaData;
import com.renritor.jdbc.base.ColumnInfo;
import com.renritor.jdbc.model.AbstractJdbcDatabaseMetaData;
import com.renritor.jdbc.odbc.bridge.OdbcLibrary;
import com.renritor.jdbc.odbc.bridge.util.JnaUtil;
import com.renritor.jdbc.odbc.bridge.util.OdbcUtil;
import com.sun.jna.Memory;
import com.sun.jna.ptr.ShortByReference;

import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.Map;
import java.util.StringJoiner;

import org.jkiss.utils.Pair;

/**
 * Each instance serves one connection and keeps no answers between calls, so each method costs one
 * or two native calls, or one fresh statement, every time it runs.
 */
public class JdbcOdbcDatabaseMetaData extends AbstractJdbcDatabaseMetaData<JdbcOdbcConnection> {
    /**
     * Used only for the bridge's own major, minor and micro version numbers in the version methods
     * below; no connection is made through it here.
     */
    private final JdbcOdbcBridgeDriver driver = new JdbcOdbcBridgeDriver();

    /**
     * The super constructor receives the connection, which becomes the inherited connection field;
     * every SQLGetInfoW call and every createStatement below go through that field.
     */
    public JdbcOdbcDatabaseMetaData(JdbcOdbcConnection connection, String url) {
        super(connection, url);
    }

    /**
     * ODBC reports this item as a "Y" or "N" string, and getInfoBoolean turns only "Y" into true.
     */
    @Override
    public boolean allProceduresAreCallable() throws SQLException {
        return getInfoBoolean(OdbcLibrary.SQL_ACCESSIBLE_PROCEDURES);
    }

    @Override
    public boolean allTablesAreSelectable() throws SQLException {
        return getInfoBoolean(OdbcLibrary.SQL_ACCESSIBLE_TABLES);
    }

    /**
     * Returned as the driver gives it; an item of length zero comes back as "" without the second
     * native call.
     */
    @Override
    public String getUserName() throws SQLException {
        return getInfoString(OdbcLibrary.SQL_USER_NAME);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return getInfoBoolean(OdbcLibrary.SQL_DATA_SOURCE_READ_ONLY);
    }

    /**
     * The four nullsAreSorted methods read the same SQL_NULL_COLLATION item and each compares it
     * with one constant, so for any one driver answer at most one of them is true, and a value
     * matching none gives false in all four.
     */
    @Override
    public boolean nullsAreSortedHigh() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_NULL_COLLATION) == OdbcLibrary.SQL_NC_HIGH;
    }

    @Override
    public boolean nullsAreSortedLow() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_NULL_COLLATION) == OdbcLibrary.SQL_NC_LOW;
    }

    @Override
    public boolean nullsAreSortedAtStart() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_NULL_COLLATION) == OdbcLibrary.SQL_NC_START;
    }

    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_NULL_COLLATION) == OdbcLibrary.SQL_NC_END;
    }

    /**
     * Product name and version come straight from the driver; getDatabaseVersionSegments parses
     * this version string for the major and minor number methods.
     */
    @Override
    public String getDatabaseProductName() throws SQLException {
        return getInfoString(OdbcLibrary.SQL_DBMS_NAME);
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {
        return getInfoString(OdbcLibrary.SQL_DBMS_VER);
    }

    /**
     * Puts a fixed bridge label in front of the ODBC driver's own name in parentheses; a driver
     * name "drv.so" gives the label followed by " (drv.so)".
     */
    @Override
    public String getDriverName() throws SQLException {
        return String.format("%s (%s)", "DBeaver JDBC-ODBC Bridge", getInfoString(OdbcLibrary.SQL_DRIVER_NAME));
    }

    /**
     * Joins the bridge's three version numbers with the ODBC driver's version string, so bridge
     * version 1.2.3 over a driver reporting "03.80.0000" gives "1.2.3 (03.80.0000)".
     */
    @Override
    public String getDriverVersion() throws SQLException {
        return String.format("%d.%d.%d (%s)", driver.getMajorVersion(), driver.getMinorVersion(), driver.getMicroVersion(), getInfoString(OdbcLibrary.SQL_DRIVER_VER));
    }

    /**
     * Unlike the getters around them, these two make no native call and read only the local driver
     * object.
     */
    @Override
    public int getDriverMajorVersion() {
        return driver.getMajorVersion();
    }

    @Override
    public int getDriverMinorVersion() {
        return driver.getMinorVersion();
    }

    /**
     * SQL_FILE_USAGE says whether a file-based driver treats each file as a catalog or as a table;
     * these two methods each match one of those values, so a driver that reports neither gives
     * false for both.
     */
    @Override
    public boolean usesLocalFiles() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_FILE_USAGE) == OdbcLibrary.SQL_FILE_CATALOG;
    }

    @Override
    public boolean usesLocalFilePerTable() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_FILE_USAGE) == OdbcLibrary.SQL_FILE_TABLE;
    }

    /**
     * The identifier case item holds one value, so at most one of these four methods returns true;
     * mixed-case support means only SQL_IC_SENSITIVE, while SQL_IC_MIXED means names are stored in
     * mixed case but compared without regard to case.
     */
    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_IDENTIFIER_CASE) == OdbcLibrary.SQL_IC_SENSITIVE;
    }

    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_IDENTIFIER_CASE) == OdbcLibrary.SQL_IC_UPPER;
    }

    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_IDENTIFIER_CASE) == OdbcLibrary.SQL_IC_LOWER;
    }

    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_IDENTIFIER_CASE) == OdbcLibrary.SQL_IC_MIXED;
    }

    /**
     * The same four checks as above, applied to the quoted identifier item instead of the plain
     * one.
     */
    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_QUOTED_IDENTIFIER_CASE) == OdbcLibrary.SQL_IC_SENSITIVE;
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_QUOTED_IDENTIFIER_CASE) == OdbcLibrary.SQL_IC_UPPER;
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_QUOTED_IDENTIFIER_CASE) == OdbcLibrary.SQL_IC_LOWER;
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_QUOTED_IDENTIFIER_CASE) == OdbcLibrary.SQL_IC_MIXED;
    }

    /**
     * Returned unchanged; no quoting character is supplied here when the driver's answer is empty.
     */
    @Override
    public String getIdentifierQuoteString() throws SQLException {
        return getInfoString(OdbcLibrary.SQL_IDENTIFIER_QUOTE_CHAR);
    }

    /**
     * ODBC returns its extra keywords as one comma-separated string, the same form JDBC asks for,
     * so it passes through without splitting.
     */
    @Override
    public String getSQLKeywords() throws SQLException {
        return getInfoString(OdbcLibrary.SQL_KEYWORDS);
    }

    /**
     * Decodes the driver's bitmask of numeric functions into the comma list JDBC expects, testing
     * one bit per name from the lowest up, so names come out in bit order. For example, info 0x5
     * sets the 1 and 4 bits and gives "ABS,ASIN"; info 0 gives an empty string. Bits above
     * 0x800000 are not tested.
     */
    @Override
    public String getNumericFunctions() throws SQLException {
        int info = getInfoInt(OdbcLibrary.SQL_NUMERIC_FUNCTIONS);
        StringJoiner out = new StringJoiner(",");
        if ((info & 1) != 0) out.add("ABS");
        if ((info & 2) != 0) out.add("ACOS");
        if ((info & 4) != 0) out.add("ASIN");
        if ((info & 8) != 0) out.add("ATAN");
        if ((info & 0x10) != 0) out.add("ATAN2");
        if ((info & 0x20) != 0) out.add("CEILING");
        if ((info & 0x40) != 0) out.add("COS");
        if ((info & 0x80) != 0) out.add("COT");
        if ((info & 0x100) != 0) out.add("EXP");
        if ((info & 0x200) != 0) out.add("FLOOR");
        if ((info & 0x400) != 0) out.add("LOG");
        if ((info & 0x800) != 0) out.add("MOD");
        if ((info & 0x1000) != 0) out.add("SIGN");
        if ((info & 0x2000) != 0) out.add("SIN");
        if ((info & 0x4000) != 0) out.add("SQRT");
        if ((info & 0x8000) != 0) out.add("TAN");
        if ((info & 0x10000) != 0) out.add("PI");
        if ((info & 0x20000) != 0) out.add("RAND");
        if ((info & 0x40000) != 0) out.add("DEGREES");
        if ((info & 0x80000) != 0) out.add("LOG10");
        if ((info & 0x100000) != 0) out.add("POWER");
        if ((info & 0x200000) != 0) out.add("RADIANS");
        if ((info & 0x400000) != 0) out.add("ROUND");
        if ((info & 0x800000) != 0) out.add("TRUNCATE");
        return out.toString();
    }

    /**
     * Same decoding for string functions; a mask of 0x201 sets the 1 and 0x200 bits and gives
     * "CONCAT,RIGHT".
     */
    @Override
    public String getStringFunctions() throws SQLException {
        int info = getInfoInt(OdbcLibrary.SQL_STRING_FUNCTIONS);
        StringJoiner out = new StringJoiner(",");
        if ((info & 1) != 0) out.add("CONCAT");
        if ((info & 2) != 0) out.add("INSERT");
        if ((info & 4) != 0) out.add("LEFT");
        if ((info & 8) != 0) out.add("LTRIM");
        if ((info & 0x10) != 0) out.add("LENGTH");
        if ((info & 0x20) != 0) out.add("LOCATE");
        if ((info & 0x40) != 0) out.add("LCASE");
        if ((info & 0x80) != 0) out.add("REPEAT");
        if ((info & 0x100) != 0) out.add("REPLACE");
        if ((info & 0x200) != 0) out.add("RIGHT");
        if ((info & 0x400) != 0) out.add("RTRIM");
        if ((info & 0x800) != 0) out.add("SUBSTRING");
        if ((info & 0x1000) != 0) out.add("UCASE");
        if ((info & 0x2000) != 0) out.add("ASCII");
        if ((info & 0x4000) != 0) out.add("CHAR");
        if ((info & 0x8000) != 0) out.add("DIFFERENCE");
        // The 0x10000 bit is listed under its own name LOCATE_2, so a driver that sets both LOCATE
        // bits gets two separate entries in the list.
        if ((info & 0x10000) != 0) out.add("LOCATE_2");
        if ((info & 0x20000) != 0) out.add("SOUNDEX");
        if ((info & 0x40000) != 0) out.add("SPACE");
        if ((info & 0x80000) != 0) out.add("BIT_LENGTH");
        if ((info & 0x100000) != 0) out.add("CHAR_LENGTH");
        if ((info & 0x200000) != 0) out.add("CHARACTER_LENGTH");
        if ((info & 0x400000) != 0) out.add("OCTET_LENGTH");
        if ((info & 0x800000) != 0) out.add("POSITION");
        return out.toString();
    }

    /**
     * Only the three lowest bits are decoded; a mask of 0x6 gives "DBNAME,IFNULL", and any higher
     * bits are left out.
     */
    @Override
    public String getSystemFunctions() throws SQLException {
        int info = getInfoInt(OdbcLibrary.SQL_SYSTEM_FUNCTIONS);
        StringJoiner out = new StringJoiner(",");
        if ((info & 1) != 0) out.add("USERNAME");
        if ((info & 2) != 0) out.add("DBNAME");
        if ((info & 4) != 0) out.add("IFNULL");
        return out.toString();
    }

    /**
     * Time and date functions are decoded the same way; a mask of 0x120 sets the 0x20 and 0x100
     * bits and gives "MONTH,YEAR".
     */
    @Override
    public String getTimeDateFunctions() throws SQLException {
        int info = getInfoInt(OdbcLibrary.SQL_TIMEDATE_FUNCTIONS);
        StringJoiner out = new StringJoiner(",");
        if ((info & 1) != 0) out.add("NOW");
        if ((info & 2) != 0) out.add("CURDATE");
        if ((info & 4) != 0) out.add("DAYOFMONTH");
        if ((info & 8) != 0) out.add("DAYOFWEEK");
        if ((info & 0x10) != 0) out.add("DAYOFYEAR");
        if ((info & 0x20) != 0) out.add("MONTH");
        if ((info & 0x40) != 0) out.add("QUARTER");
        if ((info & 0x80) != 0) out.add("WEEK");
        if ((info & 0x100) != 0) out.add("YEAR");
        if ((info & 0x200) != 0) out.add("CURTIME");
        if ((info & 0x400) != 0) out.add("HOUR");
        if ((info & 0x800) != 0) out.add("MINUTE");
        if ((info & 0x1000) != 0) out.add("SECOND");
        if ((info & 0x2000) != 0) out.add("TIMESTAMPADD");
        if ((info & 0x4000) != 0) out.add("TIMESTAMPDIFF");
        if ((info & 0x8000) != 0) out.add("DAYNAME");
        if ((info & 0x10000) != 0) out.add("MONTHNAME");
        if ((info & 0x20000) != 0) out.add("CURRENT_DATE");
        if ((info & 0x40000) != 0) out.add("CURRENT_TIME");
        if ((info & 0x80000) != 0) out.add("CURRENT_TIMESTAMP");
        if ((info & 0x100000) != 0) out.add("EXTRACT");
        return out.toString();
    }

    /**
     * Callers use this string to escape _ and % in the pattern arguments of the catalog methods
     * below, which hand their patterns to ODBC as given.
     */
    @Override
    public String getSearchStringEscape() throws SQLException {
        return getInfoString(OdbcLibrary.SQL_SEARCH_PATTERN_ESCAPE);
    }

    /**
     * The characters the driver allows in names beyond letters, digits and underscore, passed on
     * as one string.
     */
    @Override
    public String getExtraNameCharacters() throws SQLException {
        return getInfoString(OdbcLibrary.SQL_SPECIAL_CHARACTERS);
    }

    /**
     * SQL_ALTER_TABLE is a bitmask, so adding and dropping columns are separate bits of the same
     * value, and a driver may report either without the other.
     */
    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_ALTER_TABLE) & OdbcLibrary.SQL_AT_ADD_COLUMN) != 0;
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_ALTER_TABLE) & OdbcLibrary.SQL_AT_DROP_COLUMN) != 0;
    }

    /**
     * Answered from a "Y"/"N" string, so an empty answer counts as no column aliasing.
     */
    @Override
    public boolean supportsColumnAliasing() throws SQLException {
        return getInfoBoolean(OdbcLibrary.SQL_COLUMN_ALIAS);
    }

    /**
     * True only when joining NULL with a non-NULL value yields NULL; the other ODBC behavior keeps
     * the non-NULL operand and so gives false.
     */
    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_CONCAT_NULL_BEHAVIOR) == OdbcLibrary.SQL_CB_NULL;
    }

    /**
     * Tests only the CONVERT bit of the conversion-functions mask; which type pairs convert is
     * checked by the two-argument form below.
     */
    @Override
    public boolean supportsConvert() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_CONVERT_FUNCTIONS) & OdbcLibrary.SQL_FN_CVT_CONVERT) > 0;
    }

    /**
     * Maps the JDBC source type to the ODBC info item that lists the conversions from it, and the
     * target type to one bit within that item's mask. A type outside the 19 handled in either
     * switch returns false before any driver call. For example, INTEGER to VARCHAR reads
     * SQL_CONVERT_INTEGER and tests its SQL_CVT_VARCHAR bit.
     */
    @Override
    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        // ODBC info type describing the conversions available from the source type
        short from;
        switch (fromType) {
            case Types.BIGINT: from = OdbcLibrary.SQL_CONVERT_BIGINT; break;
            case Types.BINARY: from = OdbcLibrary.SQL_CONVERT_BINARY; break;
            case Types.BIT: from = OdbcLibrary.SQL_CONVERT_BIT; break;
            case Types.CHAR: from = OdbcLibrary.SQL_CONVERT_CHAR; break;
            case Types.DATE: from = OdbcLibrary.SQL_CONVERT_DATE; break;
            case Types.DECIMAL: from = OdbcLibrary.SQL_CONVERT_DECIMAL; break;
            case Types.DOUBLE: from = OdbcLibrary.SQL_CONVERT_DOUBLE; break;
            case Types.FLOAT: from = OdbcLibrary.SQL_CONVERT_FLOAT; break;
            case Types.INTEGER: from = OdbcLibrary.SQL_CONVERT_INTEGER; break;
            case Types.LONGVARBINARY: from = OdbcLibrary.SQL_CONVERT_LONGVARBINARY; break;
            case Types.LONGVARCHAR: from = OdbcLibrary.SQL_CONVERT_LONGVARCHAR; break;
            case Types.NUMERIC: from = OdbcLibrary.SQL_CONVERT_NUMERIC; break;
            case Types.REAL: from = OdbcLibrary.SQL_CONVERT_REAL; break;
            case Types.SMALLINT: from = OdbcLibrary.SQL_CONVERT_SMALLINT; break;
            case Types.TIME: from = OdbcLibrary.SQL_CONVERT_TIME; break;
            case Types.TIMESTAMP: from = OdbcLibrary.SQL_CONVERT_TIMESTAMP; break;
            case Types.TINYINT: from = OdbcLibrary.SQL_CONVERT_TINYINT; break;
            case Types.VARBINARY: from = OdbcLibrary.SQL_CONVERT_VARBINARY; break;
            case Types.VARCHAR: from = OdbcLibrary.SQL_CONVERT_VARCHAR; break;
            default: return false;
        }
        // bit flag of the target type within that info value
        int to;
        switch (toType) {
            case Types.BIGINT: to = OdbcLibrary.SQL_CVT_BIGINT; break;
            case Types.BINARY: to = OdbcLibrary.SQL_CVT_BINARY; break;
            case Types.BIT: to = OdbcLibrary.SQL_CVT_BIT; break;
            case Types.CHAR: to = OdbcLibrary.SQL_CVT_CHAR; break;
            case Types.DATE: to = OdbcLibrary.SQL_CVT_DATE; break;
            case Types.DECIMAL: to = OdbcLibrary.SQL_CVT_DECIMAL; break;
            case Types.DOUBLE: to = OdbcLibrary.SQL_CVT_DOUBLE; break;
            case Types.FLOAT: to = OdbcLibrary.SQL_CVT_FLOAT; break;
            case Types.INTEGER: to = OdbcLibrary.SQL_CVT_INTEGER; break;
            case Types.LONGVARBINARY: to = OdbcLibrary.SQL_CVT_LONGVARBINARY; break;
            case Types.LONGVARCHAR: to = OdbcLibrary.SQL_CVT_LONGVARCHAR; break;
            case Types.NUMERIC: to = OdbcLibrary.SQL_CVT_NUMERIC; break;
            case Types.REAL: to = OdbcLibrary.SQL_CVT_REAL; break;
            case Types.SMALLINT: to = OdbcLibrary.SQL_CVT_SMALLINT; break;
            case Types.TIME: to = OdbcLibrary.SQL_CVT_TIME; break;
            case Types.TIMESTAMP: to = OdbcLibrary.SQL_CVT_TIMESTAMP; break;
            case Types.TINYINT: to = OdbcLibrary.SQL_CVT_TINYINT; break;
            case Types.VARBINARY: to = OdbcLibrary.SQL_CVT_VARBINARY; break;
            case Types.VARCHAR: to = OdbcLibrary.SQL_CVT_VARCHAR; break;
            default: return false;
        }
        // Reached only when both switches matched, so from and to are always set here, and one
        // native call answers the question.
        return (getInfoInt(from) & to) != 0;
    }

    /**
     * Any answer other than SQL_CN_NONE counts as support, including SQL_CN_DIFFERENT.
     */
    @Override
    public boolean supportsTableCorrelationNames() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_CORRELATION_NAME) != OdbcLibrary.SQL_CN_NONE;
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        // SQL_CN_DIFFERENT: correlation names must differ from the table names
        return getInfoShort(OdbcLibrary.SQL_CORRELATION_NAME) == OdbcLibrary.SQL_CN_DIFFERENT;
    }

    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException {
        return getInfoBoolean(OdbcLibrary.SQL_EXPRESSIONS_IN_ORDERBY);
    }

    /**
     * Inverted because the driver's "Y" means ORDER BY columns must appear in the select list; so
     * unrelated columns count as supported whenever the answer is not "Y", including an empty
     * answer.
     */
    @Override
    public boolean supportsOrderByUnrelated() throws SQLException {
        return !getInfoBoolean(OdbcLibrary.SQL_ORDER_BY_COLUMNS_IN_SELECT);
    }

    /**
     * The three group-by methods read one item. Any value except not-supported counts as basic
     * support, while the two narrower methods each match a single value, so they are never both
     * true.
     */
    @Override
    public boolean supportsGroupBy() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_GROUP_BY) != OdbcLibrary.SQL_GB_NOT_SUPPORTED;
    }

    @Override
    public boolean supportsGroupByUnrelated() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_GROUP_BY) == OdbcLibrary.SQL_GB_NO_RELATION;
    }

    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_GROUP_BY) == OdbcLibrary.SQL_GB_GROUP_BY_CONTAINS_SELECT;
    }

    @Override
    public boolean supportsLikeEscapeClause() throws SQLException {
        return getInfoBoolean(OdbcLibrary.SQL_LIKE_ESCAPE_CLAUSE);
    }

    @Override
    public boolean supportsMultipleResultSets() throws SQLException {
        return getInfoBoolean(OdbcLibrary.SQL_MULT_RESULT_SETS);
    }

    @Override
    public boolean supportsMultipleTransactions() throws SQLException {
        return getInfoBoolean(OdbcLibrary.SQL_MULTIPLE_ACTIVE_TXN);
    }

    /**
     * True only for SQL_NNC_NON_NULL, the value meaning columns may be declared NOT NULL.
     */
    @Override
    public boolean supportsNonNullableColumns() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_NON_NULLABLE_COLUMNS) == OdbcLibrary.SQL_NNC_NON_NULL;
    }

    /**
     * The ODBC grammar levels nest, so minimum support is granted for minimum, core or extended,
     * core support for core or extended, and extended only for itself; any other value fails all
     * three.
     */
    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        switch (getInfoShort(OdbcLibrary.SQL_ODBC_SQL_CONFORMANCE)) {
            case OdbcLibrary.SQL_OSC_MINIMUM:
            case OdbcLibrary.SQL_OSC_CORE:
            case OdbcLibrary.SQL_OSC_EXTENDED:
                return true;
            default: return false;
        }
    }

    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException {
        switch (getInfoShort(OdbcLibrary.SQL_ODBC_SQL_CONFORMANCE)) {
            case OdbcLibrary.SQL_OSC_CORE:
            case OdbcLibrary.SQL_OSC_EXTENDED:
                return true;
            default: return false;
        }
    }

    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_ODBC_SQL_CONFORMANCE) == OdbcLibrary.SQL_OSC_EXTENDED;
    }

    /**
     * SQL_SQL_CONFORMANCE is read as a mask and each method tests the bit of one level, so the
     * answers come only from the bits the driver sets and are not inferred from each other.
     */
    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_SQL_CONFORMANCE) & OdbcLibrary.SQL_SC_SQL92_ENTRY) != 0;
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_SQL_CONFORMANCE) & OdbcLibrary.SQL_SC_SQL92_INTERMEDIATE) != 0;
    }

    @Override
    public boolean supportsANSI92FullSQL() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_SQL_CONFORMANCE) & OdbcLibrary.SQL_SC_SQL92_FULL) != 0;
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return getInfoBoolean(OdbcLibrary.SQL_INTEGRITY);
    }

    /**
     * The driver answers with a single letter. Only the three letters listed count, and any other
     * text, including "" and "N" (no outer joins), gives false.
     */
    @Override
    public boolean supportsOuterJoins() throws SQLException {
        switch (getInfoString(OdbcLibrary.SQL_OUTER_JOINS)) {
            case "Y": // Yes
            case "P": // Partial
            case "F": // Full
                return true;
            default:
                return false;
        }
    }

    /**
     * Only "F" counts here; "Y" and "P" still make supportsOuterJoins true but give false for full
     * outer joins.
     */
    @Override
    public boolean supportsFullOuterJoins() throws SQLException {
        return "F".equals(getInfoString(OdbcLibrary.SQL_OUTER_JOINS));
    }

    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException {
        // Limited support is any support: two-table, partial or full outer joins.
        return supportsOuterJoins();
    }

    /**
     * The three terms are returned as the driver names them, and an empty answer comes back as "".
     */
    @Override
    public String getSchemaTerm() throws SQLException {
        return getInfoString(OdbcLibrary.SQL_SCHEMA_TERM);
    }

    @Override
    public String getProcedureTerm() throws SQLException {
        return getInfoString(OdbcLibrary.SQL_PROCEDURE_TERM);
    }

    @Override
    public String getCatalogTerm() throws SQLException {
        return getInfoString(OdbcLibrary.SQL_CATALOG_TERM);
    }

    /**
     * Compares with SQL_CL_START only, so a catalog placed at the end of a name, or a zero answer,
     * gives false.
     */
    @Override
    public boolean isCatalogAtStart() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_CATALOG_LOCATION) == OdbcLibrary.SQL_CL_START;
    }

    @Override
    public String getCatalogSeparator() throws SQLException {
        return getInfoString(OdbcLibrary.SQL_CATALOG_NAME_SEPARATOR);
    }

    /**
     * The five schema usage methods and the five catalog usage methods each test one bit of a
     * single mask, read fresh on each call, so checking all five costs five native calls.
     */
    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_SCHEMA_USAGE) & OdbcLibrary.SQL_SU_DML_STATEMENTS) != 0;
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_SCHEMA_USAGE) & OdbcLibrary.SQL_SU_PROCEDURE_INVOCATION) != 0;
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_SCHEMA_USAGE) & OdbcLibrary.SQL_SU_TABLE_DEFINITION) != 0;
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_SCHEMA_USAGE) & OdbcLibrary.SQL_SU_INDEX_DEFINITION) != 0;
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_SCHEMA_USAGE) & OdbcLibrary.SQL_SU_PRIVILEGE_DEFINITION) != 0;
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_CATALOG_USAGE) & OdbcLibrary.SQL_CU_DML_STATEMENTS) != 0;
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_CATALOG_USAGE) & OdbcLibrary.SQL_CU_PROCEDURE_INVOCATION) != 0;
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_CATALOG_USAGE) & OdbcLibrary.SQL_CU_TABLE_DEFINITION) != 0;
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_CATALOG_USAGE) & OdbcLibrary.SQL_CU_INDEX_DEFINITION) != 0;
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_CATALOG_USAGE) & OdbcLibrary.SQL_CU_PRIVILEGE_DEFINITION) != 0;
    }

    /**
     * Three bits of SQL_POSITIONED_STATEMENTS, one per method, each tested on its own.
     */
    @Override
    public boolean supportsPositionedDelete() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_POSITIONED_STATEMENTS) & OdbcLibrary.SQL_PS_POSITIONED_DELETE) != 0;
    }

    @Override
    public boolean supportsPositionedUpdate() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_POSITIONED_STATEMENTS) & OdbcLibrary.SQL_PS_POSITIONED_UPDATE) != 0;
    }

    @Override
    public boolean supportsSelectForUpdate() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_POSITIONED_STATEMENTS) & OdbcLibrary.SQL_PS_SELECT_FOR_UPDATE) != 0;
    }

    @Override
    public boolean supportsStoredProcedures() throws SQLException {
        return getInfoBoolean(OdbcLibrary.SQL_PROCEDURES);
    }

    /**
     * Each subquery method tests one bit of SQL_SUBQUERIES, so support for correlated subqueries
     * is reported apart from the places a subquery may appear.
     */
    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_SUBQUERIES) & OdbcLibrary.SQL_SQ_COMPARISON) != 0;
    }

    @Override
    public boolean supportsSubqueriesInExists() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_SUBQUERIES) & OdbcLibrary.SQL_SQ_EXISTS) != 0;
    }

    @Override
    public boolean supportsSubqueriesInIns() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_SUBQUERIES) & OdbcLibrary.SQL_SQ_IN) != 0;
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_SUBQUERIES) & OdbcLibrary.SQL_SQ_QUANTIFIED) != 0;
    }

    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_SUBQUERIES) & OdbcLibrary.SQL_SQ_CORRELATED_SUBQUERIES) != 0;
    }

    /**
     * UNION and UNION ALL are separate bits of SQL_UNION, so a driver may report one without the
     * other.
     */
    @Override
    public boolean supportsUnion() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_UNION) & OdbcLibrary.SQL_U_UNION) != 0;
    }

    @Override
    public boolean supportsUnionAll() throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_UNION) & OdbcLibrary.SQL_U_UNION_ALL) != 0;
    }

    /**
     * Only SQL_CB_PRESERVE keeps cursors open; SQL_CB_CLOSE and SQL_CB_DELETE both close them, so
     * both give false here.
     */
    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_CURSOR_COMMIT_BEHAVIOR) == OdbcLibrary.SQL_CB_PRESERVE;
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_CURSOR_ROLLBACK_BEHAVIOR) == OdbcLibrary.SQL_CB_PRESERVE;
    }

    /**
     * Statements survive unless the behavior is SQL_CB_DELETE, which also drops prepared
     * statements; SQL_CB_CLOSE closes only the cursors and so still gives true.
     */
    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_CURSOR_COMMIT_BEHAVIOR) != OdbcLibrary.SQL_CB_DELETE;
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_CURSOR_ROLLBACK_BEHAVIOR) != OdbcLibrary.SQL_CB_DELETE;
    }

    /**
     * The two literal lengths are 4-byte items read through getInfoInt, so they are not capped at
     * 65535 like the 2-byte limits below.
     */
    @Override
    public int getMaxBinaryLiteralLength() throws SQLException {
        return getInfoInt(OdbcLibrary.SQL_MAX_BINARY_LITERAL_LEN);
    }

    @Override
    public int getMaxCharLiteralLength() throws SQLException {
        return getInfoInt(OdbcLibrary.SQL_MAX_CHAR_LITERAL_LEN);
    }

    /**
     * Most getMax* values below come through getInfoShort, so they are unsigned and never exceed
     * 65535. The index, row and statement sizes are 4-byte items and come through getInfoInt.
     */
    @Override
    public int getMaxColumnNameLength() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_MAX_COLUMN_NAME_LEN);
    }

    @Override
    public int getMaxColumnsInGroupBy() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_MAX_COLUMNS_IN_GROUP_BY);
    }

    @Override
    public int getMaxColumnsInIndex() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_MAX_COLUMNS_IN_INDEX);
    }

    @Override
    public int getMaxColumnsInOrderBy() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_MAX_COLUMNS_IN_ORDER_BY);
    }

    @Override
    public int getMaxColumnsInSelect() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_MAX_COLUMNS_IN_SELECT);
    }

    @Override
    public int getMaxColumnsInTable() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_MAX_COLUMNS_IN_TABLE);
    }

    /**
     * A driver answer of 0 is passed through as 0, which JDBC reads as no limit or an unknown
     * limit.
     */
    @Override
    public int getMaxConnections() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_MAX_DRIVER_CONNECTIONS);
    }

    @Override
    public int getMaxCursorNameLength() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_MAX_CURSOR_NAME_LEN);
    }

    @Override
    public int getMaxIndexLength() throws SQLException {
        return getInfoInt(OdbcLibrary.SQL_MAX_INDEX_SIZE);
    }

    @Override
    public int getMaxSchemaNameLength() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_MAX_SCHEMA_NAME_LEN);
    }

    @Override
    public int getMaxProcedureNameLength() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_MAX_PROCEDURE_NAME_LEN);
    }

    @Override
    public int getMaxCatalogNameLength() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_MAX_CATALOG_NAME_LEN);
    }

    @Override
    public int getMaxRowSize() throws SQLException {
        return getInfoInt(OdbcLibrary.SQL_MAX_ROW_SIZE);
    }

    /**
     * Answered from a "Y"/"N" string, unlike the numeric limits around it.
     */
    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        return getInfoBoolean(OdbcLibrary.SQL_MAX_ROW_SIZE_INCLUDES_LONG);
    }

    @Override
    public int getMaxStatementLength() throws SQLException {
        return getInfoInt(OdbcLibrary.SQL_MAX_STATEMENT_LEN);
    }

    /**
     * SQL_MAX_CONCURRENT_ACTIVITIES counts the statements that may be active at once on one
     * connection, which is what the JDBC statement limit asks for.
     */
    @Override
    public int getMaxStatements() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_MAX_CONCURRENT_ACTIVITIES);
    }

    @Override
    public int getMaxTableNameLength() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_MAX_TABLE_NAME_LEN);
    }

    @Override
    public int getMaxTablesInSelect() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_MAX_TABLES_IN_SELECT);
    }

    @Override
    public int getMaxUserNameLength() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_MAX_USER_NAME_LEN);
    }

    @Override
    public int getDefaultTransactionIsolation() throws SQLException {
        return getInfoInt(OdbcLibrary.SQL_DEFAULT_TXN_ISOLATION);
    }

    /**
     * The five transaction methods read one SQL_TXN_CAPABLE value: supportsTransactions accepts
     * anything except SQL_TC_NONE, and the other four each match one value, so at most one of
     * those four is true.
     */
    @Override
    public boolean supportsTransactions() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_TXN_CAPABLE) != OdbcLibrary.SQL_TC_NONE;
    }

    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        return (getInfoInt(OdbcLibrary.SQL_TXN_ISOLATION_OPTION) & level) != 0;
    }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_TXN_CAPABLE) == OdbcLibrary.SQL_TC_ALL;
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_TXN_CAPABLE) == OdbcLibrary.SQL_TC_DML;
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_TXN_CAPABLE) == OdbcLibrary.SQL_TC_DDL_COMMIT;
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        return getInfoShort(OdbcLibrary.SQL_TXN_CAPABLE) == OdbcLibrary.SQL_TC_DDL_IGNORE;
    }

    /**
     * Delegates to getProcedures, so functions and procedures share one ODBC catalog call and its
     * column layout.
     */
    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        return getProcedures(catalog, schemaPattern, functionNamePattern);
    }

    /**
     * Delegates to getProcedureColumns in the same way, passing the function name pattern as the
     * procedure name pattern.
     */
    @Override
    public ResultSet getFunctionColumns(
        String catalog,
        String schemaPattern,
        String functionNamePattern,
        String columnNamePattern
    ) throws SQLException {
        return getProcedureColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern);
    }

    /**
     * Runs SQLProceduresW on a fresh statement's handle. Null arguments go as null pointers and
     * the rest as null-terminated strings (SQL_NTS), and check is given the same handle so a
     * failure is reported against that statement. createResultSet then reads the rows the call
     * left pending on the handle.
     */
    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        JdbcOdbcStatement statement = (JdbcOdbcStatement) connection.createStatement();
        OdbcLibrary.INSTANCE.SQLProceduresW(
            statement.getHandle(),
            catalog, OdbcLibrary.SQL_NTS,
            schemaPattern, OdbcLibrary.SQL_NTS,
            procedureNamePattern, OdbcLibrary.SQL_NTS
        ).check(statement.getHandle());
        return statement.createResultSet(true);
    }

    @Override
    public ResultSet getProcedureColumns(
        String catalog,
        String schemaPattern,
        String procedureNamePattern,
        String columnNamePattern
    ) throws SQLException {
        // Same steps as getProcedures, with the column name pattern as a fourth filter.
        JdbcOdbcStatement statement = (JdbcOdbcStatement) connection.createStatement();
        OdbcLibrary.INSTANCE.SQLProcedureColumnsW(
            statement.getHandle(),
            catalog, OdbcLibrary.SQL_NTS,
            schemaPattern, OdbcLibrary.SQL_NTS,
            procedureNamePattern, OdbcLibrary.SQL_NTS,
            columnNamePattern, OdbcLibrary.SQL_NTS
        ).check(statement.getHandle());
        return statement.createResultSet(true);
    }

    /**
     * The catalog call itself is made by prepareGetTables; this returns the concrete
     * JdbcOdbcResultSet type, which getSchemas(String, String) reads directly.
     */
    @Override
    public JdbcOdbcResultSet getTables(
        String catalog,
        String schemaPattern,
        String tableNamePattern,
        String[] types
    ) throws SQLException {
        return prepareGetTables(catalog, schemaPattern, tableNamePattern, types).createResultSet(true);
    }

    @Override
    public ResultSet getColumns(
        String catalog,
        String schemaPattern,
        String tableNamePattern,
        String columnNamePattern
    ) throws SQLException {
        // SQLColumnsW takes the same four name arguments, each sent as a null-terminated string or
        // as a null pointer.
        JdbcOdbcStatement statement = (JdbcOdbcStatement) connection.createStatement();
        OdbcLibrary.INSTANCE.SQLColumnsW(
            statement.getHandle(),
            catalog, OdbcLibrary.SQL_NTS,
            schemaPattern, OdbcLibrary.SQL_NTS,
            tableNamePattern, OdbcLibrary.SQL_NTS,
            columnNamePattern, OdbcLibrary.SQL_NTS
        ).check(statement.getHandle());
        return statement.createResultSet(true);
    }

    /**
     * Uses the ODBC form of SQLTables that lists schemas: empty catalog and table names, a "%"
     * schema and no types. The metadata keeps columns 2 and 1 in that order, putting the schema
     * before the catalog as JDBC's TABLE_SCHEM, TABLE_CATALOG layout needs, and the map renames
     * ODBC's TABLE_CAT to TABLE_CATALOG.
     */
    @Override
    public ResultSet getSchemas() throws SQLException {
        JdbcOdbcStatement statement = prepareGetTables("", "%", "", null);
        JdbcOdbcResultSetMetaData metadata = new JdbcOdbcResultSetMetaData(
            statement,
            Map.of("TABLE_CAT", "TABLE_CATALOG"),
            new int[] { 2, 1 }
        );
        return statement.createResultSet(metadata, true);
    }

    /**
     * ODBC's catalog listing form of SQLTables: a "%" catalog with empty schema and table names.
     * Only column 1, the catalog name, is kept, and no column is renamed.
     */
    @Override
    public ResultSet getCatalogs() throws SQLException {
        JdbcOdbcStatement statement = prepareGetTables("%", "", "", null);
        JdbcOdbcResultSetMetaData metadata = new JdbcOdbcResultSetMetaData(
            statement,
            null,
            new int[] { 1 }
        );
        return statement.createResultSet(metadata, true);
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        // Empty catalog, schema and table names with a "%" table type ask for the table types, and
        // only the fourth column is kept.
        JdbcOdbcStatement statement = prepareGetTables("", "", "", new String[] { "%" });
        JdbcOdbcResultSetMetaData metadata = new JdbcOdbcResultSetMetaData(
            statement,
            null,
            new int[] { 4 }
        );
        return statement.createResultSet(metadata, true);
    }

    @Override
    public ResultSet getColumnPrivileges(
        String catalog,
        String schema,
        String table,
        String columnNamePattern
    ) throws SQLException {
        throw OdbcUtil.notImplemented();
    }

    @Override
    public ResultSet getTablePrivileges(
        String catalog,
        String schemaPattern,
        String tableNamePattern
    ) throws SQLException {
        throw OdbcUtil.notImplemented();
    }

    @Override
    public ResultSet getBestRowIdentifier(
        String catalog,
        String schema,
        String table,
        int scope,
        boolean nullable
    ) throws SQLException {
        throw OdbcUtil.notImplemented();
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        throw OdbcUtil.notImplemented();
    }

    /**
     * Primary keys take exact names rather than patterns, and the rows are those of the driver's
     * SQLPrimaryKeys.
     */
    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        JdbcOdbcStatement statement = (JdbcOdbcStatement) connection.createStatement();
        OdbcLibrary.INSTANCE.SQLPrimaryKeysW(
            statement.getHandle(),
            catalog, OdbcLibrary.SQL_NTS,
            schema, OdbcLibrary.SQL_NTS,
            table, OdbcLibrary.SQL_NTS
        ).check(statement.getHandle());
        return statement.createResultSet(true);
    }

    /**
     * A table's imported keys are the foreign keys it holds, so the table fills the foreign-key
     * side and the primary-key side is left null, which leaves the referenced table open.
     */
    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        return getCrossReference(null, null, null, catalog, schema, table);
    }

    /**
     * Exported keys are the reverse: the table fills the primary-key side and the foreign-key side
     * is left null, so the driver finds the tables that refer to it.
     */
    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        return getCrossReference(catalog, schema, table, null, null, null);
    }

    @Override
    public ResultSet getCrossReference(
        String parentCatalog,
        String parentSchema,
        String parentTable,
        String foreignCatalog,
        String foreignSchema,
        String foreignTable
    ) throws SQLException {
        // SQLForeignKeysW gets all six names. Which side is filled decides whether the driver
        // lists the keys that point at a table, the keys a table holds, or the keys between two
        // given tables.
        JdbcOdbcStatement statement = (JdbcOdbcStatement) connection.createStatement();
        OdbcLibrary.INSTANCE.SQLForeignKeysW(
            statement.getHandle(),
            parentCatalog, OdbcLibrary.SQL_NTS,
            parentSchema, OdbcLibrary.SQL_NTS,
            parentTable, OdbcLibrary.SQL_NTS,
            foreignCatalog, OdbcLibrary.SQL_NTS,
            foreignSchema, OdbcLibrary.SQL_NTS,
            foreignTable, OdbcLibrary.SQL_NTS
        ).check(statement.getHandle());
        return statement.createResultSet(true);
    }

    /**
     * Lists every data type the driver has, using SQL_ALL_TYPES. The map renames ODBC's
     * COLUMN_SIZE to JDBC's PRECISION, and no column selection is passed.
     */
    @Override
    public ResultSet getTypeInfo() throws SQLException {
        JdbcOdbcStatement statement = (JdbcOdbcStatement) connection.createStatement();
        OdbcLibrary.INSTANCE.SQLGetTypeInfoW(
            statement.getHandle(),
            OdbcLibrary.SQL_ALL_TYPES
        ).check(statement.getHandle());
        JdbcOdbcResultSetMetaData metadata = new JdbcOdbcResultSetMetaData(
            statement,
            Map.of("COLUMN_SIZE", "PRECISION"),
            null
        );
        return statement.createResultSet(metadata, true);
    }

    /**
     * Both flags send 0 when true: unique=true sends SQL_INDEX_UNIQUE (0) and approximate=true
     * sends SQL_QUICK (0).
     */
    @Override
    public ResultSet getIndexInfo(
        String catalog,
        String schema,
        String table,
        boolean unique,
        boolean approximate
    ) throws SQLException {
        // The rows come from SQLStatistics on a fresh statement, with the two flags mapped as
        // described above.
        JdbcOdbcStatement statement = (JdbcOdbcStatement) connection.createStatement();
        OdbcLibrary.INSTANCE.SQLStatisticsW(
            statement.getHandle(),
            catalog, OdbcLibrary.SQL_NTS,
            schema, OdbcLibrary.SQL_NTS,
            table, OdbcLibrary.SQL_NTS,
            unique ? (short) 0 : (short) 1,
            approximate ? OdbcLibrary.SQL_QUICK : OdbcLibrary.SQL_ENSURE
        ).check(statement.getHandle());
        return statement.createResultSet(true);
    }

    /**
     * Only forward-only result sets are claimed; the scroll-insensitive and scroll-sensitive types
     * give false.
     */
    @Override
    public boolean supportsResultSetType(int type) throws SQLException {
        if (type == ResultSet.TYPE_FORWARD_ONLY) {
            return true;
        }
        return false;
    }

    /**
     * No pair of type and concurrency is claimed, whatever the arguments.
     */
    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        return false;
    }

    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        throw OdbcUtil.notImplemented();
    }

    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException {
        throw OdbcUtil.notImplemented();
    }

    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException {
        throw OdbcUtil.notImplemented();
    }

    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        throw OdbcUtil.notImplemented();
    }

    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException {
        throw OdbcUtil.notImplemented();
    }

    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException {
        throw OdbcUtil.notImplemented();
    }

    @Override
    public boolean updatesAreDetected(int type) throws SQLException {
        throw OdbcUtil.notImplemented();
    }

    @Override
    public boolean deletesAreDetected(int type) throws SQLException {
        throw OdbcUtil.notImplemented();
    }

    @Override
    public boolean insertsAreDetected(int type) throws SQLException {
        throw OdbcUtil.notImplemented();
    }

    @Override
    public boolean supportsBatchUpdates() throws SQLException {
        throw OdbcUtil.notSupported();
    }

    @Override
    public ResultSet getUDTs(
        String catalog,
        String schemaPattern,
        String typeNamePattern,
        int[] types
    ) throws SQLException {
        throw OdbcUtil.notSupported();
    }

    /**
     * Returns the same connection this metadata was made for, not a new one.
     */
    @Override
    public Connection getConnection() throws SQLException {
        return connection;
    }

    /**
     * These four capabilities are fixed at false and never ask the driver.
     */
    @Override
    public boolean supportsSavepoints() {
        return false;
    }

    @Override
    public boolean supportsNamedParameters() {
        return false;
    }

    @Override
    public boolean supportsMultipleOpenResults() {
        return false;
    }

    @Override
    public boolean supportsGetGeneratedKeys() {
        return false;
    }

    @Override
    public ResultSet getSuperTypes(
        String catalog,
        String schemaPattern,
        String typeNamePattern
    ) throws SQLException {
        throw OdbcUtil.notSupported();
    }

    @Override
    public ResultSet getSuperTables(
        String catalog,
        String schemaPattern,
        String tableNamePattern
    ) throws SQLException {
        throw OdbcUtil.notSupported();
    }

    @Override
    public ResultSet getAttributes(
        String catalog,
        String schemaPattern,
        String typeNamePattern,
        String attributeNamePattern
    ) throws SQLException {
        throw OdbcUtil.notSupported();
    }

    /**
     * Closing cursors at commit is always accepted. Holding them is accepted only when the driver
     * preserves cursors across commit, and any other holdability value gives false.
     */
    @Override
    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        switch (holdability) {
            case ResultSet.HOLD_CURSORS_OVER_COMMIT:
                return supportsOpenCursorsAcrossCommit();
            case ResultSet.CLOSE_CURSORS_AT_COMMIT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Maps the commit behavior to a JDBC holdability, with SQL_CB_CLOSE meaning close and
     * SQL_CB_PRESERVE meaning hold; SQL_CB_DELETE or any other value matches neither case and
     * reaches the exception.
     */
    @Override
    public int getResultSetHoldability() throws SQLException {
        switch (getInfoShort(OdbcLibrary.SQL_CURSOR_COMMIT_BEHAVIOR)) {
            case OdbcLibrary.SQL_CB_CLOSE:
                return ResultSet.CLOSE_CURSORS_AT_COMMIT;
            case OdbcLibrary.SQL_CB_PRESERVE:
                return ResultSet.HOLD_CURSORS_OVER_COMMIT;
        }
        throw new SQLException("holdability is not supported");
    }

    /**
     * Each call reads and parses the version string again; "15.2.1" gives 15, while a version with
     * no dot makes getDatabaseVersionSegments return null and the method throw.
     */
    @Override
    public int getDatabaseMajorVersion() throws SQLException {
        int[] segments = getDatabaseVersionSegments();
        if (segments != null) {
            return segments[0];
        }
        throw OdbcUtil.notImplemented();
    }

    /**
     * From the same parse, "15.2.1" gives 2.
     */
    @Override
    public int getDatabaseMinorVersion() throws SQLException {
        int[] segments = getDatabaseVersionSegments();
        if (segments != null) {
            return segments[1];
        }
        throw OdbcUtil.notImplemented();
    }

    /**
     * Fixed at 4.2, the JDBC level the bridge reports, and not read from the driver.
     */
    @Override
    public int getJDBCMajorVersion() {
        return 4;
    }

    @Override
    public int getJDBCMinorVersion() {
        return 2;
    }

    /**
     * Declares SQLSTATE codes as X/Open style through the constant inherited from the
     * DatabaseMetaData interface.
     */
    @Override
    public int getSQLStateType() {
        return sqlStateXOpen;
    }

    @Override
    public boolean locatorsUpdateCopy() throws SQLException {
        throw OdbcUtil.notSupported();
    }

    @Override
    public boolean supportsStatementPooling() throws SQLException {
        throw OdbcUtil.notSupported();
    }

    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException {
        throw OdbcUtil.notSupported();
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        // Each row of the full table listing yields its catalog and schema. A schema with many
        // tables gives the same pair many times, and the set keeps one of them when Pair compares
        // by value. A schema that holds no table never appears.
        HashSet<Pair<String, String>> pairs = new HashSet<>();
        // Every table of every catalog and schema is listed and then filtered here in Java, so the
        // cost grows with the table count; try-with-resources closes the listing even if a read
        // fails.
        try (JdbcOdbcResultSet resultSet = getTables(null, null, null, null)) {
            while (resultSet.next()) {
                String catalogName = resultSet.getString(1);
                // The catalog is checked with matchesName and the schema with matchesPattern,
                // since JDBC treats the catalog argument as a name and schemaPattern as a pattern.
                if (!JdbcOdbcUtils.matchesName(catalog, catalogName)) {
                    continue;
                }
                String schemaName = resultSet.getString(2);
                if (!JdbcOdbcUtils.matchesPattern(schemaPattern, schemaName)) {
                    continue;
                }
                pairs.add(new Pair<>(catalogName, schemaName));
            }
        }
        // TABLE_SCHEM reads the pair's second item and TABLE_CATALOG its first, so each cached row
        // object is one Pair and the column order follows the JDBC layout.
        ColumnInfo<Object>[] columns = new ColumnInfo[] {
            new ColumnInfo<>(
                "TABLE_SCHEM",
                JDBCType.VARCHAR,
                pair -> ((Pair<String, String>) pair).getSecond()
            ),
            new ColumnInfo<>(
                "TABLE_CATALOG",
                JDBCType.VARCHAR,
                pair -> ((Pair<String, String>) pair).getFirst()
            )
        };
        // The pairs come out in HashSet order, which is not sorted. The result is held in memory
        // with no statement behind it, because null is passed for it.
        return new CachedJdbcResultSet(
            null,
            new CachedJdbcResultSetMetaData(null, columns),
            pairs.toArray()
            );
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        throw OdbcUtil.notSupported();
    }

    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        throw OdbcUtil.notSupported();
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        throw OdbcUtil.notSupported();
    }

    @Override
    public ResultSet getPseudoColumns(
        String catalog,
        String schemaPattern,
        String tableNamePattern,
        String columnNamePattern
    ) throws SQLException {
        throw OdbcUtil.notImplemented();
    }

    @Override
    public boolean generatedKeyAlwaysReturned() {
        return false;
    }

    /**
     * Shared by getTables, getSchemas, getCatalogs and getTableTypes. Types are joined with
     * commas, so {"TABLE","VIEW"} becomes "TABLE,VIEW", and a null array becomes a null pointer.
     * The statement is returned with its rows still pending, so each caller can choose its own
     * result set metadata.
     */
    private JdbcOdbcStatement prepareGetTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        JdbcOdbcStatement statement = (JdbcOdbcStatement) connection.createStatement();
        OdbcLibrary.INSTANCE.SQLTablesW(
            statement.getHandle(),
            catalog, OdbcLibrary.SQL_NTS,
            schemaPattern, OdbcLibrary.SQL_NTS,
            tableNamePattern, OdbcLibrary.SQL_NTS,
            types != null ? String.join(",", types) : null, OdbcLibrary.SQL_NTS
        ).check(statement.getHandle());
        return statement;
    }

    private int[] getDatabaseVersionSegments() throws SQLException {
        String version = getDatabaseProductVersion();
        String[] segments = version.split("\\.", 3);
        if (segments.length >= 2) {
            return new int[] { Integer.parseInt(segments[0]), Integer.parseInt(segments[1]) };
        }
        return null;
    }

    private String getInfoString(short type) throws SQLException {
        // First call only queries the length of the value
        ShortByReference lengthRef = new ShortByReference();
        OdbcLibrary.INSTANCE.SQLGetInfoW(
            connection.getHandle(),
            type,
            null,
            (short) 0,
            lengthRef
        ).check(connection.getHandle());
        // An item the driver reports with length 0 returns "" at once, so no native buffer is
        // allocated. getInfoBoolean and supportsOuterJoins then see "" and answer false.
        int length = lengthRef.getValue();
        if (length == 0) {
            return "";
        }
        // The length is in bytes. Room is made for one extra character so the value can be
        // terminated. For example, a length of 10 bytes with a 2-byte wide char gives 10 + 2 = 12
        // bytes. The buffer is native memory and is freed when the try block exits.
        try (Memory string = new Memory((long) length + JnaUtil.wcharSize())) {
            // The buffer size goes as a short byte count, the reported length plus the room for
            // the terminator.
            OdbcLibrary.INSTANCE.SQLGetInfoW(
                connection.getHandle(),
                type,
                string,
                (short) string.size(),
                null
            ).check(connection.getHandle());
            // getWideString reads wide characters from offset 0 up to the terminator held in the
            // extra room.
            return JnaUtil.getWideString(string, 0);
        }
    }

    /**
     * Reads a 4-byte info item into a native buffer that is freed on exit. The buffer size is
     * passed so the driver knows how much it may write. The buffer starts zeroed, so a driver that
     * writes only 2 bytes (SQLite does for the index and row sizes) still gives its value.
     */
    private int getInfoInt(short type) throws SQLException {
        try (Memory result = new Memory(Integer.BYTES)) {
            result.clear();
            OdbcLibrary.INSTANCE.SQLGetInfoW(
                connection.getHandle(),
                type,
                result,
                (short) result.size(),
                null
            ).check(connection.getHandle());
            return result.getInt(0);
        }
    }

    /**
     * Reads a 2-byte item into a native buffer that is freed on exit, so each call costs one
     * allocation and one native call.
     */
    private int getInfoShort(short type) throws SQLException {
        try (Memory result = new Memory(Short.BYTES)) {
            OdbcLibrary.INSTANCE.SQLGetInfoW(
                connection.getHandle(),
                type,
                result,
                (short) result.size(),
                null
            ).check(connection.getHandle());
            // Masking with 0xFFFF makes the value unsigned, so a raw -1 comes back as 65535, and
            // the comparisons with ODBC constants use that widened value.
            return result.getShort(0) & 0xFFFF;
        }
    }

    /**
     * Only an exact "Y" is true; "N", "" and a lowercase "y" all give false.
     */
    private boolean getInfoBoolean(short type) throws SQLException {
        return "Y".equals(getInfoString(type));
    }
}
