/*
 * Selects how XlsxTableNameFactory forms schema and table names for a workbook's sheets.
 */
package com.renritor.jdbc.files.xlsx;

public enum XlsxSchemaNameMode {
    RELATIVE_DIR_PATH,
    RELATIVE_FILE_PATH,
}
