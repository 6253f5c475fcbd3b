package quatezo.android.datamodel;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;

import quatezo.android.app.ClientLog;
import quatezo.android.app.Permissions;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.CallLog.CallDirection;
import quatezo.android.datamodel.CallLog.CallType;
import quatezo.android.service.ResponseDataList;

/**
 * Holds call logs newest first, with mMap for lookup by id, a grouped list that is rebuilt lazily
 * whenever it has been replaced by an empty one, and a set of deleted ids that later merges skip.
 */
public class CallLogs
{
	private static final String LOG_TAG = "CallLogs";

	public static final int FILTER_ALL = 0;
	public static final int FILTER_MISSED = 1;
	public static final int FILTER_INCOMING= 2;
	public static final int FILTER_OUTGOING= 3;
	public static final int FILTER_VOICEMAIL= 4;
	public static final int FILTER_FAX= 5;
	public static final int FILTER_RECORDING= 6;

	private List<CallLog> mCallLogList;
	private HashMap<String, CallLog> mMap; // map  for fast lookup
	private List<GroupedCallLog> mGroupedCallLogList;
	private HashSet<String> mDeletedSet; // the callLog ids of deleted call logs
	private int mLocalMissedCalls; // number of cached local missed calls

	/*
	 * constructor for empty CallLogs
	 */

	public CallLogs()
	{
		mCallLogList = Collections.synchronizedList(new ArrayList<CallLog>());
		mMap = new HashMap<String, CallLog>();
		mGroupedCallLogList = Collections.synchronizedList(new ArrayList<GroupedCallLog>());
		mDeletedSet = new HashSet<String>();
		mLocalMissedCalls = 0;
	}


	/*
	 * constructor for CallLogs from a server response
	 */

	public CallLogs(ResponseDataList list)
	{

		ArrayList<CallLog> arrayList = new ArrayList<CallLog>();
		mDeletedSet = new HashSet<String>();
		mMap = new HashMap<String, CallLog>();

		for (int index = 0; index < list.length(); index++)
		{
			CallLog entry = new CallLog();
			entry.callLogId = list.getValueAtIndex(index, "id");
			entry.type = callTypeFromString(list.getValueAtIndex(index, "callType"));
			entry.callStart = list.getISO8601TimeAtIndex(index, "callStart");
			entry.duration = list.getIntValueAtIndex(index, "duration");
			entry.direction = callDirectionFromString(list.getValueAtIndex(index, "direction"));
			entry.status = list.getIntValueAtIndex(index, "status");
			entry.additionalCallInfo = list.getValueAtIndex(index, "additionalCallInfo");
			entry.callPartyNumber = list.getValueAtIndex(index, "callPartyNumber");
			entry.callPartyDialNumber = list.getValueAtIndex(index, "callPartyDialNumber");
			entry.callPartyName = list.getValueAtIndex(index, "callPartyName");
			entry.messageId = list.getValueAtIndex(index, "messageId");

			// Servers without the seen attribute give no unseen state, so every entry starts as
			// seen.
			if (ServerInfo.hasCallLogSeenAttribute())
				entry.markAsSeen(list.getBoolValueAtIndex(index, "seen"));
			else
				entry.markAsSeen();

			// outgoing voicemail entries are treated as plain voice calls
			if ((entry.type == CallLog.CallType.VOICE_MAIL) &&
					(entry.direction == CallLog.CallDirection.OUTGOING))
				entry.type = CallLog.CallType.VOICE;

			arrayList.add(entry);
			mMap.put(entry.callLogId, entry);
		}

		mCallLogList = Collections.synchronizedList(arrayList);
		// newestTimestamp(), getUnseenCountAfter() and _getFirstUnseen() depend on this
		// newest-first order.
		this.sort();

		mGroupedCallLogList = Collections.synchronizedList(new ArrayList<GroupedCallLog>());

		ClientLog.v(LOG_TAG, "CallLogs constructor: calllogs=" + mCallLogList.size() + " map=" + mMap.size());
	}

	/*
	 * merge an set of CallLog entries. Entries which are already contained are ignored
	 * entries, which are marked as deleted are ignored
	 *
	 */

	public int merge(CallLogs callLogsNew)
	{
		int newCallLogs = 0;
		CallLog callLogOld;
		Contact contact;

		for (CallLog callLogNew : callLogsNew.mCallLogList)
		{

			if (mDeletedSet.contains(callLogNew.callLogId))
				continue;  // callLog marked as deleted

			if (!exists(callLogNew.callLogId))
			{
				// unknown callLogId
				// new callLogs. Mark missed calls, faxes and voicemails as unseen
				boolean callLogSeen = true;

				// Only missed calls, faxes and voicemails can arrive unseen. Other entries are
				// always stored as seen.
				if (callLogNew.isMissed() || callLogNew.isFax() || callLogNew.isVoicemail())
					callLogSeen = callLogNew.isLocal() || callLogNew.isSeen();   // local entries are always treated as seen

				callLogNew.markAsSeen(callLogSeen);

				// Unlike merge(ArrayList), a name supplied with the entry is kept. The address
				// book is asked only when the name is empty.
				if (callLogNew.callPartyName.isEmpty())
				{
					contact = Data.getAddressBook().getContactByNumber(callLogNew.callPartyNumber);
					if (contact != null)
					{
						// update name
						callLogNew.callPartyName = contact.getFullName();
					}
				}

				add(callLogNew);
				newCallLogs++;
			}
			else
			{
				// callLogId is already known, update seen status
				if (ServerInfo.hasCallLogSeenAttribute())
				{
					callLogOld = getById(callLogNew.callLogId);
					callLogOld.markAsSeen(callLogNew.isSeen());
				}
			}
		}
		// Sorting is skipped when nothing was added, because then the order is unchanged.
		if (newCallLogs > 0)
			Collections.sort(mCallLogList, new TimeComparator());
		return newCallLogs;
	}


	/*
	 * merge a list of CallLog entries and rebuild the grouped list if anything was added
	 *
	 */

	public int merge(ArrayList<CallLog> callLogs)
	{
		int newCallLogs = 0;
		CallLog callLogOld;
		Contact contact;

		for (CallLog callLogNew : callLogs)
		{
			if (mDeletedSet.contains(callLogNew.callLogId))
				continue;  // callLog marked as deleted

			if (!exists(callLogNew.callLogId))
			{
				// unknown callLogId
				// new callLogs. Mark missed calls, faxes and voicemails as unseen
				boolean callLogSeen = true;

				if (callLogNew.isMissed() || callLogNew.isFax() || callLogNew.isVoicemail())
					callLogSeen = callLogNew.isLocal() || callLogNew.isSeen();   // local entries are always treated as seen

				callLogNew.markAsSeen(callLogSeen);

				contact = Data.getAddressBook().getContactByNumber(callLogNew.callPartyNumber);
				if (contact != null)
				{
					// update name
					callLogNew.callPartyName = contact.getFullName();
				}

				add(callLogNew);
				newCallLogs++;
			}
			else
			{
				// callLogId is already known, update seen status
				if (ServerInfo.hasCallLogSeenAttribute())
				{
					callLogOld = getById(callLogNew.callLogId);
					callLogOld.markAsSeen(callLogNew.isSeen());
				}
			}
		}
		if (newCallLogs > 0)
		{
			Collections.sort(mCallLogList, new TimeComparator());
			this.buildGroupedCallLogs();
		}
		return newCallLogs;
	}


	/*
	 * increment local missed calls.
	 *
	 */

	public void incrementLocalMissedCalls()
	{
		mLocalMissedCalls++;

		Data.onCallLogsSeenChanged();
	}


	/*
	 * reset local missed calls.
	 *
	 */

	public void clearLocalMissedCalls()
	{
		// Listeners are notified only when the count actually drops.
		if (mLocalMissedCalls > 0)
		{
			mLocalMissedCalls = 0;

			Data.onCallLogsSeenChanged();
		}
	}


	/*
	 * sort call logs by time
	 *
	 */

	public void sort()
	{
		Collections.sort(mCallLogList, new TimeComparator());
	}


	/*
	 * newestTimestamp(), returns the timestamp of the newest call log record.
	 *
	 */

	public long newestTimestamp()
	{
		// Returns 0 for an empty list. Index 0 is the newest entry only while the list is sorted.
		long timestamp = 0L;

		if (mCallLogList.size() > 0)
			timestamp = mCallLogList.get(0).callStart;

		return timestamp;
	}


	/*
	 * newestTimestampUnseen(), returns the timestamp of the newest unseen
	 * call log record
	 *
	 */

	public long newestTimestampUnseen()
	{
		CallLog callLog = getFirstUnseen();

		if (callLog == null)
			return 0;

		return callLog.callStart;
	}

	/*
	 * newestTimestampFaxUnseen(), returns the timestamp of the newest unseen
	 * fax call log record
	 *
	 */

	public long newestTimestampFaxUnseen()
	{
		CallLog callLog = getFirstFaxUnseen();

		if (callLog == null)
			return 0;

		return callLog.callStart;
	}


	/*
	 * newestTimestampVoicemailUnseen(), returns the timestamp of the newest unseen
	 * voicemail call log record
	 *
	 */

	public long newestTimestampVoicemailUnseen()
	{
		CallLog callLog = getFirstVoicemailUnseen();

		if (callLog == null)
			return 0;

		return callLog.callStart;
	}



	/*
	 * nextQueryTimestamp(), returns the timestamp of the newest unseen record
	 * (if the server supports the seen attribute). If none, the timestamp of
	 * the newest call log record.
	 *
	 */

	public long nextQueryTimestamp()
	{
		// A result of 0 from newestTimestampUnseen() means there is no unseen entry, so the query
		// falls back to the newest entry overall. It is also 0 when the list is empty.
		long timestamp = 0L;

		if (ServerInfo.hasCallLogSeenAttribute())
			timestamp = newestTimestampUnseen();

		if (timestamp == 0)
			timestamp = newestTimestamp();

		return timestamp;
	}


	public boolean exists(String callLogId)
	{
		return mMap.containsKey(callLogId);
	}


	public CallLog getById(String callLogId)
	{
		return mMap.get(callLogId);
	}


	/*
	 * getGroupedCallLogList(), returns the call logs filtered by given filter
	 *
	 */

	public List<GroupedCallLog> getGroupedCallLogList(int filter)
	{

		ClientLog.v(LOG_TAG, "getGroupedCallLogList: filter=" + filter);

		// An empty grouped list with a non-empty call list is the signal that add() or
		// consolidateDeleted() has invalidated it.
		if ((mGroupedCallLogList.size() == 0) && (mCallLogList.size() > 0))
		{
			ClientLog.d(LOG_TAG, "getGroupedCallLogList: rebuilding list");

			buildGroupedCallLogs();
		}

		// Only the first call log of each group is tested. FILTER_ALL returns the internal list
		// itself, any other value returns a new list, and an unknown filter value yields an empty
		// list.
		if (filter != FILTER_ALL)
		{
			ArrayList<GroupedCallLog> list = new ArrayList<GroupedCallLog>();
			CallLog callLog;

			for (GroupedCallLog groupedLog : mGroupedCallLogList)
			{
				callLog = groupedLog.getFirstCallLog();
				if (((filter == FILTER_MISSED) && (callLog.isMissed())) ||
					((filter == FILTER_INCOMING) && (callLog.isIncoming())) ||
					((filter == FILTER_OUTGOING) && (callLog.isOutgoing())) ||
					((filter == FILTER_VOICEMAIL) && (callLog.isVoicemail())) ||
					((filter == FILTER_FAX) && (callLog.isFax())) ||
					((filter == FILTER_RECORDING) && (callLog.isRecording())))
				{
					list.add(groupedLog);
				}
			}
			return list;
		}

		return mGroupedCallLogList;
	}

	/*
	 * consolidateDeleted(): remove all call logs, which are already deleted from the list
	 *
	 */
	public void consolidateDeleted()
	{
		boolean changed = false;


		synchronized (mCallLogList)
		{
			ListIterator<CallLog> iter = this.getIterator();
			CallLog callLog;

			while (iter.hasNext())
			{
				callLog = iter.next();

				if (callLog.isDeleted())
				{
					// keep in set of deleted call logs
					mDeletedSet.add(callLog.callLogId);

					// remove from list
					iter.remove();

					// set flag, that the list has been modified
					changed = true;
				}
			}
		}

		if (changed)
		{
			// invalidate grouped list
			mGroupedCallLogList = Collections.synchronizedList(new ArrayList<GroupedCallLog>());

			Data.onCallLogsChanged();
		}
	}

	/*
	 * buildGroupedCallLogs(): built the grouped list and link up with UMS messages
	 *
	 */
	protected void buildGroupedCallLogs()
	{
		GroupedCallLog groupedLog;
		CallLog lastCallLog = null;
		ArrayList<GroupedCallLog> list = new ArrayList<GroupedCallLog>();

		ClientLog.d(LOG_TAG, "buildGroupedCallLogList");

		// Returns an empty list even when UMS messages exist, so unlinked messages appear only
		// while there is at least one call log.
		if (mCallLogList.size() == 0)
		{
			ClientLog.d(LOG_TAG, "buildGroupedCallLogList: return empty list");

			mGroupedCallLogList = Collections.synchronizedList(list);
			return;
		}

		HashSet<String> idSet = Data.getUmsMessages().getIdSet();
		Contact contact = null;

		HashMap<String, Contact> contactMap = new HashMap<String, Contact>();


		groupedLog = new GroupedCallLog();

		List<CallLog> newCallLogList = new ArrayList<CallLog>();

		// Grouping runs over this snapshot, so later changes to mCallLogList do not affect this
		// pass.
		newCallLogList.addAll(mCallLogList);

		ListIterator<CallLog> iter = newCallLogList.listIterator();  // iterate a copy of the list
		CallLog callLog;


		while (iter.hasNext())
		{
			callLog = iter.next();

			if (lastCallLog != null)
			{
				if (!callLog.canBeGrouped(lastCallLog))
				{
					list.add(groupedLog);
					groupedLog = new GroupedCallLog();
					groupedLog.addCallLog(callLog);
				}
				else
					groupedLog.addCallLog(callLog);

			}
			else
				groupedLog.addCallLog(callLog);


			// A size of 1 means the entry just started a new group, so the contact is looked up
			// once per group.
			if (groupedLog.size() == 1)
			{
				// we have a new entry. look for a contact (needed for special functions
				// like adding more phone numbers). The contact of the first call list entry
				// is used. This should be ok.

				if (contactMap.containsKey(callLog.callPartyNumber))
					groupedLog.contact = contactMap.get(callLog.callPartyNumber);
				else
				{
					contact = Data.getAddressBook().getContactByNumber(callLog.callPartyNumber);
					groupedLog.contact = contact;
					contactMap.put(callLog.callPartyNumber, contact);  // will also insert null, if none is found!!!!

					// The name is filled in only when this number is first looked up in this pass.
					// Later groups for the same number take the cached contact but keep their own
					// name.
					if (callLog.callPartyName.isEmpty() && (contact != null))
						callLog.callPartyName = contact.getFullName();
				}
			}

			if (callLog.hasUmsMessage())
				idSet.remove(callLog.getUmsMessageId());

			lastCallLog = callLog;
		}

		if (groupedLog.size() > 0)
			list.add(groupedLog);

		// all remaining UmsMessages should be turned into virtual grouped call logs
		ClientLog.i(LOG_TAG, "buildGroupedCallLogList: " + idSet.size() + " unlinked ums messages");
		UmsMessage umsMessage;

		// ids of UMS messages not linked to any call log
		for(String umsMessageId: idSet)
		{
			umsMessage = Data.getUmsMessages().getByMessageId(umsMessageId);

			if (umsMessage == null)
				continue;

			// The virtual entry uses the id "LOCAL", the peer's URI as number and the peer name as
			// name. It is marked seen and is never added to mCallLogList.
			CallLog callLogVirtual = new CallLog();
			callLogVirtual.callLogId = "LOCAL";
			callLogVirtual.messageId = umsMessage.getMessageId();
			if (umsMessage.isRecording())
				callLogVirtual.type = CallLog.CallType.RECORDING;
			else if (umsMessage.isVoicemail())
				callLogVirtual.type = CallLog.CallType.VOICE_MAIL;
			else if (umsMessage.isFax())
				callLogVirtual.type = CallLog.CallType.FAX;
			else
				callLogVirtual.type = CallLog.CallType.VOICE;

			callLogVirtual.direction = umsMessage.isIncoming() ? CallLog.CallDirection.INCOMING : CallLog.CallDirection.OUTGOING;

			callLogVirtual.callStart = umsMessage.getCreatedOn();
			callLogVirtual.callPartyNumber = umsMessage.getPeerUri();
			callLogVirtual.callPartyName = umsMessage.getPeerName();
			callLogVirtual.markAsSeen();

			groupedLog = new GroupedCallLog();
			groupedLog.addCallLog(callLogVirtual);


			if (contactMap.containsKey(callLogVirtual.callPartyNumber))
				groupedLog.contact = contactMap.get(callLogVirtual.callPartyNumber);
			else
			{
				contact = Data.getAddressBook().getContactByNumber(callLogVirtual.callPartyNumber);
				groupedLog.contact = contact;
				contactMap.put(callLogVirtual.callPartyNumber, contact);  // will also insert null, if none is found!!!!
			}

			list.add(groupedLog);
		}

		// Virtual groups were appended after the time-ordered call log groups, so this sort puts
		// them in place.
		Collections.sort(list, new GroupedTimeComparator());

		ClientLog.d(LOG_TAG, "buildGroupedCallLogList: return " + list.size() + " elements");

		mGroupedCallLogList = Collections.synchronizedList(list);
	}

	/*
	 * and now do lookup of phone numbers for contact info in list
	 *
	 */

	public int lookupContacts(Object monitor)
	{
		ClientLog.i(LOG_TAG, "lookupContacts");

		int n = 0;
		Contact contact = null;
		HashMap<String, Contact> contactMap = new HashMap<String, Contact>();

		for (GroupedCallLog groupedLog : mGroupedCallLogList)
		{

			if (groupedLog.contact != null)  // here we reuse the grouped objects from the last buildGroupedCallLog() call
				continue;

			CallLog callLog = groupedLog.getFirstCallLog();

			// A cached null stops a second group with the same number from starting its own LDAP
			// query in this pass.
			if (contactMap.containsKey(callLog.callPartyNumber))
				groupedLog.contact = contactMap.get(callLog.callPartyNumber);
			else
			{
				contact = Data.getAddressBook().getContactByNumber(callLog.callPartyNumber);
				groupedLog.contact = contact;
				contactMap.put(callLog.callPartyNumber, contact);  // will also insert null, if none is found!!!!
				if (contact == null)
				{
					// now we need to do an LDAP lookup on purpose
					if ((monitor != null) && !callLog.ldapLookupDone && ServerInfo.hasLdap() && UserInfo.isLdapEnabled())
					{
						ClientLog.i(LOG_TAG, "lookupContacts: querySync for " + callLog.callPartyNumber);
						contact = Data.getAddressBook().getAddressBookLdap().queryNumberSync(callLog.callPartyNumber, monitor);

						if (contact != null)
						{
							ClientLog.i(LOG_TAG, "lookupContacts: querySync for " + callLog.callPartyNumber + " done. found " +
									contact.getFullName() + "/" + contact.bookId);

							groupedLog.contact = contact;
							contactMap.put(callLog.callPartyNumber, contact);
							// the name outlasts a rebuild of the groups, which finds no directory contact
							if (callLog.callPartyName.isEmpty())
								callLog.callPartyName = contact.getFullName();
							n++;
						}

						// This is set even when nothing was found, so an entry is never queried
						// twice.
						callLog.ldapLookupDone = true;
					}
				}
			}
		}

		ClientLog.i(LOG_TAG, "lookupContacts done: count=" + n);

		return n;
	}


	/*
	 * markAsSeen(): mark all call log entries as seen. Returns the list of entries made seen. Note that
	 * the entries in the list are already changed (just like the entries in the internal list)
	 *
	 */

	public List<CallLog> markAsSeen()
	{
		List<CallLog> seenList = new ArrayList<CallLog>();
		boolean modified = false;

		synchronized (mCallLogList)
		{
			for (CallLog callLog: mCallLogList)
			{
				if (!callLog.isSeen())
				{
					callLog.markAsSeen();
					seenList.add(callLog);
					modified = true;
				}
			}
		}

		// and mark local call logs as seen
		clearLocalMissedCalls();

		if (modified)
			Data.onCallLogsSeenChanged();

		return seenList;  // only new entries returned
	}


	/*
	 * getUnseenCount(): get number of unseen call log entries.
	 *
	 */

	public int getUnseenCount()
	{
		return _getUnseenCount(CallType.UNKNOWN);
	}


	/*
	 * getUnseenVoicemailCount(): get number of unseen voicemail entries.
	 *
	 */

	public int getUnseenVoicemailCount()
	{
		return _getUnseenCount(CallType.VOICE_MAIL);
	}


	/*
	 * getUnseenFaxCount(): get number of unseen fax entries.
	 *
	 */

	public int getUnseenFaxCount()
	{
		return _getUnseenCount(CallType.FAX);
	}


	public int _getUnseenCount(CallType type)
	{
		int count = 0;

		synchronized (mCallLogList)
		{
			for (CallLog callLog: mCallLogList)
			{
				// CallType.UNKNOWN acts as a wildcard, matching every type.
				if ((type == CallType.UNKNOWN)|| (type == callLog.type))
					if (!callLog.isSeen())
						count++;
			}
		}

		return count;
	}


	/**
	 * Counts unseen entries newer than timestamp, then adds all local missed calls whatever their
	 * time. For example, entries at 50, 40 and 30 with timestamp 40 means only the entry at 50 is
	 * checked.
	 */
	public int getUnseenCountAfter(long timestamp)
	{
		int n = 0;

		synchronized (mCallLogList)
		{
			for (CallLog callLogModel : mCallLogList)
			{
				// Stopping at the first older entry relies on the newest-first order.
				if (callLogModel.callStart <= timestamp)
					break;

				if (!callLogModel.isSeen())
					n++;
			}
		}

		n += mLocalMissedCalls;

		return n;
	}


	/**
	 * getFirstUnseen(): get first unseen call log entry.
	 *
	 */

	public CallLog getFirstUnseen()
	{
		return _getFirstUnseen(CallType.UNKNOWN);
	}


	/*
	 * getFirstVoicemailUnseen(): get first unseen voicemail entry.
	 *
	 */

	public CallLog getFirstVoicemailUnseen()
	{
		return _getFirstUnseen(CallType.VOICE_MAIL);
	}


	/*
	 * getFirstFaxUnseen(): get first unseen fax entry.
	 *
	 */

	public CallLog getFirstFaxUnseen()
	{
		return _getFirstUnseen(CallType.FAX);
	}


	private CallLog _getFirstUnseen(CallType type)
	{
		synchronized (mCallLogList)
		{
			// Since the list is newest first, the first match is the newest unseen entry of that
			// type.
			for (CallLog callLog : mCallLogList)
			{
				if ((type == CallType.UNKNOWN)|| (type == callLog.type))
					if (!callLog.isSeen())
						return callLog;
			}
		}

		return null;
	}


	/*
	 * build and return the primary list of call logs
	 *
	 */

	public List<GroupedCallLog> getGroupedCallLogList()
	{
		return this.getGroupedCallLogList(FILTER_ALL);
	}


	/**
	 * getGroupedCallLogByCallLogId(): return the grouped list of calls to the same phone number, the
	 * call log id (or the group) belongs to
	 *
	 */

	public GroupedCallLog getGroupedCallLogByCallLogId(String callLogId)
	{
		// May trigger a rebuild of the grouped list through getGroupedCallLogList().
		if (callLogId.isEmpty())
			return null;

		List<GroupedCallLog> list = this.getGroupedCallLogList();

		for(GroupedCallLog groupedLog: list)
		{
			if (groupedLog.containsCallLog(callLogId))
				return groupedLog;
		}

		return null;
	}


	/*
	 * add new CallLog.
	 *
	 */

	public void add(CallLog callLog)
	{
		// A duplicate id is only logged. It is still appended, so the list holds both entries and
		// mMap points to the new one.
		if (mMap.containsKey(callLog.callLogId))
			ClientLog.e(LOG_TAG, "add callog already in list: callLogId=" + callLog.callLogId);

		synchronized (mCallLogList)
		{
			mCallLogList.add(callLog);
		}

		// The new entry is not sorted into place here. Callers sort afterwards.
		mMap.put(callLog.callLogId, callLog);  // fast lookup
		
		// trigger regeneration of grouped list
		mGroupedCallLogList = Collections.synchronizedList(new ArrayList<GroupedCallLog>());
	}


	/**
	 * addDeleted(): add the call log id to set of deleted call logs.
	 *
	 */

	public void addDeleted(String callLogId)
	{
		mDeletedSet.add(callLogId);
	}



	/*
	 * mark call log entry as deleted; it is removed by consolidateDeleted()
	 *
	 */

	public void delete(CallLog callLog)
	{
		// Only flags the entry. It stays in the list and in all counts until consolidateDeleted()
		// runs.
		callLog.markAsDeleted();
	}

	/*
	 * get number of call logs in list.
	 */

	public int size()
	{
		return mCallLogList.size();
	}

	/*
	 * getIterator(): return the listIterator for the internal data structure,
	 * to navigate through the CallLogs
	 */

	public ListIterator<CallLog> getIterator()
	{
		// The iterator is live over the synchronized list. Collections.synchronizedList requires
		// holding the list's lock while iterating.
		return mCallLogList.listIterator();
	}

	/** A copy of the call logs, taken under the list's lock, for callers on other threads. */
	public List<CallLog> getAll()
	{
		return new ArrayList<CallLog>(mCallLogList);
	}


	/*
	 * TimeComparator. compare time (most recent first)
	 *
	 */

	private static class TimeComparator implements Comparator<CallLog>
	{
		/**
		 * Orders newest first. Collections.sort is stable, so entries with equal start times keep
		 * their insertion order.
		 */
		public int compare(CallLog first, CallLog second)
		{
			if (first.callStart > second.callStart)
				return -1;
			if (first.callStart < second.callStart)
				return 1;

			return 0;
		}
	}

	/*
	 * GroupedTimeComparator. compare time (most recent first)
	 *
	 */

	private static class GroupedTimeComparator implements Comparator<GroupedCallLog>
	{
		public int compare(GroupedCallLog first, GroupedCallLog second)
		{
			CallLog firstCallLog = first.getFirstCallLog();
			CallLog secondCallLog = second.getFirstCallLog();

			if (firstCallLog.callStart > secondCallLog.callStart)
				return -1;
			if (firstCallLog.callStart < secondCallLog.callStart)
				return 1;

			return 0;
		}
	}

	public static CallType callTypeFromString(String callType)
	{
		// Matching ignores case. A null callType throws a NullPointerException.
		if (callType.equalsIgnoreCase("VOICE"))
			return CallType.VOICE;

		if (callType.equalsIgnoreCase("VOICE_MAIL"))
			return CallType.VOICE_MAIL;

		if (callType.equalsIgnoreCase("RECORDING"))
			return CallType.RECORDING;

		if (callType.equalsIgnoreCase("FAX"))
			return CallType.FAX;

		ClientLog.e(LOG_TAG, "callTypeFromString: unknown callType=" + callType);

		return CallType.UNKNOWN;
	}


	public static CallDirection callDirectionFromString(String callDirection)
	{
		if (callDirection.equalsIgnoreCase("INCOMING"))
			return CallDirection.INCOMING;

		if (callDirection.equalsIgnoreCase("OUTGOING"))
			return CallDirection.OUTGOING;

		ClientLog.e(LOG_TAG, "callDirectionFromString: unknown callDirection=" + callDirection);

		return CallDirection.UNKNOWN;
	}

	/*
	 * readLocal(): read the call logs from android's local provider directly
	 *
	 */
	public ArrayList<CallLog> readLocal()
	{
		ArrayList<CallLog> callLogs = new ArrayList<CallLog>();

		if (!Permissions.canReadCallLogs())  // needs check READ_CALL_LOG permission
		{
			ClientLog.w(LOG_TAG, "readLocal: no access rights to read call logs");
			return callLogs;
		}

		// columns to retrieve for each call log entry.
		final String[] columns = new String[] {
				android.provider.CallLog.Calls.NUMBER,
				android.provider.CallLog.Calls.TYPE,
				android.provider.CallLog.Calls.CACHED_NAME,
				android.provider.CallLog.Calls.CACHED_NUMBER_TYPE,
				android.provider.CallLog.Calls.DATE,
				android.provider.CallLog.Calls._ID,
				android.provider.CallLog.Calls.DURATION,
				android.provider.CallLog.Calls.CACHED_NUMBER_LABEL
		};

		String selection = null;
		String[] selectionArgs = null;

		// exclude calls to the callthrough number
		if (ServerInfo.getCallthroughNumber().length() > 0)
		{
			// Excludes numbers that begin with the callthrough number. For example, "123" becomes
			// the pattern "123%".
			selection = android.provider.CallLog.Calls.NUMBER + " NOT LIKE ?";
			selectionArgs = new String[] { ServerInfo.getCallthroughNumber() + "%" };
		}

		Cursor c = null;

		try
		{
			c = Data.getContext().getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI, columns, selection, selectionArgs, android.provider.CallLog.Calls.DATE + " DESC");

			if (c == null)
			{
				ClientLog.e(LOG_TAG, "readLocal: null cursor");
				return callLogs;
			}

			ClientLog.v(LOG_TAG, "Local call logs count=" + c.getCount());

			String number;
			String typeStr;
			String cachedNameStr;
			String cachedNumberTypeStr;
			String dateStr;
			String idStr;
			String durationStr;
			String cachedNumberLabelStr;

			while (c.moveToNext())
			{
				number = c.getString(c.getColumnIndex(android.provider.CallLog.Calls.NUMBER));
				typeStr = c.getString(c.getColumnIndex(android.provider.CallLog.Calls.TYPE));
				cachedNameStr = c.getString(c.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME));
				cachedNumberTypeStr = c.getString(c.getColumnIndex(android.provider.CallLog.Calls.CACHED_NUMBER_TYPE));
				dateStr = c.getString(c.getColumnIndex(android.provider.CallLog.Calls.DATE));
				idStr = c.getString(c.getColumnIndex(android.provider.CallLog.Calls._ID));
				durationStr = c.getString(c.getColumnIndex(android.provider.CallLog.Calls.DURATION));
				cachedNumberLabelStr = c.getString(c.getColumnIndex(android.provider.CallLog.Calls.CACHED_NUMBER_LABEL));

				// grab new CallLogs from android's internal CallLog
				ClientLog.d(LOG_TAG, "Android call log: number=" + number + " type=" + typeStr + " cachedName=" + cachedNameStr + " cachedNumberType=" + cachedNumberTypeStr +
						" date=" + dateStr + " _id=" + idStr + " duration=" + durationStr + " cachedNumberLabel=" + cachedNumberLabelStr);

				CallLog entry = new CallLog();
				// The "_L_" prefix keeps ids of local entries separate from server ids.
				entry.callLogId = "_L_" + idStr;
				entry.type = CallLog.CallType.VOICE;
				entry.callPartyNumber = number;
				entry.callPartyDialNumber = number;
				entry.callPartyName = "";
				// Provider types other than incoming, outgoing and missed leave the direction UNKNOWN.
				entry.direction= CallLog.CallDirection.UNKNOWN;
				entry.duration = Integer.parseInt(durationStr);
				try
				{
					entry.callStart = Long.parseLong(dateStr);
				}
				catch(NumberFormatException e)
				{
					ClientLog.e(LOG_TAG, "readLocal: cannot parse date: " + dateStr);
					// An unparseable date becomes 0, which sorts the entry last.
					entry.callStart = 0L;
				}

				switch (Integer.parseInt(typeStr))
				{
				case android.provider.CallLog.Calls.INCOMING_TYPE:
					entry.direction = CallLog.CallDirection.INCOMING;
					break;
				case android.provider.CallLog.Calls.OUTGOING_TYPE:
					entry.direction = CallLog.CallDirection.OUTGOING;
					break;
				case android.provider.CallLog.Calls.MISSED_TYPE:
					entry.direction = CallLog.CallDirection.INCOMING;
					entry.duration = 0;
					break;
				}

				// local call log entries are always marked as seen
				entry.markAsSeen();

				callLogs.add(entry);

			}
			c.close();
		}
		catch(Exception ex)
		{
			ClientLog.e(LOG_TAG, "Exception * : " + ex.getMessage());
		}
		finally
		{
			if (c != null)
				c.close();
		}

		return callLogs;
	}

}
