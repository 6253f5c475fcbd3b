/*
 * Checks the predicates of a single CallLog: which ids count as local, how type, direction and
 * duration decide between missed, answered, voicemail and outgoing, when one entry may be grouped
 * with another, and how anonymity and the display name are derived. The log helper sets only id,
 * type, direction, duration and party number. Tests set other fields, such as messageId and
 * callPartyName, afterwards where they need them.
 */
package quatezo.android.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallLogTest {

    private static CallLog log(String id, CallLog.CallType type, CallLog.CallDirection direction, int duration, String number) {
        CallLog c = new CallLog();
        c.callLogId = id;
        c.type = type;
        c.direction = direction;
        c.duration = duration;
        c.callPartyNumber = number;
        return c;
    }

    @Test
    public void localIdsAreRecognised() {
        // Three id forms are expected to be local: a "_L_" prefix, a "_TMP_" prefix followed by
        // digits, and the literal "LOCAL". A plain numeric server id is not local.
        assertTrue(log("_L_12", CallLog.CallType.VOICE, CallLog.CallDirection.INCOMING, 0, "1").isLocal());
        assertTrue(log("_TMP_1700000000000", CallLog.CallType.VOICE, CallLog.CallDirection.OUTGOING, 0, "1").isLocal());
        assertTrue(log("LOCAL", CallLog.CallType.FAX, CallLog.CallDirection.INCOMING, 0, "1").isLocal());
        assertFalse(log("4711", CallLog.CallType.VOICE, CallLog.CallDirection.INCOMING, 0, "1").isLocal());
    }

    @Test
    public void kindsExcludeEachOther() {
        // An incoming voice call with duration 0 is expected to be missed, and with duration 30
        // answered. The kinds exclude each other: a missed call is not also incoming, and a
        // voicemail is neither missed nor incoming.
        CallLog missed = log("1", CallLog.CallType.VOICE, CallLog.CallDirection.INCOMING, 0, "1");
        CallLog answered = log("2", CallLog.CallType.VOICE, CallLog.CallDirection.INCOMING, 30, "1");
        CallLog voicemail = log("3", CallLog.CallType.VOICE_MAIL, CallLog.CallDirection.INCOMING, 0, "1");
        // An outgoing call with duration 0 is still outgoing and not missed, so the zero-duration
        // rule only applies to incoming calls.
        CallLog outgoing = log("4", CallLog.CallType.VOICE, CallLog.CallDirection.OUTGOING, 0, "1");

        assertTrue(missed.isMissed());
        assertFalse(missed.isIncoming());
        assertTrue(answered.isIncoming());
        assertFalse(answered.isMissed());
        assertTrue(voicemail.isVoicemail());
        assertFalse(voicemail.isMissed() || voicemail.isIncoming());
        assertTrue(outgoing.isOutgoing());
        assertFalse(outgoing.isMissed());
    }

    @Test
    public void groupsOnlySamePartyAndKindWithoutMessages() {
        // All five are incoming voice entries. The three that may not group each differ from
        // missed1 in one respect: the party number, the duration (answered rather than missed), or
        // an attached messageId. Only missed2 matches in all three and is expected to group. A
        // null predecessor never groups.
        CallLog missed1 = log("1", CallLog.CallType.VOICE, CallLog.CallDirection.INCOMING, 0, "100");
        CallLog missed2 = log("2", CallLog.CallType.VOICE, CallLog.CallDirection.INCOMING, 0, "100");
        CallLog otherParty = log("3", CallLog.CallType.VOICE, CallLog.CallDirection.INCOMING, 0, "200");
        CallLog answered = log("4", CallLog.CallType.VOICE, CallLog.CallDirection.INCOMING, 10, "100");
        CallLog withMessage = log("5", CallLog.CallType.VOICE, CallLog.CallDirection.INCOMING, 0, "100");
        withMessage.messageId = "m1";

        assertTrue(missed2.canBeGrouped(missed1));
        assertFalse(otherParty.canBeGrouped(missed1));
        assertFalse(answered.canBeGrouped(missed1));
        assertFalse(withMessage.canBeGrouped(missed1));
        assertFalse(missed1.canBeGrouped(null));
        assertTrue(withMessage.hasUmsMessage());
    }

    @Test
    public void anonymousAndContactName() {
        // An empty party number and the word "Anonymous" both count as anonymous. getContactName
        // falls back to the number until callPartyName is set.
        CallLog c = log("1", CallLog.CallType.VOICE, CallLog.CallDirection.INCOMING, 0, "");
        assertTrue(c.isAnonymous());
        c.callPartyNumber = "Anonymous";
        assertTrue(c.isAnonymous());
        c.callPartyNumber = "0301234";
        assertFalse(c.isAnonymous());
        assertEquals("0301234", c.getContactName());
        c.callPartyName = "Ann";
        assertEquals("Ann", c.getContactName());
    }
}
