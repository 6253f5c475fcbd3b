package quatezo.android.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.databinding.Observable;

import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.navigation.MainTabletActivity;

/**
 * The launcher. With no saved login it opens the login screen; with one it stays up while the
 * attach runs and goes on to the main screen only when it succeeds, else to Login, which shows why.
 */
public class WelcomeScreen extends Activity {
    private static final String LOG_TAG = "WelcomeScreen";

    private static WelcomeScreen sInstance = null;

    private Observable.OnPropertyChangedCallback mAttachListener = null;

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
        final Intent intent = new Intent(this, next);
        if (next != Login.class) {
            intent.putExtra("parent", LOG_TAG);
            intent.putExtra("action", "default");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            AppStateMachine stateMachine = MobileClientApp.getAppStateMachine();
            if (!stateMachine.isAttached()) {
                mAttachListener = new Observable.OnPropertyChangedCallback() {
                    @Override
                    public void onPropertyChanged(Observable sender, int propertyId) {
                        // binding id of attachResult
                        if (propertyId == 1) {
                            sender.removeOnPropertyChangedCallback(this);
                            final boolean attached = ((AppStateMachine) sender).getAttachResult() == 0;
                            runOnUiThread(() -> goOn(attached ? intent : null));
                        }
                    }
                };
                stateMachine.addOnPropertyChangedCallback(mAttachListener);
                if (!stateMachine.isAttachPending()) {
                    stateMachine.sendEvent(AppStateMachine.Event.ATTACH_REQUIRED);
                }
                return;
            }
        }
        goOn(intent);
    }

    /** Opens the next screen and closes this one; null: Login, to handle the attach result. */
    private void goOn(Intent intent) {
        if (intent == null) {
            Login.showAttachResult(this);
        } else {
            startActivity(intent);
        }
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        MobileClientApp.getAppStateMachine().removeOnPropertyChangedCallback(mAttachListener);
        super.onDestroy();
    }
}
