/*
 * Bridges Android Telecom connection requests to the app's VoIP engine. Each create callback first
 * makes sure a call manager is cached, fetching the VoipEngine singleton again when none was found
 * earlier, and returns a failed connection if there is still none. Outgoing requests build a
 * connection under a shared placeholder cid, register it and then ask the engine to place the
 * call. Incoming requests read cid, number and display from the request extras and are refused
 * when the engine no longer knows the cid. The matching failure callbacks look the connection up
 * by the same key, unregister it and destroy it.
 */
package quatezo.android.voip;

import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.RemoteConference;
import android.telecom.RemoteConnection;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import quatezo.android.app.ClientLog;

public class C5ConnectionService extends ConnectionService {
    private static final String LOG_TAG = "C5ConnectionService";

    /**
     * Cast from the engine's call manager, so the engine must hand out a
     * CallManagerAndroidIntegrated here. It stays null until VoipEngine.getInstance() returns an
     * engine.
     */
    private CallManagerAndroidIntegrated mCallManager;

    private VoipEngine mVoipEngine;

    public C5ConnectionService() {
        init();
    }

    /**
     * Can run more than once, because each callback calls it again while mCallManager is null.
     * When getInstance() returns null, mVoipEngine becomes null and mCallManager keeps its
     * previous value.
     */
    private void init() {
        mVoipEngine = VoipEngine.getInstance();
        if (mVoipEngine != null)
            mCallManager = (CallManagerAndroidIntegrated) mVoipEngine.getCallManager();
    }

    /**
     * Runs the lazy init once more if needed. Without a call manager, Telecom gets a failed
     * connection with cause ERROR and no call is placed.
     */
    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, final ConnectionRequest request) {
        ClientLog.d(LOG_TAG, "onCreateOutgoingConnection");
        if (mCallManager == null) {
            init();
            if (mCallManager == null) {
                ClientLog.e(LOG_TAG, "onCreateOutgoingConnection: callManager init failed");
                return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR));
            }
        }

        boolean isVideo = false;
        // Telecom hands the video state of placeCall's extras on as the request's video state.
        int videoState = request.getVideoState();
        // Only STATE_BIDIRECTIONAL makes a video call, so a one-way video state such as
        // STATE_TX_ONLY yields an audio call.
        if (videoState == VideoProfile.STATE_BIDIRECTIONAL)
            isVideo = true;

        // create a C5 connection and add it to the call manager that keeps track of open connections
        String number = request.getAddress().getSchemeSpecificPart();
        // Every outgoing connection uses the same placeholder cid as its key, which is how
        // onCreateOutgoingConnectionFailed finds it again. Two outgoing requests pending at once
        // would share that key.
        C5Connection c5Connection = new C5Connection(CallManagerAndroidIntegrated.OUTGOING_CALL_CID_PLACEHOLDER);
        c5Connection.setNumber(number);
        c5Connection.setIsVideo(isVideo); 
        mCallManager.addConnection(c5Connection);

        // tell the library to place the call
        Bundle extras = request.getExtras();
        // The display name comes from the request extras. It falls back to an empty string when
        // there are no extras or no display entry.
        mVoipEngine.__placeCall(number, extras != null ? extras.getString("display", "") : "", true, isVideo);

        return c5Connection;
    }

    // clean up the placeholder connection of the outgoing call
    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, final ConnectionRequest request) {
        // Retries the lazy init so that a service created before the engine existed can still
        // clean up.
        ClientLog.d(LOG_TAG, "onCreateOutgoingConnectionFailed");
        if (mCallManager == null)
            init();
        // Only the placeholder entry is looked up here; without a call manager there is none.
        C5Connection c5Connection = mCallManager == null ? null : mCallManager.getConnection(CallManagerAndroidIntegrated.OUTGOING_CALL_CID_PLACEHOLDER);        
        if (c5Connection == null) {
            ClientLog.e(LOG_TAG, "onCreateOutgoingConnectionFailed: no connection found");
            return;
        }

        // Unregistered first so that the call manager's lookup no longer returns the connection
        // being destroyed.
        mCallManager.removeConnection(c5Connection);
        c5Connection.destroy();
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, final ConnectionRequest request) {
        ClientLog.d(LOG_TAG, "onCreateIncomingConnection");
        if (mCallManager == null) {
            init();
            if (mCallManager == null) {
                ClientLog.e(LOG_TAG, "onCreateIncomingConnection: callManager init failed");
                return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR));
            } 
        }

        // These defaults stay empty when the request has no extras. The engine is then asked about
        // the empty cid, and any connection created shows no name or number.
        String cid = "";
        String display = "";
        String number = "";
        Bundle extras = request.getExtras();
        if (extras != null) {
            display = extras.getString("display", "");
            number = extras.getString("number", "");
            cid = extras.getString("cid", "");
        }

        // the call may already have ended in the library; in that case the connection is refused
        if (mVoipEngine != null && !mVoipEngine.callExists(cid)) {
            ClientLog.e(LOG_TAG, "onCreateIncomingConnection: no call anymore");
            return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR));
        }

        ClientLog.i(LOG_TAG, "onCreateIncomingConnection: cid=" + cid + " number=" + number + " display=" + display);
        C5Connection c5Connection = new C5Connection(cid);
        // The match is exact and case-sensitive: only a display of anonymous restricts
        // presentation. The same setting then hides both the caller name and the tel: address.
        int presentation = display.equals("anonymous") ? TelecomManager.PRESENTATION_RESTRICTED : TelecomManager.PRESENTATION_ALLOWED;
        c5Connection.setDisplay(display);
        c5Connection.setNumber(number);
        c5Connection.setCallerDisplayName(display, presentation);
        // An empty number still gives the address tel: with no digits.
        c5Connection.setAddress(Uri.parse("tel:" + number), presentation);
        Bundle bundle = new Bundle();
        // The display string is also passed to Telecom as the call subject.
        bundle.putString(TelecomManager.EXTRA_CALL_SUBJECT, display);
        c5Connection.putExtras(bundle);
        // Leaves the connection in the initializing state. It is then registered with the call
        // manager under the cid from the extras.
        c5Connection.setInitializing();

        mCallManager.addConnection(c5Connection);
        return c5Connection;
    }

    // clean up the connection of the incoming call by removing it from the manager
    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, final ConnectionRequest request) {
        ClientLog.d(LOG_TAG, "onCreateIncomingConnectionFailed");
        // The ? default keeps the log readable when extras are missing. The lookup then uses ? as
        // the cid and finds a connection only if one was registered under that key.
        String cid = "?";
        Bundle extras = request.getExtras();
        if (extras != null) {
            cid = extras.getString("cid", "?");
        }

        if (mCallManager == null)
            init();
        // Without a call manager there is no connection to clean up.
        C5Connection c5Connection = mCallManager == null ? null : mCallManager.getConnection(cid);
        if (c5Connection == null) {
            ClientLog.e(LOG_TAG, "onCreateIncomingConnectionFailed: no connection for cid " + cid);
            return;
        }

        mCallManager.removeConnection(c5Connection);
        c5Connection.destroy();
        return;
    }

    /**
     * Only logs: merging two connections into a conference is not handled here, and the focus
     * callbacks below likewise only log.
     */
    @Override
    public void onConference(Connection connection1, Connection connection2) {
        ClientLog.d(LOG_TAG, "onConference");
    }

    @Override
    public void onRemoteConferenceAdded(RemoteConference conference) {
        ClientLog.d(LOG_TAG, "onRemoteConferenceAdded");
    }

    @Override
    public void onRemoteExistingConnectionAdded(RemoteConnection connection) {
        ClientLog.d(LOG_TAG, "onRemoteExistingConnectionAdded");
    }

    @Override
    public void onConnectionServiceFocusLost() {
        ClientLog.d(LOG_TAG, "onConnectionServiceFocusLost");
    }

    @Override
    public void onConnectionServiceFocusGained() {
        ClientLog.d(LOG_TAG, "onConnectionServiceFocusGained");
    }
}
