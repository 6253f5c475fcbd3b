package quatezo.android.datamodel;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import quatezo.android.app.ClientLog;
import quatezo.android.app.R;
import quatezo.android.app.UserInfo;
import quatezo.android.database.CallLogsTable;
import quatezo.android.database.CodecsTable;
import quatezo.android.database.ContactImagesTable;
import quatezo.android.database.DevicesTable;
import quatezo.android.database.FeaturesTable;
import quatezo.android.database.MyNumbersTable;
import quatezo.android.database.RichPresenceTable;
import quatezo.android.datamodel.dao.chat.ChatDatabase;
import quatezo.android.filecache.ContactImageCache;
import quatezo.android.filecache.FaxFileCache;
import quatezo.android.filecache.FileCacheOld;
import quatezo.android.filecache.RecordingFileCache;
import quatezo.android.filecache.VoicemailFileCache;

/**
 * The data model of the app: every in-memory store, its persistence in user.db (through the app's
 * content provider, whose URIs are built here from R.string.content_provider) and the listener
 * bus. All state is static; the constructor (called once by the application) sets it up.
 * Listeners are registered under a tag, one listener per tag, and may be called from any thread.
 */
public class Data
{
	private static final String LOG_TAG = Data.class.getSimpleName();

	private static Context sContext;
	private static String sAuthority;

	private static final LinkedHashMap<String, DataListener> sListeners = new LinkedHashMap<>();

	private static AddressBook sAddressBook;
	private static ContactImageCache sContactImageStore;
	private static FaxFileCache sFaxStore;
	private static VoicemailFileCache sVoicemailStore;
	private static RecordingFileCache sRecordingStore;
	private static ConcurrentHashMap<String, ContactImage> sContactImages;
	private static ContactGroups sContactGroups;
	private static ChatPeers sChatPeers;
	private static CallLogs sCallLogs;
	private static UmsMessages sUmsMessages;
	private static Devices sDevices;
	private static Codecs sCodecs;
	private static Features sFeatures;
	private static ArrayList<String> sHiddenNumberList;
	private static CallQueues sCallQueues;
	private static Presence sPresence;
	private static ArrayList<RichPresenceState> sRichPresenceStates;
	private static ArrayList<MyNumber> sMyNumbers;
	private static AnnouncementList sAnnouncementList;
	private static Meetings sMeetings;
	private static ChatDatabase sChatDatabase;

	public Data(Context context)
	{
		sContext = context;
		sAuthority = context.getString(R.string.content_provider);
		synchronized (sListeners)
		{
			sListeners.clear();
		}
		sAddressBook = new AddressBook();
		sContactImageStore = new ContactImageCache(context);
		sFaxStore = new FaxFileCache(context);
		sVoicemailStore = new VoicemailFileCache(context);
		sRecordingStore = new RecordingFileCache(context);
		sContactImages = new ConcurrentHashMap<>();
		sContactGroups = new ContactGroups();
		sChatPeers = new ChatPeers();
		sCallLogs = new CallLogs();
		sUmsMessages = new UmsMessages();
		sDevices = new Devices();
		sCodecs = new Codecs();
		sFeatures = new Features();
		sHiddenNumberList = new ArrayList<>();
		sCallQueues = new CallQueues();
		sPresence = new Presence();
		sRichPresenceStates = new ArrayList<>();
		sMyNumbers = new ArrayList<>();
		sAnnouncementList = new AnnouncementList();
		sMeetings = new Meetings();
		initChatDatabase();
	}

	// ---------------------------------------------------------------------------------------------
	// plumbing

	public static Context getContext()
	{
		return sContext;
	}

	public static ContentResolver getContentResolver()
	{
		return sContext.getContentResolver();
	}

	/**
	 * content://<authority>/<table> of the app's content provider.
	 */
	static Uri getContentUri(String table)
	{
		return Uri.parse("content://" + sAuthority + "/" + table);
	}

	/**
	 * All rows of a table, null if the provider gave none.
	 */
	static Cursor query(String table)
	{
		return query(table, null);
	}

	static Cursor query(String table, String sortOrder)
	{
		return getContentResolver().query(getContentUri(table), null, null, null, sortOrder);
	}

	/**
	 * Replaces all rows of a table by the given ones.
	 */
	static void replaceRows(String table, List<ContentValues> rows)
	{
		Uri uri = getContentUri(table);
		getContentResolver().delete(uri, null, null);
		getContentResolver().bulkInsert(uri, rows.toArray(new ContentValues[0]));
	}

	static void deleteRows(String table)
	{
		getContentResolver().delete(getContentUri(table), null, null);
	}

	// ---------------------------------------------------------------------------------------------
	// listeners

	public static void addListener(String tag, DataListener listener)
	{
		synchronized (sListeners)
		{
			sListeners.put(tag, listener);
		}
	}

	public static void removeListener(String tag)
	{
		synchronized (sListeners)
		{
			sListeners.remove(tag);
		}
	}

	private interface Event
	{
		void fire(DataListener listener);
	}

	/**
	 * Calls every listener registered at the moment of the call; a listener may add or remove
	 * listeners meanwhile.
	 */
	private static void notifyListeners(Event event)
	{
		List<DataListener> listeners;
		synchronized (sListeners)
		{
			listeners = new ArrayList<>(sListeners.values());
		}
		for (DataListener listener : listeners)
			event.fire(listener);
	}

	public static void onDevicesChanged()
	{
		notifyListeners(new Event() { public void fire(DataListener l) { l.onDevicesChange(); } });
	}

	public static void onCallLogsChanged()
	{
		notifyListeners(new Event() { public void fire(DataListener l) { l.onCallLogsChange(); } });
	}

	public static void onCallLogsSeenChanged()
	{
		notifyListeners(new Event() { public void fire(DataListener l) { l.onCallLogsSeenChange(); } });
	}

	public static void onAddressBookChanged()
	{
		final AddressBook addressBook = sAddressBook;
		notifyListeners(new Event() { public void fire(DataListener l) { l.onAddressBookChange(addressBook); } });
	}

	public static void onCallqueuesChanged()
	{
		notifyListeners(new Event() { public void fire(DataListener l) { l.onCallqueuesChange(); } });
	}

	public static void onFeaturesChanged()
	{
		notifyListeners(new Event() { public void fire(DataListener l) { l.onFeaturesChange(); } });
	}

	public static void onOwnPresenceChanged()
	{
		notifyListeners(new Event() { public void fire(DataListener l) { l.onOwnPresenceChange(); } });
	}

	public static void userPresenceChanged(final String userId)
	{
		notifyListeners(new Event() { public void fire(DataListener l) { l.onUserPresenceChange(userId); } });
	}

	public static void onUmsChanged()
	{
		// the grouped call logs link the messages and show unlinked ones as rows of their own
		if (sCallLogs != null)
			sCallLogs.buildGroupedCallLogs();
		notifyListeners(new Event() { public void fire(DataListener l) { l.onUmsChange(); } });
	}

	public static void onRichPresenceListChanged()
	{
		notifyListeners(new Event() { public void fire(DataListener l) { l.onRichPresenceListChange(); } });
	}

	public static void onChatChanged(final Chat chat)
	{
		notifyListeners(new Event() { public void fire(DataListener l) { l.onChatChange(chat); } });
	}

	public static void onChatElementChanged(final Chat chat, final ChatMessage element)
	{
		notifyListeners(new Event() { public void fire(DataListener l) { l.onChatElementChange(chat, element); } });
	}

	public static void onChatsChanged()
	{
		notifyListeners(new Event() { public void fire(DataListener l) { l.onChatsChange(); } });
	}

	public static void onChatPeersChanged()
	{
		notifyListeners(new Event() { public void fire(DataListener l) { l.onChatPeersChange(); } });
	}

	public static void onAddressBookLdapChanged(final AddressBookLdap ldap)
	{
		notifyListeners(new Event() { public void fire(DataListener l) { l.onAddressBookLdapChange(ldap); } });
	}

	public static void onContactGroupChanged(final ContactGroup group)
	{
		notifyListeners(new Event() { public void fire(DataListener l) { l.onContactGroupChange(group); } });
	}

	public static void onContactGroupsChanged()
	{
		notifyListeners(new Event() { public void fire(DataListener l) { l.onContactGroupsChange(); } });
	}

	public static void onMeetingsChanged()
	{
		notifyListeners(new Event() { public void fire(DataListener l) { l.onMeetingsChange(); } });
	}

	// ---------------------------------------------------------------------------------------------
	// migration

	/**
	 * Moves contact pictures of the old image store (bare "<bookId>" files in ContactImages) into
	 * the contact image store ("<bookId>.jpeg") and records them as retrieved now.
	 */
	public static void migrateFromOld()
	{
		FileCacheOld oldStore = new FileCacheOld(sContext);
		File[] files = new File(oldStore.getDirectory()).listFiles();
		if (files == null)
			return;
		int count = 0;
		for (File file : files)
		{
			String bookId = file.getName();
			if (!file.isFile() || bookId.contains("."))
				continue;
			byte[] bytes = readFile(file);
			if (bytes != null && sContactImageStore.addImage(bookId, bytes))
			{
				ContactImage ci = new ContactImage(bookId, System.currentTimeMillis());
				addContactImage(ci);
				writeContactImage(ci);
				count++;
			}
			if (!file.delete())
				ClientLog.e(LOG_TAG, "migrateFromOld: delete failed for " + file);
		}
		ClientLog.i(LOG_TAG, "migrateFromOld: migrated images=" + count);
	}

	/**
	 * Gives the active device the call mode kept in UserInfo when the stored device has none.
	 */
	public static void migrateFromNew()
	{
		Device active = sDevices.getActive();
		if (active == null || active.getCallMode() != CallMode.Type.INVALID)
			return;
		CallMode.Type callMode = CallMode.Type.fromUserInfoCode(UserInfo.getCallMode());
		if (callMode == CallMode.Type.INVALID)
			return;
		ClientLog.i(LOG_TAG, "migrateFromNew: call mode " + callMode + " for device " + active.getDeviceId());
		active.setCallMode(callMode);
		writeDevices();
	}

	private static byte[] readFile(File file)
	{
		byte[] bytes = new byte[(int) file.length()];
		try (FileInputStream in = new FileInputStream(file))
		{
			int read = 0;
			while (read < bytes.length)
			{
				int r = in.read(bytes, read, bytes.length - read);
				if (r < 0)
					return null;
				read += r;
			}
			return bytes;
		}
		catch (IOException e)
		{
			ClientLog.e(LOG_TAG, "readFile: " + e.getMessage());
			return null;
		}
	}

	public static void stopPendingOperations()
	{
		sAddressBook.stopPendingOperations();
	}

	// ---------------------------------------------------------------------------------------------
	// address book, contact images, groups, chat

	public static AddressBook getAddressBook()
	{
		return sAddressBook;
	}

	/**
	 * Forgets all contacts; getAddressBook().write() then empties the stored ones.
	 */
	public static void deleteAddressBook()
	{
		sAddressBook.clear();
		onAddressBookChanged();
	}

	public static ContactImageCache getContactImageStore()
	{
		return sContactImageStore;
	}

	public static FaxFileCache getFaxStore()
	{
		return sFaxStore;
	}

	public static VoicemailFileCache getVoicemailStore()
	{
		return sVoicemailStore;
	}

	public static RecordingFileCache getRecordingStore()
	{
		return sRecordingStore;
	}

	public static ContactImage getContactImage(String bookId)
	{
		return sContactImages.get(bookId);
	}

	public static void addContactImage(ContactImage contactImage)
	{
		sContactImages.put(contactImage.bookId, contactImage);
	}

	/**
	 * Stores one image record, replacing the one of the same bookId.
	 */
	public static void writeContactImage(ContactImage contactImage)
	{
		getContentResolver().insert(getContentUri(ContactImagesTable.TABLE_NAME), contactImageValues(contactImage));
	}

	public static void readContactImages()
	{
		Cursor c = query(ContactImagesTable.TABLE_NAME);
		if (c == null)
			return;
		try
		{
			while (c.moveToNext())
			{
				ContactImage ci = new ContactImage(DbValues.getString(c, ContactImagesTable.COLUMN_BOOKID),
						DbValues.getLong(c, ContactImagesTable.COLUMN_RETRIEVEDON));
				sContactImages.put(ci.bookId, ci);
			}
		}
		finally
		{
			c.close();
		}
	}

	public static void writeContactImages()
	{
		List<ContentValues> rows = new ArrayList<>();
		for (ContactImage ci : sContactImages.values())
			rows.add(contactImageValues(ci));
		replaceRows(ContactImagesTable.TABLE_NAME, rows);
	}

	public static void deleteContactImages()
	{
		sContactImages.clear();
	}

	private static ContentValues contactImageValues(ContactImage ci)
	{
		ContentValues cv = new ContentValues();
		cv.put(ContactImagesTable.COLUMN_BOOKID, ci.bookId);
		cv.put(ContactImagesTable.COLUMN_RETRIEVEDON, ci.retrievedOn);
		return cv;
	}

	public static ContactGroups getContactGroups()
	{
		return sContactGroups;
	}

	public static void readContactGroups()
	{
		sContactGroups.read();
	}

	public static void writeContactGroups()
	{
		sContactGroups.write();
	}

	/**
	 * Forgets the contact groups, in memory and stored.
	 */
	public static void deleteContactGroups()
	{
		sContactGroups.clear().write();
		onContactGroupsChanged();
	}

	public static ChatPeers getChatPeers()
	{
		return sChatPeers;
	}

	public static ChatDatabase getChatDatabase()
	{
		return sChatDatabase;
	}

	public static void initChatDatabase()
	{
		if (sChatDatabase != null)
			sChatDatabase.close();
		sChatDatabase = new ChatDatabase(sContext, ChatDatabase.DATABASE_NAME);
	}

	/**
	 * Removes the chat database and forgets the chat peers; initChatDatabase opens a new one.
	 */
	public static void deleteChats()
	{
		if (sChatDatabase != null)
		{
			sChatDatabase.close();
			sChatDatabase = null;
		}
		sContext.deleteDatabase(ChatDatabase.DATABASE_NAME);
		sChatPeers.clear();
		onChatsChanged();
	}

	// ---------------------------------------------------------------------------------------------
	// call logs, unified messages

	public static CallLogs getCallLogs()
	{
		return sCallLogs;
	}

	/**
	 * Reads the stored call logs in the background (with the phone's own call log when
	 * showLocalCalls), names them from the address book (and LDAP), then replaces the current call
	 * logs and tells the listeners.
	 */
	public static void readCallLogsAsync(final boolean showLocalCalls)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				CallLogs callLogs = new CallLogs();
				ArrayList<CallLog> stored = new ArrayList<>();
				Cursor c = query(CallLogsTable.TABLE_CALLLOGS);
				if (c != null)
				{
					try
					{
						while (c.moveToNext())
						{
							CallLog callLog = CallLog.fromCursor(c);
							if (callLog.isDeleted())
								callLogs.addDeleted(callLog.callLogId);
							else
								stored.add(callLog);
						}
					}
					finally
					{
						c.close();
					}
				}
				for (CallLog callLog : stored)
					callLogs.add(callLog);
				callLogs.sort();
				if (showLocalCalls)
					callLogs.merge(callLogs.readLocal());
				callLogs.getGroupedCallLogList(CallLogs.FILTER_ALL);
				sCallLogs = callLogs;
				onCallLogsChanged();

				if (callLogs.lookupContacts(new Object()) > 0)
					onCallLogsChanged();
			}
		}.start();
	}

	/**
	 * Stores the call logs, the ones marked deleted included, but not those of the phone's own
	 * call log.
	 */
	public static void writeCallLogs()
	{
		List<ContentValues> rows = new ArrayList<>();
		for (CallLog callLog : sCallLogs.getAll())
		{
			// entries of the phone's call log are read from the phone each time
			if (!callLog.callLogId.startsWith("_L_") && !callLog.callLogId.equals("LOCAL"))
				rows.add(callLog.toContentValues());
		}
		replaceRows(CallLogsTable.TABLE_CALLLOGS, rows);
	}

	public static void deleteCallLogs()
	{
		sCallLogs = new CallLogs();
		onCallLogsChanged();
	}

	/**
	 * Marks all call logs as seen, stores them and returns the ones that were unseen.
	 */
	public static List<CallLog> markCallLogsAsSeen()
	{
		List<CallLog> seen = sCallLogs.markAsSeen();
		if (!seen.isEmpty())
			writeCallLogs();
		return seen;
	}

	public static UmsMessages getUmsMessages()
	{
		return sUmsMessages;
	}

	// ---------------------------------------------------------------------------------------------
	// devices, codecs, features, hidden numbers, call queues

	public static Devices getDevices()
	{
		return sDevices;
	}

	public static void readDevices()
	{
		Cursor c = query(DevicesTable.TABLE_NAME);
		if (c == null)
			return;
		try
		{
			sDevices.clear();
			while (c.moveToNext())
				sDevices.add(Device.fromCursor(c));
		}
		finally
		{
			c.close();
		}
		onDevicesChanged();
	}

	public static void writeDevices()
	{
		List<ContentValues> rows = new ArrayList<>();
		for (Device device : sDevices.getAll())
			rows.add(device.toContentValues());
		replaceRows(DevicesTable.TABLE_NAME, rows);
	}

	public static void deleteDevices()
	{
		sDevices.clear();
		onDevicesChanged();
	}

	public static Codecs getCodecs()
	{
		return sCodecs;
	}

	public static void setCodecs(Codecs codecs)
	{
		sCodecs = codecs;
	}

	/**
	 * Codecs are read in priority order within each network type.
	 */
	public static void readCodecs()
	{
		Cursor c = query(CodecsTable.TABLE_NAME, CodecsTable.COLUMN_PRIORITY);
		if (c == null)
			return;
		Codecs codecs = new Codecs();
		try
		{
			while (c.moveToNext())
				codecs.add(Codec.fromCursor(c));
		}
		finally
		{
			c.close();
		}
		sCodecs = codecs;
	}

	public static void writeCodecs()
	{
		List<ContentValues> rows = new ArrayList<>();
		for (Codec.NetworkType networkType : Codec.NetworkType.values())
		{
			List<Codec> list = sCodecs.getAsList(networkType);
			for (int i = 0; i < list.size(); i++)
				rows.add(list.get(i).toContentValues(i));
		}
		replaceRows(CodecsTable.TABLE_NAME, rows);
	}

	public static Features getFeatures()
	{
		return sFeatures;
	}

	public static void readFeatures()
	{
		Cursor c = query(FeaturesTable.TABLE_NAME);
		if (c == null)
			return;
		Features features = new Features();
		try
		{
			while (c.moveToNext())
				features.add(Feature.fromCursor(c));
		}
		finally
		{
			c.close();
		}
		sFeatures = features;
		onFeaturesChanged();
	}

	public static void writeFeatures()
	{
		List<ContentValues> rows = new ArrayList<>();
		for (Feature feature : sFeatures.getAll())
			rows.add(feature.toContentValues());
		replaceRows(FeaturesTable.TABLE_NAME, rows);
	}

	/**
	 * Forgets the features, in memory and stored.
	 */
	public static void deleteFeatures()
	{
		sFeatures = new Features();
		deleteRows(FeaturesTable.TABLE_NAME);
		onFeaturesChanged();
	}

	/**
	 * The live list of numbers whose caller id is hidden; the caller fills it.
	 */
	public static ArrayList<String> getHiddenNumberList()
	{
		return sHiddenNumberList;
	}

	public static CallQueues getCallQueues()
	{
		return sCallQueues;
	}

	// ---------------------------------------------------------------------------------------------
	// presence, rich presence states, my numbers, announcements, speed dials, dashboards, meetings

	public static Presence getPresence()
	{
		return sPresence;
	}

	public static void deletePresence()
	{
		sPresence.clear();
		onOwnPresenceChanged();
	}

	/**
	 * A copy of the rich presence states; change them through addRichPresenceState.
	 */
	public static ArrayList<RichPresenceState> getRichPresenceStatesList()
	{
		synchronized (sRichPresenceStates)
		{
			return new ArrayList<>(sRichPresenceStates);
		}
	}

	/**
	 * The state of that activity, null if none.
	 */
	public static RichPresenceState getRichPresenceState(String activity)
	{
		synchronized (sRichPresenceStates)
		{
			for (RichPresenceState state : sRichPresenceStates)
			{
				if (state.activity.equals(activity))
					return state;
			}
		}
		return null;
	}

	/**
	 * Adds a state, or replaces the one of the same activity in its place.
	 */
	public static void addRichPresenceState(RichPresenceState state)
	{
		synchronized (sRichPresenceStates)
		{
			boolean replaced = false;
			for (int i = 0; i < sRichPresenceStates.size(); i++)
			{
				if (sRichPresenceStates.get(i).activity.equals(state.activity))
				{
					sRichPresenceStates.set(i, state);
					replaced = true;
					break;
				}
			}
			if (!replaced)
				sRichPresenceStates.add(state);
		}
		onRichPresenceListChanged();
	}

	public static void readRichPresenceStates()
	{
		Cursor c = query(RichPresenceTable.TABLE_NAME);
		if (c == null)
			return;
		ArrayList<RichPresenceState> states = new ArrayList<>();
		try
		{
			while (c.moveToNext())
				states.add(RichPresenceState.fromCursor(c));
		}
		finally
		{
			c.close();
		}
		synchronized (sRichPresenceStates)
		{
			sRichPresenceStates.clear();
			sRichPresenceStates.addAll(states);
		}
		onRichPresenceListChanged();
	}

	/**
	 * The provider stores rich presence states one at a time, keyed by activity.
	 */
	public static void writeRichPresenceStates()
	{
		Uri uri = getContentUri(RichPresenceTable.TABLE_NAME);
		getContentResolver().delete(uri, null, null);
		for (RichPresenceState state : getRichPresenceStatesList())
			getContentResolver().insert(uri, state.toContentValues());
	}

	public static void deleteRichPresenceStates()
	{
		synchronized (sRichPresenceStates)
		{
			sRichPresenceStates.clear();
		}
		onRichPresenceListChanged();
	}

	public static List<MyNumber> getMyNumberList()
	{
		synchronized (sMyNumbers)
		{
			return new ArrayList<>(sMyNumbers);
		}
	}

	public static MyNumber getMyNumberFromNumber(String number)
	{
		synchronized (sMyNumbers)
		{
			for (MyNumber myNumber : sMyNumbers)
			{
				if (myNumber.getNumber().equals(number))
					return myNumber;
			}
		}
		return null;
	}

	public static MyNumber getMyNumberFromDescription(String description)
	{
		synchronized (sMyNumbers)
		{
			for (MyNumber myNumber : sMyNumbers)
			{
				if (myNumber.getDescription().equals(description))
					return myNumber;
			}
		}
		return null;
	}

	/**
	 * Adds a number, or replaces the entry of the same number.
	 */
	public static void addMyNumber(MyNumber myNumber)
	{
		synchronized (sMyNumbers)
		{
			MyNumber existing = getMyNumberFromNumber(myNumber.getNumber());
			if (existing != null)
				sMyNumbers.set(sMyNumbers.indexOf(existing), myNumber);
			else
				sMyNumbers.add(myNumber);
		}
	}

	/**
	 * Removes a number and stores the list.
	 */
	public static void removeMyNumber(MyNumber myNumber)
	{
		synchronized (sMyNumbers)
		{
			sMyNumbers.remove(myNumber);
		}
		writeMyNumberList();
	}

	public static void readMyNumberList()
	{
		Cursor c = query(MyNumbersTable.TABLE_NAME);
		if (c == null)
			return;
		ArrayList<MyNumber> list = new ArrayList<>();
		try
		{
			while (c.moveToNext())
				list.add(MyNumber.fromCursor(c));
		}
		finally
		{
			c.close();
		}
		synchronized (sMyNumbers)
		{
			sMyNumbers.clear();
			sMyNumbers.addAll(list);
		}
	}

	public static void writeMyNumberList()
	{
		List<ContentValues> rows = new ArrayList<>();
		for (MyNumber myNumber : getMyNumberList())
			rows.add(myNumber.toContentValues());
		replaceRows(MyNumbersTable.TABLE_NAME, rows);
	}

	/**
	 * Forgets the numbers, in memory and stored.
	 */
	public static void deleteMyNumbers()
	{
		synchronized (sMyNumbers)
		{
			sMyNumbers.clear();
		}
		deleteRows(MyNumbersTable.TABLE_NAME);
	}

	public static AnnouncementList getAnnouncementList()
	{
		return sAnnouncementList;
	}

	public static void readAnnouncements()
	{
		sAnnouncementList.read();
	}

	/**
	 * Nothing in the app shows speed dials or dashboards; the start-up still calls these two.
	 */
	public static void readSpeeddialList()
	{
	}

	public static void readDashboardList()
	{
	}

	public static Meetings getMeetings()
	{
		return sMeetings;
	}
}
