/*
 * Runs a WebSocket client for a transaction over a socket opened here to the given address and
 * port, with TLS when the URI scheme is wss. When the handshake completes, it reports the
 * handshake as an HTTP-style response through the transaction's response template. It then sends
 * an optional first message and starts a keep-alive timer that pings every 30 seconds. Incoming
 * text messages and pongs become events on the transaction's event template and reset the ping
 * countdown. A remote close, or an error after a successful open, enqueues an error buffer. The
 * timer and its task are shared between the library's callbacks and the timer thread.
 */
package SelbeBex.TelesC5;

import SelbeBex.common.Transaction;
import SelbeBex.common.TransportBuffer;
import SelbeBex.logging.HttpLog;

import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.FramedataImpl1;
import org.java_websocket.handshake.ServerHandshake;

public class PalWebSocketClient extends WebSocketClient {
	private Transaction transaction = null;
	private String firstmsg = null;
	/**
	 * Each constant's ordinal equals its WebSocket opcode value, so the RSVD entries are needed to
	 * keep CLOSE at 8, PING at 9 and PONG at 10.
	 */
	public enum    OPCODE {
		CONT,   // 0x0 denotes a continuation frame
		TEXT,   // 0x1 denotes a text frame
		BINARY, // 0x2 denotes a binary frame
		RSVD3,
		RSVD4,
		RSVD5,
		RSVD6,
		RSVD7,
		CLOSE,  // 0x8 denotes a connection close
		PING,   // 0x9 denotes a ping
		PONG };	
	private Timer	    			katimer        = null;
	private TimerTask   		    katimertask    = null;
	private int         			pingcnt        = 0;
	/**
	 * Milliseconds used both as the first delay and as the period of the ping task; zero or less
	 * turns keep-alive off in startKeepAlive and restartKeepAlive.
	 */
	private static int  			keepalive      = 30000;
	/**
	 * Set only in onOpen, so onClose and onError raise no error event for a connection whose
	 * handshake never completed.
	 */
	private boolean					wasConnected   = false;
	private HttpLog log;
	
	
	public PalWebSocketClient(Transaction trans, String addr, int port, String uri, String[]headers, String msg) throws URISyntaxException {
		super (new URI(uri));
		log = HttpLog.getInstance();
		transaction = trans;
		firstmsg = msg;
		Socket socket;
		// A failure here is only logged and no socket is set.
		try {
			if("wss".equals(this.getURI().getScheme()))
				socket = HttpsURLConnection.getDefaultSSLSocketFactory().createSocket( addr, port );
			else
				socket = SocketFactory.getDefault().createSocket( addr, port );
			this.setSocket( socket );
			log.info("PalWebSocketClient" + "(" + this.getURI().toString() + "): " + socket.toString());
		}
		catch(Exception ex) {
			log.err("PalWebSocketClient", ex);
		}
	}
	public PalWebSocketClient( URI serverUri ) {
		super(serverUri);
	}
	/**
	 * Runs on the timer thread. Once the connection is no longer open, it cancels itself and
	 * discards the timer, so restartKeepAlive does nothing until startKeepAlive creates a new one.
	 * The counter makes each payload distinct, e.g. "PING1!", then "PING2!".
	 */
	private class KeepAliveTimerTask extends TimerTask {
		@Override
		public void run() {
			if(isConnected()) {
				pingcnt++;
				ping("PING" + pingcnt + "!");
			}
			else {
				this.cancel();
				cancelTimers();
			}
		}
	}
	public void startKeepAlive() {
		if(keepalive > 0) {
			if(katimer == null)
				katimer = new Timer("PalWebSocketTimer");
			restartKeepAlive();
		}
	}
	/**
	 * Called after each received message or pong. It replaces the pending task, so the next ping
	 * comes a full interval after the latest traffic rather than on a fixed schedule. The lock on
	 * the timer keeps two callers from both scheduling a task.
	 */
	public void restartKeepAlive() {
		KeepAliveTimerTask task = new KeepAliveTimerTask();
		if(katimer != null && keepalive > 0) {
			synchronized(katimer) {
				if(katimertask != null) {
					TimerTask tt = katimertask;
					katimertask = null;
					tt.cancel();
				}
				katimertask = task;
				katimer.schedule(task, keepalive, keepalive);
			}
		}
	}
	/**
	 * Nulling the field before Timer.cancel drops every scheduled task and makes later
	 * restartKeepAlive calls skip scheduling.
	 */
	public void cancelTimers() {
		Timer ka      = katimer;
		if(ka != null) {
			katimer = null;
			ka.cancel();
		}
	}
	public boolean isConnected() {
		return (getReadyState() == READYSTATE.OPEN);
	}
	public void ping(String txt) {
		try {
			ByteBuffer bb = ByteBuffer.wrap(txt.getBytes("UTF-8"));
			FramedataImpl1 pd = FramedataImpl1.get(Framedata.Opcode.PING);
			pd.setPayload(bb);
			pd.setFin(true);
			// Client-to-server frames must be masked under the WebSocket protocol; the single
			// frame is marked final.
			pd.setTransferemasked(true);
			sendFrame(pd);
		}
		catch(Exception ex) {
			log.err("ping", ex);
		}
	}
	/**
	 * Closes with the normal-closure code; an empty reason is not sent.
	 */
	public void close(String msg) {
		try {
			if(msg != null && msg.length() > 0)
				close(CloseFrame.NORMAL, msg);
			else
				close(CloseFrame.NORMAL);
		}
		catch(Exception ex) {
			log.err("close", ex);			
		}
	}
	@Override
	public void onOpen(ServerHandshake hanshakedata) {
		// Rebuilds the handshake as response text, e.g. "HTTP/1.1 101 Switching
		// Protocols\r\nUpgrade: websocket\r\n". The response is enqueued before the first message
		// is sent and before the keep-alive starts.
		String separator = "\r\n";
		Iterator<String> it;
		StringBuffer sb = new StringBuffer();
		String header;
		sb.append("HTTP/1.1 " + hanshakedata.getHttpStatus() + " " + hanshakedata.getHttpStatusMessage() + separator);
		for(it = hanshakedata.iterateHttpFields(); it.hasNext(); ) {
			header = it.next();
			sb.append(header + ": " + (hanshakedata.hasFieldValue(header)? hanshakedata.getFieldValue(header): "") + separator);			
		}
    	header = sb.toString();
		log.info("PalWebSocketClient: Connected", header);
		wasConnected = true;
		if(transaction != null) {
			TransportBuffer trembuf = transaction.getResponseTemplate();
			if(trembuf != null) {
				(new RestResponseBuffer(trembuf, header, null)).enqueue();
			}
		}
		if(firstmsg != null)
			send(firstmsg);
		startKeepAlive();
	}
	@Override
	public void onFragment(Framedata frame) {
		log.info("PalWebSocketClient: received fragement: opcode " + frame.getOpcode());		
	}
	@Override
	public void onMessage(String message) {
		log.info("PalWebSocketClient: received text message", message);
		if(transaction != null) {
			TransportBuffer evtbuf = transaction.getEventTemplate();
			if(evtbuf != null) {
				(new WebSocketEventBuffer( evtbuf, this, OPCODE.TEXT, message)).enqueue();
			}
		}
		restartKeepAlive();
	}
	@Override
	public void onWebsocketPong(WebSocket conn, Framedata frame) {
		try {
			String payload;
			// A pong with no payload is reported as an empty string.
			ByteBuffer pb = frame.getPayloadData();
			if(pb.remaining() > 0) {
				byte[] bytes = new byte[pb.remaining()];
				pb.get(bytes);
				payload = new String(bytes, "UTF-8");
			}
			else
				payload = "";
			log.info("PalWebSocketClient: received " + frame.getOpcode(), payload);
			if(transaction != null) {
				TransportBuffer evtbuf = transaction.getEventTemplate();
				if(evtbuf != null) {
					(new WebSocketEventBuffer( evtbuf, this, OPCODE.PONG, payload)).enqueue();
				}
			}
		}
		catch(Exception ex) {
			log.err("onWebsocketPong", ex);
		}
		// This sits outside the try, so the countdown is reset even when reporting the pong
		// failed.
		restartKeepAlive();
	}
	@Override
	public void onClose(int code, String reason, boolean remote) {
		this.cancelTimers();
		log.info("PalWebSocketClient: Disconnected, code " + code + ", reason " + ((reason == null)? "null": reason));
		// Only closes initiated by the peer after a completed open are reported; closes started
		// locally, such as through close(String), are not.
		if(wasConnected && remote) {
			if(transaction != null) {
				TransportBuffer evtbuf = transaction.getEventTemplate();
				if(evtbuf != null) {
					(new HttpErrorBuffer( evtbuf )).enqueue();
				}
			}
		}
	}
	@Override
	public void onError(Exception ex) {
		this.cancelTimers();
		log.err("PalWebSocketClient", ex);
		if(wasConnected && transaction != null) {
			TransportBuffer errbuf = transaction.getEventTemplate();
			if(errbuf != null) {
				(new HttpErrorBuffer( errbuf )).enqueue();
			}
		}
	}
}
