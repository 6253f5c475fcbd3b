package quatezo.android.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runtime permission checks and requests. A request names a group of permissions; permissions
 * that are already granted are not asked for again. The answer is delivered to a ResultListener
 * once Android reports it through onRequestPermissionsResult, which every activity that requests
 * permissions forwards here.
 */
public class Permissions {
	private static final String LOG_TAG = "Permissions";

	public static final int REQUEST_PHONE = 101;
	public static final int REQUEST_MICROPHONE = 102;
	public static final int REQUEST_CALL_LOGS = 103;

	static final String[] PHONE = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};
	static final String[] MICROPHONE = {Manifest.permission.RECORD_AUDIO};
	static final String[] CALL_LOGS = {Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG};
	static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS};
	static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/**
	 * Pending requests by request code. A new request with the same code replaces the listener
	 * of an unanswered one.
	 */
	private static final HashMap<Integer, ResultListener> sPending = new HashMap<Integer, ResultListener>();

	/**
	 * Receives the outcome of a request. The default callbacks only log, so a caller overrides
	 * what it needs (or passes a plain instance to just ask).
	 */
	public static class ResultListener {
		public void onPermissionGranted(String[] permissions) {
			ClientLog.i(LOG_TAG, "permissions granted: " + join(permissions));
		}

		public void onPermissionDenied(String[] permissions) {
			ClientLog.i(LOG_TAG, "permissions denied: " + join(permissions));
		}
	}

	public static boolean canReadContacts() {
		return isGranted(Manifest.permission.READ_CONTACTS);
	}

	public static boolean canReadCallLogs() {
		return isGranted(Manifest.permission.READ_CALL_LOG);
	}

	public static boolean canAccessStorage() {
		return isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Writes the state of every permission the app requests to the log.
	 */
	public static void logPermissions() {
		String[][] groups = {PHONE, MICROPHONE, CALL_LOGS, CONTACTS, STORAGE};
		for (String[] group : groups) {
			for (String permission : group) {
				ClientLog.i(LOG_TAG, permission + " granted=" + isGranted(permission));
			}
		}
	}

	public static void requestPhone(Activity activity, ResultListener listener) {
		request(activity, REQUEST_PHONE, PHONE, listener);
	}

	public static void requestMicrophone(Activity activity, ResultListener listener) {
		request(activity, REQUEST_MICROPHONE, MICROPHONE, listener);
	}

	public static void requestCallLogs(Activity activity, ResultListener listener) {
		request(activity, REQUEST_CALL_LOGS, CALL_LOGS, listener);
	}

	/**
	 * When every permission is already granted the listener is told at once. Without an activity
	 * nothing can be asked, so the missing permissions are reported as denied.
	 */
	static void request(Activity activity, int requestCode, String[] permissions, ResultListener listener) {
		String[] missing = filter(permissions, false);
		if (missing.length == 0) {
			if (listener != null)
				listener.onPermissionGranted(permissions);
			return;
		}
		if (activity == null) {
			ClientLog.e(LOG_TAG, "request " + requestCode + ": no activity to ask for " + join(missing));
			if (listener != null)
				listener.onPermissionDenied(missing);
			return;
		}
		synchronized (sPending) {
			sPending.put(requestCode, listener);
		}
		ClientLog.i(LOG_TAG, "request " + requestCode + ": " + join(missing));
		activity.requestPermissions(missing, requestCode);
	}

	/**
	 * Called by the activities with Android's answer. Granted permissions are reported first,
	 * then the denied ones; a request whose dialog was cancelled (no results) counts as denied.
	 * Answers to unknown request codes are ignored.
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		ResultListener listener;
		synchronized (sPending) {
			if (!sPending.containsKey(requestCode)) {
				ClientLog.d(LOG_TAG, "onRequestPermissionsResult: unknown request " + requestCode);
				return;
			}
			listener = sPending.remove(requestCode);
		}
		ArrayList<String> granted = new ArrayList<String>();
		ArrayList<String> denied = new ArrayList<String>();
		for (int i = 0; i < permissions.length; i++) {
			if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED)
				granted.add(permissions[i]);
			else
				denied.add(permissions[i]);
		}
		if (listener == null)
			return;
		if (!granted.isEmpty())
			listener.onPermissionGranted(granted.toArray(new String[0]));
		if (!denied.isEmpty() || permissions.length == 0)
			listener.onPermissionDenied(denied.toArray(new String[0]));
	}

	private static boolean isGranted(String... permissions) {
		return filter(permissions, false).length == 0;
	}

	/**
	 * Returns the permissions whose grant state equals granted.
	 */
	private static String[] filter(String[] permissions, boolean granted) {
		Context context = MobileClientApp.getInstance();
		ArrayList<String> result = new ArrayList<String>();
		for (String permission : permissions) {
			boolean isGranted = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
			if (isGranted == granted)
				result.add(permission);
		}
		return result.toArray(new String[0]);
	}

	private static String join(String[] permissions) {
		StringBuilder sb = new StringBuilder();
		for (String p : permissions) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(p);
		}
		return sb.toString();
	}
}
