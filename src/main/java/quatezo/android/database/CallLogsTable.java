/*
 * Holds the call log table's name, its column names and the SQL that creates it. onCreate runs
 * that statement against the database it is given, and other code uses the constants to name the
 * table and its columns. UserDatabase calls onCreate when building a fresh database and at the
 * upgrade step to version 6.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

public class CallLogsTable {

    /**
     * Table name, also used by UserDatabase when it drops this table on a downgrade.
     */
    public static final String TABLE_CALLLOGS = "calllogs";
    /**
     * The "_id" integer key is filled in by SQLite through autoincrement, so inserts leave it out.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CALLLOGID = "calllogid";
    public static final String COLUMN_CALLTYPE = "calltype";

    public static final String COLUMN_CALLPARTYNUMBER = "callpartynumber";
    public static final String COLUMN_CALLPARTYDIALNUMBER = "callpartydialnumber";
    public static final String COLUMN_CALLPARTYNAME = "callpartyname";
    public static final String COLUMN_CALLSTART = "callstart";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_DIRECTION = "direction";
    public static final String COLUMN_STATUS = "status";

    public static final String COLUMN_CALLINFO = "callinfo";

    public static final String COLUMN_MESSAGEID = "messageid";
    public static final String COLUMN_SEEN = "seen";
    public static final String COLUMN_DELETED = "deleted";

    /**
     * SQLite reads declared types by affinity. "int" contains INT and so gets integer affinity.
     * "long" matches none of the affinity keywords and so gets numeric affinity, which still
     * stores whole numbers as integers.
     */
    private static final String DATABASE_CREATE =
            "CREATE TABLE " + TABLE_CALLLOGS + "(" +
                    COLUMN_ID + " integer primary key autoincrement," +
                    COLUMN_CALLLOGID + " text," +
                    COLUMN_CALLTYPE + " text," +
                    COLUMN_CALLPARTYNUMBER + " text," +
                    COLUMN_CALLPARTYDIALNUMBER + " text," +
                    COLUMN_CALLPARTYNAME + " text," +
                    COLUMN_CALLSTART + " long," +
                    COLUMN_DURATION + " int," +
                    COLUMN_DIRECTION + " text," +
                    COLUMN_STATUS + " int," +
                    COLUMN_CALLINFO + " text," +
                    COLUMN_MESSAGEID + " text," +
                    COLUMN_SEEN + " int," +
                    COLUMN_DELETED + " int" +
                    ");";

    /**
     * The statement is a plain CREATE TABLE with no IF NOT EXISTS and no prior DROP, so calling
     * this on a database that already has the table makes execSQL throw.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

}
