/*
 * Checks where the launcher sends the user. getNextScreen decides from the stored login, and
 * creating WelcomeScreen starts that screen and then finishes itself.
 */
package quatezo.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs with the app's own MobileClientApp. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenTest {

    @Before
    public void setUp() {
        // Static user and server data survive between tests, so each test starts with no user and
        // an empty server URI.
        UserInfo.clearUserInfo();
        ServerInfo.setServerUri("");
    }

    @Test
    public void withoutASavedLoginTheLoginScreenOpens() {
        assertEquals(Login.class, WelcomeScreen.getNextScreen());

        UserInfo.setUsername("alice@example.com");
        // A user name and a server without a password are not enough to skip the login screen.
        ServerInfo.setServerUri("127.0.0.1");
        // no password yet
        assertEquals(Login.class, WelcomeScreen.getNextScreen());
    }

    @Test
    public void theLauncherStartsLoginAndCloses() {
        // create() alone is enough, because the next screen is started and finish is called during
        // onCreate.
        WelcomeScreen screen = Robolectric.buildActivity(WelcomeScreen.class).create().get();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
