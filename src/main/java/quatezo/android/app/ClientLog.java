package quatezo.android.app;

import android.util.Log;

import java.io.File;

import SelbeBex.logging.PalLog;

/**
 * The app's log. It writes through the SDK's PalLog, so the app and the SDK share the level and
 * the target of the logging configuration that AppUtility.applyLogConfiguration writes. Before
 * init() it logs at INFO to the Android log.
 */
public class ClientLog {
    private static final String LOG_CONFIGURATION_FILE = "logs" + File.separator + "logging.properties";

    /** Applies the logging configuration of the last run, if one was written. */
    public static void init() {
        File configuration = getLogConfigurationFile();
        if (configuration.isFile()) {
            try {
                PalLog.changeLogLevelOrTarget(configuration.getAbsolutePath());
            } catch (Exception e) {
                Log.e("ClientLog", "init: cannot read " + configuration + ": " + e.getMessage());
            }
        }
    }

    /** The logging configuration in the app's files directory; its folder holds the log files. */
    public static File getLogConfigurationFile() {
        return new File(MobileClientApp.getInstance().getFilesDir(), LOG_CONFIGURATION_FILE);
    }

    public static void v(String tag, String message) {
        PalLog.write(Log.VERBOSE, tag, message);
    }

    public static void d(String tag, String message) {
        PalLog.write(Log.DEBUG, tag, message);
    }

    public static void i(String tag, String message) {
        PalLog.write(Log.INFO, tag, message);
    }

    public static void w(String tag, String message) {
        PalLog.write(Log.WARN, tag, message);
    }

    public static void e(String tag, String message) {
        PalLog.write(Log.ERROR, tag, message);
    }
}
