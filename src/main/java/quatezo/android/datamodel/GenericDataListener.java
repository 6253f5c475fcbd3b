package quatezo.android.datamodel;

import quatezo.android.contacts.PresenceInfo;

/**
 * Convenience class
 */
public class GenericDataListener implements DataListener
{
	/**
	 * The devices of the own subscriber
	 */
	public void onDevicesChange()
	{
	}

	/**
	 * The call logs
	 */
	public void onCallLogsChange()
	{
	}

	/**
	 * The seen flags of the call logs
	 */
	public void onCallLogsSeenChange()
	{
	}

	/**
	 * The address book of the own subscriber
	 */
	public void onAddressBookChange(AddressBook addressBook)
	{
	}

	/**
	 * The speed dials of the own subscriber
	 */
	public void onSpeeddialChange()
	{
	}

	/**
	 * The callqueues
	 */
	public void onCallqueuesChange()
	{
	}

	/**
	 * The features
	 */
	public void onFeaturesChange()
	{
	}

	/**
	 * Like the callbacks above, each of these does nothing by default. Subclasses override only
	 * the ones they need.
	 */
	public void onOwnPresenceChange()
	{
	}

	public void onUserPresenceChange(String userId)
	{
	}

	public void onPresenceChange(PresenceInfo presence)
	{
	}

	public void onOwnAddressBookEntryChange()
	{
	}

	public void onUmsChange()
	{
	}

	public void onRichPresenceListChange()
	{
	}

	public void onChatChange(Chat chat)
	{
	}

	public void onChatElementChange(Chat chat, ChatMessage element)
	{
	}

	public void onChatsChange()
	{
	}

	public void onChatPeersChange()
	{
	}

	public void onAddressBookLdapChange(AddressBookLdap ldap)
	{
	}

	public void onContactGroupChange(ContactGroup contactGroup)
	{
	}

	public void onContactGroupOrderChange(ContactGroup contactGroup)
	{
	}

	public void onContactGroupsChange()
	{
	}

	/**
	 * Also a no-op by default.
	 */
	public void onMeetingsChange() {}
}
