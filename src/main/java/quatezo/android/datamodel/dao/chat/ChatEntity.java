package quatezo.android.datamodel.dao.chat;

import java.util.Date;

/**
 * One row of the chat database: a chat (or a member of a group chat, "chatJid/user") with the
 * times of the last read confirmation sent and received.
 */
public class ChatEntity {

	private final String mId;
	private Date mLastReadConfirmationSent = new Date(0);
	private Date mLastReadConfirmationReceived = new Date(0);

	public ChatEntity(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

	public Date getLastReadConfirmationSent() {
		return mLastReadConfirmationSent;
	}

	public void setLastReadConfirmationSent(Date date) {
		mLastReadConfirmationSent = date;
	}

	public Date getLastReadConfirmationReceived() {
		return mLastReadConfirmationReceived;
	}

	public void setLastReadConfirmationReceived(Date date) {
		mLastReadConfirmationReceived = date;
	}
}
