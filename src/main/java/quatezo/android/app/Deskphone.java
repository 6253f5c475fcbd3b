package quatezo.android.app;

import android.os.Build;

import quatezo.android.util.GenericListener;

/**
 * The desk phone the app may run on: a device of the desk phone maker with a handset. On any
 * other device isAvailable() is false and the app behaves as a phone or tablet app.
 */
public class Deskphone {
    private static final String LOG_TAG = "Deskphone";

    private final boolean mAvailable;

    public Deskphone() {
        mAvailable = isDeskphoneDevice(Build.MANUFACTURER);
        ClientLog.i(LOG_TAG, "deskphone available: " + mAvailable);
    }

    /** True for a device built by the desk phone maker. */
    static boolean isDeskphoneDevice(String manufacturer) {
        return manufacturer != null && manufacturer.trim().equalsIgnoreCase(AppUtility.OEM_GRANDSTREAM);
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    /**
     * The call screen's handler of the handset. Nothing reports the handset, so it is not kept.
     */
    public void setIncallListener(GenericListener listener) {
    }
}
