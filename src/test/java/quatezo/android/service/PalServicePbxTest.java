package quatezo.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pbx.PbxServer;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.CallLog;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.ContactGroup;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Meeting;
import quatezo.android.datamodel.RichPresenceState;
import quatezo.android.datamodel.UmsMessage;

/** PalService through the SDK against the stand-in PBX (stubs/pbx) on a loopback port. */
@RunWith(RobolectricTestRunner.class)
public class PalServicePbxTest {
	private PbxServer server;
	private PalService pal;
	private final Recorder rec = new Recorder();

	/** Records each callback as {name, args...}. */
	static class Recorder extends PalServiceListener {
		private final List<Object[]> calls = new ArrayList<Object[]>();

		synchronized void put(Object... call) {
			calls.add(call);
			notifyAll();
		}

		/** Takes the first call of that name, waiting for it; calls of other names stay. */
		synchronized Object[] next(String name) throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			for (;;) {
				for (Object[] call : calls) {
					if (call[0].equals(name)) {
						calls.remove(call);
						return call;
					}
				}
				if (System.currentTimeMillis() >= end)
					throw new AssertionError("no " + name);
				wait(end - System.currentTimeMillis());
			}
		}

		ResponseDataList list(String name) throws InterruptedException {
			return (ResponseDataList) next(name)[1];
		}

		public void onAttachResponse(ResponseData r, ResponseDataList f) {
			if (r.isFinal())
				put("attach", r, f);
		}
		public void onDetachResponse() { put("detach"); }
		public void onGetAddressBookResponse(ResponseDataList l, boolean clear) { put("book", l, clear); }
		public void onQueryContactGroupsResponse(ResponseDataList l) { put("groups", l); }
		public void onGetPushTokens(ResponseDataList l) { put("tokens", l); }
		public void onQueryDevicesResponse(ResponseDataList l) { put("devices", l); }
		public void onGetFeaturesResponse(ResponseDataList l) { put("features", l); }
		public void onGetFeatureCodesResponse(ResponseDataList l) { put("codes", l); }
		public void onGetAnnoucementsResponse(ResponseDataList l) { put("announcements", l); }
		public void onGetVoiceMailsResponse(ResponseDataList l) { put("voicemails", l); }
		public void onQueryUms(ResponseDataList l) { put("ums", l); }
		public void onDownloadUmsContent(ResponseData r) { put("download", r); }
		public void onDeleteUmsMessage(ResponseData r, UmsMessage m) { put("deleteUms", r, m); }
		public void onQueryCallLogsResponse(ResponseDataList l, long ts) { put("callLogs", l, ts); }
		public void onReadUserPictureResponse(String bookId, ResponseData r) { put("picture", bookId, r); }
		public void onUploadUserPictureResponse(ResponseData r) { put("upload", r); }
		public void onQueryMeetingsResponse(ResponseDataList l, String id) { put("meetings", l, id); }
		public void onAddMeetingResponse(ResponseData r) { put("addMeeting", r); }
		public void onDeleteMeetingResponse(ResponseData r, Meeting m) { put("deleteMeeting", r, m); }
		public void onQueryUsersPresenceResponse(ResponseDataList l) { put("usersPresence", l); }
		public void onQueryOwnPresenceResponse(ResponseData r) { put("ownPresence", r); }
		public void onSetOwnPresenceResponse(ResponseData r) { put("setPresence", r); }
		public void onPresenceMonitorEvent(ResponseData r) { put("event", r); }
		public void onMakeCallbackResponse(ResponseError e) { put("callback", e); }
		public void onMakeCallthroughResponse(ResponseError e) { put("callthrough", e); }
		public void onMakeCancelCallResponse(ResponseError e) { put("cancel", e); }
		public void onQueryGSMCallResponse(ArrayList<String> ids) { put("gsm", ids); }
		public void onTransferGSMCallResponse(boolean ok) { put("transfer", ok); }
		public void onQueryCallQueues(ResponseDataList l) { put("queues", l); }
		public void onNormalizeNumber(String n) { put("normalized", n); }
		public void onGetDeviceAudioResponse(ResponseData r) { put("audio", r); }
	}

	@Before
	public void setUp() throws Exception {
		server = PbxServer.start(0, PbxServer.DEFAULT_DATA);
		String base = "http://127.0.0.1:" + server.getPort();
		ServerInfo.setServerIPAddress("127.0.0.1");
		ServerInfo.setServerRestUri(base + "/SIPManagement/rest/v1");
		ServerInfo.setServerSOAPUri(base + "/SIPManagement/C5Provisioning");
		UserInfo.setUsername("alice@pbx.example");
		UserInfo.setPassword("alice-secret");
		pal = new PalService();
	}

	@After
	public void tearDown() {
		pal.palDetach(new PalServiceListener());
		server.stop();
	}

	private ResponseData attach() throws InterruptedException {
		pal.palAttach(rec);
		return (ResponseData) rec.next("attach")[1];
	}

	private JsonObject alice() {
		return server.getState().user("alice");
	}

	/** Waits until the stand-in's state satisfies the check. */
	private void awaitState(Predicate<JsonObject> check) throws InterruptedException {
		for (int i = 0; i < 200 && !check.test(alice()); i++)
			Thread.sleep(25);
		assertTrue(alice().toString(), check.test(alice()));
	}

	private static String ids(JsonArray list) {
		StringBuilder sb = new StringBuilder();
		for (JsonElement e : list)
			sb.append(e.getAsJsonObject().get("id").getAsString()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void attachRefusalsLicencesAndDetach() throws Exception {
		// a wrong password is an authentication error for the app, the third locks the account
		UserInfo.setPassword("wrong");
		assertEquals(ResponseError.USER_AUTHENTICATION_ERROR, attach().getError().value);
		assertEquals(ResponseError.USER_AUTHENTICATION_ERROR, attach().getError().value);
		assertEquals("WEB_ACCOUNT_LOCKED", attach().result);
		UserInfo.setPassword("alice-secret");
		assertEquals("WEB_ACCOUNT_LOCKED", attach().result);

		server.stop();
		server = PbxServer.start(0, PbxServer.DEFAULT_DATA);
		ServerInfo.setServerRestUri("http://127.0.0.1:" + server.getPort() + "/SIPManagement/rest/v1");
		pal.palAttach(rec);
		Object[] call = rec.next("attach");
		ResponseData rd = (ResponseData) call[1];
		assertTrue(rd.result, rd.isSuccess());
		assertEquals("alice", rd.getValue("user.id"));
		assertEquals("sip:alice@pbx.example", rd.getValue("provisioning.SIPURI"));
		// the licence server refuses, whatever the data file says
		assertEquals("false", rd.getValue("provisioning.MOBILE_COMMUNICATOR"));
		assertEquals("false", rd.getValue("provisioning.MOBILE_TABLET"));
		ResponseDataList features = (ResponseDataList) call[2];
		for (int i = 0; i < features.length(); i++) {
			if (features.getValueAtIndex(i, "featureName").equals("MOBILE_CONTROL"))
				assertEquals("INACTIVE", features.getValueAtIndex(i, "status"));
		}
		assertEquals(1, alice().getAsJsonArray("deviceHashes").size());

		int userId = pal.getUserId();
		pal.palDetach(rec);
		rec.next("detach");
		assertEquals(userId + 1, pal.getUserId());
		pal.palQueryCallQueues(rec);
		assertEquals("NOT_ATTACHED", rec.list("queues").result);
	}

	@Test
	public void addressBookAndGroups() throws Exception {
		attach();
		ServerInfo.setHasContactGroups(true);
		pal.palGetAddressBook(rec);
		Object[] book = rec.next("book");
		ResponseDataList contacts = (ResponseDataList) book[1];
		assertEquals(true, book[2]);
		assertEquals(3, contacts.length());
		assertEquals("+491701234567", contacts.getListAtIndex(0, "numbers.number").get(1).get("number"));
		ResponseDataList groups = rec.list("groups");
		assertEquals(3, groups.length());
		assertEquals("team", groups.getValueAtIndex(2, "contactGroupName"));

		long since = Instant.parse("2024-02-01T12:00:00Z").toEpochMilli();
		pal.palGetAddressBook(since, rec);
		contacts = (ResponseDataList) rec.next("book")[1];
		assertEquals(1, contacts.length());
		assertEquals("c3", contacts.getValueAtIndex(0, "id"));

		Contact dan = new Contact("Dan Dorn", "");
		dan.bookId = "c3";
		ContactGroup team = new ContactGroup("team", "Team", 1);
		pal.palContactAddToGroup(dan, team);
		awaitState(u -> u.toString().contains("{\"contactId\":\"c3\",\"favoriteNumberType\":\"BUSINESS\"}"));
		pal.palDeleteContactGroup(team);
		awaitState(u -> !u.toString().contains("\"team\""));
	}

	@Test
	public void pushTokens() throws Exception {
		attach();
		ServerInfo.setHasPushServer(true);
		UserInfo.setPushDeviceId("dev2");
		pal.palUpdatePushTokens("tok-1");
		awaitState(u -> u.getAsJsonArray("pushTokens").toString().contains("\"token\":\"tok-1\",\"bundle\":\"quatezo.android.app\",\"app\":\"IM\""));
		pal.palGetPushTokens("dev2", rec);
		ResponseDataList tokens = rec.list("tokens");
		assertEquals(1, tokens.length());
		assertEquals("tok-1", tokens.getValueAtIndex(0, "token"));
		pal.palDeletePushToken("tok-1", "IM");
		awaitState(u -> u.getAsJsonArray("pushTokens").size() == 0);
	}

	@Test
	public void devicesAndCti() throws Exception {
		attach();
		ServerInfo.setHasDndDevices(false);
		pal.palQueryDevices(rec);
		ResponseDataList devices = rec.list("devices");
		assertEquals(1, devices.length());
		assertEquals("Desk phone", devices.getValueAtIndex(0, "name"));
		ServerInfo.setHasDndDevices(true);
		pal.palQueryDevices(rec);
		assertEquals(2, rec.list("devices").length());

		pal.palSetCTIDevice("dev2", rec);
		awaitState(u -> u.get("ctiDevice").getAsString().equals("dev2"));
		pal.palSetCTIDevice("nope", rec);
		pal.palQueryCTIDevice(rec);
		Thread.sleep(200);
		assertEquals("dev2", alice().get("ctiDevice").getAsString());
	}

	@Test
	public void featuresAndFeatureCodes() throws Exception {
		attach();
		pal.palGetFeatures(rec);
		ResponseDataList features = rec.list("features");
		assertEquals(17, features.length());
		assertEquals("MOBILE_CONTROL", features.getValueAtIndex(0, "featureName"));
		assertEquals("INACTIVE", features.getValueAtIndex(0, "status"));
		assertEquals("ACTIVE", features.getValueAtIndex(2, "status"));
		assertEquals(Arrays.asList("dev1"), features.getArray("dndDevIds.devId"));
		pal.palGetFeatureCodes(rec);
		ResponseDataList codes = rec.list("codes");
		assertEquals(3, codes.length());
		assertEquals("*21", codes.getValueAtIndex(0, "featureCode"));
	}

	@Test
	public void announcements() throws Exception {
		attach();
		pal.palGetAnnoucements(rec);
		ResponseDataList list = rec.list("announcements");
		assertEquals(2, list.length());
		assertEquals("closed.wav", list.getValueAtIndex(1, "filename"));
		assertEquals("false", list.getValueAtIndex(1, "visible"));
	}

	@Test
	public void voicemailAndUmsDownload() throws Exception {
		attach();
		pal.palGetVoiceMails(rec);
		ResponseDataList vms = rec.list("voicemails");
		assertEquals(1, vms.length());
		assertEquals("vm1", vms.getValueAtIndex(0, "id"));
		assertEquals("", vms.getValueAtIndex(0, "content"));

		File file = File.createTempFile("vm1-", ".wav");
		pal.palDownloadUmsContent("vm1", file, rec);
		assertTrue(((ResponseData) rec.next("download")[1]).isSuccess());
		assertEquals("RIFF$\0\0\0WAVEfmt ", new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"));
		pal.palDownloadUmsContent("vm9", file, rec);
		assertEquals("MESSAGE_NOT_FOUND", ((ResponseData) rec.next("download")[1]).result);

		UmsMessage fax = new UmsMessage("fx1", "FAX", "INCOMING", "", "", 0, 0, true);
		pal.palMarkUmsAsSeen(new UmsMessage("vm1", "VOICE_MAIL", "INCOMING", "", "", 0, 0, false));
		awaitState(u -> u.getAsJsonArray("umsMessages").get(0).toString().contains("\"seen\":\"true\""));
		pal.palDeleteUmsMessage(fax, rec);
		Object[] deleted = rec.next("deleteUms");
		assertTrue(((ResponseData) deleted[1]).isSuccess());
		assertEquals(fax, deleted[2]);
		pal.palQueryUms(rec);
		ResponseDataList ums = rec.list("ums");
		assertEquals(1, ums.length());
		assertEquals("true", ums.getValueAtIndex(0, "seen"));
	}

	@Test
	public void callLogsDeleteAndMarkSeen() throws Exception {
		attach();
		long since = Instant.parse("2024-03-02T00:00:00Z").toEpochMilli();
		pal.palQueryCallLogsAndUms(since, rec);
		Object[] call = rec.next("callLogs");
		ResponseDataList logs = (ResponseDataList) call[1];
		assertEquals(since, call[2]);
		assertEquals(2, logs.length());
		assertEquals("cl2", logs.getValueAtIndex(0, "id"));
		assertFalse(logs.getBoolValueAtIndex(0, "seen"));
		assertEquals(2, rec.list("ums").length());

		CallLog cl2 = new CallLog();
		cl2.callLogId = "cl2";
		CallLog local = new CallLog();
		local.callLogId = "LOCAL";
		pal.palMarkCallLogsAsSeen(Arrays.asList(cl2, local));
		awaitState(u -> u.getAsJsonArray("callLogs").get(1).toString().contains("\"seen\":\"true\""));
		CallLog cl1 = new CallLog();
		cl1.callLogId = "cl1";
		pal.palDeleteCallLog(cl1);
		pal.palDeleteCallLog(local);
		awaitState(u -> ids(u.getAsJsonArray("callLogs")).equals("cl2 cl3"));
		for (int i = 0; i < 200 && !cl1.isDeleted(); i++)
			Thread.sleep(25);
		assertTrue(cl1.isDeleted());
	}

	@Test
	public void pictures() throws Exception {
		attach();
		pal.palReadUserPicture("c1", rec);
		Object[] call = rec.next("picture");
		assertEquals("c1", call[1]);
		assertEquals("iVBORw0KGgpCb2I=", ((ResponseData) call[2]).getValue("pictureData"));
		pal.palReadUserPicture("c2", rec);
		assertEquals("PICTURE_NOT_FOUND", ((ResponseData) rec.next("picture")[2]).result);

		pal.palUploadUserPicture("new face".getBytes("UTF-8"), rec);
		assertTrue(((ResponseData) rec.next("upload")[1]).isSuccess());
		assertEquals("bmV3IGZhY2U=", server.getState().get("pictures").getAsJsonObject().get("alice").getAsString());
	}

	@Test
	public void meetings() throws Exception {
		attach();
		pal.palQueryMeetings(rec);
		ResponseDataList list = rec.list("meetings");
		assertEquals(1, list.length());
		assertEquals("Weekly", list.getValueAtIndex(0, "groupName"));

		pal.addMeeting(rec, new Meeting());
		assertTrue(((ResponseData) rec.next("addMeeting")[1]).isSuccess());
		Meeting weekly = new Meeting();
		weekly.setMeetingId("m1");
		pal.deleteMeeting(rec, weekly);
		assertTrue(((ResponseData) rec.next("deleteMeeting")[1]).isSuccess());
		JsonArray meetings = alice().getAsJsonArray("meetings");
		assertEquals(1, meetings.size());
		assertTrue(meetings.toString(), meetings.toString().contains("\"groupName\":\"Robin Meeting"));
		pal.palQueryMeeting(rec, "m1");
		assertEquals(0, rec.list("meetings").length());
	}

	@Test
	public void presenceWithMonitorEvent() throws Exception {
		attach();
		pal.palStartPresenceMonitor(rec);
		for (int i = 0; i < 200 && server.getMonitorCount() == 0; i++)
			Thread.sleep(25);
		assertEquals(1, server.getMonitorCount());

		RichPresenceState meeting = new RichPresenceState("meeting");
		meeting.cfuIsActive = true;
		meeting.cfuTarget = "+4930123459";
		Data.addRichPresenceState(meeting);
		UserInfo.setPresenceState("meeting");
		UserInfo.setPresenceNote("planning");
		pal.palSetOwnPresence(rec);
		assertTrue(((ResponseData) rec.next("setPresence")[1]).isSuccess());
		ResponseData event = (ResponseData) rec.next("event")[1];
		assertEquals("alice", event.getValue("userId"));
		assertEquals("meeting", event.getValue("activity"));
		assertEquals("planning", alice().getAsJsonObject("presence").get("note").getAsString());

		// without the RICH_PRESENCE feature the query asks for plain presence
		pal.palQueryOwnPresence(rec);
		ResponseData own = (ResponseData) rec.next("ownPresence")[1];
		assertEquals("away", own.getValue("activity"));
		assertEquals("", own.getValue("cfuTarget"));
		pal.palQueryUsersPresence(Arrays.asList("bob", ""), rec);
		ResponseDataList users = rec.list("usersPresence");
		assertEquals(1, users.length());
		assertEquals("away", users.getValueAtIndex(0, "activity"));

		pal.palStopPresenceMonitor(rec);
		for (int i = 0; i < 200 && server.getMonitorCount() > 0; i++)
			Thread.sleep(25);
		assertEquals(0, server.getMonitorCount());
	}

	@Test
	public void callbackCallthroughAndCancel() throws Exception {
		attach();
		pal.palMakeCallback("+4930123452", "+491701111111", rec);
		assertEquals(ResponseError.SUCCESS, ((ResponseError) rec.next("callback")[1]).value);
		assertEquals("callBack", alice().getAsJsonObject("pendingCall").get("callMode").getAsString());
		pal.palCancelCall(rec);
		assertEquals(ResponseError.SUCCESS, ((ResponseError) rec.next("cancel")[1]).value);
		assertNull(alice().get("pendingCall"));
		pal.palCancelCall(rec);
		assertEquals("NO_CALL_TO_CANCEL", ((ResponseError) rec.next("cancel")[1]).text);
		pal.palMakeCallthrough("", "+491701111111", rec);
		assertEquals(ResponseError.INVALID_DESTINATION_SIP_URI, ((ResponseError) rec.next("callthrough")[1]).value);
	}

	@Test
	public void gsmTransfer() throws Exception {
		attach();
		pal.palQueryGSMCall(rec);
		assertEquals(Arrays.asList("dlg1"), rec.next("gsm")[1]);
		pal.palTransferGSMCall("dlg1", "+4930123452", rec);
		assertEquals(true, rec.next("transfer")[1]);
		pal.palTransferGSMCall("dlg1", "+4930123452", rec);
		assertEquals(false, rec.next("transfer")[1]);
		pal.palQueryGSMCall(rec);
		assertEquals(new ArrayList<String>(), rec.next("gsm")[1]);
	}

	@Test
	public void callQueues() throws Exception {
		attach();
		pal.palQueryCallQueues(rec);
		ResponseDataList queues = rec.list("queues");
		assertEquals(2, queues.length());
		assertEquals("q1", queues.getValueAtIndex(0, "queueId"));
		assertEquals("LOGGED_OUT", queues.getValueAtIndex(0, "agentState"));
	}

	@Test
	public void numberNormalisation() throws Exception {
		attach();
		pal.palNormalizeNumber("030 1234567", rec);
		assertEquals("+49301234567", rec.next("normalized")[1]);
		pal.palNormalizeNumber("0044 20 7946", rec);
		assertEquals("+44207946", rec.next("normalized")[1]);
		pal.palNormalizeNumber("17", rec);
		assertEquals("+493012345" + "17", rec.next("normalized")[1]);
		pal.palNormalizeNumber("call me", rec);
		assertEquals("call me", rec.next("normalized")[1]);
	}

	@Test
	public void voipMediaSettings() throws Exception {
		attach();
		pal.palSetDeviceAudio(true);
		pal.palGetDeviceAudio(rec);
		ResponseData audio = (ResponseData) rec.next("audio")[1];
		assertEquals(Arrays.asList("OPUS", "G722", "PCMA"), audio.getArray("codecs.enabledCodec"));
		assertEquals("TRUE", audio.getValue("muteDisconnectTone"));
	}
}
