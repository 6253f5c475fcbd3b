package SelbeBex.common;

import SelbeBex.TelesC5.HttpErrorBuffer;
import SelbeBex.TelesC5.PalWebSocketClient;
import SelbeBex.TelesC5.RestHttpResponseStream;
import SelbeBex.TelesC5.RestResponseBuffer;
import SelbeBex.TelesC5.WebSocketEventBuffer;
import SelbeBex.api.PalApi;
import SelbeBex.api.PalCmd;
import SelbeBex.api.PalResult;
import SelbeBex.logging.HttpLog;
import SelbeBex.logging.PalLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The SDK behind PalApi: one Association (session, worker thread) per attached user; commands go
 * to the PBX server over HTTP with JSON, events come over a WebSocket, VoIP-stack commands are
 * answered from the SDK's own state. Answers reach the app as XML (see Transaction).
 *
 * Wire protocol between SDK and PBX server
 * ----------------------------------------
 * R = &lt;restServerUrl&gt; of the attach parameters as given (scheme, host, port and path, e.g.
 * http://127.0.0.1:8080/SIPManagement/rest/v1); S = &lt;soapServerUrl&gt; (R when empty).
 * Every request is a POST with Content-Type: application/json; charset=utf-8,
 * Accept: application/json, User-Agent: &lt;useragent&gt;, Cookie: the session cookies the server
 * set, and Connection: close when &lt;httpConnectionHeader&gt; is close.
 * 1. Attach: POST R/login with the &lt;identification&gt; values (certificates left out) and the
 *    provisioning path: {"username":..,"password":..,"provname":..,"sipUri":..,"domain":..,
 *    "useragent":..,"application":..,"devicehash":..[,"device":..],"provisioningPath":..}.
 *    2xx: Set-Cookie with the session; the body is a JSON object with what the app reads, e.g.
 *    {"user":{..},"domain":{..},"serverInfo":{..},"provisioning":{..},
 *    "availableStackFeatures":{"REST":{..}},"features":{"feature":[{..},..]}}.
 * 2. Command: POST R/pal/&lt;command&gt; (commands with &lt;stack&gt;SOAP: S/pal/&lt;command&gt;);
 *    the body is the XML parameters as a JSON object: an element that occurs once is a member,
 *    a repeated element an array, an element with children an object, any other a string ("" when
 *    empty); &lt;stack&gt; is left out. E.g. &lt;users&gt;&lt;id&gt;a&lt;/id&gt;&lt;id&gt;b&lt;/id&gt;&lt;/users&gt;
 *    gives {"users":{"id":["a","b"]}}, &lt;scope&gt;&lt;vm/&gt;&lt;/scope&gt; gives {"scope":{"vm":""}}.
 *    2xx: the body is a JSON object (its members become the answer's elements, an array under
 *    key K repeated &lt;K&gt; elements: {"devices":{"device":[..]}}), a JSON array (each item an
 *    &lt;item&gt;), empty, or non-JSON text/plain (&lt;plainTextResult&gt;).
 *    A command with &lt;outputFile&gt; (readUmsMessage) does not send it: the server puts the data
 *    into the body as "content":"&lt;base64&gt;" (no line breaks, '/' not escaped as '\/'), and the
 *    SDK writes the decoded bytes to that file.
 * 3. Errors: any status other than 2xx. A body {"error":"WORD"} makes WORD the answer's result
 *    (USER_AUTHENTICATION_ERROR, WEB_ACCOUNT_LOCKED, TOO_MANY_DEVICES, ...), otherwise the result
 *    is "&lt;status&gt; &lt;reason&gt;" (e.g. 401 Unauthorized). No connection: ConnectionError.
 * 4. Response headers acted on: Set-Cookie (kept, sent back); X-PAL-ServerHost: host[:port]
 *    together with X-PAL-AltServer: n (n &gt;= 2) moves later requests to that host.
 * 5. Events (monitorPresence): WebSocket to R with ws/wss for http/https plus "/events", the
 *    socket going to &lt;restServer&gt; at R's port. The first text message is
 *    {"method":"monitorPresence","session":"&lt;Cookie header&gt;","transactionId":"&lt;id&gt;",
 *    "buddyUri":..}. Each text frame from the server is one event, a JSON object whose "event"
 *    member names it ({"event":"Presence",..}). The SDK pings every 30 s; a close by the server
 *    ends the monitor (answer ConnectionError).
 * 6. Detach: POST R/logout with body {} (the answer is not used).
 * 7. Calls (VoIP stack): monitorCalls opens an event channel as in 5 (first message with
 *    "method":"monitorCalls","sipUri":..); the server sends {"event":"Registration","state":..}
 *    and, for each call of the user, {"event":"CallState","callID":..,"state":incoming|dialing|
 *    alerting|connected|held|disconnected,..} ("remoteNumber", "displayName", "video" with
 *    incoming, "cause" with disconnected), and "Dtmf", "Recording", "Conference" events.
 *    placeCall, answerCall, hangupCall, holdCall, unholdCall, deflectCall, transferCall,
 *    conferenceCalls, sendDtmf, startCallRecording and stopCallRecording are POST R/pal/&lt;command&gt;
 *    as in 2 (placeCall answers {"callID":..}); the SDK keeps each call's last state from the
 *    events (muteCall is answered from it; CALL_NOT_FOUND for a call it does not know).
 * Answered inside the SDK: configureLogging (PalLog), and the VoIP stack (the media engine runs in
 * the app): getDeviceAudio, getDeviceVideo, setDeviceAudio, setDeviceVideo, transmitCallVideo,
 * pauseCallVideo, rotateCallVideoInput, muteCall, setNetworkStatus, setNetworkAvailability,
 * initHocis, hocisEvent, stopPresenceMonitor and stopMonitorCalls (bare answer "success").
 */
public class PalApiJava implements PalApi {
	private static final String STACK_VOIP = "VoIP";
	private static final String STACK_SOAP = "SOAP";
	private static final String CONNECTION_ERROR = "ConnectionError";
	private static final String NOT_ATTACHED = "NOT_ATTACHED";
	private static final String INVALID_PARAMETER = "INVALID_PARAMETER";
	private static final String UNKNOWN_COMMAND = "UNKNOWN_COMMAND";
	private static final String CALL_NOT_FOUND = "CALL_NOT_FOUND";
	/** VoIP-stack commands that signal a call: sent to the PBX as R/pal/&lt;command&gt; (see 7). */
	private static final List<String> CALL_SIGNALLING = Arrays.asList("placeCall", "answerCall", "hangupCall",
			"holdCall", "unholdCall", "deflectCall", "transferCall", "conferenceCalls", "sendDtmf",
			"startCallRecording", "stopCallRecording");
	/** VoIP-stack commands answered at once: they only set the media engine. */
	private static final List<String> LOCAL_COMMANDS = Arrays.asList("setNetworkStatus", "setNetworkAvailability",
			"initHocis", "hocisEvent");
	private static final String DATA_TAG = "content";
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 60000;
	/** Header names as the response buffers match them (HTTP stacks may change their case). */
	private static final String[] HEADER_NAMES = { "Content-Type", "Set-Cookie", "Location",
			"X-PAL-ServerHost", "X-PAL-AltServer" };

	private final Map<Integer, Association> associations = new ConcurrentHashMap<Integer, Association>();
	/** Delivers the answers to commands for users that are not attached. */
	private ExecutorService idle = null;

	public PalApiJava() {
	}

	@Override
	public void attachUser(int userId, String xmlParams, PalResult result) {
		HttpLog log = HttpLog.getInstance();
		if (associations.containsKey(userId))
			detachUser(userId, "");
		// The script follows the parameters; its hooks are built into Transaction.
		int script = xmlParams.indexOf("<luaScript>");
		LuaXmlTable parameters = LuaXmlTable.fromXml((script >= 0) ? xmlParams.substring(0, script) : xmlParams)
				.getChild("parameters");
		if (parameters == null)
			parameters = new LuaXmlTable();
		LuaXmlTable identification = parameters.getChild("identification");
		LuaXmlTable server = parameters.getChild("server");
		log.info("attachUser " + userId + ": " + ((identification != null) ? identification.getChildValue("provname") : ""));

		final Association assoc = new Association(userId, parameters);
		associations.put(userId, assoc);
		final Transaction trans = new Transaction(assoc, 0, Transaction.ATTACH, result);

		final String logConfig = parameters.getChildValue("logConfigPath");
		if (!logConfig.isEmpty()) {
			assoc.execute(new Runnable() {
				@Override
				public void run() {
					configureLogging(logConfig);
				}
			});
		}
		// With cached provisioning the app can start before the server answers.
		if (parameters.getChild("provisioning") != null) {
			assoc.execute(new Runnable() {
				@Override
				public void run() {
					trans.answerProgress("ReadyForEarlyUse", "ReadyForEarlyUse", null);
				}
			});
		}

		final LuaXmlTable login = new LuaXmlTable();
		if (identification != null) {
			for (int i = 0; i < identification.getChildCount(); i++) {
				LuaXmlTable child = identification.getChild(i);
				if (!"ClientCertificates".equals(child.getName()))
					login.appendChild(child);
			}
		}
		login.appendChild(login.newElement("provisioningPath",
				(server != null) ? server.getChildValue("restProvisioningPath") : ""));
		assoc.io(new Runnable() {
			@Override
			public void run() {
				request(assoc, trans, assoc.getRestUrl() + "/login", login.toJson(), null);
			}
		});
	}

	@Override
	public void detachUser(int userId, String params) {
		final Association assoc = associations.remove(userId);
		if (assoc == null) {
			HttpLog.getInstance().info("detachUser " + userId + ": not attached");
			return;
		}
		HttpLog.getInstance().info("detachUser " + userId);
		assoc.io(new Runnable() {
			@Override
			public void run() {
				logout(assoc);
			}
		});
		assoc.close();
	}

	@Override
	public void invokeCommand(final int userId, final long transId, PalCmd cmd, final PalResult result) {
		HttpLog log = HttpLog.getInstance();
		final String method = cmd.getMethod();
		final LuaXmlTable params = LuaXmlTable.fromXml(cmd.getParameters());
		String stack = params.getChildValue("stack");
		params.removeChildren("stack");
		log.info("invokeCommand " + userId + "/" + transId + ": " + method + ((stack.isEmpty()) ? "" : " (" + stack + ")"));

		final Association assoc = associations.get(userId);
		if (assoc == null) {
			idle().execute(new Runnable() {
				@Override
				public void run() {
					String error = "configureLogging".equals(method)
							? configureLogging(params.getChildValue("propertiesFile")) : NOT_ATTACHED;
					result.palResultCallback(userId, transId, Transaction.answerXml(method,
							(error == null) ? "SUCCESS" : error, "", "", "answer", null));
				}
			});
			return;
		}
		final Transaction trans = new Transaction(assoc, transId, method, result);
		if ("configureLogging".equals(method)) {
			assoc.execute(new Runnable() {
				@Override
				public void run() {
					String error = configureLogging(params.getChildValue("propertiesFile"));
					if (error == null)
						trans.answerSuccess(null);
					else
						trans.answerError(error, null);
				}
			});
		}
		else if (STACK_VOIP.equalsIgnoreCase(stack) && ("monitorPresence".equals(method) || "monitorCalls".equals(method))) {
			assoc.io(new Runnable() {
				@Override
				public void run() {
					monitor(assoc, trans, params);
				}
			});
		}
		else if (STACK_VOIP.equalsIgnoreCase(stack)) {
			assoc.execute(new Runnable() {
				@Override
				public void run() {
					voip(assoc, trans, params);
				}
			});
		}
		else {
			final String url = (STACK_SOAP.equalsIgnoreCase(stack) ? assoc.getSoapUrl() : assoc.getRestUrl())
					+ "/pal/" + method;
			final String dataFile = (params.getChild("outputFile") != null) ? params.getChildValue("outputFile") : null;
			params.removeChildren("outputFile");
			final String body = params.toJson();
			assoc.io(new Runnable() {
				@Override
				public void run() {
					request(assoc, trans, url, body, dataFile);
				}
			});
		}
	}

	private synchronized ExecutorService idle() {
		if (idle == null) {
			idle = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "PalIdle");
				t.setDaemon(true);
				return t;
			});
		}
		return idle;
	}

	/** Returns null on success, INVALID_PARAMETER when the properties file cannot be used. */
	private static String configureLogging(String propertiesFile) {
		try {
			PalLog.changeLogLevelOrTarget(propertiesFile);
			return null;
		}
		catch (Exception ex) {
			HttpLog.getInstance().err("configureLogging " + propertiesFile, ex);
			return INVALID_PARAMETER;
		}
	}

	// ------------------------------------------------------------------------------------------
	// HTTP

	/**
	 * Runs on the I/O pool: sends the request and feeds the response through a
	 * RestHttpResponseStream, which queues the buffers for the worker.
	 */
	private void request(Association assoc, Transaction trans, String url, String body, String dataFile) {
		HttpLog log = HttpLog.getInstance();
		String method = trans.getMethod();
		trans.setResponseTemplate(new RestResponseBuffer(trans, method));
		RestHttpResponseStream stream = (dataFile == null)
				? new RestHttpResponseStream(assoc, trans, method)
				: new RestHttpResponseStream(assoc, trans, method, dataFile, DATA_TAG);
		HttpURLConnection con = null;
		try {
			con = open(assoc, url, body);
			int status = con.getResponseCode();
			String statusLine = con.getHeaderField(0);
			if (statusLine == null || !statusLine.startsWith("HTTP/"))
				statusLine = "HTTP/1.1 " + status + " " + con.getResponseMessage();
			StringBuilder header = new StringBuilder(statusLine).append("\r\n");
			stream.writeHeader(null, statusLine);
			for (int i = 1; con.getHeaderFieldKey(i) != null; i++) {
				String name = canonicalHeader(con.getHeaderFieldKey(i));
				String value = con.getHeaderField(i);
				stream.writeHeader(name, value);
				header.append(name).append(": ").append(value).append("\r\n");
			}
			if (status / 100 == 2) {
				InputStream in = con.getInputStream();
				byte[] chunk = new byte[8192];
				int n;
				while ((n = in.read(chunk)) > 0)
					stream.write(chunk, 0, n);
				in.close();
				stream.flush();
			}
			else {
				InputStream err = con.getErrorStream();
				String text = (err != null) ? readText(err) : "";
				stream.propogateRuntimeError(header + "\r\n" + text);
			}
		}
		catch (Exception ex) {
			// I/O failures and malformed server addresses alike: the server cannot be reached.
			log.err("request " + url, ex);
			stream.propogateRuntimeError(CONNECTION_ERROR + "\r\n\r\n" + ex);
		}
		finally {
			if (con != null)
				con.disconnect();
		}
	}

	private static HttpURLConnection open(Association assoc, String url, String body) throws IOException {
		HttpLog.getInstance().info("POST " + url);
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(CONNECT_TIMEOUT);
		con.setReadTimeout(READ_TIMEOUT);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		con.setRequestProperty("Accept", "application/json");
		if (!assoc.getUserAgent().isEmpty())
			con.setRequestProperty("User-Agent", assoc.getUserAgent());
		String cookie = assoc.getCookieHeader();
		if (!cookie.isEmpty())
			con.setRequestProperty("Cookie", cookie);
		if (assoc.isConnectionClose())
			con.setRequestProperty("Connection", "close");
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		con.setFixedLengthStreamingMode(data.length);
		OutputStream out = con.getOutputStream();
		out.write(data);
		out.close();
		return con;
	}

	private static String canonicalHeader(String name) {
		for (String known : HEADER_NAMES) {
			if (known.equalsIgnoreCase(name))
				return known;
		}
		return name;
	}

	private static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) > 0)
			out.write(chunk, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	private static void logout(Association assoc) {
		HttpURLConnection con = null;
		try {
			con = open(assoc, assoc.getRestUrl() + "/logout", "{}");
			HttpLog.getInstance().info("logout " + assoc.getUserId() + ": " + con.getResponseCode());
		}
		catch (IOException ex) {
			HttpLog.getInstance().warn("logout " + assoc.getUserId() + ": " + ex);
		}
		finally {
			if (con != null)
				con.disconnect();
		}
	}

	// ------------------------------------------------------------------------------------------
	// Event channel

	/** Runs on the I/O pool: opens the event channel of a presence monitor. */
	private void monitor(Association assoc, Transaction trans, LuaXmlTable params) {
		String method = trans.getMethod();
		try {
			URL rest = new URL(assoc.getRestUrl());
			String scheme = "https".equalsIgnoreCase(rest.getProtocol()) ? "wss" : "ws";
			int port = (rest.getPort() >= 0) ? rest.getPort() : rest.getDefaultPort();
			String uri = scheme + "://" + rest.getAuthority() + rest.getPath() + "/events";
			String addr = assoc.getServerAddress().isEmpty() ? rest.getHost() : assoc.getServerAddress();

			LuaXmlTable first = new LuaXmlTable();
			first.appendChild(first.newElement("method", method));
			first.appendChild(first.newElement("session", assoc.getCookieHeader()));
			first.appendChild(first.newElement("transactionId", String.valueOf(trans.getTransId())));
			for (int i = 0; i < params.getChildCount(); i++)
				first.appendChild(params.getChild(i));
			String[] headers = { "Cookie: " + assoc.getCookieHeader(), "User-Agent: " + assoc.getUserAgent() };

			trans.setResponseTemplate(new RestResponseBuffer(trans, method));
			trans.setEventTemplate(new WebSocketEventBuffer(trans));
			PalWebSocketClient client = new PalWebSocketClient(trans, addr, port, uri, headers, first.toJson());
			trans.setEventChannel(client);
			assoc.addMonitor(trans);
			if (client.connectBlocking(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS))
				return;
			client.close("");
		}
		catch (Exception ex) {
			HttpLog.getInstance().err("monitor " + trans.getTransId(), ex);
		}
		assoc.removeMonitor(trans.getTransId());
		HttpErrorBuffer error = new HttpErrorBuffer(trans, method);
		error.setHeader(CONNECTION_ERROR);
		error.enqueue();
	}

	// ------------------------------------------------------------------------------------------
	// VoIP stack

	/** Runs on the worker: the VoIP-stack commands, answered from the association's state. */
	private void voip(Association assoc, Transaction trans, LuaXmlTable params) {
		String method = trans.getMethod();
		String callId = params.getChildValue("callID");
		if ("getDeviceAudio".equals(method)) {
			trans.answerSuccess(assoc.getDeviceAudio());
		}
		else if ("getDeviceVideo".equals(method)) {
			trans.answerSuccess(assoc.getDeviceVideo());
		}
		else if ("setDeviceAudio".equals(method)) {
			String mute = params.getChildValue("muteDisconnectTone").toUpperCase(Locale.US);
			if (!mute.equals("TRUE") && !mute.equals("FALSE")) {
				trans.answerError(INVALID_PARAMETER, null);
				return;
			}
			LuaXmlTable audio = assoc.getDeviceAudio();
			audio.replaceChild(audio.newElement("muteDisconnectTone", mute));
			trans.answerSuccess(null);
		}
		else if ("setDeviceVideo".equals(method)) {
			LuaXmlTable video = assoc.getDeviceVideo();
			List<String> enabled = Association.enabledCodecs(video);
			for (int i = 0; i < params.getChildCount(); i++) {
				LuaXmlTable child = params.getChild(i);
				if (!"codecs".equals(child.getName())) {
					video.replaceChild(child);
					continue;
				}
				for (int k = 0; k < child.getChildCount(); k++) {
					LuaXmlTable codec = child.getChild(k);
					String name = codec.getValue();
					if (name == null || name.isEmpty())
						continue;
					if ("enableCodec".equals(codec.getName()) && !enabled.contains(name))
						enabled.add(name);
					else if ("disableCodec".equals(codec.getName()))
						enabled.remove(name);
				}
			}
			LuaXmlTable codecs = video.newElement("codecs");
			for (String name : enabled)
				codecs.appendChild(codecs.newElement("enabledCodec", name));
			video.replaceChild(codecs);
			trans.answerSuccess(null);
		}
		else if ("transmitCallVideo".equals(method) || "pauseCallVideo".equals(method)
				|| "rotateCallVideoInput".equals(method)) {
			if (callId.isEmpty()) {
				trans.answerError(INVALID_PARAMETER, null);
				return;
			}
			LuaXmlTable call = assoc.getCallVideo(callId);
			if ("rotateCallVideoInput".equals(method)) {
				try {
					Integer.parseInt(params.getChildValue("inputOrientation").trim());
				}
				catch (NumberFormatException ex) {
					trans.answerError(INVALID_PARAMETER, null);
					return;
				}
			}
			else
				call.replaceChild(call.newElement("video", "transmitCallVideo".equals(method) ? "TRANSMITTING" : "PAUSED"));
			for (int i = 0; i < params.getChildCount(); i++) {
				if (!"callID".equals(params.getChild(i).getName()))
					call.replaceChild(params.getChild(i));
			}
			trans.answerSuccess(call);
		}
		else if (CALL_SIGNALLING.contains(method)) {
			// call set-up and its progress go through the PBX; the events come on the call monitor
			final String url = assoc.getRestUrl() + "/pal/" + method;
			final String body = params.toJson();
			assoc.signal(new Runnable() {
				@Override
				public void run() {
					request(assoc, trans, url, body, null);
				}
			});
		}
		else if ("muteCall".equals(method)) {
			LuaXmlTable call = assoc.getCall(callId);
			if (call == null) {
				trans.answerError(CALL_NOT_FOUND, null);
				return;
			}
			call.replaceChild(call.newElement("mute", String.valueOf("true".equalsIgnoreCase(params.getChildValue("mute")))));
			trans.answerSuccess(call);
		}
		else if (LOCAL_COMMANDS.contains(method)) {
			// the media engine's radio and handover settings: nothing to signal
			trans.answerSuccess(null);
		}
		else if ("stopPresenceMonitor".equals(method) || "stopMonitorCalls".equals(method)) {
			long id;
			try {
				id = Long.parseLong(params.getChildValue("transactionID").trim());
			}
			catch (NumberFormatException ex) {
				trans.answerError(INVALID_PARAMETER, null);
				return;
			}
			Transaction monitor = assoc.removeMonitor(id);
			if (monitor != null)
				monitor.close();
			// The caller compares the whole answer with "success".
			trans.answerText("success");
		}
		else {
			trans.answerError(UNKNOWN_COMMAND, null);
		}
	}
}
