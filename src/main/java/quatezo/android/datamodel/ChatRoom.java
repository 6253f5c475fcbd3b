/*
 * Keeps a group chat room's name, creation date and the role of each participant by jabber id, and
 * lists and counts participants from those roles. The role map is guarded by the room's own lock.
 * Its insertion order decides the order of the member list. getLocalizedRole turns a role into
 * display text through Data's context.
 */
package quatezo.android.datamodel;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import quatezo.android.app.R;

/**
 * A group chat room: its creation date and the role of each participant by jabber id. Owners and
 * members count as members of the room; outcasts and those who left do not.
 */
public class ChatRoom
{
	public enum Role
	{
		OWNER,
		MEMBER,
		OUTCAST,
		LEFT,
		NONE
	}

	private final String mJabberId;
	private String mName;
	private Date mCreated;
	/**
	 * Insertion ordered: setRole on a known id replaces the role but keeps the id in its old
	 * place.
	 */
	private final LinkedHashMap<String, Role> mRoles = new LinkedHashMap<>();

	public ChatRoom(String jabberId, String name, Date created)
	{
		mJabberId = jabberId;
		mName = name != null ? name : "";
		mCreated = created;
	}

	public String getJabberId()
	{
		return mJabberId;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name != null ? name : "";
	}

	public Date getCreated()
	{
		return mCreated;
	}

	public synchronized void setRole(String jabberId, Role role)
	{
		mRoles.put(jabberId, role);
	}

	/**
	 * NONE for a jabber id the room does not know.
	 */
	public synchronized Role getRole(String jabberId)
	{
		Role role = mRoles.get(jabberId);
		return role != null ? role : Role.NONE;
	}

	/**
	 * A new list with only OWNER and MEMBER ids. For example a:OWNER, b:LEFT, c:MEMBER gives [a,
	 * c].
	 */
	public synchronized ArrayList<String> getMembersJabberIdList()
	{
		ArrayList<String> list = new ArrayList<>();
		for (Map.Entry<String, Role> entry : mRoles.entrySet())
		{
			if (entry.getValue() == Role.OWNER || entry.getValue() == Role.MEMBER)
				list.add(entry.getKey());
		}
		return list;
	}

	/**
	 * Not synchronized itself; it counts a copy made under the lock by getMembersJabberIdList.
	 */
	public int getMembersCount()
	{
		return getMembersJabberIdList().size();
	}

	public synchronized int getOwnersCount()
	{
		int count = 0;
		for (Role role : mRoles.values())
		{
			if (role == Role.OWNER)
				count++;
		}
		return count;
	}

	public String getLocalizedRole(String jabberId)
	{
		int resId;
		switch (getRole(jabberId))
		{
			case OWNER:
				resId = R.string.chat_role_owner;
				break;
			case MEMBER:
				resId = R.string.chat_role_member;
				break;
			case OUTCAST:
				resId = R.string.chat_role_outcast;
				break;
			case LEFT:
				resId = R.string.chat_role_left;
				break;
			default:
				resId = R.string.chat_role_none;
				break;
		}
		// Without a context the role text is "".
		Context context = Data.getContext();
		return context != null ? context.getString(resId) : "";
	}
}
