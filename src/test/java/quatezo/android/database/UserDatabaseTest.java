package quatezo.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserDatabaseTest {

    /**
     * A file name apart from user.db, so these tests never share a file with the provider tests.
     */
    private static final String DB_NAME = "user-test.db";
    /**
     * The tables expected after create, upgrade and downgrade. Checks use containsAll, so extra
     * tables SQLite adds on its own do not fail them.
     */
    private static final String[] TABLES = {"contacts", "favorites", "numbers", "richpresence", "announcements",
            "mynumbers", "codecs", "contact_images", "calllogs", "speeddials", "dashboards", "devices",
            "contactgroups", "contactgroup_assignments", "ums", "callqueues", "features"};

    private Application context;
    private UserDatabase helper;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        context.deleteDatabase(DB_NAME);
    }

    @After
    public void tearDown() {
        if (helper != null) {
            // Closing first releases the open connection to the file before deleteDatabase removes
            // it.
            helper.close();
        }
        context.deleteDatabase(DB_NAME);
    }

    private static Set<String> tables(SQLiteDatabase db) {
        Set<String> names = new HashSet<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> names = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndexOrThrow("name")));
            }
        }
        return names;
    }

    private static long count(SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            // COUNT(*) always yields exactly one row, so moveToFirst succeeds even on an empty
            // table.
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void freshDatabaseHasEveryTableWithItsColumns() {
        helper = new UserDatabase(context, DB_NAME);
        SQLiteDatabase db = helper.getWritableDatabase();

        assertTrue(tables(db).containsAll(java.util.Arrays.asList(TABLES)));
        // Only a subset of columns is checked per table, so added columns do not break the test.
        assertTrue(columns(db, "contacts").containsAll(java.util.Arrays.asList("_id", "bookid", "modifiedon", "jabberid")));
        assertTrue(columns(db, "numbers").containsAll(java.util.Arrays.asList("_id", "_contactid", "number", "type")));
        assertTrue(columns(db, "devices").containsAll(java.util.Arrays.asList("deviceid", "callmode", "isthis", "isactive")));
        assertTrue(columns(db, "richpresence").contains("activity"));
    }

    /** A database at version 1 with old, narrower tables is brought to version 16 and keeps its rows. */
    @Test
    public void upgradeFromVersionOneAddsTablesAndColumnsAndKeepsRows() {
        File path = context.getDatabasePath(DB_NAME);
        path.getParentFile().mkdirs();
        // Builds a version-1 file by hand, outside UserDatabase, with narrow tables and one
        // contact plus one number linked by _contactid 1. setVersion(1) makes the helper's next
        // open run onUpgrade starting from 1.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE contacts(_id integer primary key autoincrement, bookid text, firstname text)");
        old.execSQL("CREATE TABLE numbers(_id integer primary key autoincrement, _contactid integer, number text)");
        old.execSQL("INSERT INTO contacts(bookid, firstname) VALUES('b1', 'Ann')");
        old.execSQL("INSERT INTO numbers(_contactid, number) VALUES(1, '123')");
        old.setVersion(1);
        old.close();

        helper = new UserDatabase(context, DB_NAME);
        SQLiteDatabase db = helper.getWritableDatabase();

        // Opening through the helper upgrades in place to 16, without recreating the file.
        assertEquals(16, db.getVersion());
        assertTrue(tables(db).containsAll(java.util.Arrays.asList(TABLES)));
        assertTrue(columns(db, "contacts").containsAll(java.util.Arrays.asList("lastname", "pictureid", "jabberid")));
        assertTrue(columns(db, "numbers").contains("type"));
        try (Cursor c = db.rawQuery("SELECT firstname, lastname FROM contacts WHERE bookid='b1'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Ann", c.getString(0));
            // The added lastname column is null for the old row, while firstname keeps "Ann".
            assertTrue(c.isNull(1));
        }
        assertEquals(1, count(db, "numbers"));
    }

    /** The upgrade steps of versions 11 to 16 repeat table upgrades; running them twice changes nothing. */
    @Test
    public void upgradeStepsRunTwiceWithoutErrorOrDataLoss() {
        helper = new UserDatabase(context, DB_NAME);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // One row each in ums and contacts, so any repeated step that dropped and recreated those
        // tables would show as a lost row.
        values.put(UmsTable.COLUMN_MESSAGEID, "m1");
        db.insert(UmsTable.TABLE_NAME, null, values);
        values = new ContentValues();
        values.put(ContactsTable.COLUMN_BOOKID, "b1");
        db.insert(ContactsTable.TABLE_NAME, null, values);

        // onUpgrade is called directly on a database that is already current, twice. Each table's
        // own upgrade or create then runs twice more. The test expects none of these calls to
        // throw or to remove rows.
        helper.onUpgrade(db, 10, 16);
        helper.onUpgrade(db, 10, 16);
        for (int i = 0; i < 2; i++) {
            ContactsTable.onUpgrade(db, 0, 16);
            NumbersTable.onUpgrade(db, 0, 16);
            AnnouncementsTable.onUpgrade(db, 0, 16);
            FavoritesTable.onUpgrade(db, 0, 16);
            DevicesTable.onUpgrade(db, 0, 16);
            ContactGroupsTable.onUpgrade(db, 0, 16);
            UmsTable.onUpgrade(db, 0, 16);
            // RichPresenceTable and FeaturesTable go through onCreate rather than onUpgrade, so
            // their create step has to run over existing tables too.
            RichPresenceTable.onCreate(db);
            FeaturesTable.onCreate(db);
        }

        assertEquals(1, count(db, "ums"));
        assertEquals(1, count(db, "contacts"));
    }

    /** A stored version above 16 drops every table: no row survives, every table exists again. */
    @Test
    public void downgradeDropsRowsAndRecreatesTables() {
        helper = new UserDatabase(context, DB_NAME);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(MyNumbersTable.COLUMN_NUMBER, "555");
        db.insert(MyNumbersTable.TABLE_NAME, null, values);
        // Storing version 20 and reopening makes the helper find a newer version than 16, which
        // takes its downgrade path.
        db.setVersion(20);
        helper.close();

        helper = new UserDatabase(context, DB_NAME);
        db = helper.getWritableDatabase();

        // After the downgrade the version is 16 again and the row written to mynumbers is gone.
        assertEquals(16, db.getVersion());
        assertEquals(0, count(db, "mynumbers"));
        assertTrue(tables(db).containsAll(java.util.Arrays.asList(TABLES)));
    }

    /** Unique keys make CONFLICT_REPLACE (as MainContentProvider uses it) keep one row per key. */
    @Test
    public void replaceKeepsOneRowPerUniqueKey() {
        helper = new UserDatabase(context, DB_NAME);
        SQLiteDatabase db = helper.getWritableDatabase();

        // Two rounds, t = 1 then 2, on the same bookid and the same feature name. With a unique
        // key, CONFLICT_REPLACE removes the first row when the second is inserted.
        for (long t : new long[]{1L, 2L}) {
            ContentValues values = new ContentValues();
            values.put(ContactImagesTable.COLUMN_BOOKID, "b1");
            values.put(ContactImagesTable.COLUMN_RETRIEVEDON, t);
            db.insertWithOnConflict(ContactImagesTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            values = new ContentValues();
            values.put(FeaturesTable.COLUMN_NAME, "CENTRALDND");
            values.put(FeaturesTable.COLUMN_STATUS, "S" + t);
            db.insertWithOnConflict(FeaturesTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        assertEquals(1, count(db, "contact_images"));
        try (Cursor c = db.rawQuery("SELECT retrievedon FROM contact_images", null)) {
            c.moveToFirst();
            // The surviving row carries retrievedon 2, from the second round.
            assertEquals(2L, c.getLong(0));
        }
        assertEquals(1, count(db, "features"));
        // tables without a natural key accept the same row twice
        ContentValues values = new ContentValues();
        values.put(MyNumbersTable.COLUMN_NUMBER, "555");
        db.insert(MyNumbersTable.TABLE_NAME, null, values);
        // insert returns -1 on failure, so a non-negative id shows the duplicate mynumbers row was
        // accepted.
        assertFalse(db.insert(MyNumbersTable.TABLE_NAME, null, values) < 0);
    }
}
