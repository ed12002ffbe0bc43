package com.renritor.jdbc.googlesheets;

import java.sql.JDBCType;
import java.sql.SQLException;

/** Metadata extension reporting the effective data types of spreadsheet cell columns. */
public interface GoogleSheetsCellMetaData {
    /** Key naming the effective data type. */
    String EFFECTIVE_DATA_TYPE = "EFFECTIVE_DATA_TYPE";

    /** Returns the effective JDBC type of the given column. */
    JDBCType getEffectiveColumnType(int column) throws SQLException;
}
