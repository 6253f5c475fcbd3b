/*
 * Holds a meeting's id, name and type, where the type comes from a server plan type string;
 * setMeetingType matches it against the enum names and getMeetingTypeString turns it back into
 * text, with "UNKNOWN" when no type is set.
 */
package quatezo.android.datamodel;

import quatezo.android.app.ClientLog;

public class Meeting
{
	private static final String LOG_TAG = Meeting.class.getSimpleName();

	public enum MeetingType
	{
		SCHEDULED,
		RECURRING,
		PERMANENT
	};

	private int id = 0;
	private String mMeetingId = "";
	private String mName = "";
	private MeetingType mType;

	public Meeting()
	{
	}

	public String getMeetingId()
	{
		return mMeetingId;
	}

	public String getName()
	{
		return mName;
	}

	public void setMeetingId(String meetingId)
	{
		mMeetingId = meetingId;
	}

	public void setName(String name)
	{
		mName = name;
	}

	/**
	 * Sets the type from the server's plan type; an unknown one leaves the type unset.
	 */
	public void setMeetingType(String planType)
	{
		// Matching is exact and case-sensitive, so "scheduled" or null matches nothing and keeps
		// any type set earlier.
		for (MeetingType type : MeetingType.values())
			if (type.name().equals(planType))
				mType = type;
	}

	public String getMeetingTypeString()
	{
		// Needed because a switch on a null enum throws NullPointerException.
		if (mType == null)
			return "UNKNOWN";
		switch (mType)
		{
			case SCHEDULED:
				return "SCHEDULED";
			case RECURRING:
				return "RECURRING";
			case PERMANENT:
				return "PERMANENT";
			default:
				ClientLog.e(LOG_TAG, "getMeetingTypeString: unknown type=" + mType);
				return "UNKNOWN";
		}
	}
}
