package quatezo.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;


/**
 * Receives the connectivity broadcasts and tells the app state machine when the network comes or
 * goes (NETWORK_CONNECTED / NETWORK_DISCONNECTED). A change of the network type or of the Wi-Fi
 * address while connected is sent as NETWORK_CONNECTED again, so the app re-attaches over the new
 * network. The last state is kept in the static fields, which AppUtility.uninitialize clears.
 */
public class ConnectionStatusBroadcastReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "ConnectionStatusReceiver";

    static final String STATE_CONNECTED = "CONNECTED";
    static final String STATE_DISCONNECTED = "DISCONNECTED";

    /** The last state sent: CONNECTED, DISCONNECTED, or "" when none was sent yet. */
    public static String previousState = "";
    /** The type name of the last connected network (e.g. WIFI, MOBILE), or "". */
    public static String netWorkType = "";
    /** The Wi-Fi address of the last connected network, 0 when not on Wi-Fi. */
    public static int ipaddrsMC = 0;

    private static ConnectionStatusBroadcastReceiver sInstance = null;

    public static synchronized ConnectionStatusBroadcastReceiver getInstance() {
        if (sInstance == null) {
            sInstance = new ConnectionStatusBroadcastReceiver();
        }
        return sInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
            return;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        String type = connected ? info.getTypeName() : "";
        int ip = 0;
        if (connected && info.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wm == null ? null : wm.getConnectionInfo();
            ip = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
        }

        AppStateMachine.Event event = getEvent(connected, type, ip);
        ClientLog.i(LOG_TAG, "onReceive connected=" + connected + " type=" + type + " event=" + event);
        if (event != null) {
            MobileClientApp.getAppStateMachine().sendEvent(event);
        }
    }

    /**
     * Records the new network state and gives the event to send for it, or null when nothing
     * changed.
     */
    static synchronized AppStateMachine.Event getEvent(boolean connected, String type, int ip) {
        String state = connected ? STATE_CONNECTED : STATE_DISCONNECTED;
        boolean changed = !state.equals(previousState)
                || (connected && (!type.equals(netWorkType) || ip != ipaddrsMC));
        previousState = state;
        netWorkType = type;
        ipaddrsMC = ip;
        if (!changed)
            return null;
        return connected ? AppStateMachine.Event.NETWORK_CONNECTED : AppStateMachine.Event.NETWORK_DISCONNECTED;
    }
}
