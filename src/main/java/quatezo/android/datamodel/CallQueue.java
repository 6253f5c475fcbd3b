/*
 * Holds one call center queue and the agent's state in it, and turns it into a row of the call
 * queues table and back. The constructor puts "" in place of null strings and UNKNOWN in place of
 * a null state. toContentValues stores booleans as 1 or 0 and the state by its enum name.
 * fromCursor reads those columns back and parses the name with AgentState.fromString, so a written
 * row reads back to the same values.
 */
package quatezo.android.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import quatezo.android.database.CallQueuesTable;

/**
 * A call center queue the user is an agent of, with the agent's state in it and whether the user
 * selected it for the CALL_QUEUE feature.
 */
public class CallQueue
{
	/**
	 * Stored by enum name in the agent state column; fromString reads that name back.
	 */
	public enum AgentState
	{
		LOGGED_IN, LOGGED_OUT, UNKNOWN;

		/**
		 * Parses a state name ignoring case; anything else is UNKNOWN.
		 */
		public static AgentState fromString(String value)
		{
			// The null check sits inside the loop, so null matches no state and falls through to
			// UNKNOWN; trim plus ignoring case turns " logged_in " into LOGGED_IN.
			for (AgentState state : values())
				if (value != null && state.name().equalsIgnoreCase(value.trim()))
					return state;
			return UNKNOWN;
		}
	}

	private final String mName;
	private final String mDescription;
	private final String mQueueId;
	private final String mCallCenterId;
	private final String mUserId;
	private final String mAgentRole;
	/**
	 * Agent state and selection are the only fields that change after construction, for example
	 * through CallQueues.setSelectedState.
	 */
	private AgentState mAgentState;
	private final boolean mCanChangeState;
	private final boolean mAllDevices;
	private final String mDevice;
	private boolean mSelected;

	public CallQueue(String name, String description, String queueId, String callCenterId, String userId,
			String agentRole, AgentState agentState, boolean canChangeState, boolean allDevices, String device,
			boolean selected)
	{
		mName = name != null ? name : "";
		mDescription = description != null ? description : "";
		mQueueId = queueId != null ? queueId : "";
		mCallCenterId = callCenterId != null ? callCenterId : "";
		mUserId = userId != null ? userId : "";
		mAgentRole = agentRole != null ? agentRole : "";
		// The fallback to UNKNOWN lets toContentValues call name() on any queue built here.
		mAgentState = agentState != null ? agentState : AgentState.UNKNOWN;
		mCanChangeState = canChangeState;
		mAllDevices = allDevices;
		mDevice = device != null ? device : "";
		mSelected = selected;
	}

	public String getName()
	{
		return mName;
	}

	public String getQueueId()
	{
		return mQueueId;
	}

	public AgentState getAgentState()
	{
		return mAgentState;
	}

	public void setAgentState(AgentState agentState)
	{
		mAgentState = agentState;
	}

	public boolean canChangeState()
	{
		return mCanChangeState;
	}

	public boolean isSelected()
	{
		return mSelected;
	}

	public void setSelected(boolean selected)
	{
		mSelected = selected;
	}

	public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();
		values.put(CallQueuesTable.COLUMN_NAME, mName);
		values.put(CallQueuesTable.COLUMN_DESCRIPTION, mDescription);
		values.put(CallQueuesTable.COLUMN_QUEUEID, mQueueId);
		values.put(CallQueuesTable.COLUMN_CALLCENTERID, mCallCenterId);
		values.put(CallQueuesTable.COLUMN_USERID, mUserId);
		values.put(CallQueuesTable.COLUMN_AGENTROLE, mAgentRole);
		// Written as e.g. "LOGGED_IN", the form AgentState.fromString parses in fromCursor.
		values.put(CallQueuesTable.COLUMN_AGENTSTATE, mAgentState.name());
		// The three flags go in as 1 or 0, and fromCursor reads them back with
		// DbValues.getBoolean.
		values.put(CallQueuesTable.COLUMN_CANCHANGESTATE, mCanChangeState ? 1 : 0);
		values.put(CallQueuesTable.COLUMN_ALLDEVICES, mAllDevices ? 1 : 0);
		values.put(CallQueuesTable.COLUMN_DEVICE, mDevice);
		values.put(CallQueuesTable.COLUMN_SELECTED, mSelected ? 1 : 0);
		return values;
	}

	/**
	 * Builds a queue from the row the cursor is on now; the caller moves the cursor, as
	 * CallQueues.read does. Any null string in the row becomes "" through the constructor.
	 */
	public static CallQueue fromCursor(Cursor c)
	{
		return new CallQueue(DbValues.getString(c, CallQueuesTable.COLUMN_NAME),
				DbValues.getString(c, CallQueuesTable.COLUMN_DESCRIPTION),
				DbValues.getString(c, CallQueuesTable.COLUMN_QUEUEID),
				DbValues.getString(c, CallQueuesTable.COLUMN_CALLCENTERID),
				DbValues.getString(c, CallQueuesTable.COLUMN_USERID),
				DbValues.getString(c, CallQueuesTable.COLUMN_AGENTROLE),
				AgentState.fromString(DbValues.getString(c, CallQueuesTable.COLUMN_AGENTSTATE)),
				DbValues.getBoolean(c, CallQueuesTable.COLUMN_CANCHANGESTATE),
				DbValues.getBoolean(c, CallQueuesTable.COLUMN_ALLDEVICES),
				DbValues.getString(c, CallQueuesTable.COLUMN_DEVICE),
				DbValues.getBoolean(c, CallQueuesTable.COLUMN_SELECTED));
	}
}
