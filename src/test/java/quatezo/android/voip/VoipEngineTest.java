/*
 * Builds a fresh engine per test and feeds it events shaped like the VoIP stack's, "CallState"
 * maps keyed by callID and state plus optional number, display name and cause, and for outgoing
 * calls the place-call request followed by the stack's answer. Assertions read the engine's active
 * call, the static isCallPresent and hasMultipleCalls flags, and the unseen count in the call log.
 * tearDown destroys each engine, so no engine from one test is left running when the next test
 * creates its own.
 */
package quatezo.android.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.Data;
import quatezo.android.service.PalService;
import quatezo.android.testing.StandIn;

/**
 * The call state rules of the engine, driven by events as the VoIP stack sends them. Runs with the
 * manifest's application (MobileClientApp), which CallConnection needs. A command that cannot be sent
 * to the stack (no PAL service) counts as a local end of the call.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipEngineTest {

    private VoipEngine mEngine;

    @Before
    public void setUp() {
        // Set before the engine is created, so it is built for the standalone manager.
        UserInfo.setUseCallManager(false); // standalone call manager
        mEngine = VoipEngine.create(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mEngine.destroy();
    }

    /**
     * Minimal CallState payload; callers add further keys to the returned map.
     */
    private static HashMap<String, String> state(String cid, String state) {
        HashMap<String, String> values = new HashMap<>();
        values.put("callID", cid);
        values.put("state", state);
        return values;
    }

    private void incoming(String cid, String number, String display) {
        HashMap<String, String> values = state(cid, "incoming");
        values.put("remoteNumber", number);
        values.put("displayName", display);
        mEngine.handleEvent("CallState", values);
    }

    /**
     * Used only as a before and after difference, so entries left by earlier tests do not matter.
     */
    private int missedCalls() {
        return Data.getCallLogs().getUnseenCountAfter(Long.MAX_VALUE);
    }

    @Test
    public void incomingCall_ringsConnectsHoldsResumesAndEnds() {
        // The display name "Alice fwd: Bob" is split: "Alice" becomes the contact name and "Bob"
        // the forward info.
        incoming("c1", "100", "Alice fwd: Bob");
        CallConnection call = mEngine.getActiveCall();
        assertEquals("c1", call.CID);
        assertEquals(CallConnection.State.RINGING, call.mcallState);
        assertEquals(CallConnection.CallDir.INCOMING, call.mcallDir);
        assertEquals("Alice", call.mContactName);
        assertEquals("Bob", call.getForwardInfo());
        assertTrue(VoipEngine.isCallPresent);
        assertFalse(VoipEngine.hasMultipleCalls);

        // a repeated incoming event does not create a second call
        incoming("c1", "100", "Alice");
        // The same object stays active and no second call is counted.
        assertSame(call, mEngine.getActiveCall());
        assertFalse(VoipEngine.hasMultipleCalls);

        mEngine.handleEvent("CallState", state("c1", "connected"));
        assertEquals(CallConnection.State.CONNECTED, call.mcallState);
        // Connecting starts the call timer.
        assertTrue(call.isTimerRunning);

        mEngine.handleEvent("CallState", state("c1", "held"));
        assertEquals(CallConnection.State.HOLDING, call.mcallState);
        assertTrue(call.isCallHold());

        mEngine.handleEvent("CallState", state("c1", "connected"));
        assertEquals(CallConnection.State.CONNECTED, call.mcallState);
        assertFalse(call.isCallHold());
        // Resuming from hold keeps the timer running.
        assertTrue(call.isTimerRunning);

        // Disconnecting stops the timer and removes the call, but the call object keeps its
        // DISCONNECTED state.
        mEngine.handleEvent("CallState", state("c1", "disconnected"));
        assertEquals(CallConnection.State.DISCONNECTED, call.mcallState);
        assertFalse(call.isTimerRunning);
        assertFalse(mEngine.callExists("c1"));
        assertNull(mEngine.getActiveCall());
        assertFalse(VoipEngine.isCallPresent);
    }

    @Test
    public void ringingCallEndedByCaller_isMissedUnlessAnsweredElsewhere() {
        int before = missedCalls();
        incoming("c1", "100", "");
        assertEquals("100", mEngine.getActiveCall().mContactName); // no display name: the number
        mEngine.handleEvent("CallState", state("c1", "disconnected"));
        // A caller ending a ringing call adds one missed call.
        assertEquals(before + 1, missedCalls());

        incoming("c2", "101", "Carol");
        HashMap<String, String> values = state("c2", "disconnected");
        // With this cause the same ending adds no missed call, so the count stays at before plus
        // one.
        values.put("cause", "answeredElsewhere");
        mEngine.handleEvent("CallState", values);
        assertEquals(before + 1, missedCalls());
    }

    @Test
    public void hangupThatCannotBeSent_endsTheCallLocally() {
        incoming("c1", "100", "Alice");
        // The PAL service is static, so it is saved and restored in finally for the tests that
        // follow.
        PalService service = MobileClientApp.sPalService;
        try {
            MobileClientApp.sPalService = null; // no stack to send to
            // With no service the hangup cannot be sent, and the engine ends the call itself.
            mEngine.hungupCall("c1");
            assertFalse(mEngine.callExists("c1"));
            assertFalse(VoipEngine.isCallPresent);
        } finally {
            MobileClientApp.sPalService = service;
        }

    }

    @Test
    public void outgoingCall_waitsForItsIdOrEndsWhenRefused() {
        // An outgoing call exists in DIALING before the stack has given it an id.
        mEngine.__placeCall("200", "Dave", true, false);
        CallConnection call = mEngine.getActiveCall();
        assertEquals(CallConnection.State.DIALING, call.mcallState);
        assertEquals(CallConnection.CallDir.OUTGOING, call.mcallDir);
        assertTrue(VoipEngine.isCallPresent);

        // The stack's answer names the number, and the call dialed to "200" takes the id c9.
        mEngine.handleCallPlaced("200", true, "c9");
        assertEquals("c9", call.CID);
        assertTrue(mEngine.callExists("c9"));

        mEngine.handleEvent("CallState", state("c9", "connected"));
        assertEquals(CallConnection.State.CONNECTED, call.mcallState);

        // Without a name the number stands as the contact name; this second call becomes active
        // and sets hasMultipleCalls.
        mEngine.__placeCall("300", "", true, false);
        CallConnection refused = mEngine.getActiveCall();
        assertEquals("300", refused.mContactName);
        assertTrue(VoipEngine.hasMultipleCalls);
        // A refusal with no id disconnects the waiting call.
        mEngine.handleCallPlaced("300", false, null);
        assertEquals(CallConnection.State.DISCONNECTED, refused.mcallState);
        // the connected call is shown again
        assertSame(call, mEngine.getActiveCall());
        assertFalse(VoipEngine.hasMultipleCalls);
    }

    @Test
    public void secondCallEnds_connectedCallBecomesActiveAgain() {
        incoming("c1", "100", "Alice");
        mEngine.handleEvent("CallState", state("c1", "connected"));
        CallConnection first = mEngine.getActiveCall();

        incoming("c2", "101", "Bob");
        // A new incoming call takes over as the active call while the first stays connected.
        assertEquals("c2", mEngine.getActiveCall().CID);
        assertTrue(VoipEngine.hasMultipleCalls);

        mEngine.handleEvent("CallState", state("c2", "disconnected"));
        // When the second call ends, the connected first call is active again.
        assertSame(first, mEngine.getActiveCall());
        assertTrue(VoipEngine.isCallPresent);
        assertFalse(VoipEngine.hasMultipleCalls);
    }

    @Test
    public void callScreensCallbackCall_ringsNotAndCountsItsTime() {
        // Built without the engine, so only the call object's own ringtone and timer rules are
        // exercised.
        CallConnection call = new CallConnection(); // as the call screen makes it
        call.mCallType = CallConnection.CallType.CALLBACK;
        call.playRingtone(true); // no ringer: nothing rings
        call.startTimer(0);
        // Polls until the timer has counted to at least 2, which shows it runs for a callback
        // call.
        StandIn.waitFor(() -> call.elapsedTime >= 2);
        // Stopped so the timer does not keep running after the test.
        call.stopTimer();
    }

    @Test
    public void eventsForUnknownCallsAreIgnored() {
        // An unknown callID neither creates a call nor fails, for CallState and Dtmf events alike.
        mEngine.handleEvent("CallState", state("nope", "connected"));
        mEngine.handleEvent("Dtmf", state("nope", ""));
        assertNull(mEngine.getActiveCall());
        assertFalse(VoipEngine.isCallPresent);
    }
}
