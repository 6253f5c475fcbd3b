package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.dao.chat.ChatDatabase;
import quatezo.android.datamodel.dao.chat.ChatEntity;
import quatezo.android.util.Utilities;

/**
 * Group chat backed by a ChatRoom, keeping each member's last read-confirmation time in
 * milliseconds.
 */
public class MucChat extends Chat
{
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "MucChat";
	private ChatRoom mChatRoom;
	private boolean mIsServerGroup;
	/**
	 * Maps a member's jabber id to the timestamp of the newest message that member confirmed as
	 * read.
	 */
	private HashMap<String, Long> mLastReadConfirmationReceivedMap;

	public MucChat(Contact contact, ChatRoom chatRoom)
	{
		super(contact);
		mChatRoom = chatRoom;
		mIsServerGroup = false;
		mLastReadConfirmationReceivedMap = new HashMap<>();
	}

	public void setChatRoom(ChatRoom chatRoom)
	{
		mChatRoom = chatRoom;
		Data.onChatChanged(this);
	}

	public ChatRoom getChatRoom()
	{
		return mChatRoom;
	}

	public String getMembersListOrNumber()
	{
		int number = mChatRoom.getMembersCount();

		// Above four members only the count is shown, e.g. 5 gives "5 " plus the members label.
		// Four or fewer are listed by name.
		if (number > 4)
		{
			return number + " " + MobileClientApp.getInstance().getString(R.string.chat_group_members);
		}
		else
		{
			return getMemberListString();
		}
	}

	public boolean isServerGroup()
	{
		return mChatRoom.getOwnersCount() == 0;
	}

	public String getMemberListString()
	{
		String list = "";

		ArrayList<String> members = mChatRoom.getMembersJabberIdList();
		for (String jabberId : members)
		{
			Contact contact = Data.getAddressBook().getContactByJabberId(jabberId);
			if (contact != null)
			{
				// The separator goes only between names. Members without an address book contact
				// are left out.
				if (list.length() > 0)
					list += ",  ";
				list += contact.getFullName();
			}
		}

		return list;
	}

	public ArrayList<Contact> getContactsList()
	{
		ArrayList<Contact> list = new ArrayList<>();

		ArrayList<String> members = mChatRoom.getMembersJabberIdList();
		for (String jabberId : members)
		{
			Contact contact = Data.getAddressBook().getContactByJabberId(jabberId);
			if (contact != null)
				list.add(contact);
		}

		Collections.sort(list, new AddressBook.NameComparator());

		return list;
	}

	public Date getCreated()
	{
		return mChatRoom.getCreated();
	}

	/**
	 * Sets the last read confirmation received date and time.
	 * Gets the latest timestamp from all entries in the list.
	 */
	public void setLastReadConfirmationReceived(String jabberId)
	{
		// Uses the time of this user's own last sent message. Without one, nothing is recorded.
		ChatMessage lastLocalMessage = getLastMessageSent(); // My own messages
		if (lastLocalMessage != null)
		{
			long lastTime = lastLocalMessage.getTimestamp();

			mLastReadConfirmationReceivedMap.put(jabberId, lastTime);

			setLastReadConfirmationReceived(getLastReadConfirmationReceivedAll()); // Get max timestamp
		}
	}

	/**
	 * Sets the last read confirmation received date and time.
	 * Gets the latest timestamp from all entries in the list.
	 */
	public void setLastReadConfirmationReceived(String jabberId, long readTimestamp)
	{
		// get old timestamp
		long oldTime;
		// A missing entry counts as 0, so a first timestamp of 0 is ignored.
		if (mLastReadConfirmationReceivedMap.containsKey(jabberId))
			oldTime = mLastReadConfirmationReceivedMap.get(jabberId); 
		else
			oldTime = 0;

		// ignore if old timestamp is same
		if (oldTime == readTimestamp)
			return;
		
		// new timestamp: add to map and set maximum timestamp
		mLastReadConfirmationReceivedMap.put(jabberId, readTimestamp);
		// Unlike the single-argument overload, this one notifies listeners, and only when the
		// value changed.
		setLastReadConfirmationReceived(getLastReadConfirmationReceivedAll()); 

		// notify data change
		Data.onChatChanged(this);
	}

	public String getMyLocalizedRole()
	{
		return mChatRoom.getLocalizedRole(UserInfo.getJabberId());
	}

	public boolean isMeOwner()
	{
		return mChatRoom.getRole(UserInfo.getJabberId()) == ChatRoom.Role.OWNER;
	}

	public boolean isMeMember()
	{
		return mChatRoom.getRole(UserInfo.getJabberId()) == ChatRoom.Role.MEMBER;
	}

	public boolean canILeave()
	{
		// Leaving is allowed only for a member who is not the owner, and not in a server group.
		return !isMeOwner() && !isServerGroup() && isMeMember();
	}

	@Override
	public boolean canISend()
	{
		ChatRoom.Role role = mChatRoom.getRole(UserInfo.getJabberId());
		// Sending is allowed for every role except OUTCAST, LEFT and NONE.
		return role != ChatRoom.Role.OUTCAST && role != ChatRoom.Role.LEFT && role != ChatRoom.Role.NONE;
	}

	/**
	 * Gets the maximum last-received-confirmation time.
	 */
	private long getLastReadConfirmationReceivedAll()
	{
		long maxTime = 0;

		for (String jabberId : mChatRoom.getMembersJabberIdList())
		{
			// Returns the largest timestamp, but only once every member has an entry. For example,
			// A=100 and B=200 gives 200. If a third member C has no entry, the result is 0.
			if (mLastReadConfirmationReceivedMap.containsKey(jabberId))
			{
				long time = mLastReadConfirmationReceivedMap.get(jabberId);
				if (time > maxTime)
				{
					maxTime = time;
				}
			}
			else
			{
				// not in the list - ignore all older timestamps
				return 0;
			}
		}

		return maxTime;
	}

	public String getDebug()
	{
		String str = "all/" + Utilities.formatDateTime(getLastReadConfirmationReceived()) + "   ";

		for (String jabberId : mLastReadConfirmationReceivedMap.keySet())
		{
			// name or jid
			Contact contact = Data.getAddressBook().getContactByJabberId(jabberId);
			String name = contact != null ? contact.getFullName() : jabberId;

			long timestamp = mLastReadConfirmationReceivedMap.get(jabberId);
			str += name + "/" + Utilities.formatDateTime(timestamp) + " ";
		}

		return str;
	}

	/**
	 * Gets the localized string with a list of names of the contacts who have
	 * read the specified or a newer message.
	 */
	public String getLocalizedReadContactList(long timestamp)
	{
		// headline for the dialog
		String str = MobileClientApp.getInstance().getString(R.string.im_read_by) + ":";

		for (String jabberId : mLastReadConfirmationReceivedMap.keySet())
		{
			// exclude the current user
			if (jabberId.equals(UserInfo.getJabberId()))
				continue;

			long readTimestamp = mLastReadConfirmationReceivedMap.get(jabberId);
			// Uses >=, so a member whose confirmation equals this message's timestamp is listed.
			if (readTimestamp >= timestamp)
			{
				// try to get the name
				Contact contact = Data.getAddressBook().getContactByJabberId(jabberId);
				String name = contact != null ? contact.getFullName() : jabberId;

				// add name of the contact to the list of names
				str += "\n" + name;
			}
		}

		return str;
	}

	@Override
	public void write()
	{
		// save basic chat (with most recent message)
		super.write();

		// add reading information
		ChatDatabase database = Data.getChatDatabase();
		List<ChatEntity> list = new ArrayList<>();
		for (String jabberId : mLastReadConfirmationReceivedMap.keySet())
		{
			// get user name from the jid
			int pos = jabberId.indexOf('@');
			// Jabber ids without '@' are not stored.
			if (pos < 0)
				continue;
			String username = jabberId.substring(0, pos);

			// The row key is this chat's jabber id, a slash, then the part of the member's id
			// before '@'.
			ChatEntity entity = new ChatEntity(getJabberId() + "/" + username);
			// The sent time is set to the epoch for these per-member rows.
			entity.setLastReadConfirmationSent(new Date(0));
			entity.setLastReadConfirmationReceived(new Date(mLastReadConfirmationReceivedMap.get(jabberId)));
			list.add(entity);
		}
		// All member rows are written in one batch after the basic chat row.
		database.chatDao().insertAll(list);
	}
}
