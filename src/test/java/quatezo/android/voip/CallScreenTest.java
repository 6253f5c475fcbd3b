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
import android.view.KeyEvent;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelecomManager;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import pbx.PbxCalls;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.R;
import quatezo.android.app.UserInfo;
import quatezo.android.app.VoipInterface;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Data;
import quatezo.android.navigation.MainPhoneActivity;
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
    private MainPhoneActivity mMain;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        assertEquals(7, StandIn.attach());
        mMain = StandIn.openMainScreen();
        // The stand-in refuses the licence: MOBILE_COMMUNICATOR and the VoIP call mode are the
        // state a passed check leaves, set here in the test alone.
        ServerInfo.setMobileCommunicatorLicenseAvailability(true);
        UserInfo.setCallMode(CallMode.Type.VOIP.toUserInfoCode());
        shadowOf(mApp).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        voip().stopVoipMonitor();
    }

    /** The VoIP module as DialerUtility calls it in VoIP mode. */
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
        return Robolectric.buildActivity(CallScreenActivity.class, started(of(CallScreenActivity.class))).setup();
    }

    /** The next activity started that is wanted; looks before running the looper. */
    private Intent started(Predicate<Intent> wanted) {
        Intent[] found = new Intent[1];
        BooleanSupplier seen = () -> {
            for (Intent i; found[0] == null && (i = shadowOf(mApp).getNextStartedActivity()) != null; ) {
                found[0] = wanted.test(i) ? i : null;
            }
            return found[0] != null;
        };
        if (!seen.getAsBoolean()) {
            waitFor(seen);
        }
        return found[0];
    }

    private static Predicate<Intent> of(Class<?> activity) {
        return i -> i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName());
    }

    /** The main screen brought forward by the call screen for a dialing action. */
    private MainPhoneActivity mainScreenFor(String action) {
        Intent intent = started(of(MainPhoneActivity.class));
        assertEquals(action, intent.getStringExtra("action"));
        return Robolectric.buildActivity(MainPhoneActivity.class, intent).setup().get();
    }

    private static final int[] KEYS = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
            R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};

    /** Types the number on the dialer keypad (a long press on 0 gives '+') and presses dial. */
    private static void dial(MainPhoneActivity main, String number) {
        for (char c : number.toCharArray()) {
            View key = main.findViewById(c == '+' ? R.id.key_0 : KEYS[c - '0']);
            assertTrue(c == '+' ? key.performLongClick() : key.performClick());
            StandIn.idle();
        }
        main.findViewById(R.id.button_dial).performClick();
    }

    /** The screen closes itself; the platform then destroys it. */
    private static void closed(ActivityController<CallScreenActivity> controller) {
        waitFor(() -> controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    private static boolean key(CallScreenActivity screen, int code) {
        return screen.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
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
    public void callDialedThroughTelecom_isAnsweredConferencedTransferredAndLeftWithBack() {
        MobileClientApp.sPalService.palGetAddressBookComplete(new PalServiceListener());
        waitFor(() -> Data.getAddressBook().getContactByNumber(CAROL) != null);
        startMonitor(true);
        TelecomManager telecom = (TelecomManager) mApp.getSystemService(Context.TELECOM_SERVICE);
        shadowOf(telecom).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);

        dial(mMain, CAROL);
        CallScreenActivity screen = openCallScreen();
        waitFor(() -> lastCall() != null && state(lastCall()).equals("alerting"));
        String id = lastCall().get("callID").getAsString();
        assertEquals("outgoing", lastCall().get("direction").getAsString());
        assertEquals("Carol Clark", text(screen, R.id.ContactNameOrNumber)); // the dialer's contact name
        waitFor(() -> text(screen, R.id.callTime).startsWith(mApp.getString(R.string.call_state_ringing)));
        assertEquals(1, panel(screen));

        calls().answer(id); // the far end answers (README: answer CALLID)
        waitFor(() -> text(screen, R.id.callTime).matches("\\d\\d:\\d\\d"));
        assertTrue(VoipEngine.isCallPresent);
        assertFalse(key(screen, KeyEvent.KEYCODE_VOLUME_UP)); // in a call the volume keys set the volume
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800)); // the action buttons come 800 ms after dialing

        // conference: the main screen's dialer comes forward and calls Bob, who joins once he answers
        click(screen, R.id.actionConference);
        MainPhoneActivity conference = mainScreenFor("conference");
        dial(conference, BOB);
        waitFor(() -> activeCall() != null && activeCall().isInConference);
        // the next dial on that screen is an ordinary call, of only the number then typed
        assertEquals(MainPhoneActivity.DIALING_ACTION_DEFAULT, conference.getDialingAction());
        waitFor(() -> ((TextView) conference.findViewById(R.id.dialer_number)).getText().length() == 0);
        String bob = lastCall().get("callID").getAsString();
        assertEquals(bob, calls().call(id).get("conferenceWith").getAsString());
        assertEquals(BOB, lastCall().get("remoteNumber").getAsString());

        // transfer: the active call (Bob's) goes to the number dialed; Carol's call stays
        click(screen, R.id.actionTransfer);
        MainPhoneActivity transfer = mainScreenFor("transferCall");
        dial(transfer, "+4930123454");
        waitFor(() -> state(calls().call(bob)).equals("ended"));
        assertEquals("transferred", calls().call(bob).get("cause").getAsString());
        assertTrue(calls().call(bob).get("transferredTo").getAsString().contains("+4930123454"));
        waitFor(() -> activeCall().CID.equals(id) && !activeCall().isInConference);

        // Back leaves the screen; the connected call goes on
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        assertEquals("connected", state(calls().call(id)));

        // after the transfer a plain dial on the same main screen places a new call of that number alone
        dial(transfer, "+4933112233");
        waitFor(() -> !lastCall().get("callID").getAsString().equals(bob));
        assertEquals("+4933112233", lastCall().get("remoteNumber").getAsString());
    }

    @Test
    public void incomingCall_showsTheCallerAndIsAnsweredHeldKeyedMutedRecordedAndEnded() {
        // the whole address book (another test of the class kept its modified-on time)
        MobileClientApp.sPalService.palGetAddressBookComplete(new PalServiceListener());
        waitFor(() -> Data.getAddressBook().getContactByNumber(BOB) != null);
        startMonitor(false);

        String id = calls().ring("alice", BOB, "", false); // README: ring alice +4930123452
        ActivityController<CallScreenActivity> controller = callScreen();
        CallScreenActivity screen = controller.get();
        assertEquals("Bob Baker", text(screen, R.id.ContactNameOrNumber));
        assertEquals(0, panel(screen));
        assertTrue(key(screen, KeyEvent.KEYCODE_VOLUME_DOWN)); // silences the ringing, the call rings on
        assertEquals("incoming", state(calls().call(id)));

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
    public void ringingCalls_toVoicemail_rejectedWithSms_rejected_answeredWithVideo() {
        startMonitor(false);
        String id = calls().ring("alice", "+498912345", "Dan Dorn", true);
        ActivityController<CallScreenActivity> controller = callScreen();
        CallScreenActivity screen = controller.get();
        assertEquals("Dan Dorn", text(screen, R.id.ContactNameOrNumber));
        // a video call, and alice has the UC_VIDEO feature: answer with video is offered
        assertTrue(StandIn.shows(screen, R.string.incall_answer_video)); // the button's word shows with it
        View voicemail = screen.findViewById(R.id.VoicemailFrame);
        assertEquals(View.VISIBLE, voicemail.getVisibility());

        click(screen, R.id.VoicemailFrame);
        assertFalse(voicemail.isEnabled());
        assertTrue(screen.findViewById(R.id.MessageFrame).isEnabled());
        waitFor(() -> state(calls().call(id)).equals("ended"));
        assertEquals("voicemail", calls().call(id).get("deflectedTo").getAsString());
        closed(controller);

        // reject with SMS: the caller's number is chosen, the messaging app opens, the call ends
        String sms = calls().ring("alice", BOB, "", false);
        ActivityController<CallScreenActivity> second = callScreen();
        assertFalse(StandIn.shows(second.get(), R.string.incall_answer_video)); // no video
        click(second.get(), R.id.MessageFrame);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent message = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals(BOB, message.getStringExtra("address"));
        waitFor(() -> state(calls().call(sms)).equals("ended"));
        assertEquals("local", calls().call(sms).get("cause").getAsString());
        closed(second);

        String rejected = calls().ring("alice", CAROL, "", false);
        ActivityController<CallScreenActivity> third = callScreen();
        click(third.get(), R.id.rejectButton);
        waitFor(() -> state(calls().call(rejected)).equals("ended"));
        assertEquals("local", calls().call(rejected).get("cause").getAsString());
        closed(third);

        String video = calls().ring("alice", BOB, "", true); // README: ring alice +4930123452 video
        ActivityController<CallScreenActivity> fourth = callScreen();
        click(fourth.get(), R.id.answerVideoButton);
        waitFor(() -> state(calls().call(video)).equals("connected"));
        assertEquals("true", calls().call(video).get("answeredWithVideo").getAsString());
        assertEquals(1, panel(fourth.get()));
        assertEquals(View.VISIBLE, fourth.get().findViewById(R.id.videoFullLayout).getVisibility());
        click(fourth.get(), R.id.endButton);
        waitFor(() -> state(calls().call(video)).equals("ended"));
        closed(fourth);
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
    public void callEndedBeforeItsScreenStarted_theScreenStartsWithoutItAndCloses() {
        startMonitor(false);
        String id = calls().ring("alice", CAROL, "Carol Clark", false);
        ActivityController<CallScreenActivity> late = Robolectric.buildActivity(CallScreenActivity.class,
                started(of(CallScreenActivity.class))).create();
        calls().hangup(id);
        waitFor(() -> !activeCallExists());
        closed(late.start().resume());
    }

    @Test
    public void telecomRefusesBothCalls_toItsServiceBoundBeforeTheEngineStarted() {
        TelecomManager telecom = (TelecomManager) mApp.getSystemService(Context.TELECOM_SERVICE);
        shadowOf(telecom).setConnectionService(new C5ConnectionService()); // no engine yet
        startMonitor(true);
        dial(mMain, CAROL);
        calls().ring("alice", BOB, "", false);
        waitFor(() -> shadowOf(telecom).getAllIncomingCalls().size() == 1);
        shadowOf(telecom).denyOutgoingCall(shadowOf(telecom).getOnlyOutgoingCall());
        shadowOf(telecom).denyIncomingCall(shadowOf(telecom).getOnlyIncomingCall());
        VoipEngine engine = VoipEngine.getInstance();
        voip().stopVoipMonitor();
        engine.destroy(); // a second stop of the same engine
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
    public void statusScreens_callThroughClosedOnSuccess_callbackCancelled_notRegisteredClosesItself() {
        // The stand-in refuses the licence: MOBILE_OFFICE is the value a passed check stores, set
        // here in the test alone.
        ServerInfo.setMobileOfficeLicenseAvailability(true);
        UserInfo.setCallMode(CallMode.Type.CALLTHROUGH.toUserInfoCode());
        dial(mMain, BOB);
        // created before the stand-in's answer is handled, as the platform would
        CallScreenActivity through = Robolectric.buildActivity(CallScreenActivity.class,
                started(of(CallScreenActivity.class))).setup().get();
        assertEquals(mApp.getString(R.string.callthrough_initiated), text(through, R.id.callModeText));
        // the stand-in takes the request: the screen closes and the PBX's dial-in number is called
        Intent dialIn = started(i -> Intent.ACTION_CALL.equals(i.getAction()));
        assertEquals(ServerInfo.getCallthroughNumber(), dialIn.getData().getSchemeSpecificPart());
        waitFor(() -> through.isFinishing());

        VoipUtility.startCallScreenActivity(mApp, CallMode.Type.INVALID, BOB);
        CallScreenActivity invalid = openCallScreen();
        assertEquals(mApp.getString(R.string.voip_module_not_registered_err_text), text(invalid, R.id.callModeText));
        waitFor(() -> invalid.isFinishing());

        VoipUtility.startCallScreenActivity(mApp, CallMode.Type.CALLBACK, BOB);
        CallScreenActivity screen = openCallScreen();
        assertEquals(mApp.getString(R.string.callback_initiated), text(screen, R.id.callModeText));
        assertEquals(1, panel(screen));

        click(screen, R.id.endButton);
        assertEquals(mApp.getString(R.string.dialer_call_cancelled), text(screen, R.id.callModeText));
        waitFor(() -> screen.isFinishing());
    }
}
