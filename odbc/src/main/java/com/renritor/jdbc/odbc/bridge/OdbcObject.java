package com.renritor.jdbc.odbc.bridge;

/**
 * Common root of the objects that wrap ODBC handles.
 */
public abstract class OdbcObject {
}
