package quatezo.android.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import quatezo.android.database.AnnouncementsTable;

/**
 * An announcement the server can play as a call forward target. It is sent by file name and shown
 * by description; only visible announcements are offered to the user.
 */
public class Announcement
{
	private final String mFilename;
	private final String mDescription;
	private final boolean mVisible;

	public Announcement(String filename, String description, boolean visible)
	{
		mFilename = filename != null ? filename : "";
		mDescription = description != null ? description : "";
		mVisible = visible;
	}

	public String getFilename()
	{
		return mFilename;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public boolean isVisible()
	{
		return mVisible;
	}

	public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();
		values.put(AnnouncementsTable.COLUMN_FILENAME, mFilename);
		values.put(AnnouncementsTable.COLUMN_DESCRIPTION, mDescription);
		values.put(AnnouncementsTable.COLUMN_VISIBLE, mVisible ? 1 : 0);
		return values;
	}

	public static Announcement fromCursor(Cursor c)
	{
		return new Announcement(DbValues.getString(c, AnnouncementsTable.COLUMN_FILENAME),
				DbValues.getString(c, AnnouncementsTable.COLUMN_DESCRIPTION),
				DbValues.getBoolean(c, AnnouncementsTable.COLUMN_VISIBLE));
	}
}
