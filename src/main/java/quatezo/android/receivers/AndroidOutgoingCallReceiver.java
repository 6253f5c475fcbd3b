package quatezo.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;

import quatezo.android.app.ClientLog;
import quatezo.android.app.DialerInterface;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.UserInfo;

/**
 * Takes over the calls dialed with the Android dialer when the user has integrated the app with
 * it: the native call is cancelled and the number is dialed through the app's current call mode.
 * Calls the app places natively itself set pass first and go through once.
 */
public class AndroidOutgoingCallReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "AndroidOutgoingCallReceiver";

    /** Set by the app right before it places a native call, which is then let through. */
    public static boolean pass = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction()))
            return;

        String number = getResultData();
        if (number == null) {
            number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        }
        ClientLog.i(LOG_TAG, "onReceive pass=" + pass + " number=" + number);

        if (pass) {
            pass = false;
            return;
        }
        if (number == null || number.isEmpty() || !UserInfo.isIntegratedWithAndroidDialer()
                || PhoneNumberUtils.isEmergencyNumber(number)) {
            return;
        }
        DialerInterface dialer = ModuleManager.getModuleManager().getDialerInterface();
        if (dialer == null) {
            return;
        }
        // cancel the native call and dial through the app
        setResultData(null);
        dialer.placeCall(number, false);
    }
}
