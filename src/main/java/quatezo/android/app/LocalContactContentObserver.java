package quatezo.android.app;

import android.database.ContentObserver;
import android.os.Handler;

import quatezo.android.datamodel.Data;

/**
 * Watches the phone's own contacts and reads them into the address book again when they change.
 */
public class LocalContactContentObserver extends ContentObserver {
    private static final String LOG_TAG = "LocalContactContentObserver";

    public LocalContactContentObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        ClientLog.d(LOG_TAG, "onChange selfChange=" + selfChange);
        if (!Permissions.canReadContacts()) {
            return;
        }
        Data.getAddressBook().readLocal();
    }
}
