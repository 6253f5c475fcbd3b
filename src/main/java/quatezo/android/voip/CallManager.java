/*
 * Defines the call events the voip package drives, keyed by call id (cid). Each default
 * implementation only logs the event, so subclasses override the methods, call super to keep the
 * log line, and add their own handling. The constructor does not keep the context it is given.
 */
package quatezo.android.voip;

import android.content.Context;

import quatezo.android.app.ClientLog;

public abstract class CallManager {

    private static final String LOG_TAG = CallManager.class.getSimpleName();

    CallManager(Context context) {
    }

    public void destroy() {
        ClientLog.d(LOG_TAG, "destroy");
    }

    /**
     * Subclasses report whether they take GSM calls into account: the Telecom-backed one returns
     * true and the standalone one returns false.
     */
    abstract boolean isGsmAware();

    ////////////////////////////////////////////////////////////////////////
    // API
    ////////////////////////////////////////////////////////////////////////

    void newOutgoingCall(String number, String display, boolean isVideo) {
        ClientLog.d(LOG_TAG, "newOutgoingCall number=" + number + " video=" + isVideo);
    }

    void updateCid(String cid) {
        ClientLog.d(LOG_TAG, "updateCid cid=" + cid);
    }

    void newIncomingCall(String cid, String display, String number) {
        ClientLog.d(LOG_TAG, "newIncomingCall cid=" + cid + " display=" + display + " number=" + number);
    }

    void setCallActive(String cid) {
        ClientLog.d(LOG_TAG, "setCallActive cid=" + cid);
    }

    /**
     * The base implementation logs only the cid and leaves isLocal to subclasses.
     */
    void setCallDisconnected(String cid, boolean isLocal) {
        ClientLog.d(LOG_TAG, "setCallDisconnected cid=" + cid);
    }

    void setCallDialing(String cid) {
        ClientLog.i(LOG_TAG, "setCallDialing cid=" + cid);
    }

    void setCallRinging(String cid) {
        ClientLog.i(LOG_TAG, "setCallRinging cid=" + cid);
    }

    void holdCall(String cid) {
        ClientLog.d(LOG_TAG, "holdCall cid=" + cid);
    }

    void unholdCall(String cid) {
        ClientLog.d(LOG_TAG, "unholdCall cid=" + cid);
    }

    void setSpeaker(String cid, boolean speakerOn) {
        ClientLog.d(LOG_TAG, "setSpeacker cid=" + cid + "on=" + speakerOn);
    }
}
