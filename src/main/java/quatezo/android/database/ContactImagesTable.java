package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema for the bookkeeping of downloaded contact pictures: when the picture of a bookId was
 * retrieved. The bookId is unique, so inserting with CONFLICT_REPLACE replaces the older row.
 */
public class ContactImagesTable {

    public static final String TABLE_NAME = "contact_images";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_BOOKID = "bookid";
    public static final String COLUMN_RETRIEVEDON = "retrievedon";

    private static final String[][] COLUMNS = {
            {COLUMN_ID, "integer primary key autoincrement"},
            {COLUMN_BOOKID, "text"},
            {COLUMN_RETRIEVEDON, "integer"}
    };

    private static final String CONSTRAINT = "UNIQUE(bookid)";

    /**
     * Keeps an existing table and its rows, so it can run again on the same database.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(TableHelper.createStatement(TABLE_NAME, COLUMNS, CONSTRAINT));
    }
}
