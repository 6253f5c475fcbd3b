/*
 * Places outgoing calls in the active device's current mode (VoIP, CTI, call-through, callback or
 * a native direct call) and moves down the device's fallback chain when a mode cannot be used.
 * Calls enter through placeCall or placeVideoCall, and _placeCall routes them by the pending
 * dialing action and then by the current mode. Server-backed modes answer through
 * PalCallResponseListener, whose results are posted as message codes to the instance's Handler,
 * which logs out, dials natively or runs autoFallback. A PhoneStateListener follows native call
 * states to prune call-log entries for the call-through number and to start or stop polling the
 * server for a transferable GSM call. The pickup and handover flags are set by wrapper methods
 * around a synchronous placeCall, and mCallState, guarded by mCallStateLock, decides what
 * cancelCall does.
 */
package quatezo.android.dialer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import quatezo.android.app.AppInterface;
import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.DialerInterface;
import quatezo.android.app.Home;
import quatezo.android.app.MD5;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.MobileClientService;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.Permissions;
import quatezo.android.app.R;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.VoipInterface;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Device;
import quatezo.android.datamodel.PhoneNumber;
import quatezo.android.navigation.MainActivity;
import quatezo.android.notifications.LocalNotificationManager;
import quatezo.android.receivers.AndroidOutgoingCallReceiver;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseError;
import quatezo.android.util.Utilities;
import quatezo.android.voip.CallScreenActivity;
import quatezo.android.voip.NetworkAvailability;
import quatezo.android.voip.VoipUtility;

/**
 * Stateful dialer back end behind DialerInterface. One instance registers a PhoneStateListener in
 * its constructor, so its listener, timers and static flags all act on the one running app.
 */
public class DialerUtility implements DialerInterface {
    private final static String LOG_TAG = DialerUtility.class.getSimpleName();
    /**
     * These codes serve two purposes. handleMakeCallResponse compares ResponseError.value directly
     * against 0, 1 and 2, and every constant here is also a Message.what value that the handler
     * switches on, so no two constants may share a value.
     */
    private final static int SUCCESS = 0;
    private final static int USER_AUTHENTICATION_ERROR = 1;
    private final static int WEB_ACCOUNT_LOCKED = 2;
    private final static int MOBILENUMBER_UNAVAILABLE = 4;
    private final static int NETWORK_UNAVAILABLE = 3;
    private final static int CONNECT_ERROR = 5;
    private final static int INVALID_DESTINATION_SIP_URI_FOR_MAKE_CALL = 6;
    private final static int INVALID_ORIGINATING_SIP_URI_FOR_MAKE_CALL = 7;
    private final static int VOIP_CALL_ERROR = 8;
    private final static int VOIP_CALL_SUCCESS = 9;
    private final static int UNKNOWN_ERROR = 10;
    private final static int NOT_ATTACHED = 11;
    private final static int CALLTHROUGH_REGISTERED = 12;
    private final static int TRANSFER_GSM_CALL_COMPLETED = 14;
    /**
     * Limits GSM-call polling. It is recreated on each start of
     * processScheduledQueryServerForActiveGSMCall and ends the polling when it finishes.
     */
    private CountDownTimer queryActiveGSMCountDownTimer; // 3 minutes
    /**
     * Runs the periodic palQueryGSMCall task. A cancelled java.util.Timer cannot be rescheduled,
     * so each polling start replaces it with a new Timer.
     */
    private Timer queryActiveGSMTimer;
    /**
     * Shared across instances. It is true after the client starts or detects an off-hook native
     * call, and it is passed as the start flag when polling is switched on or off.
     */
    private static boolean bGSMCallFromClient = false;
    /**
     * Dialog id of the active GSM call, taken from the first entry of the last non-empty query
     * response. placeGSMTransferCall consumes it and then clears it.
     */
    private static String gsmTransferDialogId = "";

    /**
     * States of the current server-backed call request, read by cancelCall: nothing pending, call
     * started locally, or the server has answered the request.
     */
    private static final int CALL_IDLE = 0;
    private static final int CALL_IN_PROGRESS = 1;
    private static final int CALL_REQUEST_SENT = 2;
    /**
     * Android's CALL_STATE_IDLE is 0, so -1 matches no telephony state. After a reset, the first
     * callback therefore never looks like a transition from OFFHOOK or RINGING.
     */
    private static int previousState = TelephonyManager.CALL_STATE_IDLE - 1;
    private AppInterface mIApp;
    private VoipInterface mIVoIP;
    private String mTerminatingNumber;
    private String mOriginatingNumber;
    private String mContactName;
    /**
     * Mode the current call was placed with. autoFallback advances it at each fallback step so
     * that a further failure continues from the mode just tried. INVALID means it has not been set
     * yet.
     */
    private CallMode.Type mCurrentCallMode = CallMode.Type.INVALID;
    /**
     * True only while pickupCall runs its synchronous placeCall. It makes _placeCall dial the
     * handover route instead of the given number and keeps the number out of the last-dialed
     * history.
     */
    private boolean bCallPickup = false;

    /**
     * Set by placeGSMHandoverCall around its placeCall so the handover number is not stored as the
     * last dialed number.
     */
    private boolean bGSMHandover = false;
    /**
     * During a pickup in VoIP mode, this makes _placeCall place an ordinary VoIP call to the
     * user's own SIP user instead of going through makePickupCall.
     */
    private boolean bCallPickupCurrentCallmode = false;
    private PalCallResponseListener mCallResponseListener;
    private TelephonyManager mTelephonyManager;
    private int mCallState;
    private final Object mCallStateLock = new Object();

    /**
     * Field initializers run before this body, so mPhonelistener and handler already exist when
     * the listener is registered.
     */
    public DialerUtility() {
        queryActiveGSMTimer = new Timer();
        mTelephonyManager = (TelephonyManager) MobileClientApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        // From here on, every native call-state change reaches mPhonelistener until uninitialize
        // unregisters it.
        mTelephonyManager.listen(mPhonelistener, PhoneStateListener.LISTEN_CALL_STATE);
        synchronized (mCallStateLock) {
            mCallState = CALL_IDLE;
        }
        mCallResponseListener = new PalCallResponseListener();
    }

    /**
     * Callback that is called by the VOIP module upon placing a call. This is
     * to handle call failure if any.
     */
    public void voipCallStatus(int status) {
        // Only status 3 is treated as a failure. Every other value, including 1, is posted as
        // VOIP_CALL_SUCCESS, which the handler ignores.
        ClientLog.v(LOG_TAG, "voipCallStatus:  " + status + ";  1=CALL_NOT_ALLOWED, 2=CALL_SUCCESS, 3=CALL_FAILED");

        if (status == 3) { // call failed
            handler.sendEmptyMessage(VOIP_CALL_ERROR);
        } else
            handler.sendEmptyMessage(VOIP_CALL_SUCCESS);

    }

    /**
     * Receives the server's replies to call-through, callback, GSM-query and GSM-transfer
     * requests. Replies that touch call state are moved to the main activity's UI thread or posted
     * to the handler before anything changes.
     */
    private class PalCallResponseListener extends PalServiceListener {

        @Override
        public void onMakeCallthroughResponse(final ResponseError err) {
            ClientLog.d(LOG_TAG, "onMakeCallthroughResponse: success=" + err.value);
            MobileClientApp.getInstance();
            // Dereferences sMainActivity without a null check, so this reply needs a live main
            // activity.
            MobileClientApp.sMainActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    handleMakeCallResponse(err, CallMode.Type.CALLTHROUGH);
                    // A successful call-through registration leads the handler to dial the
                    // call-through number natively. This is the second half of a call-through
                    // call.
                    if (err.isSuccess()) {
                        handler.sendEmptyMessage(CALLTHROUGH_REGISTERED);
                    }
                }
            });
        }

        @Override
        public void onMakeCallbackResponse(final ResponseError err) {
            ClientLog.d(LOG_TAG, "onMakeCallbackResponse: success=" + err.value);
            MobileClientApp.getInstance();
            MobileClientApp.sMainActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    handleMakeCallResponse(err, CallMode.Type.CALLBACK);
                }
            });
        }

        @Override
        public void onQueryGSMCallResponse(ArrayList<String> dialogList) {
            ClientLog.d(LOG_TAG, "onQueryGSMCallResponse: #dialogList=" + dialogList.size());
            // Cleared first, so an empty response leaves no stale dialog id from an earlier poll.
            gsmTransferDialogId = "";
            if (dialogList.size() > 0) {
                // Only the first dialog is kept. With two active GSM dialogs, the second one
                // cannot be transferred from here.
                gsmTransferDialogId = dialogList.get(0); // save dialog id to
                // be used later when
                // notification is
                // clicked
                ClientLog.d(LOG_TAG, "onQueryGSMCallResponse: gsmTransferDialogId=" + gsmTransferDialogId);
                if (UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
                    LocalNotificationManager.getInstance().enableGSMTransfer();
                }
                // A transferable call has been found, so polling stops here. An empty response
                // leaves polling running until the countdown ends.
                bGSMCallFromClient = false;
                processScheduledQueryServerForActiveGSMCall(bGSMCallFromClient);
            } else {
                LocalNotificationManager.getInstance().disableGSMTransfer();
                if (MobileClientApp.sMainActivity != null)
                    MobileClientApp.sMainActivity.resetDialingAction();
            }
        }

        @Override
        public void onTransferGSMCallResponse(final boolean success) {
            ClientLog.d(LOG_TAG, "onTransferGSMCallResponse: success=" + success);
            // The result is not checked, so the transfer notification is removed whether or not
            // the transfer succeeded.
            handler.sendEmptyMessage(TRANSFER_GSM_CALL_COMPLETED);
        }

    }

    /**
     * Used for callback calls. The call screen stays up for 4000 ms after the server accepts the
     * request, while the server calls the phone back.
     */
    private void closeCallScreenActivityWithDelay() {
        ClientLog.e(LOG_TAG, "closeCallScreenActivityWithDelay");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeCallScreenActivity();
            }
        }, 4000);
    }

    private void closeCallScreenActivity() {
        if (CallScreenActivity.mCallScreen != null) {
            ClientLog.d(LOG_TAG, "finishing closeCallScreenActivity");
            CallScreenActivity.mCallScreen.closeActivity();
        }
    }

    /**
     * Any server reply, including an error, moves mCallState to CALL_REQUEST_SENT, so a later
     * cancelCall goes straight to the server. The result code is then mapped to a handler message,
     * and any value other than 0, 1 or 2 becomes UNKNOWN_ERROR, which falls back.
     */
    private void handleMakeCallResponse(ResponseError error, CallMode.Type callMode) {
        ClientLog.d(LOG_TAG, "handleMakeCallResponse");

        synchronized (mCallStateLock) {
            mCallState = CALL_REQUEST_SENT;
            mCallStateLock.notify();
            ClientLog.d(LOG_TAG, "call state changed to CALL_REQUEST_SENT");
        }

        switch (error.value) {
            case SUCCESS:
                // For call-through, the screen closes at once because a native call to the
                // call-through number follows. For callback, it closes with a delay.
                if (callMode.isCallthrough()) {
                    closeCallScreenActivity();
                } else {
                    closeCallScreenActivityWithDelay();
                }
                handler.sendEmptyMessage(SUCCESS);
                break;
            case USER_AUTHENTICATION_ERROR:
                handler.sendEmptyMessage(USER_AUTHENTICATION_ERROR);
                break;
            case WEB_ACCOUNT_LOCKED:
                handler.sendEmptyMessage(WEB_ACCOUNT_LOCKED);
                break;
            default:
                handler.sendEmptyMessage(UNKNOWN_ERROR);
                break;
        }
    }

    public Dialer getDialer() {
        return Dialer.mDialer;
    }

    /**
     * Chooses the first server feature in the order VOIP, CALL_THROUGH, CALL_BACK. Only when none
     * of these exist does it use direct calling, and only if a SIM slot is available. If nothing
     * applies, the stored mode is left unchanged but is still persisted.
     */
    public void setDefaultCallMode() {

        boolean simSupport = ModuleManager.getModuleManager().getAppInterface().getSimSlotAvailability();

        ClientLog.d(LOG_TAG, "in setDefaultCallMode");

        if (ServerInfo.isServerFeatureAvailable("VOIP"))
            UserInfo.setCallMode(UserInfo.CALLMODE_VOIP);
        else if (ServerInfo.isServerFeatureAvailable("CALL_THROUGH"))
            UserInfo.setCallMode(UserInfo.CALLMODE_CALLTHROUGH);
        else if (ServerInfo.isServerFeatureAvailable("CALL_BACK")) {
            UserInfo.setCallMode(UserInfo.CALLMODE_CALLBACK);
            // Callback mode defaults to ringing the office phone.
            UserInfo.setCallbackType(UserInfo.CALLBACK_OFFICEPHONE);
        } else if (simSupport) {
            UserInfo.setCallMode(UserInfo.CALLMODE_DIRECTCALL);
        }

        UserInfo.makePersistant();
    }

    /**
     * The flag must be set before pickupCall, because _placeCall reads it during the same
     * synchronous call. It is cleared right afterwards so later calls behave normally.
     */
    public void getCallFromOfficePhoneUsingCurrentCallMode() {
        bCallPickupCurrentCallmode = true;
        pickupCall();
        bCallPickupCurrentCallmode = false;
    }

    public void getCallFromOfficePhone() {
        pickupCall();
    }

    public static boolean isVoIPCallModeActive() {
        return Data.getDevices().getCallModeCurrent() == CallMode.Type.VOIP;
    }

    public static boolean isCSTACallModeActive() {
        return Data.getDevices().getCallModeCurrent() == CallMode.Type.CTI;
    }


    /**
     * Resets the static call-tracking state so a new session starts clean. The phone listener is
     * unregistered only when the service is no longer initialized, so a running service keeps
     * receiving call states. Any exception is logged and swallowed.
     */
    public void uninitialize() {
        ClientLog.i(LOG_TAG, "uninitialize start");
        try {
            gsmTransferDialogId = "";
            bGSMCallFromClient = false;
            previousState = TelephonyManager.CALL_STATE_IDLE - 1;
            synchronized (mCallStateLock) {
                mCallState = CALL_IDLE;
            }

            if (mTelephonyManager != null && mPhonelistener != null && !MobileClientService.isInitialized())
                mTelephonyManager.listen(mPhonelistener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception lException) {
            if (lException != null && lException.getMessage() != null)
                ClientLog.e(LOG_TAG, "Error in uninitialize: " + lException.getMessage().toString());
            else
                ClientLog.e(LOG_TAG, "Error in uninitialize");
        }
        ClientLog.i(LOG_TAG, "uninitialize end");
    }

    /**
     * Event Listener to detect when the call is disconnected This is to do
     * cleanup logs of call server from the call log entry of Android
     */
    private PhoneStateListener mPhonelistener = new PhoneStateListener() {
        // The telephony service calls this on every native call-state change. It decides what to
        // do from the pair (previousState, state): OFFHOOK then IDLE means a call ended, RINGING
        // then OFFHOOK means an incoming call was answered, other OFFHOOK or IDLE states start or
        // stop GSM polling, and a plain RINGING changes only previousState.
        public void onCallStateChanged(int state, String incomingNumber) {
            ClientLog.i(LOG_TAG, "onCallStateChanged: state=" + state + " prevstate=" + previousState + " incomingNumber="
                    + incomingNumber);

            // Returns before previousState is updated, so a transition seen while modules are
            // missing is never recorded.
            if (ModuleManager.getModuleManager() == null) {

                return;
            } else {
                mIApp = ModuleManager.getModuleManager().getAppInterface();
                mIVoIP = ModuleManager.getModuleManager().getVoipInterface();
            }
            // This check must come before the generic IDLE branch, because a hang-up also matches
            // state == IDLE.
            if (state == TelephonyManager.CALL_STATE_IDLE && previousState == TelephonyManager.CALL_STATE_OFFHOOK) {
                ClientLog.d(LOG_TAG, "TelephonyManager.CALL_STATE_IDLE : call disconnected");
                if (Permissions.canReadCallLogs()) {
                    // An empty call-through number would turn the LIKE pattern into "%" and delete
                    // every call-log entry, so deletion happens only when the number is set.
                    if (ServerInfo.getCallthroughNumber().length() == 0) {
                        ClientLog.w(LOG_TAG, "Server number empty.");
                    } else {
                        try {
                            String lWhere = CallLog.Calls.NUMBER + " LIKE ?";
                            // Prefix match. With call-through number 5551234 the pattern is
                            // "5551234%", which also removes entries where digits were appended
                            // after the call-through number.
                            String[] lWhereArgs = new String[]{ServerInfo.getCallthroughNumber() + "%"};
                            MobileClientApp.getInstance().getContentResolver()
                                    .delete(CallLog.Calls.CONTENT_URI, lWhere, lWhereArgs);
                        } catch (Exception e) {
                            ClientLog.e(LOG_TAG, "onCallStateChanged() Exception: " + e.getMessage());
                        }
                    }
                }
                // The call has ended, so the GSM-transfer offer is withdrawn and polling stops.
                if (ServerInfo.isServerFeatureAvailable("TRANSFER_GSM_CALL")) {
                    LocalNotificationManager.getInstance().disableGSMTransfer();
                    bGSMCallFromClient = false;
                    processScheduledQueryServerForActiveGSMCall(bGSMCallFromClient);
                    if (MobileClientApp.sMainActivity != null)
                        MobileClientApp.sMainActivity.resetDialingAction();
                }

                // The app is not in the foreground, so network propagation stops once the call
                // ends.
                if (MobileClientApp.sMainActivity == null) {
                    NetworkAvailability.stopPropagate();
                    ClientLog.d(LOG_TAG, "onCallStateChanged stopPropagate()");
                }

                LocalNotificationManager.getInstance().disableGSMHandover();
                // Handover state is reset on every hang-up so the next call starts without a
                // manual handover marked.
                mIVoIP.setManualHOPerformed(false);
            } else if (previousState == TelephonyManager.CALL_STATE_RINGING
                    && state == TelephonyManager.CALL_STATE_OFFHOOK) {
                ClientLog.d(LOG_TAG, "TelephonyManager.CALL_STATE_IDLE : incoming connected");
                // An answered incoming call is polled for only when the network is available. The
                // outgoing OFFHOOK branch below does not check the network here.
                if (ServerInfo.isServerFeatureAvailable("TRANSFER_GSM_CALL")
                        && UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
                    bGSMCallFromClient = true;
                    processScheduledQueryServerForActiveGSMCall(bGSMCallFromClient);
                }

                NetworkAvailability.startPropagate();
                ClientLog.d(LOG_TAG, "HOME TEST: onCallStateChanged startPropagate()");
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                ClientLog.d(LOG_TAG, "TelephonyManager.CALL_STATE_* :: call offhook");
                // This branch covers every OFFHOOK not reached from RINGING, such as a call dialed
                // on the phone. The GSM call is then looked up on the server so it can be offered
                // for transfer.
                if (ServerInfo.isServerFeatureAvailable("TRANSFER_GSM_CALL")) {
                    bGSMCallFromClient = true;
                    processScheduledQueryServerForActiveGSMCall(bGSMCallFromClient);
                }
                NetworkAvailability.startPropagate();
                ClientLog.d(LOG_TAG, "HOME TEST: onCallStateChanged startPropagate()");

            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                ClientLog.d(LOG_TAG, "TelephonyManager.CALL_STATE_* : IDLE");
                // An IDLE state not reached from OFFHOOK, such as a missed incoming call, also
                // withdraws the transfer offer and stops polling.
                if (ServerInfo.isServerFeatureAvailable("TRANSFER_GSM_CALL")) {
                    LocalNotificationManager.getInstance().disableGSMTransfer();
                    if (MobileClientApp.sMainActivity != null)
                        MobileClientApp.sMainActivity.resetDialingAction();
                    bGSMCallFromClient = false;
                    processScheduledQueryServerForActiveGSMCall(bGSMCallFromClient);
                }
                if (MobileClientApp.sMainActivity == null) {
                    NetworkAvailability.stopPropagate();
                    ClientLog.d(LOG_TAG, "HOME TEST: onCallStateChanged stopPropagate()");
                } else {
                    ClientLog.v(LOG_TAG, "HOME TEST: onCallStateChanged stopPropagate() not called since app in forground");
                }

                LocalNotificationManager.getInstance().disableGSMHandover();
                mIVoIP.setManualHOPerformed(false);

            }
            // Recorded after every handled callback so the next callback can detect the
            // transition.
            previousState = state;
        }
    };

    /**
     * Sends the stored GSM dialog id with the new target to the server only if the network is
     * available and the PAL service exists. The id is cleared, the toast shown and the dialer text
     * cleared even when no request was sent. The reply arrives in onTransferGSMCallResponse.
     */
    public void placeGSMTransferCall(String aTerminatingNumber) {

        if (UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
            if (MobileClientApp.sPalService != null)
                MobileClientApp.sPalService.palTransferGSMCall(gsmTransferDialogId, aTerminatingNumber, mCallResponseListener);
        }
        gsmTransferDialogId = "";
        Utilities.showToast(R.string.gsm_call_transferred);
        clearDialerText();
    }

    public void setPreviousCallStateToDefault() {
        previousState = TelephonyManager.CALL_STATE_IDLE - 1;
    }

    /**
     * mIVoIP may still be null if no phone-state callback or earlier call has fetched it. The
     * audio is prepared for handover before the handover number is dialed.
     */
    public void placeGSMHandoverCall() {
        bGSMHandover = true;
        if (mIVoIP == null)
            mIVoIP = ModuleManager.getModuleManager().getVoipInterface();
        if (mIVoIP != null)
            mIVoIP.audioOnhandoverToVoip();
        placeCall(ServerInfo.getHandoverNumber(), false);
        bGSMHandover = false;
    }

    public void placeVideoCall(String terminatingNumber) {
        _placeCall(terminatingNumber, false, true);
    }

    public void placeCall(String terminatingNumber, boolean dialNumberWithoutModification) {
        _placeCall(terminatingNumber, dialNumberWithoutModification, false);
    }

    /**
     * Normalizes the number, then acts on the pending dialing action: transferCall, conference,
     * addCall or GSMTransfer. With no action, it dispatches on the device's current mode. Failures
     * are reported through handler messages that lead to autoFallback. Exceptions are only logged,
     * so a failed call gives the user no signal beyond what was already shown.
     */
    private void _placeCall(String terminatingNumber, boolean dialNumberWithoutModification, boolean withVideo) {
        try {
            Contact contact = Data.getAddressBook().getContactByNumber(terminatingNumber);
            mIVoIP = ModuleManager.getModuleManager().getVoipInterface();
            mIApp = ModuleManager.getModuleManager().getAppInterface();

            // Starts empty, so with no main activity every equals test below fails and the call is
            // dispatched by mode.
            String lAction = "";

            if (MobileClientApp.sMainActivity != null)
                lAction = MobileClientApp.sMainActivity.getDialingAction();

            CallMode.Type currentMode = Data.getDevices().getCallModeCurrent();
            ClientLog.i(LOG_TAG, "placeCall to " + terminatingNumber + ", action=" + lAction);

            ClientLog.d(LOG_TAG, "terminatingNumber before removing special characters:" + terminatingNumber);
            // special characters are removed from dialed number
            if (dialNumberWithoutModification) {
                // A leading "-" marks an unmodified number. For example, "1234" becomes "-1234",
                // and the number skips the character filter in the else branch.
                terminatingNumber = "-" + terminatingNumber;
            } else
                terminatingNumber = terminatingNumber.replaceAll("[^\\d+\\*#]", "");

            ClientLog.d(LOG_TAG, "terminatingNumber after removing special characters:" + terminatingNumber);

            // validation: number is empty
            if (terminatingNumber.length() == 0) {
                // The check also runs after the "-" prefix is added, but a prefixed number is
                // never empty, so only filtered numbers can fail it.
                Utilities.showToast(R.string.target_number_not_available);
                return;
            }

            // Store dialed number
            mTerminatingNumber = terminatingNumber;

            // If we dial a phone number, Contact is null,
            // and we should display the dialed number in CallStatus screen
            mContactName = contact != null ? contact.getFullName() : terminatingNumber;

            // VoIP and CTI calls are left out here. Every other mode gets a temporary outgoing
            // call-log entry, saved and announced at once. Its id is "_TMP_" followed by the
            // current milliseconds, for example "_TMP_1700000000000".
            if (!currentMode.isVoip() && !currentMode.isCti()) {
                quatezo.android.datamodel.CallLog callLog = new quatezo.android.datamodel.CallLog();
                callLog.callLogId = "_TMP_" + System.currentTimeMillis();
                callLog.type = quatezo.android.datamodel.CallLog.CallType.VOICE;
                callLog.status = 0;
                callLog.direction = quatezo.android.datamodel.CallLog.CallDirection.OUTGOING;

                callLog.callStart = System.currentTimeMillis();
                callLog.callPartyNumber = mTerminatingNumber;
                callLog.callPartyName = mContactName;

                Data.getCallLogs().add(callLog);
                Data.writeCallLogs();
                Data.onCallLogsChanged();
            }

            // Call pickups and GSM handovers are not stored as last dialed number
            if (!bCallPickup && !bGSMHandover) {
                // Normal calls are saved as the last dialed number for redial. Pickups and
                // handovers are not.
                UserInfo.setLastDialedNumber(mTerminatingNumber);
                UserInfo.makePersistant();
            }
            // Reset the GSM handover flag
            bGSMHandover = false;
            // Call-screen actions are one-shot. Each branch resets the dialing action so the next
            // dial is an ordinary call.
            if (lAction.equals("transferCall")) { // Transfer from Call screen
                // as for a GSM transfer, the next dial is an ordinary call
                MobileClientApp.sMainActivity.resetDialingAction();
                clearDialerText();
                if (mIVoIP != null) {
                    mIVoIP.placeTransferCall(mTerminatingNumber);

                }

                if (mIVoIP != null)
                    VoipUtility.startCallScreenActivity(MobileClientApp.sMainActivity, currentMode, mTerminatingNumber);

            } else if (lAction.equals("conference")) { // Conference from Call
                // screen
                MobileClientApp.sMainActivity.resetDialingAction();
                // The conference branch does not open the call screen again, because the call
                // screen itself started this action.
                clearDialerText();
                if (mIVoIP != null)
                    mIVoIP.placeConferenceCall(mTerminatingNumber);

            } else if (lAction.equals("addCall")) { // Call from call screen when
                // active call is present
                if (currentMode.isCti()) {
                    ClientLog.d(LOG_TAG, "Call added from CSTA call");
                    // CTI calls always go out as audio, with the third argument false, even when
                    // video was requested.
                    mIVoIP.placeCall(mTerminatingNumber, mContactName, false);
                } else {
                    ClientLog.d(LOG_TAG, "Call added from VoIP call. video=" + withVideo);
                    if (withVideo)
                        mIVoIP.placeVideoCall(mTerminatingNumber, mContactName);
                    else
                        mIVoIP.placeCall(mTerminatingNumber, mContactName, true);
                    // The contact's picture is fetched only for remote contacts whose picture is
                    // out of date, and only when online.
                    if (contact != null && !contact.isLocal() && contact.hasPicture() && !contact.isPictureUpToDate()
                            && UserInfo.isNetworkAvailable(MobileClientApp.sMainActivity)) {
                        Data.getContactImageStore().queueImageRequest(contact.bookId);
                    }
                }
            } else if (lAction.equals("GSMTransfer")) { // GSM transfer from call screen
                ClientLog.i(LOG_TAG, "placeGSMTransferCall");
                MobileClientApp.sMainActivity.resetDialingAction();
                // Uses the filtered number, but the dialog id comes from the last GSM query.
                placeGSMTransferCall(mTerminatingNumber);
            } else {

                // Written without taking mCallStateLock, and it stays CALL_IN_PROGRESS until a
                // server reply or resetCallStateLock changes it.
                mCallState = CALL_IN_PROGRESS;
                mCurrentCallMode = currentMode;

                // Direct calls need neither network nor attachment, so they are handled before
                // those checks.
                if (currentMode.isDirectCall()) { // OFFLINE
                    ClientLog.d(LOG_TAG, "call mode is MODE_DIRECTCALL");

                    clearDialerText();
                    makeDirectCall(mTerminatingNumber);

                } else if (((UserInfo.isNetworkAvailable(MobileClientApp.getInstance()))) || bCallPickup) {

                    // Being online is not enough. The app must also be attached. Otherwise
                    // NOT_ATTACHED is posted and autoFallback tries the next mode.
                    if (MobileClientApp.getAppStateMachine().isAttached()) {
                        ClientLog.v(LOG_TAG, "Check point. 1");

                        String domainName = ServerInfo.getDomainName();

                        if (currentMode.isVoip()) {
                            ClientLog.d(LOG_TAG, "call mode is MODE_VOIP, bCallPickup=" + bCallPickup);

                            clearDialerText();
                            if (bCallPickup) {
                                // In VoIP mode a pickup normally goes through the handover route.
                                // getCallFromOfficePhoneUsingCurrentCallMode makes it an ordinary
                                // VoIP call to the user's own SIP user instead.
                                if (bCallPickupCurrentCallmode) {
                                    mIVoIP.placeCall(mTerminatingNumber, mContactName, true);
                                } else {
                                    makePickupCall();
                                }
                                bCallPickup = false;
                            } else {
                                ClientLog.d(LOG_TAG, "calling mIVoIP.placeCall()");
                                if (withVideo)
                                    mIVoIP.placeVideoCall(mTerminatingNumber, mContactName);
                                else
                                    mIVoIP.placeCall(mTerminatingNumber, mContactName, true);

                                ClientLog.d(LOG_TAG, "Back from mIVoIP.placeCall()");

                                if (contact != null && !contact.isLocal() && contact.hasPicture()
                                        && !contact.isPictureUpToDate()
                                        && UserInfo.isNetworkAvailable(MobileClientApp.sMainActivity)) {
                                    Data.getContactImageStore().queueImageRequest(contact.bookId);
                                }
                            }
                        } else if (currentMode.isCallthrough()) {
                            // CALLTHROUGH

                            clearDialerText();
                            if (bCallPickup) {
                                makePickupCall();
                                bCallPickup = false;
                            } else {
                                // Call-through needs a SIP address. For example, "1234" becomes
                                // "1234@" followed by the server domain.
                                terminatingNumber += "@" + domainName;
                                makeCallThrough(terminatingNumber);
                            }
                        } else if (currentMode.isCti()) {
                            // FIXME: can probably code this with above as well
                            clearDialerText();
                            // CTI calls never go through the VoIP track, so the third placeCall
                            // argument is false.
                            if (bCallPickup) {
                                makePickupCall();
                                bCallPickup = false;
                            } else {
                                mIVoIP.placeCall(mTerminatingNumber, mContactName, false);
                            }
                        } else {
                            // CALLBACK, DEFAULT

                            clearDialerText();
                            // The default branch covers callback and any other mode. A mode that
                            // is none of these and is not a pickup does nothing here.
                            if (bCallPickup) {
                                makePickupCall();
                                bCallPickup = false;
                            } else if (currentMode.isCallback()) {
                                // The network can be lost only in the pickup case of the outer
                                // test, so this guard stops a callback that has no network.
                                if (!UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
                                    ClientLog.e(LOG_TAG, "Callback failed!");
                                    Utilities.showToast(R.string.network_unavailable);
                                    alertCallBackFailure(mTerminatingNumber);
                                    return;
                                } else {
                                    // The originating side is the device's callback number, in SIP
                                    // or "-"-prefixed form.
                                    mOriginatingNumber = getCurrentCallBackNumber();
                                    terminatingNumber += "@" + ServerInfo.getDomainName();
                                    makeCallBack(terminatingNumber);
                                }
                            }
                        }
                    } else
                        handler.sendEmptyMessage(NOT_ATTACHED);
                } else if (!MobileClientApp.getAppStateMachine().isAttached()) {
                    // This is reached when the network is unavailable and no pickup is running.
                    // Being unattached takes precedence over a missing network in the reported
                    // cause.
                    handler.sendEmptyMessage(NOT_ATTACHED);
                } else {
                    handler.sendEmptyMessage(NETWORK_UNAVAILABLE);
                }
            }
        } catch (Exception ex) {
            ClientLog.e(LOG_TAG, "Error in placeCall()");
            ClientLog.e(LOG_TAG, "" + ex.getMessage());
        }
    }

    /**
     * Numbers on the server's emergency list, and these two fixed numbers, bypass mode dispatch
     * and are always dialed natively. Everything else goes through the normal placeCall path with
     * filtering.
     */
    public static void call(String phoneNumber) {
        if (ServerInfo.getEmergencyNumbers().contains(phoneNumber)
                || phoneNumber.equals("5550100001") || phoneNumber.equals("5550100002")) {
            ModuleManager.getModuleManager().getDialerInterface().makeDirectCall(phoneNumber);
        } else {
            ModuleManager.getModuleManager().getDialerInterface().placeCall(phoneNumber, false);
        }
    }

    /**
     * A short extension is first replaced by the matching contact's business number. The call
     * starts only after the phone permission is granted, and it runs as a new task because the
     * application context has no activity stack.
     */
    public void makeDirectCall(final String destinationNumber) {
        final String extension = findNumberForDirectCall(destinationNumber);
        // Uri.encode escapes "#" as %23 and leaves digits, "+" and "*" alone. For example, "123#"
        // becomes "tel:123%23", so "#" is sent as a digit and not read as a URI fragment.
        final String uri = "tel:" + Uri.encode(extension);

        Permissions.ResultListener listener = new Permissions.ResultListener() {
            @Override
            public void onPermissionGranted(String[] permissions) {
                // Sets this receiver flag before the call intent is fired.
                AndroidOutgoingCallReceiver.pass = true;
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    MobileClientApp.getInstance().startActivity(intent);
                } catch (SecurityException e) {
                    ClientLog.e(LOG_TAG, "makeDirectCall: no permission for ACTION_CALL");
                    Utilities.showToast(R.string.error_no_permission);
                }
            }
        };

        Permissions.requestPhone(MobileClientApp.sMainActivity, listener);
    }

    /**
     * Pickup dials the server handover number. It goes through call-through when the server
     * enables call-through handover, and natively otherwise.
     */
    private void makePickupCall() {
        clearDialerText();

        if (ServerInfo.getCallThroughHandover()) {
            ClientLog.d(LOG_TAG, "Make Callthrough call to <handoverNumber> for get call from office phone");
            makeCallThrough(ServerInfo.getHandoverNumber());
        } else {
            ClientLog.d(LOG_TAG, "Make direct call to <handoverNumber> for get call from office phone");
            makeDirectCall(ServerInfo.getHandoverNumber());
        }
    }

    private void makeCallThrough(String terminatingNumber) {

        try {

            ClientLog.d(LOG_TAG, "makeCallThrough()");
            if (UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {

                // Call through always starts from the business phone, whatever an earlier
                // callback or pickup left here.
                mOriginatingNumber = UserInfo.getBusinessPhone() + "@" + ServerInfo.getDomainName();

                ClientLog.d(LOG_TAG, "makeCallThrough()- terminatingNumber : " + terminatingNumber);

                // Request for callthrough to pal service along with originating and terminating numbers

                if (MobileClientApp.sPalService != null) {
                    // Both ends are sent as SIP URIs. For example, "1234@dom" gives terminating
                    // "sip:1234@dom" and originating "sip:" followed by the business phone and
                    // "@dom".
                    MobileClientApp.sPalService.palMakeCallthrough("sip:" + terminatingNumber, "sip:" + mOriginatingNumber,
                            mCallResponseListener);
                }

                // Strips an optional scheme and the domain for display. For example,
                // "sip:1234@dom" shows as "1234". A leading "@" (index 0) is kept.
                terminatingNumber = terminatingNumber.replaceFirst("sip:", "");
                terminatingNumber = terminatingNumber.replaceFirst("sips:", "");
                int index = terminatingNumber.indexOf("@");
                if (index > 0)
                    terminatingNumber = terminatingNumber.substring(0, index);

                VoipUtility.startCallScreenActivity(MobileClientApp.getInstance().getApplicationContext(),
                        CallMode.Type.CALLTHROUGH, terminatingNumber);

            } else {
                // FallBack to Callthrough via DTMF
                ClientLog.i(LOG_TAG,
                        "makeCallThrough(), FallBack to "
                                + MobileClientApp.getInstance().getResources().getString(R.string.call_through)
                                + "via DTMF");
                // Records the DTMF mode so that a later autoFallback continues from it.
                mCurrentCallMode = CallMode.Type.CALLTHROUGH_DTMF;
                makeCallThroughDTMF();
            }
        } catch (Exception ex) {
            ClientLog.e(LOG_TAG, "Error in makeCallThrough()");
            ClientLog.e(LOG_TAG, "" + ex.getMessage());
        }
    }

    /*
     * OFFLINE
     * Dials the callthrough number followed by the target number and its
     * checksum as DTMF. Numbers containing * or # are not supported.
     */
    void makeCallThroughDTMF() {
        // Builds a native dial string that calls the call-through number and then sends "0", the
        // target and its checksum, ending with "#". For example, with prefix "00", "+4912345"
        // becomes target "004912345", and the URI is "tel:<call-through>,0004912345<checksum>#".
        // Targets containing "*" or "#" cannot be encoded, so the user is offered a direct call
        // instead.
        try {
            ClientLog.d(LOG_TAG, "makeCallThroughDTMF() : " + mTerminatingNumber);
            String strTargetNumber = mTerminatingNumber.trim();

            // A leading "+" cannot be sent as a tone, so it is replaced by the server's
            // international prefix.
            if (strTargetNumber.startsWith("+")) {
                String strDiallingNumber = strTargetNumber.substring(1);
                strDiallingNumber = ServerInfo.getInternationalPrefix()
                        .trim() + strDiallingNumber;
                ClientLog.v(LOG_TAG, "OFFLINE makeCallThroughDTMF() TargetNumber special char + replaced with :"
                        + ServerInfo.getInternationalPrefix().trim());
                strTargetNumber = strDiallingNumber;
            }

            if (!strTargetNumber.contains("*") && !strTargetNumber.contains("#")) {

                // When no hash is stored, it is derived as MD5 of the SIP URI with "@" turned into
                // ":", then ":" and the password. For example, "user@dom" with "pw" hashes
                // "user:dom:pw".
                String hash = UserInfo.getHash();
                if (hash.length() <= 0) {
                    String domain = UserInfo.getSipUri();
                    String user = UserInfo.getPassword();
                    hash = MD5.encrypt(domain.replace("@", ":") + ":" + user);
                }

                // The checksum is computed on the number without the "0" prefix.
                strTargetNumber = "0" + strTargetNumber
                        + ServerInfo.calculateChecksum(strTargetNumber, hash);

                String dialer = "tel:" + ServerInfo.getCallthroughNumber();
                // The comma separates the number to dial from the digits sent after the call
                // connects.
                final Uri uri = Uri.parse(dialer + "," + strTargetNumber + "#");

                Permissions.ResultListener listener = new Permissions.ResultListener() {
                    @Override
                    public void onPermissionGranted(String[] permissions) {
                        AndroidOutgoingCallReceiver.pass = true;
                        Intent intent = new Intent(Intent.ACTION_CALL, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MobileClientApp.getInstance().startActivity(intent);
                        ClientLog.v(LOG_TAG, "OFFLINE  callthroughNumber:" + ServerInfo.getCallthroughNumber());
                        ClientLog.v(LOG_TAG, "OFFLINE  dial-in number:" + uri.toString());
                        // Marks the native call as started by the client. This is set only once
                        // permission is granted.
                        bGSMCallFromClient = true;
                    }
                };

                Permissions.requestPhone(MobileClientApp.sMainActivity, listener);
            } else {
                ClientLog.v(LOG_TAG,
                        "OFFLINE makeCallThroughDTMF() TargetNumber contains special chars :" + strTargetNumber);
                ClientLog.v(LOG_TAG, "OFFLINE makeCallThroughDTMF() fall back to direct call :");
                alertCallBackFailure(strTargetNumber);
            }
        } catch (NumberFormatException nfe) {
            ClientLog.e(LOG_TAG, "OFFLINE makeCallThroughDTMF() : NumberFormatException");
        } catch (Exception ex) {
            if (ex != null && ex.getMessage() != null)
                ClientLog.e(LOG_TAG, "OFFLINE makeCallThroughDTMF()  Exception :" + ex.getMessage());
            else
                ClientLog.e(LOG_TAG, "OFFLINE makeCallThroughDTMF()  Exception");
        }
    }

    /**
     * Same dial string as makeCallThroughDTMF, with leading "0" and checksum, but for an explicit
     * number, and without changing bGSMCallFromClient. Its log texts carry the call-through
     * method's name.
     */
    void makeDirectCallWithDTMF(String destinationNumber) {

        try {
            String strTargetNumber = destinationNumber.trim();
            if (strTargetNumber.startsWith("+")) {
                String strDiallingNumber = strTargetNumber.substring(1);
                strDiallingNumber = ServerInfo.getInternationalPrefix().trim() + strDiallingNumber;
                ClientLog.v(LOG_TAG, "OFFLINE makeCallThroughDTMF() TargetNumber special char + replaced with :"
                        + ServerInfo.getInternationalPrefix().trim());
                strTargetNumber = strDiallingNumber;
            }

            if (!strTargetNumber.contains("*") && !strTargetNumber.contains("#")) {

                String hash = UserInfo.getHash();
                if (hash.length() <= 0) {
                    String domain = UserInfo.getSipUri();
                    String user = UserInfo.getPassword();
                    hash = MD5.encrypt(domain.replace("@", ":") + ":" + user);
                }

                strTargetNumber = "0" + strTargetNumber
                        + ServerInfo.calculateChecksum(strTargetNumber, hash);

                String dialer = "tel:" + ServerInfo.getCallthroughNumber();
                final Uri uri = Uri.parse(dialer + "," + strTargetNumber + "#");

                Permissions.ResultListener listener = new Permissions.ResultListener() {
                    @Override
                    public void onPermissionGranted(String[] permissions) {
                        AndroidOutgoingCallReceiver.pass = true;
                        Intent intent = new Intent(Intent.ACTION_CALL, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MobileClientApp.getInstance().startActivity(intent);
                        ClientLog.v(LOG_TAG, "OFFLINE  getMobileOfficeCallThroughNumber:"
                                + ServerInfo.getCallthroughNumber());
                        ClientLog.v(LOG_TAG, "OFFLINE  dial-in number:" + uri.toString());
                    }
                };
                Permissions.requestPhone(MobileClientApp.sMainActivity, listener);
            } else {
                ClientLog.v(LOG_TAG,
                        "OFFLINE makeCallThroughDTMF() TargetNumber contains special chars :" + strTargetNumber);
                ClientLog.v(LOG_TAG, "OFFLINE makeCallThroughDTMF() fall back to direct call :");
                alertCallBackFailure(strTargetNumber);
            }
        } catch (Exception ex) {
            ClientLog.e(LOG_TAG, "" + ex.getMessage());
        }
    }

    /*
     * OFFLINE
     * Dials the callthrough number followed by the callback request for the
     * target number and its checksum as DTMF. Numbers containing * or # are
     * not supported.
     */
    void makeCallBackDTMF() {
        // Same construction as makeCallThroughDTMF for mTerminatingNumber, but the digits after
        // the call-through number start with "2" instead of "0".
        try {

            ClientLog.d(LOG_TAG, "makeCallBackDTMF() : " + mTerminatingNumber);
            String strTargetNumber = mTerminatingNumber.trim();

            if (strTargetNumber.startsWith("+")) {
                String strDiallingNumber = strTargetNumber.substring(1);
                strDiallingNumber = ServerInfo.getInternationalPrefix()
                        .trim() + strDiallingNumber;
                ClientLog.v(LOG_TAG, "OFFLINE makeCallBackDTMF() TargetNumber special char + replaced with :"
                        + ServerInfo.getInternationalPrefix().trim());
                strTargetNumber = strDiallingNumber;
            }

            if (!strTargetNumber.contains("*") && !strTargetNumber.contains("#")) {

                String hash = UserInfo.getHash();
                if (hash.length() <= 0) {
                    String domain = UserInfo.getSipUri();
                    String user = UserInfo.getPassword();

                    hash = MD5.encrypt(domain.replace("@", ":") + ":" + user);
                }

                // The checksum covers the target without the "2" prefix. For example, "12345" is
                // sent as "212345" followed by the checksum and "#".
                strTargetNumber = "2" + strTargetNumber
                        + ServerInfo.calculateChecksum(strTargetNumber, hash);

                String dialer = "tel:" + ServerInfo.getCallthroughNumber();
                final Uri uri = Uri.parse(dialer + "," + strTargetNumber + "#");

                Permissions.ResultListener listener = new Permissions.ResultListener() {
                    @Override
                    public void onPermissionGranted(String[] permissions) {
                        AndroidOutgoingCallReceiver.pass = true;
                        Intent intent = new Intent(Intent.ACTION_CALL, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MobileClientApp.getInstance().startActivity(intent);
                        ClientLog.v(LOG_TAG, "OFFLINE  getMobileOfficeCallThroughNumber:"
                                + ServerInfo.getCallthroughNumber());
                        ClientLog.v(LOG_TAG, "OFFLINE  dial-in number:" + uri.toString());

                        bGSMCallFromClient = true;
                    }
                };
                Permissions.requestPhone(MobileClientApp.sMainActivity, listener);
            } else {
                ClientLog.v(LOG_TAG, "OFFLINE makeCallBackDTMF() TargetNumber contains special chars :" + strTargetNumber);
                ClientLog.v(LOG_TAG, "OFFLINE makeCallBackDTMF() fall back to direct call :");
                alertCallBackFailure(strTargetNumber);
            }
        } catch (NumberFormatException nfe) {
            ClientLog.e(LOG_TAG, "OFFLINE makeCallBackDTMF() : NumberFormatException");
        } catch (Exception ex) {
            if (ex != null && ex.getMessage() != null)
                ClientLog.e(LOG_TAG, "OFFLINE makeCallBackDTMF()  Exception :" + ex.getMessage());
            else
                ClientLog.e(LOG_TAG, "OFFLINE makeCallBackDTMF()  Exception");
        }
    }

    /**
     * Takes a SIP-form target. An originating number left by an earlier call is reused. If none
     * exists, the business phone is used, and during a pickup the mobile number replaces it when
     * one is set. Online, it shows the callback screen and asks the server to place the callback.
     * Offline, it falls back to the next mode.
     */
    protected void makeCallBack(String terminatingNumber) {

        try {

            ClientLog.d(LOG_TAG, "makeCallBack");

            if (mOriginatingNumber == null) {
                mOriginatingNumber = UserInfo.getBusinessPhone() + "@" + ServerInfo.getDomainName();
            }

            ClientLog.d(LOG_TAG, "makeCallBack- mOriginatingNumber : " + mOriginatingNumber);
            ClientLog.d(LOG_TAG, "makeCallBack- mTerminatingNumber : " + terminatingNumber);
            ClientLog.d(LOG_TAG, "makeCallBack- mContactName : " + mContactName);

            // An empty mobile number keeps the existing originating number, and bCallPickup then
            // stays true.
            String lMobileOriNo = UserInfo.getMobileNumber();

            if (bCallPickup) {
                if (!"".equals(lMobileOriNo)) {
                    ClientLog.d(LOG_TAG, " Call Pickup");
                    mOriginatingNumber = lMobileOriNo + "@" + ServerInfo.getDomainName();
                    bCallPickup = false;
                }
            }

            if (UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {

                // The server receives the bare number. For example, "1234@dom" is sent as "1234",
                // while the originating number keeps its domain or "-" form.
                terminatingNumber = terminatingNumber.replaceFirst("sip:", "");
                terminatingNumber = terminatingNumber.replaceFirst("sips:", "");
                int index = terminatingNumber.indexOf("@");
                if (index > 0)
                    terminatingNumber = terminatingNumber.substring(0, index);

                VoipUtility.startCallScreenActivity(MobileClientApp.getInstance().getApplicationContext(),
                        CallMode.Type.CALLBACK, terminatingNumber);

                // Request for callback to pal service along with originating and terminating numbers
                if (MobileClientApp.sPalService != null) {
                    MobileClientApp.sPalService.palMakeCallback(terminatingNumber, mOriginatingNumber, mCallResponseListener);
                }
            } else {
                // Fall back to the next available call mode
                autoFallback();
            }

        } catch (Exception ex) {
            ClientLog.e(LOG_TAG, "Error in makeCallBack()");
            ClientLog.e(LOG_TAG, "" + ex.getMessage());
        }
    }

    /*
     * Application Fall Back
     * Switches to the next available fallback call mode of the active device
     * and retries the call with it.
     */
    void autoFallback() {

        // Reads the active device's fallback chain. The mode after mCurrentCallMode decides the
        // next attempt, and each case stores it before dialing, so repeated failures walk down the
        // chain until it returns INVALID.
        Device currentDevice = Data.getDevices().getActive();

        // Without a recorded mode, the chain starts from the device's configured mode.
        if (mCurrentCallMode == CallMode.Type.INVALID)
            mCurrentCallMode = currentDevice.getCallMode();

        ClientLog.d(LOG_TAG, "mCurrentCallMode: " + mCurrentCallMode);

        CallMode.Type nextWorkingCallMode = currentDevice.getNextAvailableFallBackCallMode(mCurrentCallMode);

        ClientLog.d(LOG_TAG, "nextFallbackMode: " + nextWorkingCallMode);

        switch (nextWorkingCallMode) {

            case INVALID:
                ClientLog.i(LOG_TAG, "No FallBack Mode Available!!");
                break;

            case CALLTHROUGH_DTMF:
                ClientLog.i(LOG_TAG,
                        "FallBack to " + MobileClientApp.getInstance().getResources().getString(R.string.call_through)
                                + "via DTMF");
                mCurrentCallMode = nextWorkingCallMode;
                makeCallThroughDTMF();
                break;

            case CALLBACK_DTMF:
                ClientLog.i(LOG_TAG,
                        "FallBack to " + MobileClientApp.getInstance().getResources().getString(R.string.callback)
                                + "via DTMF");
                mCurrentCallMode = nextWorkingCallMode;
                makeCallBackDTMF();
                break;

            case CALLTHROUGH:
                ClientLog.i(LOG_TAG,
                        "FallBack to " + MobileClientApp.getInstance().getResources().getString(R.string.call_through));
                mCurrentCallMode = nextWorkingCallMode;
                makeCallThrough(mTerminatingNumber + "@" + ServerInfo.getDomainName());
                break;

            // Direct calling is not started automatically. The user is asked first, and the call
            // is made only on Yes.
            case DIRECTCALL:

                ClientLog.i(LOG_TAG,
                        "FallBack to " + MobileClientApp.getInstance().getResources().getString(R.string.direct_call));
                mCurrentCallMode = nextWorkingCallMode;
                alertCallBackFailure(mTerminatingNumber);
                break;

            case CALLBACK:
                ClientLog.i(LOG_TAG,
                        "FallBack to " + MobileClientApp.getInstance().getResources().getString(R.string.callback));
                mCurrentCallMode = nextWorkingCallMode;
                // Callback fallback recomputes the originating number from the device instead of
                // reusing one left by an earlier attempt.
                mOriginatingNumber = getCurrentCallBackNumber();
                String terminatingNumber = mTerminatingNumber;
                terminatingNumber += "@" + ServerInfo.getDomainName();
                makeCallBack(terminatingNumber);
                break;

            default:
                ClientLog.e(LOG_TAG, "autoFallback with unknown nextCallMode=" + nextWorkingCallMode);
                break;
        }
    }

    // get call back number depending on call back number type. If sIP URI is
    // present it will be
    // given in hide style. i.e. sip uri not a phone number
    private String getCurrentCallBackNumber() {

        // Order of choice: the device SIP URI gets a "-" prefix and no domain. Otherwise the
        // device number is used, and if that is empty the business phone, with "@domain" appended
        // to either. For example, SIP URI "x" gives "-x", and number "5551234" gives "5551234@"
        // plus the domain.
        String number = "";
        Device currentDevice = Data.getDevices().getActive();

        number = currentDevice.getSipUri();

        if (number.isEmpty()) {
            number = currentDevice.getNumber();

            if (number.isEmpty()) {
                ClientLog.e(LOG_TAG, "getCurrentCallbackNumber: no number -> fallback to office phone");
                number = UserInfo.getBusinessPhone();
            }

            number = number + "@" + ServerInfo.getDomainName();
        } else {
            // phone must not know about sip URI
            number = "-" + number;
        }

        return number;
    }

    /**
     * If the dialed number is shorter than the normalize length, it is looked
     * up in the enterprise phone book and the first office number of the
     * matching contact is used instead. International numbers are not touched.
     *
     * @param extensionNumber
     * @return
     */
    private String findNumberForDirectCall(String extensionNumber) {
        // Returns the input unchanged unless it is a short number with a matching contact. For
        // example, with a normalize length of 6, "123" is looked up and replaced by the contact's
        // first business number, while "+123" or "1234567" is returned as is.
        String localNumber = extensionNumber;

        // don't touch international number
        if (extensionNumber.startsWith("+"))
            return extensionNumber;

        // Short number detected : enterprise phone
        if (extensionNumber.length() < ServerInfo.getNormalizeGreater()) {
            Contact matchingContact = Data.getAddressBook().getContactByNumber(extensionNumber);

            if (matchingContact != null) {
                List<PhoneNumber> numbers = matchingContact.getPhoneNumbers(new int[]{PhoneNumber.TYPE_BUSINESS});

                // A contact without a business number keeps the dialed extension, and a warning is
                // logged.
                if (numbers.size() > 0) {
                    localNumber = numbers.get(0).number;
                    return localNumber;
                }
            }
        }

        // This also logs for long numbers, which are never looked up.
        ClientLog.w(LOG_TAG, "No extension found in enterprise phonebook for " + extensionNumber);

        return localNumber;
    }

    /**
     * Concatenates each entry as "<key>value</key>". For example, {a=1} gives "<a>1</a>". Order
     * follows HashMap iteration, not insertion order, and an empty map gives "".
     */
    public static String getTransactionParams(HashMap<String, String> params) {
        String xmlString = "";

        // Values and keys are inserted exactly as given.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            xmlString = xmlString + "<" + entry.getKey() + ">" + entry.getValue() + "</" + entry.getKey() + ">";
        }

        return xmlString;
    }

    /**
     * With start=true, it stops any running poll and then queries the server for an active GSM
     * call 1 s after starting and every 8 s after that, for at most 3 minutes. With start=false,
     * it cancels both timers. The stop path assumes queryActiveGSMTimer is non-null, which the
     * constructor ensures.
     */
    private void processScheduledQueryServerForActiveGSMCall(boolean start) {
        ClientLog.d(LOG_TAG, "processScheduledQueryServerForActiveGSMCall() ");

        // Restarting without stopping first would leave the old Timer running with no reference to
        // it.
        if (start) {
            // A polling still running is stopped first, so no timer is left without a reference.
            processScheduledQueryServerForActiveGSMCall(false);
            queryActiveGSMTimer = new Timer();
            // The task runs on the Timer's own thread, so replies reach the listener off the UI
            // thread.
            queryActiveGSMTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    if (UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
                        if (MobileClientApp.sPalService != null)
                            MobileClientApp.sPalService.palQueryGSMCall(mCallResponseListener);
                    }
                }
            }, 1000, 1000 * 8);

            // 1000 * 60 * 3 = 180000 ms with 1000 ms ticks. It is created and started on the
            // calling thread, which must have a Looper.
            queryActiveGSMCountDownTimer = new CountDownTimer(1000 * 60 * 3, 1000) {

                public void onTick(long millisUntilFinished) {
                    ClientLog.d(LOG_TAG, "processScheduledQueryServerForActiveGSMCall onTick");
                }

                // After 3 minutes with no transferable call, the offer is withdrawn and polling
                // stops through the stop branch.
                public void onFinish() {
                    ClientLog.d(LOG_TAG, "processScheduledQueryServerForActiveGSMCall(); queryActiveGSMCountDownTimer.onFinish() after 3mins of trying");
                    LocalNotificationManager.getInstance().disableGSMTransfer();
                    if (MobileClientApp.sMainActivity != null)
                        MobileClientApp.sMainActivity.resetDialingAction();
                    bGSMCallFromClient = false;
                    processScheduledQueryServerForActiveGSMCall(bGSMCallFromClient);
                }
            }.start();
        } else {
            queryActiveGSMTimer.cancel();
            queryActiveGSMTimer.purge();
            if (queryActiveGSMCountDownTimer != null) {
                ClientLog.d(LOG_TAG, "processScheduledQueryServerForActiveGSMCall(false) queryActiveGSMCountDownTimer cancelled.");
                queryActiveGSMCountDownTimer.cancel();
            }
            ClientLog.d(LOG_TAG, "processScheduledQueryServerForActiveGSMCall(false) exit.");
        }
    }

    /**
     * Asks whether to dial the number natively after another mode has failed. The offline-mode
     * text is chosen only when the network is down and the number contains "*" or "#". Any failure
     * to build or show the dialog, such as a missing main activity, is logged and swallowed.
     */
    void alertCallBackFailure(final String terminatingNumber) {
        try {
            String msg = null;

            if ((UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) || (!terminatingNumber.contains("*") && !terminatingNumber.contains("#"))) {
                msg = MobileClientApp.getInstance().getString(R.string.callback_failed_directcall_request);
            } else {
                msg = MobileClientApp.getInstance().getString(R.string.callback_failed_directcall_request_offlinemode);
            }

            MainActivity context = MobileClientApp.sMainActivity;
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, AppUtility.getDialogTheme());

            // set dialog message
            alertDialogBuilder
                    .setMessage(msg)
                    .setCancelable(true)
                    .setPositiveButton(MobileClientApp.getInstance().getResources().getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
                        // Yes cancels the dialog and then dials through makeDirectCall, which may
                        // still map short extensions to business numbers.
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            makeDirectCall(terminatingNumber);
                        }
                    })

                    .setNegativeButton(MobileClientApp.getInstance().getResources().getString(R.string.alert_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // if this button is clicked, just close
                            // the dialog box and do nothing
                            dialog.cancel();
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "Error in alertCallBackFailure()");
            ClientLog.e(LOG_TAG, "" + e.getMessage());
        }
    }

    /**
     * Stores the custom callback number and persists it at once.
     */
    public void updateCallBackNumber(String lCustomCallbackNumber, String strNumberType) {
        UserInfo.setCallbackCustomNumber(lCustomCallbackNumber);
        UserInfo.makePersistant();
    }

    /**
     * The dialer view may not exist, so this does nothing without it.
     */
    void clearDialerText() {
        if (Dialer.mDialer != null)
            Dialer.mDialer.clearDialerText();
    }

    /**
     * Uses the Looper of the thread that creates this instance, so the outcomes of every call mode
     * are handled there, one at a time. Unknown codes, including UNKNOWN_ERROR and CONNECT_ERROR,
     * trigger autoFallback. Exceptions are logged, not rethrown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                int message = msg.what;
                Home lHome = Home.getInstance();
                switch (message) {
                    case VOIP_CALL_SUCCESS:
                    case SUCCESS:
                        break;
                    case USER_AUTHENTICATION_ERROR:
                        // user error/ password error/account locked or some
                        // other error
                        // logouts from application
                        ClientLog.v(LOG_TAG, "Calling logout from Dialer : USER_AUTHENTICATION_ERROR 1");
                        if (lHome != null)
                            lHome.logout("USER_AUTHENTICATION_ERROR");
                        break;

                    case WEB_ACCOUNT_LOCKED:
                        ClientLog.v(LOG_TAG, "Calling logout from Dialer : WEB_ACCOUNT_LOCKED 1");
                        if (lHome != null)
                            lHome.logout("WEB_ACCOUNT_LOCKED");
                        break;

                    // Falls back first, which advances mCurrentCallMode. Then it checks whether
                    // anything remains after the mode just tried. If nothing does, it shows the
                    // call screen in INVALID mode with the dialed number.
                    case VOIP_CALL_ERROR:
                        autoFallback();

                        ClientLog.d(LOG_TAG, "mCurrentCallMode: " + mCurrentCallMode.toString());
                        CallMode.Type nextFallbackMode = Data.getDevices().getActive()
                                .getNextAvailableFallBackCallMode(mCurrentCallMode);
                        ClientLog.d(LOG_TAG, "nextFallbackMode: " + nextFallbackMode);
                        if (nextFallbackMode == CallMode.Type.INVALID) {
                            ClientLog.i(LOG_TAG, "No FallBack Mode Available!! : show incallscreen with error text");
                            // TODO Add a Handler to call autoFallback
                            // after showing incall screen for few secs.
                            VoipUtility.startCallScreenActivity(MobileClientApp.sMainActivity, CallMode.Type.INVALID,
                                    mTerminatingNumber);
                        }
                        break;

                    case NOT_ATTACHED:
                        autoFallback();
                        break;

                    case NETWORK_UNAVAILABLE:
                        Utilities.showToast(R.string.network_unavailable);
                        autoFallback();
                        break;

                    case MOBILENUMBER_UNAVAILABLE:
                        Utilities.showToast(MobileClientApp.getInstance().getString(R.string.mobilenumber_unavailable));
                        autoFallback();
                        break;

                    // The server has accepted the call-through request, so the phone now dials the
                    // call-through number natively. The call is marked as client-started so
                    // phone-state handling can follow it.
                    case CALLTHROUGH_REGISTERED:
                        // Callthrough number is verified :: make Native call
                        // here
                        makeDirectCall(ServerInfo.getCallthroughNumber());
                        bGSMCallFromClient = true;
                        break;

                    case TRANSFER_GSM_CALL_COMPLETED:
                        ClientLog.v(LOG_TAG, "Handler what == 14");
                        LocalNotificationManager.getInstance().disableGSMTransfer();
                        break;

                    // Covers UNKNOWN_ERROR, CONNECT_ERROR and the invalid-SIP-URI codes, which all
                    // lead to the next fallback mode.
                    default:
                        autoFallback();
                        break;
                }
            } catch (Exception e) {
                if (e != null && e.getMessage() != null)
                    ClientLog.e(LOG_TAG, "Handler exception : " + e.getMessage());
                else
                    ClientLog.e(LOG_TAG, "Handler exception");
            }

        }
    };

    /**
     * What happens depends on mCallState. If the server has answered, the cancel goes out at once.
     * If the call is only in progress, the cancel is sent 15000 ms later whatever the state is
     * then. When idle, nothing happens.
     */
    @Override
    public void cancelCall() {
        ClientLog.d(LOG_TAG, "inside cancelCall mCallState:" + mCallState);
        if (MobileClientApp.sPalService == null) {
            ClientLog.e(LOG_TAG, "cancelCall: no PAL service");
            return;
        }

        synchronized (mCallStateLock) {
            if (mCallState == CALL_REQUEST_SENT) {
                MobileClientApp.sPalService.palCancelCall(mCallResponseListener);
            } else if (mCallState == CALL_IN_PROGRESS) {
                // This local Handler belongs to the calling thread's Looper. The delayed runnable
                // reads sPalService again when it fires, without checking for null.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ClientLog.d(LOG_TAG, "sending cancelCall after wait");
                        MobileClientApp.sPalService.palCancelCall(mCallResponseListener);
                    }
                }, 15000);
            } else {
                // do nothing
            }
        }
    }

    /**
     * Starts a pickup of the user's own call. It changes device audio first, then places a call to
     * the SIP user part of the user's SIP URI with bCallPickup set for exactly that synchronous
     * placeCall.
     */
    private void pickupCall() {
        muteDisconnectToneTemporarily();

        String terminatingNumber = UserInfo.getSipUserFromSipUri();
        ClientLog.v(LOG_TAG, "pickupCall(), getSipUri: " + UserInfo.getSipUri());
        ClientLog.v(LOG_TAG, "pickupCall(), getSipUser: " + UserInfo.getSipUserFromSipUri());
        ClientLog.e(LOG_TAG, "pickupCall: terminatingNumber=" + terminatingNumber);
        bCallPickup = true;
        placeCall(terminatingNumber, false);
        bCallPickup = false;
    }

    /**
     * Without the PAL service, device audio is left unchanged. Otherwise it is set to true now and
     * back to false 8000 ms later on this thread's Looper, checking the service again at that
     * point.
     */
    private void muteDisconnectToneTemporarily() {
        if (MobileClientApp.sPalService == null)
            return;

        class UnmuteRunnable implements Runnable {
            @Override
            public void run() {
                if (MobileClientApp.sPalService != null)
                    MobileClientApp.sPalService.palSetDeviceAudio(false);
            }
        }

        MobileClientApp.sPalService.palSetDeviceAudio(true);
        final Handler handler = new Handler();
        handler.postDelayed(new UnmuteRunnable(), 8000);
    }

    /**
     * Forces the request state back to idle so a later cancelCall does nothing until a new call is
     * placed.
     */
    public void resetCallStateLock() {
        synchronized (mCallStateLock) {
            mCallState = CALL_IDLE;
        }
    }

    /**
     * Forwards the resource and enabled state to the dialer view, and does nothing when there is
     * none.
     */
    public void setContactAddButtonAttr(int res, boolean enable) {
        if (Dialer.mDialer != null)
            Dialer.mDialer.setContactAddButtonAttr(res, enable);
    }
}
