// Stand-in for the PBX server that the app logs in to: its HTTP and event front (see the class comment).
package pbx;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stands in for the PBX server the app logs in to (its REST/SOAP provisioning service and its
 * event WebSocket), speaking the SDK's wire protocol as written at the top of PalApiJava. It
 * listens on loopback only; its state (PbxState) lives in memory, seeded from pbx-data.json beside
 * this file. Its licence server always refuses. One port serves both: HTTP requests go to the JDK
 * HTTP server, WebSocket upgrades (R/events) to the event server, both behind that port.
 *
 * Run: java pbx.PbxServer [port [data file]] (port also from -Dpbx.port, default 8080; data file
 * from -Dpbx.data, default stubs/pbx/pbx-data.json).
 */
public class PbxServer {
	public static final String DEFAULT_DATA = "stubs/pbx/pbx-data.json";
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final PbxState state;
	private final ServerSocket front;
	private final HttpServer http;
	private final EventServer events;
	private final Thread acceptor;
	private volatile boolean running = true;

	private PbxServer(PbxState state, int port) throws IOException, InterruptedException {
		this.state = state;
		http = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
		http.createContext("/", this::handle);
		http.start();
		events = new EventServer();
		events.start();
		if (!events.started.await(10, TimeUnit.SECONDS))
			throw new IOException("event server did not start");
		state.setPresenceSink(events::broadcast);
		front = new ServerSocket(port, 50, LOOPBACK);
		acceptor = new Thread(this::accept, "pbx-front");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Starts a server on 127.0.0.1:port (0: a free port) with the state of the data file. */
	public static PbxServer start(int port, String dataFile) throws IOException, InterruptedException {
		return new PbxServer(PbxState.load(Paths.get(dataFile)), port);
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt((args.length > 0) ? args[0] : System.getProperty("pbx.port", "8080"));
		String data = (args.length > 1) ? args[1] : System.getProperty("pbx.data", DEFAULT_DATA);
		PbxServer server = start(port, data);
		System.out.println("PBX stand-in on http://127.0.0.1:" + server.getPort() + " (data " + data + ")");
		server.getState().calls().console(new java.io.BufferedReader(new java.io.InputStreamReader(System.in)), System.out);
		Thread.currentThread().join();
	}

	public int getPort() {
		return front.getLocalPort();
	}

	public PbxState getState() {
		return state;
	}

	public void stop() {
		running = false;
		try {
			front.close();
		}
		catch (IOException ex) {
			// closing anyway
		}
		http.stop(0);
		try {
			events.stop(1000);
		}
		catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	// ------------------------------------------------------------------------------------------
	// Front: one port for HTTP and WebSocket

	private void accept() {
		while (running) {
			try {
				Socket client = front.accept();
				Thread t = new Thread(() -> route(client), "pbx-conn");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException ex) {
				if (running)
					System.err.println("pbx: accept failed: " + ex);
			}
		}
	}

	/** Reads the request head, then joins the client to the HTTP or the event server. */
	private void route(Socket client) {
		try {
			InputStream in = client.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) >= 0) {
				head.write(b);
				byte[] h = head.toByteArray();
				int n = h.length;
				if ((n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') || n > 65536)
					break;
			}
			String text = head.toString("ISO-8859-1").toLowerCase(Locale.ROOT);
			int port = text.contains("upgrade: websocket") ? events.getPort() : http.getAddress().getPort();
			Socket target = new Socket(LOOPBACK, port);
			target.getOutputStream().write(head.toByteArray());
			Thread back = new Thread(() -> pump(target, client), "pbx-pump");
			back.setDaemon(true);
			back.start();
			pump(client, target);
		}
		catch (IOException ex) {
			close(client);
		}
	}

	/** Copies from one socket to the other until either ends, then closes both. */
	private static void pump(Socket from, Socket to) {
		byte[] buf = new byte[8192];
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				out.flush();
			}
		}
		catch (IOException ex) {
			// the connection ended
		}
		close(from);
		close(to);
	}

	private static void close(Socket s) {
		try {
			s.close();
		}
		catch (IOException ex) {
			// already closed
		}
	}

	// ------------------------------------------------------------------------------------------
	// HTTP: R/login, R/logout, R/pal/<command>, S/pal/<command>

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String session = sessionOf(ex.getRequestHeaders().getFirst("Cookie"));
		int status = 200;
		JsonObject body;
		try {
			if (!"POST".equals(ex.getRequestMethod()))
				throw new PbxState.Refused(405, null);
			JsonObject request = readJson(ex.getRequestBody());
			if (path.endsWith("/login")) {
				String[] cookie = new String[1];
				body = state.login(request, cookie);
				ex.getResponseHeaders().add("Set-Cookie", cookie[0] + "; Path=/; HttpOnly");
			}
			else if (path.endsWith("/logout")) {
				state.logout(session);
				body = new JsonObject();
			}
			else if (path.contains("/pal/")) {
				body = state.command(session, path.substring(path.lastIndexOf("/pal/") + 5), request);
			}
			else
				throw new PbxState.Refused(404, null);
		}
		catch (PbxState.Refused refused) {
			status = refused.status;
			body = new JsonObject();
			if (refused.error != null)
				body.addProperty("error", refused.error);
		}
		catch (RuntimeException bad) {
			status = 400;
			body = new JsonObject();
			body.addProperty("error", "INVALID_PARAMETER");
		}
		byte[] bytes = (body.size() == 0 && status != 200) ? new byte[0] : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, (bytes.length == 0) ? -1 : bytes.length);
		if (bytes.length > 0)
			ex.getResponseBody().write(bytes);
		ex.close();
	}

	private static JsonObject readJson(InputStream in) throws IOException {
		String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
	}

	/** The session token of a Cookie header, or null. */
	static String sessionOf(String cookies) {
		if (cookies == null)
			return null;
		for (String pair : cookies.split(";")) {
			String p = pair.trim();
			if (p.startsWith(PbxState.SESSION_COOKIE + "="))
				return p.substring(PbxState.SESSION_COOKIE.length() + 1);
		}
		return null;
	}

	// ------------------------------------------------------------------------------------------
	// Events: R/events. The first message names the session; presence changes are sent to every
	// monitor of the domain.

	private class EventServer extends WebSocketServer {
		final CountDownLatch started = new CountDownLatch(1);
		private final Map<WebSocket, String> monitors = new ConcurrentHashMap<WebSocket, String>();

		EventServer() {
			super(new InetSocketAddress(LOOPBACK, 0));
			setReuseAddr(true);
		}

		@Override
		public void onStart() {
			started.countDown();
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			if (!handshake.getResourceDescriptor().endsWith("/events"))
				conn.close(CloseFrame.POLICY_VALIDATION, "no such channel");
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
			if (monitors.containsKey(conn))
				return;
			JsonObject first;
			try {
				first = JsonParser.parseString(message).getAsJsonObject();
			}
			catch (RuntimeException ex) {
				conn.close(CloseFrame.REFUSE, "not JSON");
				return;
			}
			String session = sessionOf(PbxState.str(first, "session"));
			String method = PbxState.str(first, "method");
			if (!(method.equals("monitorPresence") || method.equals("monitorCalls")) || state.sessionUser(session) == null) {
				conn.close(CloseFrame.POLICY_VALIDATION, "not logged in");
				return;
			}
			if (method.equals("monitorCalls")) {
				state.calls().monitor(conn, state.sessionUser(session), conn::send);
				return;
			}
			monitors.put(conn, session);
		}

		/** Sends the event to every monitor whose session is still valid. */
		void broadcast(JsonObject event) {
			String text = GSON.toJson(event);
			for (Map.Entry<WebSocket, String> m : monitors.entrySet()) {
				if (state.sessionUser(m.getValue()) == null)
					m.getKey().close(CloseFrame.POLICY_VALIDATION, "logged out");
				else if (m.getKey().isOpen())
					m.getKey().send(text);
			}
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			monitors.remove(conn);
			state.calls().unmonitor(conn);
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
			if (conn != null)
				monitors.remove(conn);
		}
	}
}
