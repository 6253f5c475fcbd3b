/*
 * Bridges the app's call events to Android's Telecom framework through a self-managed phone
 * account that C5ConnectionService serves. The constructor registers that account and starts a
 * debug poll that runs every 10 seconds. newOutgoingCall and newIncomingCall ask Telecom to create
 * connections, which are kept in mConnections by cid. The other events look up a connection by cid
 * and change its Telecom state, and an outgoing connection waits under a placeholder key until
 * updateCid re-keys it. destroy stops the poll, destroys each connection, unregisters the account
 * and nulls the map, so addConnection and getConnection become no-ops afterwards.
 */
package quatezo.android.voip;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import java.util.HashMap;
import java.util.UUID;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.Permissions;
import quatezo.android.app.R;
import quatezo.android.util.Utilities;

public class CallManagerAndroidIntegrated extends CallManager {

    private static final String LOG_TAG = CallManagerAndroidIntegrated.class.getSimpleName();

    private TelecomManager telecomManager;
    private PhoneAccount mPhoneAccount;

    private Handler mHandler;
    /**
     * Logs the count and state of every tracked connection, then reposts itself on mHandler after
     * 10 000 ms until destroy removes it.
     */
    private Runnable mPollRunnable = new Runnable() {
        @Override
        public void run() {
            ClientLog.d(LOG_TAG, "CallManager connections: " + mConnections.size());
            for (C5Connection conn : mConnections.values()) {
                ClientLog.d(LOG_TAG, "conn cid=" + conn.getCid() + " state=" + Connection.stateToString(conn.getState()));
            }

            mHandler.postDelayed(mPollRunnable, 10 * 1000);
        }
    };

    // key of an outgoing connection until its cid is known (see updateCid)
    static final String OUTGOING_CALL_CID_PLACEHOLDER = "CID_PLACEHOLDER-" + UUID.randomUUID().toString();

    /**
     * Maps each cid to its connection. Only one connection can sit under
     * OUTGOING_CALL_CID_PLACEHOLDER, because a second put with that key replaces the first.
     */
    HashMap<String, C5Connection> mConnections = new HashMap<>();

    CallManagerAndroidIntegrated(Context context) {
        super(context);
        this.telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        final String appName = MobileClientApp.getInstance().getString(R.string.app_name);

        // The handle's id is the app name and its component is C5ConnectionService, so Telecom
        // sends this account's connection requests to that service.
        PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(new ComponentName(MobileClientApp.getInstance().getApplicationContext(), C5ConnectionService.class), appName);

        mPhoneAccount = PhoneAccount.builder(
                phoneAccountHandle, appName
        ).setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED | PhoneAccount.CAPABILITY_CALL_SUBJECT).build();

        telecomManager.registerPhoneAccount(mPhoneAccount);
        ClientLog.i(LOG_TAG, "phoneAccount registered at TELECOM_SERVICE");


        mHandler = new Handler();
        mHandler.post(mPollRunnable);
    }

    @Override
    public void destroy() {
        ClientLog.i(LOG_TAG, "destroy");

        // The poll is removed before mConnections is nulled below, because a later run would
        // iterate the null map.
        mHandler.removeCallbacks(mPollRunnable);

        // mConnections is null after the first destroy, so a second call has none to destroy.
        if (mConnections != null) {
            for (C5Connection conn : mConnections.values()) {
                conn.destroy();
            }
        }

        // Because of this null guard, a second destroy skips unregistering an account that is
        // already gone.
        if (telecomManager != null && mPhoneAccount != null) {
            telecomManager.unregisterPhoneAccount(mPhoneAccount.getAccountHandle());
            telecomManager = null;
            mPhoneAccount = null;
        }

        mConnections = null;

        super.destroy();
    }

    @Override
    boolean isGsmAware() {
        return true;
    }

    ////////////////////////////////////////////////////////////////////////
    // API
    ////////////////////////////////////////////////////////////////////////

    @Override
    void newOutgoingCall(final String number, final String display, final boolean isVideo) {
        ClientLog.i(LOG_TAG, "newOutgoingCall number=" + number + " isVideo=" + isVideo);
        super.newOutgoingCall(number, display, isVideo);

        final Uri uri = Uri.fromParts("tel",  number, null);

        final Bundle extras = new Bundle();
        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, mPhoneAccount.getAccountHandle());
        // the name reaches onCreateOutgoingConnection as the request's extras
        final Bundle outgoing = new Bundle();
        outgoing.putString("display", display);
        extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, outgoing);

        // A video call asks for both transmit and receive from the start; any other call is
        // audio-only.
        if (isVideo) {
            extras.putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, VideoProfile.STATE_TX_ENABLED | VideoProfile.STATE_RX_ENABLED);
        }
        else {
            extras.putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, VideoProfile.STATE_AUDIO_ONLY);
        }

        // placeCall runs only from the grant callback, so nothing reaches Telecom until the phone
        // permission is held. On denial the user sees a toast and no connection is created.
        Permissions.requestPhone(MobileClientApp.sMainActivity, new Permissions.ResultListener() {
            @Override
            public void onPermissionGranted(String[] perms) {
                telecomManager.placeCall(uri, extras);
            }

            @Override
            public void onPermissionDenied(String[] perms) {
                ClientLog.e(LOG_TAG, "permission denied to place a call");
                Utilities.showToast(R.string.error_no_permission);
            }
        });
    }

    @Override
    void updateCid(String cid) {
        ClientLog.i(LOG_TAG, "updateCid cid=" + cid);
        super.updateCid(cid);

        // find connection
        final C5Connection outgoingConnection = mConnections.remove(OUTGOING_CALL_CID_PLACEHOLDER);
        if (outgoingConnection != null) {
            // Drops any entry under the connection's current cid before updating it. addConnection
            // then stores the connection under whatever getCid returns after the update.
            removeConnection(outgoingConnection);
            outgoingConnection.updateCid(cid);
            addConnection(outgoingConnection);
        }
        else {
            ClientLog.e(LOG_TAG, "updateCid without ougoing connection. cid=" + cid);
        }
    }

    @Override
    void newIncomingCall(String cid, String display, String number) {
        super.newIncomingCall(cid, display, number);

        final Bundle extras = new Bundle();

        // putAll merges srvBundle into extras, so display and the call subject sit at the top
        // level next to cid and number. Telecom hands these extras on to the connection service
        // for the incoming request.
        final Bundle srvBundle = new Bundle();
        srvBundle.putString("display", display);

        extras.putString("cid", cid);
        extras.putString("display", display);
        extras.putString("number", number);

        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, mPhoneAccount.getAccountHandle());
        extras.putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, false);
        extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.parse("tel:" + number));
        srvBundle.putString(TelecomManager.EXTRA_CALL_SUBJECT, display);
        extras.putAll(srvBundle);

        telecomManager.addNewIncomingCall(mPhoneAccount.getAccountHandle(), extras);
    }

    @Override
    void setCallActive(String cid) {
        ClientLog.i(LOG_TAG, "setCallActive cid=" + cid);
        super.setCallActive(cid);

        // An event for a cid with no connection, such as one already disconnected and removed, is
        // logged and ignored.
        if (!mConnections.containsKey(cid)) {
            ClientLog.e(LOG_TAG, "setCallDisconnected: no Android connection in list");
            return;
        }

        final C5Connection conn = mConnections.get(cid);
        conn.setActive();
    }

    @Override
    void setCallDisconnected(String cid, boolean isLocal) {
        ClientLog.i(LOG_TAG, "setCallDisconnected cid=" + cid + " isLocal=" + isLocal);
        super.setCallDisconnected(cid, isLocal);

        if (!mConnections.containsKey(cid)) {
            ClientLog.e(LOG_TAG, "setCallDisconnected: no Android connection in list");
            return;
        }

        final C5Connection conn = mConnections.get(cid);
        // The cause is reported before destroy: LOCAL when this side hung up, REMOTE otherwise.
        // The entry is removed last, so later events for this cid take the missing-connection
        // branch.
        conn.setDisconnected(new DisconnectCause(isLocal ? DisconnectCause.LOCAL : DisconnectCause.REMOTE));
        conn.destroy();
        removeConnection(conn);
    }

    @Override
    void setCallDialing(String cid) {
        ClientLog.i(LOG_TAG, "setCallDialing cid=" + cid);
        super.setCallDialing(cid);

        // A null lookup covers both an unknown cid and an outgoing call still waiting under the
        // placeholder key.
        final C5Connection conn = mConnections.get(cid);
        if (conn != null) {
            conn.setDialing();
        }
        else {
            ClientLog.e(LOG_TAG, "setCallDialing without connection cid=" + cid);
        }
    }

    @Override
    void setCallRinging(String cid) {
        ClientLog.i(LOG_TAG, "setCallRinging cid=" + cid);
        super.setCallRinging(cid);

        final C5Connection conn = mConnections.get(cid);
        if (conn != null) {
            conn.setRinging();
        }
        else {
            ClientLog.e(LOG_TAG, "setCallRinging without connection cid=" + cid);
        }


        // Check if there is no gsm call
        final boolean isRingtone = !VoipEngine.mGsmActive;

        // The ringtone plays only while VoipEngine.mGsmActive is false. This step runs even when
        // no connection was found above.
        VoipEngine.getInstance().getActiveCall().playRingtone(isRingtone);
    }

    @Override
    void holdCall(String cid) {
        ClientLog.i(LOG_TAG, "holdCall cid=" + cid);
        super.holdCall(cid);

        if (!mConnections.containsKey(cid)) {
            ClientLog.e(LOG_TAG, "holdCall: no Android connection in list");
            return;
        }

        final C5Connection conn = mConnections.get(cid);
        conn.setOnHold();
    }

    @Override
    void unholdCall(String cid) {
        ClientLog.i(LOG_TAG, "unholdCall cid=" + cid);
        super.unholdCall(cid);

        if (!mConnections.containsKey(cid)) {
            ClientLog.e(LOG_TAG, "unholdCall: no Android connection in list");
            return;
        }

        final C5Connection conn = mConnections.get(cid);
        conn.setActive();
    }

    @Override
    void setSpeaker(String cid, boolean speakerOn) {
        ClientLog.i(LOG_TAG, "setSpeaker cid=" + cid + " speakerOn=" + speakerOn);
        super.setSpeaker(cid, speakerOn);

        if (!mConnections.containsKey(cid)) {
            ClientLog.e(LOG_TAG, "unholdCall: no Android connection in list");
            return;
        }

        final C5Connection conn = mConnections.get(cid);

        // Example: speakerOn false with Bluetooth on gives ROUTE_BLUETOOTH, speakerOn false
        // without Bluetooth gives ROUTE_WIRED_OR_EARPIECE, and speakerOn true gives ROUTE_SPEAKER.
        int route = speakerOn ? CallAudioState.ROUTE_SPEAKER : CallAudioState.ROUTE_WIRED_OR_EARPIECE;
        // fall back to bluetooth when the speaker is off and bluetooth is on
        if (!speakerOn && VoipEngine.getInstance().getRinger().isBtOn()) {
            route = CallAudioState.ROUTE_BLUETOOTH;
        }

        // Connection.setAudioRoute exists from API 26 (O). Below that level the engine receives
        // only the boolean, so the Bluetooth choice is not applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            conn.setAudioRoute(route);
        }
        else {
            VoipEngine.getInstance().setSpeakerOn(cid, speakerOn);
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // internal
    /////////////////////////////////////////////////////////////////////////

    void addConnection(C5Connection connection) {
        // The guard turns an add after destroy into a no-op. An add with a cid already in the map
        // replaces that entry.
        if (mConnections != null) {
            mConnections.put(connection.getCid(), connection);
        }
    }

    void removeConnection(C5Connection connection) {
        mConnections.remove(connection.getCid());
    }

    /**
     * Returns null for an unknown cid, or once destroy has nulled the map.
     */
    C5Connection getConnection(String cid) {
        if (mConnections != null) {
            return mConnections.get(cid);
        }
        return null;
    }
}
