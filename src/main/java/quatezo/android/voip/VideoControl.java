/*
 * Holds the video state of the active VoIP call and turns state changes into calls on
 * MobileClientApp.sPalService, looking up the call through VoipEngine on each use. Camera choice,
 * preview, sending and display rotation are stored here and sent to the service only when they
 * matter: the camera only while a preview runs, the rotation only while sending. Every change of
 * camera, preview, sending or receiving ends in notifyChange, which calls each registered
 * listener.
 */
package quatezo.android.voip;

import android.view.Surface;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;

/**
 * Video of the active VoIP call: camera choice, local preview, sending, and whether the remote side
 * sends. Capturing and rendering are done by the VoIP stack (setDeviceVideo, transmitCallVideo,
 * pauseCallVideo, rotateCallVideoInput); listeners hear of every change.
 */
public class VideoControl {

    private static final String LOG_TAG = "VideoControl";

    static final String CAMERA_FRONT = "front";
    static final String CAMERA_BACK = "back";

    /**
     * Told of every change of the video state, on the thread that made the change.
     */
    static abstract class ChangeListener {
        abstract void onChange();
    }

    private static VideoControl sInstance = null;

    /**
     * Keyed by a name the caller chooses. Adding under an existing key replaces that listener, and
     * iteration keeps the order of first insertion.
     */
    private final LinkedHashMap<String, ChangeListener> mListeners = new LinkedHashMap<>();
    private TextureView mPreviewTexture = null;
    private TextureView mRemoteTexture = null;
    private boolean mFrontCamera = true;
    private boolean mPreview = false;
    private boolean mSending = false;
    private boolean mReceiving = false;
    private int mRotationDegrees = 0;

    public static synchronized VideoControl getInstance() {
        if (sInstance == null) {
            sInstance = new VideoControl();
        }
        return sInstance;
    }

    private VideoControl() {
    }

    synchronized void addChangeListener(String key, ChangeListener listener) {
        mListeners.put(key, listener);
    }

    synchronized void removeChangeListener(String key) {
        mListeners.remove(key);
    }

    void setPreviewTexture(TextureView view) {
        mPreviewTexture = view;
    }

    void setRemoteTexture(TextureView view) {
        mRemoteTexture = view;
    }

    public boolean isFrontCameraUsed() {
        return mFrontCamera;
    }

    public void useFrontCamera() {
        switchCamera(true);
    }

    public void useBackCamera() {
        switchCamera(false);
    }

    private void switchCamera(boolean front) {
        if (mFrontCamera == front) {
            return;
        }
        // While no preview runs the choice is only stored; startPreview later opens the chosen
        // camera.
        mFrontCamera = front;
        if (mPreview) {
            setDevice(front ? CAMERA_FRONT : CAMERA_BACK);
        }
        notifyChange();
    }

    public boolean isPreview() {
        return mPreview;
    }

    public void startPreview() {
        if (mPreview) {
            return;
        }
        mPreview = true;
        // Opens the stored camera at the encoding for the user's video quality.
        setDevice(mFrontCamera ? CAMERA_FRONT : CAMERA_BACK);
        notifyChange();
    }

    public void stopPreview() {
        if (!mPreview) {
            return;
        }
        mPreview = false;
        // without a device the stack stops capturing
        setDevice(null);
        notifyChange();
    }

    public boolean isSendingVideo() {
        return mSending;
    }

    public void startSendingVideo() {
        // Needs both an active call and the service; otherwise nothing changes and the listeners
        // are not told.
        CallConnection call = activeCall();
        if (call == null || MobileClientApp.sPalService == null) {
            ClientLog.e(LOG_TAG, "startSendingVideo without call or PAL service");
            return;
        }
        // Sending uses the same encoding rule as setDevice, so the preview and the transmitted
        // video agree.
        int[] encoding = getEncoding(UserInfo.getVideoQuality());
        MobileClientApp.sPalService.palStartVideo(call.CID, encoding[0], encoding[1], encoding[2]);
        call.setHasVideo(true);
        mSending = true;
        // A rotation stored before sending began is applied at once; a rotation of 0 is not sent.
        if (mRotationDegrees != 0) {
            MobileClientApp.sPalService.palRotateVideo(call.CID, mRotationDegrees);
        }
        notifyChange();
    }

    public void stopSendingVideo() {
        if (!mSending) {
            return;
        }
        // The flag is cleared even when no call or service is left, so the state still reads as
        // not sending.
        mSending = false;
        CallConnection call = activeCall();
        if (call != null && MobileClientApp.sPalService != null) {
            MobileClientApp.sPalService.palStopVideo(call.CID);
        }
        notifyChange();
    }

    public boolean isReceivingVideo() {
        return mReceiving;
    }

    /**
     * Set by the engine from the media events of the call.
     */
    void setReceivingVideo(boolean receiving) {
        // An unchanged value returns early, so repeated media events do not wake the listeners.
        if (mReceiving == receiving) {
            return;
        }
        mReceiving = receiving;
        notifyChange();
    }

    /**
     * The camera image is turned with the display, so the remote side sees it upright.
     *
     * @param rotation one of Surface.ROTATION_*
     */
    public void updateDisplayRotation(int rotation) {
        int degrees;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            // ROTATION_0 and any unknown value count as 0 degrees.
            default:
                degrees = 0;
        }
        if (degrees == mRotationDegrees) {
            return;
        }
        // The rotation is stored even while not sending, so startSendingVideo can apply it later.
        mRotationDegrees = degrees;
        CallConnection call = activeCall();
        if (mSending && call != null && MobileClientApp.sPalService != null) {
            MobileClientApp.sPalService.palRotateVideo(call.CID, degrees);
        }
    }

    /**
     * Drops the views of the call screen; the video of the call itself is not touched.
     */
    void release() {
        mPreviewTexture = null;
        mRemoteTexture = null;
    }

    /**
     * Width, height and frames per second for the user's video quality setting.
     */
    static int[] getEncoding(String quality) {
        // 1080 is checked before 720. For example, a quality of "720p" gives 1280 x 720 at 30 fps,
        // and null or any other text gives 640 x 480 at 15 fps.
        if (quality != null && quality.contains("1080")) {
            return new int[]{1920, 1080, 30};
        }
        if (quality != null && quality.contains("720")) {
            return new int[]{1280, 720, 30};
        }
        return new int[]{640, 480, 15};
    }

    private void setDevice(String device) {
        // Without the service the request is only logged; the caller's flags stay as they were
        // already set.
        if (MobileClientApp.sPalService == null) {
            ClientLog.e(LOG_TAG, "setDevice without PAL service");
            return;
        }
        int[] encoding = getEncoding(UserInfo.getVideoQuality());
        MobileClientApp.sPalService.palSetDeviceVideo(device, encoding[0], encoding[1], encoding[2], null);
    }

    private CallConnection activeCall() {
        VoipEngine engine = VoipEngine.getInstance();
        return engine != null ? engine.getActiveCall() : null;
    }

    private void notifyChange() {
        ArrayList<ChangeListener> listeners;
        synchronized (this) {
            // The listeners are copied under the lock and called outside it, so a listener may add
            // or remove listeners during onChange.
            listeners = new ArrayList<>(mListeners.values());
        }
        for (ChangeListener listener : listeners) {
            listener.onChange();
        }
    }
}
