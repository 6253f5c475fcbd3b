/*
 * Builds and migrates the app's per-user SQLite database through SQLiteOpenHelper, handing each
 * table's work to that table's class. onCreate builds all seventeen tables at the current schema.
 * onUpgrade replays one numbered step per version between the stored version and the current one,
 * so a database upgraded from any older version should end up matching a freshly created one.
 * onDowngrade drops every table and rebuilds them empty. The version constant, the upgrade steps
 * and onCreate must be kept in step with each other.
 */
package quatezo.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import quatezo.android.app.ClientLog;

public class UserDatabase extends SQLiteOpenHelper {

    private static final String LOG_TAG = UserDatabase.class.getSimpleName();

    /**
     * The highest upgrade case is 16. Raising this value needs a matching new case in onUpgrade
     * and a matching change in onCreate, or the default branch only logs the new step.
     */
    private static final int DATABASE_VERSION = 16;

    /**
     * The name is the database file name, so each name gives a separate database. The null factory
     * makes SQLiteOpenHelper use its default cursors.
     */
    public UserDatabase(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this when the file has no version yet. Each table is created directly
     * at its current schema, with none of the upgrade steps, so the two paths must produce the
     * same tables.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        ContactsTable.onCreate(database);
        FavoritesTable.onCreate(database);
        NumbersTable.onCreate(database);
        RichPresenceTable.onCreate(database);
        AnnouncementsTable.onCreate(database);
        MyNumbersTable.onCreate(database);
        CodecsTable.onCreate(database);
        ContactImagesTable.onCreate(database);
        CallLogsTable.onCreate(database);
        SpeeddialsTable.onCreate(database);
        DashboardsTable.onCreate(database);
        DevicesTable.onCreate(database);
        ContactGroupsTable.onCreate(database);
        ContactGroupAssignmentsTable.onCreate(database);
        UmsTable.onCreate(database);
        CallQueuesTable.onCreate(database);
        FeaturesTable.onCreate(database);
    }

    /**
     * SQLiteOpenHelper calls this when the stored version is higher than DATABASE_VERSION. All
     * seventeen tables are dropped by name and then rebuilt through onCreate, so every row is lost
     * and the database ends up at the current version.
     */
    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        ClientLog.e(LOG_TAG, "database downgrade not supported: oldVersion=" + oldVersion + " newVersion=" + newVersion);
        database.execSQL("DROP TABLE IF EXISTS contacts");
        database.execSQL("DROP TABLE IF EXISTS favorites");
        database.execSQL("DROP TABLE IF EXISTS numbers");
        database.execSQL("DROP TABLE IF EXISTS richpresence");
        database.execSQL("DROP TABLE IF EXISTS announcements");
        database.execSQL("DROP TABLE IF EXISTS mynumbers");
        database.execSQL("DROP TABLE IF EXISTS codecs");
        database.execSQL("DROP TABLE IF EXISTS contact_images");
        database.execSQL("DROP TABLE IF EXISTS " + CallLogsTable.TABLE_CALLLOGS);
        database.execSQL("DROP TABLE IF EXISTS speeddials");
        database.execSQL("DROP TABLE IF EXISTS dashboards");
        database.execSQL("DROP TABLE IF EXISTS devices");
        database.execSQL("DROP TABLE IF EXISTS contactgroups");
        database.execSQL("DROP TABLE IF EXISTS contactgroup_assignments");
        database.execSQL("DROP TABLE IF EXISTS ums");
        database.execSQL("DROP TABLE IF EXISTS " + CallQueuesTable.TABLE_NAME);
        database.execSQL("DROP TABLE IF EXISTS features");
        onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // If this branch is reached, the tables are dropped but onCreate is not called, so the
        // database is left without these tables.
        if (oldVersion >= newVersion) {
            ClientLog.e(LOG_TAG, "database downgrade not supported: oldVersion=" + oldVersion + " newVersion=" + newVersion);
            database.execSQL("DROP TABLE IF EXISTS contacts");
            database.execSQL("DROP TABLE IF EXISTS favorites");
            database.execSQL("DROP TABLE IF EXISTS numbers");
            database.execSQL("DROP TABLE IF EXISTS richpresence");
            database.execSQL("DROP TABLE IF EXISTS announcements");
            database.execSQL("DROP TABLE IF EXISTS mynumbers");
            database.execSQL("DROP TABLE IF EXISTS codecs");
            database.execSQL("DROP TABLE IF EXISTS contact_images");
            database.execSQL("DROP TABLE IF EXISTS " + CallLogsTable.TABLE_CALLLOGS);
            database.execSQL("DROP TABLE IF EXISTS speeddials");
            database.execSQL("DROP TABLE IF EXISTS dashboards");
            database.execSQL("DROP TABLE IF EXISTS devices");
            database.execSQL("DROP TABLE IF EXISTS contactgroups");
            database.execSQL("DROP TABLE IF EXISTS contactgroup_assignments");
            database.execSQL("DROP TABLE IF EXISTS ums");
            database.execSQL("DROP TABLE IF EXISTS " + CallQueuesTable.TABLE_NAME);
            database.execSQL("DROP TABLE IF EXISTS features");
            return;
        }
        // Nothing done in onUpgrade is caught here. SQLiteOpenHelper runs it inside a transaction,
        // so an exception from any step rolls the whole upgrade back.
        ClientLog.i(LOG_TAG, "database update from version " + oldVersion + " to " + newVersion);
        // apply every schema step between the old and the new version in order
        for (int version = oldVersion; version < newVersion; version++) {
            // The loop variable runs from the old version up to newVersion minus one, and each
            // pass applies the step for version + 1. For example, going from 13 to 16 runs steps
            // 14, 15 and 16: it creates the call queues table, upgrades ums, upgrades contacts,
            // then creates features. Each table's onUpgrade gets the overall old and new versions,
            // not the step version.
            switch (version + 1) {
                // Steps 1 and 2 make the same three calls, so a path that passes through both runs
                // each of those table upgrades twice.
                case 1:
                    ContactsTable.onUpgrade(database, oldVersion, newVersion);
                    NumbersTable.onUpgrade(database, oldVersion, newVersion);
                    AnnouncementsTable.onUpgrade(database, oldVersion, newVersion);
                    break;
                case 2:
                    ContactsTable.onUpgrade(database, oldVersion, newVersion);
                    NumbersTable.onUpgrade(database, oldVersion, newVersion);
                    AnnouncementsTable.onUpgrade(database, oldVersion, newVersion);
                    break;
                case 3:
                    RichPresenceTable.onCreate(database);
                    break;
                case 4:
                    FavoritesTable.onCreate(database);
                    break;
                case 5:
                    MyNumbersTable.onCreate(database);
                    break;
                case 6:
                    ContactImagesTable.onCreate(database);
                    CallLogsTable.onCreate(database);
                    FavoritesTable.onUpgrade(database, oldVersion, newVersion);
                    break;
                case 7:
                    SpeeddialsTable.onCreate(database);
                    DashboardsTable.onCreate(database);
                    break;
                case 8:
                    FavoritesTable.onUpgrade(database, oldVersion, newVersion);
                    break;
                case 9:
                    CodecsTable.onCreate(database);
                    break;
                case 10:
                    DevicesTable.onCreate(database);
                    break;
                case 11:
                    DevicesTable.onUpgrade(database, oldVersion, newVersion);
                    break;
                case 12:
                    ContactGroupsTable.onCreate(database);
                    ContactGroupAssignmentsTable.onCreate(database);
                    break;
                case 13:
                    UmsTable.onCreate(database);
                    ContactGroupsTable.onUpgrade(database, oldVersion, newVersion);
                    break;
                case 14:
                    CallQueuesTable.onCreate(database);
                    UmsTable.onUpgrade(database, oldVersion, newVersion);
                    break;
                case 15:
                    ContactsTable.onUpgrade(database, oldVersion, newVersion);
                    break;
                case 16:
                    FeaturesTable.onCreate(database);
                    break;

                // An unknown step is only logged and the loop goes on to the next version, so the
                // upgrade still reports success.
                default:
                    ClientLog.e(LOG_TAG, "unexpected version on upgrade. version=" + (version + 1));
            }
        }
        ClientLog.i(LOG_TAG, "database update successful");
    }
}
