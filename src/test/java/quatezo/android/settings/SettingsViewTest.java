/*
 * Tests that SettingsView's static getters and setters go through the application's
 * "MCVoIPSettings" preferences. The prefs helper opens the same file directly, so the tests can
 * write raw keys and read back what the setters stored.
 */
package quatezo.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quatezo.android.app.MobileClientApp;

/**
 * Runs with the manifest's application (MobileClientApp), where the settings are stored.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsViewTest {

    /**
     * Opening the file by name in private mode reaches the same store that SettingsView uses.
     */
    private static SharedPreferences prefs() {
        return MobileClientApp.getInstance().getSharedPreferences("MCVoIPSettings", Context.MODE_PRIVATE);
    }

    @Test
    public void loggingSettingsAreReadWhereAppUtilityWritesThem() {
        // AppUtility.applyLogConfiguration stores the custom level like this
        prefs().edit().putInt("loggingLevel", 5).putBoolean("logging", true).commit();
        // A level written straight under "loggingLevel" is the one SettingsView reads back.
        assertEquals(5, SettingsView.getLoggingLevel());
        assertTrue(SettingsView.getLoggingStatus());

        SettingsView.setLoggingStatus(false);
        SettingsView.setLoggingLevel(SettingsView.LOGGING_LEVEL_DEBUG);
        SettingsView.setLoggingTarget(SettingsView.LOGGING_TARGET_CONSOLE);
        // The setters write straight to the file, so reading the raw keys sees false and the DEBUG
        // level stored as 2.
        assertFalse(prefs().getBoolean("logging", true));
        assertEquals(2, prefs().getInt("loggingLevel", 0));
        assertEquals(SettingsView.LOGGING_TARGET_CONSOLE, SettingsView.getLoggingTarget());
    }

    @Test
    public void voipOnMobileDataIsStoredAndReadBack() {
        SettingsView.setVoipfor3g(true);
        assertTrue(SettingsView.isVoipfor3gActive());
        SettingsView.setVoipfor3g(false);
        assertFalse(SettingsView.isVoipfor3gActive());
    }

    @Test
    public void loggingLevelsMapToTheirButtons() {
        // Each level from 2 to 5 survives the round trip through its button id and back.
        for (int level : new int[] { 2, 3, 4, 5 }) {
            assertEquals(level, LoggingSettings.getLevelForId(LoggingSettings.getIdForLevel(level)));
        }
        // unknown levels show as errors, as applyLogConfiguration treats them
        assertEquals(SettingsView.LOGGING_LEVEL_ERROR, LoggingSettings.getLevelForId(LoggingSettings.getIdForLevel(9)));
    }
}
