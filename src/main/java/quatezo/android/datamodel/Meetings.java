package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import quatezo.android.app.ClientLog;
import quatezo.android.service.ResponseDataList;

/**
 * Meetings kept in a synchronized list.
 */
public class Meetings
{
	private static final String LOG_TAG = Meetings.class.getSimpleName();

	/**
	 * Meeting list.
	 */
	private final List<Meeting> mMeetingList;

	/**
	 * Meeting comparator, currently treats all meetings as equal.
	 */
	private static class TimeComparator implements Comparator<Meeting>
	{
		/* time compare is disabled */
		@SuppressWarnings("unused")
		@Override
		public int compare(Meeting meeting1, Meeting meeting2)
		{
			// Every pair compares equal. Collections.sort is stable, so sorting keeps the current
			// order.
			return 0;
		}
	}

	/**
	 * Creates a empty list.
	 */
	public Meetings()
	{
		// With a synchronized list, iterating over it needs the caller to hold the list's lock.
		// Single calls lock themselves.
		mMeetingList = Collections.synchronizedList(new ArrayList<Meeting>());
	}

	/**
	 * Creates a meeting list.
	 *
	 * @param meetingData meeting data in response data format
	 */
	public Meetings(ResponseDataList meetingData)
	{
		ArrayList<Meeting> list = new ArrayList<Meeting>();

		for (int i=0; i < meetingData.length(); i++) {
			Meeting m = new Meeting();
			m.setMeetingId(meetingData.getValueAtIndex(i, "id"));
			m.setName(meetingData.getValueAtIndex(i, "groupName"));
			m.setMeetingType(meetingData.getValueAtIndex(i, "planType"));
			list.add(m);
		}

		mMeetingList = Collections.synchronizedList(list);
		// Given the comparator, the list keeps the order of the response rows.
		sort();
		ClientLog.v(LOG_TAG, "Meetings constructor: size=" + mMeetingList.size());
	}

	/**
	 * Gets the meeting list.
	 *
	 * @return meeting list
	 */
	public List<Meeting> getMeetingList()
	{
		// Returns the live list, not a copy.
		return mMeetingList;
	}

	/**
	 * Gets a meeting by its id.
	 *
	 * @param meetingId id of the meeting
	 * @return meeting or null if not found
	 */
	public Meeting getMeetingById(String meetingId) {
		synchronized (mMeetingList) {
			for (Meeting m : mMeetingList) {
				if (m.getMeetingId().equals(meetingId)) {
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * Sorts the meeting list.
	 */
	public void sort()
	{
		Collections.sort(mMeetingList, new TimeComparator());
	}

	/**
	 * Adds a new meeting to the list, replacing one with the same id.
	 *
	 * @param meeting meeting to be added
	 */
	public synchronized void add(Meeting meeting)
	{
		// remove the meeting with the same id in the list
		Meeting tmpMeeting = getMeetingById(meeting.getMeetingId());
		// A meeting with the same id is removed first, so the replacement ends up at the end of
		// the list.
		if (tmpMeeting != null) {
			ClientLog.d(LOG_TAG, "add meeting already in list: id=" + meeting.getMeetingId());
			synchronized (mMeetingList) {
				mMeetingList.remove(tmpMeeting);
			}
		}

		synchronized (mMeetingList) {
			mMeetingList.add(meeting);
		}
	}

	/**
	 * Delete meeting in the list.
	 *
	 * @param meeting meeting to be deleted
	 */
	public void delete(Meeting meeting)
	{
		synchronized (mMeetingList) {
			// Meeting does not override equals, so only this exact object is removed.
			mMeetingList.remove(meeting);
		}
	}

	/**
	 * Gets the size of the meeting list.
	 *
	 * @return size of the meeting list
	 */
	public int size()
	{
		return mMeetingList.size();
	}

	public ListIterator<Meeting> getIterator() {
		// The iterator is not synchronized. Callers hold the list's lock while using it.
		return  mMeetingList.listIterator();
	}
}
