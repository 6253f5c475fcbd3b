/*
 * Keeps the contact groups keyed by server name and moves them between memory and two tables, one
 * for groups and one for member assignments. read builds a complete new map from both tables
 * without holding the lock, swaps it in under the lock and then calls Data.onContactGroupsChanged.
 * write takes its groups from the sorted copy made by getGroupList and hands the rows of both
 * tables to Data.replaceRows. Because the map is keyed by server name, adding a group whose server
 * name is already there replaces the old group.
 */
package quatezo.android.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import quatezo.android.database.ContactGroupAssignmentsTable;
import quatezo.android.database.ContactGroupsTable;

/**
 * The contact groups by server name, ordered by position, stored in the contactgroups and
 * contactgroup_assignments tables.
 */
public class ContactGroups
{
	private final LinkedHashMap<String, ContactGroup> mGroups = new LinkedHashMap<>();

	public synchronized void add(ContactGroup group)
	{
		// Replaces any group with the same server name; the map order does not matter because
		// getGroupList sorts.
		mGroups.put(group.getServerName(), group);
	}

	public synchronized void remove(String serverName)
	{
		mGroups.remove(serverName);
	}

	public synchronized ContactGroup getByServerName(String serverName)
	{
		return mGroups.get(serverName);
	}

	/**
	 * A copy of the groups, ordered by position.
	 */
	public synchronized List<ContactGroup> getGroupList()
	{
		List<ContactGroup> list = new ArrayList<>(mGroups.values());
		// Sorts by position. Collections.sort is stable, so groups with equal positions keep their
		// map order.
		Collections.sort(list, new Comparator<ContactGroup>()
		{
			@Override
			public int compare(ContactGroup first, ContactGroup second)
			{
				return Integer.compare(first.getPosition(), second.getPosition());
			}
		});
		return list;
	}

	public synchronized int size()
	{
		return mGroups.size();
	}

	public synchronized ContactGroups clear()
	{
		mGroups.clear();
		return this;
	}

	public void read()
	{
		LinkedHashMap<String, ContactGroup> groups = new LinkedHashMap<>();
		Cursor c = Data.query(ContactGroupsTable.TABLE_NAME);
		if (c != null)
		{
			try
			{
				while (c.moveToNext())
				{
					// The group id column becomes the server name, so a row with an empty id reads
					// back as the favorites group.
					ContactGroup group = new ContactGroup(DbValues.getString(c, ContactGroupsTable.COLUMN_GROUPID),
							DbValues.getString(c, ContactGroupsTable.COLUMN_NAME),
							(int) DbValues.getLong(c, ContactGroupsTable.COLUMN_POSITION));
					groups.put(group.getServerName(), group);
				}
			}
			finally
			{
				c.close();
			}
		}
		// Assignments are read second because they attach to the groups read above. An assignment
		// whose group id has no group row is dropped.
		c = Data.query(ContactGroupAssignmentsTable.TABLE_NAME);
		if (c != null)
		{
			try
			{
				while (c.moveToNext())
				{
					ContactGroup group = groups.get(DbValues.getString(c, ContactGroupAssignmentsTable.COLUMN_GROUPID));
					if (group != null)
						group.addMember(DbValues.getString(c, ContactGroupAssignmentsTable.COLUMN_BOOKID),
								DbValues.getString(c, ContactGroupAssignmentsTable.COLUMN_NUMBERTYPE));
				}
			}
			finally
			{
				c.close();
			}
		}
		// The swap happens under the lock, so callers see either the old set of groups or the
		// complete new one.
		synchronized (this)
		{
			mGroups.clear();
			mGroups.putAll(groups);
		}
		Data.onContactGroupsChanged();
	}

	public void write()
	{
		List<ContentValues> groupRows = new ArrayList<>();
		List<ContentValues> memberRows = new ArrayList<>();
		for (ContactGroup group : getGroupList())
		{
			ContentValues cv = new ContentValues();
			cv.put(ContactGroupsTable.COLUMN_GROUPID, group.getServerName());
			// getDisplayName gives localized text for favorites, so "" is stored for that group.
			// For other groups it gives the server name when the display name is empty, so such a
			// group is stored with its server name as its name.
			cv.put(ContactGroupsTable.COLUMN_NAME, group.isFavoritesGroup() ? "" : group.getDisplayName());
			cv.put(ContactGroupsTable.COLUMN_POSITION, group.getPosition());
			groupRows.add(cv);
			for (String bookId : group.getBookIds())
			{
				ContentValues mv = new ContentValues();
				mv.put(ContactGroupAssignmentsTable.COLUMN_GROUPID, group.getServerName());
				mv.put(ContactGroupAssignmentsTable.COLUMN_BOOKID, bookId);
				mv.put(ContactGroupAssignmentsTable.COLUMN_NUMBERTYPE, group.getNumberType(bookId));
				memberRows.add(mv);
			}
		}
		// Group rows are handed over first, then the assignment rows built in the same pass.
		Data.replaceRows(ContactGroupsTable.TABLE_NAME, groupRows);
		Data.replaceRows(ContactGroupAssignmentsTable.TABLE_NAME, memberRows);
	}
}
