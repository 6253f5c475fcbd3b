package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema for the announcements the server offers as call forward targets: file name, description
 * and whether the user may choose it.
 */
public class AnnouncementsTable {

    public static final String TABLE_NAME = "announcements";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FILENAME = "filename";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_VISIBLE = "visible";

    private static final String[][] COLUMNS = {
            {COLUMN_ID, "integer primary key autoincrement"},
            {COLUMN_FILENAME, "text"},
            {COLUMN_DESCRIPTION, "text"},
            {COLUMN_VISIBLE, "integer"}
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
