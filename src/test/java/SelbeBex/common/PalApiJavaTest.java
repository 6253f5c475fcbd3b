/*
 * End-to-end tests of PalApiJava against a JDK HttpServer on a free loopback port. handle records
 * each request body and Cookie header by path and replies with canned JSON. Login sets a session
 * cookie and provisioning, queryCFU succeeds only with that cookie, enableCFU fails with an error
 * word, and other paths get {}. Answers are prefixed with the attach code or transaction ID and
 * queued, and next takes them in order. One test runs attach, REST and VoIP-stack commands, an
 * unattached user and detach; the other attaches to a stopped server.
 */
package SelbeBex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import SelbeBex.api.PalCmd;
import SelbeBex.api.PalResult;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** attach, commands over each stack and detach against a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PalApiJavaTest {
	private HttpServer server;
	private final Map<String, String> bodies = new ConcurrentHashMap<String, String>();
	private final Map<String, String> cookies = new ConcurrentHashMap<String, String>();
	private final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<String>();
	private final PalResult result = new PalResult() {
		public void palAttachCallback(int userId, int code, String answer) {
			answers.add(code + " " + answer);
		}
		public void palResultCallback(int userId, long transId, String answer) {
			answers.add(transId + " " + answer);
		}
	};

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, read back later through getAddress. A backlog
		// of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// All REST paths lie under /r, so one context sees login, the pal commands and logout.
		server.createContext("/r", this::handle);
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		// Stored per path with the last request winning. Tests read them only after the matching
		// answer has arrived.
		bodies.put(path, body.toString("UTF-8"));
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		// An empty string marks a request without a cookie, since ConcurrentHashMap rejects null
		// values.
		cookies.put(path, (cookie != null) ? cookie : "");
		int status = 200;
		String reply = "{}";
		if (path.endsWith("/login")) {
			// the JDK server sends this as "Set-cookie"
			ex.getResponseHeaders().add("Set-Cookie", "S=abc; Path=/");
			reply = "{\"user\":{\"id\":\"u1\"},\"provisioning\":{\"SIPURI\":\"sip:a@d\"}}";
		}
		else if (path.endsWith("/pal/queryCFU")) {
			// Anything other than exactly S=abc gets 401, so SUCCESS in the test proves the
			// session cookie was sent.
			status = "S=abc".equals(cookie) ? 200 : 401;
			reply = "{\"destinationUri\":\"1@d\"}";
		}
		else if (path.endsWith("/pal/enableCFU")) {
			status = 403;
			reply = "{\"error\":\"WEB_ACCOUNT_LOCKED\"}";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		// A known length makes the server send Content-Length instead of chunking.
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private String next() throws InterruptedException {
		String answer = answers.poll(10, TimeUnit.SECONDS);
		if (answer == null)
			throw new AssertionError("no answer");
		return answer;
	}

	@Test
	public void attachCommandsAndDetach() throws Exception {
		PalApiJava pal = new PalApiJava();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/r";
		// restServerUrl ends in '/', yet the login body lands at /r/login, so the slash is not
		// doubled.
		pal.attachUser(1, "<parameters>\t<identification><username>a</username><password>p&q<</password>"
				+ "<ClientCertificates>-----BEGIN CERTIFICATE-----\nAA==\n</ClientCertificates></identification>"
				+ "<server><restServerUrl>" + url + "/</restServerUrl><restServerPort>443</restServerPort>"
				+ "<restProvisioningPath>settings/x</restProvisioningPath></server>"
				+ "<provisioning><SIPURI>old</SIPURI></provisioning></parameters><luaScript>-- x</luaScript>", result);

		// Attach answers twice: first code 1 with progress ReadyForEarlyUse, then code 0 with the
		// server's SIPURI replacing the old one.
		String early = next();
		assertTrue(early, early.startsWith("1 ") && early.contains("<progress>ReadyForEarlyUse</progress>"));
		String attached = next();
		assertTrue(attached, attached.startsWith("0 ") && attached.contains("<result>SUCCESS</result>")
				&& attached.contains("<provisioning><SIPURI>sip:a@d</SIPURI></provisioning>"));
		// Only username, password and provisioningPath go to login, and the XML-special password
		// arrives as plain JSON text.
		assertEquals("{\"username\":\"a\",\"password\":\"p&q<\",\"provisioningPath\":\"settings/x\"}", bodies.get("/r/login"));

		// REST command with the session cookie; the stack is not sent
		pal.invokeCommand(1, 11, PalCmd.transaction("queryCFU", "<x>1</x><stack>rest</stack>"), result);
		String answer = next();
		assertTrue(answer, answer.startsWith("11 ") && answer.contains("<result>SUCCESS</result>")
				&& answer.contains("<answer><destinationUri>1@d</destinationUri></answer>"));
		// The stack element is stripped before sending, leaving only x.
		assertEquals("{\"x\":\"1\"}", bodies.get("/r/pal/queryCFU"));
		assertEquals("S=abc", cookies.get("/r/pal/queryCFU"));

		pal.invokeCommand(1, 12, PalCmd.transaction("enableCFU"), result);
		assertTrue(next().contains("<result>WEB_ACCOUNT_LOCKED</result>"));

		// VoIP stack: answered from state, never sent
		pal.invokeCommand(1, 13, PalCmd.transaction("setDeviceAudio", "<muteDisconnectTone>TRUE</muteDisconnectTone><stack>VoIP</stack>"), result);
		assertTrue(next().contains("<result>SUCCESS</result>"));
		pal.invokeCommand(1, 14, PalCmd.transaction("getDeviceAudio", "<stack>VoIP</stack>"), result);
		assertTrue(next().contains("<muteDisconnectTone>TRUE</muteDisconnectTone>"));
		pal.invokeCommand(1, 15, PalCmd.transaction("setDeviceAudio", "<muteDisconnectTone>maybe</muteDisconnectTone><stack>VoIP</stack>"), result);
		// A non-boolean value such as maybe is rejected with INVALID_PARAMETER.
		assertTrue(next().contains("<result>INVALID_PARAMETER</result>"));
		pal.invokeCommand(1, 16, PalCmd.transaction("stopPresenceMonitor", "<transactionID>3</transactionID><stack>VOIP</stack>"), result);
		// This command answers with the bare word success rather than XML.
		assertEquals("16 success", next());
		// The VoIP-stack commands produced no HTTP request.
		assertFalse(bodies.containsKey("/r/pal/getDeviceAudio"));

		// a user that is not attached
		pal.invokeCommand(2, 17, PalCmd.transaction("queryCFU"), result);
		// User 2 was never attached.
		assertTrue(next().contains("<result>NOT_ATTACHED</result>"));

		pal.detachUser(1, "");
		// A second detach of the same user must not throw.
		pal.detachUser(1, "");
		// Logout arrives asynchronously, so this polls up to 100 × 50 ms, five seconds, for its
		// body.
		for (int i = 0; i < 100 && !bodies.containsKey("/r/logout"); i++)
			Thread.sleep(50);
		// Logout still carries the session cookie.
		assertEquals("S=abc", cookies.get("/r/logout"));
		pal.invokeCommand(1, 18, PalCmd.transaction("queryCFU"), result);
		assertTrue(next().contains("<result>NOT_ATTACHED</result>"));
	}

	@Test
	public void unreachableServerAnswersConnectionError() throws Exception {
		PalApiJava pal = new PalApiJava();
		int port = server.getAddress().getPort();
		// The port is read first and the server then stopped, so nothing listens there.
		server.stop(0);
		pal.attachUser(1, "<parameters><server><restServerUrl>http://127.0.0.1:" + port + "/r</restServerUrl></server></parameters>", result);
		String answer = next();
		// A refused connection gives attach code -1 with ConnectionError.
		assertTrue(answer, answer.startsWith("-1 ") && answer.contains("<result>ConnectionError</result>"));
		pal.detachUser(1, "");
	}
}
