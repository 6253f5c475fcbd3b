/*
 * Plays the incoming-call alert and switches audio for a call. ring stops any earlier alert,
 * starts vibration and then the ringtone, and stopRing undoes both. setCallMode and setSpeakermode
 * change the AudioManager state and hand the proximity screen lock to the nested AudioControl,
 * which is held at the ear and released on speaker. The single instance comes from getRinger, and
 * ring, vibrate and stopRing synchronize on it.
 */
package quatezo.android.voip;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;

import quatezo.android.app.ClientLog;

/**
 * Ringtone, vibration and call audio routing of VoIP calls. One instance per process (mRinger).
 */
public class Ringer {

    private static final String LOG_TAG = "Ringer";

    // vibrate 1 s, pause 1 s, repeated
    private static final long[] VIBRATE_PATTERN = {0, 1000, 1000};

    public static Ringer mRinger = null;

    private final Context mContext;
    private final AudioManager mAudioManager;
    private final Vibrator mVibrator;
    private final AudioControl mAudioControl;

    private Uri mCustomRingtoneUri = null;
    private Ringtone mRingtone = null;
    private boolean mVibrating = false;
    /**
     * The vibration setting; while it is false, vibrate does nothing.
     */
    private boolean mVibratorOn = true;

    public static synchronized Ringer getRinger(Context context) {
        if (mRinger == null) {
            // Built with the application context, so the process-wide instance does not keep a
            // caller's activity.
            mRinger = new Ringer(context.getApplicationContext());
        }
        return mRinger;
    }

    private Ringer(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        mAudioControl = new AudioControl(context);
    }

    public AudioControl getAudioControl() {
        return mAudioControl;
    }

    public void setCustomRingtoneUri(Uri uri) {
        mCustomRingtoneUri = uri;
    }

    /**
     * Vibrates unless the phone is silent and plays the ringtone when the ringer mode is normal.
     * Without speaker mode (another call is going on) the tone goes to the call's audio instead of
     * the ring stream.
     */
    public synchronized void ring(boolean speakerMode) {
        ClientLog.i(LOG_TAG, "ring speakerMode=" + speakerMode);
        // Stopping first keeps a second ring from stacking tones or vibration patterns.
        stopRing();
        // Vibration comes before the ringer mode check, so in vibrate mode the phone vibrates
        // without a tone.
        vibrate();
        if (mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return;
        }
        Uri uri = mCustomRingtoneUri != null ? mCustomRingtoneUri
                : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        mRingtone = RingtoneManager.getRingtone(mContext, uri);
        if (mRingtone == null) {
            ClientLog.e(LOG_TAG, "no ringtone for " + uri);
            return;
        }
        // A speakerMode of true picks the ringtone usage; false picks the voice-communication
        // signalling usage.
        mRingtone.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(speakerMode ? AudioAttributes.USAGE_NOTIFICATION_RINGTONE
                        : AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        mRingtone.play();
    }

    public synchronized void vibrate() {
        if (!mVibratorOn || mVibrator == null || !mVibrator.hasVibrator()
                || mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return;
        }
        // Repeat index 1 loops back to the 1000 ms vibration, so the pattern runs until it is
        // cancelled.
        mVibrator.vibrate(VIBRATE_PATTERN, 1);
        mVibrating = true;
    }

    public synchronized void stopRing() {
        if (mRingtone != null) {
            mRingtone.stop();
            mRingtone = null;
        }
        // mVibrating records whether this object started a vibration, so cancel is called only for
        // its own pattern.
        if (mVibrating) {
            mVibrator.cancel();
            mVibrating = false;
        }
    }

    /**
     * Volume keys while ringing: quiet now, the call keeps ringing silently.
     */
    public void setRingerSilence() {
        stopRing();
    }

    public void setVibratorOnOff(boolean on) {
        mVibratorOn = on;
        // Switching off also stops a vibration in progress; switching on takes effect at the next
        // vibrate.
        if (!on && mVibrating) {
            mVibrator.cancel();
            mVibrating = false;
        }
    }

    /**
     * Audio goes to call mode once a call is connected; the proximity sensor darkens the screen.
     */
    public void setCallMode() {
        stopRing();
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioControl.setProximity(true);
    }

    public void setSpeakermode(boolean on) {
        mAudioManager.setSpeakerphoneOn(on);
        // The proximity lock is held only while the speaker is off, when the phone would be at the
        // ear.
        mAudioControl.setProximity(!on);
    }

    /**
     * A bluetooth headset is connected.
     */
    public boolean isBtOn() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            // A SecurityException, such as one from a missing bluetooth permission, counts as no
            // headset.
            ClientLog.w(LOG_TAG, "isBtOn: " + e.getMessage());
            return false;
        }
    }

    /**
     * The proximity sensor lock: while held the screen goes dark when the phone is at the ear.
     */
    public static class AudioControl {
        private final PowerManager.WakeLock mProximityLock;

        AudioControl(Context context) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Devices without a proximity wake lock get a null lock, and setProximity then does
            // nothing.
            if (pm != null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                mProximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, LOG_TAG + ":proximity");
                // The lock is not reference-counted, so one release frees it after repeated
                // acquire calls from setCallMode and setSpeakermode.
                mProximityLock.setReferenceCounted(false);
            } else {
                mProximityLock = null;
            }
        }

        public void setProximity(boolean on) {
            if (mProximityLock == null) {
                return;
            }
            if (on) {
                mProximityLock.acquire();
            } else if (mProximityLock.isHeld()) {
                // The lock is released only when held, since setProximity(false) may come without
                // an earlier acquire.
                mProximityLock.release();
            }
        }
    }
}
