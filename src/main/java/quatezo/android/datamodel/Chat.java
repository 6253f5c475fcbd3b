package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import quatezo.android.datamodel.dao.chat.ChatDatabase;
import quatezo.android.datamodel.dao.chat.ChatEntity;

/**
 * A chat with one contact. Group chats are MucChat objects. Messages are kept in arrival order;
 * read confirmations are timestamps (milliseconds) of the newest message confirmed.
 */
public class Chat
{
	private final Contact mContact;
	private final List<ChatMessage> mMessages = Collections.synchronizedList(new ArrayList<ChatMessage>());
	private long mLastReadConfirmationSent;
	private long mLastReadConfirmationReceived;

	public Chat(Contact contact)
	{
		mContact = contact;
		mLastReadConfirmationSent = 0;
		mLastReadConfirmationReceived = 0;
	}

	public Contact getContact()
	{
		return mContact;
	}

	public String getJabberId()
	{
		return mContact.getJabberId();
	}

	public boolean isGroupChat()
	{
		return this instanceof MucChat;
	}

	public boolean isSingleUserChat()
	{
		return !isGroupChat();
	}

	/**
	 * This chat as a group chat, null for a single user chat.
	 */
	public MucChat getMucChat()
	{
		return isGroupChat() ? (MucChat) this : null;
	}

	/**
	 * A single user chat can send while the contact can chat.
	 */
	public boolean canISend()
	{
		return mContact.canChat();
	}

	public void addMessage(ChatMessage message)
	{
		mMessages.add(message);
		Data.onChatElementChanged(this, message);
	}

	public List<ChatMessage> getMessages()
	{
		synchronized (mMessages)
		{
			return new ArrayList<>(mMessages);
		}
	}

	/**
	 * True while a received message is newer than the last read confirmation sent.
	 */
	public boolean isUnread()
	{
		synchronized (mMessages)
		{
			for (ChatMessage message : mMessages)
			{
				if (!message.isOutgoing() && message.getTimestamp() > mLastReadConfirmationSent)
					return true;
			}
		}
		return false;
	}

	/**
	 * The newest message this user sent, null if none.
	 */
	public ChatMessage getLastMessageSent()
	{
		synchronized (mMessages)
		{
			for (int i = mMessages.size() - 1; i >= 0; i--)
			{
				if (mMessages.get(i).isOutgoing())
					return mMessages.get(i);
			}
		}
		return null;
	}

	public long getLastReadConfirmationSent()
	{
		return mLastReadConfirmationSent;
	}

	public void setLastReadConfirmationSent(long timestamp)
	{
		mLastReadConfirmationSent = timestamp;
	}

	public long getLastReadConfirmationReceived()
	{
		return mLastReadConfirmationReceived;
	}

	public void setLastReadConfirmationReceived(long timestamp)
	{
		mLastReadConfirmationReceived = timestamp;
	}

	/**
	 * Takes the read confirmation times stored for this chat, if any.
	 */
	public void read()
	{
		ChatEntity entity = Data.getChatDatabase().chatDao().findById(getJabberId());
		if (entity != null)
		{
			mLastReadConfirmationSent = entity.getLastReadConfirmationSent().getTime();
			mLastReadConfirmationReceived = entity.getLastReadConfirmationReceived().getTime();
		}
	}

	/**
	 * Stores the read confirmation times of this chat under its jabber id.
	 */
	public void write()
	{
		ChatDatabase database = Data.getChatDatabase();
		ChatEntity entity = new ChatEntity(getJabberId());
		entity.setLastReadConfirmationSent(new Date(mLastReadConfirmationSent));
		entity.setLastReadConfirmationReceived(new Date(mLastReadConfirmationReceived));
		List<ChatEntity> list = new ArrayList<>();
		list.add(entity);
		database.chatDao().insertAll(list);
	}
}
