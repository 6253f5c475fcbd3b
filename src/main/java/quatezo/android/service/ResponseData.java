package quatezo.android.service;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One answer of the PAL library, parsed. An answer is an XML document whose envelope carries
 * <method> (the command), <result> (SUCCESS or an error word such as WEB_ACCOUNT_LOCKED),
 * <progress> (non-empty while more answers to the same request follow) and <event> (e.g.
 * ReadyForEarlyUse, Presence); the data sits below <answer> (or <information> for attach
 * answers). Answers that are not XML at all are taken as a bare result word.
 *
 * Values are addressed by dotted paths of element names, e.g. "user.id" or
 * "provisioning.SIPURI": the first name may sit at any depth below the data element, each
 * following name is a child of the previous one, and repeated elements are tried in document
 * order until the whole path matches. Every String this class returns is non-null; a missing
 * value is "".
 */
public class ResponseData {
	public String method = "";
	public String result = "";
	public String progress = "";
	public String event = "";

	/** The answer as received. */
	String mAnswer = "";
	/** The parsed document, null when the answer was not XML. */
	protected Document mDocument = null;
	/** The element holding the data: <answer>, <information> or the document root. */
	protected Element mData = null;
	/** Repeated values collected by path, see addArray. */
	private final HashMap<String, List<String>> mArrays = new HashMap<String, List<String>>();

	public ResponseData(String answer) {
		parse(answer);
	}

	/**
	 * Also collects every value found under arrayPath (e.g. "codecs.enabledCodec"); getArray
	 * returns them.
	 */
	public ResponseData(String answer, String arrayPath) {
		parse(answer);
		mArrays.put(arrayPath, collect(arrayPath));
	}

	private void parse(String answer) {
		if (answer == null)
			answer = "";
		mAnswer = answer;
		Document doc = parseXml(answer);
		if (doc == null) {
			// some answers are a bare word, e.g. "success"
			result = answer.trim();
			return;
		}
		mDocument = doc;
		Element root = doc.getDocumentElement();
		method = envelopeValue(root, "method");
		result = envelopeValue(root, "result");
		progress = envelopeValue(root, "progress");
		event = envelopeValue(root, "event");

		mData = firstElement(root, "answer");
		if (mData == null)
			mData = firstElement(root, "information");
		if (mData == null)
			mData = root;
	}

	/**
	 * Parses the text as one document; text made of several top-level elements is wrapped in a
	 * common root first. Returns null for text that is not XML.
	 */
	private static Document parseXml(String text) {
		String trimmed = text.trim();
		if (!trimmed.startsWith("<"))
			return null;
		Document doc = tryParse(trimmed);
		if (doc == null)
			doc = tryParse("<palAnswer>" + trimmed + "</palAnswer>");
		return doc;
	}

	private static Document tryParse(String text) {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// errors end in the exception below instead of being printed
			builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
			return builder.parse(new InputSource(new StringReader(text)));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * An envelope value is a child of the root; if the root has none of that name the first such
	 * element anywhere is used (the envelope comes before the data).
	 */
	private static String envelopeValue(Element root, String name) {
		if (root.getTagName().equals(name))
			return text(root);
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(name))
				return text((Element) n);
		}
		Element e = firstElement(root, name);
		return e == null ? "" : text(e);
	}

	private static Element firstElement(Element root, String name) {
		NodeList list = root.getElementsByTagName(name);
		return list.getLength() > 0 ? (Element) list.item(0) : null;
	}

	static String text(Element e) {
		String t = e.getTextContent();
		return t == null ? "" : t.trim();
	}

	/**
	 * True for a final answer that reports SUCCESS (case ignored).
	 */
	public boolean isSuccess() {
		return result.equalsIgnoreCase("SUCCESS");
	}

	/**
	 * False while the answer reports progress, i.e. more answers to the request follow.
	 */
	public boolean isFinal() {
		return progress.isEmpty();
	}

	public ResponseError getError() {
		return new ResponseError(result);
	}

	public String getValue(String path) {
		Element e = findElement(mData, path);
		return e == null ? "" : text(e);
	}

	/**
	 * The value at path, or defaultValue when the answer has no such element or it is empty.
	 */
	public String getValueOrDefault(String path, String defaultValue) {
		String value = getValue(path);
		return value.isEmpty() ? defaultValue : value;
	}

	/**
	 * The value at path as a whole number, or defaultValue when it is missing or not a number.
	 */
	public int getIntValueOrDefault(String path, int defaultValue) {
		return parseInt(getValue(path), defaultValue);
	}

	/**
	 * "true" and "false" (any case) give their value, so do "1" and "0"; anything else, or a
	 * missing value, gives defaultValue.
	 */
	public boolean getBoolValueOrDefault(String path, boolean defaultValue) {
		return parseBool(getValue(path), defaultValue);
	}

	/**
	 * Values collected for path by the constructor or addArray, in document order; an empty list
	 * for a path that was not collected.
	 */
	public List<String> getArray(String path) {
		List<String> list = mArrays.get(path);
		return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
	}

	/**
	 * Collects every <item> value inside every <list> element of the answer, available as
	 * getArray("list.item").
	 */
	public void addArray(String list, String item) {
		String path = list + "." + item;
		mArrays.put(path, collect(path));
	}

	private List<String> collect(String path) {
		ArrayList<String> values = new ArrayList<String>();
		if (mData == null)
			return values;
		for (Element e : findAll(mData, path))
			values.add(text(e));
		return values;
	}

	static int parseInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	static boolean parseBool(String value, boolean defaultValue) {
		String v = value.trim();
		if (v.equalsIgnoreCase("true") || v.equals("1"))
			return true;
		if (v.equalsIgnoreCase("false") || v.equals("0"))
			return false;
		return defaultValue;
	}

	/**
	 * The first element matching the dotted path below base, or null. The first name may be
	 * base itself or any descendant; repeated candidates are tried in document order.
	 */
	static Element findElement(Element base, String path) {
		if (base == null || path == null || path.isEmpty())
			return null;
		String[] names = path.split("\\.");
		for (Element start : startCandidates(base, names[0])) {
			Element found = match(start, names, 1);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Every element matching the dotted path below base, in document order.
	 */
	static List<Element> findAll(Element base, String path) {
		ArrayList<Element> found = new ArrayList<Element>();
		if (base == null || path == null || path.isEmpty())
			return found;
		String[] names = path.split("\\.");
		for (Element start : startCandidates(base, names[0]))
			matchAll(start, names, 1, found);
		return found;
	}

	private static List<Element> startCandidates(Element base, String name) {
		ArrayList<Element> list = new ArrayList<Element>();
		if (base.getTagName().equals(name))
			list.add(base);
		NodeList nodes = base.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	private static Element match(Element current, String[] names, int index) {
		if (index == names.length)
			return current;
		for (Node n = current.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(names[index])) {
				Element found = match((Element) n, names, index + 1);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static void matchAll(Element current, String[] names, int index, List<Element> found) {
		if (index == names.length) {
			if (!found.contains(current))
				found.add(current);
			return;
		}
		for (Node n = current.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(names[index]))
				matchAll((Element) n, names, index + 1, found);
		}
	}

	@Override
	public String toString() {
		return "method=" + method + " result=" + result + " progress=" + progress + " event=" + event;
	}
}
