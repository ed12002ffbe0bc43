package com.renritor.jdbc.files.json;

/**
 * One value of a row object: its key and its value (String, BigDecimal, Boolean, the JSON text of
 * a nested object or array, or null).
 */
public record JsonCell(String name, Object value) {
}
