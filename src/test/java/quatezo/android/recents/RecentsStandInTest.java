package quatezo.android.recents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import quatezo.android.app.R;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.CallLog;
import quatezo.android.datamodel.Data;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.testing.StandIn;

/**
 * The recents page behind the licence check: the call log and messages of the stand-in, seen
 * marks, a voicemail downloaded and opened, rows deleted there too.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentsStandInTest {

    /** alice's entry with this id in one of the stand-in's lists, or null. */
    private static JsonObject pbx(String list, String id) {
        for (com.google.gson.JsonElement e : StandIn.pbx().getState().user("alice").getAsJsonArray(list)) {
            if (id.equals(e.getAsJsonObject().get("id").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean seenThere(String list, String id) {
        return "true".equals(pbx(list, id).get("seen").getAsString());
    }

    private static View row(RecyclerView list, String name) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (((TextView) v.findViewById(R.id.name)).getText().toString().equals(name)) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void callLogOfTheStandInIsShownMarkedSeenPlayedAndDeleted() throws Exception {
        InMemoryDirectoryServer directory = StandIn.directory();
        assertEquals(7, StandIn.attach(directory));
        // a call missed from a caller unknown but to the directory
        StandIn.pbx().getState().calls().ring("alice", "+49407654321", "", false);
        MainPhoneActivity activity = StandIn.openMainScreen();
        activity.showPage(UserInfo.Tab.RECENTS);
        StandIn.idle();
        Fragment container = activity.getSupportFragmentManager().findFragmentByTag("page_RECENTS");
        // the call log is the container's child, in the container's frame
        CallLogFragment page = (CallLogFragment) container.getChildFragmentManager().findFragmentById(R.id.frame);
        assertNotNull(page);
        View root = page.getView();
        RecyclerView list = root.findViewById(R.id.calllog_list);
        // nothing loaded yet: the empty state; the pull loads the call logs, then the messages
        assertEquals(View.VISIBLE, root.findViewById(R.id.empty_layout).getVisibility());
        page.onRefresh();
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 5);
        StandIn.waitFor(() -> row(list, "Fay Fisher") != null);
        assertEquals(View.GONE, root.findViewById(R.id.empty_layout).getVisibility());
        TabLayout tabs = container.getView().findViewById(R.id.recents_tab);
        assertEquals(3, tabs.getTabCount());   // all, missed, voicemail (the stand-in has no fax feature)
        View allTab = ((ViewGroup) tabs.getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, allTab.findViewById(R.id.unseen).getVisibility());

        // the voicemail row: marked seen there, downloaded into the voicemail cache and opened
        row(list, "Dan Dorn").performClick();
        StandIn.waitFor(() -> seenThere("callLogs", "cl3") && seenThere("umsMessages", "vm1"));
        File vm = Data.getVoicemailStore().getFile("vm1");
        StandIn.waitFor(() -> vm.length() > 0);
        assertArrayEquals(Base64.getDecoder().decode("UklGRiQAAABXQVZFZm10IA=="), Files.readAllBytes(vm.toPath()));
        StandIn.idle();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/wav", play.getType());
        assertTrue(play.getData().toString().endsWith("/Voicemail/voicemail_vm1.wav"));
        StandIn.waitFor(() -> StandIn.shows(row(list, "Dan Dorn"), R.string.calllog_details)); // the opened row's buttons have words

        // mark all read with a call of this phone in the list: its local id is not sent, so the
        // stand-in takes the others
        CallLog tmp = new CallLog();
        tmp.callLogId = "_TMP_" + System.currentTimeMillis();
        tmp.callStart = System.currentTimeMillis();
        tmp.callPartyNumber = "+4930123452";
        Data.getCallLogs().add(tmp);
        assertTrue(page.onMainOptionsItemSelected(new RoboMenuItem(R.id.action_mark_all_read)));
        StandIn.waitFor(() -> seenThere("callLogs", "cl2"));
        Data.getCallLogs().delete(tmp);
        Data.getCallLogs().consolidateDeleted();

        // long press, delete: the missed call, then the voicemail with its message, go there too
        row(list, "Carol Clark").performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> pbx("callLogs", "cl2") == null);
        row(list, "Dan Dorn").performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> pbx("callLogs", "cl3") == null && pbx("umsMessages", "vm1") == null);
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertNull(pbx("callLogs", "cl2"));

        // the fax without a call log dials its sender's number
        row(list, "Supplier").findViewById(R.id.button_call).performClick();
        assertEquals("+498912399", UserInfo.getLastDialedNumber());
        directory.shutDown(true);
    }
}
