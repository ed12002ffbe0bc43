/*
 * Wraps one spreadsheet cell with the formatter and formula evaluator used to read it, and maps
 * the cell to a SQL type and a Java value. getJdbcType settles the type first, evaluating formulas
 * when an evaluator is present. getCellValue then switches on that type to pick the typed reader,
 * and a null cell reads as a VARCHAR with a null value.
 */
package com.renritor.jdbc.files.xlsx;

import com.renritor.jdbc.files.database.FFSQLType;

import java.math.BigDecimal;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;

public class XlsxCell {

    private final Cell cell;
    private final DataFormatter formatter;
    private final FormulaEvaluator evaluator;

    /**
     * A null evaluator is allowed and means formulas are not evaluated in getJdbcType.
     */
    public XlsxCell(Cell cell, DataFormatter formatter, FormulaEvaluator evaluator) {
        this.cell = cell;
        this.formatter = formatter;
        this.evaluator = evaluator;
    }

    public Object getCellValue() {
        if (cell == null) {
            return null;
        }

        Object value;
        switch (getJdbcType()) {
            case NULL:
                value = null;
                break;
            case BOOLEAN:
                value = cell.getBooleanCellValue();
                break;
            case TIMESTAMP, DATE:
                value = cell.getDateCellValue();
                break;
            case NUMERIC:
                // BigDecimal.valueOf goes through Double.toString, so a stored 0.1 becomes 0.1
                // rather than its long binary expansion.
                value = BigDecimal.valueOf(cell.getNumericCellValue());
                break;
            case VARCHAR:
                value = cell.getStringCellValue();
                break;
            default:
                value = formatter.formatCellValue(cell);
                break;
        }
        return value;
    }

    public FFSQLType getJdbcType() {
        if (cell == null) {
            return FFSQLType.VARCHAR;
        }

        // Runs on every call, including each getCellValue call, since that method delegates here.
        Cell evaluated = evaluator != null ? evaluator.evaluateInCell(cell) : cell;
        CellType type = evaluated.getCellType() != CellType.FORMULA ? cell.getCellType() : cell.getCachedFormulaResultType();
        FFSQLType result;
        switch (type) {
            case STRING: result = FFSQLType.VARCHAR; break;
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    // A format with time components is treated as a timestamp
                    String fmt = cell.getCellStyle().getDataFormatString().toLowerCase();
                    boolean hasHour = fmt.contains("h");
                    boolean hasSec = fmt.contains("s");
                    // Lowercase m also stands for months, so it counts as minutes only next to an
                    // hour or second mark: yyyy-mm-dd has no h or s and gives DATE, while
                    // dd/mm/yyyy hh:mm gives TIMESTAMP.
                    boolean hasMin = (hasHour || hasSec) && fmt.contains("m");
                    boolean isTimestamp = hasHour || hasMin || hasSec;

                    result = isTimestamp ? FFSQLType.TIMESTAMP : FFSQLType.DATE;
                } else {
                    result = FFSQLType.NUMERIC;
                }
                break;
            case BOOLEAN: result = FFSQLType.BOOLEAN; break;
            // Blank, error and unknown cells become NULL, which getCellValue turns into a null
            // value.
            case BLANK: case _NONE: case ERROR: result = FFSQLType.NULL; break;
            default: result = FFSQLType.VARCHAR; break;
        }
        return result;
    }

}
