/*
 * Holds the call queue table's name, its column names and the SQL that creates it. onCreate drops
 * any existing table before creating it, so it can be run again at any time. onUpgrade logs the
 * version change and then calls onCreate, so every stored row is lost whatever the two versions
 * are. UserDatabase calls onCreate for a fresh database and at the upgrade step to version 14.
 */
package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

import quatezo.android.app.ClientLog;

public class CallQueuesTable {

    /**
     * UserDatabase also uses this name when it drops the table on a downgrade.
     */
    public static final String TABLE_NAME = "callqueues";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_QUEUEID = "queueid";
    public static final String COLUMN_CALLCENTERID = "callcenterid";
    public static final String COLUMN_USERID = "userid";
    public static final String COLUMN_CANCHANGESTATE = "canchangestate";
    public static final String COLUMN_AGENTROLE = "agentrole";
    public static final String COLUMN_AGENTSTATE = "agentstate";
    public static final String COLUMN_DEVICE = "device";
    public static final String COLUMN_ALLDEVICES = "alldevices";
    public static final String COLUMN_SELECTED = "selected";

    /**
     * Column order here differs from the order of the constants above. It matters only to code
     * that reads columns by position rather than by name.
     */
    private static final String DATABASE_CREATE =
            "CREATE TABLE " + TABLE_NAME + "(" +
                    COLUMN_ID + " integer primary key autoincrement," +
                    COLUMN_NAME + " text," +
                    COLUMN_DESCRIPTION + " text," +
                    COLUMN_QUEUEID + " text," +
                    COLUMN_CALLCENTERID + " text," +
                    COLUMN_USERID + " text," +
                    COLUMN_AGENTROLE + " text," +
                    COLUMN_AGENTSTATE + " text," +
                    COLUMN_CANCHANGESTATE + " integer," +
                    COLUMN_ALLDEVICES + " integer," +
                    COLUMN_DEVICE + " text," +
                    COLUMN_SELECTED + " integer" +
                    ");";

    /**
     * The DROP makes this both a create and a reset: any existing call queue rows are discarded
     * and the table is rebuilt empty with the current schema.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * The version numbers are only logged and are never compared, so any upgrade falls back to a
     * full drop and recreate. The log tag is the package name taken from CodecsTable, which is the
     * same package as this class.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        ClientLog.d(CodecsTable.class.getPackage().getName(),
                "Upgrading database from version " + oldVersion + " to " + newVersion
                        + ", which will destroy all old data");
        onCreate(database);
    }


}
