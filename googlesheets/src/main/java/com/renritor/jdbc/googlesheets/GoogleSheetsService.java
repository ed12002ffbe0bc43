/*
 * Interface through which the driver lists spreadsheets in a drive, fetches sheet structure, reads
 * rectangular cell ranges and applies writes, closing like any AutoCloseable. The nested records
 * carry these results and requests. Their compact constructors copy the lists, so the records hold
 * unmodifiable collections, and List.copyOf rejects null lists or elements.
 */
package com.renritor.jdbc.googlesheets;

import java.sql.SQLException;
import java.util.List;

/**
 * Narrow Google-backed operations used by the driver.
 */
interface GoogleSheetsService extends AutoCloseable
{
	List<SpreadsheetFile> listSpreadsheets(String driveId) throws SQLException;

	SpreadsheetInfo getSpreadsheet(String spreadsheetId) throws SQLException;

	CellBlock readCells(
		String spreadsheetId,
		int sheetId,
		int startRow,
		int endRow,
		int startColumn,
		int endColumn)
		throws SQLException;

	void write(
		String spreadsheetId,
		int sheetId,
		Mutation mutation,
		GoogleSheetsTable.Check check)
		throws SQLException;

	@Override
	void close() throws SQLException;

	record CellChange(int row, int column, Object value, boolean preserveNumberFormat)
	{
		CellChange(int row, int column, Object value)
		{
			// Without the flag, preserveNumberFormat defaults to false.
			this(row, column, value, false);
		}
	}

	/**
	 * Bundles rows to append, cell changes and deleted row indexes into one write.
	 */
	record Mutation(
		int appendRows,
		List<CellChange> cells,
		List<Integer> deletedRows)
	{
		public Mutation
		{
			cells = List.copyOf(cells);
			deletedRows = List.copyOf(deletedRows);
		}
	}

	record SpreadsheetFile(String id, String title, boolean canEdit)
	{
		SpreadsheetFile(String id, String title)
		{
			// Without the flag, canEdit defaults to true.
			this(id, title, true);
		}
	}

	record SpreadsheetInfo(
		String id,
		String title,
		String locale,
		String timeZone,
		List<SheetInfo> sheets)
	{
		public SpreadsheetInfo
		{
			sheets = List.copyOf(sheets);
		}
	}

	record SheetInfo(int id, String title, int rowCount, int columnCount, boolean hidden)
	{
	}

	/**
	 * Parsed cell value with its number format, error, raw value, rendered text
	 * and whether the raw value is a formula.
	 */
	record Cell(
		Object value,
		String numberFormat,
		String error,
		Object rawValue,
		String formattedValue,
		boolean formula)
	{
		Cell(Object value, String numberFormat, String error, Object rawValue, String formattedValue)
		{
			// The formula flag is true only for a String raw value starting with "=": "=A1+1"
			// gives true, and the number 3 gives false.
			this(value, numberFormat, error, rawValue, formattedValue, rawValue instanceof String s && s.startsWith("="));
		}

		Cell(Object value, String numberFormat, String error)
		{
			// The parsed value also serves as the raw value, and no formatted text is set.
			this(value, numberFormat, error, value, null);
		}
	}

	record CellBlock(int startRow, int startColumn, List<List<Cell>> rows)
	{
		public CellBlock
		{
			// Each row list is copied as well, so the nested lists are unmodifiable.
			rows = rows.stream().map(List::copyOf).toList();
		}
	}
}
