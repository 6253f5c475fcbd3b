package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema for the contact groups in their display order.
 */
public class ContactGroupsTable {

    public static final String TABLE_NAME = "contactgroups";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_GROUPID = "groupid";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_POSITION = "position";

    private static final String[][] COLUMNS = {
            {COLUMN_ID, "integer primary key autoincrement"},
            {COLUMN_GROUPID, "text"},
            {COLUMN_NAME, "text"},
            {COLUMN_POSITION, "integer"}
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
