package SelbeBex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LuaXmlTableTest {
	@Test
	public void replaceChildReplacesTheFirstOfTheNameInPlaceOrAppends() {
		LuaXmlTable table = new LuaXmlTable();
		LuaXmlTable cookies = table.newElement("cookies");
		assertEquals(0, table.getChildCount());

		table.replaceChild(table.newElement("method", "aResponse"));
		table.replaceChild(table.newElement("resultCode", "PARTIAL"));
		table.appendChild(table.newElement("x", "1"));
		table.appendChild(table.newElement("x", "2"));
		table.replaceChild(table.newElement("resultCode", "SUCCESS"));
		table.replaceChild(table.newElement("x", "3"));

		assertEquals(4, table.getChildCount());
		assertEquals("SUCCESS", table.getChild(1).getValue());
		assertEquals("3", table.getChild(2).getValue());
		assertEquals("2", table.getChild(3).getValue());

		cookies.appendChild(cookies.newElement("cookie", "a=1"));
		cookies.appendChild(cookies.newElement("cookie", "b=2"));
		assertEquals(2, cookies.getChildren("cookie").size());
		assertNull(table.getChild("cookies"));

		table.removeChildren("x");
		assertEquals(2, table.getChildCount());
		assertEquals("", table.getChildValue("x"));
	}

	@Test
	public void toXmlEscapesAndWritesEmptyElementsWithEndTags() {
		LuaXmlTable root = new LuaXmlTable();
		LuaXmlTable info = root.newElement("information");
		root.appendChild(info);
		root.appendChild(root.newElement("note", "a<b & c>\u0001d"));
		root.appendChild(root.newElement("first name", "x"));
		assertEquals("<information></information><note>a&lt;b &amp; c&gt;d</note><first_name>x</first_name>",
				root.toXml());
	}

	@Test
	public void fromXmlReadsUnescapedFragments() {
		LuaXmlTable root = LuaXmlTable.fromXml("<parameters>\t<identification>\t\t<password>p<&x&amp;y</password>"
				+ "<scope><vm/><call/></scope></identification>\r\n<server a=\"1\"><restServerUrl>http://h:1/r</restServerUrl>"
				+ "</server><provisioning><A>1</A></parameters>");
		LuaXmlTable params = root.getChild("parameters");
		assertEquals("p<&x&y", params.getChild("identification").getChildValue("password"));
		assertEquals(2, params.getChild("identification").getChild("scope").getChildCount());
		assertEquals("http://h:1/r", params.getChild("server").getChildValue("restServerUrl"));
		assertEquals("1", params.getChild("provisioning").getChildValue("A"));

		LuaXmlTable fragment = LuaXmlTable.fromXml("<id>1</id><id>2</id><stack>VoIP</stack>");
		assertEquals(3, fragment.getChildCount());
	}

	@Test
	public void toJsonMakesRepeatedElementsArrays() {
		LuaXmlTable params = LuaXmlTable.fromXml("<users><id>a</id><id>b\"</id></users><scope><vm/></scope><one>1</one>");
		assertEquals("{\"users\":{\"id\":[\"a\",\"b\\\"\"]},\"scope\":{\"vm\":\"\"},\"one\":\"1\"}", params.toJson());
		assertEquals("{}", new LuaXmlTable().toJson());
	}
}
