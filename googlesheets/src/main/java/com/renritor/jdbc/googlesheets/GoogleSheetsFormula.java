/*
 * Wraps one expression string as an immutable value that its type keeps apart from plain strings.
 */
package com.renritor.jdbc.googlesheets;

public record GoogleSheetsFormula(String expression) {}
