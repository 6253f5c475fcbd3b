package quatezo.android.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.navigation.MainTabletActivity;

/**
 * The launcher. With no saved login it opens the login screen; with one it starts the attach in
 * the background and goes on to the main screen, which works with the stored data meanwhile.
 */
public class WelcomeScreen extends Activity {
    private static final String LOG_TAG = "WelcomeScreen";

    private static WelcomeScreen sInstance = null;

    /** The screen while it is shown, else null. */
    public static WelcomeScreen getInstance() {
        return sInstance;
    }

    /** The screen that follows: Login without a saved login, else the main screen of the device. */
    static Class<? extends Activity> getNextScreen() {
        if (!UserInfo.canAttach()) {
            return Login.class;
        }
        return AppUtility.isTablet() ? MainTabletActivity.class : MainPhoneActivity.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(AppUtility.getTheme());
        super.onCreate(savedInstanceState);
        sInstance = this;

        Class<? extends Activity> next = getNextScreen();
        ClientLog.i(LOG_TAG, "going on to " + next.getSimpleName());
        Intent intent = new Intent(this, next);
        if (next != Login.class) {
            AppStateMachine stateMachine = MobileClientApp.getAppStateMachine();
            if (!stateMachine.isAttachedOrPending()) {
                stateMachine.sendEvent(AppStateMachine.Event.ATTACH_REQUIRED);
            }
            intent.putExtra("parent", LOG_TAG);
            intent.putExtra("action", "default");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }
}
