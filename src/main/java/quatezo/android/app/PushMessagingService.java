package quatezo.android.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the push service's messages (the PBX pushes one when a VoIP call comes in while the app
 * is not running) and starts the app from the push.
 */
public class PushMessagingService extends FirebaseMessagingService {
    private static final String LOG_TAG = "PushMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        ClientLog.i(LOG_TAG, "push message received");
        MobileClientApp.getInstance().startFromPushNotifcation();
    }
}
