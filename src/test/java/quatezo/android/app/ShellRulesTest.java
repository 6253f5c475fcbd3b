/*
 * Checks small static rules of the app shell with no login or server: transaction ids, which
 * calendar events count as meetings, how a deskphone is recognised, and which popup content is
 * created for a type.
 */
package quatezo.android.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.CalendarContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rules of the app shell that need no running app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ShellRulesTest {

    @Test
    public void appTransactionIdsNeverMeetThePalServiceIntRange() {
        long first = Home.getTransactionId();
        long second = Home.getTransactionId();
        // Ids from Home.getTransactionId lie above Integer.MAX_VALUE, so they can never equal an
        // int id, and two calls give two different ids.
        assertTrue(first > Integer.MAX_VALUE);
        assertNotEquals(first, second);
    }

    @Test
    public void onlyABusyTimedEventIsAMeeting() {
        assertTrue(CalendarEvents.isMeeting(false, CalendarContract.Events.AVAILABILITY_BUSY));
        assertFalse(CalendarEvents.isMeeting(true, CalendarContract.Events.AVAILABILITY_BUSY));
        assertFalse(CalendarEvents.isMeeting(false, CalendarContract.Events.AVAILABILITY_FREE));
    }

    @Test
    public void aDeskphoneIsADeviceOfTheDeskphoneMaker() {
        // The maker name matches after trimming and regardless of case, and null is not a
        // deskphone.
        assertTrue(Deskphone.isDeskphoneDevice(" " + AppUtility.OEM_GRANDSTREAM.toUpperCase() + " "));
        assertFalse(Deskphone.isDeskphoneDevice("Google"));
        assertFalse(Deskphone.isDeskphoneDevice(null));
    }

    @Test
    public void thePresencePopupHoldsTheStatusScreenAndUnknownTypesNothing() {
        assertTrue(PopupContainer.createContent(PopupContainer.POPUP_RICH_PRESENCE) instanceof RichPresenceFragment);
        // An unknown popup type creates no content rather than throwing.
        assertNull(PopupContainer.createContent(99));
    }
}
