package SelbeBex.TelesC5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import SelbeBex.api.PalResult;
import SelbeBex.common.Association;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.LuaValue;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RestResponseBufferTest {
	/**
	 * Filled by palResultCallback; its size shows how many answers reached the app.
	 */
	private final List<String> answers = new ArrayList<String>();
	private Association assoc;
	private Transaction trans;
	private RestResponseBuffer template;

	@Before
	public void setUp() {
		assoc = new Association(1, LuaXmlTable.fromXml(
				"<parameters><server><restServerUrl>http://h:1/r</restServerUrl></server></parameters>").getChild("parameters"));
		trans = new Transaction(assoc, 7, "getFeatureCodes", new PalResult() {
			public void palAttachCallback(int userId, int result, String answer) {
			}
			public void palResultCallback(int userId, long transId, String result) {
				answers.add(result);
			}
		});
		template = new RestResponseBuffer(trans, "getFeatureCodes");
		trans.setResponseTemplate(template);
	}

	private LuaXmlTable response() {
		// processBuffer leaves its result under the Lua key "response", and the cast expects a
		// LuaXmlTable there.
		LuaValue value = trans.get(LuaValue.valueOf("response"));
		return (LuaXmlTable) value;
	}

	@Test
	public void buildsTheResponseTableFromHeadersAndBody() {
		RestResponseBuffer buf = new RestResponseBuffer(template,
				"HTTP/1.1 200 OK\r\nSet-Cookie: S=1; Path=/\r\nSet-Cookie: T=2\r\nLocation: /next\r\n"
						+ "X-PAL-ServerHost: alt:2\r\nX-PAL-AltServer: 2\r\n", "{\"a\":\"1\"}");
		buf.processBuffer(assoc, trans);

		LuaXmlTable table = response();
		assertEquals("getFeatureCodesResponse", table.getChildValue("method"));
		assertEquals("SUCCESS", table.getChildValue("resultCode"));
		assertEquals("/next", table.getChildValue("serverLocation"));
		assertEquals("alt:2", table.getChildValue("serverHost"));
		assertEquals("1", table.getChild("result").getChildValue("a"));
		// Cookies are not kept in the table. The two Set-Cookie values, without their Path
		// attribute, are joined with "; " on the Association instead.
		assertNull(table.getChild("cookies"));
		// the hooks took the cookies and the alternative server
		assertEquals("S=1; T=2", assoc.getCookieHeader());
		// Host alt:2 replaces h:1 while the path /r stays.
		assertEquals("http://alt:2/r", assoc.getRestUrl());
		// final: the template is gone, the app got one answer
		assertNull(trans.getResponseTemplate());
		assertEquals(1, answers.size());
	}

	@Test
	public void altServerNeedsTwoServersAndTheHost() {
		// Here X-PAL-AltServer is 1 rather than 2, so the ServerHost header is ignored and the URL
		// stays unchanged.
		new RestResponseBuffer(template, "X-PAL-ServerHost: alt:2\r\nX-PAL-AltServer: 1\r\n", null).processBuffer(assoc, trans);
		assertEquals("http://h:1/r", assoc.getRestUrl());
	}

	@Test
	public void partialChunksKeepTheTemplate() {
		LuaXmlTable chunk = new LuaXmlTable();
		chunk.appendChild(chunk.newElement("result", "x"));
		// The false flag makes the chunk non-final: resultCode is PARTIAL, the template stays for
		// later chunks, and an answer with progress PARTIAL already goes out.
		new RestResponseBuffer(template, chunk, false).processBuffer(assoc, trans);
		assertEquals("PARTIAL", response().getChildValue("resultCode"));
		assertNotNull(trans.getResponseTemplate());
		assertTrue(answers.get(0).contains("<progress>PARTIAL</progress>"));
	}

	@Test
	public void plainTextBodyIsKeptOnlyForTextPlain() {
		new RestResponseBuffer(template, "Content-Type: text/plain\r\n", "pong").processBuffer(assoc, trans);
		assertEquals("pong", response().getChildValue("plainTextResult"));

		// A fresh Transaction and template keep the second case free of the first case's response.
		setUp();
		new RestResponseBuffer(template, "Content-Type: text/html\r\n", "pong").processBuffer(assoc, trans);
		// A text/html body is dropped: neither plainTextResult nor a JSON result is built.
		assertNull(response().getChild("plainTextResult"));
		assertNull(response().getChild("result"));
	}
}
