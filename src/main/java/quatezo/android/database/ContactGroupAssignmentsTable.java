package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema for the members of the contact groups: one row per group and contact, with the number
 * type used for the contact in that group.
 */
public class ContactGroupAssignmentsTable {

    public static final String TABLE_NAME = "contactgroup_assignments";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_GROUPID = "groupid";
    public static final String COLUMN_BOOKID = "bookid";
    public static final String COLUMN_NUMBERTYPE = "numbertype";

    private static final String[][] COLUMNS = {
            {COLUMN_ID, "integer primary key autoincrement"},
            {COLUMN_GROUPID, "text"},
            {COLUMN_BOOKID, "text"},
            {COLUMN_NUMBERTYPE, "text"}
    };

    private static final String CONSTRAINT = null;

    /**
     * Keeps an existing table and its rows, so it can run again on the same database.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TableHelper.createStatement(TABLE_NAME, COLUMNS, CONSTRAINT));
    }
}
