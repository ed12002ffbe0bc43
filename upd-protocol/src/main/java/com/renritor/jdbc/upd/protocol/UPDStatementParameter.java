/*
 * Turns one bound statement parameter into the form the protocol sends: a JDBC type code plus a
 * string value, addressed either by position or by name. The static factory of takes the type from
 * a UPDValueObject's declared type (passed through UPDUtils.refineType), uses Types.NULL for a
 * UPDValueNull, or calls UPDUtils.inferType otherwise. It renders the value with
 * UPDUtils.toStringPresentation or UPDValueNull.encode.
 */
package com.renritor.jdbc.upd.protocol;

import java.sql.SQLException;
import java.sql.Types;

public class UPDStatementParameter {
    private final String name;
    private final int index;
    private final int type;
    private final String value;

    public UPDStatementParameter(String name, int index, int type, String value) {
        this.name = name;
        this.index = index;
        this.type = type;
        this.value = value;
    }

    public static UPDStatementParameter of(Object key, Object param) throws SQLException {
        int type;
        String value;
        if (param instanceof UPDValueObject wrapper) {
            type = UPDUtils.refineType(wrapper.getSqlType(), wrapper.getValue());
            value = UPDUtils.toStringPresentation(wrapper.getValue());
        } else if (param instanceof UPDValueNull) {
            type = Types.NULL;
            value = UPDValueNull.encode((UPDValueNull) param);
        } else {
            type = UPDUtils.inferType(param);
            value = UPDUtils.toStringPresentation(param);
        }
        // Key 가 Number 이면 index 만 채우고 name 은 null 로, Number 가 아니면 name 만 가져가고 index 는 -1 로 설정한다.
        if (key instanceof Number) {
            // intValue() narrows any Number key, so a Long key 2 gives index 2.
            return new UPDStatementParameter(null, ((Number) key).intValue(), type, value);
        } else {
            return new UPDStatementParameter(key.toString(), -1, type, value);
        }
    }

    public String name() {
        return name;
    }

    public int index() {
        return index;
    }

    public int type() {
        return type;
    }

    public String value() {
        return value;
    }


}
