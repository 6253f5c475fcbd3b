package quatezo.android.datamodel;

/**
 * One message of a chat: text or a file, its time in milliseconds and whether this user sent it.
 */
public class ChatMessage
{
	private final String mId;
	private final String mText;
	private final long mTimestamp;
	private final boolean mOutgoing;
	private ChatMessageFile mFile;

	public ChatMessage(String id, String text, long timestamp, boolean outgoing)
	{
		mId = id;
		mText = text != null ? text : "";
		mTimestamp = timestamp;
		mOutgoing = outgoing;
	}

	public String getId()
	{
		return mId;
	}

	public String getText()
	{
		return mText;
	}

	public long getTimestamp()
	{
		return mTimestamp;
	}

	/**
	 * True for messages this user sent.
	 */
	public boolean isOutgoing()
	{
		return mOutgoing;
	}

	public ChatMessageFile getFile()
	{
		return mFile;
	}

	public void setFile(ChatMessageFile file)
	{
		mFile = file;
	}

	public boolean hasFile()
	{
		return mFile != null;
	}
}
