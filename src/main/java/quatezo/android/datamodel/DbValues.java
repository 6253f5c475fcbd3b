package quatezo.android.datamodel;

import android.database.Cursor;

/**
 * Reads columns of the current cursor row by name for the fromCursor methods of the model types.
 * A column the row lacks, or a null value, reads as "" or 0, so rows written before a column was
 * added still load.
 */
final class DbValues
{
	private DbValues()
	{
	}

	static String getString(Cursor c, String column)
	{
		int index = c.getColumnIndex(column);
		if (index < 0 || c.isNull(index))
			return "";
		return c.getString(index);
	}

	static long getLong(Cursor c, String column)
	{
		int index = c.getColumnIndex(column);
		if (index < 0 || c.isNull(index))
			return 0L;
		return c.getLong(index);
	}

	static boolean getBoolean(Cursor c, String column)
	{
		return getLong(c, column) != 0;
	}
}
