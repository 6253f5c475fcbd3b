package quatezo.android.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Feature;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.testing.StandIn;

/**
 * The feature details screen against the stand-in PBX, behind the licence check: opened from the
 * features page as a user opens it, each change goes to the stand-in and comes back in the rows.
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureDetailsFragmentTest {

    private MainPhoneActivity activity;

    @Before
    public void attachAndOpenFeatures() {
        assertEquals(7, StandIn.attach());
        activity = StandIn.openMainScreen();
        activity.showPage(UserInfo.Tab.FEATURES);
        StandIn.idle();
    }

    /** The stand-in's record of one of alice's features. */
    private static JsonObject pbxFeature(String name) {
        for (JsonElement e : StandIn.pbx().getState().user("alice").getAsJsonArray("features")) {
            if (name.equals(e.getAsJsonObject().get("featureName").getAsString()))
                return e.getAsJsonObject();
        }
        throw new AssertionError("no feature " + name);
    }

    private static String pbxValue(String feature, String key) {
        JsonElement e = pbxFeature(feature).get(key);
        return e == null ? null : e.getAsString();
    }

    /** Taps the feature's row on the features page, back on it first if details are open. */
    private FeatureDetailsFragment open(String featureName) {
        activity.getSupportFragmentManager().popBackStackImmediate();
        StandIn.idle();
        ListView list = FeaturePanel.featurePanelInstance.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (featureName.equals(((FeatureInfo) list.getAdapter().getItem(i)).getParameter("featureName"))) {
                list.performItemClick(null, i, i);
                StandIn.idle();
                return FeatureDetailsFragment.getInstance();
            }
        }
        throw new AssertionError("not listed: " + featureName);
    }

    private static View row(int position) {
        ListView rows = FeatureDetailsFragment.getInstance().getListView();
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        rows.layout(0, 0, 480, 3000);
        return rows.getChildAt(position);
    }

    private static SwitchCompat statusSwitch() {
        return row(0).findViewById(R.id.statusSwitchButton);
    }

    private static String value(int position) {
        return ((TextView) row(position).findViewById(R.id.featureSettingTextView)).getText().toString();
    }

    private static void tapRow(int position) {
        FeatureDetailsFragment.getInstance().getListView().performItemClick(row(position), position, position);
        StandIn.idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the item with this text in the open choice dialog. */
    private static void pick(String text) {
        AlertDialog dialog = dialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (text.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                StandIn.idle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        StandIn.idle();
    }

    private static void flip() {
        statusSwitch().performClick();
        StandIn.idle();
    }

    private static String text(int id) {
        return MobileClientApp.getInstance().getString(id);
    }

    @Test
    public void callForwardingTargetsSwitchAndTimer() {
        // a server without mobile UC offers the user's mobile as a target
        ServerInfo.setIsMobileUC(false);
        open("CALL_FORWARD_UNCONDITIONAL");
        assertFalse(statusSwitch().isChecked());
        assertEquals(text(R.string.feature_no_number), value(1));

        // the mobile item of the dialog is the label the row shows: "mobile" goes out
        tapRow(1);
        pick(text(R.string.feature_mobile_phone));
        StandIn.waitFor(() -> "mobile@pbx.example".equals(pbxValue("CALL_FORWARD_UNCONDITIONAL", "destinationUri")));

        statusSwitch().performClick();
        StandIn.waitFor(() -> "ACTIVE".equals(pbxValue("CALL_FORWARD_UNCONDITIONAL", "status")) && statusSwitch().isChecked());
        assertEquals("mobile@pbx.example", pbxValue("CALL_FORWARD_UNCONDITIONAL", "destinationUri"));

        // a typed number is normalised by the server and kept as a stored number
        tapRow(1);
        press(DialogInterface.BUTTON_NEUTRAL);
        AlertDialog enter = dialog();
        ((EditText) enter.findViewById(R.id.name)).setText("Office");
        ((EditText) enter.findViewById(R.id.number)).setText("030 1234567");
        press(DialogInterface.BUTTON_POSITIVE);
        StandIn.waitFor(() -> "+49301234567@pbx.example".equals(pbxValue("CALL_FORWARD_UNCONDITIONAL", "destinationUri")));
        assertEquals("+49301234567", Data.getMyNumberFromDescription("Office").getNumber());

        // the busy forward from the attach list goes out with one domain, not two
        open("CALL_FORWARD_BUSY");
        assertEquals("+4930123459", value(1));
        statusSwitch().performClick();
        StandIn.waitFor(() -> "INACTIVE".equals(pbxValue("CALL_FORWARD_BUSY", "status")));
        assertEquals("+4930123459@pbx.example", pbxValue("CALL_FORWARD_BUSY", "destinationUri"));

        // the no-answer timer: 20 s from the server, 35 s picked
        open("CALL_FORWARD_NOT_REACHABLE");
        assertEquals("20 " + text(R.string.feature_cf_timer_unit), value(2));
        tapRow(2);
        AlertDialog timer = dialog();
        ((NumberPicker) timer.findViewById(R.id.number_picker)).setValue(35);
        press(DialogInterface.BUTTON_POSITIVE);
        StandIn.waitFor(() -> "35000".equals(pbxValue("CALL_FORWARD_NOT_REACHABLE", "timeout")));
        assertEquals("35 " + text(R.string.feature_cf_timer_unit), value(2));

        // the business number forward shows its white list
        open("CALL_FORWARD_BUSINESS_NUMBER");
        assertEquals("+4930123452", value(2));
    }

    @Test
    public void parallelRingingAndPlainSwitches() {
        ServerInfo.setIsMobileUC(false);
        open("PARALLEL_RINGING");
        // without a target the switch is refused
        flip();
        assertEquals(text(R.string.feature_target_number_required), ShadowToast.getTextOfLatestToast());
        assertFalse(statusSwitch().isChecked());

        tapRow(1);
        pick(text(R.string.feature_mobile_phone));
        press(DialogInterface.BUTTON_POSITIVE);
        StandIn.waitFor(() -> "mobile@pbx.example".equals(pbxValue("PARALLEL_RINGING", "destinationUri1")));
        flip();
        StandIn.waitFor(() -> "ACTIVE".equals(pbxValue("PARALLEL_RINGING", "status")));
        StandIn.waitFor(() -> statusSwitch().isChecked() && text(R.string.feature_mobile_phone).equals(value(1)));

        // the callback and service numbers show their numbers; these, caller-ID restriction and
        // night mode only switch
        open("CALL_BACK_NUMBER");
        assertEquals("030 1234567 (+49301234567)", value(1));
        open("SERVICE_NUMBER");
        assertEquals("+4930123458", value(1));
        for (String name : new String[] { "CALL_BACK_NUMBER", "SERVICE_NUMBER",
                "CALLING_LINE_IDENTIFICATION_RESTRICTION", "NIGHT_MODE" }) {
            open(name);
            flip();
            StandIn.waitFor(() -> "ACTIVE".equals(pbxValue(name, "status")));
            StandIn.waitFor(() -> statusSwitch().isChecked());
        }
        flip();
        StandIn.waitFor(() -> "INACTIVE".equals(pbxValue("NIGHT_MODE", "status")));
        StandIn.waitFor(() -> !statusSwitch().isChecked());
        // a row bound by a measure before the flip, recycled for the status row after it, sends no
        // second change
        ListView rows = FeatureDetailsFragment.getInstance().getListView();
        rows.requestLayout();
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        rows.getChildAt(0).findViewById(R.id.statusSwitchButton).performClick();
        row(0);
        assertEquals("ACTIVE", FeatureDetailsFragment.featureInfoLatest.getParameter("status"));
        StandIn.waitFor(() -> "ACTIVE".equals(pbxValue("NIGHT_MODE", "status")) && statusSwitch().isChecked());
    }

    @Test
    public void centralDndAndCallQueues() {
        // server mode: the switch alone; pull-to-refresh reads the devices back
        open("CENTRALDND");
        flip();
        StandIn.waitFor(() -> "ACTIVE".equals(pbxValue("CENTRALDND", "status")));
        FeatureDetailsFragment.getInstance().onRefresh();
        StandIn.waitFor(() -> UserInfo.getDndDevices().contains("dev1") && statusSwitch().isChecked());

        // the queues come with the refresh; none is logged in, so the feature shows off
        open("CALL_QUEUE");
        FeatureDetailsFragment.getInstance().onRefresh();
        StandIn.waitFor(() -> Data.getCallQueues().size() == 2 && !statusSwitch().isChecked());
        flip();
        assertEquals(text(R.string.feature_queue_required), ShadowToast.getTextOfLatestToast());

        // a queue picked while off is kept locally; the switch logs the agent in (to it alone) and out
        tapRow(1);
        pick("support");
        press(DialogInterface.BUTTON_POSITIVE);
        flip();
        StandIn.waitFor(() -> "LOGGED_IN".equals(pbxQueueState(0)));
        assertEquals("LOGGED_OUT", pbxQueueState(1));
        StandIn.waitFor(() -> "support".equals(value(1)) && statusSwitch().isChecked());
        flip();
        StandIn.waitFor(() -> "LOGGED_OUT".equals(pbxQueueState(0)) && !statusSwitch().isChecked());
    }

    private static String pbxQueueState(int index) {
        JsonObject queue = StandIn.pbx().getState().user("alice").getAsJsonArray("callQueues").get(index).getAsJsonObject();
        return queue.get("agentState").getAsString();
    }

    @Test
    public void refusedChangesKeepTheOldValue() {
        // a typed target left empty: the server does not normalise it, the target stays empty
        // and switching the forward on is refused; a forward without a timeout goes out too
        pbxFeature("CALL_FORWARD_NOT_REACHABLE").remove("timeout");
        Data.getFeatures().getFeatureByName("CALL_FORWARD_NOT_REACHABLE").getFeatureData().remove("timeout");
        FeaturePanel.featurePanelInstance.updateList();
        open("CALL_FORWARD_NOT_REACHABLE");
        tapRow(1);
        press(DialogInterface.BUTTON_NEUTRAL);
        press(DialogInterface.BUTTON_POSITIVE);
        StandIn.waitFor(() -> "false".equals(pbxValue("CALL_FORWARD_NOT_REACHABLE", "timeTableActive")));
        flip();
        assertEquals(text(R.string.feature_target_number_required), ShadowToast.getTextOfLatestToast());
        assertFalse(statusSwitch().isChecked());
        assertEquals("", pbxValue("CALL_FORWARD_NOT_REACHABLE", "destinationUri"));

        // a selective forward kept from an earlier session: the stand-in has none and refuses
        Feature cfs = new Feature("CALL_FORWARD_SELECTIVE", "INACTIVE");
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("originatingUri", "+4930123453");
        data.put("destinationUri", "+4930123459@pbx.example");
        cfs.setFeatureData(data);
        Data.getFeatures().add(cfs);
        FeaturePanel.featurePanelInstance.updateList();
        open("CALL_FORWARD_SELECTIVE");
        assertEquals("+4930123453", value(2));
        ServerInfo.setIsMobileUC(false);
        tapRow(1);
        pick(text(R.string.feature_mobile_phone));
        StandIn.waitFor(() -> text(R.string.feature_change_feature_failed).equals(ShadowToast.getTextOfLatestToast()));
        StandIn.waitFor(() -> "+4930123459".equals(value(1)));
        ShadowToast.reset();
        flip();
        StandIn.waitFor(() -> text(R.string.feature_change_feature_failed).equals(ShadowToast.getTextOfLatestToast()));
        StandIn.waitFor(() -> !statusSwitch().isChecked());
    }
}
