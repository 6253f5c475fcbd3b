package quatezo.android.datamodel;

import quatezo.android.contacts.PresenceInfo;

/**
 * Receives the change notifications of the data model. Listeners are registered with
 * Data.addListener and may be called from any thread.
 */
public interface DataListener
{
	void onDevicesChange();

	void onCallLogsChange();

	void onCallLogsSeenChange();

	void onAddressBookChange(AddressBook addressBook);

	void onSpeeddialChange();

	void onCallqueuesChange();

	void onFeaturesChange();

	void onOwnPresenceChange();

	void onUserPresenceChange(String userId);

	void onPresenceChange(PresenceInfo presence);

	void onOwnAddressBookEntryChange();

	void onUmsChange();

	void onRichPresenceListChange();

	void onChatChange(Chat chat);

	void onChatElementChange(Chat chat, ChatMessage element);

	void onChatsChange();

	void onChatPeersChange();

	void onAddressBookLdapChange(AddressBookLdap ldap);

	void onContactGroupChange(ContactGroup contactGroup);

	void onContactGroupOrderChange(ContactGroup contactGroup);

	void onContactGroupsChange();

	void onMeetingsChange();
}
