/*
 * A RowId that points at a row of one sheet in one spreadsheet and tracks its 0-based index while
 * rows are deleted. deleted shifts or invalidates the index, invalidate marks it unusable, and
 * getRowNumber and toString report a 1-based number. Equality, hashing and bytes come from a
 * random UUID, so two instances for the same row are never equal.
 */
package com.renritor.jdbc.googlesheets;

import java.nio.ByteBuffer;
import java.sql.RowId;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** ROWID that remembers both sheet and 0-based row index. */
public final class GoogleSheetsRowId implements RowId
{
	public static final String COLUMN_NAME = "ROWID";

	private final UUID identity = UUID.randomUUID();
	private final Object owner;
	private final String spreadsheetId;
	private final int sheetId;
	/**
	 * -1 means invalid. Readers copy the field into a local so that the check and the use see the
	 * same value.
	 */
	private volatile int rowIndex;

	GoogleSheetsRowId(Object owner, String spreadsheetId, int sheetId, int rowIndex)
	{
		this.owner = owner;
		this.spreadsheetId = spreadsheetId;
		this.sheetId = sheetId;
		this.rowIndex = rowIndex;
	}

	public long getRowNumber() throws SQLException
	{
		int current = rowIndex;
		if (current < 0) {
			throw new SQLException("ROWID is no longer valid; reload the result before editing", "HY109");
		}
		return current + 1L;
	}

	boolean belongsTo(Object otherOwner)
	{
		// The owner is compared by reference, not with equals.
		return owner == otherOwner;
	}

	boolean targets(String spreadsheetId, int sheetId)
	{
		return this.spreadsheetId.equals(spreadsheetId) && this.sheetId == sheetId;
	}

	boolean targetsSpreadsheet(String spreadsheetId)
	{
		return this.spreadsheetId.equals(spreadsheetId);
	}

	void deleted(List<Integer> deletedRows)
	{
		int current = rowIndex;
		if (current < 0) {
			return;
		}
		// A hit means this row was deleted; otherwise shift by the number of deleted rows before it
		int position = Collections.binarySearch(deletedRows, current);
		if (position >= 0) {
			invalidate();
		} else {
			// binarySearch requires deletedRows to be sorted ascending. With index 5 and deleted
			// rows [1, 3], the insertion point is 2, so the new index is 3.
			rowIndex = current - (-position - 1);
		}
	}

	void invalidate()
	{
		rowIndex = -1;
	}

	@Override
	public byte[] getBytes()
	{
		// The 16 bytes encode the UUID, not the sheet or the row position.
		ByteBuffer buffer = ByteBuffer.allocate(16);
		buffer.putLong(identity.getMostSignificantBits());
		buffer.putLong(identity.getLeastSignificantBits());
		return buffer.array();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof GoogleSheetsRowId that && identity.equals(that.identity);
	}

	@Override
	public int hashCode()
	{
		return identity.hashCode();
	}

	@Override
	public String toString()
	{
		int current = rowIndex;
		return current < 0 ? "<invalid ROWID>" : Long.toString(current + 1L);
	}
}
