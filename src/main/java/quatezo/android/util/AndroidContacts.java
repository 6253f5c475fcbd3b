package quatezo.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashSet;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;

/**
 * The contacts the app keeps in Android's contacts database under its own account type (server
 * contacts exported to the phone). They must be told apart from the user's own phone contacts
 * and removed again at logout.
 */
public class AndroidContacts {
	private static final String LOG_TAG = AndroidContacts.class.getSimpleName();

	/** Account type under which the app stores its contacts. */
	static final String ACCOUNT_TYPE = "com.teles.c5";

	private final String mAccountType;
	/** Android contact ids having a raw contact of this account type; read on first use. */
	private HashSet<String> mImportedIds = null;

	public AndroidContacts(String accountType) {
		mAccountType = accountType;
	}

	/**
	 * True when the Android contact with this id (ContactsContract.Contacts._ID) contains a raw
	 * contact of this account type, i.e. it was imported by the app. The ids are read once per
	 * instance.
	 */
	public boolean isImported(String contactId) {
		if (mImportedIds == null)
			mImportedIds = readImportedIds();
		return mImportedIds.contains(contactId);
	}

	private HashSet<String> readImportedIds() {
		HashSet<String> ids = new HashSet<String>();
		ContentResolver resolver = MobileClientApp.getInstance().getContentResolver();
		Cursor cursor = null;
		try {
			cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
					new String[]{ContactsContract.RawContacts.CONTACT_ID},
					ContactsContract.RawContacts.ACCOUNT_TYPE + "=?", new String[]{mAccountType}, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					if (!cursor.isNull(0))
						ids.add(cursor.getString(0));
				}
			}
		} catch (Exception e) {
			ClientLog.e(LOG_TAG, "readImportedIds: " + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return ids;
	}

	/**
	 * Deletes every raw contact of this account type from Android's contacts database.
	 */
	public void removeAll() {
		Uri uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		try {
			int count = MobileClientApp.getInstance().getContentResolver().delete(uri,
					ContactsContract.RawContacts.ACCOUNT_TYPE + "=?", new String[]{mAccountType});
			ClientLog.i(LOG_TAG, "removeAll: deleted " + count + " contacts of " + mAccountType);
		} catch (Exception e) {
			ClientLog.e(LOG_TAG, "removeAll: " + e.getMessage());
		}
		mImportedIds = null;
	}

	/**
	 * Removes the app's Android accounts (type com.teles.c5) from the device.
	 */
	public static void deleteAccount(Context context) {
		try {
			AccountManager manager = AccountManager.get(context);
			for (Account account : manager.getAccountsByType(ACCOUNT_TYPE)) {
				boolean removed = manager.removeAccountExplicitly(account);
				ClientLog.i(LOG_TAG, "deleteAccount: " + account.name + " removed=" + removed);
			}
		} catch (Exception e) {
			ClientLog.e(LOG_TAG, "deleteAccount: " + e.getMessage());
		}
	}
}
