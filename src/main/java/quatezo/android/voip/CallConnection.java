/*
 * Holds the state of one call for the UI and the VoIP engine: the call state with its previous
 * value, direction, contact data, hold, mute, speaker and recording flags. It also keeps the
 * negotiated audio and video payload numbers and turns them into codec names. User actions such as
 * hold, mute and recording are forwarded to the owning VoipEngine by CID, while ringing, vibration
 * and speaker mode go to a Ringer when one exists. A java.util.Timer started by startTimer ticks
 * once a second. Each tick updates the call, conference and recording time strings, notifies the
 * handler shared by all instances and, for VOIP calls, asks the owner to refresh network
 * availability.
 */
package quatezo.android.voip;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.Contact;

public class CallConnection {

    // The call can be in one of the following state
    public enum State {
        IDLE,
        ANSWERING,
        CONNECTED,
        HOLDING,
        DIALING,
        RINGING,
        WAITING,
        DISCONNECTED,
        DISCONNECTING
    }

    // The call direction
    public enum CallDir {
        INCOMING,
        OUTGOING,
        GSMINCOMING,
        IDLE,
    }

    public enum CallType {
        VOIP,
        CSTA,
        GSM,
        CALLBACK,
        CALLTHROUGH
    }

    public static final String LOG_TAG = "CALL_CONNECTION";

    // The current state of the call
    public State mcallState = State.IDLE;
    /**
     * Filled by setCallState with the state being replaced.
     */
    public State prevState = State.IDLE;
    // The current direction of the call
    public CallDir mcallDir = CallDir.IDLE;

    public boolean isHold = false;
    public boolean isHandoverPending = false;

    // The current contact name of the connected call
    public String mContactName = null;
    // The current contact number of the connected call
    public String mContactNumber = null;
    private String mDisplayName = null;

    public Contact mContact = null;

    private boolean hasVideo = false;

    public VoipPalEng.CallInfo3rdParty callInfo1 = null;
    public VoipPalEng.CallInfo3rdParty callInfo2 = null;
    public HashMap<String, String> phoneNumbers = new HashMap<String, String>();

    // Call time or call status text
    public String mCalltime = null;
    // Unique ID for every call
    public String CID = "";
    // Is the call is answered in some other device or not;
    public boolean isAnsElsewhere = false;
    public Ringer mRinger = null;

    public Context mContext = null;

    public boolean isMute = false;
    public boolean isSpeakerOn  = false;
    public boolean iscallHold = false;
    public boolean isHoldbyUser = false;
    public CallConnection replacedCall = null;
    public boolean isTransffered = false;
    public boolean isInConference = false;
    public boolean answeredWithVideo = false;
    public boolean calledWithVideo = false;
    public String dtmfDigits = "";
    public String dtmfDigitsReceived = "";

    public String confTime = null;
    private long confElapsedTime = 0;
    /**
     * -1 marks an unknown payload. setVideoPayload skips -1, so a known video value is never
     * overwritten by an unknown one.
     */
    public int mAudioRxPayload = -1, mAudioTxPayload = -1;
    public int mVideoRxPayload = -1, mVideoTxPayload = -1;
    public int mVideoRxFps = 0;
    /**
     * Two-element pairs that getVideoPayloadString prints as first x second. They stay {0, 0}
     * until setVideoPayload receives a two-element array.
     */
    public int mVideoRxSize[] = { 0, 0 }, mVideoTxSize[] = { 0, 0 };

	public String recTime = "00:00";
    private long recElapsedTime = 0;
    public CallType mCallType = CallType.VOIP;

    public long elapsedTime = 0;
    public long callDuration = 0; // how long call was going on
    // Is call timer is active or not
    public boolean isTimerRunning = false;
    // This object provides synchronized access to the timer members.
    private Object mTimerLock = new Object();

    // Is mCallHandler available or not. mCallHandler is for calltime sending.
    private boolean bCallHandler = false;

    public CallConnection me = null;
    public VoipEngine owner;
    /**
     * Static, so one handler serves every CallConnection. The last setTimerHandler call wins, and
     * all running timers post to it.
     */
    public static Handler mCallHandler;	 // To update the call screen with the call time

    /**
     * A new Timer is created by each startTimer call, because a cancelled Timer cannot be
     * scheduled again.
     */
    Timer timer;

    /**
     * Case-insensitive. Anything other than csta or gsm, including callback, maps to VOIP, and a
     * null type throws NullPointerException.
     */
    public static CallType getCallTypeFromString(String type) {
        if (type.equalsIgnoreCase("csta"))
            return CallType.CSTA;
        else if (type.equalsIgnoreCase("gsm"))
            return CallType.GSM;
        else
            return CallType.VOIP;
    }

    /**
     * CALLBACK and CALLTHROUGH fall into the default branch, are logged as unknown and come back
     * as voip. They therefore do not survive a round trip through getCallTypeFromString.
     */
    public static String getCallTypeString(CallType type) {
        switch (type) {
            case VOIP:
                return "voip";
            case CSTA:
                return "csta";
            case GSM:
                return "gsm";
            default:
                ClientLog.e(LOG_TAG, "unknown callType " + type.toString());
                return "voip";
        }
    }

    public boolean isHdAudio() {
        ClientLog.i(LOG_TAG, "isHdAudio: payload=" + mAudioRxPayload + "/" + mAudioTxPayload);
        // True when either direction uses payload 9, so a call that receives G.722 but sends PCMU
        // still counts as HD.
        return (mAudioRxPayload == 9 || mAudioTxPayload == 9); // G.722
    }

    public String getCodecText() {
        String text;

        // Gives one name when both directions match, otherwise rx/tx. Example: rx 0 and tx 9 give
        // PCMU/G.722, while rx 8, tx 8 with video and both video payloads 97 give PCMA, H.264.
        if (mAudioRxPayload == mAudioTxPayload)
            text = codecToText(mAudioRxPayload);
        else
            text = codecToText(mAudioRxPayload) + "/" + codecToText(mAudioTxPayload);

        if (hasVideo) {
            text +=  ", ";

            if (mVideoRxPayload == mVideoTxPayload)
                text += videoCodecToText(mVideoRxPayload);
            else
                text += videoCodecToText(mVideoRxPayload) + "/" + videoCodecToText(mVideoTxPayload);
        }

        return text;
    }

    /**
     * Unknown payloads, including the -1 default, give an empty string, so a call with no audio
     * payload yet shows no codec. Payload 97 means iLBC here but H.264 in videoCodecToText.
     */
    private String codecToText(int codec) {
        String text;

        switch (codec) {
            case 0:
                text = "PCMU"; break;
            case 3:
                text = "GSM"; break;
            case 8:
                text = "PCMA"; break;
            case 9:
                text = "G.722"; break;
            case 97:
                text = "iLBC"; break;
            case 101:
                text = "Opus"; break;
            default:
                text = "";
        }

        return  text;
    }

    /**
     * Unlike the audio table, this one shows unknown payloads as their number, so an unset video
     * payload appears as -1.
     */
    private String videoCodecToText(int codec) {
        String text;

        switch (codec) {
            case 96:
                text = "H.263"; break;
            case 97:
                text = "H.264"; break;
            case 102:
                text = "VP8"; break;
            default:
                text = Integer.toString(codec); break;
        }

        return text;
    }

    /**
     * Sentinel values keep the old ones: rx or tx of -1, fps of 0 and arrays whose length is not 2
     * leave the current field unchanged. Accepted arrays are stored by reference, not copied, and
     * a null array throws on the length check.
     */
    public void setVideoPayload(int rx, int tx, int fps, int[] rxSize, int[] txSize) {
        if (rx != -1)
            mVideoRxPayload = rx;
        if (tx != -1)
            mVideoTxPayload = tx;
        if (fps != 0)
            mVideoRxFps = fps;
        if (rxSize.length == 2)
            mVideoRxSize = rxSize;
        if (txSize.length == 2)
            mVideoTxSize = txSize;
    }

    /**
     * Example: both payloads 102, rx size {640, 480} and fps 15 give VP8 640x480@15. With fps 0
     * the @ part is dropped.
     */
    public String getVideoPayloadString() {
        String text;

        if (mVideoRxPayload == mVideoTxPayload)
            text = videoCodecToText(mVideoRxPayload);
        else
            text = videoCodecToText(mVideoRxPayload) + "/" + videoCodecToText(mVideoTxPayload);

        text += " ";

        if (mVideoRxSize.length == 2)
            text += mVideoRxSize[0] + "x" + mVideoRxSize[1];
        if (mVideoRxFps != 0)
            text += "@" + mVideoRxFps;

        return text;
    }

    /**
     * Takes the application context from the MobileClientApp singleton and gets the Ringer for it,
     * so this constructor needs the app instance to exist.
     */
    public CallConnection(VoipEngine owner) {
        super();
        this.owner = owner;
        this.me = this;

        mContext = MobileClientApp.getInstance().getApplicationContext();
        mRinger = Ringer.getRinger(mContext);
    }

    /**
     * Sets me, which the timer task uses, but leaves owner, mContext and mRinger null: ringer
     * calls are skipped, but hold, mute, record and the VOIP timer tick use owner.
     */
    public CallConnection() {
        super();
        this.me = this;
    }

    /**
     * Moves the replaced state into prevState, so setting the same state twice leaves prevState
     * equal to the current state.
     */
    public void setCallState(State callState) {
        this.prevState = this.mcallState;
        this.mcallState = callState;
    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public boolean hasVideo() {
        return this.hasVideo;
    }

    /**
     * Only OUTGOING and INCOMING set the status text in mCalltime. GSMINCOMING and IDLE keep
     * whatever text was already there.
     */
    public void setCallDir(CallDir direction) {
        this.mcallDir = direction;

        if (direction == CallDir.OUTGOING) {
            this.mCalltime = MobileClientApp.getInstance().getString(R.string.call_state_calling);
        }
        else if (direction == CallDir.INCOMING) {
            this.mCalltime = MobileClientApp.getInstance().getString(R.string.call_incoming);
        }
    }

    /**
     * Copies the entries into this object's own map, so later changes to the argument do not show
     * up here. A null argument throws on putAll.
     */
    public void setPhoneNumbers(HashMap<String, String> phoneNumbers) {
        this.phoneNumbers.clear();
        this.phoneNumbers.putAll(phoneNumbers);
    }

    public HashMap<String, String> getPhoneNumbers() {
        return phoneNumbers;
    }

    // The outgoing call is ringing at the remote side
    public void outCallRinging() {

        this.mCalltime = MobileClientApp.getInstance().getString(R.string.call_state_ringing);
    }

    public void answer() {
    }

    public void stopRinging() {
        if (mRinger != null) {
            mRinger.stopRing();
        }
    }

    /**
     * The preference keys are the SIP URI followed by ringing or ringtone, so each account has its
     * own settings in the MCVoIPSettings file.
     */
    public void playRingtone(boolean speakerMode) {
        ClientLog.i(LOG_TAG, "playRingtone speakerMode=" + speakerMode);

        boolean isRingingEnabled = true;

        SharedPreferences sharedPrefs = MobileClientApp.getInstance().getSharedPreferences("MCVoIPSettings", 0);

        // In speaker mode with ringing disabled we only vibrate.
        isRingingEnabled = sharedPrefs.getBoolean(UserInfo.getSipUri() + "ringing", true);

        // Rings in speaker mode (no GSM call) when ringing is enabled for this SIP URI; otherwise
        // it only vibrates.
        if (speakerMode && isRingingEnabled) {
            // Check if a ringtone is stored in the application
            Uri ringtoneUri = null;
            if (MobileClientApp.getInstance() != null) {
                String ringtoneStr = sharedPrefs.getString(UserInfo.getSipUri() + "ringtone", "");
                if (!ringtoneStr.equals(""))
                    ringtoneUri = Uri.parse(ringtoneStr);
            }
            // An empty stored ringtone falls back to the system default ringtone.
            if (ringtoneUri == null)
                ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(MobileClientApp.getInstance(), RingtoneManager.TYPE_RINGTONE);

            if (mRinger != null) {
                mRinger.setCustomRingtoneUri(ringtoneUri);
                mRinger.ring(speakerMode);
            }
        }
        else {
            if (mRinger != null)
                mRinger.vibrate();
        }
    }

    public void setCallMode() {
        if (mRinger != null)
            mRinger.setCallMode();
    }

    // Enable or disable vibration
    public void setVibration(boolean bOnOff) {
        if (mRinger != null)
            mRinger.setVibratorOnOff(bOnOff);
    }

    public void setConference(boolean bSuccess) {
        this.isInConference = bSuccess;
    }

    /**
     * Has an effect only while the call is RINGING and a Ringer exists.
     */
    public void setRingerSilence() {
        if (this.mcallState == State.RINGING) {
            if (mRinger != null)
                mRinger.setRingerSilence();
        }
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getForwardInfo() {
        return getPrefixInfo(mDisplayName, "fwd:");
    }

    public String getCallQueueInfo() {
        return getPrefixInfo(mDisplayName, "cq:");
    }

    /**
     * Searches the lower-cased name for the prefix, so Fwd: Alice matches fwd: at position 0 and
     * returns Alice. The text after the first match is trimmed, and a null name or no match gives
     * an empty string.
     */
    private String getPrefixInfo(String name, String prefix) {
        String info = "";

        if (name != null) {
            int pos = name.toLowerCase().indexOf(prefix);
            if (pos >= 0)
                info = name.substring(pos + prefix.length()).trim();
        }

        return info;
    }

    public boolean isCallHold() {
        return iscallHold;
    }

    public void setCallHold(boolean bOnOff) {
        iscallHold = bOnOff;
    }

    public boolean isHandoverPending() {
        return isHandoverPending;
    }

    public void holdUnHoldbyUI() {
        isHoldbyUser = holdUnholdCall();
    }

    /**
     * Decides by iscallHold, which this method does not change. It asks the owner to hold and
     * returns true when the call is not marked held; otherwise it asks to unhold and returns
     * false. The flag itself changes through setCallHold.
     */
    public boolean holdUnholdCall() {
        if (!iscallHold) {
            owner.holdCall(CID);
            return true;
        }
        else {
            owner.unHoldCall(CID);
            return false;
        }
    }

    public boolean isMute() {
        return isMute;
    }

    /**
     * Flips the local flag before telling the owner, so the owner receives the new value; for
     * example, a call that starts unmuted sends true.
     */
    public void setMuteUnMute() {
        this.isMute = !this.isMute;
        ClientLog.v(LOG_TAG, "setMuteUnMute: state: " + isMute);
        owner.setMuteUnMute(CID, isMute);
    }

    public boolean getspeakerMode() {
        return isSpeakerOn;
    }

    public void setSpeakermode(boolean value) {
        this.isSpeakerOn = value;

        if (mRinger != null)
            mRinger.setSpeakermode(value);
    }

    private boolean bRecording = false;
    public boolean isRecording() { return bRecording; }
    /**
     * Turning recording off resets the recording seconds. recTime keeps its last text until
     * recording ticks again.
     */
    public void setRecording(boolean value) { bRecording = value; if (!bRecording) recElapsedTime = 0; }

    /**
     * bRecording is not changed here, so the log shows the state before the request. The flag
     * changes through setRecording.
     */
    public void recordSwitch() {

        if (!bRecording) {
            owner.startRecord(CID);
        }
        else {
            owner.stopRecord(CID);
        }

        ClientLog.v(LOG_TAG, "recordSwitch: state: " + bRecording);
    }

    // Sets the handler that receives the call time updates
    public void setTimerHandler(Handler handler) {
        // bCallHandler is set per instance but the handler is static, so this call redirects the
        // time updates of every running call. A null handler still marks the handler as available.
        bCallHandler = true; // Call handler set or not
        mCallHandler = handler;
    }

    // Returns if the call handler is set or not
    public boolean isCallHandlerAvaialable() {
        return bCallHandler;
    }

    // Starts the call timer at the given elapsed time in seconds, ticking once per second.
    protected void startTimer(long timeInSeocnds) {
        // Does nothing if the timer is already running. The first tick comes at once, so
        // startTimer(65) makes elapsedTime 66 and mCalltime 01:06 right away. callDuration is not
        // reset and keeps adding across pause and restart, while conference seconds start again
        // from 0.
        ClientLog.v(LOG_TAG, "startTimer");

        if (isTimerRunning)
            return;

        isTimerRunning = true;
        elapsedTime = timeInSeocnds;
        confElapsedTime = 0;

        ClientLog.v(LOG_TAG, "startTimer start");

        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // Ticks run on the Timer thread. The lock keeps them from interleaving with the
                // reset in stopTimer.
                synchronized (mTimerLock) {
                    // Increment elapsed time.
                    elapsedTime += 1;
                    callDuration += 1;
                    if (me.isInConference) {
                        confElapsedTime += 1;
                        confTime = formatTime(confElapsedTime);
                    }

                    if (me.bRecording) {
                        recElapsedTime += 1;
                        recTime = formatTime(recElapsedTime);
                    }

                    // Overwrites the status text set by setCallDir or outCallRinging with the
                    // running time. The handler gets message 1 only when one is set, and VOIP
                    // calls also trigger a network availability update through the owner every
                    // second.
                    mCalltime = formatTime(elapsedTime);

                    // Activity may not be be available during orientation change.
                    if (mCallHandler != null)
                        mCallHandler.obtainMessage(1).sendToTarget();

                    // repeat updating network availability in call statistics.
                    if (me.mCallType == CallType.VOIP)
                        me.owner.propagateNetworkAvailability(me.CID);
                }
            }
        }, 0, 1000);
    }

    /**
     * Hours appear only from one hour on: 59 gives 00:59, and 3725 gives 01:02:05.
     */
    private static String formatTime(final long secs) {
        long hours = secs / 3600;
        long minutes = (secs % 3600) / 60;
        long seconds = secs % 60;

        return hours > 0 ?
                String.format("%02d:%02d:%02d", hours, minutes, seconds) :
                String.format("%02d:%02d", minutes , seconds);
    }

    // Stops the timer and resets the elapsed time.
    protected void stopTimer() {
        // Cancelling does not stop a tick that is already running, so taking the lock makes the
        // reset wait for it. Only elapsedTime is cleared; callDuration, mCalltime and the
        // conference and recording times keep their values.
        ClientLog.v(LOG_TAG, "stopTimer");

        if (isTimerRunning) {
            ClientLog.v(LOG_TAG, "stopTimer stop");
            timer.cancel();
            isTimerRunning = false;
            ClientLog.v(LOG_TAG, "TOTAL CALLTIME:" + formatTime(elapsedTime));
            synchronized (mTimerLock) {
                /* Clear the timer variables.*/
                elapsedTime = 0;
            }
        }
    }

    /**
     * Stops ticking but keeps elapsedTime. startTimer overwrites elapsedTime with its argument, so
     * resuming at the same time needs getElapsedTime() passed back in.
     */
    protected void pauseTimer() {
        ClientLog.v(LOG_TAG, "stopTimer");

        if (isTimerRunning) {
            timer.cancel();
            isTimerRunning = false;
        }
    }

    // Get calltime
    public String getTime() {
        return mCalltime;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public String getConfTime() { return confTime; }
    public String getRecordingTime() { return recTime; }
}
