/*
 * Holds the central call state of the app. Stack events arrive through the VoipPalEng listener
 * methods, are posted to the main thread and update the CallConnection objects in mCalls; the call
 * manager and the call screen are then told. User actions go the other way: they set an interim
 * state such as ANSWERING or DISCONNECTING before asking the stack, and some end the call locally
 * when the stack refuses. Outgoing calls wait in mPendingCalls under their number until the stack
 * returns an id. Conference partners are stored in both directions, and updateFlags recounts the
 * static flags after each change to the call maps.
 */
package quatezo.android.voip;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.PhoneNumber;
import quatezo.android.service.PalServiceListener;

/**
 * The VoIP engine: keeps the calls (CallConnection by call id), turns the call events of the VoIP
 * stack (VoipPalEng) into call states, drives the call manager (telecom or standalone) and the call
 * screen, and sends the user's call actions to the stack.
 */
public class VoipEngine implements VoipPalEng.Listener {

    private static final String LOG_TAG = "VoipEngine";

    /**
     * Delay before the call logs are fetched after a call, so the server has written the entry.
     */
    static final int CALL_LOG_QUERY_DELAY = 3000;

    private static VoipEngine sInstance = null;

    // true while at least one call exists
    public static boolean isCallPresent = false;
    // true while more than one call exists
    public static boolean hasMultipleCalls = false;
    // true while a GSM call is active
    public static boolean mGsmActive = false;

    private final Context mContext;
    private final VoipPalEng mVoipPalEng;
    private final Handler mMainHandler;
    private CallManager mCallManager;

    // calls in order of creation, keyed by call id
    private final LinkedHashMap<String, CallConnection> mCalls = new LinkedHashMap<>();
    // outgoing calls waiting for their call id, keyed by number
    private final LinkedHashMap<String, CallConnection> mPendingCalls = new LinkedHashMap<>();
    // conference partners by call id
    private final HashMap<String, String> mConferencePartner = new HashMap<>();
    // number whose call joins a conference with the current call once connected
    private String mPendingConferenceNumber = null;

    /**
     * The call the screen shows. It is set for each new outgoing or incoming call and on connect,
     * and replaced through findOtherCall when it ends.
     */
    private CallConnection mActiveCall = null;
    private CallScreenActivity mIncallScreen = null;
    /**
     * True only when setBtStatus was told on and a headset is actually connected.
     */
    private boolean mBtOn = false;
    /**
     * The last state from a Registration event; empty until one arrives, and empty again after
     * destroy.
     */
    private String mRegistrationState = "";

    /**
     * Creates the engine once; later calls return the same engine.
     */
    static synchronized VoipEngine create(Context context) {
        if (sInstance == null) {
            sInstance = new VoipEngine(context.getApplicationContext());
        }
        return sInstance;
    }

    public static VoipEngine getInstance() {
        // An unsynchronized read that is null before create and after destroy, which is why
        // callers check it.
        return sInstance;
    }

    VoipEngine(Context context) {
        mContext = context;
        mMainHandler = new Handler(Looper.getMainLooper());
        // The engine is the stack's listener, so events come back through onVoipEvent and
        // onCallPlaced.
        mVoipPalEng = new VoipPalEng(this);
        // The telecom variant needs API 26 (self-managed accounts) and the user's choice.
        if (UserInfo.useCallManager() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mCallManager = new CallManagerAndroidIntegrated(context);
        } else {
            mCallManager = new CallManagerStandalone(context);
        }
    }

    /**
     * Ends all calls and stops the monitor; the engine is gone afterwards.
     */
    void destroy() {
        ClientLog.i(LOG_TAG, "destroy");
        // Iterates over copies because onCallDisconnected removes entries from both maps.
        for (CallConnection call : new ArrayList<>(mCalls.values())) {
            mVoipPalEng.hangupCall(call.CID);
            // Each call is hung up in the stack first, then ended locally as a local disconnect.
            onCallDisconnected(call, true);
        }
        // Pending calls have no id in the stack yet, so they are only ended locally.
        for (CallConnection call : new ArrayList<>(mPendingCalls.values())) {
            onCallDisconnected(call, true);
        }
        if (mVoipPalEng.isMonitoring()) {
            mVoipPalEng.stopMonitorCalls();
        }
        // The call manager is destroyed only after the calls have been ended.
        mCallManager.destroy();
        mRegistrationState = "";
        synchronized (VoipEngine.class) {
            // Clears the singleton only if it is still this engine, so a newer engine is not
            // dropped.
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    void startMonitor() {
        mVoipPalEng.startMonitorCalls(UserInfo.getSipUri());
    }

    boolean isMonitorStarted() {
        return mVoipPalEng.isMonitoring();
    }

    String getRegistrationState() {
        return mRegistrationState;
    }

    public CallManager getCallManager() {
        return mCallManager;
    }

    public VoipPalEng getVoipPalEng() {
        return mVoipPalEng;
    }

    public Ringer getRinger() {
        return Ringer.getRinger(mContext);
    }

    public CallConnection getActiveCall() {
        return mActiveCall;
    }

    public boolean callExists(String cid) {
        return mCalls.containsKey(cid);
    }

    CallConnection getCall(String cid) {
        return mCalls.get(cid);
    }

    /**
     * The other call of a conference. Without a partner the call itself is returned, so the call
     * screen always has a name to show.
     */
    public CallConnection getConfCall(String cid) {
        // Example: with partners A and B, getConfCall(A) returns B. Once B has left mCalls,
        // getConfCall(A) returns A, and an unknown id returns null.
        String other = mConferencePartner.get(cid);
        CallConnection call = other != null ? mCalls.get(other) : null;
        return call != null ? call : mCalls.get(cid);
    }

    public void setBtStatus(boolean on) {
        // Example: setBtStatus(true) with no headset connected leaves mBtOn false.
        mBtOn = on && getRinger().isBtOn();
    }

    public boolean isbtOn() {
        return mBtOn;
    }

    public void setIncallScreenInstance(CallScreenActivity screen) {
        mIncallScreen = screen;
    }

    ////////////////////////////////////////////////////////////////////////
    // user actions
    ////////////////////////////////////////////////////////////////////////

    /**
     * Places a call through the call manager: the telecom variant asks the platform first and comes
     * back through __placeCall, the standalone one calls __placeCall directly.
     */
    void placeCall(String number, String name, boolean voip, boolean isVideo) {
        // A non-VoIP call skips the call manager and is placed at once, always without video.
        if (!voip) {
            __placeCall(number, name, false, false);
            return;
        }
        mCallManager.newOutgoingCall(number, name, isVideo);
    }

    /**
     * Creates the outgoing call and asks the VoIP stack to place it; the call id comes with the
     * answer (onCallPlaced).
     */
    public void __placeCall(String number, String name, boolean voip, boolean isVideo) {
        ClientLog.i(LOG_TAG, "__placeCall number=" + number + " voip=" + voip + " video=" + isVideo);
        CallConnection call = new CallConnection(this);
        call.mContactNumber = number;
        // An empty or null name falls back to the number, so the screen has something to show.
        call.mContactName = (name == null || name.isEmpty()) ? number : name;
        call.mCallType = voip ? CallConnection.CallType.VOIP : CallConnection.CallType.CSTA;
        call.calledWithVideo = isVideo;
        call.setHasVideo(isVideo);
        call.setCallDir(CallConnection.CallDir.OUTGOING);
        call.setCallState(CallConnection.State.DIALING);
        fillPhoneNumbers(call);
        // The number is the key until handleCallPlaced removes the entry by the same number.
        mPendingCalls.put(number, call);
        // The call is made active and counted by updateFlags before the stack answers, so the
        // screen can show the dialing call at once.
        mActiveCall = call;
        updateFlags();
        mVoipPalEng.placeCall(number, voip, isVideo);
    }

    public void creatIncallScreen(String display) {
        ClientLog.i(LOG_TAG, "creatIncallScreen display=" + display);
        // A screen already registered through setIncallScreenInstance is refreshed instead of
        // being started again; the display text is only logged.
        if (mIncallScreen != null) {
            updateIncallScreen();
            return;
        }
        Intent intent = new Intent(mContext, CallScreenActivity.class);
        // The engine holds the application context, and starting an activity from outside an
        // activity needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void answerCall(String cid) {
        CallConnection call = mCalls.get(cid);
        if (call == null) {
            ClientLog.e(LOG_TAG, "answerCall: no call " + cid);
            return;
        }
        call.stopRinging();
        // ANSWERING is set before the request; if the stack rejects it, the call ends as a local
        // disconnect.
        call.setCallState(CallConnection.State.ANSWERING);
        if (!mVoipPalEng.answerCall(cid, call.answeredWithVideo)) {
            onCallDisconnected(call, true);
        }
    }

    public void hungupCall(String cid) {
        CallConnection call = mCalls.get(cid);
        // An id not found in mCalls is searched for among the pending calls. A match is removed
        // and ended locally; anything else is ignored.
        if (call == null) {
            // an outgoing call may still wait for its id
            for (CallConnection pending : new ArrayList<>(mPendingCalls.values())) {
                if (pending.CID.equals(cid)) {
                    mPendingCalls.values().remove(pending);
                    onCallDisconnected(pending, true);
                }
            }
            return;
        }
        call.stopRinging();
        // DISCONNECTING makes handleCallState treat the coming disconnected event as local,
        // whatever its cause.
        call.setCallState(CallConnection.State.DISCONNECTING);
        if (!mVoipPalEng.hangupCall(cid)) {
            onCallDisconnected(call, true);
        }
    }

    public void sendToVoiceMail(String cid) {
        CallConnection call = mCalls.get(cid);
        if (call == null) {
            return;
        }
        call.stopRinging();
        // As in hungupCall, DISCONNECTING marks the end as local; a refused deflection ends the
        // call right here.
        call.setCallState(CallConnection.State.DISCONNECTING);
        if (!mVoipPalEng.deflectToVoicemail(cid)) {
            onCallDisconnected(call, true);
        }
    }

    public void holdCall(String cid) {
        // Hold and unhold only send the request; the call's state changes when the held or
        // connected event arrives.
        mVoipPalEng.holdCall(cid);
    }

    public void unHoldCall(String cid) {
        mVoipPalEng.unholdCall(cid);
    }

    public void setMuteUnMute(String cid, boolean mute) {
        mVoipPalEng.muteCall(cid, mute);
    }

    public void startRecord(String cid) {
        mVoipPalEng.startRecording(cid);
    }

    public void stopRecord(String cid) {
        mVoipPalEng.stopRecording(cid);
    }

    void sendDtmf(String cid, String digits) {
        CallConnection call = mCalls.get(cid);
        if (call != null) {
            // The digits are collected on the call for the keypad display before the stack is
            // asked to send them.
            call.dtmfDigits += digits;
        }
        mVoipPalEng.sendDtmf(cid, digits);
    }

    public void setSpeakerOn(String cid, boolean on) {
        CallConnection call = mCalls.get(cid);
        if (call != null) {
            call.setSpeakermode(on);
        } else {
            // Without a known call, the speaker is switched on the ringer directly.
            getRinger().setSpeakermode(on);
        }
    }

    /**
     * Transfers the active call to the number (blind transfer).
     */
    void transferCall(String number) {
        // Needs an active call with a non-empty id; the transfer flag is set before the stack is
        // asked.
        if (mActiveCall == null || mActiveCall.CID.isEmpty()) {
            ClientLog.e(LOG_TAG, "transferCall without call");
            return;
        }
        mActiveCall.isTransffered = true;
        mVoipPalEng.transferCall(mActiveCall.CID, number);
    }

    /**
     * Calls the number; once that call is connected it is joined with the current call.
     */
    void conferenceCall(String number) {
        if (mActiveCall == null) {
            ClientLog.e(LOG_TAG, "conferenceCall without call");
            return;
        }
        // handleCallPlaced compares each placed number with this one to pair the new call with the
        // current one.
        mPendingConferenceNumber = number;
        // The conference call is placed as VoIP, without video and with an empty name.
        placeCall(number, "", true, false);
    }

    public void propagateNetworkAvailability(String cid) {
        NetworkAvailability.propagate(cid);
    }

    public void delayedQueryCallLogs() {
        // Runs on the main thread after CALL_LOG_QUERY_DELAY; sPalService is checked at that
        // point, not when posting.
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MobileClientApp.sPalService != null) {
                    MobileClientApp.sPalService.palQueryCallLogs(
                            MobileClientApp.sPalService.getLastCallLogUpdate(), new PalServiceListener());
                }
            }
        }, CALL_LOG_QUERY_DELAY);
    }

    ////////////////////////////////////////////////////////////////////////
    // events of the VoIP stack
    ////////////////////////////////////////////////////////////////////////

    @Override
    public void onVoipEvent(final String event, final HashMap<String, String> values) {
        // Stack events are handled on the main thread, in the order they were posted, not on the
        // thread that delivered them.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleEvent(event, values);
            }
        });
    }

    @Override
    public void onCallPlaced(final String number, final boolean success, final HashMap<String, String> values) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleCallPlaced(number, success, values.get("callID"));
            }
        });
    }

    /**
     * Gives the outgoing call its id, or ends it when the stack refused it.
     */
    void handleCallPlaced(String number, boolean success, String cid) {
        // The pending entry is removed in every case, so a later answer for the same number finds
        // nothing.
        CallConnection call = mPendingCalls.remove(number);
        if (call == null) {
            ClientLog.e(LOG_TAG, "handleCallPlaced: no pending call for " + number);
            return;
        }
        if (!success) {
            ClientLog.e(LOG_TAG, "handleCallPlaced: call to " + number + " failed");
            onCallDisconnected(call, true);
            return;
        }
        // The call moves from mPendingCalls to mCalls under its new id.
        call.CID = cid;
        mCalls.put(cid, call);
        // When this is the number from conferenceCall, the new call and findOtherCall's choice (a
        // connected call first) are stored as partners both ways; onCallConnected joins them
        // later.
        if (number.equals(mPendingConferenceNumber)) {
            mPendingConferenceNumber = null;
            CallConnection other = findOtherCall(call);
            if (other != null) {
                mConferencePartner.put(cid, other.CID);
                mConferencePartner.put(other.CID, cid);
            }
        }
        updateFlags();
        // updateCid comes before setCallDialing, which already names the call by its new id.
        mCallManager.updateCid(cid);
        mCallManager.setCallDialing(cid);
        creatIncallScreen(call.mContactName);
    }

    void handleEvent(String event, HashMap<String, String> values) {
        ClientLog.d(LOG_TAG, "handleEvent " + event);
        if (event.equalsIgnoreCase("Registration")) {
            // Registration events carry no call id and only store the state.
            mRegistrationState = value(values, "state");
            return;
        }
        String cid = value(values, "callID");
        // CallState is dispatched before the lookup because an incoming state creates a call that
        // is not in mCalls yet.
        if (event.equalsIgnoreCase("CallState")) {
            handleCallState(cid, values);
            return;
        }
        CallConnection call = mCalls.get(cid);
        if (call == null) {
            ClientLog.e(LOG_TAG, "event " + event + " for unknown call " + cid);
            return;
        }
        if (event.equalsIgnoreCase("CallMedia")) {
            // intValue keeps the old payload when the key is missing or not a number; for example,
            // a missing videoRxPayload becomes -1.
            call.mAudioRxPayload = intValue(values, "audioRxPayload", call.mAudioRxPayload);
            call.mAudioTxPayload = intValue(values, "audioTxPayload", call.mAudioTxPayload);
            call.setVideoPayload(intValue(values, "videoRxPayload", -1), intValue(values, "videoTxPayload", -1),
                    intValue(values, "videoRxFps", 0),
                    new int[]{intValue(values, "videoRxWidth", 0), intValue(values, "videoRxHeight", 0)},
                    new int[]{intValue(values, "videoTxWidth", 0), intValue(values, "videoTxHeight", 0)});
            if (values.containsKey("videoReceiving")) {
                boolean receiving = "true".equalsIgnoreCase(values.get("videoReceiving"));
                // Receiving video can set hasVideo but never clears it.
                call.setHasVideo(call.hasVideo() || receiving);
                VideoControl.getInstance().setReceivingVideo(receiving);
            }
        } else if (event.equalsIgnoreCase("Dtmf")) {
            // Received digits accumulate on the call; nothing here clears them.
            call.dtmfDigitsReceived += value(values, "digits");
        } else if (event.equalsIgnoreCase("CallInfo")) {
            call.callInfo1 = VoipPalEng.CallInfo3rdParty.fromEvent(values, "line1");
            call.callInfo2 = VoipPalEng.CallInfo3rdParty.fromEvent(values, "line2");
        } else if (event.equalsIgnoreCase("Recording")) {
            call.setRecording("true".equalsIgnoreCase(values.get("recording")));
        } else if (event.equalsIgnoreCase("Conference")) {
            // Both partners get the new conference state; on leaving, both directions of the
            // pairing are removed.
            boolean joined = "true".equalsIgnoreCase(values.get("joined"));
            String other = mConferencePartner.get(cid);
            call.setConference(joined);
            if (other != null && mCalls.get(other) != null) {
                mCalls.get(other).setConference(joined);
            }
            if (!joined) {
                mConferencePartner.remove(cid);
                if (other != null) {
                    mConferencePartner.remove(other);
                }
            }
        } else {
            ClientLog.w(LOG_TAG, "unknown event " + event);
            // An unknown event returns before the screen refresh.
            return;
        }
        // Only events of the active call refresh the screen.
        if (call == mActiveCall) {
            updateIncallScreen();
        }
    }

    /**
     * The call state rules: incoming creates a ringing call; dialing and alerting belong to an
     * outgoing call; connected starts the timer, or resumes a held call; held holds; disconnected
     * ends the call.
     */
    private void handleCallState(String cid, HashMap<String, String> values) {
        String state = value(values, "state");
        CallConnection call = mCalls.get(cid);
        ClientLog.i(LOG_TAG, "call " + cid + " state " + state + (call == null ? " (new)" : " was " + call.mcallState));

        if (state.equalsIgnoreCase("incoming")) {
            // A repeated incoming state for a known id is ignored, so one call is never created
            // twice.
            if (call != null) {
                return;
            }
            onIncomingCall(cid, values);
            return;
        }
        if (call == null) {
            ClientLog.e(LOG_TAG, "state " + state + " for unknown call " + cid);
            return;
        }
        if (state.equalsIgnoreCase("dialing")) {
            call.setCallState(CallConnection.State.DIALING);
            mCallManager.setCallDialing(cid);
        } else if (state.equalsIgnoreCase("alerting")) {
            call.outCallRinging();
        } else if (state.equalsIgnoreCase("connected")) {
            onCallConnected(call);
        } else if (state.equalsIgnoreCase("held")) {
            // A held state counts only for a CONNECTED call; in any other state it is ignored.
            if (call.mcallState == CallConnection.State.CONNECTED) {
                call.setCallState(CallConnection.State.HOLDING);
                call.setCallHold(true);
                mCallManager.holdCall(cid);
            }
        } else if (state.equalsIgnoreCase("disconnected")) {
            String cause = value(values, "cause");
            call.isAnsElsewhere = cause.equalsIgnoreCase("answeredElsewhere");
            // Example: any cause other than "local" on a call the user hung up (DISCONNECTING)
            // still counts as local. The cause "answeredElsewhere" on a RINGING call is neither
            // local nor missed.
            boolean isLocal = cause.equalsIgnoreCase("local") || call.mcallState == CallConnection.State.DISCONNECTING;
            // a ringing call the caller gave up is missed, unless taken on another device
            if (call.mcallState == CallConnection.State.RINGING && !call.isAnsElsewhere) {
                Data.getCallLogs().incrementLocalMissedCalls();
            }
            onCallDisconnected(call, isLocal);
            // Disconnection returns before the refresh; onCallDisconnected updates or closes the
            // screen itself.
            return;
        } else {
            ClientLog.w(LOG_TAG, "unknown call state " + state);
            return;
        }
        if (call == mActiveCall) {
            updateIncallScreen();
        }
    }

    private void onIncomingCall(String cid, HashMap<String, String> values) {
        String number = value(values, "remoteNumber");
        String display = value(values, "displayName");
        CallConnection call = new CallConnection(this);
        call.CID = cid;
        call.mContactNumber = number;
        call.setDisplayName(display);
        // the display name may carry "fwd:" or "cq:" information after the name
        String name = display;
        // Takes the later of the two markers. indexOf gives -1 for a missing one, so when only one
        // is present, max picks it. Example: "Anna Fwd: 200" gives the name "Anna".
        int info = Math.max(display.toLowerCase().indexOf("fwd:"), display.toLowerCase().indexOf("cq:"));
        if (info >= 0) {
            name = display.substring(0, info).trim();
        }
        // without a display name the caller's name comes from the address book
        Contact contact = Data.getAddressBook().getContactByNumber(number);
        // A display name made only of a marker, such as "cq: Sales", leaves an empty name, which
        // the address book or finally the number fills.
        if (name.isEmpty() && contact != null) {
            name = contact.getFullName();
        }
        call.mContactName = name.isEmpty() ? number : name;
        call.mCallType = CallConnection.getCallTypeFromString(value(values, "callType"));
        call.setHasVideo("true".equalsIgnoreCase(values.get("video")));
        call.setCallDir(CallConnection.CallDir.INCOMING);
        call.setCallState(CallConnection.State.RINGING);
        call.callInfo1 = VoipPalEng.CallInfo3rdParty.fromEvent(values, "line1");
        call.callInfo2 = VoipPalEng.CallInfo3rdParty.fromEvent(values, "line2");
        fillPhoneNumbers(call);
        mCalls.put(cid, call);
        mActiveCall = call;
        updateFlags();
        // Rechecked for each incoming call, since it decides below where the ringtone plays.
        mGsmActive = VoipUtility.isGsmCallPresent();

        // The manager learns of the call before it is told to ring it.
        mCallManager.newIncomingCall(cid, call.mContactName, number);
        mCallManager.setCallRinging(cid);
        // the telecom variant rings in setCallRinging; standalone rings here
        if (!mCallManager.isGsmAware()) {
            call.playRingtone(!mGsmActive);
        }
        updateIncallScreen();
    }

    private void onCallConnected(CallConnection call) {
        // A connected state after HOLDING is a resume: the hold flags are cleared and the timer is
        // not restarted.
        if (call.mcallState == CallConnection.State.HOLDING) {
            call.setCallState(CallConnection.State.CONNECTED);
            call.setCallHold(false);
            call.isHoldbyUser = false;
            mCallManager.unholdCall(call.CID);
            return;
        }
        // A second connected state for a call that is already connected changes nothing.
        if (call.mcallState == CallConnection.State.CONNECTED) {
            return;
        }
        call.stopRinging();
        call.setCallState(CallConnection.State.CONNECTED);
        call.setCallMode();
        // Only the first connection starts the timer, from 0.
        call.startTimer(0);
        mCallManager.setCallActive(call.CID);
        mActiveCall = call;
        // a call placed for a conference joins the other call now
        String other = mConferencePartner.get(call.CID);
        // Only the partner recorded in handleCallPlaced is joined, and only while it still exists.
        if (other != null && mCalls.containsKey(other)) {
            mVoipPalEng.conferenceCalls(call.CID, other);
        }
    }

    /**
     * Removes the call; another call becomes the active one, and the call screen closes when no
     * call is left.
     */
    void onCallDisconnected(CallConnection call, boolean isLocal) {
        // The call leaves both maps and the conference pairing before a new active call is chosen
        // and the flags are counted.
        call.stopRinging();
        call.setCallState(CallConnection.State.DISCONNECTED);
        call.stopTimer();
        mCalls.remove(call.CID);
        // Removes a pending entry by value, since its key is the number, not the id.
        mPendingCalls.values().remove(call);
        String other = mConferencePartner.remove(call.CID);
        if (other != null) {
            mConferencePartner.remove(other);
            CallConnection otherCall = mCalls.get(other);
            if (otherCall != null) {
                otherCall.setConference(false);
            }
        }
        // A call that never got an id is not reported to the call manager.
        if (!call.CID.isEmpty()) {
            mCallManager.setCallDisconnected(call.CID, isLocal);
        }
        if (mActiveCall == call) {
            // The ended call is already out of mCalls, so findOtherCall picks among the rest, or
            // returns null.
            mActiveCall = findOtherCall(call);
        }
        updateFlags();
        // Only VoIP calls trigger the delayed call log fetch.
        if (call.mCallType == CallConnection.CallType.VOIP) {
            delayedQueryCallLogs();
        }

        final CallScreenActivity screen = mIncallScreen;
        if (screen == null) {
            return;
        }
        // isCallPresent was just recounted, so the screen stays open while any call or pending
        // call is left.
        if (isCallPresent) {
            updateIncallScreen();
        } else {
            // no ongoing-call notification for a screen that is closing
            screen.bEndCall = true;
            screen.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    screen.closeActivity();
                }
            });
        }
    }

    /**
     * The call to show next: a connected call first, then any other.
     */
    private CallConnection findOtherCall(CallConnection call) {
        // Example: with calls A held, B connected and C ringing, findOtherCall(C) returns B.
        // Without a connected call it returns the first other call in creation order, and null
        // when none is left. Pending calls are not considered.
        CallConnection result = null;
        for (CallConnection other : mCalls.values()) {
            if (other == call) {
                continue;
            }
            if (other.mcallState == CallConnection.State.CONNECTED) {
                return other;
            }
            if (result == null) {
                result = other;
            }
        }
        return result;
    }

    private void updateFlags() {
        // Pending calls count too: one call plus one pending call gives 2, so hasMultipleCalls is
        // true.
        int count = mCalls.size() + mPendingCalls.size();
        isCallPresent = count > 0;
        hasMultipleCalls = count > 1;
    }

    private void updateIncallScreen() {
        // The screen is read once, and the refresh runs on that screen's UI thread.
        final CallScreenActivity screen = mIncallScreen;
        if (screen != null) {
            screen.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    screen.UpdateIncallUI();
                }
            });
        }
    }

    /**
     * The numbers of the caller's contact, offered as targets of "reject with message".
     */
    private void fillPhoneNumbers(CallConnection call) {
        Contact contact = Data.getAddressBook().getContactByNumber(call.mContactNumber);
        HashMap<String, String> numbers = new HashMap<>();
        if (contact != null) {
            for (PhoneNumber number : contact.numberList) {
                // Each number maps to itself, so duplicates collapse; with no contact and no
                // number, the map is empty.
                numbers.put(number.number, number.number);
            }
        } else if (call.mContactNumber != null && !call.mContactNumber.isEmpty()) {
            numbers.put(call.mContactNumber, call.mContactNumber);
        }
        call.setPhoneNumbers(numbers);
    }

    private static String value(HashMap<String, String> values, String key) {
        String value = values.get(key);
        // Missing keys become "", so the string tests above never see null.
        return value != null ? value : "";
    }

    private static int intValue(HashMap<String, String> values, String key, int def) {
        try {
            // Integer.parseInt throws NumberFormatException for null too, so a missing key also
            // yields the default.
            return Integer.parseInt(values.get(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
