/*
 * Tests, under Robolectric with a plain Application, how VoipPalEng turns stack answers into a
 * key-value map, builds a CallInfo3rdParty from prefixed event keys, and escapes text for XML.
 * Each test uses static members only and shares no state with the others.
 */
package quatezo.android.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

/**
 * How answers of the VoIP stack are read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VoipPalEngTest {

    @Test
    public void parseAnswer_envelopeFirstAndPlainText() {
        // The envelope's own fields and the children of answer are expected to land in one flat
        // map.
        HashMap<String, String> values = VoipPalEng.parseAnswer(
                "<palAnswer><method>monitorCalls</method><result>SUCCESS</result><event>CallState</event>"
                        + "<answer><callID>7</callID><state>incoming</state><result>inner</result></answer></palAnswer>");
        assertEquals("CallState", values.get("event"));
        assertEquals("7", values.get("callID"));
        // The outer result is expected here, not the inner answer's "inner", so on a clashing key
        // the envelope wins.
        assertEquals("SUCCESS", values.get("result"));

        // A reply without markup is expected under the key "result" as it stands.
        assertEquals("success", VoipPalEng.parseAnswer("success").get("result"));
        assertTrue(VoipPalEng.parseAnswer("").isEmpty());
    }

    @Test
    public void callInfo3rdParty_textStyleAndColors() {
        HashMap<String, String> values = new HashMap<>();
        // With no "line1Text" key, fromEvent is expected to give null.
        assertNull(VoipPalEng.CallInfo3rdParty.fromEvent(values, "line1"));

        // Each key is the prefix plus a suffix, such as "line1" + "Text".
        values.put("line1Text", "Queue A");
        values.put("line1Bold", "true");
        values.put("line1Align", "right");
        values.put("line1Color", "#FF0000");
        values.put("line1BgColor", "bad");
        VoipPalEng.CallInfo3rdParty info = VoipPalEng.CallInfo3rdParty.fromEvent(values, "line1");
        assertEquals("Queue A", info.text);
        assertTrue(info.text_bold);
        assertEquals(Gravity.RIGHT, info.text_gravity);
        assertEquals(0xFFFF0000, info.text_color); // opaque when no alpha is given
        assertEquals(-1, info.text_bgcolor);       // unreadable: keep the current color
    }

    @Test
    public void escape_keepsXmlIntact() {
        // Each "&" in the input is expected to become "&amp;" exactly once, alongside the escaped
        // angle brackets.
        assertEquals("a&lt;b&gt;&amp;", VoipPalEng.escape("a<b>&"));
        assertEquals("", VoipPalEng.escape(null));
    }
}
