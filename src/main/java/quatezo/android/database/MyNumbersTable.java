package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema for the user's own numbers with their descriptions.
 */
public class MyNumbersTable {

    public static final String TABLE_NAME = "mynumbers";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NUMBER = "number";
    public static final String COLUMN_DESCRIPTION = "description";

    private static final String[][] COLUMNS = {
            {COLUMN_ID, "integer primary key autoincrement"},
            {COLUMN_NUMBER, "text"},
            {COLUMN_DESCRIPTION, "text"}
    };

    private static final String CONSTRAINT = null;

    /**
     * Keeps an existing table and its rows, so it can run again on the same database.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TableHelper.createStatement(TABLE_NAME, COLUMNS, CONSTRAINT));
    }
}
