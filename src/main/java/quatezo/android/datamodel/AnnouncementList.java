/*
 * Keeps announcements keyed by file name in insertion order, with each access locked on the list.
 * read() loads the announcements table into the map, and write() turns the map into rows for
 * Data.replaceRows. getDescriptions uses getAllVisible, so hidden announcements never reach the
 * user's choices.
 */
package quatezo.android.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import quatezo.android.database.AnnouncementsTable;

/**
 * The announcements (audio files) of the user by file name, stored in the announcements table.
 */
public class AnnouncementList
{
	/**
	 * Keyed by file name, so adding an announcement whose name is already present replaces the old
	 * one but keeps its original position.
	 */
	private final LinkedHashMap<String, Announcement> mAnnouncements = new LinkedHashMap<>();

	public synchronized void add(Announcement announcement)
	{
		mAnnouncements.put(announcement.getFilename(), announcement);
	}

	public synchronized AnnouncementList clear()
	{
		mAnnouncements.clear();
		return this;
	}

	public synchronized int size()
	{
		return mAnnouncements.size();
	}

	public synchronized Announcement getByFilename(String filename)
	{
		return mAnnouncements.get(filename);
	}

	public synchronized Announcement getByDescription(String description)
	{
		// This is a linear scan, and if two announcements share a description, the earlier one
		// added wins.
		for (Announcement announcement : mAnnouncements.values())
		{
			if (announcement.getDescription().equals(description))
				return announcement;
		}
		return null;
	}

	public synchronized Collection<Announcement> getAllVisible()
	{
		List<Announcement> list = new ArrayList<>();
		for (Announcement announcement : mAnnouncements.values())
		{
			if (announcement.isVisible())
				list.add(announcement);
		}
		return list;
	}

	/**
	 * Descriptions of the visible announcements, the choices offered to the user.
	 */
	public synchronized ArrayList<String> getDescriptions()
	{
		ArrayList<String> list = new ArrayList<>();
		for (Announcement announcement : getAllVisible())
			list.add(announcement.getDescription());
		return list;
	}

	/**
	 * Rows are read in order; a file name stored more than once keeps its last row.
	 */
	public void read()
	{
		List<Announcement> list = new ArrayList<>();
		Cursor c = Data.query(AnnouncementsTable.TABLE_NAME);
		if (c != null)
		{
			try
			{
				while (c.moveToNext())
					list.add(Announcement.fromCursor(c));
			}
			finally
			{
				c.close();
			}
		}
		// The rows are collected before the lock is taken, so the query never runs under it. A
		// null cursor leaves the map empty.
		synchronized (this)
		{
			mAnnouncements.clear();
			for (Announcement announcement : list)
				mAnnouncements.put(announcement.getFilename(), announcement);
		}
	}

	public void write()
	{
		List<ContentValues> rows = new ArrayList<>();
		// Rows are built under the lock, and the database write happens after it is released.
		synchronized (this)
		{
			for (Announcement announcement : mAnnouncements.values())
				rows.add(announcement.toContentValues());
		}
		Data.replaceRows(AnnouncementsTable.TABLE_NAME, rows);
	}
}
