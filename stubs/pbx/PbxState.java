// Stand-in for the PBX server that the app logs in to: its state and the rules of its commands.
package pbx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in PBX's state, held in memory as the JSON tree of its data file (pbx-data.json), and
 * the rules of login and of each PAL command, which read and change it. Answers are JSON objects
 * shaped as the SDK passes them on to the app (see PalApiJava): lists as {"wrapper":{"item":[..]}}.
 * The licence server behind it always refuses: no licence is ever reported granted.
 */
public class PbxState {
	public static final String SESSION_COOKIE = "PBXSESSION";

	/** A refused request: HTTP status and the error word of the body (null: no body). */
	public static class Refused extends Exception {
		final int status;
		final String error;

		Refused(int status, String error) {
			super(status + " " + error);
			this.status = status;
			this.error = error;
		}
	}

	/** Told about each presence change of a user of the domain. */
	public interface PresenceSink {
		void presenceChanged(JsonObject event);
	}

	/** Feature names that are licences, and the provisioning values that grant one. */
	private static final List<String> LICENCE_FEATURES = Arrays.asList("MOBILE_CONTROL");
	private static final List<String> LICENCE_PROVISIONING = Arrays.asList("MOBILE_COMMUNICATOR", "MOBILE_TABLET",
			"MOBILE_OFFICE");
	/** PAL command suffix (queryCFU, enableCFU, ...) to the feature it reads or changes. */
	private static final Map<String, String> FEATURE_COMMANDS = new HashMap<String, String>();
	static {
		String[] pairs = { "CFU", "CALL_FORWARD_UNCONDITIONAL", "CFB", "CALL_FORWARD_BUSY", "CFNR",
				"CALL_FORWARD_NOT_REACHABLE", "CFS", "CALL_FORWARD_SELECTIVE", "CFBN", "CALL_FORWARD_BUSINESS_NUMBER",
				"ParallelRinging", "PARALLEL_RINGING", "CallbackNumber", "CALL_BACK_NUMBER", "ServiceNumber",
				"SERVICE_NUMBER", "CLIR", "CALLING_LINE_IDENTIFICATION_RESTRICTION", "CDND", "CENTRALDND", "NightMode",
				"NIGHT_MODE", "CCNR", "CALL_COMPLETION_NOT_REACHABLE", "CCB", "CALL_COMPLETION_BUSY_SUBSCRIBER" };
		for (int i = 0; i < pairs.length; i += 2)
			FEATURE_COMMANDS.put(pairs[i], pairs[i + 1]);
	}

	private final JsonObject data;
	private final Map<String, JsonObject> sessions = new HashMap<String, JsonObject>();
	private final Map<String, Integer> failures = new HashMap<String, Integer>();
	private PresenceSink presenceSink = null;
	private final PbxCalls calls = new PbxCalls(this);
	private int nextId = 1;

	public PbxState(JsonObject data) {
		this.data = data;
	}

	public static PbxState load(Path file) throws IOException {
		try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			return new PbxState(JsonParser.parseReader(in).getAsJsonObject());
		}
	}

	/** The calls (PbxCalls): their records and the far end. */
	public PbxCalls calls() {
		return calls;
	}

	void setPresenceSink(PresenceSink sink) {
		presenceSink = sink;
	}

	/** Always false: the stand-in's licence server refuses every licence. */
	static boolean licenceGranted(String name) {
		return false;
	}

	/** A copy of a user's record (login name), as it is now. */
	public synchronized JsonObject user(String login) {
		JsonObject user = findUser(login);
		return (user == null) ? null : user.deepCopy();
	}

	/** A copy of a top-level part of the data (addressBook, pictures, ...). */
	public synchronized JsonElement get(String name) {
		JsonElement e = data.get(name);
		return (e == null) ? null : e.deepCopy();
	}

	// ------------------------------------------------------------------------------------------
	// Session

	/**
	 * Checks the credentials and the device count; returns the new session in cookie[0] and the
	 * attach data.
	 */
	public synchronized JsonObject login(JsonObject req, String[] cookie) throws Refused {
		String login = str(req, "username");
		String domain = str(req, "domain");
		String provname = str(req, "provname");
		if (login.isEmpty() && provname.contains("@"))
			login = provname.substring(0, provname.indexOf('@'));
		JsonObject user = findUser(login);
		if (user == null || (!domain.isEmpty() && !domain.equalsIgnoreCase(domainName())))
			throw new Refused(401, "USER_AUTHENTICATION_ERROR");
		int failed = failures.getOrDefault(login, 0);
		if (failed >= setting("maxLoginFailures", 3))
			throw new Refused(403, "WEB_ACCOUNT_LOCKED");
		if (!str(user, "password").equals(str(req, "password"))) {
			failures.put(login, ++failed);
			if (failed >= setting("maxLoginFailures", 3))
				throw new Refused(403, "WEB_ACCOUNT_LOCKED");
			throw new Refused(401, "USER_AUTHENTICATION_ERROR");
		}
		failures.remove(login);
		String hash = str(req, "devicehash");
		JsonArray hashes = array(user, "deviceHashes");
		if (!hash.isEmpty() && !hashes.contains(new JsonPrimitive(hash))) {
			if (hashes.size() >= setting("maxDevicesPerUser", 2))
				throw new Refused(403, "TOO_MANY_DEVICES");
			hashes.add(hash);
		}
		String token = UUID.randomUUID().toString();
		sessions.put(token, user);
		cookie[0] = SESSION_COOKIE + "=" + token;

		JsonObject answer = new JsonObject();
		answer.add("user", user.getAsJsonObject("user").deepCopy());
		answer.add("domain", data.get("domain").deepCopy());
		answer.add("serverInfo", data.get("serverInfo").deepCopy());
		JsonObject provisioning = data.getAsJsonObject("provisioning").deepCopy();
		provisioning.addProperty("SIPURI", str(user.getAsJsonObject("user"), "sipUri"));
		provisioning.addProperty("DEV_ID", deviceWithHash(user, hash));
		for (String licence : LICENCE_PROVISIONING)
			provisioning.addProperty(licence, String.valueOf(licenceGranted(licence)));
		answer.add("provisioning", provisioning);
		answer.add("availableStackFeatures", data.get("availableStackFeatures").deepCopy());
		answer.add("features", wrap("feature", features(user)));
		return answer;
	}

	public synchronized void logout(String session) {
		sessions.remove(session);
	}

	/** Number of open sessions (logins not yet logged out). */
	public synchronized int sessionCount() {
		return sessions.size();
	}

	/** The user of a session cookie value, or null. */
	public synchronized JsonObject sessionUser(String session) {
		return (session == null) ? null : sessions.get(session);
	}

	// ------------------------------------------------------------------------------------------
	// Commands

	/** Runs one PAL command for the user of the session; the answer body. */
	public synchronized JsonObject command(String session, String name, JsonObject p) throws Refused {
		JsonObject user = sessionUser(session);
		if (user == null)
			throw new Refused(401, null);
		JsonObject answer = new JsonObject();
		String id = str(p, "id");
		JsonObject callAnswer = calls.command(user, name, p);
		if (callAnswer != null)
			return callAnswer;
		switch (name) {
		case "getAddressBookEntries": {
			long since = millis(str(p, "lastModified"));
			JsonArray contacts = new JsonArray();
			List<String> members = id.isEmpty() ? null : groupMembers(user, id);
			for (JsonElement e : array(data, "addressBook")) {
				JsonObject c = e.getAsJsonObject();
				if ((members == null || members.contains(str(c, "id"))) && millis(str(c, "lastModified")) >= since)
					contacts.add(c.deepCopy());
			}
			return wrap("contacts", "contact", contacts);
		}
		case "queryContactGroups": {
			JsonArray rows = new JsonArray();
			for (JsonElement e : array(user, "contactGroups")) {
				JsonObject g = e.getAsJsonObject();
				JsonArray members = array(g, "members");
				for (int i = 0; i < Math.max(1, members.size()); i++) {
					JsonObject row = new JsonObject();
					row.addProperty("contactGroupName", str(g, "contactGroupName"));
					row.addProperty("displayName", str(g, "displayName"));
					row.addProperty("position", str(g, "position"));
					JsonObject m = (i < members.size()) ? members.get(i).getAsJsonObject() : new JsonObject();
					row.addProperty("contactId", str(m, "contactId"));
					row.addProperty("favoriteNumberType", str(m, "favoriteNumberType"));
					rows.add(row);
				}
			}
			return wrap("contactGroups", "contact", rows);
		}
		case "modifyContactGroup": {
			String groupName = str(p, "contactGroupName");
			JsonObject group = findBy(array(user, "contactGroups"), "contactGroupName", groupName);
			if (group == null) {
				group = new JsonObject();
				group.addProperty("contactGroupName", groupName);
				group.addProperty("displayName", groupName);
				group.addProperty("position", String.valueOf(array(user, "contactGroups").size()));
				array(user, "contactGroups").add(group);
			}
			JsonArray members = array(group, "members");
			for (JsonObject del : objects(p.get("delete")))
				removeBy(members, "contactId", str(del, "contactId"));
			for (JsonObject ins : objects(p.get("insert"))) {
				if (findBy(array(data, "addressBook"), "id", str(ins, "contactId")) == null)
					throw new Refused(404, "CONTACT_NOT_FOUND");
				removeBy(members, "contactId", str(ins, "contactId"));
				JsonObject m = new JsonObject();
				m.addProperty("contactId", str(ins, "contactId"));
				m.addProperty("favoriteNumberType", str(ins, "favoriteNumberType"));
				members.add(m);
			}
			return answer;
		}
		case "deleteContactGroup": {
			String groupName = str(p, "contactGroupName");
			if (groupName.isEmpty())
				throw new Refused(400, "INVALID_PARAMETER");
			if (!removeBy(array(user, "contactGroups"), "contactGroupName", groupName))
				throw new Refused(404, "CONTACT_GROUP_NOT_FOUND");
			return answer;
		}
		case "getPushTokensForDevice": {
			JsonArray tokens = new JsonArray();
			for (JsonElement e : array(user, "pushTokens")) {
				if (str(e.getAsJsonObject(), "deviceId").equals(str(p, "deviceId")))
					tokens.add(e.deepCopy());
			}
			return wrap("pushTokens", "pushToken", tokens);
		}
		case "storePushTokenForDevice": {
			if (str(p, "deviceId").isEmpty() || str(p, "token").isEmpty())
				throw new Refused(400, "INVALID_PARAMETER");
			JsonArray tokens = array(user, "pushTokens");
			removeToken(tokens, str(p, "deviceId"), str(p, "replace"), str(p, "app"));
			removeToken(tokens, str(p, "deviceId"), str(p, "token"), str(p, "app"));
			JsonObject t = new JsonObject();
			for (String k : new String[] { "deviceId", "token", "bundle", "app", "os" })
				t.addProperty(k, str(p, k));
			JsonArray scope = new JsonArray();
			if (p.get("scope") != null && p.get("scope").isJsonObject())
				for (String k : p.getAsJsonObject("scope").keySet())
					scope.add(k);
			t.add("scope", scope);
			tokens.add(t);
			return answer;
		}
		case "deletePushToken":
			if (!removeToken(array(user, "pushTokens"), str(p, "deviceId"), str(p, "token"), str(p, "app")))
				throw new Refused(404, "PUSH_TOKEN_NOT_FOUND");
			return answer;
		case "queryDevicesForUser": {
			JsonArray devices = new JsonArray();
			for (JsonElement e : array(user, "devices")) {
				if (!"true".equals(str(p, "forCsta")) || "true".equals(str(e.getAsJsonObject(), "csta")))
					devices.add(e.deepCopy());
			}
			return wrap("devices", "device", devices);
		}
		case "queryCTI":
			answer.addProperty("devId", str(user, "ctiDevice"));
			return answer;
		case "enableCTI":
			if (findBy(array(user, "devices"), "id", str(p, "devId")) == null)
				throw new Refused(404, "DEVICE_NOT_FOUND");
			user.addProperty("ctiDevice", str(p, "devId"));
			answer.addProperty("devId", str(p, "devId"));
			return answer;
		case "getFeaturesForUser":
			return wrap("features", "feature", features(user));
		case "getFeatureCodes":
			return wrap("featureCodes", "featureCode", array(data, "featureCodes").deepCopy());
		case "getAnnouncements":
			return wrap("announcements", "announcement", array(data, "announcements").deepCopy());
		case "queryGSMCall":
			return wrap("calls", "call", array(user, "gsmCalls").deepCopy());
		case "transferGSMCall": {
			if (str(p, "destinationUri").isEmpty())
				throw new Refused(400, "INVALID_PARAMETER");
			if (!removeBy(array(user, "gsmCalls"), "dialogId", str(p, "dialogId")))
				throw new Refused(404, "DIALOG_NOT_FOUND");
			answer.addProperty("dialogId", str(p, "dialogId"));
			answer.addProperty("destinationUri", str(p, "destinationUri"));
			array(user, "transferredCalls").add(answer.deepCopy());
			return answer;
		}
		case "queryCallQueue":
			return wrap("callQueues", "callQueue", array(user, "callQueues").deepCopy());
		case "agentLogin":
		case "agentLogout": {
			// a login names its queues; a logout leaves all
			List<String> named = strings(p.get("queueIds") != null && p.get("queueIds").isJsonObject()
					? p.getAsJsonObject("queueIds").get("queueId") : null);
			for (JsonElement e : array(user, "callQueues")) {
				if ("true".equals(str(e.getAsJsonObject(), "canChangeState"))
						&& (name.equals("agentLogout") || named.contains(str(e.getAsJsonObject(), "queueId"))))
					e.getAsJsonObject().addProperty("agentState", name.equals("agentLogin") ? "LOGGED_IN" : "LOGGED_OUT");
			}
			return answer;
		}
		case "getUmsMessages": {
			JsonArray list = new JsonArray();
			for (JsonElement e : array(user, "umsMessages")) {
				JsonObject m = e.getAsJsonObject().deepCopy();
				if (str(p, "messageType").isEmpty() || str(p, "messageType").equals(str(m, "messageType"))) {
					m.remove("content");
					list.add(m);
				}
			}
			return wrap("umsMessages", "umsMessage", list);
		}
		case "readUmsMessage": {
			JsonObject m = findOrRefuse(array(user, "umsMessages"), id, "MESSAGE_NOT_FOUND");
			answer.addProperty("id", id);
			answer.addProperty("content", str(m, "content"));
			return answer;
		}
		case "markAsReadUmsMessage":
			findOrRefuse(array(user, "umsMessages"), id, "MESSAGE_NOT_FOUND").addProperty("seen", "true");
			return answer;
		case "deleteUmsMessage":
			if (!removeBy(array(user, "umsMessages"), "id", id))
				throw new Refused(404, "MESSAGE_NOT_FOUND");
			return answer;
		case "getCallLogByUserId": {
			long start = millis(str(p, "startTime"));
			JsonArray list = new JsonArray();
			for (JsonElement e : array(user, "callLogs")) {
				if (millis(str(e.getAsJsonObject(), "loggedOn")) >= start)
					list.add(e.deepCopy());
			}
			return wrap("callLogs", "callLog", list);
		}
		case "deleteServerCallLog":
			if (!removeBy(array(user, "callLogs"), "id", id))
				throw new Refused(404, "CALL_LOG_NOT_FOUND");
			return answer;
		case "markAsReadCallLog": {
			JsonElement ids = (p.get("callLogIds") != null && p.get("callLogIds").isJsonObject())
					? p.getAsJsonObject("callLogIds").get("id") : null;
			for (String logId : strings(ids))
				findOrRefuse(array(user, "callLogs"), logId, "CALL_LOG_NOT_FOUND").addProperty("seen", "true");
			return answer;
		}
		case "readUserPicture": {
			String key = str(p, "contactId").isEmpty() ? str(user.getAsJsonObject("user"), "id") : str(p, "contactId");
			String picture = str(data.getAsJsonObject("pictures"), key);
			if (picture.isEmpty())
				throw new Refused(404, "PICTURE_NOT_FOUND");
			answer.addProperty("pictureData", picture);
			return answer;
		}
		case "uploadUserPicture": {
			String picture = str(p, "pictureData").replaceAll("\\s", "");
			try {
				java.util.Base64.getDecoder().decode(picture);
			}
			catch (IllegalArgumentException ex) {
				throw new Refused(400, "INVALID_PARAMETER");
			}
			data.getAsJsonObject("pictures").addProperty(str(user.getAsJsonObject("user"), "id"), picture);
			return answer;
		}
		case "queryMeetings": {
			JsonArray list = new JsonArray();
			for (JsonElement e : array(user, "meetings")) {
				if (str(p, "meetingId").isEmpty() || str(p, "meetingId").equals(str(e.getAsJsonObject(), "id")))
					list.add(e.deepCopy());
			}
			return wrap("meetings", "meeting", list);
		}
		case "scheduleMeeting": {
			if (str(p, "groupName").isEmpty())
				throw new Refused(400, "INVALID_PARAMETER");
			JsonObject m = new JsonObject();
			m.addProperty("id", "m" + (100 + nextId++));
			for (String k : new String[] { "groupName", "meetingType", "planType" })
				m.addProperty(k, str(p, k));
			array(user, "meetings").add(m);
			answer.addProperty("id", str(m, "id"));
			return answer;
		}
		case "deleteMeeting":
			if (!removeBy(array(user, "meetings"), "id", str(p, "meetingId")))
				throw new Refused(404, "MEETING_NOT_FOUND");
			return answer;
		case "queryGroupPresence":
		case "queryUsersPresence": {
			List<String> wanted = (p.get("users") != null && p.get("users").isJsonObject())
					? strings(p.getAsJsonObject("users").get("id")) : null;
			JsonArray list = new JsonArray();
			for (JsonElement e : array(data, "users")) {
				JsonObject row = presenceOf(e.getAsJsonObject(), "false".equals(str(p, "richPresenceActive")));
				if (wanted == null || wanted.contains(str(row, "userId")))
					list.add(row);
			}
			return wrap("presences", "presence", list);
		}
		case "queryUserPresence":
			return presenceOf(user, "false".equals(str(p, "richPresenceActive")));
		case "setUserPresence": {
			String activity = str(p, "activity");
			if (findBy(array(data, "richPresence"), "activity", activity) == null)
				throw new Refused(400, "INVALID_ACTIVITY");
			JsonObject presence = user.getAsJsonObject("presence");
			presence.addProperty("activity", activity);
			presence.addProperty("note", str(p, "note"));
			presence.addProperty("cfuTarget", "inactive".equals(str(p, "cfuTarget")) ? "" : str(p, "cfuTarget"));
			presence.addProperty("validUntil", str(p, "validUntil").isEmpty() ? ""
					: Instant.ofEpochMilli(Long.parseLong(str(p, "validUntil"))).toString());
			JsonObject event = presenceOf(user, false);
			event.addProperty("event", "Presence");
			if (presenceSink != null)
				presenceSink.presenceChanged(event);
			return answer;
		}
		case "queryRichPresenceDefinitions":
			return wrap("activityList", "richPresence", array(data, "richPresence").deepCopy());
		case "makeCall": {
			String mode = str(p, "callMode");
			if (!mode.equals("callBack") && !mode.equals("callThrough"))
				throw new Refused(400, "INVALID_PARAMETER");
			if (!isNumber(str(p, "destinationUri")))
				throw new Refused(400, "INVALID_DESTINATION_SIP_URI_FOR_MAKE_CALL");
			if (mode.equals("callBack") && !isNumber(str(p, "originatingUri")))
				throw new Refused(400, "INVALID_ORIGINATING_SIP_URI_FOR_MAKE_CALL");
			JsonObject call = new JsonObject();
			call.addProperty("callId", "call" + nextId++);
			for (String k : new String[] { "destinationUri", "originatingUri", "callMode" })
				call.addProperty(k, str(p, k));
			user.add("pendingCall", call);
			return call.deepCopy();
		}
		case "cancelCall":
			if (user.remove("pendingCall") == null)
				throw new Refused(404, "NO_CALL_TO_CANCEL");
			return answer;
		case "normalizeDiallingNumber": {
			JsonObject normalized = new JsonObject();
			normalized.addProperty("normalizedNumber", normalize(str(p, "userinput")));
			answer.add("normalized", normalized);
			return answer;
		}
		case "enableTLS":
		case "disableTLS":
			user.addProperty("tls", name.equals("enableTLS") ? "true" : "false");
			return answer;
		case "setSRTP":
			if (!str(p, "UseSrtp").equals("MANDATORY") && !str(p, "UseSrtp").equals("DISABLED"))
				throw new Refused(400, "INVALID_PARAMETER");
			user.addProperty("srtp", str(p, "UseSrtp"));
			return answer;
		default:
			return featureCommand(user, name, p);
		}
	}

	/** query&lt;F&gt;, enable&lt;F&gt;, disable&lt;F&gt; of the user features (FEATURE_COMMANDS). */
	private JsonObject featureCommand(JsonObject user, String name, JsonObject p) throws Refused {
		String verb = name.startsWith("query") ? "query" : name.startsWith("enable") ? "enable"
				: name.startsWith("disable") ? "disable" : "";
		String featureName = FEATURE_COMMANDS.get(name.substring(verb.length()));
		if (verb.isEmpty() || featureName == null)
			throw new Refused(404, "UNKNOWN_COMMAND");
		JsonObject feature = findBy(array(user, "features"), "featureName", featureName);
		if (feature == null)
			throw new Refused(403, "FEATURE_NOT_AVAILABLE");
		if (verb.equals("query")) {
			JsonObject answer = feature.deepCopy();
			answer.remove("featureName");
			return answer;
		}
		feature.addProperty("status", verb.equals("enable") ? "ACTIVE" : "INACTIVE");
		for (Map.Entry<String, JsonElement> e : p.entrySet()) {
			if (!e.getKey().equals("dndDevIds"))
				feature.add(e.getKey(), e.getValue().deepCopy());
		}
		if (p.get("dndDevIds") != null && p.get("dndDevIds").isJsonObject()) {
			JsonObject change = p.getAsJsonObject("dndDevIds");
			JsonArray devIds = new JsonArray();
			List<String> ids = change.has("devId") ? strings(change.get("devId"))
					: strings(feature.has("dndDevIds") ? feature.getAsJsonObject("dndDevIds").get("devId") : null);
			ids.removeAll(strings(change.get("delete")));
			for (String insert : strings(change.get("insert")))
				if (!ids.contains(insert))
					ids.add(insert);
			ids.forEach(devIds::add);
			JsonObject holder = new JsonObject();
			holder.add("devId", devIds);
			feature.add("dndDevIds", holder);
		}
		return new JsonObject();
	}

	// ------------------------------------------------------------------------------------------
	// Helpers

	/** The user's features; licence features are never reported active. */
	private static JsonArray features(JsonObject user) {
		JsonArray list = array(user, "features").deepCopy();
		for (JsonElement e : list) {
			JsonObject f = e.getAsJsonObject();
			if (LICENCE_FEATURES.contains(str(f, "featureName")) && !licenceGranted(str(f, "featureName")))
				f.addProperty("status", "INACTIVE");
		}
		return list;
	}

	private JsonObject presenceOf(JsonObject user, boolean plain) {
		JsonObject row = user.getAsJsonObject("presence").deepCopy();
		row.addProperty("userId", str(user.getAsJsonObject("user"), "id"));
		if (plain) {
			// without rich presence only available/away is told
			row.addProperty("activity", str(row, "activity").equals("available") ? "available" : "away");
			row.remove("cfuTarget");
		}
		return row;
	}

	/** Normalises a dialled number by the domain's rules to +CC... form. */
	private String normalize(String input) throws Refused {
		JsonObject prov = data.getAsJsonObject("provisioning");
		String digits = input.replaceAll("[\\s\\-/()]", "");
		if (!digits.matches("\\+?[0-9]+"))
			throw new Refused(400, "INVALID_NUMBER");
		String international = str(prov, "NORMALIZE_PLUS_REPLACE");
		String national = str(prov, "NORMALIZE_NATIONAL");
		String cc = str(prov, "NORMALIZE_CC");
		if (digits.startsWith("+"))
			return digits;
		if (!international.isEmpty() && digits.startsWith(international))
			return "+" + digits.substring(international.length());
		if (!national.isEmpty() && digits.startsWith(national))
			return "+" + cc + digits.substring(national.length());
		if (digits.length() >= Integer.parseInt(str(prov, "NORMALIZE_GREATER").isEmpty() ? "6" : str(prov, "NORMALIZE_GREATER")))
			return "+" + cc + str(prov, "NORMALIZE_AC") + digits;
		// an extension: behind the head number of the domain
		return data.getAsJsonObject("domain").get("mobileOfficeHeadNumber").getAsString().replaceAll("[\\s/]", "") + digits;
	}

	private static boolean isNumber(String uri) {
		String number = uri.contains("@") ? uri.substring(0, uri.indexOf('@')) : uri;
		return number.replaceFirst("^sip:", "").matches("\\+?[0-9*#]+");
	}

	private List<String> groupMembers(JsonObject user, String groupName) throws Refused {
		JsonObject group = findBy(array(user, "contactGroups"), "contactGroupName", groupName);
		if (group == null)
			throw new Refused(404, "CONTACT_GROUP_NOT_FOUND");
		List<String> ids = new ArrayList<String>();
		for (JsonElement m : array(group, "members"))
			ids.add(str(m.getAsJsonObject(), "contactId"));
		return ids;
	}

	private static String deviceWithHash(JsonObject user, String hash) {
		JsonObject device = hash.isEmpty() ? null : findBy(array(user, "devices"), "deviceHash", hash);
		return (device == null) ? "" : str(device, "id");
	}

	private static boolean removeToken(JsonArray tokens, String deviceId, String token, String app) {
		boolean removed = false;
		for (int i = tokens.size() - 1; i >= 0; i--) {
			JsonObject t = tokens.get(i).getAsJsonObject();
			if (str(t, "deviceId").equals(deviceId) && str(t, "token").equals(token)
					&& (app.isEmpty() || str(t, "app").equals(app))) {
				tokens.remove(i);
				removed = true;
			}
		}
		return removed;
	}

	JsonObject findUser(String login) {
		return findBy(array(data, "users"), "login", login);
	}

	private String domainName() {
		return str(data.getAsJsonObject("domain"), "domainName");
	}

	private int setting(String name, int def) {
		JsonObject settings = data.getAsJsonObject("settings");
		return (settings != null && settings.has(name)) ? settings.get(name).getAsInt() : def;
	}

	private static JsonObject findOrRefuse(JsonArray list, String id, String error) throws Refused {
		JsonObject o = findBy(list, "id", id);
		if (o == null)
			throw new Refused(404, error);
		return o;
	}

	private static JsonObject findBy(JsonArray list, String key, String value) {
		for (JsonElement e : list) {
			if (e.isJsonObject() && str(e.getAsJsonObject(), key).equals(value))
				return e.getAsJsonObject();
		}
		return null;
	}

	private static boolean removeBy(JsonArray list, String key, String value) {
		JsonObject o = findBy(list, key, value);
		return o != null && list.remove(o);
	}

	/** The array member of o, created empty when missing. */
	static JsonArray array(JsonObject o, String name) {
		if (!o.has(name) || !o.get(name).isJsonArray())
			o.add(name, new JsonArray());
		return o.getAsJsonArray(name);
	}

	static String str(JsonObject o, String name) {
		JsonElement e = (o == null) ? null : o.get(name);
		return (e == null || !e.isJsonPrimitive()) ? "" : e.getAsString();
	}

	/** A parameter that was one element (object) or a repeated one (array of objects). */
	private static List<JsonObject> objects(JsonElement e) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		if (e != null && e.isJsonObject())
			list.add(e.getAsJsonObject());
		else if (e != null && e.isJsonArray())
			for (JsonElement item : e.getAsJsonArray())
				if (item.isJsonObject())
					list.add(item.getAsJsonObject());
		return list;
	}

	private static List<String> strings(JsonElement e) {
		List<String> list = new ArrayList<String>();
		if (e != null && e.isJsonPrimitive())
			list.add(e.getAsString());
		else if (e != null && e.isJsonArray())
			for (JsonElement item : e.getAsJsonArray())
				if (item.isJsonPrimitive())
					list.add(item.getAsString());
		return list;
	}

	/** ms since 1970 from a number of ms or an ISO 8601 time; 0 when empty. */
	private static long millis(String value) throws Refused {
		if (value.isEmpty())
			return 0;
		try {
			return value.matches("[0-9]+") ? Long.parseLong(value) : Instant.parse(value).toEpochMilli();
		}
		catch (RuntimeException ex) {
			throw new Refused(400, "INVALID_PARAMETER");
		}
	}

	private static JsonObject wrap(String item, JsonArray items) {
		JsonObject list = new JsonObject();
		list.add(item, items);
		return list;
	}

	private static JsonObject wrap(String list, String item, JsonArray items) {
		JsonObject answer = new JsonObject();
		answer.add(list, wrap(item, items));
		return answer;
	}
}
