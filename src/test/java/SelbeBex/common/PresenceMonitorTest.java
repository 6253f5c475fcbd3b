/*
 * Checks monitorPresence end to end against a local WebSocket server started on a free port. The
 * server's callbacks record the handshake path and every incoming message in `received`, and the
 * PalResult callback records each answer as "transId answer" in `answers`. The test attaches a
 * user whose REST URL points at the server, starts the monitor, and checks the first message it
 * sends. It then pushes a Presence event, closes the socket from the server side, and stops the
 * monitor again. Both queues are blocking, so the test thread waits on answers that arrive on
 * other threads.
 */
package SelbeBex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import SelbeBex.api.PalCmd;
import SelbeBex.api.PalResult;

import android.app.Application;

import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** monitorPresence over the event channel: first message, events, close by the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PresenceMonitorTest {
	/**
	 * Filled from the PalResult callback, which runs off the test thread; the blocking queue hands
	 * each answer over safely.
	 */
	private final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<String>();
	private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

	/**
	 * Waits at most ten seconds and turns a timeout into a failure, so a missing answer never
	 * reaches an assertion as null.
	 */
	private String poll(LinkedBlockingQueue<String> queue) throws InterruptedException {
		String s = queue.poll(10, TimeUnit.SECONDS);
		if (s == null)
			throw new AssertionError("nothing arrived");
		return s;
	}

	@Test
	public void eventsBecomeProgressAnswersAndAServerCloseEndsTheMonitor() throws Exception {
		// One-element array so the anonymous server can hand the open connection back to the test
		// method; onOpen sets it before any message from the server is sent.
		final WebSocket[] peer = new WebSocket[1];
		// Port 0 lets the system pick a free port; getPort gives the real port only once the
		// server is bound.
		WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
				peer[0] = conn;
				received.add(handshake.getResourceDescriptor());
			}
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			}
			public void onMessage(WebSocket conn, String message) {
				received.add(message);
			}
			public void onError(WebSocket conn, Exception ex) {
			}
			public void onStart() {
			}
		};
		server.start();
		// start binds on another thread, so this waits up to 100 × 20 ms = 2 s for the port to
		// become positive before the URL is built from it.
		for (int i = 0; i < 100 && server.getPort() <= 0; i++)
			Thread.sleep(20);
		PalApiJava pal = new PalApiJava();
		PalResult result = new PalResult() {
			public void palAttachCallback(int userId, int code, String answer) {
			}
			public void palResultCallback(int userId, long transId, String answer) {
				answers.add(transId + " " + answer);
			}
		};
		try {
			// The REST URL carries the bound port and the path /r, which is why the event channel
			// is expected to open at /r/events.
			pal.attachUser(1, "<parameters><server><restServer>127.0.0.1</restServer><restServerUrl>http://localhost:"
					+ server.getPort() + "/r</restServerUrl></server></parameters>", result);
			pal.invokeCommand(1, 21, PalCmd.transaction("monitorPresence",
					"<buddyUri>sip:groups@d</buddyUri><stack>VoIP</stack>"), result);

			// The handshake path arrives first, then the monitor's first message with an empty
			// session, transaction 21 and the buddy URI taken from the command.
			assertEquals("/r/events", poll(received));
			assertEquals("{\"method\":\"monitorPresence\",\"session\":\"\",\"transactionId\":\"21\",\"buddyUri\":\"sip:groups@d\"}",
					poll(received));
			// A JSON event pushed by the server must come back under transaction 21 as a progress
			// answer, with the event name and the presence fields rewritten as XML.
			peer[0].send("{\"event\":\"Presence\",\"presence\":{\"user\":\"b\",\"activity\":\"away\"}}");
			String event = poll(answers);
			assertTrue(event, event.startsWith("21 ") && event.contains("<result></result><progress>EVENT</progress><event>Presence</event>")
					&& event.contains("<answer><event>Presence</event><presence><user>b</user><activity>away</activity></presence></answer>"));

			// Closing from the server side with 1001 must end the monitor with a ConnectionError
			// answer for the same transaction.
			peer[0].close(1001, "bye");
			String closed = poll(answers);
			assertTrue(closed, closed.startsWith("21 ") && closed.contains("<result>ConnectionError</result>"));
			// the monitor has ended: stopping it again is a success
			pal.invokeCommand(1, 22, PalCmd.transaction("stopPresenceMonitor", "<transactionID>21</transactionID><stack>VoIP</stack>"), result);
			assertEquals("22 success", poll(answers));
		}
		finally {
			// Runs even when an assertion fails, so the user is detached and the server threads
			// are stopped, waiting up to 1000 ms.
			pal.detachUser(1, "");
			server.stop(1000);
		}
	}
}
