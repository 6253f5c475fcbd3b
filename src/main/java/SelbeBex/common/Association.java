package SelbeBex.common;

import SelbeBex.logging.HttpLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

import org.luaj.vm2.LuaTable;

/**
 * The session of one attached user: server addresses and session cookies (from the attach
 * parameters and the server's answers), the running event channels, the state of the local VoIP
 * engine, and two threads: the worker, which processes every queued buffer and delivers every
 * answer in order, and the I/O pool, which does the network calls.
 */
public class Association extends LuaTable {
	private final int userId;
	private final ExecutorService worker;
	private final ExecutorService io;
	private final ExecutorService signalling;
	private volatile boolean closed = false;

	private volatile String restUrl;
	private volatile String soapUrl;
	/** Address the event channel's socket goes to (the resolved server address). */
	private volatile String serverAddress;
	private final String userAgent;
	private final boolean connectionClose;
	/** name → name=value, in the order the server set them. */
	private final Map<String, String> cookies = new LinkedHashMap<String, String>();
	/** Event channels (presence monitors) by transaction id. */
	private final Map<Long, Transaction> monitors = new ConcurrentHashMap<Long, Transaction>();

	// VoIP engine state, touched only on the worker. Kept in the shape of the answers.
	private final LuaXmlTable deviceAudio = new LuaXmlTable();
	private final LuaXmlTable deviceVideo = new LuaXmlTable();
	private final Map<String, LuaXmlTable> callVideo = new LinkedHashMap<String, LuaXmlTable>();
	/** The calls the call monitor told of, by call id: callID, state and the local mute. */
	private final Map<String, LuaXmlTable> calls = new LinkedHashMap<String, LuaXmlTable>();

	/**
	 * parameters is the &lt;parameters&gt; element of attachUser.
	 */
	public Association(int userId, LuaXmlTable parameters) {
		this.userId = userId;
		LuaXmlTable server = child(parameters, "server");
		LuaXmlTable identification = child(parameters, "identification");
		restUrl = trimSlash(server.getChildValue("restServerUrl"));
		soapUrl = trimSlash(server.getChildValue("soapServerUrl"));
		serverAddress = server.getChildValue("restServer");
		connectionClose = "close".equalsIgnoreCase(server.getChildValue("httpConnectionHeader"));
		userAgent = identification.getChildValue("useragent");
		worker = Executors.newSingleThreadExecutor(threads("PalUser-" + userId));
		io = Executors.newCachedThreadPool(threads("PalIo-" + userId));
		signalling = Executors.newSingleThreadExecutor(threads("PalCall-" + userId));

		deviceAudio.appendChild(deviceAudio.newElement("codecs"));
		deviceAudio.appendChild(deviceAudio.newElement("muteDisconnectTone", "FALSE"));
		deviceVideo.appendChild(deviceVideo.newElement("codecs"));
	}

	private static LuaXmlTable child(LuaXmlTable parent, String name) {
		LuaXmlTable child = (parent != null) ? parent.getChild(name) : null;
		return (child != null) ? child : new LuaXmlTable();
	}

	private static String trimSlash(String url) {
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	private static ThreadFactory threads(final String name) {
		return new ThreadFactory() {
			private int count = 0;

			@Override
			public synchronized Thread newThread(Runnable r) {
				Thread t = new Thread(r, name + "-" + (++count));
				t.setDaemon(true);
				return t;
			}
		};
	}

	public int getUserId() {
		return userId;
	}

	public boolean isClosed() {
		return closed;
	}

	/** Queues the buffer for processing on the worker; dropped once the session is closed. */
	public void post(final TransportBuffer buffer) {
		execute(new Runnable() {
			@Override
			public void run() {
				buffer.processBuffer(Association.this, buffer.getTransaction());
			}
		});
	}

	/** Runs the task on the worker, after everything queued before it. */
	public void execute(final Runnable task) {
		try {
			worker.execute(new Runnable() {
				@Override
				public void run() {
					try {
						task.run();
					}
					catch (Throwable ex) {
						HttpLog.getInstance().err("Association " + userId + ": task failed", ex);
					}
				}
			});
		}
		catch (RejectedExecutionException ex) {
			HttpLog.getInstance().deb("Association " + userId + ": closed, task dropped");
		}
	}

	/** Runs the network task on the I/O pool. */
	public void io(Runnable task) {
		try {
			io.execute(task);
		}
		catch (RejectedExecutionException ex) {
			HttpLog.getInstance().deb("Association " + userId + ": closed, request dropped");
		}
	}

	/** Runs a call-signalling request after the ones queued before it, in order (DTMF digits). */
	public void signal(Runnable task) {
		try {
			signalling.execute(task);
		}
		catch (RejectedExecutionException ex) {
			HttpLog.getInstance().deb("Association " + userId + ": closed, request dropped");
		}
	}

	/**
	 * Ends the session: closes the event channels and lets both threads stop once their queued
	 * tasks are done; nothing can be queued afterwards.
	 */
	public void close() {
		closed = true;
		for (Transaction monitor : monitors.values())
			monitor.close();
		monitors.clear();
		worker.shutdown();
		io.shutdown();
		signalling.shutdown();
	}

	// ------------------------------------------------------------------------------------------
	// Server session

	public String getRestUrl() {
		return restUrl;
	}

	/** The SOAP service URL, or the REST URL when no SOAP URL was given. */
	public String getSoapUrl() {
		return soapUrl.isEmpty() ? restUrl : soapUrl;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public boolean isConnectionClose() {
		return connectionClose;
	}

	/**
	 * Keeps the cookies of a Set-Cookie list (each "name=value; attributes"); a later cookie of
	 * the same name replaces the earlier one.
	 */
	public void storeCookies(LuaXmlTable list) {
		synchronized (cookies) {
			for (LuaXmlTable cookie : list.getChildren("cookie")) {
				String value = cookie.getValue();
				if (value == null)
					continue;
				int semi = value.indexOf(';');
				String pair = ((semi < 0) ? value : value.substring(0, semi)).trim();
				int eq = pair.indexOf('=');
				if (eq > 0)
					cookies.put(pair.substring(0, eq).trim(), pair);
			}
		}
	}

	/** The Cookie header value for the next request; "" before the server set any. */
	public String getCookieHeader() {
		synchronized (cookies) {
			StringBuilder sb = new StringBuilder();
			for (String pair : cookies.values()) {
				if (sb.length() > 0)
					sb.append("; ");
				sb.append(pair);
			}
			return sb.toString();
		}
	}

	/**
	 * The server named another host ("host" or "host:port"): later requests and event channels
	 * go there, with the scheme and paths kept.
	 */
	public void switchServer(String hostPort) {
		if (hostPort == null || hostPort.isEmpty())
			return;
		String host = hostPort;
		int port = -1;
		int colon = hostPort.lastIndexOf(':');
		if (colon > 0 && hostPort.indexOf(']') < colon) {
			try {
				port = Integer.parseInt(hostPort.substring(colon + 1));
				host = hostPort.substring(0, colon);
			}
			catch (NumberFormatException ex) {
				port = -1;
			}
		}
		restUrl = withHost(restUrl, host, port);
		soapUrl = withHost(soapUrl, host, port);
		serverAddress = host;
		HttpLog.getInstance().info("Association " + userId + ": server switched to " + hostPort);
	}

	private static String withHost(String url, String host, int port) {
		if (url.isEmpty())
			return url;
		try {
			URL u = new URL(url);
			return new URL(u.getProtocol(), host, (port >= 0) ? port : u.getPort(), u.getFile()).toString();
		}
		catch (MalformedURLException ex) {
			HttpLog.getInstance().err("switchServer: " + url, ex);
			return url;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Event channels

	public void addMonitor(Transaction trans) {
		monitors.put(trans.getTransId(), trans);
	}

	public Transaction removeMonitor(long transId) {
		return monitors.remove(transId);
	}

	// ------------------------------------------------------------------------------------------
	// VoIP engine state

	/**
	 * Takes the codec lists of the provisioning in the attach answer (comma separated names,
	 * CODEC_PRIORITY_WIFI for audio, VIDEO_CODEC_PRIORITY for video) as the enabled codecs.
	 */
	public void provision(LuaXmlTable information) {
		LuaXmlTable provisioning = information.getChild("provisioning");
		if (provisioning == null)
			return;
		setCodecs(deviceAudio, provisioning.getChildValue("CODEC_PRIORITY_WIFI"));
		setCodecs(deviceVideo, provisioning.getChildValue("VIDEO_CODEC_PRIORITY"));
	}

	private static void setCodecs(LuaXmlTable device, String list) {
		LuaXmlTable codecs = device.newElement("codecs");
		for (String codec : list.split(",")) {
			if (!codec.trim().isEmpty())
				codecs.appendChild(codecs.newElement("enabledCodec", codec.trim()));
		}
		device.replaceChild(codecs);
	}

	/** codecs/enabledCodec and muteDisconnectTone. */
	public LuaXmlTable getDeviceAudio() {
		return deviceAudio;
	}

	/** codecs/enabledCodec and the last video device settings. */
	public LuaXmlTable getDeviceVideo() {
		return deviceVideo;
	}

	/** Video state of a call; created on first use. */
	public LuaXmlTable getCallVideo(String callId) {
		LuaXmlTable call = callVideo.get(callId);
		if (call == null) {
			call = new LuaXmlTable();
			call.appendChild(call.newElement("callID", callId));
			callVideo.put(callId, call);
		}
		return call;
	}

	/** A call the call monitor told of and that has not ended, or null. */
	public LuaXmlTable getCall(String callId) {
		return calls.get(callId);
	}

	/** Keeps the state of a CallState event of the call monitor; a disconnected call is dropped. */
	public void callEvent(LuaXmlTable event) {
		String callId = event.getChildValue("callID");
		if (!"CallState".equals(event.getChildValue("event")) || callId.isEmpty())
			return;
		String state = event.getChildValue("state");
		if ("disconnected".equals(state)) {
			calls.remove(callId);
			callVideo.remove(callId);
			return;
		}
		LuaXmlTable call = calls.get(callId);
		if (call == null) {
			call = new LuaXmlTable();
			call.appendChild(call.newElement("callID", callId));
			call.appendChild(call.newElement("mute", "false"));
			calls.put(callId, call);
		}
		call.replaceChild(call.newElement("state", state));
	}

	/** Names of the enabled codecs of a device table. */
	public static List<String> enabledCodecs(LuaXmlTable device) {
		List<String> names = new ArrayList<String>();
		LuaXmlTable codecs = device.getChild("codecs");
		if (codecs != null) {
			for (LuaXmlTable codec : codecs.getChildren("enabledCodec"))
				names.add(codec.getValue());
		}
		return names;
	}
}
