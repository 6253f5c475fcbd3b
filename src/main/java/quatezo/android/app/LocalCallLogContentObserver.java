package quatezo.android.app;

import android.database.ContentObserver;
import android.os.Handler;

import quatezo.android.datamodel.Data;
import quatezo.android.settings.SettingsView;

/**
 * Watches the phone's own call log and reads the call history again when it changes, with the
 * phone's calls if the user shows them.
 */
public class LocalCallLogContentObserver extends ContentObserver {
    private static final String LOG_TAG = "LocalCallLogContentObserver";

    public LocalCallLogContentObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        ClientLog.d(LOG_TAG, "onChange selfChange=" + selfChange);
        if (!Permissions.canReadCallLogs()) {
            return;
        }
        Data.readCallLogsAsync(SettingsView.getShowLocalCallHistoryStatus());
    }
}
