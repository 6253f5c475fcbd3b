package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema for the unified messaging store (voicemails, faxes, recordings). The message id is unique,
 * so inserting with CONFLICT_REPLACE replaces the stored copy of a message.
 */
public class UmsTable {

    public static final String TABLE_NAME = "ums";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MESSAGEID = "messageid";
    public static final String COLUMN_MESSAGETYPE = "messagetype";
    public static final String COLUMN_DIRECTION = "direction";
    public static final String COLUMN_PEERNAME = "peername";
    public static final String COLUMN_PEERURI = "peeruri";
    public static final String COLUMN_CREATEDON = "createdon";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_SEEN = "seen";

    private static final String[][] COLUMNS = {
            {COLUMN_ID, "integer primary key autoincrement"},
            {COLUMN_MESSAGEID, "text"},
            {COLUMN_MESSAGETYPE, "text"},
            {COLUMN_DIRECTION, "text"},
            {COLUMN_PEERNAME, "text"},
            {COLUMN_PEERURI, "text"},
            {COLUMN_CREATEDON, "integer"},
            {COLUMN_DURATION, "integer"},
            {COLUMN_SEEN, "integer"}
    };

    private static final String CONSTRAINT = "UNIQUE(messageid)";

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
