package SelbeBex.logging;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * The SDK's log: one level and one target (the Android log or a file) for the SDK and the app,
 * read from a logging properties file (keys level, target, file).
 */
public class PalLog {
    /** Above Log.ASSERT: nothing is logged. */
    public static final int OFF = Log.ASSERT + 1;

    private static volatile int sLevel = Log.INFO;
    private static volatile String sFile;
    private static final SimpleDateFormat sTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * Reads the level and the target from the properties file. An unknown level keeps INFO;
     * target file without a file name logs to the Android log.
     */
    public static synchronized void changeLogLevelOrTarget(String propertiesPath) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(propertiesPath)) {
            properties.load(in);
        }
        sLevel = parseLevel(properties.getProperty("level", "INFO").trim());
        String file = properties.getProperty("file", "").trim();
        sFile = "file".equalsIgnoreCase(properties.getProperty("target", "console").trim()) && !file.isEmpty() ? file : null;
    }

    private static int parseLevel(String level) {
        switch (level.toUpperCase(Locale.US)) {
            case "VERBOSE": return Log.VERBOSE;
            case "DEBUG": return Log.DEBUG;
            case "WARN": return Log.WARN;
            case "ERROR": return Log.ERROR;
            case "OFF": return OFF;
            default: return Log.INFO;
        }
    }

    public static boolean isLoggable(int level) {
        return level >= sLevel;
    }

    /** Writes one line at the given android.util.Log level, if the level is enabled. */
    public static void write(int level, String tag, String message) {
        if (!isLoggable(level)) {
            return;
        }
        String file = sFile;
        if (file == null) {
            Log.println(level, tag, String.valueOf(message));
            return;
        }
        synchronized (PalLog.class) {
            try (Writer out = new FileWriter(file, true)) {
                out.write(sTimeFormat.format(new Date()) + " " + "VDIWE".charAt(level - Log.VERBOSE) + "/" + tag + ": " + message + "\n");
            } catch (IOException e) {
                Log.println(level, tag, String.valueOf(message));
            }
        }
    }
}
