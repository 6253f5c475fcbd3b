package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema for speed dial entries: a key position with the number and name it dials.
 */
public class SpeeddialsTable {

    public static final String TABLE_NAME = "speeddials";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_NUMBER = "number";
    public static final String COLUMN_NAME = "name";

    private static final String[][] COLUMNS = {
            {COLUMN_ID, "integer primary key autoincrement"},
            {COLUMN_POSITION, "integer"},
            {COLUMN_NUMBER, "text"},
            {COLUMN_NAME, "text"}
    };

    private static final String CONSTRAINT = null;

    /**
     * Keeps an existing table and its rows, so it can run again on the same database.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TableHelper.createStatement(TABLE_NAME, COLUMNS, CONSTRAINT));
    }
}
