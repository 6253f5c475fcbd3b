package quatezo.android.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.database.CallQueuesTable;

/**
 * The call center queues of the user, in server order, stored in the callqueues table.
 */
public class CallQueues
{
	private final List<CallQueue> mQueues = new ArrayList<>();

	public synchronized void add(CallQueue callQueue)
	{
		CallQueue existing = getByName(callQueue.getName());
		if (existing != null)
			mQueues.remove(existing);
		mQueues.add(callQueue);
	}

	public synchronized CallQueues clear()
	{
		mQueues.clear();
		return this;
	}

	public synchronized int size()
	{
		return mQueues.size();
	}

	public synchronized CallQueue getByName(String name)
	{
		for (CallQueue queue : mQueues)
		{
			if (queue.getName().equals(name))
				return queue;
		}
		return null;
	}

	public synchronized ArrayList<String> getNamesList()
	{
		ArrayList<String> names = new ArrayList<>();
		for (CallQueue queue : mQueues)
			names.add(queue.getName());
		return names;
	}

	/**
	 * Names of the queues the agent is logged in to; with orSelected also of the selected ones.
	 * A new list each time, the caller may change it.
	 */
	public synchronized ArrayList<String> getCallQueueLoggedInNames(boolean orSelected)
	{
		ArrayList<String> names = new ArrayList<>();
		for (CallQueue queue : mQueues)
		{
			if (isLoggedIn(queue) || (orSelected && queue.isSelected()))
				names.add(queue.getName());
		}
		return names;
	}

	/**
	 * Queue ids of the queues the agent is logged in to; with orSelected also of the selected ones.
	 */
	public synchronized List<String> getCallQueueLoggedInQueueIds(boolean orSelected)
	{
		List<String> ids = new ArrayList<>();
		for (CallQueue queue : mQueues)
		{
			if (isLoggedIn(queue) || (orSelected && queue.isSelected()))
				ids.add(queue.getQueueId());
		}
		return ids;
	}

	/**
	 * Names of the selected queues the agent is logged in to, separated by ", ".
	 */
	public synchronized String getNamesLoggedInSelected()
	{
		StringBuilder names = new StringBuilder();
		for (CallQueue queue : mQueues)
		{
			if (queue.isSelected() && isLoggedIn(queue))
			{
				if (names.length() > 0)
					names.append(", ");
				names.append(queue.getName());
			}
		}
		return names.toString();
	}

	/**
	 * Number of queues the agent is logged in to and may log out of.
	 */
	public synchronized int getChangeableLoggedInCount()
	{
		int count = 0;
		for (CallQueue queue : mQueues)
		{
			if (queue.canChangeState() && isLoggedIn(queue))
				count++;
		}
		return count;
	}

	/**
	 * Gives every selected queue the agent state.
	 */
	public synchronized void setSelectedState(CallQueue.AgentState state)
	{
		for (CallQueue queue : mQueues)
		{
			if (queue.isSelected())
				queue.setAgentState(state);
		}
	}

	private static boolean isLoggedIn(CallQueue queue)
	{
		return queue.getAgentState() == CallQueue.AgentState.LOGGED_IN;
	}

	public void read()
	{
		List<CallQueue> list = new ArrayList<>();
		Cursor c = Data.query(CallQueuesTable.TABLE_NAME);
		if (c != null)
		{
			try
			{
				while (c.moveToNext())
					list.add(CallQueue.fromCursor(c));
			}
			finally
			{
				c.close();
			}
		}
		synchronized (this)
		{
			mQueues.clear();
			mQueues.addAll(list);
		}
		Data.onCallqueuesChanged();
	}

	public void write()
	{
		List<ContentValues> rows = new ArrayList<>();
		synchronized (this)
		{
			for (CallQueue queue : mQueues)
				rows.add(queue.toContentValues());
		}
		Data.replaceRows(CallQueuesTable.TABLE_NAME, rows);
	}
}
