package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema for dashboard entries in their display order.
 */
public class DashboardsTable {

    public static final String TABLE_NAME = "dashboards";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_DATA = "data";

    private static final String[][] COLUMNS = {
            {COLUMN_ID, "integer primary key autoincrement"},
            {COLUMN_NAME, "text"},
            {COLUMN_POSITION, "integer"},
            {COLUMN_DATA, "text"}
    };

    private static final String CONSTRAINT = null;

    /**
     * Keeps an existing table and its rows, so it can run again on the same database.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TableHelper.createStatement(TABLE_NAME, COLUMNS, CONSTRAINT));
    }
}
