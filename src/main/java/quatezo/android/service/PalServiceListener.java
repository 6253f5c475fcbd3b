package quatezo.android.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quatezo.android.app.AppUtility;
import quatezo.android.app.Base64;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.contacts.PresenceInfo;
import quatezo.android.datamodel.AddressBook;
import quatezo.android.datamodel.Announcement;
import quatezo.android.datamodel.AnnouncementList;
import quatezo.android.datamodel.CallLog;
import quatezo.android.datamodel.CallLogs;
import quatezo.android.datamodel.CallQueue;
import quatezo.android.datamodel.CallQueues;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.ContactGroup;
import quatezo.android.datamodel.ContactGroups;
import quatezo.android.datamodel.ContactImage;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Device;
import quatezo.android.datamodel.Devices;
import quatezo.android.datamodel.Favorite;
import quatezo.android.datamodel.Feature;
import quatezo.android.datamodel.Features;
import quatezo.android.datamodel.Meeting;
import quatezo.android.datamodel.Meetings;
import quatezo.android.datamodel.PhoneNumber;
import quatezo.android.datamodel.RichPresenceState;
import quatezo.android.datamodel.UmsMessage;
import quatezo.android.datamodel.UmsMessages;

/**
 * Receives the final answers of PalService requests. The default callbacks store what arrives
 * in the data model (Data, UserInfo) and notify its listeners, so a caller that only wants the
 * data stored passes a plain instance, and a subclass that overrides a callback calls super
 * first and then finds the data in place. Failed answers change nothing. Callbacks run on the
 * PAL library's thread.
 *
 * Record fields read from the answers: contacts id, bookType, userId, lastModified, firstName,
 * lastName, address, city, zipCode, country, company, department, office, jobTitle, pictureId
 * and numbers.number (id, number, type); devices id, name, number, sipUri, type, dnd,
 * deviceHash; UMS messages id, messageType, direction, peerName, peerUri, createdOn, duration,
 * seen; call queues name, description, queueId, callCenterId, userId, agentRole, agentState,
 * canChangeState, allDevices, device, selected; contact group memberships contactGroupName,
 * contactId, favoriteNumberType, displayName, position; announcements filename, description, visible; presence userId,
 * activity, note, cfuTarget; rich presence activities activity, cfuTarget, cfuActive,
 * validFor; feature codes featureName, featureCode; push tokens token.
 */
public class PalServiceListener {
	private static final String LOG_TAG = PalServiceListener.class.getSimpleName();

	/** bookId PalService uses when it requests the user's own picture. */
	static final String BOOKID_OWN = "_BOOKID_OWN_DUMMY";

	public PalServiceListener() {
	}

	// ---------------------------------------------------------------- attach

	/**
	 * The attach answers are evaluated by AttachHelper; the default only logs them.
	 */
	public void onAttachResponse(ResponseData response, ResponseDataList featureList) {
		ClientLog.i(LOG_TAG, "onAttachResponse: " + response + " features=" + (featureList == null ? "none" : featureList.length()));
	}

	public void onDetachResponse() {
		ClientLog.i(LOG_TAG, "onDetachResponse");
	}

	// ---------------------------------------------------------------- address book

	/**
	 * Stores the received contacts; clearDB (a full fetch) first empties the address book.
	 * Contacts replace stored ones with the same bookId. The newest modification time is kept
	 * in ServerInfo for the next incremental fetch.
	 */
	public void onGetAddressBookResponse(ResponseDataList list, boolean clearDB) {
		if (!list.isSuccess()) {
			ClientLog.e(LOG_TAG, "onGetAddressBookResponse: result=" + list.result);
			return;
		}
		if (clearDB)
			Data.deleteAddressBook();
		long newest = clearDB ? 0 : ServerInfo.getContactsModifiedOn();
		for (int i = 0; i < list.length(); i++) {
			Contact contact = contactFromRecord(list, i);
			if (contact.bookId.isEmpty())
				continue;
			Data.getAddressBook().addContact(contact);
			newest = Math.max(newest, contact.modifiedOn);
		}
		Data.getAddressBook().write();
		ServerInfo.setContactsModifiedOn(newest);
		ServerInfo.makePersistant();
		ClientLog.i(LOG_TAG, "onGetAddressBookResponse: " + list.length() + " contacts, clearDB=" + clearDB);
		Data.onAddressBookChanged();
	}

	static Contact contactFromRecord(ResponseDataList list, int i) {
		Contact contact = new Contact();
		contact.bookId = list.getValueAtIndex(i, "id");
		contact.bookType = list.getValueAtIndex(i, "bookType");
		contact.userId = list.getValueAtIndex(i, "userId");
		contact.modifiedOn = list.getISO8601TimeAtIndex(i, "lastModified");
		contact.firstName = list.getValueAtIndex(i, "firstName");
		contact.lastName = list.getValueAtIndex(i, "lastName");
		contact.address = list.getValueAtIndex(i, "address");
		contact.city = list.getValueAtIndex(i, "city");
		contact.zipCode = list.getValueAtIndex(i, "zipCode");
		contact.country = list.getValueAtIndex(i, "country");
		contact.company = list.getValueAtIndex(i, "company");
		contact.department = list.getValueAtIndex(i, "department");
		contact.office = list.getValueAtIndex(i, "office");
		contact.jobTitle = list.getValueAtIndex(i, "jobTitle");
		contact.pictureId = list.getValueAtIndex(i, "pictureId");
		for (Map<String, String> fields : list.getListAtIndex(i, "numbers.number")) {
			PhoneNumber number = new PhoneNumber();
			number.id = ResponseData.parseInt(value(fields, "id"), 0);
			number.number = value(fields, "number");
			number.type = numberType(value(fields, "type"));
			if (!number.number.isEmpty())
				contact.addNumber(number);
		}
		return contact;
	}

	/**
	 * A number type arrives as its code (e.g. "200") or as a name ("MOBILE").
	 */
	static int numberType(String type) {
		if (type.matches("[0-9]+"))
			return ResponseData.parseInt(type, PhoneNumber.TYPE_OTHER);
		return PhoneNumber.getFavoriteNumberType(type.toUpperCase());
	}

	/**
	 * Replaces the contact groups and the favorites. Each record is one membership
	 * (contactGroupName, contactId, favoriteNumberType, optionally displayName and position); the
	 * group with the empty name holds the favorites.
	 */
	public void onQueryContactGroupsResponse(ResponseDataList list) {
		if (!list.isSuccess()) {
			ClientLog.e(LOG_TAG, "onQueryContactGroupsResponse: result=" + list.result);
			return;
		}
		ContactGroups groups = Data.getContactGroups();
		AddressBook addressBook = Data.getAddressBook();
		groups.clear();
		for (Favorite favorite : new ArrayList<Favorite>(addressBook.getFavoriteList()))
			addressBook.removeFavorite(favorite.bookId);
		for (int i = 0; i < list.length(); i++) {
			String serverName = list.getValueAtIndex(i, "contactGroupName");
			ContactGroup group = groups.getByServerName(serverName);
			if (group == null) {
				String displayName = list.getValueAtIndex(i, "displayName");
				group = new ContactGroup(serverName, displayName.isEmpty() ? serverName : displayName,
						list.getIntValueAtIndex(i, "position"));
				groups.add(group);
			}
			String bookId = list.getValueAtIndex(i, "contactId");
			if (bookId.isEmpty())
				continue;
			String numberType = list.getValueAtIndex(i, "favoriteNumberType");
			group.addMember(bookId, numberType);
			if (group.isFavoritesGroup())
				addressBook.addFavorite(new Favorite(bookId, numberType));
		}
		groups.write();
		addressBook.write();
		Data.onContactGroupsChanged();
		Data.onAddressBookChanged();
	}

	/**
	 * A changed group is read again from the server.
	 */
	public void onModifyContactGroup(ResponseData response) {
		ClientLog.i(LOG_TAG, "onModifyContactGroup: " + response);
		if (response.isSuccess() && MobileClientApp.sPalService != null)
			MobileClientApp.sPalService.palQueryContactGroups();
	}

	/**
	 * Stores a received contact picture (Base64 in pictureData) in the image store; the user's
	 * own picture is stored under the own bookId.
	 */
	public void onReadUserPictureResponse(String bookId, ResponseData response) {
		if (!response.isSuccess()) {
			ClientLog.e(LOG_TAG, "onReadUserPictureResponse: bookId=" + bookId + " result=" + response.result);
			return;
		}
		String key = bookId;
		if (key.isEmpty() || key.equals(BOOKID_OWN))
			key = UserInfo.getBookId();
		String data = response.getValue("pictureData");
		if (key.isEmpty() || data.isEmpty())
			return;
		byte[] image;
		try {
			image = Base64.decode(data);
		} catch (IOException e) {
			ClientLog.e(LOG_TAG, "onReadUserPictureResponse: bad picture data for bookId=" + key);
			return;
		}
		if (!Data.getContactImageStore().addImage(key, image)) {
			ClientLog.e(LOG_TAG, "onReadUserPictureResponse: storing failed for bookId=" + key);
			return;
		}
		ContactImage contactImage = new ContactImage();
		contactImage.bookId = key;
		contactImage.retrievedOn = System.currentTimeMillis();
		Data.addContactImage(contactImage);
		Data.writeContactImage(contactImage);
		Data.onAddressBookChanged();
	}

	/**
	 * After an upload the own picture is fetched back, so the store holds what the server has.
	 */
	public void onUploadUserPictureResponse(ResponseData response) {
		ClientLog.i(LOG_TAG, "onUploadUserPictureResponse: " + response);
		if (response.isSuccess() && MobileClientApp.sPalService != null)
			MobileClientApp.sPalService.palReadOwnUserPicture(new PalServiceListener());
	}

	// ---------------------------------------------------------------- push

	public void onGetPushTokens(ResponseDataList list) {
		if (!list.isSuccess())
			return;
		ArrayList<String> tokens = new ArrayList<String>();
		for (int i = 0; i < list.length(); i++) {
			String token = list.getValueAtIndex(i, "token");
			if (!token.isEmpty())
				tokens.add(token);
		}
		UserInfo.setPushTokenIds(tokens);
		UserInfo.makePersistant();
	}

	/**
	 * Remembers a stored token as the registered one for its app (VOIP or IM).
	 */
	public void onStorePushToken(ResponseData response, String deviceId, String token, String app) {
		if (!response.isSuccess()) {
			ClientLog.e(LOG_TAG, "onStorePushToken: app=" + app + " result=" + response.result);
			return;
		}
		if ("VOIP".equals(app))
			UserInfo.setPushToken(token);
		else if ("IM".equals(app))
			UserInfo.setPushTokenIM(token);
		UserInfo.makePersistant();
	}

	/**
	 * Forgets the registered token of the app (VOIP or IM) the server has deleted.
	 */
	public void onDeletePushToken(ResponseData response, String app) {
		if (!response.isSuccess()) {
			ClientLog.e(LOG_TAG, "onDeletePushToken: app=" + app + " result=" + response.result);
			return;
		}
		if ("VOIP".equals(app))
			UserInfo.setPushToken("");
		else if ("IM".equals(app))
			UserInfo.setPushTokenIM("");
		UserInfo.makePersistant();
	}

	// ---------------------------------------------------------------- devices

	/**
	 * The push device is the device the server registered for this installation: the one
	 * carrying this app's device hash, else the provisioned own device id.
	 */
	public void onQueryPushDeviceResponse(ResponseDataList list) {
		if (!list.isSuccess())
			return;
		String deviceHash = AppUtility.getDeviceHash();
		String pushDeviceId = "";
		for (int i = 0; i < list.length() && pushDeviceId.isEmpty(); i++) {
			if (!deviceHash.isEmpty() && deviceHash.equals(list.getValueAtIndex(i, "deviceHash")))
				pushDeviceId = list.getValueAtIndex(i, "id");
		}
		for (int i = 0; i < list.length() && pushDeviceId.isEmpty(); i++) {
			String id = list.getValueAtIndex(i, "id");
			if (!id.isEmpty() && id.equals(ServerInfo.getOwnDeviceId()))
				pushDeviceId = id;
		}
		if (!pushDeviceId.isEmpty() && !pushDeviceId.equals(UserInfo.getPushDeviceId())) {
			UserInfo.setPushDeviceId(pushDeviceId);
			UserInfo.makePersistant();
		}
	}

	/**
	 * Replaces the server devices by the received ones. Devices added on the phone (no device
	 * id) stay, and so do this device, the active device and each device's call mode.
	 */
	public void onQueryDevicesResponse(ResponseDataList list) {
		if (!list.isSuccess()) {
			ClientLog.e(LOG_TAG, "onQueryDevicesResponse: result=" + list.result);
			return;
		}
		Devices devices = Data.getDevices();
		Device thisDevice = devices.getThis();
		Device activeDevice = devices.getActive();
		ArrayList<Device> old = new ArrayList<Device>(devices.getAll());
		devices.clear();
		for (int i = 0; i < list.length(); i++) {
			String id = list.getValueAtIndex(i, "id");
			String type = list.getValueAtIndex(i, "type").toUpperCase();
			if (!type.equals(Device.TYPE_MOBILE_APP) && !type.equals(Device.TYPE_MOBILE))
				type = Device.TYPE_USER;
			Device device = new Device(id, list.getValueAtIndex(i, "name"), list.getValueAtIndex(i, "number"),
					list.getValueAtIndex(i, "sipUri"), type, list.getBoolValueAtIndex(i, "dnd"));
			for (Device o : old) {
				if (!id.isEmpty() && id.equals(o.getDeviceId()))
					device.setCallMode(o.getCallMode());
			}
			devices.add(device);
		}
		for (Device o : old) {
			if (o.getDeviceId().isEmpty())
				devices.add(o);
		}
		devices.setThis(sameDevice(devices, thisDevice));
		if (activeDevice != null)
			devices.setActive(sameDevice(devices, activeDevice));
		Data.writeDevices();
		Data.onDevicesChanged();
	}

	/**
	 * The device in devices standing for former: itself for a phone-only device, else the one
	 * with its device id; null when it is gone.
	 */
	private static Device sameDevice(Devices devices, Device former) {
		if (former == null)
			return null;
		if (former.getDeviceId().isEmpty())
			return former;
		return devices.getByDeviceId(former.getDeviceId());
	}

	// ---------------------------------------------------------------- features

	/**
	 * Merges the received features into the stored ones and persists them.
	 */
	public void onGetFeaturesResponse(ResponseDataList list) {
		if (!list.isSuccess()) {
			ClientLog.e(LOG_TAG, "onGetFeaturesResponse: result=" + list.result);
			return;
		}
		Data.getFeatures().mergeFeatures(new Features(list));
		Data.writeFeatures();
	}

	/**
	 * Stores the dialling code of each feature (featureName, featureCode).
	 */
	public void onGetFeatureCodesResponse(ResponseDataList list) {
		if (!list.isSuccess())
			return;
		for (int i = 0; i < list.length(); i++) {
			String name = list.getValueAtIndex(i, "featureName");
			if (name.isEmpty())
				continue;
			Feature feature = new Feature(name, "");
			feature.setFeatureCode(list.getValueAtIndex(i, "featureCode"));
			Data.getFeatures().merge(feature);
		}
		Data.writeFeatures();
	}

	public void onGetAnnoucementsResponse(ResponseDataList list) {
		if (!list.isSuccess())
			return;
		AnnouncementList announcements = Data.getAnnouncementList();
		announcements.clear();
		for (int i = 0; i < list.length(); i++) {
			String filename = list.getValueAtIndex(i, "filename");
			if (filename.isEmpty())
				continue;
			announcements.add(new Announcement(filename, list.getValueAtIndex(i, "description"),
					ResponseData.parseBool(list.getValueAtIndex(i, "visible"), true)));
		}
		announcements.write();
	}

	/**
	 * Replaces the call queues; the local selection of a queue is kept.
	 */
	public void onQueryCallQueues(ResponseDataList list) {
		if (!list.isSuccess()) {
			ClientLog.e(LOG_TAG, "onQueryCallQueues: result=" + list.result);
			return;
		}
		CallQueues queues = Data.getCallQueues();
		ArrayList<String> selected = new ArrayList<String>();
		for (String name : queues.getNamesList()) {
			CallQueue queue = queues.getByName(name);
			if (queue != null && queue.isSelected())
				selected.add(name);
		}
		queues.clear();
		for (int i = 0; i < list.length(); i++) {
			String name = list.getValueAtIndex(i, "name");
			queues.add(new CallQueue(name, list.getValueAtIndex(i, "description"),
					list.getValueAtIndex(i, "queueId"), list.getValueAtIndex(i, "callCenterId"),
					list.getValueAtIndex(i, "userId"), list.getValueAtIndex(i, "agentRole"),
					CallQueue.AgentState.fromString(list.getValueAtIndex(i, "agentState")),
					list.getBoolValueAtIndex(i, "canChangeState"), list.getBoolValueAtIndex(i, "allDevices"),
					list.getValueAtIndex(i, "device"), selected.contains(name)));
		}
		queues.write();
		Data.onCallqueuesChanged();
	}

	// ---------------------------------------------------------------- call logs and UMS

	/**
	 * Merges the received call logs into the stored ones (known and deleted ids are skipped).
	 */
	public void onQueryCallLogsResponse(ResponseDataList list, long timestamp) {
		if (!list.isSuccess()) {
			ClientLog.e(LOG_TAG, "onQueryCallLogsResponse: result=" + list.result);
			return;
		}
		int added = Data.getCallLogs().merge(new CallLogs(list));
		ClientLog.i(LOG_TAG, "onQueryCallLogsResponse: since=" + timestamp + " new=" + added);
		Data.writeCallLogs();
		Data.onCallLogsChanged();
		// unknown callers are looked up in the directory, as after the start's read
		new Thread() {
			@Override
			public void run() {
				Data.getCallLogs().getGroupedCallLogList(CallLogs.FILTER_ALL);
				if (Data.getCallLogs().lookupContacts(new Object()) > 0)
					Data.onCallLogsChanged();
			}
		}.start();
	}

	public void onDeleteCallLog(ResponseData response, CallLog callLog) {
		if (!response.isSuccess())
			return;
		callLog.markAsDeleted();
		Data.getCallLogs().consolidateDeleted();
		Data.writeCallLogs();
	}

	/**
	 * Replaces all stored UMS messages (voicemails, faxes, recordings).
	 */
	public void onQueryUms(ResponseDataList list) {
		storeUmsMessages(list, false);
	}

	/**
	 * Replaces the stored voicemails; faxes and recordings stay.
	 */
	public void onGetVoiceMailsResponse(ResponseDataList list) {
		storeUmsMessages(list, true);
	}

	private void storeUmsMessages(ResponseDataList list, boolean voicemailsOnly) {
		if (!list.isSuccess()) {
			ClientLog.e(LOG_TAG, "storeUmsMessages: result=" + list.result);
			return;
		}
		UmsMessages messages = Data.getUmsMessages();
		for (UmsMessage message : new ArrayList<UmsMessage>(messages.getList())) {
			if (!voicemailsOnly || message.isVoicemail())
				messages.remove(message.getMessageId());
		}
		for (int i = 0; i < list.length(); i++) {
			String id = list.getValueAtIndex(i, "id");
			if (id.isEmpty())
				continue;
			messages.add(new UmsMessage(id, list.getValueAtIndex(i, "messageType"),
					list.getValueAtIndex(i, "direction"), list.getValueAtIndex(i, "peerName"),
					list.getValueAtIndex(i, "peerUri"), list.getISO8601TimeAtIndex(i, "createdOn"),
					list.getIntValueAtIndex(i, "duration"), list.getBoolValueAtIndex(i, "seen")));
		}
		messages.write();
		Data.onUmsChanged();
	}

	public void onDeleteUmsMessage(ResponseData response, UmsMessage umsMessage) {
		if (!response.isSuccess())
			return;
		Data.getUmsMessages().remove(umsMessage.getMessageId());
		Data.getUmsMessages().write();
		Data.onUmsChanged();
	}

	/**
	 * The content has been written to the requested file by the library; only logged here.
	 */
	public void onDownloadUmsContent(ResponseData response) {
		ClientLog.i(LOG_TAG, "onDownloadUmsContent: " + response);
	}

	// ---------------------------------------------------------------- meetings

	/**
	 * Stores the received meetings: a query for one meeting (meetingId not empty) replaces that
	 * meeting, a query for all replaces the whole list.
	 */
	public void onQueryMeetingsResponse(ResponseDataList list, String meetingId) {
		if (!list.isSuccess()) {
			ClientLog.e(LOG_TAG, "onQueryMeetingsResponse: result=" + list.result);
			return;
		}
		Meetings received = new Meetings(list);
		Meetings meetings = Data.getMeetings();
		if (meetingId.isEmpty()) {
			List<Meeting> stored = meetings.getMeetingList();
			synchronized (stored) {
				stored.clear();
			}
		}
		for (Meeting meeting : new ArrayList<Meeting>(received.getMeetingList()))
			meetings.add(meeting);
		Data.onMeetingsChanged();
	}

	/**
	 * A new meeting gets its data from the server, so the list is queried again.
	 */
	public void onAddMeetingResponse(ResponseData response) {
		ClientLog.i(LOG_TAG, "onAddMeetingResponse: " + response);
		if (response.isSuccess() && MobileClientApp.sPalService != null)
			MobileClientApp.sPalService.palQueryMeetings(new PalServiceListener());
	}

	public void onDeleteMeetingResponse(ResponseData response, Meeting meeting) {
		if (!response.isSuccess())
			return;
		Data.getMeetings().delete(meeting);
		Data.onMeetingsChanged();
	}

	// ---------------------------------------------------------------- presence

	public void onQueryGroupPresenceResponse(ResponseDataList list) {
		storePresence(list);
	}

	public void onQueryUsersPresenceResponse(ResponseDataList list) {
		storePresence(list);
	}

	/**
	 * Each record (userId, activity, note, cfuTarget) updates that user's presence.
	 */
	private void storePresence(ResponseDataList list) {
		if (!list.result.isEmpty() && !list.isSuccess()) {
			ClientLog.e(LOG_TAG, "storePresence: result=" + list.result);
			return;
		}
		for (int i = 0; i < list.length(); i++)
			updatePresence(list.getHashMapAtIndex(i));
	}

	private static void updatePresence(Map<String, String> fields) {
		String userId = value(fields, "userId");
		if (userId.isEmpty())
			return;
		PresenceInfo info = new PresenceInfo();
		info.setUserId(userId);
		info.setActivity(value(fields, "activity"));
		info.setNote(value(fields, "note"));
		info.setCFUTarget(value(fields, "cfuTarget"));
		info.setLastUpdate(System.currentTimeMillis());
		Data.getPresence().addPresenceUser(info);
		Data.userPresenceChanged(userId);
	}

	/**
	 * A presence event of the monitor carries the new presence of one or more users, as records
	 * or as the fields of the answer itself.
	 */
	public void onPresenceMonitorEvent(ResponseData response) {
		ResponseDataList list = new ResponseDataList(response.mAnswer);
		for (int i = 0; i < list.length(); i++)
			updatePresence(list.getHashMapAtIndex(i));
		if (list.length() == 0) {
			HashMap<String, String> fields = new HashMap<String, String>();
			for (String key : new String[]{"userId", "activity", "note", "cfuTarget"})
				fields.put(key, response.getValue(key));
			updatePresence(fields);
		}
	}

	/**
	 * Takes over the user's own presence (activity, note, cfuTarget, validUntil) as the server
	 * has it.
	 */
	public void onQueryOwnPresenceResponse(ResponseData response) {
		if (!response.isSuccess())
			return;
		UserInfo.setPresenceState(response.getValue("activity"));
		UserInfo.setPresenceNote(response.getValue("note"));
		UserInfo.setCFUTarget(response.getValue("cfuTarget"));
		UserInfo.setPresenceValidUntil(ResponseDataList.parseISO8601(response.getValue("validUntil")));
		UserInfo.makePersistant();
		Data.onOwnPresenceChanged();
	}

	public void onSetOwnPresenceResponse(ResponseData response) {
		ClientLog.i(LOG_TAG, "onSetOwnPresenceResponse: " + response);
		if (response.isSuccess())
			Data.onOwnPresenceChanged();
	}

	/**
	 * Stores the rich presence activities the user can choose (activity, cfuTarget, cfuActive,
	 * validFor in minutes). An activity already known is updated in place.
	 */
	public void onQueryRichPresenceActivityListResponse(ResponseDataList list) {
		if (!list.isSuccess())
			return;
		for (int i = 0; i < list.length(); i++) {
			String activity = list.getValueAtIndex(i, "activity");
			if (activity.isEmpty())
				continue;
			RichPresenceState state = Data.getRichPresenceState(activity);
			if (state == null)
				state = new RichPresenceState(activity);
			state.cfuTarget = list.getValueAtIndex(i, "cfuTarget");
			state.cfuIsActive = list.getBoolValueAtIndex(i, "cfuActive");
			state.validFor = list.getIntValueAtIndex(i, "validFor");
			Data.addRichPresenceState(state);
		}
		Data.writeRichPresenceStates();
		Data.onRichPresenceListChanged();
	}

	// ---------------------------------------------------------------- calls and VoIP engine

	public void onMakeCallbackResponse(ResponseError error) {
		ClientLog.i(LOG_TAG, "onMakeCallbackResponse: value=" + error.value + " " + error.text);
	}

	public void onMakeCallthroughResponse(ResponseError error) {
		ClientLog.i(LOG_TAG, "onMakeCallthroughResponse: value=" + error.value + " " + error.text);
	}

	public void onMakeCancelCallResponse(ResponseError error) {
		ClientLog.i(LOG_TAG, "onMakeCancelCallResponse: value=" + error.value + " " + error.text);
	}

	public void onQueryGSMCallResponse(ArrayList<String> dialogIds) {
		ClientLog.i(LOG_TAG, "onQueryGSMCallResponse: " + dialogIds.size() + " calls");
	}

	public void onTransferGSMCallResponse(boolean success) {
		ClientLog.i(LOG_TAG, "onTransferGSMCallResponse: success=" + success);
	}

	public void onNormalizeNumber(String number) {
		ClientLog.i(LOG_TAG, "onNormalizeNumber: " + number);
	}

	public void onGetDeviceAudioResponse(ResponseData response) {
		ClientLog.i(LOG_TAG, "onGetDeviceAudioResponse: enabled codecs " + response.getArray("codecs.enabledCodec"));
	}

	public void onGetDeviceVideoResponse(ResponseData response) {
		ClientLog.i(LOG_TAG, "onGetDeviceVideoResponse: enabled codecs " + response.getArray("codecs.enabledCodec"));
	}

	private static String value(Map<String, String> fields, String key) {
		String value = fields.get(key);
		return value == null ? "" : value;
	}
}
