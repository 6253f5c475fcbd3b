package quatezo.android.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quatezo.android.testing.StandIn.pbx;
import static quatezo.android.testing.StandIn.waitFor;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelecomManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import SelbeBex.api.PalApi;

import pbx.PbxCalls;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.R;
import quatezo.android.app.UserInfo;
import quatezo.android.app.VoipInterface;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Data;
import quatezo.android.service.PalService;
import quatezo.android.service.PalServiceListener;
import quatezo.android.testing.StandIn;

/**
 * VoIP calls end to end: attached to the stand-in PBX behind the licence check, the call monitor
 * started as the service starts it, calls placed through the dialer and rung by the stand-in, and
 * the call screen driven through its buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
    private static final String BOB = "+4930123452";    // answers after a while (pbx-data.json "calls")
    private static final String CAROL = "+4930123453";  // never answers by itself

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        assertEquals(7, StandIn.attach());
        // The PAL service of an earlier test outlives that test's application (static state), so
        // its constructor did not publish the SDK to this one; publish it as at a process start.
        if (MobileClientApp.getPalApi() == null) {
            Field pal = PalService.class.getDeclaredField("sPal");
            pal.setAccessible(true);
            MobileClientApp.setPalApi((PalApi) pal.get(null));
        }
        StandIn.openMainScreen();
        UserInfo.setCallMode(CallMode.Type.VOIP.toUserInfoCode());
        shadowOf(mApp).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        voip().stopVoipMonitor();
    }

    /**
     * The VoIP module as DialerUtility calls it in VoIP mode. The dialer itself refuses to dial
     * while the app is not attached, which it is not behind the licence check.
     */
    private static VoipInterface voip() {
        return ModuleManager.getModuleManager().getVoipInterface();
    }

    private static PbxCalls calls() {
        return pbx().getState().calls();
    }

    private void startMonitor(boolean telecom) {
        UserInfo.setUseCallManager(telecom);
        voip().startVoipMonitor();
        waitFor(() -> calls().isRegistered("alice"));
    }

    /** The call screen the engine started, created as the platform creates it. */
    private CallScreenActivity openCallScreen() {
        return callScreen().get();
    }

    private ActivityController<CallScreenActivity> callScreen() {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(mApp).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(CallScreenActivity.class.getName())) {
                    started[0] = i;
                }
            }
            return started[0] != null;
        });
        return Robolectric.buildActivity(CallScreenActivity.class, started[0]).setup();
    }

    private static String text(CallScreenActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void click(CallScreenActivity screen, int id) {
        screen.findViewById(id).performClick();
        StandIn.idle();
    }

    private static CallConnection activeCall() {
        return VoipEngine.getInstance().getActiveCall();
    }

    private static int panel(CallScreenActivity screen) {
        return ((ViewFlipper) screen.findViewById(R.id.inCallPanel)).getDisplayedChild();
    }

    private static JsonObject lastCall() {
        List<JsonObject> all = calls().calls();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static String state(JsonObject call) {
        return call.get("state").getAsString();
    }

    @Test
    public void outgoingCallThroughTelecom_ringsIsAnsweredAndEndsWithTheEndButton() {
        startMonitor(true);
        TelecomManager telecom = (TelecomManager) mApp.getSystemService(Context.TELECOM_SERVICE);
        shadowOf(telecom).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);

        voip().placeCall(CAROL, "", true);
        CallScreenActivity screen = openCallScreen();
        waitFor(() -> lastCall() != null && state(lastCall()).equals("alerting"));
        String id = lastCall().get("callID").getAsString();
        assertEquals("outgoing", lastCall().get("direction").getAsString());
        assertEquals(CAROL, text(screen, R.id.ContactNameOrNumber));
        waitFor(() -> text(screen, R.id.callTime).startsWith(mApp.getString(R.string.call_state_ringing)));
        assertEquals(1, panel(screen));

        calls().answer(id); // the far end answers (README: answer CALLID)
        waitFor(() -> text(screen, R.id.callTime).matches("\\d\\d:\\d\\d"));
        assertTrue(VoipEngine.isCallPresent);

        screen.findViewById(R.id.endButton).performClick();
        waitFor(() -> state(calls().call(id)).equals("ended"));
        assertEquals("local", calls().call(id).get("cause").getAsString());
        waitFor(() -> screen.isFinishing());
        assertFalse(VoipEngine.isCallPresent);
    }

    @Test
    public void incomingCall_showsTheCallerAndIsAnsweredHeldKeyedMutedRecordedAndEnded() {
        // the contacts page's refresh loads the address book
        MobileClientApp.sPalService.palGetAddressBook(ServerInfo.getContactsModifiedOn(), new PalServiceListener());
        waitFor(() -> Data.getAddressBook().getContactByNumber(BOB) != null);
        startMonitor(false);

        String id = calls().ring("alice", BOB, "", false); // README: ring alice +4930123452
        ActivityController<CallScreenActivity> controller = callScreen();
        CallScreenActivity screen = controller.get();
        assertEquals("Bob Baker", text(screen, R.id.ContactNameOrNumber));
        assertEquals(0, panel(screen));

        click(screen, R.id.answerButton);
        waitFor(() -> state(calls().call(id)).equals("connected"));
        waitFor(() -> text(screen, R.id.callTime).matches("\\d\\d:\\d\\d"));
        assertEquals(1, panel(screen));

        click(screen, R.id.actionHold);
        waitFor(() -> activeCall().mcallState == CallConnection.State.HOLDING);
        click(screen, R.id.actionHold);
        waitFor(() -> activeCall().mcallState == CallConnection.State.CONNECTED);
        assertEquals("[\"incoming\",\"connected\",\"held\",\"connected\"]", calls().call(id).get("history").toString());

        click(screen, R.id.actionKeypad);
        assertEquals(2, panel(screen));
        click(screen, R.id.keypad5);
        click(screen, R.id.keypadHash);
        waitFor(() -> calls().call(id).get("dtmf").getAsString().equals("5#"));
        click(screen, R.id.keypadHide);
        assertEquals(1, panel(screen));

        click(screen, R.id.actionMute);
        assertTrue(activeCall().isMute());
        assertTrue(screen.findViewById(R.id.actionMute).isSelected());

        click(screen, R.id.actionRecord);
        waitFor(() -> activeCall().isRecording());
        assertEquals("true", calls().call(id).get("recording").getAsString());

        // leaving the screen posts the ongoing notification that reopens it
        controller.pause();
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(CallScreenActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        controller.resume();

        click(screen, R.id.endButton);
        waitFor(() -> state(calls().call(id)).equals("ended"));
        waitFor(() -> screen.isFinishing());
        assertFalse(activeCallExists());
    }

    private static boolean activeCallExists() {
        return VoipEngine.getInstance() != null && VoipEngine.getInstance().getActiveCall() != null;
    }

    @Test
    public void ringingCallSentToVoicemail_endsAtTheStandIn() {
        startMonitor(false);
        String id = calls().ring("alice", "+498912345", "Dan Dorn", false);
        CallScreenActivity screen = openCallScreen();
        assertEquals("Dan Dorn", text(screen, R.id.ContactNameOrNumber));
        View voicemail = screen.findViewById(R.id.VoicemailFrame);
        assertEquals(View.VISIBLE, voicemail.getVisibility());

        click(screen, R.id.VoicemailFrame);
        assertFalse(voicemail.isEnabled());
        assertTrue(screen.findViewById(R.id.MessageFrame).isEnabled());
        waitFor(() -> state(calls().call(id)).equals("ended"));
        assertEquals("voicemail", calls().call(id).get("deflectedTo").getAsString());
        waitFor(() -> screen.isFinishing());
    }

    @Test
    public void callerGivesUp_missedCallCountedAndCallLogQueriedAgain() {
        startMonitor(false);
        int missed = Data.getCallLogs().getUnseenCountAfter(Long.MAX_VALUE);
        String id = calls().ring("alice", CAROL, "Carol Clark", false);
        CallScreenActivity screen = openCallScreen();

        calls().hangup(id); // README: hangup CALLID
        waitFor(() -> screen.isFinishing());
        assertEquals(missed + 1, Data.getCallLogs().getUnseenCountAfter(Long.MAX_VALUE));
        // the stand-in logged the missed call; the app fetches it a few seconds after the call
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VoipEngine.CALL_LOG_QUERY_DELAY));
        waitFor(() -> Data.getCallLogs().exists("cl-" + id));
        assertEquals(1, Data.getCallLogs().getById("cl-" + id).status);
    }

    @Test
    public void callToANumberTheStandInDoesNotKnow_endsByTheFarEnd() {
        startMonitor(false);
        voip().placeCall("+4940999999", "", true);
        CallScreenActivity screen = openCallScreen();
        waitFor(() -> lastCall() != null && state(lastCall()).equals("ended"));
        assertEquals("notFound", lastCall().get("cause").getAsString());
        waitFor(() -> screen.isFinishing());
        assertFalse(VoipEngine.isCallPresent);
    }

    @Test
    public void callbackStatusScreen_showsTheModeAndCancels() {
        VoipUtility.startCallScreenActivity(mApp, CallMode.Type.CALLBACK, BOB);
        CallScreenActivity screen = openCallScreen();
        assertEquals(mApp.getString(R.string.callback_initiated), text(screen, R.id.callModeText));
        assertEquals(1, panel(screen));

        click(screen, R.id.endButton);
        assertEquals(mApp.getString(R.string.dialer_call_cancelled), text(screen, R.id.callModeText));
        waitFor(() -> screen.isFinishing());
    }
}
