package quatezo.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import androidx.databinding.Observable;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.google.firebase.iid.FirebaseInstanceId;

import quatezo.android.datamodel.CallMode;
import quatezo.android.navigation.HelperActivity;
import quatezo.android.service.PalServiceListener;
import quatezo.android.testing.StandIn;

/**
 * Push token, screen sharing and the network watch, attached to the stand-in behind the licence
 * check.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private static JsonArray tokens() {
        return StandIn.pbx().getState().user("alice").getAsJsonArray("pushTokens");
    }

    @Test
    public void pushTokenIsStoredAtTheStandInAndDeletedAtLogout() {
        assertEquals(7, StandIn.attach());
        // this phone is the user's mobile device, as the device selection stores it
        ServerInfo.setOwnDeviceId("dev2");
        // The wait makes sure the queried push device, dev2, is stored before the token is
        // uploaded.
        MobileClientApp.sPalService.palQueryPushDevice(new PalServiceListener());
        StandIn.waitFor(() -> "dev2".equals(UserInfo.getPushDeviceId()));
        AppUtility.getAndUploadPushToken();
        StandIn.waitFor(() -> tokens().size() > 0 && !UserInfo.getPushTokenIM().isEmpty());
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                tokens().get(0).getAsJsonObject().get("token").getAsString());
        // in VoIP mode, then out of it once the token has changed: the old VoIP token is deleted
        UserInfo.setCallMode(CallMode.Type.VOIP.toUserInfoCode());
        // In VoIP mode the update keeps a VoIP token as well as the IM token "token1".
        MobileClientApp.sPalService.palUpdatePushTokens("token1");
        StandIn.waitFor(() -> !UserInfo.getPushToken().isEmpty() && "token1".equals(UserInfo.getPushTokenIM()));
        UserInfo.setCallMode(CallMode.Type.DIRECTCALL.toUserInfoCode());
        MobileClientApp.sPalService.palUpdatePushTokens("token2");
        StandIn.waitFor(() -> UserInfo.getPushToken().isEmpty() && "token2".equals(UserInfo.getPushTokenIM()));
        assertFalse(tokens().toString().contains("VOIP"));

        StandIn.openMainScreen();
        // Opens the account screen as the main screen does, then confirms logout through the
        // dialog's positive button.
        Intent account = new Intent(MobileClientApp.getInstance(), HelperActivity.class)
                .putExtra(HelperActivity.ARG_FRAGMENT, HelperActivity.ACCOUNT);
        HelperActivity profile = Robolectric.buildActivity(HelperActivity.class, account).setup().get();
        profile.findViewById(R.id.profileLogout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> tokens().size() == 0);
        assertTrue(profile.isFinishing());
    }

    @Test
    public void screenSharingShowsTheLicenceMessageOfTheSdk() {
        assertEquals(7, StandIn.attach());
        // as the chat's "share screen" action opens it
        Intent intent = new Intent(MobileClientApp.getInstance(), HelperActivity.class)
                .putExtra("fragment", HelperActivity.SCREEN_SHARING);
        HelperActivity screen = Robolectric.buildActivity(HelperActivity.class, intent).setup().get();
        TextView title = screen.findViewById(R.id.screenSharingTitle);
        StandIn.waitFor(() -> screen.getString(R.string.license_error_tablet).equals(title.getText().toString()));
        assertEquals("no screen-sharing licence",
                ((TextView) screen.findViewById(R.id.screenSharingMessage)).getText().toString());
    }

    @Test
    public void theAppAttachesAgainWhenTheNetworkComesBack() {
        // The network going down gives no attach result, while its return gives exactly one, again
        // answered with 7.
        final int[] attaches = attachedAndCounting();
        network(false);
        assertEquals(0, attaches[0]);
        network(true);
        StandIn.waitFor(() -> attaches[0] == 1);
        assertEquals(7, MobileClientApp.getAppStateMachine().getAttachResult());
    }

    @Test
    public void aPushStartsTheAppAttachingInVoipModeOnly() {
        final int[] attaches = attachedAndCounting();
        // the push service hands its message to the app's receiver
        UserInfo.setCallMode(CallMode.Type.DIRECTCALL.toUserInfoCode());
        // The two start ids differ only so each service start is a separate command; the
        // direct-call push must not mark the app as started from a push.
        Robolectric.buildService(PushMessagingService.class, new Intent()).create().startCommand(0, 1);
        assertTrue(!MobileClientApp.getInstance().wasStartedFromPushNotification());

        UserInfo.setCallMode(CallMode.Type.VOIP.toUserInfoCode());
        Robolectric.buildService(PushMessagingService.class, new Intent()).create().startCommand(0, 2);
        assertTrue(MobileClientApp.getInstance().wasStartedFromPushNotification());
        StandIn.waitFor(() -> attaches[0] == 1);
    }

    /** Attaches (refused: 7), then counts the attach results that follow. */
    private static int[] attachedAndCounting() {
        assertEquals(7, StandIn.attach());
        // One-element array so the callback can count; only property id 1 is counted, as the
        // attach result.
        final int[] attaches = { 0 };
        MobileClientApp.getAppStateMachine().addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                if (propertyId == 1) {
                    attaches[0]++;
                }
            }
        });
        return attaches;
    }

    private static void network(boolean connected) {
        MobileClientApp app = MobileClientApp.getInstance();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Mobile type, subtype 0, marked available; connected and detailed state switch together.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // The broadcast makes the app's receiver read the new active network; idle runs the main
        // looper so its handling is done before return.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StandIn.idle();
    }
}
