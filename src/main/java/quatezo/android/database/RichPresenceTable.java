package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema for the rich presence states, one row per activity. MainContentProvider updates the row
 * with the same activity instead of inserting a second one.
 */
public class RichPresenceTable {

    public static final String TABLE_NAME = "richpresence";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ACTIVITY = "activity";
    public static final String COLUMN_CFUTARGET = "cfutarget";
    public static final String COLUMN_CFUISACTIVE = "cfuisactive";
    public static final String COLUMN_VALIDFOR = "validfor";

    private static final String[][] COLUMNS = {
            {COLUMN_ID, "integer primary key autoincrement"},
            {COLUMN_ACTIVITY, "text"},
            {COLUMN_CFUTARGET, "text"},
            {COLUMN_CFUISACTIVE, "integer"},
            {COLUMN_VALIDFOR, "integer"}
    };

    private static final String CONSTRAINT = null;

    /**
     * Keeps an existing table and its rows, so it can run again on the same database.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TableHelper.createStatement(TABLE_NAME, COLUMNS, CONSTRAINT));
    }
}
