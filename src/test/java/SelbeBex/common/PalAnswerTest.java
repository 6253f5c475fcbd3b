/*
 * Robolectric tests that drive response buffers and RestHttpResponseStream by hand, then parse the
 * XML answers that reach PalResult with a standard DOM parser. Each test gets a fresh Association
 * that is closed afterwards, and transaction builds a Transaction whose RestResponseBuffer
 * template the buffers and streams complete. Callbacks feed blocking queues, so next waits up to
 * ten seconds per answer, and attach codes are queued apart from the answers. The cases cover
 * success envelopes, array bodies, error results, attach progress and a base64 field streamed into
 * a file.
 */
package SelbeBex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import SelbeBex.TelesC5.HttpErrorBuffer;
import SelbeBex.TelesC5.RestHttpResponseStream;
import SelbeBex.TelesC5.RestResponseBuffer;
import SelbeBex.api.PalResult;

import android.app.Application;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** The XML answers the SDK hands the app, as the app's DOM readers see them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PalAnswerTest {
	/**
	 * Both callbacks add here in arrival order, so attach and result answers share one sequence.
	 */
	private final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<String>();
	/**
	 * Only attach callbacks add here, which lets a test check the code paired with each attach
	 * answer.
	 */
	private final LinkedBlockingQueue<Integer> attachCodes = new LinkedBlockingQueue<Integer>();
	private final PalResult result = new PalResult() {
		public void palAttachCallback(int userId, int code, String answer) {
			attachCodes.add(code);
			answers.add(answer);
		}
		public void palResultCallback(int userId, long transId, String answer) {
			answers.add(answer);
		}
	};
	private Association assoc;

	@Before
	public void setUp() {
		assoc = new Association(1, new LuaXmlTable());
	}

	@After
	public void tearDown() {
		assoc.close();
	}

	private Transaction transaction(String method) {
		Transaction trans = new Transaction(assoc, 5, method, result);
		trans.setResponseTemplate(new RestResponseBuffer(trans, method));
		return trans;
	}

	private static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	private static String first(Document doc, String tag) {
		Element e = (Element) doc.getElementsByTagName(tag).item(0);
		// Returns null when the tag is absent, which separates a missing element from an empty one
		// ("").
		return (e == null) ? null : e.getTextContent();
	}

	private String next() throws InterruptedException {
		// The bounded wait turns a missing callback into a test failure instead of a hang.
		String answer = answers.poll(10, TimeUnit.SECONDS);
		if (answer == null)
			throw new AssertionError("no answer");
		return answer;
	}

	@Test
	public void successAnswerPutsTheEnvelopeBeforeTheData() throws Exception {
		Transaction trans = transaction("queryCFU");
		RestHttpResponseStream stream = new RestHttpResponseStream(assoc, trans, "queryCFU");
		stream.writeHeader(null, "HTTP/1.1 200 OK");
		stream.writeHeader("Content-Type", "application/json");
		byte[] body = "{\"result\":\"inner\",\"method\":\"m\",\"destinationUri\":\"200@d\",\"whiteList\":{\"number\":[\"1\",\"2\"]}}"
				.getBytes(StandardCharsets.UTF_8);
		// The body is split at byte 10, so the JSON is cut across writes and decoded only once
		// flush ends it.
		stream.write(body, 0, 10);
		stream.write(body, 10, body.length - 10);
		stream.flush();

		Document doc = parse(next());
		// The envelope's SUCCESS and queryCFU come earlier in the document than the body's own
		// result and method, so first returns the envelope values.
		assertEquals("SUCCESS", first(doc, "result"));
		assertEquals("queryCFU", first(doc, "method"));
		assertEquals("", first(doc, "progress"));
		Element answer = (Element) doc.getElementsByTagName("answer").item(0);
		// item(2) is destinationUri, the body's third key, so the body's keys keep their order
		// inside answer.
		assertEquals("destinationUri", answer.getChildNodes().item(2).getNodeName());
		assertEquals(2, doc.getElementsByTagName("number").getLength());
	}

	@Test
	public void arrayBodyAnswersItems() throws Exception {
		Transaction trans = transaction("getCallLogByUserId");
		RestHttpResponseStream stream = new RestHttpResponseStream(assoc, trans, "getCallLogByUserId");
		stream.write("[{\"id\":\"1\"},{\"id\":\"2\"}]".getBytes(StandardCharsets.UTF_8));
		stream.flush();
		Document doc = parse(next());
		// A top-level array yields one item element per entry. The second entry's text is its id,
		// 2.
		assertEquals(2, doc.getElementsByTagName("item").getLength());
		assertEquals("2", doc.getElementsByTagName("item").item(1).getTextContent());
	}

	@Test
	public void errorAnswersCarryTheStatusOrTheServersWord() throws Exception {
		Transaction trans = transaction("enableCFU");
		new RestHttpResponseStream(assoc, trans, "enableCFU")
				.propogateRuntimeError("HTTP/1.1 401 Unauthorized\r\nContent-Type: text/plain\r\n\r\n\r\ndenied");
		Document doc = parse(next());
		assertEquals("401 Unauthorized", first(doc, "result"));
		assertEquals("enableCFU", first(doc, "method"));
		assertEquals("denied", first(doc, "plainTextResult"));

		trans = transaction("enableCFU");
		new RestHttpResponseStream(assoc, trans, "enableCFU")
				.propogateRuntimeError("HTTP/1.1 403 Forbidden\r\n\r\n{\"error\":\"WEB_ACCOUNT_LOCKED\"}");
		// When a JSON body carries error, that word replaces the HTTP status as result.
		assertEquals("WEB_ACCOUNT_LOCKED", first(parse(next()), "result"));

		trans = transaction("enableCFU");
		// An HttpErrorBuffer given no response text answers ConnectionError.
		HttpErrorBuffer lost = new HttpErrorBuffer(trans.getResponseTemplate());
		lost.processBuffer(assoc, trans);
		assertEquals("ConnectionError", first(parse(next()), "result"));

		// the transaction has ended: a late response reaches nobody
		new RestResponseBuffer(new RestResponseBuffer(trans, "enableCFU"), null, "{}").processBuffer(assoc, trans);
		assertEquals(null, answers.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void attachAnswersUseInformationAndCodes() throws Exception {
		Transaction trans = transaction(Transaction.ATTACH);
		// A progress event answers with attach code 1, an empty information element and the event
		// name.
		trans.answerProgress("ReadyForEarlyUse", "ReadyForEarlyUse", null);
		String early = next();
		assertEquals(Integer.valueOf(1), attachCodes.poll());
		assertTrue(early.contains("<information></information>"));
		assertEquals("ReadyForEarlyUse", first(parse(early), "event"));

		new RestResponseBuffer(trans.getResponseTemplate(), "HTTP/1.1 200 OK\r\n",
				"{\"user\":{\"id\":\"u1\"},\"provisioning\":{\"CODEC_PRIORITY_WIFI\":\"G722,PCMA\"}}").processBuffer(assoc, trans);
		Document doc = parse(next());
		assertEquals(Integer.valueOf(0), attachCodes.poll());
		assertEquals("u1", first(doc, "id"));
		assertEquals("SUCCESS", first(doc, "result"));
		// The provisioned CODEC_PRIORITY_WIFI value G722,PCMA yields two enabled codecs on the
		// Association.
		assertEquals(2, Association.enabledCodecs(assoc.getDeviceAudio()).size());

		trans = transaction(Transaction.ATTACH);
		new HttpErrorBuffer(trans, Transaction.ATTACH).processBuffer(assoc, trans);
		assertEquals("ConnectionError", first(parse(next()), "result"));
		// A failed attach reports code -1, while the successful one above reported 0.
		assertEquals(Integer.valueOf(-1), attachCodes.poll());
	}

	@Test
	public void streamedBase64FieldGoesToTheFile() throws Exception {
		byte[] data = new byte[1500];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		File file = File.createTempFile("ums", ".bin");
		file.deleteOnExit();
		Transaction trans = transaction("readUmsMessage");
		// The last two arguments name the target file and the JSON field whose base64 text is
		// decoded into that file instead of into the answer.
		RestHttpResponseStream stream = new RestHttpResponseStream(assoc, trans, "readUmsMessage", file.getPath(), "content");
		byte[] body = ("{\"id\":\"9\",\"content\":\"" + java.util.Base64.getEncoder().encodeToString(data) + "\"}")
				.getBytes(StandardCharsets.UTF_8);
		// 100-byte writes cut the base64 text at arbitrary points, so partial groups have to carry
		// across writes for the file to match.
		for (int off = 0; off < body.length; off += 100)
			stream.write(body, off, Math.min(100, body.length - off));
		stream.flush();

		Document doc = parse(next());
		assertEquals("SUCCESS", first(doc, "result"));
		assertEquals("9", first(doc, "id"));
		// The field stays in the answer but is empty, since its content went to the file.
		assertEquals("", first(doc, "content"));
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
	}
}
