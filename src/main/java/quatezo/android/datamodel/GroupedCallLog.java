package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.R;

/**
 * Call logs grouped under one contact. Only the first entry decides the description.
 */
public class GroupedCallLog
{
	public Contact contact;
	public ArrayList<CallLog> callLogList;

	public GroupedCallLog()
	{
		this.callLogList = new ArrayList<CallLog>();
	}

	void addCallLog(CallLog callLog)
	{
		this.callLogList.add(callLog);
	}

	// get the first CallLog item from the list
	public CallLog getFirstCallLog()
	{
		// Returns null for an empty group.
		if (callLogList.size() > 0)
			return callLogList.get(0);
		else
			return null;
	}

	// return true, if the specified CallLog is contained in the list
	boolean containsCallLog(String callLogId)
	{
		for (CallLog callLog : this.callLogList)
		{
			if (callLog.callLogId.equals(callLogId))
				return true;
		}
		return false;
	}

	public boolean isGrouped()
	{
		// A group counts as grouped only with two or more call logs.
		return size() > 1;
	}

	// return true if one UMS message is seen or all call logs are seen
	public boolean isSeen()
	{
		// Entries are checked in list order. An unseen call log before a seen UMS message returns
		// false, while a seen UMS message reached first returns true. An empty group counts as
		// seen.
		for (CallLog callLog : callLogList)
		{
			// check if UMS present
			if (callLog.getUmsMessage() != null)
			{
				// check if only 1 message is seen
				if (callLog.getUmsMessage().isSeen())
				{
					return true;
				}
			}

			// check if call log is seen
			if (!callLog.isSeen())
				return false;
		}
		return true;
	}

	public List<CallLog> getList()
	{
		return callLogList;
	}

	/**
	 * mark the call logs as seen and notify the app
	 * 
	 * @return list of changed callLogs
	 */
	public List<CallLog> markAsSeenWithNotify()
	{
		List<CallLog> changedList = new ArrayList<CallLog>();

		for (CallLog callLog : callLogList)
		{
			if (!callLog.isSeen())
			{
				callLog.markAsSeen();
				// Only logs that were unseen before this call are returned.
				changedList.add(callLog);
			}
		}

		// Listeners are notified even when no log changed.
		Data.onCallLogsSeenChanged();

		return changedList;
	}

	public void markAsDeleted()
	{
		for (CallLog callLog : callLogList)
			callLog.markAsDeleted();

		// call-back to inform changes
		Data.onCallLogsChanged();
	}

	public int size()
	{
		return callLogList.size();
	}

	// get the localized description
	public int getDescriptionId()
	{
		// Stays calllog_unknown for an empty group, or when the first log matches none of the
		// kinds below.
		int descriptionId = R.string.calllog_unknown;

		CallLog callLog = getFirstCallLog();
		if (callLog != null)
		{
			// Voicemail is checked before fax, missed, incoming and outgoing, and only the first
			// log is checked.
			if (callLog.isVoicemail())
				descriptionId = R.string.calllog_voicemail;
			else if (callLog.isFax())
				descriptionId = R.string.calllog_incoming_fax;
			else if (callLog.isMissed())
			{
				if (size() > 1)
					descriptionId = R.string.calllog_missed_calls;
				else
					descriptionId = R.string.calllog_detail_missed_call;
			}
			else if (callLog.isIncoming())
			{
				if (size() > 1)
					descriptionId = R.string.calllog_incoming_calls;
				else
					descriptionId = R.string.calllog_detail_incoming_call;
			}
			else if (callLog.isOutgoing())
			{
				if (size() > 1)
					descriptionId = R.string.calllog_outgoing_calls;
				else
					descriptionId = R.string.calllog_detail_outgoing_call;
			}
		}

		return descriptionId;
	}
}
