package quatezo.android.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.navigation.MainTabletActivity;

/**
 * The app's own status bar notifications: it creates the notification channels the app posts
 * to, shows and hides the GSM call notifications, and hands out request codes for the pending
 * intents of notifications.
 */
public class LocalNotificationManager {

    private static final String LOG_TAG = "LocalNotificationManager";

    /** Channel of the ongoing call notification (posted by CallScreenActivity). */
    public static final String CALL_CHANNEL_ID = "UC1000-CallChannel";
    /** Channel of the GSM call transfer and handover notifications. */
    public static final String GSM_CHANNEL_ID = "UC1000-GsmChannel";

    static final int GSM_TRANSFER_NOTIFICATION_ID = 2001;
    static final int GSM_HANDOVER_NOTIFICATION_ID = 2002;

    /** The main screen's dialing action that transfers the GSM call to the PBX. */
    static final String ACTION_GSM_TRANSFER = "GSMTransfer";

    private static LocalNotificationManager sInstance = null;

    private final Context mContext;
    private final NotificationManager mNotificationManager;
    private int mRequestCode = 0;

    private LocalNotificationManager(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createChannels();
    }

    public static synchronized LocalNotificationManager getInstance() {
        if (sInstance == null) {
            sInstance = new LocalNotificationManager(MobileClientApp.getInstance());
        }
        return sInstance;
    }

    private void createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationChannel call = new NotificationChannel(CALL_CHANNEL_ID,
                mContext.getString(R.string.notification_channel_call), NotificationManager.IMPORTANCE_LOW);
        mNotificationManager.createNotificationChannel(call);
        NotificationChannel gsm = new NotificationChannel(GSM_CHANNEL_ID,
                mContext.getString(R.string.notification_channel_gsm), NotificationManager.IMPORTANCE_DEFAULT);
        mNotificationManager.createNotificationChannel(gsm);
    }

    /**
     * @return a request code no earlier call returned, so pending intents do not replace each other
     */
    public synchronized int getRequestCode() {
        mRequestCode++;
        return mRequestCode;
    }

    /**
     * Shows that the running GSM call can be moved to the PBX; a tap opens the main screen with
     * the GSM transfer dialing action.
     */
    public void enableGSMTransfer() {
        ClientLog.i(LOG_TAG, "enableGSMTransfer");
        Intent intent = new Intent(mContext,
                AppUtility.isTablet() ? MainTabletActivity.class : MainPhoneActivity.class);
        intent.putExtra("parent", LOG_TAG);
        intent.putExtra("action", ACTION_GSM_TRANSFER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, getRequestCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, GSM_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_dial_action_call)
                .setContentTitle(mContext.getString(R.string.notification_gsm_transfer_title))
                .setContentText(mContext.getString(R.string.notification_gsm_transfer_text))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setLocalOnly(true);
        mNotificationManager.notify(GSM_TRANSFER_NOTIFICATION_ID, builder.build());
    }

    public void disableGSMTransfer() {
        ClientLog.i(LOG_TAG, "disableGSMTransfer");
        mNotificationManager.cancel(GSM_TRANSFER_NOTIFICATION_ID);
    }

    /**
     * Removes the notification of a call handover between VoIP and GSM.
     */
    public void disableGSMHandover() {
        ClientLog.i(LOG_TAG, "disableGSMHandover");
        mNotificationManager.cancel(GSM_HANDOVER_NOTIFICATION_ID);
    }

    /**
     * Removes every notification of the app (on logout).
     */
    public void cancelAll() {
        ClientLog.i(LOG_TAG, "cancelAll");
        mNotificationManager.cancelAll();
    }
}
