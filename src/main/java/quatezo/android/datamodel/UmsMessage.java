/*
 * Holds one stored message with its type, direction, peer and timing. It is built either from
 * server fields through the constructor or from a ums table row by fromCursor, and toContentValues
 * writes it back with the same columns. Only the seen flag can change after construction, and only
 * from false to true through setIsSeen, so a stored row reflects that change only once its values
 * are written again. Type and direction are kept as the given text and tested ignoring case, so
 * "fax" and "FAX" both count as a fax.
 */
package quatezo.android.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import quatezo.android.database.UmsTable;

/**
 * One message of the unified messaging store: a voicemail, a fax or a call recording. A call log
 * entry links to it through its messageId.
 */
public class UmsMessage
{
	public static final String TYPE_VOICE_MAIL = "VOICE_MAIL";
	public static final String TYPE_FAX = "FAX";
	public static final String TYPE_RECORDING = "RECORDING";

	public static final String DIRECTION_INCOMING = "INCOMING";
	public static final String DIRECTION_OUTGOING = "OUTGOING";

	private final String mMessageId;
	private final String mMessageType;
	private final String mDirection;
	private final String mPeerName;
	private final String mPeerUri;
	private final long mCreatedOn;
	private final int mDuration;
	private boolean mSeen;

	/**
	 * @param messageType TYPE_VOICE_MAIL, TYPE_FAX or TYPE_RECORDING (compared ignoring case)
	 * @param direction   DIRECTION_INCOMING or DIRECTION_OUTGOING (compared ignoring case)
	 * @param createdOn   creation time in ms
	 * @param duration    length in seconds (voicemails, recordings)
	 */
	public UmsMessage(String messageId, String messageType, String direction, String peerName, String peerUri,
			long createdOn, int duration, boolean seen)
	{
		// Null strings become "", so the type and direction tests and toContentValues never meet
		// null; createdOn and duration are kept exactly as given.
		mMessageId = messageId != null ? messageId : "";
		mMessageType = messageType != null ? messageType : "";
		mDirection = direction != null ? direction : "";
		mPeerName = peerName != null ? peerName : "";
		mPeerUri = peerUri != null ? peerUri : "";
		mCreatedOn = createdOn;
		mDuration = duration;
		mSeen = seen;
	}

	public String getMessageId()
	{
		return mMessageId;
	}

	public long getCreatedOn()
	{
		return mCreatedOn;
	}

	public String getPeerName()
	{
		return mPeerName;
	}

	public String getPeerUri()
	{
		return mPeerUri;
	}

	/**
	 * An unknown or empty type makes all three type tests false, so a caller that branches on them
	 * needs a fallback case.
	 */
	public boolean isVoicemail()
	{
		return mMessageType.equalsIgnoreCase(TYPE_VOICE_MAIL);
	}

	public boolean isFax()
	{
		return mMessageType.equalsIgnoreCase(TYPE_FAX);
	}

	public boolean isRecording()
	{
		return mMessageType.equalsIgnoreCase(TYPE_RECORDING);
	}

	/**
	 * Any other direction, whether OUTGOING, "" or unknown text, reads as not incoming.
	 */
	public boolean isIncoming()
	{
		return mDirection.equalsIgnoreCase(DIRECTION_INCOMING);
	}

	public boolean isSeen()
	{
		return mSeen;
	}

	public void setIsSeen()
	{
		mSeen = true;
	}

	public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();
		values.put(UmsTable.COLUMN_MESSAGEID, mMessageId);
		values.put(UmsTable.COLUMN_MESSAGETYPE, mMessageType);
		values.put(UmsTable.COLUMN_DIRECTION, mDirection);
		values.put(UmsTable.COLUMN_PEERNAME, mPeerName);
		values.put(UmsTable.COLUMN_PEERURI, mPeerUri);
		values.put(UmsTable.COLUMN_CREATEDON, mCreatedOn);
		values.put(UmsTable.COLUMN_DURATION, mDuration);
		// SQLite has no boolean column type, so seen is stored as 1 or 0.
		values.put(UmsTable.COLUMN_SEEN, mSeen ? 1 : 0);
		return values;
	}

	public static UmsMessage fromCursor(Cursor c)
	{
		// The duration column is read as a long and narrowed to int; it was written from an int,
		// so the value fits.
		return new UmsMessage(DbValues.getString(c, UmsTable.COLUMN_MESSAGEID),
				DbValues.getString(c, UmsTable.COLUMN_MESSAGETYPE),
				DbValues.getString(c, UmsTable.COLUMN_DIRECTION),
				DbValues.getString(c, UmsTable.COLUMN_PEERNAME),
				DbValues.getString(c, UmsTable.COLUMN_PEERURI),
				DbValues.getLong(c, UmsTable.COLUMN_CREATEDON),
				(int) DbValues.getLong(c, UmsTable.COLUMN_DURATION),
				DbValues.getBoolean(c, UmsTable.COLUMN_SEEN));
	}
}
