package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema for the server features: name, status, feature code, and the remaining feature data as
 * one JSON object. The name is unique, so inserting with CONFLICT_REPLACE replaces a feature.
 */
public class FeaturesTable {

    public static final String TABLE_NAME = "features";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_DATA = "data";

    private static final String[][] COLUMNS = {
            {COLUMN_ID, "integer primary key autoincrement"},
            {COLUMN_NAME, "text"},
            {COLUMN_STATUS, "text"},
            {COLUMN_CODE, "text"},
            {COLUMN_DATA, "text"}
    };

    private static final String CONSTRAINT = "UNIQUE(name)";

    /**
     * Keeps an existing table and its rows, so it can run again on the same database.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TableHelper.createStatement(TABLE_NAME, COLUMNS, CONSTRAINT));
    }
}
