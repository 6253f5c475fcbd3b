/*
 * Checks how ContactsUtility maps presence activity strings to levels and display text, and how
 * updatePresenceViews shows or hides a fixed set of views for one user. Before each test, a new
 * Data is built on the Robolectric application and the RICH_PRESENCE feature is merged as ACTIVE.
 * Tests then put presence into the store with addPresence and run the view update through update,
 * which always passes the same five views so their visibility and text can be read back. The last
 * test goes through UserInfo and setUserRichPresenceToOffline instead of the views.
 */
package quatezo.android.contacts;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Feature;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContactsUtilityTest {

    private Context context;
    private TextView text;
    private ImageView image;
    private View status;
    private View layout;
    private TextView note;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // new Data(context) is called for its effect on the static Data accessors used below.
        // After a later new Data without the merged feature,
        // offlineUsersAndPresenceSwitchedOffHideIt finds the views hidden.
        new Data(context);
        Data.getFeatures().merge(new Feature("RICH_PRESENCE", "ACTIVE"));
        text = new TextView(context);
        image = new ImageView(context);
        status = new View(context);
        layout = new View(context);
        note = new TextView(context);
    }

    /**
     * Puts a PresenceInfo into Data's presence store under userId; update later reads it back by
     * the same id.
     */
    private void addPresence(String userId, String activity, String presenceNote) {
        PresenceInfo info = new PresenceInfo();
        info.setUserId(userId);
        info.setActivity(activity);
        info.setNote(presenceNote);
        Data.getPresence().addPresenceUser(info);
    }

    /**
     * The tests flip showOffline to hide offline users, and set onlyIfAvailable to false to fill
     * the views even when the feature is not active.
     */
    private void update(String userId, boolean showOffline, boolean onlyIfAvailable) {
        ContactsUtility.updatePresenceViews(userId, showOffline, onlyIfAvailable, text, image, status, layout, note);
    }

    @Test
    public void activitiesFallIntoLevels() {
        // Level lookup ignores case, and "dnd" and "on-the-phone" both fold into the busy level.
        assertEquals(ContactsUtility.PRESENCE_AVAILABLE, ContactsUtility.getPresenceLevel("Available"));
        assertEquals(ContactsUtility.PRESENCE_BUSY, ContactsUtility.getPresenceLevel("dnd"));
        assertEquals(ContactsUtility.PRESENCE_BUSY, ContactsUtility.getPresenceLevel("on-the-phone"));
        // Empty, null and the offline activity all land on the offline level.
        assertEquals(ContactsUtility.PRESENCE_OFFLINE, ContactsUtility.getPresenceLevel(""));
        assertEquals(ContactsUtility.PRESENCE_OFFLINE, ContactsUtility.getPresenceLevel(null));
        assertEquals(ContactsUtility.PRESENCE_OFFLINE, ContactsUtility.getPresenceLevel(ContactsUtility.ACTIVITY_OFFLINE));
        // a state defined on the server counts as away and is shown by its own name
        assertEquals(ContactsUtility.PRESENCE_AWAY, ContactsUtility.getPresenceLevel("lunch"));
        assertEquals("Lunch", ContactsUtility.getPresenceText(context, "lunch"));
        // A known activity maps to its label whatever its case, so "BUSY" gives "Busy".
        assertEquals("Busy", ContactsUtility.getPresenceText(context, "BUSY"));
    }

    @Test
    public void knownPresenceFillsTheViews() {
        addPresence("u1", "busy", "back at 3");
        // Both flags true with the feature active, so a known busy user gets the layout, icon,
        // label and note filled.
        update("u1", true, true);
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals("Busy", text.getText().toString());
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals("back at 3", note.getText().toString());

        // An empty note hides the note view instead of showing a blank line.
        addPresence("u2", "available", "");
        update("u2", true, true);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.GONE, note.getVisibility());
    }

    @Test
    public void nothingIsShownWithoutKnownPresence() {
        // An empty id and an id with no stored presence both leave the views hidden.
        update("", true, true);
        assertEquals(View.GONE, layout.getVisibility());
        update("nobody", true, true);
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(View.GONE, status.getVisibility());
    }

    @Test
    public void offlineUsersAndPresenceSwitchedOffHideIt() {
        addPresence("u1", "offline", "");
        // An offline user is hidden with showOffline false and shown with it true.
        update("u1", false, true);
        assertEquals(View.GONE, layout.getVisibility());
        update("u1", true, true);
        assertEquals(View.VISIBLE, layout.getVisibility());

        // a server without rich presence
        new Data(context);
        addPresence("u2", "available", "");
        update("u2", true, true);
        assertEquals(View.GONE, layout.getVisibility());
        // the application bar fills the own presence whatever the switch says
        update("u2", true, false);
        assertEquals(View.VISIBLE, layout.getVisibility());
    }

    @Test
    public void offlineKeepsOwnChosenState() {
        // setUserRichPresenceToOffline writes the offline activity into the presence store under
        // the current user id. The state held in UserInfo still reads "busy".
        UserInfo.setUserId("me");
        UserInfo.setPresenceState("busy");
        ContactsUtility.setUserRichPresenceToOffline();
        assertEquals(ContactsUtility.ACTIVITY_OFFLINE, Data.getPresence().getPresenceInfo("me").getActivity());
        assertEquals("busy", UserInfo.getPresenceState());
    }
}
