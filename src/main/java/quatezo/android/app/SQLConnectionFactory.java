package quatezo.android.app;

import android.content.Context;

import quatezo.android.database.UserDatabase;

/**
 * Opens the app's database, the one MainContentProvider serves ("user.db"), for direct use
 * through MobileClientApp.getMobileClientDB.
 */
public class SQLConnectionFactory extends UserDatabase {

    /** The file name of the app's database. */
    public static final String DATABASE_NAME = "user.db";

    public SQLConnectionFactory(Context context) {
        super(context, DATABASE_NAME);
    }
}
