package quatezo.android.datamodel;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The chat peers of this user by jabber id: the subscription state of each and who is online.
 */
public class ChatPeers
{
	public enum SubscriptionState
	{
		NONE,
		SUBSCRIBE_SENT,
		SUBSCRIBE_RECEIVED,
		SUBSCRIBED,
		UNSUBSCRIBE_SENT,
		UNSUBSCRIBE_RECEIVED
	}

	private final ConcurrentHashMap<String, SubscriptionState> mSubscriptions = new ConcurrentHashMap<>();
	private final Set<String> mOnline = ConcurrentHashMap.newKeySet();

	/**
	 * NONE for a jabber id without a subscription.
	 */
	public SubscriptionState getSubscriptionState(String jabberId)
	{
		SubscriptionState state = mSubscriptions.get(jabberId);
		return state != null ? state : SubscriptionState.NONE;
	}

	public void setSubscriptionState(String jabberId, SubscriptionState state)
	{
		if (state == SubscriptionState.NONE)
			mSubscriptions.remove(jabberId);
		else
			mSubscriptions.put(jabberId, state);
		Data.onChatPeersChanged();
	}

	public boolean isSubscribed(String jabberId)
	{
		return getSubscriptionState(jabberId) == SubscriptionState.SUBSCRIBED;
	}

	public boolean isOnline(String jabberId)
	{
		return mOnline.contains(jabberId);
	}

	public void setOnline(String jabberId, boolean online)
	{
		if (online)
			mOnline.add(jabberId);
		else
			mOnline.remove(jabberId);
		Data.onChatPeersChanged();
	}

	/**
	 * Nothing records shared groups, so no peer has one.
	 */
	public boolean hasSharedGroup(String jabberId)
	{
		return false;
	}

	public void clear()
	{
		mSubscriptions.clear();
		mOnline.clear();
		Data.onChatPeersChanged();
	}
}
