package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema for the codec lists. Rows keep the priority order through the priority column, separately
 * for each network type.
 */
public class CodecsTable {

    public static final String TABLE_NAME = "codecs";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_NETWORKTYPE = "networktype";
    public static final String COLUMN_ENABLED = "enabled";
    public static final String COLUMN_PRIORITY = "priority";

    private static final String[][] COLUMNS = {
            {COLUMN_ID, "integer primary key autoincrement"},
            {COLUMN_NAME, "text"},
            {COLUMN_NETWORKTYPE, "text"},
            {COLUMN_ENABLED, "integer"},
            {COLUMN_PRIORITY, "integer"}
    };

    private static final String CONSTRAINT = null;

    /**
     * Keeps an existing table and its rows, so it can run again on the same database.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TableHelper.createStatement(TABLE_NAME, COLUMNS, CONSTRAINT));
    }
}
