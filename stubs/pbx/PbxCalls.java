// Stand-in for the PBX server that the app logs in to: the far end of VoIP calls.
package pbx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in PBX's calls: the call set-up and progress the SDK's VoIP stack signals (PalApiJava,
 * wire protocol item 7), a record of each call, and the far end of each call, played by the rules
 * in the "calls" part of the data file or by commands (the console of PbxServer, or the methods
 * ring, answer and hangup). Call events go as JSON text to the user's call monitors.
 *
 * The far end of an outgoing call: a number of the address book or of a user of the domain rings
 * (alerting) after alertAfterMs and answers after answerAfterMs, unless it is in noAnswer (it rings
 * until someone hangs up or answers it by command); with hangupAfterMs &gt; 0 it hangs up that long
 * after answering. A number the stand-in does not know ends after alertAfterMs with cause
 * "notFound". All state changes run under the PbxState lock.
 */
public class PbxCalls {
	/** A call monitor of the app: takes one event as JSON text. */
	public interface Monitor {
		void send(String event);
	}

	private final PbxState state;
	private final Map<Object, Monitor> monitors = new LinkedHashMap<Object, Monitor>();
	private final Map<Object, String> monitorUsers = new LinkedHashMap<Object, String>();
	private final Map<String, JsonObject> calls = new LinkedHashMap<String, JsonObject>();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "pbx-calls");
		t.setDaemon(true);
		return t;
	});
	private int nextId = 1;

	PbxCalls(PbxState state) {
		this.state = state;
	}

	// ------------------------------------------------------------------------------------------
	// Call monitors

	/** A call monitor of the user (login) opened; it is told that the user is registered. */
	public void monitor(Object key, JsonObject user, Monitor monitor) {
		synchronized (state) {
			monitors.put(key, monitor);
			monitorUsers.put(key, PbxState.str(user, "login"));
			JsonObject event = new JsonObject();
			event.addProperty("event", "Registration");
			event.addProperty("state", "registered");
			monitor.send(event.toString());
		}
	}

	public void unmonitor(Object key) {
		synchronized (state) {
			monitors.remove(key);
			monitorUsers.remove(key);
		}
	}

	/** Whether the user (login) has a call monitor open, i.e. can be rung. */
	public boolean isRegistered(String login) {
		synchronized (state) {
			return monitorUsers.containsValue(login);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Commands of the app (under the state lock, from PbxState.command)

	/** The answer of a call command, or null when name is no call command. */
	JsonObject command(JsonObject user, String name, JsonObject p) throws PbxState.Refused {
		String login = PbxState.str(user, "login");
		JsonObject answer = new JsonObject();
		if ("placeCall".equals(name)) {
			String number = PbxState.str(p, "destinationUri");
			if (number.isEmpty())
				throw new PbxState.Refused(400, "INVALID_PARAMETER");
			JsonObject call = newCall(login, "outgoing", number, "", "true".equals(PbxState.str(p, "video")));
			answer.addProperty("callID", PbxState.str(call, "callID"));
			playOutgoing(PbxState.str(call, "callID"));
			return answer;
		}
		List<String> commands = java.util.Arrays.asList("answerCall", "hangupCall", "holdCall", "unholdCall",
				"deflectCall", "transferCall", "conferenceCalls", "sendDtmf", "startCallRecording", "stopCallRecording");
		if (!commands.contains(name))
			return null;
		JsonObject call = calls.get(PbxState.str(p, "callID"));
		if (call == null || !login.equals(PbxState.str(call, "user")) || "ended".equals(PbxState.str(call, "state")))
			throw new PbxState.Refused(404, "CALL_NOT_FOUND");
		String id = PbxState.str(call, "callID");
		String now = PbxState.str(call, "state");
		switch (name) {
		case "answerCall":
			if (!"incoming".equals(now))
				throw new PbxState.Refused(409, "INVALID_CALL_STATE");
			call.addProperty("answeredWithVideo", PbxState.str(p, "video"));
			setState(id, "connected", null);
			break;
		case "hangupCall":
			end(id, "local");
			break;
		case "holdCall":
			if (!"connected".equals(now))
				throw new PbxState.Refused(409, "INVALID_CALL_STATE");
			setState(id, "held", null);
			break;
		case "unholdCall":
			if (!"held".equals(now))
				throw new PbxState.Refused(409, "INVALID_CALL_STATE");
			setState(id, "connected", null);
			break;
		case "deflectCall":
			if (!"incoming".equals(now))
				throw new PbxState.Refused(409, "INVALID_CALL_STATE");
			call.addProperty("deflectedTo", PbxState.str(p, "destination"));
			end(id, "deflected");
			break;
		case "transferCall":
			if (PbxState.str(p, "destinationUri").isEmpty())
				throw new PbxState.Refused(400, "INVALID_PARAMETER");
			call.addProperty("transferredTo", PbxState.str(p, "destinationUri"));
			end(id, "transferred");
			break;
		case "conferenceCalls": {
			JsonObject other = calls.get(PbxState.str(p, "otherCallID"));
			if (other == null || "ended".equals(PbxState.str(other, "state")))
				throw new PbxState.Refused(404, "CALL_NOT_FOUND");
			call.addProperty("conferenceWith", PbxState.str(other, "callID"));
			other.addProperty("conferenceWith", id);
			for (JsonObject c : new JsonObject[] { call, other }) {
				JsonObject event = event(c, "Conference");
				event.addProperty("joined", "true");
				send(c, event);
			}
			break;
		}
		case "sendDtmf":
			call.addProperty("dtmf", PbxState.str(call, "dtmf") + PbxState.str(p, "digits"));
			break;
		default: { // start/stopCallRecording
			boolean on = name.startsWith("start");
			call.addProperty("recording", String.valueOf(on));
			JsonObject event = event(call, "Recording");
			event.addProperty("recording", String.valueOf(on));
			send(call, event);
		}
		}
		return answer;
	}

	// ------------------------------------------------------------------------------------------
	// The far end (tests, console)

	/**
	 * Rings the user (login) from a number; displayName may be empty (the app looks the name up).
	 * Returns the call id; a user without a call monitor is not reachable and the call ends at once.
	 */
	public String ring(String login, String fromNumber, String displayName, boolean video) {
		synchronized (state) {
			if (state.findUser(login) == null)
				throw new IllegalArgumentException("no user " + login);
			JsonObject call = newCall(login, "incoming", fromNumber, displayName, video);
			String id = PbxState.str(call, "callID");
			if (!isRegistered(login)) {
				end(id, "notReachable");
				return id;
			}
			JsonObject event = event(call, "CallState");
			event.addProperty("state", "incoming");
			event.addProperty("remoteNumber", fromNumber);
			event.addProperty("displayName", displayName);
			event.addProperty("video", String.valueOf(video));
			event.addProperty("callType", "voip");
			history(call, "incoming");
			send(call, event);
			return id;
		}
	}

	/** The far end answers a ringing outgoing call. */
	public void answer(String callId) {
		synchronized (state) {
			JsonObject call = calls.get(callId);
			if (call != null && "alerting".equals(PbxState.str(call, "state")))
				setState(callId, "connected", null);
		}
	}

	/** The far end hangs up (or gives up ringing). */
	public void hangup(String callId) {
		synchronized (state) {
			JsonObject call = calls.get(callId);
			if (call != null && !"ended".equals(PbxState.str(call, "state")))
				end(callId, "remote");
		}
	}

	/** A copy of a call's record, or null. */
	public JsonObject call(String callId) {
		synchronized (state) {
			JsonObject call = calls.get(callId);
			return (call == null) ? null : call.deepCopy();
		}
	}

	/** Copies of all call records, oldest first. */
	public List<JsonObject> calls() {
		synchronized (state) {
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject call : calls.values())
				list.add(call.deepCopy());
			return list;
		}
	}

	/**
	 * Reads commands, one a line, until the input ends: ring LOGIN NUMBER [video] [NAME...],
	 * answer CALLID, hangup CALLID, calls.
	 */
	public void console(BufferedReader in, PrintStream out) throws IOException {
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split("\\s+");
			if (w[0].equals("ring") && w.length >= 3) {
				boolean video = w.length > 3 && w[3].equals("video");
				StringBuilder name = new StringBuilder();
				for (int i = video ? 4 : 3; i < w.length; i++)
					name.append(name.length() > 0 ? " " : "").append(w[i]);
				out.println(ring(w[1], w[2], name.toString(), video));
			}
			else if (w[0].equals("answer") && w.length == 2)
				answer(w[1]);
			else if (w[0].equals("hangup") && w.length == 2)
				hangup(w[1]);
			else if (w[0].equals("calls"))
				calls().forEach(out::println);
			else if (!w[0].isEmpty())
				out.println("commands: ring LOGIN NUMBER [video] [NAME], answer CALLID, hangup CALLID, calls");
		}
	}

	// ------------------------------------------------------------------------------------------

	private JsonObject newCall(String login, String direction, String number, String displayName, boolean video) {
		JsonObject call = new JsonObject();
		call.addProperty("callID", "vc" + nextId++);
		call.addProperty("user", login);
		call.addProperty("direction", direction);
		call.addProperty("remoteNumber", number);
		call.addProperty("displayName", displayName);
		call.addProperty("video", String.valueOf(video));
		call.addProperty("state", "");
		call.addProperty("cause", "");
		call.addProperty("dtmf", "");
		call.addProperty("recording", "false");
		call.add("history", new JsonArray());
		call.addProperty("startedAt", System.currentTimeMillis());
		calls.put(PbxState.str(call, "callID"), call);
		return call;
	}

	/** Plays the far end of an outgoing call by the rules of the data file. */
	private void playOutgoing(String id) {
		JsonObject rules = rules();
		JsonObject call = calls.get(id);
		long alert = setting(rules, "alertAfterMs", 300);
		history(call, "dialing");
		later(0, () -> {
			if ("dialing".equals(PbxState.str(calls.get(id), "state"))) {
				JsonObject event = event(call, "CallState");
				event.addProperty("state", "dialing");
				send(call, event);
			}
		});
		if (!known(PbxState.str(call, "remoteNumber"))) {
			later(alert, () -> end(id, "notFound"));
			return;
		}
		later(alert, () -> {
			if ("dialing".equals(PbxState.str(calls.get(id), "state")))
				setState(id, "alerting", null);
		});
		if (PbxState.array(rules, "noAnswer").contains(new com.google.gson.JsonPrimitive(PbxState.str(call, "remoteNumber"))))
			return;
		long answer = Math.max(alert, setting(rules, "answerAfterMs", 1000));
		later(answer, () -> answer(id));
		long hangup = setting(rules, "hangupAfterMs", 0);
		if (hangup > 0)
			later(answer + hangup, () -> hangup(id));
	}

	private void later(long ms, Runnable task) {
		timer.schedule(() -> {
			synchronized (state) {
				task.run();
			}
		}, ms, TimeUnit.MILLISECONDS);
	}

	private void setState(String id, String newState, String cause) {
		JsonObject call = calls.get(id);
		JsonObject event = event(call, "CallState");
		event.addProperty("state", newState);
		if (cause != null)
			event.addProperty("cause", cause);
		history(call, newState);
		send(call, event);
	}

	private void end(String id, String cause) {
		JsonObject call = calls.get(id);
		if ("ended".equals(PbxState.str(call, "state")))
			return;
		call.addProperty("cause", cause);
		setState(id, "disconnected", cause);
		call.addProperty("state", "ended");
		writeCallLog(call);
	}

	/** The user's call log gets the call; an incoming call never answered is a missed one. */
	private void writeCallLog(JsonObject call) {
		JsonObject user = state.findUser(PbxState.str(call, "user"));
		boolean incoming = "incoming".equals(PbxState.str(call, "direction"));
		boolean answered = call.has("connectedAt");
		JsonObject log = new JsonObject();
		log.addProperty("id", "cl-" + PbxState.str(call, "callID"));
		log.addProperty("callType", "VOICE");
		log.addProperty("callStart", Instant.ofEpochMilli(call.get("startedAt").getAsLong()).toString());
		log.addProperty("duration", answered ? String.valueOf((System.currentTimeMillis() - call.get("connectedAt").getAsLong()) / 1000) : "0");
		log.addProperty("direction", incoming ? "INCOMING" : "OUTGOING");
		log.addProperty("status", (incoming && !answered) ? "1" : "0");
		log.addProperty("additionalCallInfo", "");
		log.addProperty("callPartyNumber", PbxState.str(call, "remoteNumber"));
		log.addProperty("callPartyDialNumber", PbxState.str(call, "remoteNumber"));
		log.addProperty("callPartyName", PbxState.str(call, "displayName"));
		log.addProperty("messageId", "");
		log.addProperty("seen", String.valueOf(!incoming || answered));
		log.addProperty("loggedOn", Instant.now().toString());
		PbxState.array(user, "callLogs").add(log);
	}

	private static void history(JsonObject call, String newState) {
		if (newState.equals("connected") && !call.has("connectedAt"))
			call.addProperty("connectedAt", System.currentTimeMillis());
		call.addProperty("state", newState);
		call.getAsJsonArray("history").add(newState);
	}

	private static JsonObject event(JsonObject call, String name) {
		JsonObject event = new JsonObject();
		event.addProperty("event", name);
		event.addProperty("callID", PbxState.str(call, "callID"));
		return event;
	}

	private void send(JsonObject call, JsonObject event) {
		String text = event.toString();
		for (Map.Entry<Object, String> m : monitorUsers.entrySet()) {
			if (m.getValue().equals(PbxState.str(call, "user")))
				monitors.get(m.getKey()).send(text);
		}
	}

	private JsonObject rules() {
		JsonElement rules = state.get("calls");
		return (rules != null && rules.isJsonObject()) ? rules.getAsJsonObject() : new JsonObject();
	}

	private static long setting(JsonObject rules, String name, long def) {
		String value = PbxState.str(rules, name);
		return value.isEmpty() ? def : Long.parseLong(value);
	}

	/** A number of the address book or of a user of the domain (the last digits must match). */
	private boolean known(String number) {
		String digits = number.replaceAll("@.*", "").replaceAll("[^0-9]", "");
		if (digits.length() < 3)
			return false;
		List<String> numbers = new ArrayList<String>();
		for (JsonElement c : asArray(state.get("addressBook"))) {
			JsonElement list = c.getAsJsonObject().getAsJsonObject("numbers").get("number");
			for (JsonElement n : asArray(list))
				numbers.add(PbxState.str(n.getAsJsonObject(), "number"));
		}
		for (JsonElement u : asArray(state.get("users"))) {
			JsonObject user = u.getAsJsonObject().getAsJsonObject("user");
			numbers.add(PbxState.str(user, "businessPhone"));
			numbers.add(PbxState.str(user, "mobileNumber"));
		}
		for (String n : numbers) {
			String d = n.replaceAll("[^0-9]", "");
			if (!d.isEmpty() && d.endsWith(digits))
				return true;
		}
		return false;
	}

	private static JsonArray asArray(JsonElement e) {
		if (e == null || e.isJsonNull())
			return new JsonArray();
		if (e.isJsonArray())
			return e.getAsJsonArray();
		JsonArray a = new JsonArray();
		a.add(e);
		return a;
	}
}
