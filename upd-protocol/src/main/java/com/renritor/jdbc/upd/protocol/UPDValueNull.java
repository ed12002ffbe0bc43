package com.renritor.jdbc.upd.protocol;

/**
 * SQL 타입(및 선택적인 타입 이름)을 지닌 null 값.
 */
public class UPDValueNull implements UPDValue {
    private static final String SEPARATOR = ":";
    private final int sqlType;
    private final String typeName;

    public UPDValueNull(int sqlType) {
        this.sqlType = sqlType;
        this.typeName = null;
    }

    public UPDValueNull(int sqlType, String typeName) {
        this.sqlType = sqlType;
        this.typeName = typeName;
    }

    public int getSqlType() {
        return sqlType;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * "{sqlType}:{typeName}" 형태로 직렬화한다. typeName 이 없는 경우에는 숫자만 쓴다.
     */
    public static String encode(UPDValueNull value) {
        // Example: type 12 without a name encodes as "12"; with name VARCHAR it encodes as
        // "12:VARCHAR".
        return value.typeName == null
            ? String.valueOf(value.sqlType)
            : value.sqlType + SEPARATOR + value.typeName;
    }

    /**
     * 구분자가 없으면 typeName = null, 있으면 앞부분을 sqlType, 뒷부분을 typeName 으로 파싱한다.
     */
    public static UPDValueNull decode(String wire) {
        // Splits at the first colon only, so "2003:a:b" decodes to type 2003 with name "a:b". wire
        // must be non-null and must start with an integer, or parsing throws.
        int idx = wire.indexOf(SEPARATOR);
        return idx < 0
            ? new UPDValueNull(Integer.parseInt(wire))
            : new UPDValueNull(Integer.parseInt(wire.substring(0, idx)), wire.substring(idx + 1));
    }
}
