/*
 * Unit tests for parsing PAL answers. ResponseData reads the palAnswer envelope (method, result,
 * progress, event) and looks up values by dotted paths. ResponseError maps result words to numeric
 * values. ResponseDataList turns records below the answer into indexed rows, with typed getters
 * and nested lists. The answer helper builds each envelope, and every test checks parsed values
 * against hand-written XML.
 */
package quatezo.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Map;

/**
 * The plain Application replaces the application class named in the manifest while these parsers
 * run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResponseDataTest {

	/**
	 * The data argument is spliced in raw after the event element, so it must be an XML fragment
	 * or empty.
	 */
	private static String answer(String method, String result, String progress, String event, String data) {
		return "<palAnswer><method>" + method + "</method><result>" + result + "</result><progress>" + progress
				+ "</progress><event>" + event + "</event>" + data + "</palAnswer>";
	}

	@Test
	public void envelopeGivesResultProgressAndEvent() {
		// A SUCCESS result counts as both success and final, and the method name comes from the
		// envelope.
		ResponseData rd = new ResponseData(answer("attach", "SUCCESS", "", "", "<information/>"));
		assertTrue(rd.isSuccess());
		assertTrue(rd.isFinal());
		assertEquals("attach", rd.method);

		// An empty result with progress 50 is neither final nor success, but its event is still
		// read.
		ResponseData progress = new ResponseData(answer("attach", "", "50", "ReadyForEarlyUse", "<information/>"));
		assertFalse(progress.isFinal());
		assertFalse(progress.isSuccess());
		assertEquals("ReadyForEarlyUse", progress.event);

		// the envelope wins over a <result> inside the data
		ResponseData nested = new ResponseData(answer("x", "WEB_ACCOUNT_LOCKED", "", "",
				"<answer><result>SUCCESS</result></answer>"));
		assertEquals("WEB_ACCOUNT_LOCKED", nested.result);
		assertFalse(nested.isSuccess());
	}

	@Test
	public void answersThatAreNotXmlAreABareResult() {
		// A string that is not XML becomes the result after trimming. The lower-case "success"
		// still counts as success, and a path lookup on it gives "".
		ResponseData rd = new ResponseData(" success ");
		assertEquals("success", rd.result);
		assertTrue(rd.isSuccess());
		assertEquals("", rd.progress);
		assertEquals("", rd.getValue("user.id"));

		// A null answer gives an empty result and not success.
		ResponseData nul = new ResponseData(null);
		assertEquals("", nul.result);
		assertFalse(nul.isSuccess());

		// several top-level elements are read as one answer
		ResponseData loose = new ResponseData("<result>SUCCESS</result><answer><a>1</a></answer>");
		// Two loose top-level elements are read as one answer.
		assertTrue(loose.isSuccess());
		assertEquals("1", loose.getValue("a"));
	}

	@Test
	public void errorValuesFollowTheResultWord() {
		assertEquals(ResponseError.SUCCESS, new ResponseData(answer("makeCall", "SUCCESS", "", "", "")).getError().value);
		assertTrue(new ResponseData(answer("makeCall", "success", "", "", "")).getError().isSuccess());
		// Authentication failures map to 1, whether given as the word or as the text "401
		// unauthorized". A locked web account maps to 2. Any other word, including the empty one,
		// maps to UNKNOWN_ERROR.
		assertEquals(1, new ResponseError("USER_AUTHENTICATION_FAILED").value);
		assertEquals(1, new ResponseError("401 unauthorized").value);
		assertEquals(2, new ResponseError("WEB_ACCOUNT_LOCKED").value);
		assertEquals(ResponseError.CONNECTION_ERROR, new ResponseError("ConnectionError").value);
		assertEquals(ResponseError.UNKNOWN_ERROR, new ResponseError("SOMETHING_ELSE").value);
		assertEquals(ResponseError.UNKNOWN_ERROR, new ResponseError("").value);
		assertFalse(new ResponseError("").isSuccess());
	}

	@Test
	public void dottedPathsFindValuesAtAnyDepthAndBacktrack() {
		String info = "<information><user><id>42</id><features>"
				+ "<feature><featureName>CFU</featureName></feature>"
				+ "<feature><featureName>MULTISIM</featureName><multiSimData><slaveNumber1>+4930</slaveNumber1></multiSimData></feature>"
				+ "</features></user><provisioning><SIPURI>sip:a@b</SIPURI><IM_PORT>x</IM_PORT>"
				+ "<CERT_CHECK>TRUE</CERT_CHECK><EMPTY></EMPTY><LDAP_PORT>636</LDAP_PORT></provisioning></information>";
		ResponseData rd = new ResponseData(answer("attach", "SUCCESS", "", "", info));
		// Paths begin below the element that holds the data, so "user.id" needs no "information"
		// prefix.
		assertEquals("42", rd.getValue("user.id"));
		assertEquals("sip:a@b", rd.getValue("provisioning.SIPURI"));
		// the second <feature> holds the value: repeated elements are tried in turn
		assertEquals("+4930", rd.getValue("user.features.feature.multiSimData.slaveNumber1"));
		// A step that no repeated element holds gives "" once every feature has been tried.
		assertEquals("", rd.getValue("user.features.feature.multiSimData.slaveNumber2"));
		assertEquals("", rd.getValue("provisioning.NONE"));

		// An empty element falls back to the default, just as a missing one does.
		assertEquals("def", rd.getValueOrDefault("provisioning.EMPTY", "def"));
		assertEquals("def", rd.getValueOrDefault("provisioning.MISSING", "def"));
		assertEquals("sip:a@b", rd.getValueOrDefault("provisioning.SIPURI", "def"));
		// "636" parses to 636. IM_PORT holds "x", which does not parse, so the default 5222 is
		// returned.
		assertEquals(636, rd.getIntValueOrDefault("provisioning.LDAP_PORT", 389));
		assertEquals(5222, rd.getIntValueOrDefault("provisioning.IM_PORT", 5222));
		// "TRUE" in upper case reads as true.
		assertTrue(rd.getBoolValueOrDefault("provisioning.CERT_CHECK", false));
		assertTrue(rd.getBoolValueOrDefault("provisioning.SIPURI", true));
		assertFalse(rd.getBoolValueOrDefault("provisioning.MISSING", false));
	}

	@Test
	public void arraysCollectRepeatedValues() {
		String data = "<answer><codecs><enabledCodec>PCMA</enabledCodec><enabledCodec>G722</enabledCodec></codecs></answer>";
		// The second constructor argument names the path whose repeated values are collected;
		// getArray returns them in document order.
		ResponseData rd = new ResponseData(answer("getDeviceAudio", "SUCCESS", "", "", data), "codecs.enabledCodec");
		assertEquals(Arrays.asList("PCMA", "G722"), rd.getArray("codecs.enabledCodec"));
		// A path that was not collected gives an empty list.
		assertTrue(rd.getArray("codecs.other").isEmpty());
	}

	@Test
	public void listRowsAreTheRecordsBelowTheAnswer() {
		String data = "<answer><callLog><id>1</id><callType>VOICE</callType><duration>12</duration><seen>true</seen>"
				+ "<callStart>2021-03-14T15:09:26Z</callStart></callLog>"
				+ "<callLog><id>2</id><duration>x</duration><callStart>1615734566000</callStart></callLog>"
				+ "<count>2</count></answer>";
		ResponseDataList list = new ResponseDataList(answer("getCallLogByUserId", "SUCCESS", "", "", data));
		// Only the two callLog elements become rows; count is not a record.
		assertEquals(2, list.length());
		assertEquals("1", list.getValueAtIndex(0, "id"));
		assertEquals("VOICE", list.getValueAtIndex(0, "callType"));
		assertEquals(12, list.getIntValueAtIndex(0, "duration"));
		// The duration "x" does not parse and reads as 0.
		assertEquals(0, list.getIntValueAtIndex(1, "duration"));
		assertTrue(list.getBoolValueAtIndex(0, "seen"));
		// A row without a seen field reads as false.
		assertFalse(list.getBoolValueAtIndex(1, "seen"));
		// The ISO 8601 text and the epoch-millisecond text give the same instant, 1615734566000.
		assertEquals(1615734566000L, list.getISO8601TimeAtIndex(0, "callStart"));
		assertEquals(1615734566000L, list.getISO8601TimeAtIndex(1, "callStart"));
		// A missing time field reads as 0.
		assertEquals(0L, list.getISO8601TimeAtIndex(1, "missing"));
		// An index past the last row gives "".
		assertEquals("", list.getValueAtIndex(5, "id"));
	}

	@Test
	public void aSingleWrapperOfRecordsIsLookedThrough() {
		String data = "<answer><features>"
				+ "<feature><featureName>CENTRALDND</featureName><status>ACTIVE</status><mode>USER</mode>"
				+ "<dndDevIds><devId>d1</devId><devId>d2</devId></dndDevIds></feature>"
				+ "<feature><featureName>CALL_FORWARD_BUSINESS_NUMBER</featureName>"
				+ "<whiteList><number>1</number><number>2</number></whiteList></feature>"
				+ "</features></answer>";
		// The single features wrapper is looked through, so its two feature elements become the
		// rows.
		ResponseDataList list = new ResponseDataList(answer("getFeaturesForUser", "SUCCESS", "", "", data));
		// Registering a wrapper and item name collects the repeated values below it under the
		// dotted key "dndDevIds.devId".
		list.addArray("dndDevIds", "devId");
		list.addArray("whiteList", "number");
		assertEquals(2, list.length());
		assertEquals("CENTRALDND", list.getValueAtIndex(0, "featureName"));
		Map<String, String> fields = list.getHashMapAtIndex(0);
		assertEquals("USER", fields.get("mode"));
		// The row's map keeps only the first collected value, d1, under that key.
		assertEquals("d1", fields.get("dndDevIds.devId"));
		assertEquals(Arrays.asList("d1", "d2"), list.getArray("dndDevIds.devId"));
		assertEquals(Arrays.asList("1", "2"), list.getArray("whiteList.number"));

		// An empty wrapper gives no rows.
		ResponseDataList empty = new ResponseDataList(answer("getCallLogByUserId", "SUCCESS", "", "", "<answer><callLogs/></answer>"));
		assertEquals(0, empty.length());
		// A single record directly below answer gives one row.
		ResponseDataList one = new ResponseDataList(answer("queryMeetings", "SUCCESS", "", "",
				"<answer><meeting><id>7</id><groupName>Team</groupName></meeting></answer>"));
		assertEquals(1, one.length());
		assertEquals("Team", one.getValueAtIndex(0, "groupName"));
	}

	@Test
	public void namedListsAndItems() {
		String data = "<answer><devices><device><id>a</id></device><other><id>x</id></other><device><id>b</id></device></devices>"
				+ "<group><contact><contactId>c1</contactId></contact></group><group><contact><contactId>c2</contactId></contact></group>"
				+ "<pushTokens><pushToken><token>t1</token></pushToken></pushTokens></answer>";
		String a = answer("q", "SUCCESS", "", "", data);
		// With a list name and an item name, only device elements inside devices become rows, so
		// other is skipped and b is at index 1.
		ResponseDataList devices = new ResponseDataList(a, "devices", "device");
		assertEquals(2, devices.length());
		assertEquals("b", devices.getValueAtIndex(1, "id"));
		// An empty list name gathers the contact items from both group elements.
		ResponseDataList contacts = new ResponseDataList(a, "", "contact");
		assertEquals(2, contacts.length());
		assertEquals("c2", contacts.getValueAtIndex(1, "contactId"));
		// With only a list name, the children of pushTokens become the rows.
		ResponseDataList tokens = new ResponseDataList(a, "pushTokens");
		assertEquals(1, tokens.length());
		assertEquals("t1", tokens.getValueAtIndex(0, "token"));
		// A list name that is absent gives no rows.
		assertEquals(0, new ResponseDataList(a, "activityList").length());
		// A non-XML answer gives no rows, and its text becomes the result.
		assertEquals(0, new ResponseDataList("ConnectionError").length());
		assertEquals("ConnectionError", new ResponseDataList("ConnectionError").result);
	}

	@Test
	public void recordListsInsideARow() {
		String data = "<answer><contact><id>b1</id><numbers><number><id>3</id><number>+49301</number><type>200</type></number>"
				+ "<number><id>4</id><number>+49302</number><type>HOME</type></number></numbers></contact></answer>";
		ResponseDataList list = new ResponseDataList(answer("getAddressBookEntries", "SUCCESS", "", "", data));
		assertEquals(1, list.length());
		// getListAtIndex returns one map per repeated number record inside the row. The inner
		// number field is read apart from the record element of the same name.
		assertEquals(2, list.getListAtIndex(0, "numbers.number").size());
		assertEquals("+49302", list.getListAtIndex(0, "numbers.number").get(1).get("number"));
		assertEquals("HOME", list.getListAtIndex(0, "numbers.number").get(1).get("type"));
	}
}
