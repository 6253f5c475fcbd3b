/*
 * Robolectric test of the meetings screen against StandIn. It opens the screen from the main menu,
 * then checks that listing, adding, refreshing and deleting keep the app's list and alice's
 * meetings array held by StandIn in step. pbxMeetings reads that array fresh on each call, and row
 * lays the list out so that its children exist.
 */
package quatezo.android.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;

import quatezo.android.app.R;
import quatezo.android.datamodel.Data;
import quatezo.android.navigation.HelperActivity;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.testing.StandIn;

/**
 * The meetings screen behind the licence check: listed from the stand-in, one added, two deleted
 * by selection there too.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingsStandInTest {

    private static JsonArray pbxMeetings() {
        // Reads alice's current server-side meetings on each call, so waitFor conditions see every
        // change.
        return StandIn.pbx().getState().user("alice").getAsJsonArray("meetings");
    }

    private static View row(RecyclerView list, int pos) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        // The exact 480 by 2000 layout makes the RecyclerView create child views, and getChildAt
        // returns null for a position without one.
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(pos);
    }

    @Test
    public void meetingsListedAddedAndDeletedBySelection() throws Exception {
        assertEquals(7, StandIn.attach());
        MainPhoneActivity main = StandIn.openMainScreen();
        // The meetings menu item starts HelperActivity. The test builds it from the captured
        // intent because Robolectric only records the start.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.nav_meetings));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HelperActivity.MEETINGS, intent.getIntExtra(HelperActivity.ARG_FRAGMENT, 0));
        HelperActivity helper = Robolectric.buildActivity(HelperActivity.class, intent).setup().get();
        StandIn.idle();
        MeetingsFragment fragment = null;
        // The fragment is found by type among the activity's fragments, and the last match wins.
        for (androidx.fragment.app.Fragment f : helper.getSupportFragmentManager().getFragments()) {
            if (f instanceof MeetingsFragment) {
                fragment = (MeetingsFragment) f;
            }
        }
        assertNotNull(fragment);
        View root = fragment.getView();
        RecyclerView list = root.findViewById(R.id.contactRecyclerView);

        // opening the screen queried the stand-in: its meeting is listed, with its plan type
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Weekly", ((TextView) row(list, 0).findViewById(R.id.name)).getText().toString());
        assertTrue(StandIn.shows(row(list, 0), R.string.calllog_call)); // the call button's word
        // The plan type comes from meeting m1 as stored in the app's data model.
        assertEquals("PERMANENT", Data.getMeetings().getMeetingById("m1").getMeetingTypeString());

        // the add button: a new meeting there, then listed here; a pull shows the same
        root.findViewById(R.id.add_button).performClick();
        // The new meeting must reach both the server and the list.
        StandIn.waitFor(() -> pbxMeetings().size() == 2 && list.getAdapter().getItemCount() == 2);
        // as a swipe does; the pull's answer ends it and replaces the meetings
        SwipeRefreshLayout swipe = root.findViewById(R.id.swipe_container);
        // Setting the refreshing flag first mirrors a swipe, so the test can see the answer to
        // onRefresh turn it off.
        swipe.setRefreshing(true);
        fragment.onRefresh();
        StandIn.waitFor(() -> !swipe.isRefreshing());
        StandIn.idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, root.findViewById(R.id.empty_layout).getVisibility());

        // long press selects one row, a tap another; delete removes both there and here
        row(list, 1).performLongClick();
        // The long press starts selection, and while it is active a plain tap adds a row instead
        // of opening it.
        row(list, 0).performClick();
        StandIn.idle();
        // The action mode is private, so it is read by reflection. Its title is the selection
        // count followed by the delete label.
        Field f = MeetingsFragment.class.getDeclaredField("mActionMode");
        f.setAccessible(true);
        ActionMode mode = (ActionMode) f.get(fragment);
        assertEquals("2 " + helper.getString(R.string.menu_calllog_delete_selected), mode.getTitle().toString());
        // performItemAction runs the delete item's handler as a tap on it would, removing both
        // selected meetings on the server and in the list.
        Menu menu = mode.getMenu();
        ((MenuBuilder) menu).performItemAction(menu.findItem(R.id.calllog_menu_delete), 0);
        StandIn.waitFor(() -> pbxMeetings().size() == 0 && list.getAdapter().getItemCount() == 0);
        // With no meetings left, the empty layout is shown again.
        assertEquals(View.VISIBLE, root.findViewById(R.id.empty_layout).getVisibility());
    }
}
