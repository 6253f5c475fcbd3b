/*
 * Unit tests for LuaJsonTable's decoders, which turn JSON text or a byte range into child elements
 * of a LuaXmlTable under a given name. decodeJson returns the number of UTF-8 bytes consumed, and
 * decodeJsonValue and decodeJsonArray take a byte array with an offset and length. Each failure
 * tested returns EINVAL and appends nothing. Scalars keep their source text, arrays become
 * repeated elements, and partial mode lets decodeJsonArray decode the complete items of an
 * unfinished array.
 */
package SelbeBex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LuaJsonTableTest {
	/**
	 * Lengths are compared in UTF-8 bytes because the decoders count bytes. The literal ü takes
	 * two bytes but one char, so the two counts differ by one.
	 */
	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void decodesValuesIntoElements() {
		LuaXmlTable target = new LuaXmlTable();
		String json = "{\"s\":\"a\\\"b\\\\c\\/d\\u00e9\\n\",\"u\":\"\u00fcber\",\"i\":-12,\"f\":1.5e3,"
				+ "\"t\":true,\"no\":false,\"nil\":null,\"o\":{\"x\":{}}}";
		// The return equals the full byte length, meaning the whole input was consumed.
		assertEquals(utf8(json).length, LuaJsonTable.decodeJson(target, "result", json));

		LuaXmlTable result = target.getChild("result");
		assertEquals("a\"b\\c/d\u00e9\n", result.getChildValue("s"));
		assertEquals("\u00fcber", result.getChildValue("u"));
		assertEquals("-12", result.getChildValue("i"));
		// Numbers keep their JSON spelling, so 1.5e3 is not turned into 1500.
		assertEquals("1.5e3", result.getChildValue("f"));
		assertEquals("true", result.getChildValue("t"));
		assertEquals("false", result.getChildValue("no"));
		// A JSON null gives an element with a null value, not an empty string. An empty object
		// gives an element with no children. With one child per key, the total is 8.
		assertEquals(null, result.getChild("nil").getValue());
		assertEquals(0, result.getChild("o").getChild("x").getChildCount());
		assertEquals(8, result.getChildCount());
	}

	@Test
	public void arraysBecomeRepeatedElements() {
		LuaXmlTable target = new LuaXmlTable();
		LuaJsonTable.decodeJson(target, "result", "{\"devices\":{\"device\":[{\"id\":\"1\"},{\"id\":\"2\"}]},\"none\":[],\"m\":[[1,2]]}");
		LuaXmlTable devices = target.getChild("result").getChild("devices");
		assertEquals(2, devices.getChildren("device").size());
		assertEquals("2", devices.getChildren("device").get(1).getChildValue("id"));
		assertTrue(devices.getChild("device").isArrayItem());
		// An empty array leaves no element at all. Inner arrays name their elements item.
		assertEquals(null, target.getChild("result").getChild("none"));
		LuaXmlTable nested = target.getChild("result").getChild("m");
		assertEquals("2", nested.getChildren("item").get(1).getValue());

		// a top-level array gives one element per item under the given name
		LuaXmlTable top = new LuaXmlTable();
		// Whitespace around the top-level array is skipped.
		LuaJsonTable.decodeJson(top, "result", " [ {\"a\":1} , \"x\" ] ");
		assertEquals(2, top.getChildren("result").size());
		assertTrue(top.getChild("result").isArrayItem());
		assertEquals("x", top.getChildren("result").get(1).getValue());
	}

	@Test
	public void decodeJsonValueLeavesTheBytesAfterTheValue() {
		byte[] buf = utf8("xx{\"a\":1} {\"b\"");
		LuaXmlTable target = new LuaXmlTable();
		// From offset 2, {"a":1} is 7 bytes, and the following space is consumed too, giving 8.
		// The cut {"b" at offset 10 is EINVAL.
		assertEquals(8, LuaJsonTable.decodeJsonValue(target, "result", buf, 2, buf.length - 2));
		assertEquals("1", target.getChild("result").getChildValue("a"));
		assertEquals(LuaJsonTable.EINVAL, LuaJsonTable.decodeJsonValue(new LuaXmlTable(), "r", buf, 10, buf.length - 10));
	}

	@Test
	public void partialArraysDecodeOnlyItemsWithTheirSeparator() {
		String body = "[{\"a\":1},{\"b\":{\"c\":2}},{\"d\"";
		byte[] buf = utf8(body);
		LuaXmlTable target = new LuaXmlTable();
		// as the response stream cuts it: up to the last '{'
		int last = body.lastIndexOf('{');
		assertEquals(last, LuaJsonTable.decodeJsonArray(target, "result", buf, 0, last, true));
		assertEquals(2, target.getChildren("result").size());
		assertEquals("2", target.getChildren("result").get(1).getChild("b").getChildValue("c"));

		// an item without its separator is held back
		LuaXmlTable held = new LuaXmlTable();
		// Without a following ',' or ']' the item is not known to be complete, so only the 1-byte
		// '[' is consumed.
		assertEquals(1, LuaJsonTable.decodeJsonArray(held, "result", utf8("[{\"a\":1}"), 0, 8, true));
		assertEquals(0, held.getChildCount());

		// a closed array is consumed whole, also without partial
		LuaXmlTable closed = new LuaXmlTable();
		assertEquals(9, LuaJsonTable.decodeJsonArray(closed, "result", utf8("[{\"a\":1}]"), 0, 9, false));
		assertEquals(1, closed.getChildCount());

		// without partial an unfinished array is an error, and nothing is appended
		LuaXmlTable failed = new LuaXmlTable();
		assertEquals(LuaJsonTable.EINVAL, LuaJsonTable.decodeJsonArray(failed, "result", buf, 0, last, false));
		assertEquals(0, failed.getChildCount());
		// Partial mode still requires an array: an object input and a ';' separator are both
		// EINVAL.
		assertEquals(LuaJsonTable.EINVAL, LuaJsonTable.decodeJsonArray(failed, "result", utf8("{\"a\":1}"), 0, 7, true));
		assertEquals(LuaJsonTable.EINVAL, LuaJsonTable.decodeJsonArray(failed, "result", utf8("[1;2]"), 0, 5, true));
	}

	@Test
	public void nonJsonIsEinvalAndAppendsNothing() {
		// Plain words, empty and blank input, text after a value, unfinished objects, a trailing
		// comma, a leading zero, an unknown escape, a cut literal, a missing colon and an extra
		// brace.
		String[] bad = { "hello", "", "  ", "123 apples", "{abc", "{\"a\":1", "[1,]", "{\"a\":01}", "\"\\q\"", "tru",
				"{\"a\" 1}", "{\"a\":1}}" };
		for (String text : bad) {
			LuaXmlTable target = new LuaXmlTable();
			assertEquals(text, LuaJsonTable.EINVAL, LuaJsonTable.decodeJson(target, "result", text));
			assertEquals(text, 0, target.getChildCount());
		}
		assertEquals(LuaJsonTable.EINVAL, LuaJsonTable.decodeJson(new LuaXmlTable(), "result", null));
		// A bare scalar at the top level is accepted.
		assertFalse(LuaJsonTable.decodeJson(new LuaXmlTable(), "result", "0") < 0);
	}
}
