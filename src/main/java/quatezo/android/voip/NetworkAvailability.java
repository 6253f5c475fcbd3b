package quatezo.android.voip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Timer;
import java.util.TimerTask;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;

/**
 * Tells the VoIP stack how usable the current network is for calls, while the app is in front or
 * a call goes on: periodically, and every second from a running VoIP call's timer. A level is sent
 * only when it changed. Wi-Fi samples go into RssiStatistics.
 */
public class NetworkAvailability {

    private static final String LOG_TAG = "NetworkAvailability";

    /**
     * Wi-Fi signal level in percent below which Wi-Fi counts as poor; also sent to the server as
     * rssi_switch_level.
     */
    public static final int RSSI_SWITCH_LEVEL = 40;

    static final long PERIOD = 5000;

    enum Level {
        NONE("none"),
        POOR("poor"),
        GOOD("good");

        final String text;

        Level(String text) {
            this.text = text;
        }
    }

    private static Timer sTimer = null;
    private static Level sLastLevel = null;

    /**
     * Starts the periodic propagation; a second start while running does nothing.
     */
    public static synchronized void startPropagate() {
        if (sTimer != null) {
            return;
        }
        ClientLog.d(LOG_TAG, "startPropagate");
        sLastLevel = null;
        sTimer = new Timer("NetworkAvailability", true);
        sTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                propagate(null);
            }
        }, 0, PERIOD);
    }

    public static synchronized void stopPropagate() {
        if (sTimer == null) {
            return;
        }
        ClientLog.d(LOG_TAG, "stopPropagate");
        sTimer.cancel();
        sTimer = null;
    }

    /**
     * The decision: no connection is NONE; Wi-Fi is GOOD from RSSI_SWITCH_LEVEL on and POOR below;
     * a mobile network is GOOD when VoIP is allowed on it, else NONE.
     */
    static Level decide(boolean connected, boolean wifi, int wifiLevel, boolean mobileAllowed) {
        if (!connected) {
            return Level.NONE;
        }
        if (wifi) {
            return wifiLevel >= RSSI_SWITCH_LEVEL ? Level.GOOD : Level.POOR;
        }
        return mobileAllowed ? Level.GOOD : Level.NONE;
    }

    /**
     * Measures the network and sends the level to the stack if it changed.
     *
     * @param cid the call the measurement belongs to, or null
     */
    static void propagate(String cid) {
        Context context = MobileClientApp.getInstance();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        boolean connected = info != null && info.isConnected();
        boolean wifi = connected && info.getType() == ConnectivityManager.TYPE_WIFI;
        int wifiLevel = 0;
        if (wifi) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wm != null ? wm.getConnectionInfo() : null;
            if (wifiInfo != null) {
                wifiLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 101);
                RssiStatistics.add(wifiLevel);
            }
        }
        boolean mobileAllowed = connected && !wifi && MobileClientApp.isNetworkStateValidForVoIP();
        send(cid, decide(connected, wifi, wifiLevel, mobileAllowed));
    }

    /**
     * @return true when the level was sent, i.e. it differs from the last one sent
     */
    static boolean send(String cid, Level level) {
        VoipEngine engine = VoipEngine.getInstance();
        if (engine == null) {
            return false;
        }
        synchronized (NetworkAvailability.class) {
            if (level == sLastLevel) {
                return false;
            }
            sLastLevel = level;
        }
        ClientLog.i(LOG_TAG, "network availability " + level.text + " cid=" + cid);
        engine.getVoipPalEng().setNetworkAvailability(cid, level.text);
        return true;
    }
}
