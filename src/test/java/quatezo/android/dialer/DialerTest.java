package quatezo.android.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.R;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.VoipInterface;
import quatezo.android.datamodel.AddressBookLdap;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Device;
import quatezo.android.datamodel.PhoneNumber;
import quatezo.android.navigation.HelperActivity;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import quatezo.android.testing.StandIn;

/**
 * The dialer page against the stand-in PBX, behind the licence check: the main screen is opened
 * as Login opens it, the user's devices come from the stand-in, and dialogs the attach would
 * show are opened as AttachHelper opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class DialerTest {

    /** Records what the VoIP module was asked to do. */
    static class RecordingVoip implements VoipInterface {
        final List<String> calls = new ArrayList<>();
        public void startVoipMonitor() { }
        public void stopVoipMonitor() { }
        public boolean isVOIPMonitorStarted() { return false; }
        public void setNetworkStatus(boolean available) { }
        public void initHOCIS(boolean automatic) { }
        public void putHocisEvent(int event) { }
        public void setManualHOPerformed(boolean performed) { }
        public void audioOnhandoverToVoip() { }
        public boolean isCallActive() { return false; }
        public String getVoIPRegistrationStatusString() { return ""; }
        public void placeCall(String number, String name, boolean voip) { calls.add((voip ? "voip:" : "cti:") + number); }
        public void placeVideoCall(String number, String name) { calls.add("video:" + number); }
        public void placeTransferCall(String number) { calls.add("transfer:" + number); }
        public void placeConferenceCall(String number) { calls.add("conference:" + number); }
    }

    private MainPhoneActivity mMain;
    private DialerFragment mPage;
    private final RecordingVoip mVoip = new RecordingVoip();

    private Object mEngine;

    @Before
    public void attachAndOpenTheDialer() throws Exception {
        assertEquals(7, StandIn.attach());
        shadowOf(MobileClientApp.getInstance()).grantPermissions(Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE);
        Field voip = ModuleManager.class.getDeclaredField("mVoipInterface");
        voip.setAccessible(true);
        mEngine = voip.get(ModuleManager.getModuleManager());
        voip.set(ModuleManager.getModuleManager(), mVoip);
        mMain = StandIn.openMainScreen();
        mPage = (DialerFragment) mMain.getSupportFragmentManager().findFragmentByTag("page_DIALER");
        assertNotNull(Dialer.mDialer);
    }

    @After
    public void giveTheVoipModuleBack() throws Exception {
        Field voip = ModuleManager.class.getDeclaredField("mVoipInterface");
        voip.setAccessible(true);
        voip.set(ModuleManager.getModuleManager(), mEngine);
    }

    private void press(int... keys) {
        for (int key : keys) {
            Dialer.mDialer.getView().findViewById(key).performClick();
            StandIn.idle();
        }
    }

    private static final int[] KEYS = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
            R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};

    /** Types the number on the keypad (a long press on 0 gives '+') and dials it. */
    private void type(String number) {
        for (char c : number.toCharArray()) {
            View key = Dialer.mDialer.getView().findViewById(c == '+' ? R.id.key_0 : KEYS[c - '0']);
            if (c == '+') {
                key.performLongClick();
            } else {
                key.performClick();
            }
            StandIn.idle();
        }
        press(R.id.button_dial);
    }

    /** The next started activity that the condition accepts, or null. */
    private static Intent nextStarted(Predicate<Intent> accepted) {
        Intent intent;
        do {
            intent = shadowOf(MobileClientApp.getInstance()).getNextStartedActivity();
        } while (intent != null && !accepted.test(intent));
        return intent;
    }

    /** The number of the next ACTION_CALL the app started, or null. */
    private static String nextNativeCall() {
        Intent intent = nextStarted(i -> Intent.ACTION_CALL.equals(i.getAction()));
        return intent == null ? null : intent.getData().getSchemeSpecificPart();
    }

    private static String pendingCall(String key) {
        JsonObject call = StandIn.pbx().getState().user("alice").getAsJsonObject("pendingCall");
        return call == null ? null : call.get(key).getAsString();
    }

    /** Picks this phone's call mode in the device selection that the dialer's device menu opens. */
    private void chooseMode(CallMode.Type mode) {
        pickMode(openDeviceSelection(), 0, mode);  // this phone comes first
    }

    private HelperActivity openDeviceSelection() {
        Toolbar bar = mMain.findViewById(R.id.toolbar);
        bar.getMenu().findItem(R.id.action_device).getActionView().performClick();
        Intent open = nextStarted(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(HelperActivity.class.getName()));
        HelperActivity helper = Robolectric.buildActivity(HelperActivity.class, open).setup().get();
        StandIn.idle();
        return helper;
    }

    /** Picks the call mode of the device in this row of the device selection. */
    private void pickMode(HelperActivity helper, int row, CallMode.Type mode) {
        ViewGroup rows = helper.findViewById(R.id.device_list);
        rows.getChildAt(row < 0 ? rows.getChildCount() + row : row).performClick();
        AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> names = Arrays.asList(shadowOf(modes).getItems());
        shadowOf(modes).clickOnItem(names.indexOf(DeviceMenu.getCallModeName(helper, mode)));
        StandIn.idle();
        assertEquals(mode, Data.getDevices().getCallModeCurrent());
    }

    private static void loadDevices() {
        final boolean[] done = {false};
        MobileClientApp.sPalService.palQueryDevices(new PalServiceListener() {
            @Override
            public void onQueryDevicesResponse(ResponseDataList list) {
                super.onQueryDevicesResponse(list);
                done[0] = true;
            }
        });
        StandIn.waitFor(() -> done[0]);
    }

    /** This phone added as ThisDeviceDialog's "Add" does. */
    private Device addThisPhone(String number) {
        Device phone = new Device();
        phone.setName("Android phone");
        new DeviceEditDialog(phone).setAsThisDevice().show(mMain);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.device_number_edit)).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.idle();
        return phone;
    }

    @Test
    public void digitsTypedOnTheKeypadShowTheirMatches() {
        MobileClientApp.sPalService.palGetAddressBook(ServerInfo.getContactsModifiedOn(), new PalServiceListener());
        StandIn.waitFor(() -> Data.getAddressBook().getContactList().size() == 3);
        TextView count = mPage.getView().findViewById(R.id.count);

        press(R.id.key_3, R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5);
        StandIn.waitFor(() -> mPage.mAdapter.getListItemNumber() > 0);
        // Bob's and Carol's office numbers; the count is this lookup's, not the one before
        assertEquals("3012345", Dialer.mDialer.getNumber());
        assertEquals(2, mPage.mAdapter.getListItemNumber());
        assertEquals("2", count.getText().toString());

        press(R.id.key_3);
        StandIn.waitFor(() -> mPage.mAdapter.getListItemNumber() == 1);
        assertEquals("1", count.getText().toString());

        Dialer.mDialer.getView().findViewById(R.id.button_delete).performLongClick();
        StandIn.idle();
        assertEquals("", Dialer.mDialer.getNumber());
        assertEquals(0, mPage.mAdapter.getListItemNumber());
        assertEquals("", count.getText().toString());

        // a match found only by the directory's keypad search arrives later and is listed and counted
        press(R.id.key_7, R.id.key_6, R.id.key_5, R.id.key_4);
        Contact fay = new Contact("Fisher", "");
        fay.bookId = "_LDAP_cn=Fay Fisher";
        fay.addNumber(new PhoneNumber("+49 40 7654321", PhoneNumber.TYPE_BUSINESS));
        AddressBookLdap directory = Data.getAddressBook().getAddressBookLdap();
        directory.addContact(fay);
        Data.onAddressBookLdapChanged(directory);
        StandIn.waitFor(() -> mPage.mAdapter.getListItemNumber() == 1);
        assertEquals("1", count.getText().toString());
    }

    @Test
    public void behindTheCheckACallLeavesDirectlyAndAnEmptyNumberPlacesNone() {
        loadDevices();
        Device phone = addThisPhone("+491709876543");
        assertTrue(phone.isThisDevice());
        // without a licence only the direct call is left for this phone
        assertEquals(CallMode.Type.DIRECTCALL, Data.getDevices().getCallModeCurrent());
        assertEquals(UserInfo.CALLMODE_DIRECTCALL, UserInfo.getCallMode());
        assertTrue(StandIn.shows(mMain, R.string.dialer_delete)); // the dialer's buttons have words
        press(R.id.key_1, R.id.key_2, R.id.key_3, R.id.button_dial);
        assertEquals("123", nextNativeCall());
        assertEquals("123", UserInfo.getLastDialedNumber());

        // an empty number places no call: the dial key types the last number instead
        press(R.id.button_dial);
        assertEquals("123", Dialer.mDialer.getNumber());
        assertNull(nextNativeCall());

        assertTrue(mVoip.calls.isEmpty());
        assertNull(pendingCall("callMode"));
    }

    @Test
    public void aCallLeavesByTheModeChosenForThisDevice() {
        loadDevices();
        Device phone = addThisPhone("+491709876543");
        // The stand-in refuses the licence; these are the values AttachHelper stores from a
        // passed check (MOBILE_COMMUNICATOR, MOBILE_OFFICE), set here in the test alone.
        ServerInfo.setMobileCommunicatorLicenseAvailability(true);
        ServerInfo.setMobileOfficeLicenseAvailability(true);

        // the new licence dialog, opened as AttachHelper opens it, switches this phone to VoIP
        new NewLicenseDialog().show(mMain);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.idle();
        assertEquals(CallMode.Type.VOIP, phone.getCallMode());
        assertEquals(UserInfo.CALLMODE_VOIP, UserInfo.getCallMode());
        type("+4930123452");
        assertEquals(Arrays.asList("voip:+4930123452"), mVoip.calls);
        assertNull(nextNativeCall());

        // emergency numbers are always dialed directly
        type("112");
        assertEquals("112", nextNativeCall());
        assertEquals(1, mVoip.calls.size());
        Dialer.mDialer.getView().findViewById(R.id.button_delete).performLongClick();

        // call through: the PBX is asked from the business phone, then its dial-in number is called
        chooseMode(CallMode.Type.CALLTHROUGH);
        type("+4930123453");
        StandIn.waitFor(() -> "callThrough".equals(pendingCall("callMode")));
        assertEquals("sip:+4930123453@pbx.example", pendingCall("destinationUri"));
        assertEquals("sip:+4930123451@pbx.example", pendingCall("originatingUri"));
        StandIn.waitFor(() -> "+4930123458".equals(nextNativeCall()));

        // callback: the stand-in records the call that rings this phone first
        chooseMode(CallMode.Type.CALLBACK);
        type("+4930123452");
        StandIn.waitFor(() -> "callBack".equals(pendingCall("callMode")));
        assertEquals("+4930123452", pendingCall("destinationUri"));
        assertEquals("+491709876543@pbx.example", pendingCall("originatingUri"));
        assertNull(nextNativeCall());

        // back to the direct call: the next call is a native one again
        chooseMode(CallMode.Type.DIRECTCALL);
        assertEquals(UserInfo.CALLMODE_DIRECTCALL, UserInfo.getCallMode());
        type("+4930123453");
        assertEquals("+4930123453", nextNativeCall());
        assertEquals(1, mVoip.calls.size());

        // a phone added in the device selection is listed last there and can be picked
        HelperActivity selection = openDeviceSelection();
        shadowOf(selection).clickMenuItem(R.id.action_add_device);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.device_number_edit)).setText("+4940555");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.idle();
        pickMode(selection, -1, CallMode.Type.CALLBACK);
        assertEquals("+4940555", Data.getDevices().getActive().getNumber());
    }

    @Test
    public void theBannersGsmCallIsTransferredToTheTypedNumber() throws Exception {
        // GSM transfer needs the MOBILE_OFFICE licence, which the stand-in refuses: the value a
        // passed check stores, set here in the test alone
        ServerInfo.setMobileOfficeLicenseAvailability(true);
        // a native call goes off hook: the dialer polls the PBX for it. It listens on the telephony
        // service it was built with (ModuleManager keeps it from an earlier test of this run).
        Field telephony = DialerUtility.class.getDeclaredField("mTelephonyManager");
        telephony.setAccessible(true);
        TelephonyManager phone = (TelephonyManager) telephony.get(ModuleManager.getModuleManager().getDialerInterface());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        NotificationManager notifications = (NotificationManager) MobileClientApp.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        StandIn.waitFor(() -> shadowOf(notifications).size() > 0);

        // its notification opens the main screen with the GSM transfer action: the dialer shows the banner
        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        mMain = Robolectric.buildActivity(MainPhoneActivity.class, open).setup().get();
        StandIn.idle();
        mPage = (DialerFragment) mMain.getSupportFragmentManager().findFragmentByTag("page_DIALER");
        assertEquals(View.VISIBLE, mPage.getView().findViewById(R.id.gsmTransfer).getVisibility());

        type("+4930123453");
        StandIn.waitFor(() -> StandIn.pbx().getState().user("alice").getAsJsonArray("transferredCalls") != null);
        JsonObject moved = StandIn.pbx().getState().user("alice").getAsJsonArray("transferredCalls").get(0).getAsJsonObject();
        assertEquals("dlg1", moved.get("dialogId").getAsString());
        assertEquals("+4930123453", moved.get("destinationUri").getAsString());
        assertEquals("default", mMain.getDialingAction());
        assertNull(nextNativeCall());
    }
}
