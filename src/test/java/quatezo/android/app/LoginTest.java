package quatezo.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Map;

import quatezo.android.navigation.HelperActivity;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.testing.StandIn;

/**
 * The front door against the stand-in PBX: the launcher, the login screen driven through its
 * views, the main screen, logout and About behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void nobodyLoggedIn() {
        // Without a saved login the launcher goes to the login screen, and no test sees values
        // left by another.
        UserInfo.clearUserInfo();
        ServerInfo.clearServerInfo();
    }

    /** The login screen as the launcher opens it when nobody is logged in. */
    private static Login openLoginFromLauncher() {
        WelcomeScreen launcher = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        // Builds Login from the launcher's own intent, so any extras it passes are kept.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Login.class, next).setup().get();
    }

    private static void submit(Login login, String user, String password, String server) {
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        ((EditText) login.findViewById(R.id.login_server)).setText(server);
        // Clears earlier dialogs and toasts so the await helpers see only what this submit
        // produces.
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        login.findViewById(R.id.login_submit_bn).performClick();
    }

    private static String awaitAlertMessage() {
        // the "signing in" progress dialog is an AlertDialog too
        StandIn.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String awaitToast() {
        // An empty toast text counts as none yet.
        StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().length() > 0);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Fails unless the view shows whole inside the action bar. */
    private static void showsWholeInBar(Activity activity, int id) {
        View bar = activity.findViewById(R.id.toolbar);
        View view = activity.findViewById(id);
        // Runs pending layout first; then, in window coordinates, the view must start at or below
        // the bar's top and end at or above its bottom: a bar at y 24 with height 56 spans 24 to
        // 80, so a view at 40 with height 30 passes.
        StandIn.idle();
        int[] barAt = new int[2];
        int[] viewAt = new int[2];
        bar.getLocationInWindow(barAt);
        view.getLocationInWindow(viewAt);
        assertTrue(view.isShown() && view.getHeight() > 0);
        assertTrue(viewAt[1] >= barAt[1] && viewAt[1] + view.getHeight() <= barAt[1] + bar.getHeight());
    }

    private static int sessions() {
        return StandIn.pbx().getState().sessionCount();
    }

    @Test
    public void theRightPasswordEndsInTheLicenceMessage() {
        StandIn.freshPbx();
        Login login = openLoginFromLauncher();
        submit(login, StandIn.USER, StandIn.PASSWORD, StandIn.serverUri());

        // The refusal still stores the user's profile and server URI from the login, with the
        // licence marked unavailable.
        assertEquals(login.getString(R.string.feature_warning_text), awaitAlertMessage());
        assertEquals("Alice", UserInfo.getFirstName());
        assertEquals("Adams", UserInfo.getLastName());
        assertEquals("+4930123451", UserInfo.getBusinessPhone());
        assertEquals(StandIn.serverUri(), ServerInfo.getServerUri());
        assertFalse(ServerInfo.getQuateZoLicenseAvailability());
        // refused: no main screen, no attach left pending, the session closed again
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(MobileClientApp.getAppStateMachine().isAttachedOrPending());
        StandIn.waitFor(() -> sessions() == 0);
        assertTrue(StandIn.pbx().getState().user("alice").getAsJsonArray("deviceHashes").size() > 0);
    }

    @Test
    public void aSavedLoginIsRefusedAtTheNextStart() {
        // With a saved login the launcher attaches on its own and finishes, and the refusal sends
        // the app to Login.
        StandIn.saveLogin();
        // a provisioning cache from an earlier attach: the app is ready for early use meanwhile
        AttachHelper.writeProvisioningFile("<provisioning><SIPURI>sip:alice@pbx.example</SIPURI></provisioning>");
        WelcomeScreen launcher = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        StandIn.waitFor(launcher::isFinishing);
        loginShowsTheLicenceMessage();
        assertEquals(AppStateMachine.State.INITIALIZED, MobileClientApp.getAppStateMachine().getState());
    }

    @Test
    public void aRefusedReattachOnNetworkReturnClosesTheMainScreen() {
        StandIn.saveLogin();
        MainPhoneActivity main = Robolectric.buildActivity(MainPhoneActivity.class).setup().get();
        // The connected event makes the state machine attach again with the saved login; the
        // refusal must close the open main screen.
        MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.NETWORK_CONNECTED);
        loginShowsTheLicenceMessage();
        assertTrue(main.isFinishing());
    }

    /** Login comes up, no main screen, and shows the licence message; the session is closed. */
    private static void loginShowsTheLicenceMessage() {
        Intent[] next = { null };
        // Polls the app for a started activity; the array carries the intent out of the lambda,
        // and the next call finding none proves only Login was started.
        StandIn.waitFor(() -> (next[0] = shadowOf(MobileClientApp.getInstance()).getNextStartedActivity()) != null);
        assertEquals(Login.class.getName(), next[0].getComponent().getClassName());
        assertNull(shadowOf(MobileClientApp.getInstance()).getNextStartedActivity());
        // Clears dialogs from earlier steps so the awaited message is this Login's.
        ShadowAlertDialog.reset();
        Login login = Robolectric.buildActivity(Login.class, next[0]).setup().get();
        assertEquals(login.getString(R.string.feature_warning_text), awaitAlertMessage());
        assertFalse(MobileClientApp.getAppStateMachine().isAttachedOrPending());
        StandIn.waitFor(() -> sessions() == 0);
    }

    @Test
    public void leavingTheScreenWhileSigningInClosesTheDialog() {
        StandIn.freshPbx();
        // The controller is kept so the lifecycle can be taken down while the progress dialog is
        // showing.
        ActivityController<Login> screen = Robolectric.buildActivity(Login.class).setup();
        submit(screen.get(), StandIn.USER, StandIn.PASSWORD, StandIn.serverUri());
        Dialog signing = ShadowDialog.getLatestDialog();
        assertTrue(signing instanceof ProgressDialog && signing.isShowing());
        // Destroying the screen must dismiss the dialog, and the attach must end no longer
        // pending.
        screen.pause().stop().destroy();
        assertFalse(signing.isShowing());
        StandIn.waitFor(() -> !MobileClientApp.getAppStateMachine().isAttachedOrPending());
    }

    @Test
    public void aProvisioningWithoutCertificateSettingKeepsLoginsAndAMinimalAttachIsAnswered() throws Exception {
        // as Login sets it before the attach
        ServerInfo.setCertCheck(AppUtility.getOemCertCheck());
        // With CERT_CHECK given as an empty value, the attach still ends with the licence error
        // and the certificate check stays on.
        assertEquals(AttachHelper.ATTACH_ERROR_LICENSE, StandIn.attach(Map.of("CERT_CHECK", "")));
        assertTrue(ServerInfo.getCertCheck());

        // again, now only to the server that the refused attach set up
        int[] result = { -1 };
        // -1 marks no answer yet; the callback replaces it and the minimal attach must succeed.
        AttachHelper.getInstance().doMinimalAttach(r -> result[0] = r);
        StandIn.waitFor(() -> result[0] != -1);
        assertEquals(AttachHelper.ATTACH_SUCCESS, result[0]);
    }

    @Test
    public void loginErrorsAreShown() throws Exception {
        StandIn.freshPbx();
        Login login = openLoginFromLauncher();

        // An empty password is caught with a toast and no dialog at all.
        submit(login, StandIn.USER, "", StandIn.serverUri());
        assertEquals(login.getString(R.string.login_required_field_empty), awaitToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A wrong password gives the authentication alert, no pending attach and no open session.
        submit(login, StandIn.USER, "wrong", StandIn.serverUri());
        assertEquals(login.getString(R.string.login_authentication_failed), awaitAlertMessage());
        assertFalse(MobileClientApp.getAppStateMachine().isAttachedOrPending());
        assertEquals(0, sessions());
        // OK clears the stored password
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.idle();
        assertEquals("", UserInfo.getPassword());

        int closedPort;
        // Takes a free port and closes the socket right away, so the login is sent to a port with
        // no listener and must end in the connection-error toast.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        submit(login, StandIn.USER, StandIn.PASSWORD, "http://localhost:" + closedPort);
        assertEquals(login.getString(R.string.login_connection_error), awaitToast());
        assertFalse(MobileClientApp.getAppStateMachine().isAttachedOrPending());
    }

    /** The main screen as Login opens it once the check is passed, after a real attach. */
    private static MainPhoneActivity mainScreen() {
        assertEquals(AttachHelper.ATTACH_ERROR_LICENSE, StandIn.attach());
        // The refused attach still leaves one open session, which the main screen then uses.
        assertEquals(1, sessions());
        return StandIn.openMainScreen();
    }

    /** Picks a drawer entry and opens the screen it starts. */
    private static HelperActivity openFromDrawer(MainPhoneActivity main, int itemId) {
        Menu menu = ((NavigationView) main.findViewById(R.id.mainNavigation)).getMenu();
        // The drawer must handle the item and start HelperActivity; idle lets the new screen add
        // its fragment.
        assertTrue(menu.performIdentifierAction(itemId, 0));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HelperActivity.class.getName(), next.getComponent().getClassName());
        HelperActivity screen = Robolectric.buildActivity(HelperActivity.class, next).setup().get();
        StandIn.idle();
        return screen;
    }

    @Test
    public void theMainScreenShowsTheUserAndItsDrawerOpensEveryScreen() {
        MainPhoneActivity main = mainScreen();
        assertEquals(UserInfo.getDisplayName(), text(main, R.id.actionbarAccountTextView));
        assertTrue(text(main, R.id.actionbarAccountTextView).contains("Alice"));
        assertEquals(ModuleManager.getModuleManager().getVoipInterface().getVoIPRegistrationStatusString().toString(),
                text(main, R.id.actionbarAccountTextStatus));
        // a phone's bar holds the name, the presence row and the VoIP status
        for (int id : new int[] {R.id.actionbarAccountTextView, R.id.actionbarRPTextView, R.id.actionbarAccountTextStatus}) {
            showsWholeInBar(main, id);
        }

        // offline: the bar says so in its error line
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network stands for offline; updateContent must show the no-internet text in
        // the error line without pushing the status out of the bar.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.updateContent();
        assertEquals(main.getString(R.string.voip_account_error_no_internet), text(main, R.id.actionbarErrorText));
        showsWholeInBar(main, R.id.actionbarErrorText);
        showsWholeInBar(main, R.id.actionbarAccountTextStatus);

        Menu menu = ((NavigationView) main.findViewById(R.id.mainNavigation)).getMenu();
        // Each drawer item must open a screen with a fragment in drawerItem; the item's title
        // names the failing entry.
        for (int i = 0; i < menu.size(); i++) {
            HelperActivity screen = openFromDrawer(main, menu.getItem(i).getItemId());
            Fragment shown = screen.getSupportFragmentManager().findFragmentById(R.id.drawerItem);
            assertNotNull(menu.getItem(i).getTitle().toString(), shown);
        }
        // the session stays open while the screens are used
        assertEquals(1, sessions());
    }

    @Test
    public void aboutShowsTheVersion() {
        MainPhoneActivity main = mainScreen();
        HelperActivity about = openFromDrawer(main, R.id.nav_about);
        assertTrue(about.getSupportFragmentManager().findFragmentById(R.id.drawerItem) instanceof About);
        // The version line is the version label, a space and the app's version name.
        assertEquals(about.getString(R.string.version) + " " + MobileClientApp.getMobileClientVersionName(),
                text(about, R.id.versionName));
        // the server's about text that AttachHelper stored (shown on the screen for one OEM only)
        assertEquals("stand-in 1.0", ServerInfo.getServerAboutVersion());
        assertEquals(1, sessions());
    }

    @Test
    public void logoutFromTheMainScreenDetachesAndShowsLogin() {
        MainPhoneActivity main = mainScreen();
        HelperActivity account = openFromDrawer(main, R.id.nav_account);
        assertEquals(StandIn.USER, text(account, R.id.profileUserName));
        account.findViewById(R.id.profileLogout).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.idle();

        // Logout must start Login, close the session, empty username and password, keep the server
        // URI and leave the state machine waiting for login.
        Intent next = shadowOf(account).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        StandIn.waitFor(() -> sessions() == 0);
        assertEquals("", UserInfo.getUsername());
        assertEquals("", UserInfo.getPassword());
        assertEquals(StandIn.serverUri(), ServerInfo.getServerUri());
        assertEquals(AppStateMachine.State.WAITING_FOR_LOGIN, MobileClientApp.getAppStateMachine().getState());

        Login login = Robolectric.buildActivity(Login.class, next).setup().get();
        assertEquals("", text(login, R.id.login_username));
        // Login comes up with an empty username and the kept server filled in.
        assertEquals(StandIn.serverUri(), text(login, R.id.login_server));
    }

    @Test
    public void anAuthenticationErrorLogsOut() {
        MainPhoneActivity main = mainScreen();
        // as AppUtility.palResultCallback does on USER_AUTHENTICATION_ERROR
        Home.getInstance().logout("USER_AUTHENTICATION_ERROR");
        StandIn.idle();
        assertTrue(main.isFinishing());
        StandIn.waitFor(() -> sessions() == 0);
        assertEquals("", UserInfo.getPassword());

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // Cleared just before Login is built, so the toast checked is the one Login shows for the
        // authentication error.
        ShadowToast.reset();
        Robolectric.buildActivity(Login.class, next).setup();
        assertEquals(main.getString(R.string.login_authentication_failed), ShadowToast.getTextOfLatestToast());
    }
}
