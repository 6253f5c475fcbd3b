package quatezo.android.service;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;

/**
 * An answer whose data is a list of records (call logs, features, devices, ...). Each record is
 * an element with child elements; its fields are read by name, nested fields by dotted name
 * (e.g. "multiSimData.slaveNumber1"). The envelope (result, progress, ...) is read as in
 * ResponseData. Every String returned is non-null; a missing field is "".
 */
public class ResponseDataList extends ResponseData {

	private final ArrayList<Element> mRows = new ArrayList<Element>();
	private final ArrayList<Map<String, String>> mRowValues = new ArrayList<Map<String, String>>();

	/**
	 * The records are the elements directly below the data element. A single wrapper element
	 * that holds nothing but records of one name (e.g. <features><feature/>...</features>) is
	 * looked through, also when it is empty. Child elements without fields of their own are not
	 * records.
	 */
	public ResponseDataList(String answer) {
		super(answer);
		if (mData == null)
			return;
		Element list = mData;
		Element wrapper;
		while ((wrapper = singleWrapper(list)) != null)
			list = wrapper;
		setRows(records(list, null));
	}

	/**
	 * The records are the children of the first <item> element of the answer, e.g. "pushTokens"
	 * or "activityList"; no records when there is none.
	 */
	public ResponseDataList(String answer, String item) {
		super(answer);
		if (mData == null)
			return;
		Element list = ResponseData.findElement(mData, item);
		if (list != null)
			setRows(records(list, null));
	}

	/**
	 * The records are the <item> elements inside the first <list> element, e.g. ("devices",
	 * "device"); with an empty list name every <item> element of the answer is a record.
	 */
	public ResponseDataList(String answer, String list, String item) {
		super(answer);
		if (mData == null)
			return;
		if (list.isEmpty()) {
			ArrayList<Element> rows = new ArrayList<Element>();
			NodeList nodes = mData.getElementsByTagName(item);
			for (int i = 0; i < nodes.getLength(); i++)
				rows.add((Element) nodes.item(i));
			setRows(rows);
		} else {
			Element listElement = ResponseData.findElement(mData, list);
			if (listElement != null)
				setRows(records(listElement, item));
		}
	}

	private void setRows(List<Element> rows) {
		for (Element row : rows) {
			mRows.add(row);
			mRowValues.add(flatten(row));
		}
	}

	/**
	 * The only child element of parent when that child holds nothing but records of a single
	 * name (or nothing at all), else null.
	 */
	private static Element singleWrapper(Element parent) {
		List<Element> children = childElements(parent);
		if (children.size() != 1)
			return null;
		Element candidate = children.get(0);
		String recordName = null;
		for (Element child : childElements(candidate)) {
			if (childElements(child).isEmpty())
				return null;
			if (recordName == null)
				recordName = child.getTagName();
			else if (!recordName.equals(child.getTagName()))
				return null;
		}
		return candidate;
	}

	/**
	 * Child elements of parent that have child elements themselves, optionally only those named
	 * name.
	 */
	private static List<Element> records(Element parent, String name) {
		ArrayList<Element> rows = new ArrayList<Element>();
		for (Element child : childElements(parent)) {
			if (name != null && !child.getTagName().equals(name))
				continue;
			if (!childElements(child).isEmpty())
				rows.add(child);
		}
		return rows;
	}

	static List<Element> childElements(Element parent) {
		ArrayList<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				list.add((Element) n);
		}
		return list;
	}

	/**
	 * All leaf fields below record, keyed by their dotted path from the record; of repeated
	 * fields the first one is kept.
	 */
	static Map<String, String> flatten(Element record) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		flatten(record, "", map);
		return map;
	}

	private static void flatten(Element element, String prefix, Map<String, String> map) {
		for (Element child : childElements(element)) {
			String key = prefix + child.getTagName();
			if (childElements(child).isEmpty()) {
				if (!map.containsKey(key))
					map.put(key, ResponseData.text(child));
			} else {
				flatten(child, key + ".", map);
			}
		}
	}

	public int length() {
		return mRows.size();
	}

	public String getValueAtIndex(int index, String key) {
		if (index < 0 || index >= mRowValues.size())
			return "";
		String value = mRowValues.get(index).get(key);
		return value == null ? "" : value;
	}

	/**
	 * The field as a whole number, 0 when missing or not a number.
	 */
	public int getIntValueAtIndex(int index, String key) {
		return ResponseData.parseInt(getValueAtIndex(index, key), 0);
	}

	/**
	 * "true"/"1" give true, anything else false.
	 */
	public boolean getBoolValueAtIndex(int index, String key) {
		return ResponseData.parseBool(getValueAtIndex(index, key), false);
	}

	/**
	 * An ISO 8601 date-time field (e.g. "2021-03-14T15:09:26Z" or with an offset and
	 * fractions) as milliseconds since 1970; a time without offset is local time. A plain number
	 * is taken as milliseconds already. 0 when missing or unreadable.
	 */
	public long getISO8601TimeAtIndex(int index, String key) {
		return parseISO8601(getValueAtIndex(index, key));
	}

	static long parseISO8601(String value) {
		if (value.isEmpty())
			return 0L;
		if (value.matches("-?[0-9]+")) {
			try {
				return Long.parseLong(value);
			} catch (NumberFormatException e) {
				return 0L;
			}
		}
		try {
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(value)
					.toGregorianCalendar().getTimeInMillis();
		} catch (Exception e) {
			return 0L;
		}
	}

	/**
	 * A copy of all fields of the record.
	 */
	public Map<String, String> getHashMapAtIndex(int index) {
		if (index < 0 || index >= mRowValues.size())
			return new HashMap<String, String>();
		return new HashMap<String, String>(mRowValues.get(index));
	}

	/**
	 * The fields of each element matching the dotted path inside the record, e.g.
	 * "numbers.number" for the numbers of a contact.
	 */
	public List<Map<String, String>> getListAtIndex(int index, String path) {
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		if (index < 0 || index >= mRows.size())
			return list;
		Element row = mRows.get(index);
		for (Element e : ResponseData.findAll(row, path)) {
			if (e != row)
				list.add(flatten(e));
		}
		return list;
	}
}
