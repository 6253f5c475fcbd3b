package quatezo.android.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the main screen. Its live instance is the one the PAL answers may log out of (see
 * AppUtility.palResultCallback); it also numbers the app's own PAL transactions.
 */
public class Home extends AppCompatActivity {
    private static final String LOG_TAG = "Home";

    /** The PAL user the app is attached as; PalService sets it at each attach. */
    public static int PAL_USER_ID = 1;

    /** A number to dial as soon as the main screen can, "" when none. */
    public static String autoDialNumber = "";

    /**
     * PalService numbers its transactions from 1000 upward as ints; the app's own start above
     * the int range, so the two never meet.
     */
    private static final AtomicLong sTransactionId = new AtomicLong(Integer.MAX_VALUE + 1L);

    private static Home sInstance = null;

    /** The main screen while it exists, else null. */
    public static Home getInstance() {
        return sInstance;
    }

    /** A new id for a PAL transaction; every call gives another one. */
    public static long getTransactionId() {
        return sTransactionId.getAndIncrement();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    /**
     * Removes the account and its data from the device and returns to the login screen, which
     * shows why (reason is an error code such as "USER_AUTHENTICATION_ERROR" or
     * "WEB_ACCOUNT_LOCKED"). Must run on the UI thread.
     */
    public void logout(String reason) {
        ClientLog.i(LOG_TAG, "logout: " + reason);
        ModuleManager.getModuleManager().getAppInterface().logout(reason);
        showLogin(this, reason);
        finish();
    }

    /**
     * Opens the login screen in a new task, closing the app's other screens. errorMessage, if not
     * null, is the error code the login screen explains.
     */
    public static void showLogin(Context context, String errorMessage) {
        Intent intent = new Intent(context, Login.class);
        if (errorMessage != null) {
            intent.putExtra("errorMessage", errorMessage);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
