/*
 * Keeps the app settings and shows them. Static getters and setters read and write one private
 * SharedPreferences file, each key with a fixed default, so other classes can use them without the
 * screen. The fragment fills every switch, radio group, the ringtone row and three codec lists
 * from the stored values before attaching listeners, and each listener writes its new value
 * straight back, sometimes also persisting UserInfo or notifying the app interface. Codec edits
 * rebuild the whole codec model, store it and redraw the lists; the ringtone is picked through the
 * system picker and returns in onActivityResult.
 */
package quatezo.android.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.AudioCodecArrayAdapter;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.R;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.Codec;
import quatezo.android.datamodel.Codecs;
import quatezo.android.datamodel.Data;
import quatezo.android.navigation.HelperActivity;

/**
 * The settings screen, and the store of the app settings it changes. The settings are kept in
 * the SharedPreferences "MCVoIPSettings", where AppUtility (logging) and CallConnection (ringing,
 * ringtone) read them too.
 */
public class SettingsView extends Fragment {

    private static final String LOG_TAG = "SettingsView";

    /**
     * All keys below live in this one file; renaming it would leave the stored values behind, also
     * for the classes that read them elsewhere.
     */
    static final String PREFERENCES = "MCVoIPSettings";
    static final String KEY_LOGGING = "logging";
    static final String KEY_LOGGING_LEVEL = "loggingLevel";
    static final String KEY_LOGGING_TARGET = "loggingTarget";
    static final String KEY_VOIP_FOR_3G = "voipFor3g";
    static final String KEY_AUTOMATIC_HOCIS = "automaticHocis";
    static final String KEY_CTI = "cti";
    static final String KEY_SHOW_LOCAL_CALL_HISTORY = "showLocalCallHistory";
    /** Per SIP URI: "<sipUri>ringing" and "<sipUri>ringtone", as CallConnection reads them. */
    static final String KEY_RINGING = "ringing";
    static final String KEY_RINGTONE = "ringtone";

    /** Log levels as AppUtility.applyLogConfiguration maps them. */
    public static final int LOGGING_LEVEL_DEBUG = 2;
    public static final int LOGGING_LEVEL_ERROR = 3;
    public static final int LOGGING_LEVEL_INFO = 4;
    public static final int LOGGING_LEVEL_CUSTOM = 5;
    /** Log targets: the console, anything else the log file. */
    public static final int LOGGING_TARGET_CONSOLE = 1;
    public static final int LOGGING_TARGET_FILE = 2;

    /**
     * Matched in onActivityResult to tell the ringtone picker's answer from other results.
     */
    private static final int REQUEST_RINGTONE = 4711;

    private TextView mRingtoneText;

    private static SharedPreferences getPreferences() {
        // Mode 0 is Context.MODE_PRIVATE; each call looks up the same named file.
        return MobileClientApp.getInstance().getSharedPreferences(PREFERENCES, 0);
    }

    private static void putBoolean(String key, boolean value) {
        // apply() changes the in-memory values at once and writes to disk in the background, so a
        // getter right after a setter already sees the new value.
        getPreferences().edit().putBoolean(key, value).apply();
    }

    // ---- logging ----

    public static boolean getLoggingStatus() {
        // Logging counts as on until the user turns it off.
        return getPreferences().getBoolean(KEY_LOGGING, true);
    }

    public static void setLoggingStatus(boolean status) {
        putBoolean(KEY_LOGGING, status);
    }

    public static int getLoggingLevel() {
        // Error level and file target are the defaults until the logging screen stores a choice.
        return getPreferences().getInt(KEY_LOGGING_LEVEL, LOGGING_LEVEL_ERROR);
    }

    public static void setLoggingLevel(int level) {
        getPreferences().edit().putInt(KEY_LOGGING_LEVEL, level).apply();
    }

    public static int getLoggingTarget() {
        return getPreferences().getInt(KEY_LOGGING_TARGET, LOGGING_TARGET_FILE);
    }

    public static void setLoggingTarget(int target) {
        getPreferences().edit().putInt(KEY_LOGGING_TARGET, target).apply();
    }

    // ---- telephony ----

    /**
     * @return true if VoIP may be used on mobile data networks
     */
    public static boolean isVoipfor3gActive() {
        // Off until stored; setDefaultSettingsValues overwrites it at first login with the
        // server's default.
        return getPreferences().getBoolean(KEY_VOIP_FOR_3G, false);
    }

    public static void setVoipfor3g(boolean active) {
        putBoolean(KEY_VOIP_FOR_3G, active);
    }

    /**
     * @return true if calls are handed over between VoIP and GSM automatically
     */
    public static boolean isAutomaticHocisActive() {
        // On by default, also while its switch is hidden because the server lacks HOCIS.
        return getPreferences().getBoolean(KEY_AUTOMATIC_HOCIS, true);
    }

    /**
     * @return true if the user lets the app control the desk phone (CTI call mode)
     */
    public static boolean isCTIActive() {
        // On by default, also while its switch is hidden because the server lacks CTI.
        return getPreferences().getBoolean(KEY_CTI, true);
    }

    /**
     * @return true if the call history also shows the calls of the Android call log
     */
    public static boolean getShowLocalCallHistoryStatus() {
        return getPreferences().getBoolean(KEY_SHOW_LOCAL_CALL_HISTORY, false);
    }

    // ---- presence ----

    /**
     * @return true if the server offers rich presence
     */
    public static boolean getRichPresenceStatus() {
        return ServerInfo.isServerFeatureAvailable("RICH_PRESENCE");
    }

    /**
     * @return true if presence is offered by the server and the user shows presence
     */
    public static boolean isPresenceAvailable() {
        return getRichPresenceStatus() && UserInfo.showUserPresence();
    }

    // ---- defaults ----

    /**
     * Writes the settings of a first login: the fallback call modes the server offers (VoIP,
     * callback, call-through), then the direct GSM call, and VoIP on mobile data as the server
     * provisions it.
     */
    public static void setDefaultSettingsValues() {
        // The list order is the fallback order: a server offering VOIP and CALL_THROUGH but not
        // CALL_BACK gives [VOIP, CALLTHROUGH, DIRECTCALL].
        ArrayList<Integer> fallbackModes = new ArrayList<Integer>();
        if (ServerInfo.isServerFeatureAvailable("VOIP"))
            fallbackModes.add(UserInfo.CALLMODE_VOIP);
        if (ServerInfo.isServerFeatureAvailable("CALL_BACK"))
            fallbackModes.add(UserInfo.CALLMODE_CALLBACK);
        if (ServerInfo.isServerFeatureAvailable("CALL_THROUGH"))
            fallbackModes.add(UserInfo.CALLMODE_CALLTHROUGH);
        // Added unconditionally and last, so the list is never empty, even when the server offers
        // none of the three features.
        fallbackModes.add(UserInfo.CALLMODE_DIRECTCALL);
        ClientLog.i(LOG_TAG, "setDefaultSettingsValues: fallback modes " + fallbackModes);
        UserInfo.setFallbackModes(fallbackModes);
        // Persists the UserInfo data only; the VoIP setting below goes to the preferences through
        // its own setter.
        UserInfo.makePersistant();

        setVoipfor3g(ServerInfo.getDefaultValueForVoIPvia3G());
    }

    /**
     * Tells the user that battery optimization stops the app from taking calls in the
     * background, and offers the system's battery optimization settings.
     */
    public static void showBatteryDialog(final Activity activity) {
        // No dialog is built for a missing or finishing activity, since it would have no live
        // window to show in.
        if (activity == null || activity.isFinishing())
            return;
        new AlertDialog.Builder(activity, AppUtility.getDialogTheme())
                .setTitle(R.string.settings_battery_title)
                .setMessage(R.string.settings_battery_message)
                .setPositiveButton(R.string.settings_battery_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system list of apps under battery optimization; the user makes
                        // the change there, this app stores nothing.
                        activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // ---- the screen ----

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ClientLog.v(LOG_TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.settings_view, container, false);

        // Each switch is set from the stored value before its listener is attached, so filling the
        // screen writes nothing back and triggers no handler.
        SwitchCompat voip3g = (SwitchCompat) view.findViewById(R.id.settingsVoip3gSwitch);
        voip3g.setChecked(isVoipfor3gActive());
        voip3g.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setVoipfor3g(isChecked);
                // Stored first so that the app interface's handler finds the new value.
                ModuleManager.getModuleManager().getAppInterface().handleVoipFor3GSettingChange();
            }
        });

        SwitchCompat hocis = (SwitchCompat) view.findViewById(R.id.settingsHocisSwitch);
        // Hidden when the server lacks HOCIS; the stored value stays and is still returned by
        // isAutomaticHocisActive.
        hocis.setVisibility(ServerInfo.isServerFeatureAvailable("HOCIS") ? View.VISIBLE : View.GONE);
        hocis.setChecked(isAutomaticHocisActive());
        hocis.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                putBoolean(KEY_AUTOMATIC_HOCIS, isChecked);
                // Goes through the same app interface handler as the VoIP-on-mobile-data switch.
                ModuleManager.getModuleManager().getAppInterface().handleVoipFor3GSettingChange();
            }
        });

        SwitchCompat cti = (SwitchCompat) view.findViewById(R.id.settingsCtiSwitch);
        cti.setVisibility(ServerInfo.isServerFeatureAvailable("CTI") ? View.VISIBLE : View.GONE);
        cti.setChecked(isCTIActive());
        cti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only stored; nothing is notified, so the value counts from the next read of
                // isCTIActive.
                putBoolean(KEY_CTI, isChecked);
            }
        });

        SwitchCompat localCalls = (SwitchCompat) view.findViewById(R.id.settingsLocalCallHistorySwitch);
        localCalls.setChecked(getShowLocalCallHistoryStatus());
        localCalls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                putBoolean(KEY_SHOW_LOCAL_CALL_HISTORY, isChecked);
                // The call history screens re-read their lists when the user data is persisted.
                UserInfo.makePersistant();
            }
        });

        SwitchCompat ringing = (SwitchCompat) view.findViewById(R.id.settingsRingingSwitch);
        // The key is prefixed with the current SIP URI, so each account keeps its own value, on by
        // default.
        ringing.setChecked(getPreferences().getBoolean(UserInfo.getSipUri() + KEY_RINGING, true));
        ringing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                putBoolean(UserInfo.getSipUri() + KEY_RINGING, isChecked);
            }
        });

        mRingtoneText = (TextView) view.findViewById(R.id.settingsRingtoneText);
        showRingtone();
        view.findViewById(R.id.settingsRingtoneRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                // Hands the picker the stored ringtone, or null when none is stored.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, getRingtoneUri());
                startActivityForResult(intent, REQUEST_RINGTONE);
            }
        });

        SwitchCompat dark = (SwitchCompat) view.findViewById(R.id.settingsDarkThemeSwitch);
        dark.setChecked(UserInfo.getTheme() == UserInfo.THEME_DARK);
        // Stored in UserInfo and persisted; this screen changes nothing else when the switch
        // moves.
        dark.setOnCheckedChangeListener((button, isChecked) -> {
            UserInfo.setTheme(isChecked ? UserInfo.THEME_DARK : UserInfo.THEME_LIGHT);
            UserInfo.makePersistant();
        });

        // VideoControl reads the quality by the "720" or "1080" in it; anything else is 640x480.
        RadioGroup quality = (RadioGroup) view.findViewById(R.id.settingsVideoQuality);
        // The check follows the same substring test, so a stored "1280x720" checks the 720 button
        // and an empty or unknown value checks VGA.
        String current = UserInfo.getVideoQuality();
        quality.check(current.contains("1080") ? R.id.settingsVideo1080
                : current.contains("720") ? R.id.settingsVideo720 : R.id.settingsVideoVga);
        quality.setOnCheckedChangeListener((group, checkedId) -> {
            // Stores the button's label text, so the labels must keep containing "720" or "1080"
            // for VideoControl to tell them apart.
            UserInfo.setVideoQuality(((RadioButton) group.findViewById(checkedId)).getText().toString());
            UserInfo.makePersistant();
        });
        showCodecs(view);

        view.findViewById(R.id.settingsLoggingRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HelperActivity.class);
                intent.putExtra(HelperActivity.ARG_FRAGMENT, HelperActivity.LOGGING_SETTINGS);
                startActivity(intent);
            }
        });
        return view;
    }

    /**
     * Indexed by NetworkType ordinal, so the order here must match the enum's declaration order,
     * with one entry for each value.
     */
    private static final int[] CODEC_LISTS = {R.id.settingsCodecsMobile, R.id.settingsCodecsWifi, R.id.settingsCodecsVideo};

    /**
     * The codec lists of the network types, one row each as AudioCodecArrayAdapter draws it: its
     * checkbox enables the codec, its handle moves it one place up.
     */
    private void showCodecs(View view) {
        for (Codec.NetworkType type : Codec.NetworkType.values()) {
            LinearLayout list = (LinearLayout) view.findViewById(CODEC_LISTS[type.ordinal()]);
            // Emptied first because changeCodec calls this again after every edit.
            list.removeAllViews();
            List<String> names = new ArrayList<String>();
            for (Codec codec : Data.getCodecs().getAsList(type))
                names.add(codec.getPalName());
            AudioCodecArrayAdapter adapter = new AudioCodecArrayAdapter(getActivity(),
                    R.layout.audiocodecsrowlayout, names, type);
            for (int i = 0; i < names.size(); i++) {
                final int position = i;
                // The adapter only builds the rows; they go into a plain LinearLayout, so every
                // row is made at once and none is recycled.
                View row = adapter.getView(i, null, list);
                final CheckBox enabled = (CheckBox) row.findViewById(R.id.codecStatusCheckBox);
                // from equals to, so ticking or unticking keeps the codec in place and only
                // changes its enabled flag.
                enabled.setOnCheckedChangeListener((button, isChecked) -> changeCodec(type, position, position, isChecked));
                row.findViewById(R.id.codecRerrangeImage).setOnClickListener(
                        v -> changeCodec(type, position, Math.max(0, position - 1), enabled.isChecked()));
                list.addView(row);
            }
        }
    }

    /**
     * Moves a codec of a network type and sets whether it is enabled; stores the codecs and marks
     * them as the user's, so the next attach keeps them.
     */
    private void changeCodec(Codec.NetworkType type, int from, int to, boolean enabled) {
        // Builds a complete new Codecs from every network type, taking the lists of the untouched
        // types as they are.
        Codecs codecs = new Codecs();
        for (Codec.NetworkType t : Codec.NetworkType.values()) {
            List<Codec> list = Data.getCodecs().getAsList(t);
            if (t == type) {
                Codec codec = list.remove(from);
                // The codec is replaced by a new one with the chosen flag: in [A, B, C], moving
                // from 2 to 1 removes C, leaving [A, B], then inserts it at 1, giving [A, C, B].
                list.add(to, new Codec(codec.getPalName(), codec.getDisplayName(), type, enabled));
            }
            codecs.add(list);
        }
        Data.setCodecs(codecs);
        Data.writeCodecs();
        // Video codecs and the other types have separate customized flags in UserInfo.
        if (type == Codec.NetworkType.VIDEO)
            UserInfo.setHasCustomizedVideoCodecs(true);
        else
            UserInfo.setHasCustomizedCodecs(true);
        UserInfo.makePersistant();
        // Redrawn so that the positions captured by the row listeners match the new order.
        showCodecs(getView());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK with data is stored; cancelling leaves the stored ringtone as it was.
        if (requestCode == REQUEST_RINGTONE && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            getPreferences().edit()
                    .putString(UserInfo.getSipUri() + KEY_RINGTONE, uri == null ? "" : uri.toString())
                    .apply();
            showRingtone();
        }
    }

    /**
     * @return the stored ringtone, or null for the system default
     */
    private static Uri getRingtoneUri() {
        String ringtone = getPreferences().getString(UserInfo.getSipUri() + KEY_RINGTONE, "");
        return ringtone.isEmpty() ? null : Uri.parse(ringtone);
    }

    private void showRingtone() {
        Uri uri = getRingtoneUri();
        // getRingtone can return null for a URI it cannot resolve; that case also shows the
        // default text.
        Ringtone ringtone = uri == null ? null : RingtoneManager.getRingtone(getActivity(), uri);
        if (ringtone != null) {
            mRingtoneText.setText(ringtone.getTitle(getActivity()));
        } else {
            mRingtoneText.setText(R.string.settings_ringtone_default);
        }
    }
}
