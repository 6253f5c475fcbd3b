/*
 * Shows the stored logging choices and writes every change back at once. The view is inflated, the
 * stored status, level and target are put into the switch and the two radio groups, and only then
 * are the listeners attached, so filling the controls stores nothing. Each listener writes one
 * value through the static setters of SettingsView and then calls apply, which has the app
 * interface rebuild the log configuration. The level and target buttons are greyed out while
 * logging is off.
 */
package quatezo.android.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import java.io.File;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.Permissions;
import quatezo.android.app.R;

/**
 * The logging settings screen (reached by tapping the version number on the login screen): logging
 * on or off, the log level and the log target. Every change is stored and applied at once through
 * AppInterface.applyLogConfiguration.
 */
public class LoggingSettings extends Fragment {

    private static final String LOG_TAG = "LoggingSettings";

    /**
     * The name of a user-supplied logging configuration in the fmcc directory; the custom level
     * uses it, and deleting the logs keeps it.
     */
    public static String LOG_PROPERTY_FILENAME = "logging.properties";

    private SwitchCompat mLoggingSwitch;
    private RadioGroup mLevelGroup;
    private RadioGroup mTargetGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ClientLog.v(LOG_TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.logging_settings, container, false);
        mLoggingSwitch = (SwitchCompat) view.findViewById(R.id.loggingSwitch);
        mLevelGroup = (RadioGroup) view.findViewById(R.id.loggingLevelGroup);
        mTargetGroup = (RadioGroup) view.findViewById(R.id.loggingTargetGroup);

        // The custom level is offered only when its configuration file can be read.
        boolean hasCustomFile = Permissions.canAccessStorage()
                && new File(MobileClientApp.getInstance().getFmccDirectory(), LOG_PROPERTY_FILENAME).exists();
        // GONE also takes the button out of the layout; the stored level is left as it is, even
        // when it is the custom one.
        view.findViewById(R.id.loggingLevelCustom).setVisibility(hasCustomFile ? View.VISIBLE : View.GONE);

        // Must run before the listeners below are set; otherwise setChecked and check would fire
        // them and store and apply the unchanged values.
        showSettings();

        mLoggingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsView.setLoggingStatus(isChecked);
                // Only the radio buttons change state; the stored level and target are kept, so
                // switching logging back on shows the earlier choices again.
                enableChoices(isChecked);
                apply();
            }
        });
        mLevelGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is -1 when the group is cleared; getLevelForId maps that, like any
                // unknown id, to the error level.
                SettingsView.setLoggingLevel(getLevelForId(checkedId));
                apply();
            }
        });
        mTargetGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the console button, including -1, stores the file target.
                SettingsView.setLoggingTarget(checkedId == R.id.loggingTargetConsole
                        ? SettingsView.LOGGING_TARGET_CONSOLE : SettingsView.LOGGING_TARGET_FILE);
                apply();
            }
        });
        return view;
    }

    private void showSettings() {
        boolean status = SettingsView.getLoggingStatus();
        mLoggingSwitch.setChecked(status);
        mLevelGroup.check(getIdForLevel(SettingsView.getLoggingLevel()));
        mTargetGroup.check(SettingsView.getLoggingTarget() == SettingsView.LOGGING_TARGET_CONSOLE
                ? R.id.loggingTargetConsole : R.id.loggingTargetFile);
        enableChoices(status);
    }

    /**
     * Disables each radio button rather than the groups, because setEnabled on a ViewGroup does
     * not pass on to its children.
     */
    private void enableChoices(boolean enabled) {
        for (RadioGroup group : new RadioGroup[] { mLevelGroup, mTargetGroup }) {
            for (int i = 0; i < group.getChildCount(); i++) {
                group.getChildAt(i).setEnabled(enabled);
            }
        }
    }

    /**
     * Every listener stores its value before calling this, because the configuration is taken from
     * the preferences, not passed in.
     */
    private void apply() {
        ClientLog.i(LOG_TAG, "apply: logging=" + SettingsView.getLoggingStatus()
                + " level=" + SettingsView.getLoggingLevel() + " target=" + SettingsView.getLoggingTarget());
        ModuleManager.getModuleManager().getAppInterface().applyLogConfiguration();
    }

    /**
     * Inverse of getIdForLevel over the four buttons; e.g. loggingLevelInfo gives 4
     * (LOGGING_LEVEL_INFO), and any other id, -1 included, gives the error level 3.
     */
    static int getLevelForId(int id) {
        if (id == R.id.loggingLevelDebug)
            return SettingsView.LOGGING_LEVEL_DEBUG;
        if (id == R.id.loggingLevelInfo)
            return SettingsView.LOGGING_LEVEL_INFO;
        if (id == R.id.loggingLevelCustom)
            return SettingsView.LOGGING_LEVEL_CUSTOM;
        return SettingsView.LOGGING_LEVEL_ERROR;
    }

    /**
     * Any level outside the four known values, e.g. 7, checks the error button, which matches the
     * error default of getLoggingLevel.
     */
    static int getIdForLevel(int level) {
        switch (level) {
            case SettingsView.LOGGING_LEVEL_DEBUG:
                return R.id.loggingLevelDebug;
            case SettingsView.LOGGING_LEVEL_INFO:
                return R.id.loggingLevelInfo;
            case SettingsView.LOGGING_LEVEL_CUSTOM:
                return R.id.loggingLevelCustom;
            default:
                return R.id.loggingLevelError;
        }
    }
}
