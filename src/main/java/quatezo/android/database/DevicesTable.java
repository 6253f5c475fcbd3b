package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema for the user's devices with the call mode chosen for each, and which of them is this
 * device and which one is active.
 */
public class DevicesTable {

    public static final String TABLE_NAME = "devices";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DEVICEID = "deviceid";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_NUMBER = "number";
    public static final String COLUMN_SIPURI = "sipuri";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_CALLMODE = "callmode";
    public static final String COLUMN_ISTHIS = "isthis";
    public static final String COLUMN_ISACTIVE = "isactive";
    public static final String COLUMN_DND = "dnd";

    private static final String[][] COLUMNS = {
            {COLUMN_ID, "integer primary key autoincrement"},
            {COLUMN_DEVICEID, "text"},
            {COLUMN_NAME, "text"},
            {COLUMN_NUMBER, "text"},
            {COLUMN_SIPURI, "text"},
            {COLUMN_TYPE, "text"},
            {COLUMN_CALLMODE, "text"},
            {COLUMN_ISTHIS, "integer"},
            {COLUMN_ISACTIVE, "integer"},
            {COLUMN_DND, "integer"}
    };

    private static final String CONSTRAINT = null;

    /**
     * Keeps an existing table and its rows, so it can run again on the same database.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TableHelper.createStatement(TABLE_NAME, COLUMNS, CONSTRAINT));
    }

    /**
     * Creates the table if an older version lacks it and adds the columns it lacks, keeping the
     * stored rows. UserDatabase may call this several times in one upgrade; later calls change
     * nothing. oldVersion and newVersion are not needed for that.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        TableHelper.upgrade(database, TABLE_NAME, COLUMNS, CONSTRAINT);
    }
}
