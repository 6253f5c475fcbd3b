package SelbeBex.logging;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The transport log of the SDK (HTTP requests and responses, WebSocket events). One instance
 * writes through PalLog, so it follows the level and target of the SDK's log configuration.
 * Texts are only built when their level is enabled, since some arguments (a response stream)
 * turn into the whole body.
 */
public class HttpLog {
	private static final String TAG = "HttpLog";
	private static final HttpLog sInstance = new HttpLog();

	private HttpLog() {
	}

	public static HttpLog getInstance() {
		return sInstance;
	}

	public void deb(String msg) {
		PalLog.write(Log.DEBUG, TAG, msg);
	}

	public void info(String msg) {
		PalLog.write(Log.INFO, TAG, msg);
	}

	/**
	 * The object is appended after a blank, e.g. info("received:", stream) logs the stream's text.
	 */
	public void info(String msg, Object arg) {
		if (PalLog.isLoggable(Log.INFO))
			PalLog.write(Log.INFO, TAG, msg + " " + arg);
	}

	public void warn(String msg) {
		PalLog.write(Log.WARN, TAG, msg);
	}

	public void err(String msg) {
		PalLog.write(Log.ERROR, TAG, msg);
	}

	/**
	 * Logs the message followed by the stack trace of the throwable.
	 */
	public void err(String msg, Throwable ex) {
		if (!PalLog.isLoggable(Log.ERROR))
			return;
		StringWriter trace = new StringWriter();
		if (ex != null)
			ex.printStackTrace(new PrintWriter(trace));
		PalLog.write(Log.ERROR, TAG, msg + ": " + trace);
	}
}
