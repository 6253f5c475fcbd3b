package SelbeBex.common;

import SelbeBex.TelesC5.PalWebSocketClient;
import SelbeBex.api.PalResult;
import SelbeBex.logging.HttpLog;

import org.luaj.vm2.LuaTable;

/**
 * One command of the app (or the attach) in flight: its id, name and PalResult, the buffer
 * templates its transport copies, and the hooks (script) that turn the processed buffers into
 * XML answers for the app.
 *
 * An answer is one XML document, envelope first:
 * &lt;palAnswer&gt;&lt;method&gt;getFeatureCodes&lt;/method&gt;&lt;result&gt;SUCCESS&lt;/result&gt;
 * &lt;progress&gt;&lt;/progress&gt;&lt;event&gt;&lt;/event&gt;&lt;answer&gt;...&lt;/answer&gt;&lt;/palAnswer&gt;
 * method is the command name as sent; result is SUCCESS, an error word of the server
 * (e.g. USER_AUTHENTICATION_ERROR), "code reason" of an HTTP error (e.g. 401 Unauthorized) or
 * ConnectionError, and is empty in progress answers; progress is empty in the final answer and
 * names the kind of a progress answer otherwise (ReadyForEarlyUse, PARTIAL, EVENT); event names
 * an event (ReadyForEarlyUse, or the "event" member of a server event, e.g. Presence); answer
 * holds the data (the server's JSON as elements; a JSON array as &lt;item&gt; elements).
 * Attach answers carry &lt;information&gt; instead of &lt;answer&gt;.
 */
public class Transaction extends LuaTable {
	public static final String ATTACH = "attachUser";
	private static final String LUALIB = "teles_c5";

	private static final int ATTACH_SUCCESS = 0;
	private static final int ATTACH_PROGRESS = 1;
	private static final int ATTACH_FAILED = -1;

	private final Association association;
	private final long transId;
	private final String method;
	private final PalResult result;
	private volatile TransportBuffer responseTemplate = null;
	private volatile TransportBuffer eventTemplate = null;
	private volatile PalWebSocketClient eventChannel = null;
	private volatile boolean closed = false;

	public Transaction(Association assoc, long transId, String method, PalResult result) {
		this.association = assoc;
		this.transId = transId;
		this.method = method;
		this.result = result;
	}

	public Association getAssociation() {
		return association;
	}

	public long getTransId() {
		return transId;
	}

	/** The command name as the app sent it. */
	public String getMethod() {
		return method;
	}

	/** Prototype of the response buffers; null once the final response was processed. */
	public TransportBuffer getResponseTemplate() {
		return responseTemplate;
	}

	public void setResponseTemplate(TransportBuffer template) {
		responseTemplate = template;
	}

	/** Prototype of the event and error buffers of an event channel; null for plain requests. */
	public TransportBuffer getEventTemplate() {
		return eventTemplate;
	}

	public void setEventTemplate(TransportBuffer template) {
		eventTemplate = template;
	}

	public void setEventChannel(PalWebSocketClient client) {
		eventChannel = client;
	}

	/**
	 * Ends the transaction: later buffers are not queued, later answers not delivered, and an event
	 * channel is closed (from this side, so it reports nothing).
	 */
	public void close() {
		closed = true;
		responseTemplate = null;
		eventTemplate = null;
		PalWebSocketClient client = eventChannel;
		eventChannel = null;
		if (client != null)
			client.close("");
	}

	// ------------------------------------------------------------------------------------------
	// Hooks

	/**
	 * Runs a hook of the script library lib with the table built by a buffer:
	 * on_set_cookie (cookies/cookie) and on_alt_server (serverHost) update the session;
	 * on_response (method, resultCode SUCCESS|PARTIAL, result or plainTextResult),
	 * on_error (error, result or plainTextResult) and on_event (result, the decoded event) answer
	 * the app when answer is set. Returns false for an unknown hook.
	 */
	public boolean script(String lib, String func, LuaXmlTable arg, boolean answer) {
		HttpLog log = HttpLog.getInstance();
		if (!LUALIB.equals(lib)) {
			log.warn("Transaction " + transId + ": unknown script library " + lib);
			return false;
		}
		if ("on_set_cookie".equals(func)) {
			association.storeCookies(arg);
		}
		else if ("on_alt_server".equals(func)) {
			association.switchServer(arg.getValue());
		}
		else if ("on_response".equals(func)) {
			if (!answer)
				return true;
			if (eventChannel != null) {
				// the handshake of an event channel: the events are the answers
				log.info("Transaction " + transId + ": event channel open");
			}
			else if ("PARTIAL".equals(arg.getChildValue("resultCode"))) {
				answerProgress("PARTIAL", "", bodyOf(arg));
			}
			else {
				LuaXmlTable body = bodyOf(arg);
				if (ATTACH.equals(method))
					association.provision(body);
				answerSuccess(body);
			}
		}
		else if ("on_error".equals(func)) {
			if (eventChannel != null)
				association.removeMonitor(transId);
			if (answer)
				answerError(arg.getChildValue("error"), bodyOf(arg));
			close();
		}
		else if ("on_event".equals(func)) {
			LuaXmlTable body = bodyOf(arg);
			if ("monitorCalls".equals(method))
				association.callEvent(body);
			if (answer)
				answerProgress("EVENT", body.getChildValue("event"), body);
		}
		else {
			log.warn("Transaction " + transId + ": no hook " + func);
			return false;
		}
		return true;
	}

	/**
	 * The data of a processed table: the children of the decoded body (result), each item of a
	 * body that was a JSON array as an &lt;item&gt;, or the plainTextResult.
	 */
	private static LuaXmlTable bodyOf(LuaXmlTable table) {
		LuaXmlTable body = new LuaXmlTable();
		for (int i = 0; i < table.getChildCount(); i++) {
			LuaXmlTable child = table.getChild(i);
			if ("result".equals(child.getName())) {
				LuaXmlTable target = body;
				if (child.isArrayItem()) {
					target = body.newElement("item");
					body.appendChild(target);
				}
				if (child.getValue() != null)
					target.setValue(child.getValue());
				for (int k = 0; k < child.getChildCount(); k++)
					target.appendChild(child.getChild(k));
			}
			else if ("plainTextResult".equals(child.getName())) {
				body.appendChild(child);
			}
		}
		return body;
	}

	// ------------------------------------------------------------------------------------------
	// Answers

	public void answerSuccess(LuaXmlTable body) {
		deliver("SUCCESS", "", "", body, ATTACH_SUCCESS);
	}

	public void answerError(String error, LuaXmlTable body) {
		deliver(error, "", "", body, ATTACH_FAILED);
	}

	public void answerProgress(String progress, String event, LuaXmlTable body) {
		deliver("", progress, event, body, ATTACH_PROGRESS);
	}

	/** An answer that is a bare word instead of an XML document. */
	public void answerText(String text) {
		if (closed || association.isClosed())
			return;
		result.palResultCallback(association.getUserId(), transId, text);
	}

	private void deliver(String resultCode, String progress, String event, LuaXmlTable body, int attachCode) {
		if (closed || association.isClosed()) {
			HttpLog.getInstance().deb("Transaction " + transId + ": closed, answer dropped");
			return;
		}
		if (ATTACH.equals(method)) {
			String xml = answerXml(method, resultCode, progress, event, "information", body);
			result.palAttachCallback(association.getUserId(), attachCode, xml);
		}
		else {
			String xml = answerXml(method, resultCode, progress, event, "answer", body);
			result.palResultCallback(association.getUserId(), transId, xml);
		}
	}

	/** The XML answer document (see the class comment). */
	public static String answerXml(String method, String result, String progress, String event, String bodyTag,
			LuaXmlTable body) {
		LuaXmlTable answer = new LuaXmlTable();
		answer.appendChild(answer.newElement("method", method));
		answer.appendChild(answer.newElement("result", result));
		answer.appendChild(answer.newElement("progress", progress));
		answer.appendChild(answer.newElement("event", event));
		StringBuilder sb = new StringBuilder("<palAnswer>");
		answer.appendXml(sb, null);
		(body != null ? body : new LuaXmlTable()).appendXml(sb, bodyTag);
		sb.append("</palAnswer>");
		return sb.toString();
	}
}
