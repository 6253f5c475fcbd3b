package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema for the phone numbers of the contacts. _contactid holds the _id of the contacts row the
 * number belongs to; MainContentProvider fills it in on bulkInsert and joins on it when reading.
 */
public class NumbersTable {

    public static final String TABLE_NAME = "numbers";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CONTACTID = "_contactid";
    public static final String COLUMN_NUMBER = "number";
    public static final String COLUMN_TYPE = "type";

    private static final String[][] COLUMNS = {
            {COLUMN_ID, "integer primary key autoincrement"},
            {COLUMN_CONTACTID, "integer"},
            {COLUMN_NUMBER, "text"},
            {COLUMN_TYPE, "integer"}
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
