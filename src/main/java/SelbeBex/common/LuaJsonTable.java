package SelbeBex.common;

import java.nio.charset.StandardCharsets;

/**
 * Decodes JSON (UTF-8) into LuaXmlTable elements appended to a target:
 * an object becomes an element with one child per member, a string, number or boolean an element
 * with that text, null an element without text, and an array under a name becomes one element of
 * that name per item (marked as array items; an array inside an array becomes one element with
 * "item" children). For example {"a":1,"b":[2,3]} decoded as "result" gives
 * &lt;result&gt;&lt;a&gt;1&lt;/a&gt;&lt;b&gt;2&lt;/b&gt;&lt;b&gt;3&lt;/b&gt;&lt;/result&gt;.
 * Nothing is appended when decoding fails; failures return -22 (EINVAL).
 */
public class LuaJsonTable {
	public static final int EINVAL = -22;

	/** Thrown when the input is not JSON. */
	private static class InvalidJson extends Exception {
		InvalidJson(String msg) {
			super(msg, null, false, false);
		}
	}

	/** Thrown when the input ends inside a value. */
	private static class IncompleteJson extends InvalidJson {
		IncompleteJson() {
			super("incomplete");
		}
	}

	private final byte[] buf;
	private final int end;
	private int pos;

	private LuaJsonTable(byte[] buf, int off, int len) {
		this.buf = buf;
		this.pos = off;
		this.end = off + len;
	}

	/**
	 * Decodes one complete JSON text; trailing white space is allowed, anything else after it is
	 * not. Returns the bytes decoded (UTF-8) or -22.
	 */
	public static int decodeJson(LuaXmlTable target, String name, String json) {
		if (json == null)
			return EINVAL;
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		LuaJsonTable parser = new LuaJsonTable(bytes, 0, bytes.length);
		LuaXmlTable scratch = parseValue(parser, name);
		if (scratch == null || parser.pos != parser.end)
			return EINVAL;
		moveChildren(scratch, target);
		return bytes.length;
	}

	/**
	 * Decodes the first JSON value of buf[off, off+len). Returns the bytes consumed, including
	 * white space around the value; the bytes after it are left for the caller. -22 when the bytes
	 * do not start with a complete JSON value.
	 */
	public static int decodeJsonValue(LuaXmlTable target, String name, byte[] buf, int off, int len) {
		LuaJsonTable parser = new LuaJsonTable(buf, off, len);
		LuaXmlTable scratch = parseValue(parser, name);
		if (scratch == null)
			return EINVAL;
		moveChildren(scratch, target);
		return parser.pos - off;
	}

	/** One value with the white space around it, into a scratch table; null when it is not JSON. */
	private static LuaXmlTable parseValue(LuaJsonTable parser, String name) {
		LuaXmlTable scratch = new LuaXmlTable();
		try {
			parser.skipWhitespace();
			parser.value(scratch, name, false);
			parser.skipWhitespace();
		}
		catch (InvalidJson ex) {
			return null;
		}
		return scratch;
	}

	/**
	 * Decodes the items of an array that starts at buf[off] ('['), as elements named name. An
	 * item counts only together with the ',' or ']' after it. With partial set, the input may end
	 * anywhere: the complete items are decoded and the bytes consumed ('[' plus each item and its
	 * separator) are returned, so the rest starts at the next item. Without partial the array
	 * must be complete. -22 when the bytes are not a JSON array.
	 */
	public static int decodeJsonArray(LuaXmlTable target, String name, byte[] buf, int off, int len, boolean partial) {
		LuaJsonTable parser = new LuaJsonTable(buf, off, len);
		LuaXmlTable decoded = new LuaXmlTable();
		int consumed;
		boolean closed = false;
		try {
			parser.skipWhitespace();
			parser.expect('[');
			consumed = parser.pos - off;
			parser.skipWhitespace();
			if (parser.pos < parser.end && parser.buf[parser.pos] == ']') {
				parser.pos++;
				closed = true;
				consumed = parser.pos - off;
			}
			while (!closed) {
				LuaXmlTable item = new LuaXmlTable();
				try {
					parser.skipWhitespace();
					parser.value(item, name, true);
					parser.skipWhitespace();
					byte sep = parser.next();
					if (sep == ']')
						closed = true;
					else if (sep != ',')
						throw new InvalidJson("',' or ']' expected");
				}
				catch (IncompleteJson ex) {
					if (partial)
						break;
					throw ex;
				}
				moveChildren(item, decoded);
				consumed = parser.pos - off;
			}
		}
		catch (InvalidJson ex) {
			return EINVAL;
		}
		moveChildren(decoded, target);
		return consumed;
	}

	private static void moveChildren(LuaXmlTable from, LuaXmlTable to) {
		for (int i = 0; i < from.getChildCount(); i++)
			to.appendChild(from.getChild(i));
	}

	// ------------------------------------------------------------------------------------------

	private void value(LuaXmlTable parent, String name, boolean inArray) throws InvalidJson {
		if (pos >= end)
			throw new IncompleteJson();
		byte c = buf[pos];
		if (c == '[') {
			if (inArray) {
				// an array inside an array: one element holding "item" children
				LuaXmlTable element = parent.newElement(name);
				element.setArrayItem(true);
				array(element, "item");
				parent.appendChild(element);
			}
			else
				array(parent, name);
			return;
		}
		LuaXmlTable element;
		if (c == '{') {
			element = parent.newElement(name);
			object(element);
		}
		else if (c == '"') {
			element = parent.newElement(name, string());
		}
		else if (c == 't') {
			literal("true");
			element = parent.newElement(name, "true");
		}
		else if (c == 'f') {
			literal("false");
			element = parent.newElement(name, "false");
		}
		else if (c == 'n') {
			literal("null");
			element = parent.newElement(name);
		}
		else if (c == '-' || (c >= '0' && c <= '9')) {
			element = parent.newElement(name, number());
		}
		else
			throw new InvalidJson("unexpected '" + (char) c + "'");
		element.setArrayItem(inArray);
		parent.appendChild(element);
	}

	private void object(LuaXmlTable element) throws InvalidJson {
		expect('{');
		skipWhitespace();
		if (peek() == '}') {
			pos++;
			return;
		}
		while (true) {
			skipWhitespace();
			if (peek() != '"')
				throw new InvalidJson("member name expected");
			String key = string();
			skipWhitespace();
			expect(':');
			skipWhitespace();
			value(element, key, false);
			skipWhitespace();
			byte sep = next();
			if (sep == '}')
				return;
			if (sep != ',')
				throw new InvalidJson("',' or '}' expected");
		}
	}

	private void array(LuaXmlTable parent, String name) throws InvalidJson {
		expect('[');
		skipWhitespace();
		if (peek() == ']') {
			pos++;
			return;
		}
		while (true) {
			skipWhitespace();
			value(parent, name, true);
			skipWhitespace();
			byte sep = next();
			if (sep == ']')
				return;
			if (sep != ',')
				throw new InvalidJson("',' or ']' expected");
		}
	}

	private String string() throws InvalidJson {
		expect('"');
		StringBuilder sb = new StringBuilder();
		int run = pos;
		while (true) {
			if (pos >= end)
				throw new IncompleteJson();
			byte c = buf[pos];
			if (c == '"') {
				sb.append(new String(buf, run, pos - run, StandardCharsets.UTF_8));
				pos++;
				return sb.toString();
			}
			if (c == '\\') {
				sb.append(new String(buf, run, pos - run, StandardCharsets.UTF_8));
				pos++;
				byte e = next();
				switch (e) {
				case '"': sb.append('"'); break;
				case '\\': sb.append('\\'); break;
				case '/': sb.append('/'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'u':
					if (pos + 4 > end)
						throw new IncompleteJson();
					try {
						sb.append((char) Integer.parseInt(new String(buf, pos, 4, StandardCharsets.US_ASCII), 16));
					}
					catch (NumberFormatException ex) {
						throw new InvalidJson("bad \\u escape");
					}
					pos += 4;
					break;
				default:
					throw new InvalidJson("bad escape");
				}
				run = pos;
				continue;
			}
			if ((c & 0xff) < 0x20)
				throw new InvalidJson("control character in string");
			pos++;
		}
	}

	private String number() throws InvalidJson {
		int start = pos;
		if (peek() == '-')
			pos++;
		int first = pos;
		int count = digits();
		if (count == 0)
			throw (pos >= end) ? new IncompleteJson() : new InvalidJson("digit expected");
		if (count > 1 && buf[first] == '0')
			throw new InvalidJson("leading zero");
		if (pos < end && buf[pos] == '.') {
			pos++;
			if (digits() == 0)
				throw (pos >= end) ? new IncompleteJson() : new InvalidJson("digit expected");
		}
		if (pos < end && (buf[pos] == 'e' || buf[pos] == 'E')) {
			pos++;
			if (pos < end && (buf[pos] == '+' || buf[pos] == '-'))
				pos++;
			if (digits() == 0)
				throw (pos >= end) ? new IncompleteJson() : new InvalidJson("digit expected");
		}
		return new String(buf, start, pos - start, StandardCharsets.US_ASCII);
	}

	private int digits() {
		int start = pos;
		while (pos < end && buf[pos] >= '0' && buf[pos] <= '9')
			pos++;
		return pos - start;
	}

	private void literal(String word) throws InvalidJson {
		for (int i = 0; i < word.length(); i++) {
			if (pos >= end)
				throw new IncompleteJson();
			if (buf[pos++] != word.charAt(i))
				throw new InvalidJson("bad literal");
		}
	}

	private void skipWhitespace() {
		while (pos < end && (buf[pos] == ' ' || buf[pos] == '\t' || buf[pos] == '\n' || buf[pos] == '\r'))
			pos++;
	}

	private byte peek() throws InvalidJson {
		if (pos >= end)
			throw new IncompleteJson();
		return buf[pos];
	}

	private byte next() throws InvalidJson {
		byte c = peek();
		pos++;
		return c;
	}

	private void expect(char c) throws InvalidJson {
		if (next() != c)
			throw new InvalidJson("'" + c + "' expected");
	}
}
