package quatezo.android.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import quatezo.android.dialer.DialerUtility;

/**
 * The app's foreground service: it keeps the process alive for VoIP and CTI while no screen is
 * shown, and runs the VoIP monitor (SIP registration and incoming calls). MobileClientApp starts
 * it; unInitialize stops it.
 */
public class MobileClientService extends Service {
    private static final String LOG_TAG = "MobileClientService";

    /** The id of the call screen's ongoing notification. */
    public static final int INCALLSCREEN_NOTIFICATION_ID = 1001;
    /** The id of this service's own notification. */
    static final int SERVICE_NOTIFICATION_ID = 1000;
    static final String SERVICE_CHANNEL_ID = "MobileClientServiceChannel";

    private static MobileClientService sInstance = null;
    private static boolean sInitialized = false;
    private static boolean sReady = false;
    private static PowerManager.WakeLock sCpuWakeLock = null;

    public static MobileClientService getInstance() {
        return sInstance;
    }

    /** True from the service's creation until unInitialize or its end. */
    public static boolean isInitialized() {
        return sInitialized;
    }

    /** True while the service runs in the foreground and can serve as a Context. */
    public static boolean isReady() {
        return sReady && sInstance != null;
    }

    /** Whether the screen is on, i.e. the device is interactive. */
    public static boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) MobileClientApp.getInstance().getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive();
    }

    /**
     * The wake lock that keeps the CPU running during a call. It is not reference counted: one
     * release ends any number of acquires, and a release without an acquire does nothing.
     */
    public static synchronized PowerManager.WakeLock getCpuWakeLock() {
        if (sCpuWakeLock == null) {
            PowerManager powerManager = (PowerManager) MobileClientApp.getInstance().getSystemService(Context.POWER_SERVICE);
            sCpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MobileClient:cpu");
            sCpuWakeLock.setReferenceCounted(false);
        }
        return sCpuWakeLock;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ClientLog.i(LOG_TAG, "onCreate");
        sInstance = this;
        sInitialized = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ClientLog.i(LOG_TAG, "onStartCommand");
        startForeground(SERVICE_NOTIFICATION_ID, buildNotification());
        sReady = true;
        MobileClientApp.setQuatezoServiceIntent(intent != null ? intent : new Intent(this, MobileClientService.class));
        if (ServerInfo.isServerFeatureAvailable("VOIP") && MobileClientApp.isNetworkStateValidForVoIP()
                && DialerUtility.isVoIPCallModeActive()) {
            startVoipMonitor();
        }
        return START_STICKY;
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(SERVICE_CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(SERVICE_CHANNEL_ID,
                    getString(R.string.service_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, WelcomeScreen.class);
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, SERVICE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_service_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_notification_text))
                .setContentIntent(content)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    /** Starts the VoIP monitor, unless it runs already. */
    public void startVoipMonitor() {
        VoipInterface voip = ModuleManager.getModuleManager().getVoipInterface();
        if (voip == null || voip.isVOIPMonitorStarted()) {
            return;
        }
        ClientLog.i(LOG_TAG, "starting the VoIP monitor");
        voip.startVoipMonitor();
    }

    /** Stops the VoIP monitor and the service. */
    public void unInitialize() {
        ClientLog.i(LOG_TAG, "unInitialize");
        VoipInterface voip = ModuleManager.getModuleManager().getVoipInterface();
        if (voip != null && voip.isVOIPMonitorStarted()) {
            voip.stopVoipMonitor();
        }
        getCpuWakeLock().release();
        sInitialized = false;
        sReady = false;
        MobileClientApp.setQuatezoServiceIntent(null);
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        ClientLog.i(LOG_TAG, "onDestroy");
        if (sInstance == this) {
            sInstance = null;
            sInitialized = false;
            sReady = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
