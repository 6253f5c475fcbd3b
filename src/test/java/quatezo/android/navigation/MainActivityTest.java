/*
 * Robolectric tests of MainActivity, launched as MainPhoneActivity by the start helper with an
 * optional "action" extra. They cover three things: the dialing action read from the launch
 * intent, the chain of named back-key handlers, and the static mapping from navigation item ids to
 * helper screens.
 */
package quatezo.android.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.R;
import quatezo.android.util.GenericListener;

/** Runs with the app's own MobileClientApp. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A null action leaves the intent without the extra, so the test can see what the activity
     * does when the key is missing.
     */
    private ActivityController<MainPhoneActivity> start(String action) {
        Intent intent = new Intent();
        if (action != null) {
            intent.putExtra("action", action);
        }
        // Driving the activity through create, start and resume puts it in the resumed state
        // before any test reads from it.
        return Robolectric.buildActivity(MainPhoneActivity.class, intent).create().start().resume();
    }

    @Test
    public void theDialingActionComesFromTheIntentAndResetsToDefault() {
        MainActivity main = start(null).get();
        // With no extra at all, the action reads as "default".
        assertEquals("default", main.getDialingAction());

        main = start("transferCall").get();
        assertEquals("transferCall", main.getDialingAction());
        // A reset returns the action to "default" even after it came from the intent.
        main.resetDialingAction();
        assertEquals("default", main.getDialingAction());
    }

    @Test
    public void theLatestBackKeyHandlerIsAskedFirst() {
        MainActivity main = start(null).get();
        final List<String> asked = new ArrayList<String>();
        // "first" takes the key because its handler returns true; "second" declines because its
        // handler returns false.
        main.setOnBackKeyPressed("first", handler("first", true, asked));
        main.setOnBackKeyPressed("second", handler("second", false, asked));

        // Both handlers are asked, the later one first. "first" then takes the key, so the
        // activity does not finish.
        main.onBackPressed();
        assertEquals(2, asked.size());
        assertEquals("second", asked.get(0));
        assertFalse(main.isFinishing());

        asked.clear();
        // One handler is removed by name and the other is cleared with null, so pressing back
        // again asks no handler at all.
        main.unregisterBackKeyListener("first");
        main.setOnBackKeyPressed("second", null);
        main.onBackPressed();
        assertTrue(asked.isEmpty());
    }

    /**
     * Each call records the handler's name and returns the fixed answer; the apply argument is
     * ignored.
     */
    private static GenericListener handler(final String name, final boolean takes, final List<String> asked) {
        return new GenericListener() {
            @Override
            public boolean invoke(boolean apply) {
                asked.add(name);
                return takes;
            }
        };
    }

    @Test
    public void eachNavigationItemOpensItsHelperScreen() {
        assertEquals(HelperActivity.RICH_PRESENCE, MainActivity.getHelperScreen(R.id.nav_status));
        assertEquals(HelperActivity.MY_NUMBERS, MainActivity.getHelperScreen(R.id.nav_my_numbers));
        assertEquals(HelperActivity.ACCOUNT, MainActivity.getHelperScreen(R.id.nav_account));
        assertEquals(HelperActivity.ABOUT, MainActivity.getHelperScreen(R.id.nav_about));
        assertEquals(HelperActivity.PRIVACY_POLICY, MainActivity.getHelperScreen(R.id.nav_privacy_policy));
        // An id that is not a navigation item maps to 0.
        assertEquals(0, MainActivity.getHelperScreen(R.id.mainContent));
    }
}
