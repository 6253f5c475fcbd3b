/*
 * Drives the navigation menu screens through their widgets and checks each effect where the rest
 * of the app reads it. That means the static getters of SettingsView and UserInfo, the stored
 * codecs, the log configuration file, Data's stores and the PBX state that StandIn holds. open()
 * attaches, opens the main screen and follows the started intent into a HelperActivity; clickOk()
 * confirms the latest dialog. StandIn answers asynchronously, so results are awaited with
 * StandIn.waitFor or idle. Screens that are filled later are rebuilt from their own intent.
 */
package quatezo.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import quatezo.android.datamodel.Codec;

import quatezo.android.datamodel.Data;
import quatezo.android.navigation.HelperActivity;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseData;
import quatezo.android.settings.SettingsView;
import quatezo.android.testing.StandIn;
import quatezo.android.voip.VideoControl;

/**
 * The screens of the navigation menu (settings, logging, account, my numbers, privacy policy,
 * status), opened as a user opens them on a phone, attached to the stand-in behind the licence
 * check.
 */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {

    /** Attaches, opens the main screen and there the menu item; returns the screen it starts. */
    static HelperActivity open(int menuItem) {
        // attach must report 7 before any screen is opened; any other count stops the test here.
        assertEquals(7, StandIn.attach());
        MainPhoneActivity main = StandIn.openMainScreen();
        // clickMenuItem returns false when nothing handles the item, so the test fails here and
        // not later at a null intent.
        assertTrue(shadowOf(main).clickMenuItem(menuItem));
        Intent next = shadowOf(main).getNextStartedActivity();
        HelperActivity helper = Robolectric.buildActivity(HelperActivity.class, next).setup().get();
        // Idling lets the screen's posted work and first requests run before the caller looks at
        // its views.
        StandIn.idle();
        return helper;
    }

    private static AlertDialog clickOk() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click runs the work of the dialog's handler, so toasts, list changes
        // and stored values are in place for the next assertion.
        StandIn.idle();
        return dialog;
    }

    @Test
    public void settingsAreStoredWhereTheAppReadsThemAndLoggingIsApplied() throws Exception {
        HelperActivity settings = open(R.id.nav_settings);
        SwitchCompat voip3g = settings.findViewById(R.id.settingsVoip3gSwitch);
        SwitchCompat localCalls = settings.findViewById(R.id.settingsLocalCallHistorySwitch);
        // VoIP over 3G starts off. One click each flips both switches, and the static getters
        // report the new state at once, without the screen being closed.
        assertFalse(voip3g.isChecked());
        voip3g.performClick();
        localCalls.performClick();
        assertTrue(SettingsView.isVoipfor3gActive());
        assertTrue(SettingsView.getShowLocalCallHistoryStatus());

        // the logging row opens the logging settings, as the version taps on the login screen do
        settings.findViewById(R.id.settingsLoggingRow).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(HelperActivity.LOGGING_SETTINGS, next.getIntExtra(HelperActivity.ARG_FRAGMENT, 0));
        HelperActivity logging = Robolectric.buildActivity(HelperActivity.class, next).setup().get();
        ((RadioButton) logging.findViewById(R.id.loggingLevelDebug)).performClick();
        ((RadioButton) logging.findViewById(R.id.loggingTargetConsole)).performClick();
        // Choosing debug and console rewrites the log configuration file at once, and the file
        // must hold both entries.
        assertEquals(SettingsView.LOGGING_LEVEL_DEBUG, SettingsView.getLoggingLevel());
        String applied = new String(Files.readAllBytes(ClientLog.getLogConfigurationFile().toPath()),
                StandardCharsets.UTF_8);
        assertTrue(applied, applied.contains("level=DEBUG") && applied.contains("target=console"));

        ((SwitchCompat) logging.findViewById(R.id.loggingSwitch)).performClick();
        assertFalse(SettingsView.getLoggingStatus());
        // Switching logging off also disables the level choices, besides storing the off state.
        assertFalse(logging.findViewById(R.id.loggingLevelInfo).isEnabled());
    }

    @Test
    public void threeQuickTapsOnTheLoginVersionOpenTheLoggingSettings() {
        // Clearing the stored user and server data means Login opens with nothing saved, so
        // earlier tests do not affect it.
        UserInfo.clearUserInfo();
        ServerInfo.clearServerInfo();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        View version = login.findViewById(R.id.homeVersionNumerText);
        version.performClick();
        version.performClick();
        // Two taps followed by a second of idle start nothing. The three taps after that, also
        // followed by a second of idle, open the logging screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(login).getNextStartedActivity());

        version.performClick();
        version.performClick();
        version.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HelperActivity.LOGGING_SETTINGS, next.getIntExtra(HelperActivity.ARG_FRAGMENT, 0));
        HelperActivity logging = Robolectric.buildActivity(HelperActivity.class, next).setup().get();
        assertNotNull(logging.findViewById(R.id.loggingSwitch));
    }

    @Test
    public void themeVideoQualityAndCodecsAreReadWhereTheAppUsesThem() {
        HelperActivity settings = open(R.id.nav_settings);
        ((SwitchCompat) settings.findViewById(R.id.settingsDarkThemeSwitch)).performClick();
        settings.findViewById(R.id.settingsVideo720).performClick();
        // The light theme set here is overwritten by read(), which proves that the dark switch
        // stored its choice where UserInfo loads it.
        UserInfo.setTheme(UserInfo.THEME_LIGHT);
        UserInfo.read();
        assertEquals(R.style.darkStyle, AppUtility.getTheme());

        // the stand-in provisions VP8,H264; H.263 follows disabled. H.264 moves up, VP8 off, H.263 on
        LinearLayout video = settings.findViewById(R.id.settingsCodecsVideo);
        // Row 1 holds H.264, the second provisioned codec, and its arrow moves it to the top. Row
        // 1 is then VP8, which gets unchecked, and row 2 is H.263, which gets checked.
        assertEquals("H.264", ((TextView) video.getChildAt(1).findViewById(R.id.settingsItem)).getText());
        video.getChildAt(1).findViewById(R.id.codecRerrangeImage).performClick();
        ((CheckBox) video.getChildAt(1).findViewById(R.id.codecStatusCheckBox)).performClick();
        ((CheckBox) video.getChildAt(2).findViewById(R.id.codecStatusCheckBox)).performClick();
        // readCodecs reloads the codecs from storage, so the expected order and flags must have
        // been saved and not only shown.
        Data.readCodecs();
        List<String> stored = new ArrayList<>();
        for (Codec codec : Data.getCodecs().getAsList(Codec.NetworkType.VIDEO))
            stored.add(codec.getPalName() + (codec.isEnabled() ? "+" : "-"));
        assertEquals(Arrays.asList("H264+", "VP8-", "H263+"), stored);
        assertTrue(UserInfo.hasCustomizedVideoCodecs());

        // the video preview hands codecs and quality to the VoIP engine
        VideoControl.getInstance().startPreview();
        // The listener may answer on another thread, and the AtomicReference carries the response
        // back for waitFor to see.
        AtomicReference<ResponseData> device = new AtomicReference<>();
        MobileClientApp.sPalService.palGetDeviceVideo(new PalServiceListener() {
            @Override
            public void onGetDeviceVideoResponse(ResponseData response) {
                device.set(response);
            }
        });
        StandIn.waitFor(() -> device.get() != null);
        // Only enabled codecs reach the engine, in the stored order. The 720 choice arrives as an
        // encoding width of 1280.
        assertEquals(Arrays.asList("H264", "H263"), device.get().getArray("codecs.enabledCodec"));
        assertEquals("1280", device.get().getValue("encodingWidth"));
    }

    @Test
    public void myNumbersRefuseAnEmptyNumberAndStoreAGoodOne() {
        HelperActivity screen = open(R.id.nav_my_numbers);
        ListView list = screen.findViewById(R.id.myNumbersList);
        int before = list.getAdapter().getCount();

        screen.findViewById(R.id.myNumbersAdd).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.myNumberDescription)).setText("Home");
        clickOk();
        // With only a description filled in, OK shows the fields_empty toast and adds no row.
        assertEquals(screen.getString(R.string.mynumbers_fields_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(before, list.getAdapter().getCount());

        screen.findViewById(R.id.myNumbersAdd).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.myNumberDescription)).setText("Home");
        ((EditText) dialog.findViewById(R.id.myNumberNumber)).setText("+49 30 555 01");
        clickOk();
        assertEquals(before + 1, list.getAdapter().getCount());
        // The spaces typed into the number are gone from the stored key.
        assertEquals("Home", Data.getMyNumberFromNumber("+493055501").getDescription());

        // a long press deletes it
        list.getOnItemLongClickListener().onItemLongClick(list, null, before, 0);
        clickOk();
        assertNull(Data.getMyNumberFromNumber("+493055501"));
        assertEquals(before, list.getAdapter().getCount());
    }

    @Test
    public void accountShowsTheUserAndTheOwnPictureThatWasUploaded() {
        HelperActivity account = open(R.id.nav_account);
        assertEquals(UserInfo.getDisplayName(), text(account, R.id.profileDisplayName));
        assertEquals(StandIn.USER, text(account, R.id.profileUserName));
        assertEquals(StandIn.serverUri(), text(account, R.id.profileServer));
        // a new picture is stored there, read back and shown on the next opening
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 4 by 4 PNG serves as the picture. The PBX state keeps it under the user id as
        // unwrapped Base64, and it is compared through that string.
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        Profile.uploadPicture(png.toByteArray());
        String sent = android.util.Base64.encodeToString(png.toByteArray(), android.util.Base64.NO_WRAP);
        StandIn.waitFor(() -> sent.equals(((JsonObject) StandIn.pbx().getState().get("pictures"))
                .get(UserInfo.getUserId()).getAsString()));
        // The picture is then fetched back into Data's image store under the user's book id before
        // the screen is reopened.
        StandIn.waitFor(() -> Data.getContactImageStore().getBitmap(UserInfo.getBookId()) != null);
        // A fresh activity built from the same intent shows whether the picture is loaded when the
        // screen opens, not only set after the upload.
        account = Robolectric.buildActivity(HelperActivity.class, account.getIntent()).setup().get();
        ImageView picture = account.findViewById(R.id.profilePicture);
        // the screen shows the picture once the stand-in's answer has arrived
        StandIn.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void privacyPolicyLoadsTheProvidersPage() {
        HelperActivity policy = open(R.id.nav_privacy_policy);
        WebView web = policy.findViewById(R.id.privacyPolicyWebView);
        // The page loaded is the oem_privacy_policy_link string resource, so the address comes
        // from the build's resources and not from code.
        assertEquals(policy.getString(R.string.oem_privacy_policy_link), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void ownPresenceIsSetAtTheStandInAndShownInTheBar() {
        HelperActivity status = open(R.id.nav_status);
        // The presence states arrive only after this query. Once three of them are in Data, the
        // screen is rebuilt from its intent so that its list holds them.
        MobileClientApp.sPalService.palQueryRichPresenceActivityList(new PalServiceListener());
        StandIn.waitFor(() -> Data.getRichPresenceStatesList().size() == 3);
        status = Robolectric.buildActivity(HelperActivity.class, status.getIntent()).setup().get();
        ListView list = status.findViewById(R.id.richPresenceList);
        assertEquals(3, list.getAdapter().getCount());

        String chosen = Data.getRichPresenceStatesList().get(2).activity;
        // Checking row 2 selects the state to save. The note is typed with surrounding spaces and
        // must reach the PBX trimmed.
        list.setItemChecked(2, true);
        ((EditText) status.findViewById(R.id.richPresenceNote)).setText(" at lunch ");
        status.findViewById(R.id.richPresenceSave).performClick();
        // Saving sends the state and note to StandIn, keeps the state in UserInfo and closes the
        // screen.
        StandIn.waitFor(() -> chosen.equals(presence().get("activity").getAsString()));
        assertEquals("at lunch", presence().get("note").getAsString());
        assertEquals(chosen, UserInfo.getPresenceState());
        assertTrue(status.isFinishing());
    }

    private static JsonObject presence() {
        // Reads alice's presence object from the PBX state; callers wait until its fields are set.
        return StandIn.pbx().getState().user("alice").getAsJsonObject("presence");
    }

    private static String text(HelperActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
