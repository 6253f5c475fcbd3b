/*
 * Feeds unsorted CallLog lists into CallLogs.merge and checks the grouped list built from them:
 * newest-first order by callStart, grouping of neighbouring entries of the same party and kind,
 * the filtered views, the unseen counters, and marking all as seen. The second test puts a
 * UmsMessage into Data before merging and expects it to appear as a virtual local entry. setUp
 * builds a new Data so the message store starts anew for each test.
 */
package quatezo.android.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.R;

/** CallLogs grouping and unseen counts with this CallLog's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallLogsGroupingTest {

    @Before
    public void setUp() {
        new Data(RuntimeEnvironment.getApplication());
    }

    private static CallLog log(String id, long start, CallLog.CallType type, CallLog.CallDirection direction,
                               int duration, String number, boolean seen) {
        CallLog c = new CallLog();
        c.callLogId = id;
        c.callStart = start;
        c.type = type;
        c.direction = direction;
        c.duration = duration;
        c.callPartyNumber = number;
        // markAsSeen(seen) sets the flag directly, so an entry can be built either seen or unseen.
        c.markAsSeen(seen);
        return c;
    }

    @Test
    public void groupsConsecutiveSameKindAndCountsUnseen() {
        ArrayList<CallLog> list = new ArrayList<>();
        list.add(log("1", 100, CallLog.CallType.VOICE, CallLog.CallDirection.INCOMING, 0, "200", false));
        list.add(log("2", 300, CallLog.CallType.VOICE, CallLog.CallDirection.INCOMING, 0, "200", false));
        // Entry 3 starts at 200, between entries 1 and 2. The expected groups therefore show merge
        // ordering by callStart rather than by input position.
        list.add(log("3", 200, CallLog.CallType.VOICE, CallLog.CallDirection.INCOMING, 0, "200", false));
        list.add(log("4", 400, CallLog.CallType.VOICE, CallLog.CallDirection.OUTGOING, 20, "200", true));
        list.add(log("5", 500, CallLog.CallType.VOICE_MAIL, CallLog.CallDirection.INCOMING, 0, "300", false));
        // This is the oldest entry, at 50, and its party is 400. It ends up as the fourth group,
        // apart from the three calls of party 200.
        list.add(log("_L_6", 50, CallLog.CallType.VOICE, CallLog.CallDirection.INCOMING, 0, "400", false));

        CallLogs callLogs = new CallLogs();
        // merge is expected to return 6, one for each entry in the list.
        assertEquals(6, callLogs.merge(list));

        List<GroupedCallLog> groups = callLogs.getGroupedCallLogList();
        // newest first: voicemail, outgoing, three missed calls of 200, local missed call
        assertEquals(4, groups.size());
        assertEquals("5", groups.get(0).getFirstCallLog().callLogId);
        assertEquals(R.string.calllog_voicemail, groups.get(0).getDescriptionId());
        assertEquals(R.string.calllog_detail_outgoing_call, groups.get(1).getDescriptionId());
        assertEquals(3, groups.get(2).size());
        assertEquals(R.string.calllog_missed_calls, groups.get(2).getDescriptionId());
        // The group leads with "2", the newest of the three missed calls at 300.
        assertEquals("2", groups.get(2).getFirstCallLog().callLogId);
        assertEquals(1, callLogs.getGroupedCallLogList(CallLogs.FILTER_VOICEMAIL).size());
        // The two missed groups are the three calls of 200 and the local call of 400.
        assertEquals(2, callLogs.getGroupedCallLogList(CallLogs.FILTER_MISSED).size());
        assertEquals(1, callLogs.getGroupedCallLogList(CallLogs.FILTER_OUTGOING).size());

        // unseen: three missed server calls and the voicemail; the local entry is stored as seen
        assertEquals(4, callLogs.getUnseenCount());
        assertEquals(1, callLogs.getUnseenVoicemailCount());
        assertEquals(0, callLogs.getUnseenFaxCount());
        // The voicemail at 500 is the newest unseen entry, so it is the first unseen.
        assertSame(callLogs.getById("5"), callLogs.getFirstUnseen());

        // markAsSeen is expected to return the four entries it changed. groups.get(2), fetched
        // before the call, reflects the change, so the groups hold the same CallLog objects the
        // store marks.
        assertEquals(4, callLogs.markAsSeen().size());
        assertEquals(0, callLogs.getUnseenCount());
        assertTrue(groups.get(2).isSeen());
    }

    @Test
    public void unlinkedUmsMessageBecomesVirtualEntry() {
        // No call log in the list refers to m1, so merging is expected to add a virtual entry for
        // it, and that entry comes first among the groups.
        Data.getUmsMessages().add(new UmsMessage("m1", UmsMessage.TYPE_FAX, UmsMessage.DIRECTION_INCOMING,
                "Ann", "sip:ann@x", 900, 0, false));
        ArrayList<CallLog> list = new ArrayList<>();
        list.add(log("1", 100, CallLog.CallType.VOICE, CallLog.CallDirection.OUTGOING, 5, "200", true));

        CallLogs callLogs = new CallLogs();
        callLogs.merge(list);
        List<GroupedCallLog> groups = callLogs.getGroupedCallLogList();

        assertEquals(2, groups.size());
        CallLog virtual = groups.get(0).getFirstCallLog();
        assertEquals("LOCAL", virtual.callLogId);
        assertTrue(virtual.isLocal() && virtual.isFax());
        // The virtual entry must refer to the very UmsMessage object that the store returns for
        // "m1".
        assertSame(Data.getUmsMessages().getByMessageId("m1"), virtual.getUmsMessage());
    }
}
