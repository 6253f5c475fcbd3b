package quatezo.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema for the server address book entries, one row per contact. The numbers of a contact live
 * in the numbers table and point back through its _contactid column.
 */
public class ContactsTable {

    public static final String TABLE_NAME = "contacts";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_BOOKTYPE = "booktype";
    public static final String COLUMN_BOOKID = "bookid";
    public static final String COLUMN_USERID = "userid";
    public static final String COLUMN_MODIFIEDON = "modifiedon";
    public static final String COLUMN_FIRSTNAME = "firstname";
    public static final String COLUMN_LASTNAME = "lastname";
    public static final String COLUMN_ADDRESS = "address";
    public static final String COLUMN_CITY = "city";
    public static final String COLUMN_ZIPCODE = "zipcode";
    public static final String COLUMN_COUNTRY = "country";
    public static final String COLUMN_COMPANY = "company";
    public static final String COLUMN_DEPARTMENT = "department";
    public static final String COLUMN_OFFICE = "office";
    public static final String COLUMN_JOBTITLE = "jobtitle";
    public static final String COLUMN_PICTUREID = "pictureid";
    public static final String COLUMN_JABBERID = "jabberid";

    private static final String[][] COLUMNS = {
            {COLUMN_ID, "integer primary key autoincrement"},
            {COLUMN_BOOKTYPE, "text"},
            {COLUMN_BOOKID, "text"},
            {COLUMN_USERID, "text"},
            {COLUMN_MODIFIEDON, "integer"},
            {COLUMN_FIRSTNAME, "text"},
            {COLUMN_LASTNAME, "text"},
            {COLUMN_ADDRESS, "text"},
            {COLUMN_CITY, "text"},
            {COLUMN_ZIPCODE, "text"},
            {COLUMN_COUNTRY, "text"},
            {COLUMN_COMPANY, "text"},
            {COLUMN_DEPARTMENT, "text"},
            {COLUMN_OFFICE, "text"},
            {COLUMN_JOBTITLE, "text"},
            {COLUMN_PICTUREID, "text"},
            {COLUMN_JABBERID, "text"}
    };

    private static final String CONSTRAINT = null;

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
