package quatezo.android.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import quatezo.android.database.RichPresenceTable;

/**
 * The settings the user keeps for one rich presence activity: where calls are forwarded while the
 * activity is set, and for how long the server keeps the activity.
 */
public class RichPresenceState
{
	private static final long MS_PER_MINUTE = 60L * 1000L;

	public String activity;
	public String cfuTarget = "";
	public boolean cfuIsActive = false;
	/** minutes the activity stays set; 0 = until changed */
	public int validFor = 0;

	public RichPresenceState(String activity)
	{
		this.activity = activity != null ? activity : "";
	}

	/**
	 * The time (ms) at which the server should end this activity if it is set now, or 0 if it has
	 * no time limit.
	 */
	public long calculateValidUntil()
	{
		if (validFor <= 0)
			return 0L;

		return System.currentTimeMillis() + validFor * MS_PER_MINUTE;
	}

	public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();
		values.put(RichPresenceTable.COLUMN_ACTIVITY, activity);
		values.put(RichPresenceTable.COLUMN_CFUTARGET, cfuTarget);
		values.put(RichPresenceTable.COLUMN_CFUISACTIVE, cfuIsActive ? 1 : 0);
		values.put(RichPresenceTable.COLUMN_VALIDFOR, validFor);
		return values;
	}

	public static RichPresenceState fromCursor(Cursor c)
	{
		RichPresenceState state = new RichPresenceState(DbValues.getString(c, RichPresenceTable.COLUMN_ACTIVITY));
		state.cfuTarget = DbValues.getString(c, RichPresenceTable.COLUMN_CFUTARGET);
		state.cfuIsActive = DbValues.getBoolean(c, RichPresenceTable.COLUMN_CFUISACTIVE);
		state.validFor = (int) DbValues.getLong(c, RichPresenceTable.COLUMN_VALIDFOR);
		return state;
	}
}
