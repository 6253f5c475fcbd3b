package SelbeBex.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

/**
 * An XML element as a Lua table: a name, a text value and the child elements in the table's
 * array part (1..n, document order). A table made with the no-argument constructor is a root
 * without a name: it renders only its value and children. The same tree is rendered as XML for
 * the app (toXml) and as JSON for the server (toJson), and built from the app's XML fragments
 * (fromXml) and from JSON (LuaJsonTable).
 */
public class LuaXmlTable extends LuaTable {
	private final String name;
	private String value;
	/** Set on the elements made from the items of a JSON array. */
	private boolean arrayItem = false;

	public LuaXmlTable() {
		this(null, null);
	}

	private LuaXmlTable(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/** A new element, not yet attached anywhere. */
	public LuaXmlTable newElement(String name) {
		return new LuaXmlTable(name, null);
	}

	public LuaXmlTable newElement(String name, String value) {
		return new LuaXmlTable(name, value);
	}

	public void appendChild(LuaXmlTable child) {
		rawset(rawlen() + 1, child);
	}

	/**
	 * Puts the child in the place of the first child of the same name, or appends it when there
	 * is none.
	 */
	public void replaceChild(LuaXmlTable child) {
		int n = rawlen();
		for (int i = 1; i <= n; i++) {
			if (child.name != null && child.name.equals(getChild(i - 1).name)) {
				rawset(i, child);
				return;
			}
		}
		appendChild(child);
	}

	public String getName() {
		return name;
	}

	/** The text of the element; null when it has none. */
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isArrayItem() {
		return arrayItem;
	}

	void setArrayItem(boolean arrayItem) {
		this.arrayItem = arrayItem;
	}

	public int getChildCount() {
		return rawlen();
	}

	/** The child at 0-based index. */
	public LuaXmlTable getChild(int index) {
		LuaValue child = rawget(index + 1);
		return (child instanceof LuaXmlTable) ? (LuaXmlTable) child : null;
	}

	/** The first child of that name, or null. */
	public LuaXmlTable getChild(String childName) {
		for (int i = 0; i < getChildCount(); i++) {
			LuaXmlTable child = getChild(i);
			if (child != null && childName.equals(child.name))
				return child;
		}
		return null;
	}

	/** All children of that name, in order. */
	public List<LuaXmlTable> getChildren(String childName) {
		List<LuaXmlTable> list = new ArrayList<LuaXmlTable>();
		for (int i = 0; i < getChildCount(); i++) {
			LuaXmlTable child = getChild(i);
			if (child != null && childName.equals(child.name))
				list.add(child);
		}
		return list;
	}

	/** The text of the first child of that name; "" when there is no such child or text. */
	public String getChildValue(String childName) {
		LuaXmlTable child = getChild(childName);
		return (child != null && child.value != null) ? child.value : "";
	}

	/** Removes every child of that name. */
	public void removeChildren(String childName) {
		int n = rawlen();
		int to = 1;
		for (int from = 1; from <= n; from++) {
			LuaXmlTable child = getChild(from - 1);
			if (child != null && childName.equals(child.name))
				continue;
			rawset(to++, child);
		}
		for (; to <= n; to++)
			rawset(to, LuaValue.NIL);
	}

	// ------------------------------------------------------------------------------------------
	// XML

	/**
	 * The element as XML text, values escaped. Empty elements are written as a start and an end
	 * tag (never self-closing), so a text search for the end tag always finds it.
	 */
	public String toXml() {
		StringBuilder sb = new StringBuilder();
		appendXml(sb, name);
		return sb.toString();
	}

	/** Writes the element under the given tag name; a null tag writes only the content. */
	public void appendXml(StringBuilder sb, String tag) {
		String xmlName = (tag != null) ? xmlName(tag) : null;
		if (xmlName != null)
			sb.append('<').append(xmlName).append('>');
		if (value != null)
			escapeXml(sb, value);
		for (int i = 0; i < getChildCount(); i++) {
			LuaXmlTable child = getChild(i);
			if (child != null)
				child.appendXml(sb, child.name);
		}
		if (xmlName != null)
			sb.append("</").append(xmlName).append('>');
	}

	/** JSON keys may hold characters that XML names do not allow; those become '_'. */
	private static String xmlName(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 1);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			boolean ok = Character.isLetter(c) || c == '_'
					|| (i > 0 && (Character.isDigit(c) || c == '-' || c == '.'));
			sb.append(ok ? c : '_');
		}
		if (sb.length() == 0 || !(Character.isLetter(sb.charAt(0)) || sb.charAt(0) == '_'))
			sb.insert(0, '_');
		return sb.toString();
	}

	private static void escapeXml(StringBuilder sb, String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			default:
				// XML 1.0 has no other control characters than tab, line feed and return.
				if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r')
					sb.append(c);
			}
		}
	}

	/**
	 * Reads an XML fragment (any number of top-level elements) into a root table. The app does
	 * not escape values, so this is lenient: a '&lt;' that starts no tag and an '&amp;' that
	 * starts no entity are text, an end tag that closes nothing open is text, and elements left
	 * open are closed at the end. Attributes, comments, declarations are skipped; text beside
	 * child elements is dropped.
	 */
	public static LuaXmlTable fromXml(String xml) {
		LuaXmlTable root = new LuaXmlTable();
		List<LuaXmlTable> open = new ArrayList<LuaXmlTable>();
		open.add(root);
		StringBuilder text = new StringBuilder();
		int n = xml.length();
		int i = 0;
		while (i < n) {
			char c = xml.charAt(i);
			if (c != '<') {
				text.append(c);
				i++;
				continue;
			}
			if (xml.startsWith("<![CDATA[", i)) {
				int end = xml.indexOf("]]>", i);
				end = (end < 0) ? n : end;
				// Kept as an entity-free run: '&' inside CDATA is literal.
				text.append(xml.substring(i + 9, end).replace("&", "&amp;"));
				i = Math.min(n, end + 3);
				continue;
			}
			if (xml.startsWith("<!--", i) || xml.startsWith("<?", i) || xml.startsWith("<!", i)) {
				String stop = xml.startsWith("<!--", i) ? "-->" : ">";
				int end = xml.indexOf(stop, i);
				i = (end < 0) ? n : end + stop.length();
				continue;
			}
			int gt = xml.indexOf('>', i);
			String tag = (gt < 0) ? null : xml.substring(i + 1, gt);
			if (tag != null && tag.startsWith("/") && isName(tag.substring(1).trim())) {
				String closing = tag.substring(1).trim();
				int depth = open.size() - 1;
				while (depth > 0 && !closing.equals(open.get(depth).name))
					depth--;
				if (depth > 0) {
					while (open.size() > depth + 1)
						closeElement(open, text);
					closeElement(open, text);
					i = gt + 1;
					continue;
				}
			}
			else if (tag != null) {
				boolean empty = tag.endsWith("/");
				String body = empty ? tag.substring(0, tag.length() - 1) : tag;
				int sp = 0;
				while (sp < body.length() && !Character.isWhitespace(body.charAt(sp)))
					sp++;
				String elementName = body.substring(0, sp);
				if (isName(elementName)) {
					LuaXmlTable parent = open.get(open.size() - 1);
					text.setLength(0);
					LuaXmlTable element = new LuaXmlTable(elementName, null);
					parent.appendChild(element);
					if (!empty)
						open.add(element);
					i = gt + 1;
					continue;
				}
			}
			// not a tag: literal text
			text.append(c);
			i++;
		}
		while (open.size() > 1)
			closeElement(open, text);
		return root;
	}

	private static void closeElement(List<LuaXmlTable> open, StringBuilder text) {
		LuaXmlTable element = open.remove(open.size() - 1);
		if (element.getChildCount() == 0)
			element.value = unescapeXml(text.toString());
		text.setLength(0);
	}

	private static boolean isName(String s) {
		if (s.isEmpty() || !(Character.isLetter(s.charAt(0)) || s.charAt(0) == '_'))
			return false;
		for (int i = 1; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':'))
				return false;
		}
		return true;
	}

	private static String unescapeXml(String s) {
		if (s.indexOf('&') < 0)
			return s;
		StringBuilder sb = new StringBuilder(s.length());
		int n = s.length();
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);
			int semi = (c == '&') ? s.indexOf(';', i) : -1;
			if (semi > i + 1 && semi - i <= 10) {
				String entity = s.substring(i + 1, semi);
				String decoded = null;
				if (entity.equals("lt")) decoded = "<";
				else if (entity.equals("gt")) decoded = ">";
				else if (entity.equals("amp")) decoded = "&";
				else if (entity.equals("quot")) decoded = "\"";
				else if (entity.equals("apos")) decoded = "'";
				else if (entity.startsWith("#")) {
					try {
						int code = entity.startsWith("#x") || entity.startsWith("#X")
								? Integer.parseInt(entity.substring(2), 16)
								: Integer.parseInt(entity.substring(1));
						decoded = new String(Character.toChars(code));
					}
					catch (IllegalArgumentException ex) {
						decoded = null;
					}
				}
				if (decoded != null) {
					sb.append(decoded);
					i = semi;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------------------------------
	// JSON

	/**
	 * The children as a JSON object: a name that occurs once is a member, a name that occurs
	 * more than once an array; an element with children is an object, any other a string ("" when
	 * it has no text). Slashes are not escaped.
	 */
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		appendJsonObject(sb);
		return sb.toString();
	}

	private void appendJsonObject(StringBuilder sb) {
		Map<String, List<LuaXmlTable>> members = new LinkedHashMap<String, List<LuaXmlTable>>();
		for (int i = 0; i < getChildCount(); i++) {
			LuaXmlTable child = getChild(i);
			if (child == null || child.name == null)
				continue;
			List<LuaXmlTable> list = members.get(child.name);
			if (list == null)
				members.put(child.name, list = new ArrayList<LuaXmlTable>());
			list.add(child);
		}
		sb.append('{');
		boolean first = true;
		for (Map.Entry<String, List<LuaXmlTable>> member : members.entrySet()) {
			if (!first)
				sb.append(',');
			first = false;
			appendJsonString(sb, member.getKey());
			sb.append(':');
			List<LuaXmlTable> list = member.getValue();
			if (list.size() == 1) {
				list.get(0).appendJsonValue(sb);
			}
			else {
				sb.append('[');
				for (int i = 0; i < list.size(); i++) {
					if (i > 0)
						sb.append(',');
					list.get(i).appendJsonValue(sb);
				}
				sb.append(']');
			}
		}
		sb.append('}');
	}

	private void appendJsonValue(StringBuilder sb) {
		if (getChildCount() > 0)
			appendJsonObject(sb);
		else
			appendJsonString(sb, (value != null) ? value : "");
	}

	private static void appendJsonString(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		sb.append('"');
	}
}
