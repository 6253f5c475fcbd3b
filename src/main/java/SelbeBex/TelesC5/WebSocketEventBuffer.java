package SelbeBex.TelesC5;

import SelbeBex.common.Association;
import SelbeBex.common.LuaJsonTable;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import SelbeBex.common.TransportBuffer;
import SelbeBex.logging.HttpLog;

/**
 * A frame received on an event channel. A text frame is an event: its JSON (or, if it is no
 * JSON, its text as plainTextResult) goes to the script's on_event. A pong only proves that the
 * link is alive and is not passed on.
 */
public class WebSocketEventBuffer extends TransportBuffer {
	private final static String LUALIB = "teles_c5";

	private PalWebSocketClient client = null;
	private PalWebSocketClient.OPCODE opcode = null;

	/** The event template of an event channel transaction. */
	public WebSocketEventBuffer(Transaction trans) {
		super(trans.getAssociation(), trans, null, null);
	}
	public WebSocketEventBuffer(TransportBuffer template, PalWebSocketClient ws, PalWebSocketClient.OPCODE op, String message) {
		super(template, null, message);
		client = ws;
		opcode = op;
	}
	public void processBuffer(Association assoc, Transaction trans) {
		HttpLog log = HttpLog.getInstance();
		String message = getContent();
		setContent(null);
		if(opcode != PalWebSocketClient.OPCODE.TEXT) {
			log.deb("WebSocketEventBuffer::process: " + opcode + " \"" + message + "\" from " + ((client != null)? client.getURI(): null));
			return;
		}
		LuaXmlTable event = new LuaXmlTable();
		event.replaceChild(event.newElement("method", trans.getMethod() + "Event"));
		event.replaceChild(event.newElement("resultCode", "EVENT"));
		if(message != null && LuaJsonTable.decodeJson(event, "result", message) < 0)
			event.appendChild(event.newElement("plainTextResult", message));
		trans.script(LUALIB, "on_event", event, true);
	}
}
