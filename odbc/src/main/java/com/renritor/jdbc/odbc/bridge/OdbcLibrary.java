/*
 * Binds the native ODBC driver manager into Java through JNA and defines the numeric codes its
 * functions take and return. The first use of INSTANCE runs load. Load tries each candidate
 * library for the platform in turn, records the SQLWCHAR width of the one that loads in JnaUtil,
 * and returns the JNA proxy wrapped by OdbcInvocationHandler. Each abstract method here is then a
 * native call through that wrapper. The constants go unchanged into those calls, so their values
 * must match the driver manager's own definitions.
 */
package com.renritor.jdbc.odbc.bridge;

import com.renritor.jdbc.odbc.bridge.util.JnaUtil;
import com.renritor.jdbc.odbc.bridge.util.OdbcInvocationHandler;
import com.renritor.jdbc.odbc.bridge.util.OdbcStatus;
import com.renritor.jdbc.odbc.bridge.util.OdbcTypeMapper;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.ptr.ShortByReference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Extends JNA's Library so Native.load can build a proxy whose method names resolve to exported
 * functions of the same name; overloads sharing a name all reach one native function, and JNA
 * picks the overload by the Java argument types.
 */
public interface OdbcLibrary extends Library {
    /**
     * Raw handle-type codes, one per kind of ODBC handle; the methods below take OdbcHandle.Type
     * for this argument rather than a short.
     */
    short SQL_HANDLE_ENV = 1;

    short SQL_HANDLE_DBC = 2;

    short SQL_HANDLE_STMT = 3;

    short SQL_HANDLE_DESC = 4;

    /**
     * SQL_ATTR_ODBC_VERSION is an environment attribute and the rest are connection attributes;
     * the attribute methods take int, so these shorts widen without change.
     */
    short SQL_ATTR_ODBC_VERSION = 200;
    short SQL_ACCESS_MODE = 101;
    short SQL_ATTR_AUTOCOMMIT = 102;
    short SQL_ATTR_TXN_ISOLATION = 108;
    short SQL_ATTR_CURRENT_CATALOG = 109;

    /**
     * Statement attribute codes for SQLGetStmtAttrW and SQLSetStmtAttrW. Numbers repeat across
     * groups here: 1 is SQL_ATTR_MAX_ROWS, SQL_HANDLE_ENV and SQL_CHAR. A code only has meaning
     * together with the call and argument it is passed to.
     */
    short SQL_ATTR_QUERY_TIMEOUT = 0;
    short SQL_ATTR_MAX_ROWS = 1;
    short SQL_ATTR_NOSCAN = 2;
    short SQL_ATTR_MAX_LENGTH = 3;
    short SQL_ATTR_CURSOR_TYPE = 6;
    short SQL_ATTR_CONCURRENCY = 7;
    short SQL_ATTR_KEYSET_SIZE = 8;
    short SQL_ATTR_ROWSET_SIZE = 9;
    short SQL_ATTR_SIMULATE_CURSOR = 10;
    short SQL_ATTR_RETRIEVE_DATA = 11;
    short SQL_ATTR_USE_BOOKMARKS = 12;
    short SQL_ATTR_GET_BOOKMARK = 13;
    short SQL_ATTR_ROW_NUMBER = 14;

    /**
     * Values for SQL_ATTR_CURSOR_TYPE; an integer statement attribute travels as the number itself
     * in the Pointer argument of SQLSetStmtAttrW, not as the address of a number.
     */
    short SQL_CURSOR_FORWARD_ONLY = 0;
    short SQL_CURSOR_KEYSET_DRIVEN = 1;
    short SQL_CURSOR_DYNAMIC = 2;
    short SQL_CURSOR_STATIC = 3;

    int SQL_MODE_READ_WRITE = 0;
    int SQL_MODE_READ_ONLY = 1;

    /**
     * SQL_NULL_DATA marks NULL in a length/indicator, both when binding a parameter and when
     * SQLGetData reports a column. SQL_NO_TOTAL means the driver cannot say how much data remains.
     * SQL_NTS passed as a length means the string is null-terminated.
     */
    short SQL_NULL_DATA = -1;
    short SQL_NTS = -3;
    short SQL_NO_TOTAL = -4;

    short SQL_TRUE = 1;
    short SQL_FALSE = 0;

    // Standard SQL data types
    short SQL_CHAR = 1;
    /**
     * Codes for the parameterType of SQLBindParameter and the dataType of SQLGetTypeInfoW; 9 to 11
     * and 91 to 93 both name date, time and timestamp, and both sets are defined here.
     */
    short SQL_NUMERIC = 2;
    short SQL_DECIMAL = 3;
    short SQL_INTEGER = 4;
    short SQL_SMALLINT = 5;
    short SQL_FLOAT = 6;
    short SQL_REAL = 7;
    short SQL_DOUBLE = 8;
    short SQL_DATE = 9;
    short SQL_TIME = 10;
    short SQL_TIMESTAMP = 11;
    short SQL_VARCHAR = 12;

    // Non-standard SQL data types
    short SQL_LONGVARCHAR = -1;
    /**
     * SQL_WCHAR, SQL_WVARCHAR and SQL_WLONGVARCHAR are the wide-character forms of SQL_CHAR,
     * SQL_VARCHAR and SQL_LONGVARCHAR.
     */
    short SQL_BINARY = -2;
    short SQL_VARBINARY = -3;
    short SQL_LONGVARBINARY = -4;
    short SQL_BIGINT = -5;
    short SQL_TINYINT = -6;
    short SQL_BIT = -7;

    short SQL_WCHAR = -8;
    short SQL_WVARCHAR = -9;
    short SQL_WLONGVARCHAR = -10;
    short SQL_TYPE_DATE = 91;
    short SQL_TYPE_TIME = 92;
    short SQL_TYPE_TIMESTAMP = 93;

    short SQL_DECFLOAT = -360;
    /**
     * The offsets build the signed and unsigned C codes below from SQL type codes. SQL_C_SSHORT is
     * SQL_SMALLINT 5 plus -20, giving -15. SQL_C_USHORT is 5 plus -22, giving -17. The same holds
     * for INTEGER 4, TINYINT -6 and BIGINT -5.
     */
    short SQL_SIGNED_OFFSET = -20;
    short SQL_UNSIGNED_OFFSET = -22;

    // C datatype to SQL datatype mapping
    short SQL_C_CHAR = 1;
    /**
     * C buffer codes for the valueType of SQLBindParameter and the targetType of SQLGetData; they
     * describe the Java-side buffer the driver converts to or from, and SQL_C_WCHAR buffers hold
     * units of the width chosen in load.
     */
    short SQL_C_WCHAR = -8;
    short SQL_C_SSHORT = -15;
    short SQL_C_USHORT = -17;
    short SQL_C_SLONG = -16;
    short SQL_C_ULONG = -18;
    short SQL_C_FLOAT = 7;
    short SQL_C_DOUBLE = 8;
    short SQL_C_BIT = -7;
    short SQL_C_STINYINT = -26;
    short SQL_C_UTINYINT = -28;
    short SQL_C_SBIGINT = -25;
    short SQL_C_UBIGINT = -27;
    short SQL_C_BINARY = -2;
    short SQL_C_DATE = 9;
    short SQL_C_TIME = 10;
    short SQL_C_TIMESTAMP = 11;
    short SQL_C_TYPE_DATE = 91;
    short SQL_C_TYPE_TIME = 92;
    short SQL_C_TYPE_TIMESTAMP = 93;

    // Connection control

    short SQL_DRIVER_NOPROMPT = 0;
    /**
     * Values for the driverCompletion argument of SQLDriverConnectW; only SQL_DRIVER_NOPROMPT
     * forbids the driver from asking the user for missing details.
     */
    short SQL_DRIVER_COMPLETE = 1;
    short SQL_DRIVER_PROMPT = 2;
    short SQL_DRIVER_COMPLETE_REQUIRED = 3;

    short SQL_AUTOCOMMIT_OFF = 0;
    short SQL_AUTOCOMMIT_ON = 1;

    short SQL_COMMIT = 0;
    short SQL_ROLLBACK = 1;

    // Metadata
    short SQL_COLUMN_UNSIGNED = 8;
    /**
     * Field identifiers for SQLColAttributeW; text answers such as SQL_COLUMN_TYPE_NAME come back
     * in characterAttribute and numeric ones such as SQL_COLUMN_AUTO_INCREMENT in
     * numericAttribute.
     */
    short SQL_COLUMN_MONEY = 9;
    short SQL_COLUMN_UPDATABLE = 10;
    short SQL_COLUMN_AUTO_INCREMENT = 11;
    short SQL_COLUMN_CASE_SENSITIVE = 12; // 0 - not sensitive, 1 - sensitive
    short SQL_COLUMN_SEARCHABLE = 13;
    short SQL_COLUMN_TYPE_NAME = 14;
    short SQL_COLUMN_TABLE_NAME = 15;
    short SQL_COLUMN_SCHEMA_NAME = 16;
    short SQL_COLUMN_CATALOG_NAME = 17;
    short SQL_COLUMN_LABEL = 18;

    /**
     * Descriptor field identifiers, also accepted as fieldIdentifier by SQLColAttributeW.
     */
    short SQL_DESC_CONCISE_TYPE = 2;
    short SQL_DESC_TYPE = 1002;
    short SQL_DESC_LENGTH = 1003;
    short SQL_DESC_PRECISION = 1005;
    short SQL_DESC_SCALE = 1006;
    short SQL_DESC_NULLABLE = 1008;
    short SQL_DESC_NAME = 1011;

    // GetInfo

    short SQL_MAX_DRIVER_CONNECTIONS = 0;
    /**
     * Information types for SQLGetInfoW. Some, such as SQL_DBMS_NAME, answer with a string written
     * to infoValue. Others answer with a number or bitmask read from the start of the same buffer.
     * The caller must know which form each code uses.
     */
    short SQL_MAX_CONCURRENT_ACTIVITIES = 1;
    short SQL_DRIVER_NAME = 6;
    short SQL_DRIVER_VER = 7;
    short SQL_SEARCH_PATTERN_ESCAPE = 14;
    short SQL_ODBC_SQL_CONFORMANCE = 15;
    short SQL_DBMS_NAME = 17;
    short SQL_DBMS_VER = 18;
    short SQL_ACCESSIBLE_TABLES = 19;
    short SQL_ACCESSIBLE_PROCEDURES = 20;
    short SQL_PROCEDURES = 21;
    short SQL_CONCAT_NULL_BEHAVIOR = 22;
    short SQL_CURSOR_COMMIT_BEHAVIOR = 23;
    short SQL_CURSOR_ROLLBACK_BEHAVIOR = 24;
    short SQL_DATA_SOURCE_READ_ONLY = 25;
    short SQL_DEFAULT_TXN_ISOLATION = 26;
    short SQL_EXPRESSIONS_IN_ORDERBY = 27;
    short SQL_IDENTIFIER_CASE = 28;
    short SQL_IDENTIFIER_QUOTE_CHAR = 29;
    short SQL_MAX_COLUMN_NAME_LEN = 30;
    short SQL_MAX_CURSOR_NAME_LEN = 31;
    short SQL_MAX_SCHEMA_NAME_LEN = 32;
    short SQL_MAX_PROCEDURE_NAME_LEN = 33;
    short SQL_MAX_CATALOG_NAME_LEN = 34;
    short SQL_MAX_TABLE_NAME_LEN = 35;
    short SQL_MULT_RESULT_SETS = 36;
    short SQL_MULTIPLE_ACTIVE_TXN = 37;
    short SQL_OUTER_JOINS = 38;
    short SQL_SCHEMA_TERM = 39;
    short SQL_PROCEDURE_TERM = 40;
    short SQL_CATALOG_NAME_SEPARATOR = 41;
    short SQL_CATALOG_TERM = 42;
    short SQL_TXN_CAPABLE = 46;
    short SQL_USER_NAME = 47;
    short SQL_CONVERT_FUNCTIONS = 48;
    short SQL_NUMERIC_FUNCTIONS = 49;
    short SQL_STRING_FUNCTIONS = 50;
    short SQL_SYSTEM_FUNCTIONS = 51;
    short SQL_TIMEDATE_FUNCTIONS = 52;
    /**
     * Each SQL_CONVERT_* code asks which target types one source type converts to, and the answer
     * is a bitmask of the SQL_CVT_* values.
     */
    short SQL_CONVERT_BIGINT = 53;
    short SQL_CONVERT_BINARY = 54;
    short SQL_CONVERT_BIT = 55;
    short SQL_CONVERT_CHAR = 56;
    short SQL_CONVERT_DATE = 57;
    short SQL_CONVERT_DECIMAL = 58;
    short SQL_CONVERT_DOUBLE = 59;
    short SQL_CONVERT_FLOAT = 60;
    short SQL_CONVERT_INTEGER = 61;
    short SQL_CONVERT_LONGVARCHAR = 62;
    short SQL_CONVERT_NUMERIC = 63;
    short SQL_CONVERT_REAL = 64;
    short SQL_CONVERT_SMALLINT = 65;
    short SQL_CONVERT_TIME = 66;
    short SQL_CONVERT_TIMESTAMP = 67;
    short SQL_CONVERT_TINYINT = 68;
    short SQL_CONVERT_VARBINARY = 69;
    short SQL_CONVERT_VARCHAR = 70;
    short SQL_CONVERT_LONGVARBINARY = 71;
    short SQL_TXN_ISOLATION_OPTION = 72;
    short SQL_INTEGRITY = 73;
    short SQL_CORRELATION_NAME = 74;
    short SQL_NON_NULLABLE_COLUMNS = 75;
    short SQL_POSITIONED_STATEMENTS = 80;
    short SQL_FILE_USAGE = 84;
    short SQL_NULL_COLLATION = 85;
    short SQL_ALTER_TABLE = 86;
    short SQL_COLUMN_ALIAS = 87;
    short SQL_GROUP_BY = 88;
    short SQL_KEYWORDS = 89;
    short SQL_ORDER_BY_COLUMNS_IN_SELECT = 90;
    short SQL_SCHEMA_USAGE = 91;
    short SQL_CATALOG_USAGE = 92;
    short SQL_QUOTED_IDENTIFIER_CASE = 93;
    short SQL_SPECIAL_CHARACTERS = 94;
    short SQL_SUBQUERIES = 95;
    short SQL_UNION = 96;
    short SQL_MAX_COLUMNS_IN_GROUP_BY = 97;
    short SQL_MAX_COLUMNS_IN_INDEX = 98;
    short SQL_MAX_COLUMNS_IN_ORDER_BY = 99;
    short SQL_MAX_COLUMNS_IN_SELECT = 100;
    short SQL_MAX_COLUMNS_IN_TABLE = 101;
    short SQL_MAX_INDEX_SIZE = 102;
    short SQL_MAX_ROW_SIZE_INCLUDES_LONG = 103;
    short SQL_MAX_ROW_SIZE = 104;
    short SQL_MAX_STATEMENT_LEN = 105;
    short SQL_MAX_TABLES_IN_SELECT = 106;
    short SQL_MAX_USER_NAME_LEN = 107;
    short SQL_MAX_CHAR_LITERAL_LEN = 108;

    short SQL_MAX_BINARY_LITERAL_LEN = 112;
    short SQL_LIKE_ESCAPE_CLAUSE = 113; // 'Y' or 'N'
    short SQL_CATALOG_LOCATION = 114;

    short SQL_SQL_CONFORMANCE = 118;

    //odbc_SQL_CONFORMANCE values
    short SQL_OSC_MINIMUM = 0;
    short SQL_OSC_CORE = 1;
    short SQL_OSC_EXTENDED = 2;

    /**
     * SQL_CB_NULL and SQL_CB_NON_NULL answer SQL_CONCAT_NULL_BEHAVIOR, while SQL_CB_DELETE,
     * SQL_CB_CLOSE and SQL_CB_PRESERVE answer the two cursor behavior codes; the prefix is shared
     * but 0 and 1 mean different things in each.
     */
    short SQL_CB_NULL = 0;
    short SQL_CB_NON_NULL = 1;

    short SQL_CB_DELETE = 0;
    short SQL_CB_CLOSE = 1;
    short SQL_CB_PRESERVE = 2;

    //SQL_IDENTIFIER_CASE values
    short SQL_IC_UPPER = 1;
    short SQL_IC_LOWER = 2;
    short SQL_IC_SENSITIVE = 3; // case-sensitive
    short SQL_IC_MIXED = 4; //case-insensitive

    // alter table support bitmasks
    int SQL_AT_ADD_COLUMN = 1;
    int SQL_AT_DROP_COLUMN = 2;

    // SQL_NULL_COLLATION values
    short SQL_NC_HIGH = 0; // NULL values are sorted at the end of the list, depending on the ordering (ascending or descending)
    short SQL_NC_LOW = 1; // NULL values are sorted at the start of the list, depending on the ordering (ascending or descending)
    short SQL_NC_START = 2; // NULL values are sorted at the start of the list, regardless of the ordering (ascending or descending)
    short SQL_NC_END = 4; // NULL values are sorted at the end of the list, regardless of the ordering (ascending or descending)

    /**
     * Answers compared as single-character strings, not numbers.
     */
    String SQL_OJ_NOT_SUPPORTED = "N";
    String SQL_OJ_SUPPORTED = "Y";

    // SQL_OUTER_JOINS answers: N, Y, P (partial) or F (full)
    String SQL_OJ_PARTIAL = "P";
    String SQL_OJ_FULL = "F";

    // transaction capabilities
    short SQL_TC_NONE = 0;
    short SQL_TC_DML = 1;// only dml
    short SQL_TC_ALL = 2;// dml and ddl
    short SQL_TC_DDL_COMMIT = 3;// doesn't allow DDL within mult txn
    short SQL_TC_DDL_IGNORE = 4;// ignores ddl within mult txns

    // conversion options

    int SQL_CVT_CHAR = 1;
    /**
     * One bit per target type, each twice the one before; an answer of 9 means conversion to
     * SQL_CVT_CHAR (1) and SQL_CVT_INTEGER (8) and nothing else.
     */
    int SQL_CVT_NUMERIC = 2;
    int SQL_CVT_DECIMAL = 4;
    int SQL_CVT_INTEGER = 8;
    int SQL_CVT_SMALLINT = 16;
    int SQL_CVT_FLOAT = 32;
    int SQL_CVT_REAL = 64;
    int SQL_CVT_DOUBLE = 128;
    int SQL_CVT_VARCHAR = 256;
    int SQL_CVT_LONGVARCHAR = 512;
    int SQL_CVT_BINARY = 1024;
    int SQL_CVT_VARBINARY = 2048;
    int SQL_CVT_BIT = 4096;
    int SQL_CVT_TINYINT = 8192;
    int SQL_CVT_BIGINT = 16384;
    int SQL_CVT_DATE = 32768;
    int SQL_CVT_TIME = 65536;
    int SQL_CVT_TIMESTAMP = 131072;
    int SQL_CVT_LONGVARBINARY = 262144;
    int SQL_CVT_INTERVAL_YEAR_MONTH = 524288;
    int SQL_CVT_INTERVAL_DAY_TIME = 1048576;
    int SQL_CVT_WCHAR = 2097152;
    int SQL_CVT_WLONGVARCHAR = 4194304;
    int SQL_CVT_WVARCHAR = 8388608;
    int SQL_CVT_GUID = 16777216;

    // conversion functions for SQL_CONVERT_FUNCTIONS

    int SQL_FN_CVT_CONVERT = 1;
    /**
     * An answer of 3 means both CONVERT and CAST are supported.
     */
    int SQL_FN_CVT_CAST = 2;

    // numeric functions

    int SQL_FN_NUM_ABS = 1;
    /**
     * Bits of the SQL_NUMERIC_FUNCTIONS answer; 1 + 32 + 512 = 545 reports ABS, CEILING and FLOOR.
     */
    int SQL_FN_NUM_ACOS = 2;
    int SQL_FN_NUM_ASIN = 4;
    int SQL_FN_NUM_ATAN = 8;
    int SQL_FN_NUM_ATAN2 = 16;
    int SQL_FN_NUM_CEILING = 32;
    int SQL_FN_NUM_COS = 64;
    int SQL_FN_NUM_COT = 128;
    int SQL_FN_NUM_EXP = 256;
    int SQL_FN_NUM_FLOOR = 512;
    int SQL_FN_NUM_LOG = 1024;
    int SQL_FN_NUM_MOD = 2048;
    int SQL_FN_NUM_SIGN = 4096;
    int SQL_FN_NUM_SIN = 8192;
    int SQL_FN_NUM_SQRT = 16384;
    int SQL_FN_NUM_TAN = 32768;
    int SQL_FN_NUM_PI = 65536;
    int SQL_FN_NUM_RAND = 131072;
    int SQL_FN_NUM_DEGREES = 262144;
    int SQL_FN_NUM_LOG10 = 524288;
    int SQL_FN_NUM_POWER = 1048576;
    int SQL_FN_NUM_RADIANS = 2097152;
    int SQL_FN_NUM_ROUND = 4194304;
    int SQL_FN_NUM_TRUNCATE = 8388608;

    // string functions

    int SQL_FN_STR_CONCAT = 1;
    /**
     * Bits from 65536 up exceed a short's range of 32767, so these masks, like the other function
     * groups, are int.
     */
    int SQL_FN_STR_INSERT = 2;
    int SQL_FN_STR_LEFT = 4;
    int SQL_FN_STR_LTRIM = 8;
    int SQL_FN_STR_LENGTH = 16;
    int SQL_FN_STR_LOCATE = 32;
    int SQL_FN_STR_LCASE = 64;
    int SQL_FN_STR_REPEAT = 128;
    int SQL_FN_STR_REPLACE = 256;
    int SQL_FN_STR_RIGHT = 512;
    int SQL_FN_STR_RTRIM = 1024;
    int SQL_FN_STR_SUBSTRING = 2048;
    int SQL_FN_STR_UCASE = 4096;
    int SQL_FN_STR_ASCII = 8192;
    int SQL_FN_STR_CHAR = 16384;
    int SQL_FN_STR_DIFFERENCE = 32768;
    int SQL_FN_STR_LOCATE_2 = 65536;
    int SQL_FN_STR_SOUNDEX = 131072;
    int SQL_FN_STR_SPACE = 262144;
    int SQL_FN_STR_BIT_LENGTH = 524288;
    int SQL_FN_STR_CHAR_LENGTH = 1048576;
    int SQL_FN_STR_CHARACTER_LENGTH = 2097152;
    int SQL_FN_STR_OCTET_LENGTH = 4194304;
    int SQL_FN_STR_POSITION = 8388608;

    // system functions

    int SQL_FN_SYS_USERNAME = 1;
    int SQL_FN_SYS_DBNAME = 2;
    int SQL_FN_SYS_IFNULL = 4;

    // timedate functions

    int SQL_FN_TD_NOW = 1;
    int SQL_FN_TD_CURDATE = 2;
    int SQL_FN_TD_DAYOFMONTH = 4;
    int SQL_FN_TD_DAYOFWEEK = 8;
    int SQL_FN_TD_DAYOFYEAR = 16;
    int SQL_FN_TD_MONTH = 32;
    int SQL_FN_TD_QUARTER = 64;
    int SQL_FN_TD_WEEK = 128;
    int SQL_FN_TD_YEAR = 256;
    int SQL_FN_TD_CURTIME = 512;
    int SQL_FN_TD_HOUR = 1024;
    int SQL_FN_TD_MINUTE = 2048;
    int SQL_FN_TD_SECOND = 4096;
    int SQL_FN_TD_TIMESTAMPADD = 8192;
    int SQL_FN_TD_TIMESTAMPDIFF = 16384;
    int SQL_FN_TD_DAYNAME = 32768;
    int SQL_FN_TD_MONTHNAME = 65536;
    int SQL_FN_TD_CURRENT_DATE = 131072;
    int SQL_FN_TD_CURRENT_TIME = 262144;
    int SQL_FN_TD_CURRENT_TIMESTAMP = 524288;
    int SQL_FN_TD_EXTRACT = 1048576;

    /**
     * A single value is used for SQL_ATTR_TXN_ISOLATION and SQL_DEFAULT_TXN_ISOLATION. In the
     * SQL_TXN_ISOLATION_OPTION answer the bits combine, so 10 means read committed and
     * serializable.
     */
    int SQL_TXN_READ_UNCOMMITTED = 1;
    int SQL_TXN_READ_COMMITTED = 2;
    int SQL_TXN_REPEATABLE_READ = 4;
    int SQL_TXN_SERIALIZABLE = 8;

    // SQL_NON_NULLABLE_COLUMNS values
    short SQL_NNC_NULL = 0;
    short SQL_NNC_NON_NULL = 1;

    /**
     * Answers for SQL_CORRELATION_NAME.
     */
    short SQL_CN_NONE = 0;
    short SQL_CN_DIFFERENT = 1;
    short SQL_CN_ANY = 2;

    // SQL_POSITIONED_STATEMENTS masks

    int SQL_PS_POSITIONED_DELETE = 1;
    int SQL_PS_POSITIONED_UPDATE = 2;
    int SQL_PS_SELECT_FOR_UPDATE = 4;

    // SQL_FILE_USAGE values

    short SQL_FILE_NOT_SUPPORTED = 0;
    short SQL_FILE_TABLE = 1;
    short SQL_FILE_CATALOG = 2;

    // SQL_GROUP_BY values

    short SQL_GB_NOT_SUPPORTED = 0;
    short SQL_GB_GROUP_BY_EQUALS_SELECT = 1;
    short SQL_GB_GROUP_BY_CONTAINS_SELECT = 2;
    short SQL_GB_NO_RELATION = 3;
    short SQL_GB_COLLATE = 4;

    // SQL_SCHEMA_USAGE masks

    int SQL_SU_DML_STATEMENTS = 0x00000001;
    /**
     * Schema and catalog usage masks share one bit layout, so the same test works on either
     * answer.
     */
    int SQL_SU_PROCEDURE_INVOCATION = 0x00000002;
    int SQL_SU_TABLE_DEFINITION = 0x00000004;
    int SQL_SU_INDEX_DEFINITION = 0x00000008;
    int SQL_SU_PRIVILEGE_DEFINITION = 0x00000010;

    //-- SQL_CATALOG_USAGE masks

    int SQL_CU_DML_STATEMENTS = 0x00000001;
    int SQL_CU_PROCEDURE_INVOCATION = 0x00000002;
    int SQL_CU_TABLE_DEFINITION = 0x00000004;
    int SQL_CU_INDEX_DEFINITION = 0x00000008;
    int SQL_CU_PRIVILEGE_DEFINITION = 0x00000010;

    // SQL_SUBQUERIES masks

    int SQL_SQ_COMPARISON = 0x00000001;
    int SQL_SQ_EXISTS = 0x00000002;
    int SQL_SQ_IN = 0x00000004;
    int SQL_SQ_QUANTIFIED = 0x00000008;
    int SQL_SQ_CORRELATED_SUBQUERIES = 0x00000010;

    // SQL_UNION masks

    int SQL_U_UNION = 0x00000001;
    int SQL_U_UNION_ALL = 0x00000002;

    // SQL_CATALOG_LOCATION

    short SQL_CL_START = 0x0001;
    /**
     * Answers for SQL_CATALOG_LOCATION, telling whether the catalog part comes first or last in a
     * qualified name.
     */
    short SQL_CL_END = 0x0002;

    // SQL_SQL_CONFORMANCE bit masks

    int SQL_SC_SQL92_ENTRY = 0x00000001;
    int SQL_SC_FIPS127_2_TRANSITIONAL = 0x00000002;
    int SQL_SC_SQL92_INTERMEDIATE = 0x00000004;
    int SQL_SC_SQL92_FULL = 0x00000008;

    /**
     * SQL_ALL_TYPES is for SQLGetTypeInfoW and SQL_QUICK/SQL_ENSURE for the reserved argument of
     * SQLStatisticsW. The fetch directions serve SQLFetchScroll, SQLDataSourcesW and SQLDriversW.
     * SQL_FETCH_FIRST_USER and SQL_FETCH_FIRST_SYSTEM restrict a data source listing to one kind.
     */
    short SQL_ALL_TYPES = 0;
    short SQL_QUICK = 0;
    short SQL_ENSURE = 1;
    short SQL_FETCH_NEXT = 1;
    short SQL_FETCH_FIRST = 2;
    short SQL_FETCH_FIRST_USER = 31;
    short SQL_FETCH_FIRST_SYSTEM = 32;

    /**
     * ioType values for SQLBindParameter; SQL_RESULT_COL is not an ioType but appears in procedure
     * column listings.
     */
    short SQL_PARAM_INPUT = 1;
    short SQL_PARAM_INPUT_OUTPUT = 2;
    short SQL_RESULT_COL = 3;
    short SQL_PARAM_OUTPUT = 4;

    /**
     * Value for SQL_ATTR_ODBC_VERSION, set on the environment before any connection is allocated
     * from it.
     */
    int SQL_OV_ODBC3 = 3;


    /**
     * One entry per driver manager that load can try, pairing the base library name with the
     * SQLWCHAR width in bytes its wide functions use: 2 for unixODBC and Windows, 4 for iODBC.
     */
    enum LibraryType {
        UNIXODBC("odbc", 2),
        IODBC("iodbc", 4),
        WIN32("odbc32", 2);

        /**
         * Consulted only on platforms that are neither Windows nor Linux, in this order, before
         * the bare name.
         */
        private static final List<String> MACOS_SEARCH_PATHS
            = List.of("/opt/homebrew/lib", "/usr/local/lib");

        private final String libraryName;
        private final int wideCharSize;

        LibraryType(final String libraryName, final int wideCharSize) {
            this.libraryName = libraryName;
            this.wideCharSize = wideCharSize;
        }

        /**
         * Fixes the order load tries: only odbc32 on Windows, otherwise unixODBC before iODBC, so
         * a system with both uses unixODBC.
         */
        public static List<LibraryType> forCurrentPlatform() {
            return Platform.isWindows() ? List.of(WIN32) : List.of(UNIXODBC, IODBC);
        }

        /**
         * Returns names for Native.load, most specific first. On Windows and Linux it is just the
         * base name, left to the normal library search. Elsewhere full paths are added via
         * System.mapLibraryName; for UNIXODBC on macOS that gives /opt/homebrew/lib/libodbc.dylib,
         * /usr/local/lib/libodbc.dylib, then odbc.
         */
        public List<String> getLibraryNames() {
            // Assuming that, on macOS, Homebrew installed the ODBC driver manager, we prepend
            // some common homebrew paths to the library names
            if (Platform.isWindows() || Platform.isLinux()) {
                return List.of(libraryName);
            }
            final var names = new ArrayList<String>();
            for (final var path : MACOS_SEARCH_PATHS) {
                names.add(path + File.separator + System.mapLibraryName(libraryName));
            }
            names.add(libraryName);
            return List.copyOf(names);
        }

        public int getWideCharSize() {
            return wideCharSize;
        }
    }

    /**
     * Built once, when the interface is initialized. If load throws, the first access fails with
     * ExceptionInInitializerError wrapping the IllegalStateException. Later accesses fail with
     * NoClassDefFoundError and do not retry.
     */
    OdbcLibrary INSTANCE = load();

    private static OdbcLibrary load() {
        // OPTION_TYPE_MAPPER makes JNA consult OdbcTypeMapper for the arguments and results of
        // every method in this interface, on every attempt.
        final Map<String, ?> options = Map.of(
            Library.OPTION_TYPE_MAPPER,
            OdbcTypeMapper.INSTANCE
        );
        // Keeps each attempt's failure so the final exception shows why every candidate failed.
        final var errors = new ArrayList<Throwable>(0);
        // Every name tried, in order, for the error message.
        final var names = new ArrayList<String>();
        for (final var type : LibraryType.forCurrentPlatform()) {
            for (final var name : type.getLibraryNames()) {
                names.add(name);
                try {
                    // Native.load reports a missing or unusable library with UnsatisfiedLinkError,
                    // an Error, which is why the catch takes Throwable.
                    final var library = Native.load(name, OdbcLibrary.class, options);
                    // Set only after a successful load, so the width matches the manager in use;
                    // the return right after means no later candidate can overwrite it.
                    JnaUtil.setWideCharSize(type.getWideCharSize());
                    // The supplier builds the message only if INFO is enabled on this logger,
                    // which is named after OdbcInvocationHandler.
                    Logger.getLogger(OdbcInvocationHandler.class.getName())
                        .info(
                            () -> "Loaded ODBC library '"
                                + name
                                + "'; using it for ODBC calls (SQLWCHAR size: "
                                + JnaUtil.wcharSize() + ")"
                        );
                    // Callers get the wrapped proxy, never the raw one, so every call passes
                    // through OdbcInvocationHandler.
                    return OdbcInvocationHandler.wrap(library);
                } catch (Throwable e) {
                    errors.add(e);
                }
            }
        }
        // Reached only when every name failed; on Linux the list reads 'odbc', 'iodbc'.
        final var error = new IllegalStateException(
            "Unable to load ODBC library; tried loading "
                + names.stream().map(x -> "'" + x + "'").collect(Collectors.joining(", "))
                + ". Make sure you have an ODBC driver manager installed"
                + " and properly configured on your system."
        );
        // Each cause is attached as suppressed in attempt order, keeping its own stack trace.
        for (final var e : errors) {
            error.addSuppressed(e);
        }
        throw error;
    }

    /**
     * Allocates a handle under inputHandle, its parent (environment for a connection, connection
     * for a statement), and writes it into outputHandle; each one is later released with
     * SQLFreeHandle.
     */
    OdbcStatus SQLAllocHandle(
        OdbcHandle.Type handleType,
        OdbcHandle inputHandle,
        PointerByReference outputHandle
    );

    /**
     * Binds a buffer to the parameter marker numbered from 1. The driver reads parameterValuePtr
     * and strLenOrIndPtr at execution, not during this call. Both must stay valid until SQLExecute
     * or SQLExecDirectW has run.
     */
    OdbcStatus SQLBindParameter(
        OdbcHandle.Statement statementHandle,
        short parameterNumber,
        short ioType,
        short valueType,
        short parameterType,
        long columnSize,
        short decimalDigits,
        Pointer parameterValuePtr,
        long bufferLength,
        LongByReference strLenOrIndPtr
    );

    /**
     * Overload letting a JNA ByReference holder such as IntByReference serve as the value buffer.
     */
    OdbcStatus SQLBindParameter(
        OdbcHandle.Statement statementHandle,
        short parameterNumber,
        short ioType,
        short valueType,
        short parameterType,
        long columnSize,
        short decimalDigits,
        ByReference parameterValuePtr,
        long bufferLength,
        LongByReference strLenOrIndPtr
    );

    /**
     * Overload for structure buffers passed by address, such as date and time values bound with a
     * SQL_C_TYPE_* value type.
     */
    OdbcStatus SQLBindParameter(
        OdbcHandle.Statement statementHandle,
        short parameterNumber,
        short ioType,
        short valueType,
        short parameterType,
        long columnSize,
        short decimalDigits,
        Structure.ByReference parameterValuePtr,
        long bufferLength,
        LongByReference strLenOrIndPtr
    );

    OdbcStatus SQLBindParameter(
        OdbcHandle.Statement statementHandle,
        short parameterNumber,
        short ioType,
        short valueType,
        short parameterType,
        long columnSize,
        short decimalDigits,
        String parameterValuePtr,
        long bufferLength,
        LongByReference strLenOrIndPtr
    );

    /**
     * Frees a handle, which must not be used afterwards; statements go before their connection and
     * connections before their environment.
     */
    OdbcStatus SQLFreeHandle(OdbcHandle.Type handleType, OdbcHandle handle);

    /**
     * Cancels work in progress on a connection or statement; it may be called from another thread
     * while that work runs.
     */
    OdbcStatus SQLCancelHandle(OdbcHandle.Type handleType, OdbcHandle handle);

    /**
     * Lists one data source per call. The first call passes a SQL_FETCH_FIRST variant and later
     * calls pass SQL_FETCH_NEXT, until the status reports no more data. Buffer byte sizes depend
     * on the SQLWCHAR width set in load.
     */
    OdbcStatus SQLDataSourcesW(
        OdbcHandle.Environment env,
        short direction,
        Pointer serverName,
        short serverNameBufferLength,
        ShortByReference serverNameLength,
        Pointer description,
        short descriptionBufferLength,
        ShortByReference descriptionLength
    );

    /**
     * Connects with a connection string. With SQL_DRIVER_NOPROMPT, windowHandle can be null, and
     * missing details make the call fail instead of prompting. The completed string the driver
     * used lands in outConnectionString.
     */
    OdbcStatus SQLDriverConnectW(
        OdbcHandle.Connection connection,
        Pointer windowHandle,
        String inConnectionString,
        short stringLength,
        Pointer outConnectionString,
        short outConnectionStringBufferLength,
        ShortByReference outStringLength,
        short driverCompletion
    );

    /**
     * Lists installed drivers with the same first-then-next pattern as SQLDataSourcesW.
     */
    OdbcStatus SQLDriversW(
        OdbcHandle.Environment env,
        short direction,
        Pointer driverDescription,
        short driverDescriptionBufferLength,
        ShortByReference driverDescriptionLength,
        Pointer attributes,
        short attributesBufferLength,
        ShortByReference attributesLength
    );

    /**
     * Ends the session only; the connection handle stays allocated until SQLFreeHandle and can
     * connect again.
     */
    OdbcStatus SQLDisconnect(OdbcHandle.Connection connection);

    /**
     * Prepares and runs the text in one step; textLength may be SQL_NTS, and any parameters must
     * already be bound.
     */
    OdbcStatus SQLExecDirectW(
        OdbcHandle.Statement statementHandle,
        String statementText,
        int textLength
    );

    /**
     * Runs the statement prepared earlier by SQLPrepareW on this handle, reading the parameter
     * buffers bound at this moment.
     */
    OdbcStatus SQLExecute(OdbcHandle.Statement statementHandle);

    /**
     * Advances to the next row; past the last row it returns a no-data status rather than an
     * error.
     */
    OdbcStatus SQLFetch(OdbcHandle.Statement statementHandle);

    /**
     * The offset only matters for orientations other than SQL_FETCH_NEXT and SQL_FETCH_FIRST.
     */
    OdbcStatus SQLFetchScroll(
        OdbcHandle.Statement statementHandle,
        short fetchOrientation,
        long fetchOffset
    );

    /**
     * handleType chooses whether the commit or rollback covers one connection or every connection
     * of an environment.
     */
    OdbcStatus SQLEndTran(OdbcHandle.Type handleType, OdbcHandle handle, short completionType);

    /**
     * Reads a column of the current row, numbered from 1, converting it to targetType. strLenOrInd
     * receives SQL_NULL_DATA, SQL_NO_TOTAL or the length available. A length above bufferLength
     * means truncation, and the next call returns the rest.
     */
    OdbcStatus SQLGetData(
        OdbcHandle.Statement statementHandle,
        short columnNumber,
        short targetType,
        Pointer targetValue,
        long bufferLength,
        LongByReference strLenOrInd
    );

    OdbcStatus SQLGetData(
        OdbcHandle.Statement statementHandle,
        short columnNumber,
        short targetType,
        Structure targetValue,
        long bufferLength,
        LongByReference strLenOrInd
    );

    OdbcStatus SQLGetData(
        OdbcHandle.Statement statementHandle,
        short columnNumber,
        short targetType,
        Structure.ByReference targetValue,
        long bufferLength,
        LongByReference strLenOrInd
    );

    /**
     * Overload reading fixed-size values such as integers or doubles into a JNA ByReference
     * holder.
     */
    OdbcStatus SQLGetData(
        OdbcHandle.Statement statementHandle,
        short columnNumber,
        short targetType,
        ByReference targetValue,
        long bufferLength,
        LongByReference strLenOrInd
    );

    /**
     * String answers come back in infoValue with their length in bytes in stringLengthPtr; numeric
     * answers are read from the start of the same buffer.
     */
    OdbcStatus SQLGetInfoW(
        OdbcHandle.Connection connection,
        short infoType,
        Pointer infoValue,
        short bufferLength,
        ShortByReference stringLengthPtr
    );

    /**
     * Opens a result set describing supported data types; SQL_ALL_TYPES asks for all of them.
     */
    OdbcStatus SQLGetTypeInfoW(OdbcHandle.Statement statementHandle, short dataType);

    OdbcStatus SQLNativeSqlW(
        OdbcHandle.Connection connection,
        String inStatementText,
        int textLength1,
        Pointer outStatementText,
        int bufferLength,
        IntByReference textLength2Ptr
    );

    OdbcStatus SQLNumParams(
        OdbcHandle.Statement statementHandle,
        ShortByReference parameterCount);

    /**
     * A count of 0 means the statement produced no result set.
     */
    OdbcStatus SQLNumResultCols(
        OdbcHandle.Statement statementHandle,
        ShortByReference columnCount
    );

    /**
     * Describes one result column, numbered from 1; fieldIdentifier decides whether the answer
     * lands in characterAttribute or numericAttribute.
     */
    OdbcStatus SQLColAttributeW(
        OdbcHandle.Statement statementHandle,
        short columnNumber,
        short fieldIdentifier,
        Pointer characterAttribute,
        short bufferLength,
        ShortByReference stringLength,
        LongByReference numericAttribute
    );

    /**
     * Compiles the text once so SQLExecute can run it repeatedly with different bound values.
     */
    OdbcStatus SQLPrepareW(
        OdbcHandle.Statement statementHandle,
        String statementText,
        int textLength
    );

    /**
     * This and the catalog calls below open a result set on the statement, read with SQLFetch and
     * SQLGetData like any query; each name length may be SQL_NTS.
     */
    OdbcStatus SQLTablesW(
        OdbcHandle.Statement statementHandle,
        String catalogName,
        short nameLength1,
        String schemaName,
        short nameLength2,
        String tableName,
        short nameLength3,
        String tableType,
        short nameLength4
    );

    OdbcStatus SQLColumnsW(
        OdbcHandle.Statement statementHandle,
        String catalogName,
        short nameLength1,
        String schemaName,
        short nameLength2,
        String tableName,
        short nameLength3,
        String columnName,
        short nameLength4
    );

    /**
     * Given only the pk names, it lists foreign keys that point at that table; given only the fk
     * names, it lists keys that table points to.
     */
    OdbcStatus SQLForeignKeysW(
        OdbcHandle.Statement statementHandle,
        String pkCatalogName,
        short pkCatalogNameLength,
        String pkSchemaName,
        short pkSchemaNameLength,
        String pkTableName,
        short pkTableNameLength,
        String fkCatalogName,
        short fkCatalogNameLength,
        String fkSchemaName,
        short fkSchemaNameLength,
        String fkTableName,
        short fkTableNameLength
    );

    /**
     * Moves to the next result of a statement that produced several; after the last it returns a
     * no-data status.
     */
    OdbcStatus SQLMoreResults(OdbcHandle.Statement statementHandle);

    OdbcStatus SQLProceduresW(
        OdbcHandle.Statement statementHandle,
        String catalogName,
        short catalogNameLength,
        String schemaName,
        short schemaNameLength,
        String procName,
        short procNameLength
    );

    OdbcStatus SQLPrimaryKeysW(
        OdbcHandle.Statement statementHandle,
        String catalogName,
        short nameLength1,
        String schemaName,
        short nameLength2,
        String tableName,
        short nameLength3
    );

    OdbcStatus SQLProcedureColumnsW(
        OdbcHandle.Statement statementHandle,
        String catalogName,
        short catalogNameLength,
        String schemaName,
        short schemaNameLength,
        String procName,
        short procNameLength,
        String columnName,
        short columnNameLength
    );

    /**
     * Rows affected by the last UPDATE, INSERT or DELETE on this statement.
     */
    OdbcStatus SQLRowCount(OdbcHandle.Statement statementHandle, LongByReference rowCount);

    /**
     * unique chooses all indexes or unique ones only; reserved takes SQL_QUICK or SQL_ENSURE.
     */
    OdbcStatus SQLStatisticsW(
        OdbcHandle.Statement statementHandle,
        String catalogName,
        short catalogNameLength,
        String schemaName,
        short schemaNameLength,
        String tableName,
        short tableNameLength,
        short unique,
        short reserved
    );

    /**
     * Reads diagnostic record recNumber, from 1, for the handle that last reported an error or
     * warning. sqlState receives the five-character state plus a terminator. Callers raise
     * recNumber until no-data.
     */
    OdbcStatus SQLGetDiagRecW(
        OdbcHandle.Type handleType,
        OdbcHandle handle,
        short recNumber,
        Pointer sqlState,
        IntByReference nativeErrorPtr,
        Pointer messageText,
        short bufferLength,
        ShortByReference textLengthPtr
    );

    OdbcStatus SQLGetEnvAttr(
        OdbcHandle.Environment env,
        int attribute,
        Pointer value,
        int bufferLength,
        IntByReference stringLengthPtr
    );

    /**
     * Integer values such as SQL_OV_ODBC3 pass as the number itself in value.
     */
    OdbcStatus SQLSetEnvAttr(
        OdbcHandle.Environment env,
        int attribute,
        Pointer value,
        int stringLength
    );

    /**
     * Reads a connection attribute into a holder such as IntByReference, suited to integer
     * attributes.
     */
    OdbcStatus SQLGetConnectAttrW(
        OdbcHandle.Connection connection,
        int attribute,
        ByReference value,
        int bufferLength,
        IntByReference stringLengthPtr
    );

    /**
     * Pointer overload for text attributes such as SQL_ATTR_CURRENT_CATALOG, whose length comes
     * back in stringLengthPtr.
     */
    OdbcStatus SQLGetConnectAttrW(
        OdbcHandle.Connection connection,
        int attribute,
        Pointer value,
        int bufferLength,
        IntByReference stringLengthPtr
    );

    /**
     * Integer attributes such as SQL_ATTR_AUTOCOMMIT pass the value itself through the Pointer.
     */
    OdbcStatus SQLSetConnectAttrW(
        OdbcHandle.Connection connection,
        int attribute,
        Pointer value,
        int stringLength
    );

    /**
     * String overload for text attributes such as SQL_ATTR_CURRENT_CATALOG; stringLength may be
     * SQL_NTS.
     */
    OdbcStatus SQLSetConnectAttrW(
        OdbcHandle.Connection connection,
        int attribute,
        String value,
        int stringLength
    );

    /**
     * Statement attribute reads mirror the connection ones: a ByReference holder for integers, a
     * Pointer otherwise.
     */
    OdbcStatus SQLGetStmtAttrW(
        OdbcHandle.Statement statementHandle,
        int attribute,
        ByReference value,
        int bufferLength,
        IntByReference stringLengthPtr
    );

    OdbcStatus SQLGetStmtAttrW(
        OdbcHandle.Statement statementHandle,
        int attribute,
        Pointer value,
        int bufferLength,
        IntByReference stringLengthPtr
    );

    /**
     * For example SQL_ATTR_QUERY_TIMEOUT in seconds or SQL_ATTR_CURSOR_TYPE, each passed as the
     * number itself.
     */
    OdbcStatus SQLSetStmtAttrW(
        OdbcHandle.Statement statementHandle,
        int attribute,
        Pointer value, int stringLength
    );

    OdbcStatus SQLGetCursorNameW(
        OdbcHandle.Statement statementHandle,
        Pointer cursorName,
        short bufferLength,
        ShortByReference nameLengthPtr
    );

    /**
     * Names the statement's cursor for positioned UPDATE or DELETE statements.
     */
    OdbcStatus SQLSetCursorNameW(
        OdbcHandle.Statement statementHandle,
        String cursorName,
        short nameLength
    );

    /**
     * Closes the open result set so the statement can be executed again; with no cursor open it
     * returns an error.
     */
    OdbcStatus SQLCloseCursor(OdbcHandle.Statement statementHandle);
}
