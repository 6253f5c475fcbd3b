/*
 * Builds XML call-control payloads, sends each as a PAL transaction tagged with the VoIP stack,
 * and turns the XML answers into flat maps for a listener. Public methods build their data with
 * escape and callId, then go through command or send; newTransactionId first checks that the PAL
 * service exists. send hands a VoipPalResult to PalApi.invokeCommand, and its callback runs
 * parseAnswer and collect before onAnswer. The only shared state is mMonitorTransactionId, which
 * startMonitorCalls sets and stopMonitorCalls reads, so a stop only does something after a start.
 */
package quatezo.android.voip;

import android.view.Gravity;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import SelbeBex.api.PalApi;
import SelbeBex.api.PalCmd;
import SelbeBex.api.PalResult;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;

/**
 * The PAL side of the VoIP engine: every call command goes to the SDK as a transaction of the VoIP
 * stack, and the call monitor transaction stays open and delivers the call events. Answers are
 * flattened into a map (element name to text) and handed to the listener, which is the engine.
 */
public class VoipPalEng {

    private static final String LOG_TAG = "VoipPalEng";

    /**
     * send appends this after the data of every payload, so it always ends up as the last element.
     */
    private static final String STACK = "<stack>VoIP</stack>";

    /**
     * Up to two text lines a third party (e.g. a call center application) puts on the call screen.
     * -1 in a color means: keep the current color.
     */
    public static class CallInfo3rdParty {
        public String text = "";
        public boolean text_bold = false;
        public boolean text_italic = false;
        public boolean text_underline = false;
        /**
         * An event with no Align value, or one other than left or right, keeps this centered
         * default.
         */
        public int text_gravity = Gravity.CENTER_HORIZONTAL;
        public int text_color = -1;
        public int text_bgcolor = -1;

        /**
         * Reads "<prefix>Text", "<prefix>Bold", ... from an event; null when the event has no text
         * for this line. Colors are "#RRGGBB" or "#AARRGGBB".
         */
        static CallInfo3rdParty fromEvent(HashMap<String, String> values, String prefix) {
            String text = values.get(prefix + "Text");
            // Only a missing text yields null; an empty text still produces an object.
            if (text == null) {
                return null;
            }
            CallInfo3rdParty info = new CallInfo3rdParty();
            info.text = text;
            // Only a case-insensitive "true" sets a flag; a missing value or any other text leaves
            // it false.
            info.text_bold = "true".equalsIgnoreCase(values.get(prefix + "Bold"));
            info.text_italic = "true".equalsIgnoreCase(values.get(prefix + "Italic"));
            info.text_underline = "true".equalsIgnoreCase(values.get(prefix + "Underline"));
            String align = values.get(prefix + "Align");
            if ("left".equalsIgnoreCase(align)) {
                info.text_gravity = Gravity.LEFT;
            } else if ("right".equalsIgnoreCase(align)) {
                info.text_gravity = Gravity.RIGHT;
            }
            info.text_color = parseColor(values.get(prefix + "Color"));
            info.text_bgcolor = parseColor(values.get(prefix + "BgColor"));
            return info;
        }

        /**
         * A missing value, or one without a leading '#', or one that is not hex gives -1. For
         * example "#FF0000" parses to 0xFF0000, gets full alpha to become 0xFFFF0000, and returns
         * -65536.
         */
        private static int parseColor(String value) {
            if (value == null || !value.startsWith("#")) {
                return -1;
            }
            try {
                // A long is used so eight-digit values above 0x7FFFFFFF still parse; the int cast
                // keeps the low 32 bits. Other lengths are not rejected: "#FFF" returns 0x00000FFF
                // with zero alpha.
                long color = Long.parseLong(value.substring(1), 16);
                if (value.length() == 7) {
                    color |= 0xFF000000L;
                }
                return (int) color;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    /**
     * Receives the answers and events of the VoIP stack, off the UI thread.
     */
    interface Listener {
        void onVoipEvent(String event, HashMap<String, String> values);
        void onCallPlaced(String number, boolean success, HashMap<String, String> values);
    }

    private final Listener mListener;

    /**
     * Transaction of the open call monitor, -1 while none runs.
     */
    private long mMonitorTransactionId = -1;

    VoipPalEng(Listener listener) {
        mListener = listener;
    }

    boolean isMonitoring() {
        return mMonitorTransactionId != -1;
    }

    /**
     * Registers with the SIP server and opens the call monitor: every later answer of this
     * transaction is an event.
     */
    void startMonitorCalls(String sipUri) {
        // The monitor ID is set before any answer arrives, so a second start is refused even while
        // the first is still pending.
        if (isMonitoring()) {
            ClientLog.i(LOG_TAG, "startMonitorCalls: already started");
            return;
        }
        long transId = newTransactionId();
        if (transId < 0) {
            return;
        }
        // The ID is stored before sending, so stopMonitorCalls can name this transaction even
        // before its first answer.
        mMonitorTransactionId = transId;
        String data = "<sipUri>" + escape(sipUri) + "</sipUri>";
        send(transId, "monitorCalls", data, new VoipPalResult() {
            @Override
            void onAnswer(HashMap<String, String> values) {
                String event = values.get("event");
                // An answer without an event element is the transaction's own result rather than a
                // call event, so it is only logged.
                if (event == null || event.isEmpty()) {
                    ClientLog.i(LOG_TAG, "monitorCalls answer result=" + values.get("result"));
                    return;
                }
                mListener.onVoipEvent(event, values);
            }
        });
    }

    public void stopMonitorCalls() {
        if (!isMonitoring()) {
            ClientLog.e(LOG_TAG, "stopMonitorCalls: no monitor started");
            return;
        }
        // Stopping is a separate transaction that names the monitor's ID. The field is cleared
        // before sending, so the engine reads as stopped even when command returns false for lack
        // of a PAL service.
        String data = "<transactionID>" + mMonitorTransactionId + "</transactionID>";
        mMonitorTransactionId = -1;
        command("stopMonitorCalls", data);
    }

    /**
     * The answer carries the call id of the new call, or an error result.
     */
    void placeCall(final String number, boolean voip, boolean video) {
        // Booleans are rendered as "true" or "false". callType is "csta" whenever voip is false.
        String data = "<destinationUri>" + escape(number) + "</destinationUri>"
                + "<callType>" + (voip ? "voip" : "csta") + "</callType>"
                + "<video>" + video + "</video>";
        long transId = newTransactionId();
        if (transId < 0) {
            // Without a transaction the failure is reported at once with an empty map rather than
            // through an answer.
            mListener.onCallPlaced(number, false, new HashMap<String, String>());
            return;
        }
        send(transId, "placeCall", data, new VoipPalResult() {
            @Override
            void onAnswer(HashMap<String, String> values) {
                String result = values.get("result");
                String cid = values.get("callID");
                // A call ID is required, and the result must be absent, empty or SUCCESS. For
                // example callID "5" with no result is true, callID "5" with result "FAILURE" is
                // false, and no callID is false whatever the result.
                boolean success = cid != null && !cid.isEmpty()
                        && (result == null || result.isEmpty() || result.equalsIgnoreCase("SUCCESS"));
                mListener.onCallPlaced(number, success, values);
            }
        });
    }

    boolean answerCall(String cid, boolean video) {
        // These command methods return true as soon as the command is sent; the stack's answer is
        // only logged, so true does not mean it was accepted.
        return command("answerCall", callId(cid) + "<video>" + video + "</video>");
    }

    boolean hangupCall(String cid) {
        return command("hangupCall", callId(cid));
    }

    boolean holdCall(String cid) {
        return command("holdCall", callId(cid));
    }

    boolean unholdCall(String cid) {
        return command("unholdCall", callId(cid));
    }

    boolean muteCall(String cid, boolean mute) {
        return command("muteCall", callId(cid) + "<mute>" + mute + "</mute>");
    }

    boolean startRecording(String cid) {
        return command("startCallRecording", callId(cid));
    }

    boolean stopRecording(String cid) {
        return command("stopCallRecording", callId(cid));
    }

    /**
     * Forwards a ringing call to the user's voicemail.
     */
    boolean deflectToVoicemail(String cid) {
        return command("deflectCall", callId(cid) + "<destination>voicemail</destination>");
    }

    boolean transferCall(String cid, String number) {
        return command("transferCall", callId(cid) + "<destinationUri>" + escape(number) + "</destinationUri>");
    }

    boolean conferenceCalls(String cid, String otherCid) {
        return command("conferenceCalls", callId(cid) + "<otherCallID>" + escape(otherCid) + "</otherCallID>");
    }

    boolean sendDtmf(String cid, String digits) {
        return command("sendDtmf", callId(cid) + "<digits>" + escape(digits) + "</digits>");
    }

    boolean setNetworkStatus(boolean available) {
        return command("setNetworkStatus", "<available>" + available + "</available>");
    }

    boolean setNetworkAvailability(String cid, String level) {
        // A null cid leaves out the callID element entirely, and level is inserted as given.
        return command("setNetworkAvailability", (cid != null ? callId(cid) : "") + "<level>" + level + "</level>");
    }

    boolean initHocis(boolean automatic) {
        return command("initHocis", "<automatic>" + automatic + "</automatic>"
                + "<rssi_switch_level>" + NetworkAvailability.RSSI_SWITCH_LEVEL + "</rssi_switch_level>");
    }

    boolean putHocisEvent(int event) {
        return command("hocisEvent", "<event>" + event + "</event>");
    }

    ////////////////////////////////////////////////////////////////////////
    // internal
    ////////////////////////////////////////////////////////////////////////

    private static String callId(String cid) {
        // A null cid becomes an empty callID element, because escape returns "" for null.
        return "<callID>" + escape(cid) + "</callID>";
    }

    /**
     * A command whose answer is only logged.
     */
    private boolean command(final String name, String data) {
        // This returns false only when no transaction ID could be obtained.
        long transId = newTransactionId();
        if (transId < 0) {
            return false;
        }
        send(transId, name, data, new VoipPalResult() {
            @Override
            void onAnswer(HashMap<String, String> values) {
                ClientLog.i(LOG_TAG, name + " answer result=" + values.get("result"));
            }
        });
        return true;
    }

    private long newTransactionId() {
        // Both the service and the API must exist; send dereferences both without checking and
        // relies on this guard having passed.
        if (MobileClientApp.sPalService == null || MobileClientApp.getPalApi() == null) {
            ClientLog.e(LOG_TAG, "no PAL service, command dropped");
            return -1;
        }
        return MobileClientApp.sPalService.getNewTransactionId();
    }

    private void send(long transId, String name, String data, PalResult result) {
        PalApi pal = MobileClientApp.getPalApi();
        ClientLog.d(LOG_TAG, "send " + name + " transId=" + transId);
        // The payload is the data followed by the stack element, for example
        // "<callID>7</callID><stack>VoIP</stack>", sent under the PAL service's user ID.
        pal.invokeCommand(MobileClientApp.sPalService.getUserId(), transId,
                PalCmd.transaction(name, data + STACK), result);
    }

    static String escape(String text) {
        if (text == null) {
            return "";
        }
        // '&' has to be replaced first, or the '&' of "&lt;" would be escaped again: "a<b" becomes
        // "a&lt;b" instead of "a&amp;lt;b". Quotes are left as they are.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Flattens an answer: the text of every element without child elements, first occurrence
     * wins, so envelope fields (result, event, progress) come before the ones of the answer body.
     */
    static HashMap<String, String> parseAnswer(String answer) {
        HashMap<String, String> values = new HashMap<>();
        // A null or blank answer gives an empty map, so callers get null for every key.
        if (answer == null || answer.trim().isEmpty()) {
            return values;
        }
        // Any parse failure, not only a plain-text answer, stores the whole trimmed answer under
        // "result". For example " success " gives result="success".
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(answer)));
            collect(doc.getDocumentElement(), values);
        } catch (Exception e) {
            // a plain text answer such as "success"
            values.put("result", answer.trim());
        }
        return values;
    }

    private static void collect(Element element, HashMap<String, String> values) {
        NodeList children = element.getChildNodes();
        boolean hasElements = false;
        // The recursion is depth-first in document order, so the earliest leaf wins. For example
        // <a><result>OK</result><b><result>X</result></b></a> gives result=OK.
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                hasElements = true;
                collect((Element) child, values);
            }
        }
        // Only leaves are stored, and an empty leaf stores "". An element that has child elements
        // loses its own text, and the root element is stored only when it has no children.
        if (!hasElements && !values.containsKey(element.getTagName())) {
            values.put(element.getTagName(), element.getTextContent().trim());
        }
    }

    /**
     * Adapts the SDK callback to a parsed map: each transaction answer is flattened by parseAnswer
     * before it reaches onAnswer.
     */
    private abstract static class VoipPalResult implements PalResult {
        abstract void onAnswer(HashMap<String, String> values);

        @Override
        public void palAttachCallback(int userid, int result, String answer) {
            // Only result callbacks carry answers here; an attach callback is logged and otherwise
            // ignored.
            ClientLog.d(LOG_TAG, "palAttachCallback not expected");
        }

        @Override
        public void palResultCallback(int userid, long transid, String answer) {
            // This runs once per answer, so the monitor transaction reaches its onAnswer many
            // times while command transactions usually reach it once.
            onAnswer(parseAnswer(answer));
        }
    }
}
