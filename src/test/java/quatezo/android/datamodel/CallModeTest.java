/*
 * Checks that CallMode.Type converts both ways between its constants, their string form and
 * UserInfo's integer codes. INVALID results from null, an unknown name or an unknown code.
 */
package quatezo.android.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import quatezo.android.app.UserInfo;

public class CallModeTest {

    @Test
    public void callModeParsesNamesAndUserInfoCodes() {
        assertEquals(CallMode.Type.CALLBACK_DTMF, CallMode.Type.fromString("callback_dtmf"));
        assertEquals(CallMode.Type.INVALID, CallMode.Type.fromString(null));
        assertEquals(CallMode.Type.INVALID, CallMode.Type.fromString("GSM"));
        // Every constant, INVALID included, must survive a round trip through both its string and
        // its user-info code.
        for (CallMode.Type type : CallMode.Type.values()) {
            assertEquals(type, CallMode.Type.fromString(type.toString()));
            assertEquals(type, CallMode.Type.fromUserInfoCode(type.toUserInfoCode()));
        }
        assertEquals(UserInfo.CALLMODE_CALLTHROUGH_DTMF, CallMode.Type.CALLTHROUGH_DTMF.toUserInfoCode());
        assertEquals(CallMode.Type.INVALID, CallMode.Type.fromUserInfoCode(77));
        assertFalse(CallMode.Type.INVALID.isValid());
    }
}
