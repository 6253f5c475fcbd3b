package quatezo.android.datamodel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;

import quatezo.android.app.R;
import quatezo.android.database.CallLogsTable;

/**
 * One call history entry, from the server, from Android's call log ("_L_" ids), a temporary
 * entry for a call placed outside VoIP and CTI ("_TMP_" ids), or a virtual entry for an unlinked
 * UMS message (id "LOCAL").
 */
public class CallLog
{
	public enum CallType { VOICE, VOICE_MAIL, RECORDING, FAX, UNKNOWN }

	public enum CallDirection { INCOMING, OUTGOING, UNKNOWN }

	private static final String ID_PREFIX_LOCAL = "_L_";
	private static final String ID_PREFIX_TMP = "_TMP_";
	private static final String ID_LOCAL_UMS = "LOCAL";

	public String callLogId = "";
	public CallType type = CallType.UNKNOWN;
	public long callStart = 0L;
	public int duration = 0;
	public CallDirection direction = CallDirection.UNKNOWN;
	public int status = 0;
	public String additionalCallInfo = "";
	public String callPartyNumber = "";
	public String callPartyDialNumber = "";
	public String callPartyName = "";
	public String messageId = "";
	public boolean ldapLookupDone = false;

	private boolean mSeen = false;
	private boolean mDeleted = false;

	public CallLog()
	{
	}

	public void markAsSeen()
	{
		mSeen = true;
	}

	public void markAsSeen(boolean seen)
	{
		mSeen = seen;
	}

	public boolean isSeen()
	{
		return mSeen;
	}

	public void markAsDeleted()
	{
		mDeleted = true;
	}

	public boolean isDeleted()
	{
		return mDeleted;
	}

	/**
	 * A voice call received and never answered (no talk time).
	 */
	public boolean isMissed()
	{
		return type == CallType.VOICE && direction == CallDirection.INCOMING && duration == 0;
	}

	/**
	 * An answered incoming call (recordings of one included); missed calls, voicemails and faxes
	 * are not.
	 */
	public boolean isIncoming()
	{
		return direction == CallDirection.INCOMING && !isMissed() && !isVoicemail() && !isFax();
	}

	public boolean isOutgoing()
	{
		return direction == CallDirection.OUTGOING && !isVoicemail() && !isFax();
	}

	public boolean isVoicemail()
	{
		return type == CallType.VOICE_MAIL;
	}

	public boolean isFax()
	{
		return type == CallType.FAX;
	}

	public boolean isRecording()
	{
		return type == CallType.RECORDING;
	}

	/**
	 * True for every entry the server does not know: Android call log, temporary and virtual UMS
	 * entries.
	 */
	public boolean isLocal()
	{
		return callLogId != null && (callLogId.startsWith(ID_PREFIX_LOCAL) || callLogId.startsWith(ID_PREFIX_TMP)
				|| callLogId.equals(ID_LOCAL_UMS));
	}

	/**
	 * The caller withheld the number: none was transmitted, or it reads "anonymous".
	 */
	public boolean isAnonymous()
	{
		return callPartyNumber == null || callPartyNumber.trim().isEmpty()
				|| callPartyNumber.trim().equalsIgnoreCase("anonymous");
	}

	public boolean hasUmsMessage()
	{
		return messageId != null && !messageId.isEmpty();
	}

	public String getUmsMessageId()
	{
		return messageId;
	}

	/**
	 * The linked UMS message, or null if there is none or the store does not hold it.
	 */
	public UmsMessage getUmsMessage()
	{
		if (!hasUmsMessage())
			return null;

		return Data.getUmsMessages().getByMessageId(messageId);
	}

	/**
	 * Consecutive entries form one group when they are of the same party and kind. Entries with
	 * a UMS message stay alone, since each has its own content.
	 */
	public boolean canBeGrouped(CallLog previous)
	{
		if (previous == null || hasUmsMessage() || previous.hasUmsMessage())
			return false;

		if (callPartyNumber == null || !callPartyNumber.equals(previous.callPartyNumber))
			return false;

		return getKind() == previous.getKind();
	}

	/**
	 * The name to show: the party's name, else its number.
	 */
	public String getContactName()
	{
		if (callPartyName != null && !callPartyName.isEmpty())
			return callPartyName;

		return callPartyNumber != null ? callPartyNumber : "";
	}

	/**
	 * Start date and time of the call, followed by its duration when it lasted, e.g.
	 * "Mar 3, 10:15 AM (2:05)".
	 */
	public String getFormattedString(Context context)
	{
		String text = DateUtils.formatDateTime(context, callStart,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);

		if (duration > 0)
			text += " (" + DateUtils.formatElapsedTime(duration) + ")";

		return text;
	}

	/**
	 * The icon of the entry's kind.
	 */
	public Drawable getDrawable()
	{
		return Data.getContext().getResources().getDrawable(getDrawableId());
	}

	int getDrawableId()
	{
		switch (getKind())
		{
			case VOICEMAIL:
				return R.drawable.calllog_voicemail;
			case FAX:
				return R.drawable.calllog_fax;
			case RECORDING:
				return R.drawable.calllog_recording;
			case MISSED:
				return R.drawable.calllog_missed;
			case OUTGOING:
				return R.drawable.calllog_outgoing;
			default:
				return R.drawable.calllog_incoming;
		}
	}

	private enum Kind { VOICEMAIL, FAX, RECORDING, MISSED, INCOMING, OUTGOING, OTHER }

	private Kind getKind()
	{
		if (isVoicemail())
			return Kind.VOICEMAIL;
		if (isFax())
			return Kind.FAX;
		if (isRecording())
			return Kind.RECORDING;
		if (isMissed())
			return Kind.MISSED;
		if (isIncoming())
			return Kind.INCOMING;
		if (isOutgoing())
			return Kind.OUTGOING;
		return Kind.OTHER;
	}

	/**
	 * The row of the calllogs table for this entry.
	 */
	public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();
		values.put(CallLogsTable.COLUMN_CALLLOGID, callLogId);
		values.put(CallLogsTable.COLUMN_CALLTYPE, type.name());
		values.put(CallLogsTable.COLUMN_CALLPARTYNUMBER, callPartyNumber);
		values.put(CallLogsTable.COLUMN_CALLPARTYDIALNUMBER, callPartyDialNumber);
		values.put(CallLogsTable.COLUMN_CALLPARTYNAME, callPartyName);
		values.put(CallLogsTable.COLUMN_CALLSTART, callStart);
		values.put(CallLogsTable.COLUMN_DURATION, duration);
		values.put(CallLogsTable.COLUMN_DIRECTION, direction.name());
		values.put(CallLogsTable.COLUMN_STATUS, status);
		values.put(CallLogsTable.COLUMN_CALLINFO, additionalCallInfo);
		values.put(CallLogsTable.COLUMN_MESSAGEID, messageId);
		values.put(CallLogsTable.COLUMN_SEEN, mSeen ? 1 : 0);
		values.put(CallLogsTable.COLUMN_DELETED, mDeleted ? 1 : 0);
		return values;
	}

	/**
	 * The entry of the current row of a calllogs cursor. Null text columns become "".
	 */
	public static CallLog fromCursor(Cursor c)
	{
		CallLog callLog = new CallLog();
		callLog.callLogId = DbValues.getString(c, CallLogsTable.COLUMN_CALLLOGID);
		callLog.type = typeFromName(DbValues.getString(c, CallLogsTable.COLUMN_CALLTYPE));
		callLog.callPartyNumber = DbValues.getString(c, CallLogsTable.COLUMN_CALLPARTYNUMBER);
		callLog.callPartyDialNumber = DbValues.getString(c, CallLogsTable.COLUMN_CALLPARTYDIALNUMBER);
		callLog.callPartyName = DbValues.getString(c, CallLogsTable.COLUMN_CALLPARTYNAME);
		callLog.callStart = DbValues.getLong(c, CallLogsTable.COLUMN_CALLSTART);
		callLog.duration = (int) DbValues.getLong(c, CallLogsTable.COLUMN_DURATION);
		callLog.direction = directionFromName(DbValues.getString(c, CallLogsTable.COLUMN_DIRECTION));
		callLog.status = (int) DbValues.getLong(c, CallLogsTable.COLUMN_STATUS);
		callLog.additionalCallInfo = DbValues.getString(c, CallLogsTable.COLUMN_CALLINFO);
		callLog.messageId = DbValues.getString(c, CallLogsTable.COLUMN_MESSAGEID);
		callLog.mSeen = DbValues.getLong(c, CallLogsTable.COLUMN_SEEN) != 0;
		callLog.mDeleted = DbValues.getLong(c, CallLogsTable.COLUMN_DELETED) != 0;
		return callLog;
	}

	private static CallType typeFromName(String name)
	{
		for (CallType t : CallType.values())
			if (t.name().equals(name))
				return t;
		return CallType.UNKNOWN;
	}

	private static CallDirection directionFromName(String name)
	{
		for (CallDirection d : CallDirection.values())
			if (d.name().equals(name))
				return d;
		return CallDirection.UNKNOWN;
	}
}
