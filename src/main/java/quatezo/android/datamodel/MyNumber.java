package quatezo.android.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import quatezo.android.database.MyNumbersTable;

/**
 * One of the user's own numbers (e.g. a home or holiday number) with the description it is shown
 * by in the feature settings.
 */
public class MyNumber
{
	private final String mNumber;
	private final String mDescription;

	public MyNumber(String number, String description)
	{
		mNumber = number != null ? number : "";
		mDescription = description != null ? description : "";
	}

	public String getNumber()
	{
		return mNumber;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();
		values.put(MyNumbersTable.COLUMN_NUMBER, mNumber);
		values.put(MyNumbersTable.COLUMN_DESCRIPTION, mDescription);
		return values;
	}

	public static MyNumber fromCursor(Cursor c)
	{
		return new MyNumber(DbValues.getString(c, MyNumbersTable.COLUMN_NUMBER),
				DbValues.getString(c, MyNumbersTable.COLUMN_DESCRIPTION));
	}
}
