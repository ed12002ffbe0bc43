package com.renritor.jdbc.googlesheets;

import java.sql.SQLFeatureNotSupportedException;
import java.sql.Struct;
import java.util.Map;

/** Google Sheets cell struct sent to ordinary JDBC tools. */
public final class GoogleSheetsCell implements Struct {
    /** Type name used for all spreadsheet cells. */
    public static final String TYPE_NAME = "CELL";
    private final Object rawValue;
    private final String renderedValue;
    private final Object effectiveValue;
    private final boolean formula;

    /**
     * Infers the formula flag from the raw value: only a String starting with "=" counts, so
     * numbers and booleans are never formulas.
     */
    GoogleSheetsCell(Object rawValue, String renderedValue, Object effectiveValue) {
        this(rawValue, renderedValue, effectiveValue,
                rawValue instanceof String text && text.startsWith("="));
    }

    /** Creates a cell with explicit formula-entry evidence. */
    public GoogleSheetsCell(Object rawValue, String renderedValue, Object effectiveValue, boolean formula) {
        this.rawValue = rawValue;
        this.renderedValue = renderedValue;
        this.effectiveValue = effectiveValue;
        this.formula = formula;
    }

    /** Returns whether this cell contains a spreadsheet formula. */
    public boolean isFormula() { return formula; }
    /** Returns the value a user would enter as the cell formula or literal. */
    public Object rawValue() { return rawValue; }

    @Override
    public String getSQLTypeName() { return TYPE_NAME; }

    @Override
    public Object[] getAttributes() {
        // Attribute order is raw, rendered, effective; callers read these by position.
        return new Object[] {rawValue, renderedValue, effectiveValue};
    }

    @Override
    public Object[] getAttributes(Map<String, Class<?>> map) throws SQLFeatureNotSupportedException {
        // Only an empty type map is accepted, and it gives the same attributes as the no-argument
        // form.
        if (!map.isEmpty()) {
            throw new SQLFeatureNotSupportedException("Custom cell type mappings are not supported", "0A000");
        }
        return getAttributes();
    }

    Object effectiveValue() { return effectiveValue; }
    String renderedValue() { return renderedValue; }
    /**
     * A null rendered value prints as an empty string.
     */
    @Override public String toString() { return renderedValue == null ? "" : renderedValue; }
}
