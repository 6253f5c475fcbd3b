package quatezo.android.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import quatezo.android.database.CodecsTable;

/**
 * One codec in the priority list of one network type: its name for the VoIP engine (pal name),
 * its display name and whether it is enabled.
 */
public class Codec
{
	public enum NetworkType { MOBILE, WIFI, VIDEO }

	private final String mPalName;
	private final String mDisplayName;
	private final NetworkType mNetworkType;
	private boolean mEnabled;

	public Codec(String palName, String displayName, NetworkType networkType, boolean enabled)
	{
		mPalName = palName != null ? palName : "";
		mDisplayName = (displayName != null && !displayName.isEmpty()) ? displayName : mPalName;
		mNetworkType = networkType;
		mEnabled = enabled;
	}

	public String getPalName()
	{
		return mPalName;
	}

	public String getDisplayName()
	{
		return mDisplayName;
	}

	public NetworkType getNetworkType()
	{
		return mNetworkType;
	}

	public boolean isEnabled()
	{
		return mEnabled;
	}

	/**
	 * True if name is this codec's pal name or display name, ignoring case.
	 */
	boolean hasName(String name)
	{
		return name != null && (mPalName.equalsIgnoreCase(name.trim()) || mDisplayName.equalsIgnoreCase(name.trim()));
	}

	/**
	 * The row of the codecs table; priority is the codec's position in its network type's list.
	 */
	public ContentValues toContentValues(int priority)
	{
		ContentValues values = new ContentValues();
		values.put(CodecsTable.COLUMN_NAME, mPalName);
		values.put(CodecsTable.COLUMN_NETWORKTYPE, mNetworkType.name());
		values.put(CodecsTable.COLUMN_ENABLED, mEnabled ? 1 : 0);
		values.put(CodecsTable.COLUMN_PRIORITY, priority);
		return values;
	}

	/**
	 * The codec of a codecs row, or null if the row's network type is unknown. Known codecs get
	 * their display name back.
	 */
	public static Codec fromCursor(Cursor c)
	{
		NetworkType networkType = null;
		String type = DbValues.getString(c, CodecsTable.COLUMN_NETWORKTYPE);
		for (NetworkType t : NetworkType.values())
			if (t.name().equals(type))
				networkType = t;

		if (networkType == null)
			return null;

		String palName = DbValues.getString(c, CodecsTable.COLUMN_NAME);
		return new Codec(palName, Codecs.getKnownDisplayName(palName, networkType), networkType,
				DbValues.getBoolean(c, CodecsTable.COLUMN_ENABLED));
	}
}
