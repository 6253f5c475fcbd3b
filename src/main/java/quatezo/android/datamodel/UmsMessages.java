/*
 * Keeps the messages keyed by message id in insertion order, with every map access guarded by the
 * object's lock, and syncs them with the ums table. read replaces the whole map with the table
 * contents and then signals a change; write sends a snapshot of all rows to Data.replaceRows.
 * Adding a message whose id is already present replaces it but keeps its original place in the
 * order.
 */
package quatezo.android.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import quatezo.android.database.UmsTable;

/**
 * The unified messages (voicemails, faxes, recordings) by message id, stored in the ums table.
 */
public class UmsMessages
{
	private final LinkedHashMap<String, UmsMessage> mMessages = new LinkedHashMap<>();

	public synchronized void add(UmsMessage message)
	{
		mMessages.put(message.getMessageId(), message);
	}

	public synchronized void remove(String messageId)
	{
		mMessages.remove(messageId);
	}

	public synchronized UmsMessage getByMessageId(String messageId)
	{
		return mMessages.get(messageId);
	}

	/**
	 * A copy of the message ids; the caller may change it.
	 */
	public synchronized HashSet<String> getIdSet()
	{
		return new HashSet<>(mMessages.keySet());
	}

	public synchronized List<UmsMessage> getList()
	{
		return new ArrayList<>(mMessages.values());
	}

	public synchronized int size()
	{
		return mMessages.size();
	}

	public synchronized UmsMessages clear()
	{
		mMessages.clear();
		return this;
	}

	/**
	 * The cursor is drained and closed before the lock is taken, so database work never holds the
	 * lock; if the query yields no cursor, the map is still emptied.
	 */
	public void read()
	{
		List<UmsMessage> list = new ArrayList<>();
		Cursor c = Data.query(UmsTable.TABLE_NAME);
		if (c != null)
		{
			try
			{
				while (c.moveToNext())
					list.add(UmsMessage.fromCursor(c));
			}
			finally
			{
				c.close();
			}
		}
		synchronized (this)
		{
			mMessages.clear();
			for (UmsMessage message : list)
				mMessages.put(message.getMessageId(), message);
		}
		// The change is signalled after the lock is released, so listeners that call back into
		// this object do not run while it is held.
		Data.onUmsChanged();
	}

	/**
	 * Rows are built under the lock from a consistent view, but the database write runs outside
	 * it.
	 */
	public void write()
	{
		List<ContentValues> rows = new ArrayList<>();
		synchronized (this)
		{
			for (UmsMessage message : mMessages.values())
				rows.add(message.toContentValues());
		}
		Data.replaceRows(UmsTable.TABLE_NAME, rows);
	}
}
