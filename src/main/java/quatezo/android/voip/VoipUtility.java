/*
 * Connects the app's VoipInterface calls to the process-wide VoipEngine singleton, and offers
 * static helpers to open the call screen, detect a GSM call and tear the engine down.
 * startVoipMonitor creates the engine through VoipEngine.create, while most other methods fetch it
 * with VoipEngine.getInstance and either do nothing or report to the dialer when none exists. The
 * only per-instance state is the manual HO flag: setManualHOPerformed writes it and
 * audioOnhandoverToVoip reads it, so the flag must be set before the audio switch is requested.
 */
package quatezo.android.voip;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.R;
import quatezo.android.app.VoipInterface;
import quatezo.android.datamodel.CallMode;

/**
 * The VoIP module behind VoipInterface, plus static helpers for the call screen.
 */
public class VoipUtility implements VoipInterface {

    private static final String LOG_TAG = "VoipUtility";

    // handover events reported to the VoIP stack (hocisEvent)
    public static final int HOCIS_EVENT_CALL_HANDOVER_GSM_DONE = 1;
    public static final int HOCIS_EVENT_CALL_HANDOVER_GSM_FAILED = 2;

    /**
     * While true, audioOnhandoverToVoip leaves the audio mode alone. It changes only through
     * setManualHOPerformed, so it stays as last set until a caller resets it.
     */
    private boolean mManualHOPerformed = false;

    public VoipUtility() {
    }

    /**
     * Opens the call screen for a call the server sets up (callback, callthrough) or to report that
     * VoIP is not usable (INVALID). The mode travels as its string form.
     */
    public static void startCallScreenActivity(Context context, CallMode.Type type, String number) {
        // A null context falls back to the application instance. FLAG_ACTIVITY_NEW_TASK is needed
        // because starting an activity from a non-activity context requires a new task.
        if (context == null) {
            context = MobileClientApp.getInstance();
        }
        Intent intent = new Intent(context, CallScreenActivity.class);
        // The screen gets the string form of type, not the enum itself; a null type throws
        // NullPointerException here.
        intent.putExtra(CallScreenActivity.ARG_CALLMODE, type.toString());
        intent.putExtra(CallScreenActivity.ARG_NUMBER, number);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * A GSM call is going on when the phone's audio is in call mode.
     */
    public static boolean isGsmCallPresent() {
        AudioManager am = (AudioManager) MobileClientApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
        // Only MODE_IN_CALL counts, so ringing or MODE_IN_COMMUNICATION both give false.
        return am != null && am.getMode() == AudioManager.MODE_IN_CALL;
    }

    /**
     * The app was only started for a call (push) and the call is over: the engine goes away.
     */
    public static void onDestroyMainActivity() {
        ClientLog.i(LOG_TAG, "onDestroyMainActivity");
        // Propagation stops whether or not the engine is destroyed below.
        NetworkAvailability.stopPropagate();
        VoipEngine engine = VoipEngine.getInstance();
        // The engine is kept while VoipEngine.isCallPresent is true, so an ongoing call outlives
        // the main activity.
        if (engine != null && !VoipEngine.isCallPresent) {
            engine.destroy();
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // VoipInterface
    ////////////////////////////////////////////////////////////////////////

    @Override
    public void startVoipMonitor() {
        VoipEngine.create(MobileClientApp.getInstance()).startMonitor();
    }

    @Override
    public void stopVoipMonitor() {
        // Stopping the monitor destroys the whole engine, and it does so without the active-call
        // check that onDestroyMainActivity makes. With no engine this does nothing.
        VoipEngine engine = VoipEngine.getInstance();
        if (engine != null) {
            engine.destroy();
        }
    }

    @Override
    public boolean isVOIPMonitorStarted() {
        VoipEngine engine = VoipEngine.getInstance();
        // Gives false both when no engine exists and when one exists but its monitor was not
        // started.
        return engine != null && engine.isMonitorStarted();
    }

    @Override
    public void setNetworkStatus(boolean available) {
        // These forwarders drop the value when no engine exists, so a status set before
        // startVoipMonitor is not remembered anywhere here.
        VoipEngine engine = VoipEngine.getInstance();
        if (engine != null) {
            engine.getVoipPalEng().setNetworkStatus(available);
        }
    }

    @Override
    public void initHOCIS(boolean automatic) {
        VoipEngine engine = VoipEngine.getInstance();
        if (engine != null) {
            engine.getVoipPalEng().initHocis(automatic);
        }
    }

    @Override
    public void putHocisEvent(int event) {
        VoipEngine engine = VoipEngine.getInstance();
        if (engine != null) {
            engine.getVoipPalEng().putHocisEvent(event);
        }
    }

    @Override
    public void setManualHOPerformed(boolean performed) {
        mManualHOPerformed = performed;
    }

    /**
     * Before the handover call is placed the audio goes to call mode, unless a manual handover
     * already did so.
     */
    @Override
    public void audioOnhandoverToVoip() {
        if (mManualHOPerformed) {
            return;
        }
        Ringer.getRinger(MobileClientApp.getInstance()).setCallMode();
    }

    @Override
    public boolean isCallActive() {
        return VoipEngine.isCallPresent;
    }

    @Override
    public String getVoIPRegistrationStatusString() {
        VoipEngine engine = VoipEngine.getInstance();
        int resId;
        // States are compared case-insensitively. "registered" and "failed" get their own texts,
        // and any other state string falls through to voip_status_registering.
        if (engine == null || !engine.isMonitorStarted()) {
            resId = R.string.voip_status_not_started;
        } else if (engine.getRegistrationState().equalsIgnoreCase("registered")) {
            resId = R.string.voip_status_registered;
        } else if (engine.getRegistrationState().equalsIgnoreCase("failed")) {
            resId = R.string.voip_status_failed;
        } else {
            resId = R.string.voip_status_registering;
        }
        return MobileClientApp.getInstance().getString(resId);
    }

    @Override
    public void placeCall(String number, String name, boolean voip) {
        // With no engine, engineForCall logs and this reports status 3 to the dialer. Transfer and
        // conference calls are simply dropped in the same case.
        VoipEngine engine = engineForCall();
        if (engine != null) {
            engine.placeCall(number, name, voip, false);
        } else {
            // the dialer falls back to its other call modes
            ModuleManager.getModuleManager().getDialerInterface().voipCallStatus(3);
        }
    }

    @Override
    public void placeVideoCall(String number, String name) {
        VoipEngine engine = engineForCall();
        if (engine != null) {
            // This is the same engine call as placeCall, except that both trailing flags are true.
            engine.placeCall(number, name, true, true);
        } else {
            ModuleManager.getModuleManager().getDialerInterface().voipCallStatus(3);
        }
    }

    @Override
    public void placeTransferCall(String number) {
        VoipEngine engine = engineForCall();
        if (engine != null) {
            engine.transferCall(number);
        }
    }

    @Override
    public void placeConferenceCall(String number) {
        VoipEngine engine = engineForCall();
        if (engine != null) {
            engine.conferenceCall(number);
        }
    }

    /**
     * Shared lookup for the four call methods. It returns null after logging when no engine
     * exists.
     */
    private VoipEngine engineForCall() {
        VoipEngine engine = VoipEngine.getInstance();
        if (engine == null) {
            ClientLog.e(LOG_TAG, "no VoIP engine");
        }
        return engine;
    }
}
