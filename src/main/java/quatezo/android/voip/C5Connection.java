/*
 * Bridges one self-managed platform call to the VoIP engine. Each platform callback looks the
 * engine up again with VoipEngine.getInstance() and acts on the call id held in mCid, doing
 * nothing when no engine exists. Hold, unhold and audio changes are first compared with the
 * engine's CallConnection, so only a real change is passed on. Reject, disconnect and abort share
 * one hangup path, which ends the platform call itself when the engine no longer knows the id.
 */
package quatezo.android.voip;

import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

import quatezo.android.app.ClientLog;

/**
 * One self-managed telecom call. The platform's requests (answer, reject, hold, ...) go to the
 * VoipEngine under the call id; the engine's state changes come back through
 * CallManagerAndroidIntegrated.
 */
public class C5Connection extends Connection {

    private static final String LOG_TAG = "C5Connection";

    /**
     * Not final: updateCid replaces it, and every later callback uses the new id.
     */
    private String mCid;
    /**
     * Both default to an empty string, so onShowIncomingCallUi can test isEmpty() before any
     * setter has run.
     */
    private String mNumber = "";
    private String mDisplay = "";

    public C5Connection(String cid) {
        mCid = cid;
        setConnectionProperties(PROPERTY_SELF_MANAGED);
        setConnectionCapabilities(CAPABILITY_HOLD | CAPABILITY_SUPPORT_HOLD | CAPABILITY_MUTE);
        setAudioModeIsVoip(true);
    }

    public String getCid() {
        return mCid;
    }

    void updateCid(String cid) {
        ClientLog.d(LOG_TAG, "updateCid " + mCid + " -> " + cid);
        mCid = cid;
    }

    void setNumber(String number) {
        mNumber = number;
    }

    void setDisplay(String display) {
        mDisplay = display;
    }

    void setIsVideo(boolean isVideo) {
        setVideoState(isVideo ? android.telecom.VideoProfile.STATE_BIDIRECTIONAL : android.telecom.VideoProfile.STATE_AUDIO_ONLY);
    }

    /**
     * Self-managed calls show their own incoming call screen.
     */
    @Override
    public void onShowIncomingCallUi() {
        ClientLog.d(LOG_TAG, "onShowIncomingCallUi cid=" + mCid);
        VoipEngine engine = VoipEngine.getInstance();
        if (engine != null) {
            engine.creatIncallScreen(mDisplay.isEmpty() ? mNumber : mDisplay);
        }
    }

    @Override
    public void onAnswer() {
        ClientLog.d(LOG_TAG, "onAnswer cid=" + mCid);
        VoipEngine engine = VoipEngine.getInstance();
        if (engine != null) {
            engine.answerCall(mCid);
        }
    }

    @Override
    public void onAnswer(int videoState) {
        // The videoState is not passed on; answerCall uses the call's own answeredWithVideo flag.
        onAnswer();
    }

    @Override
    public void onReject() {
        ClientLog.d(LOG_TAG, "onReject cid=" + mCid);
        hangup();
    }

    @Override
    public void onDisconnect() {
        ClientLog.d(LOG_TAG, "onDisconnect cid=" + mCid);
        hangup();
    }

    @Override
    public void onAbort() {
        ClientLog.d(LOG_TAG, "onAbort cid=" + mCid);
        hangup();
    }

    @Override
    public void onHold() {
        VoipEngine engine = VoipEngine.getInstance();
        CallConnection call = engine != null ? engine.getCall(mCid) : null;
        // Asks the engine to hold only when the call is known and not yet held, so a request that
        // matches the current state sends nothing to the stack.
        if (call != null && !call.isCallHold()) {
            engine.holdCall(mCid);
        }
    }

    @Override
    public void onUnhold() {
        VoipEngine engine = VoipEngine.getInstance();
        CallConnection call = engine != null ? engine.getCall(mCid) : null;
        if (call != null && call.isCallHold()) {
            engine.unHoldCall(mCid);
        }
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        ClientLog.d(LOG_TAG, "onCallAudioStateChanged " + state);
        VoipEngine engine = VoipEngine.getInstance();
        CallConnection call = engine != null ? engine.getCall(mCid) : null;
        if (call != null && state != null) {
            // The speaker flag follows the platform route directly. Mute goes through
            // setMuteUnMute only when the two mute flags differ, which brings the call in line
            // with the platform.
            call.isSpeakerOn = state.getRoute() == CallAudioState.ROUTE_SPEAKER;
            if (call.isMute() != state.isMuted()) {
                call.setMuteUnMute();
            }
        }
    }

    private void hangup() {
        VoipEngine engine = VoipEngine.getInstance();
        // Only a call the engine still holds is hung up through the engine, whose disconnect
        // handling then reports back to the call manager.
        if (engine != null && engine.callExists(mCid)) {
            engine.hungupCall(mCid);
        } else {
            // nothing left in the engine: end the telecom call here
            setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
            destroy();
        }
    }
}
