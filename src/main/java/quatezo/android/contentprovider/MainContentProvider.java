/*
 * Exposes one SQLite database, opened through UserDatabase, as content URIs, where each path under
 * the authority maps through a UriMatcher code to one table. onCreate must run first, because it
 * builds the public URI fields, the matcher and the database helper, and every other method reads
 * these from static fields. query, insert, bulkInsert, delete and update each switch on the
 * matched code and run the table operation. They then tie in change notification: query registers
 * its cursor on the requested URI, and the writing methods call notifyChange on that URI so such
 * cursors can reload. Codes a method has no branch for reach a default that throws
 * IllegalArgumentException.
 */
package quatezo.android.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.database.UserDatabase;
import quatezo.android.datamodel.Data;

/**
 * Holds no per-instance state: the matcher, the database helper and the URIs are static, so every
 * instance shares them and each run of onCreate reassigns them.
 */
public class MainContentProvider extends ContentProvider {

    // fields for my content provider
    private static final String AUTHORITY = MobileClientApp.getInstance().getString(R.string.content_provider);

    // URI content lists
    public static Uri sAddressBookContentUri;
    /**
     * Each URI field here, like the address-book one above, stays null until onCreate assigns it,
     * so callers must not read them before the provider has been created.
     */
    public static Uri sContactsContentUri;
    public static Uri sFavoritesContentUri;
    public static Uri sContactImagesContentUri;
    public static Uri sNumbersContentUri;
    public static Uri sMyNumbersContentUri;
    public static Uri sDevicesContentUri;
    public static Uri sFeaturesContentUri;
    public static Uri sContactGroupsContentUri;
    public static Uri sContactGroupAssignmentsContentUri;
    public static Uri sCodecsContentUri;
    public static Uri sAnnouncementsContentUri;
    public static Uri sRichPresenceContentUri;
    public static Uri sCallLogsContentUri;
    public static Uri sUmsContentUri;
    public static Uri sCallqueuesContentUri;
    public static Uri sSpeeddialsContentUri;
    public static Uri sDashboardsContentUri;

    // Lookup codes for deciding which content is being used.
    private static final int ADDRESSBOOK = 120;
    /**
     * The codes only need to be distinct and different from UriMatcher.NO_MATCH (-1). An
     * unregistered path yields -1 and falls to each method's default branch.
     */
    private static final int CONTACTS = 100;
    private static final int CONTACT_ID = 110;
    private static final int FAVORITES = 102;
    private static final int CONTACT_IMAGES = 130;
    private static final int NUMBERS = 200;
    private static final int MYNUMBERS = 210;
    private static final int DEVICES = 211;
    private static final int FEATURES = 630;
    private static final int CONTACTGROUPS = 620;
    private static final int CONTACTGROUP_ASSIGNMENTS = 621;
    private static final int CODECS = 220;
    private static final int ANNOUNCEMENTS = 300;
    private static final int RICHPRESENCE = 400;
    private static final int CALLLOGS = 500;
    private static final int UMS = 510;
    private static final int CALLQUEUES = 520;
    private static final int SPEEDDIALS = 600;
    private static final int DASHBOARDS = 610;

    private static UriMatcher sURIMatcher;
    static final String LOG_TAG = "MainContentProvider";
    /**
     * Set in onCreate. query returns null while it is still unset.
     */
    private static UserDatabase database;

    /**
     * Builds the public content URIs, registers the same path strings with the matcher, and
     * constructs the database helper. The URI fields and the matcher entries repeat each path by
     * hand, so a path changed in one list must change in the other, or a URI taken from a field
     * would reach the default branch.
     */
    @Override
    public boolean onCreate() {
        ClientLog.v(LOG_TAG, "onCreate");

        sAddressBookContentUri = Uri.parse("content://" + AUTHORITY + "/ab");
        sContactsContentUri = Uri.parse("content://" + AUTHORITY + "/contacts");
        sFavoritesContentUri = Uri.parse("content://" + AUTHORITY + "/favorites");
        sContactImagesContentUri = Uri.parse("content://" + AUTHORITY + "/contact_images");
        sNumbersContentUri = Uri.parse("content://" + AUTHORITY + "/numbers");
        sMyNumbersContentUri = Uri.parse("content://" + AUTHORITY + "/mynumbers");
        sDevicesContentUri = Uri.parse("content://" + AUTHORITY + "/devices");
        sFeaturesContentUri = Uri.parse("content://" + AUTHORITY + "/features");
        sContactGroupsContentUri = Uri.parse("content://" + AUTHORITY + "/contactgroups");
        sContactGroupAssignmentsContentUri = Uri.parse("content://" + AUTHORITY + "/contactgroup_assignments");
        sCodecsContentUri = Uri.parse("content://" + AUTHORITY + "/codecs");
        sAnnouncementsContentUri = Uri.parse("content://" + AUTHORITY + "/announcements");
        sRichPresenceContentUri = Uri.parse("content://" + AUTHORITY + "/richpresence");
        sCallLogsContentUri = Uri.parse("content://" + AUTHORITY + "/calllogs");
        sUmsContentUri = Uri.parse("content://" + AUTHORITY + "/ums");
        sCallqueuesContentUri = Uri.parse("content://" + AUTHORITY + "/callqueues");
        sSpeeddialsContentUri = Uri.parse("content://" + AUTHORITY + "/speeddials");
        sDashboardsContentUri = Uri.parse("content://" + AUTHORITY + "/dashboards");

        // NO_MATCH is the code returned for the bare authority and for any path not added below.
        sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sURIMatcher.addURI(AUTHORITY, "ab" , ADDRESSBOOK);
        sURIMatcher.addURI(AUTHORITY, "contacts" , CONTACTS);
        sURIMatcher.addURI(AUTHORITY, "favorites" , FAVORITES);
        sURIMatcher.addURI(AUTHORITY, "contact_images" , CONTACT_IMAGES);
        sURIMatcher.addURI(AUTHORITY, "numbers" , NUMBERS);
        sURIMatcher.addURI(AUTHORITY, "mynumbers" , MYNUMBERS);
        sURIMatcher.addURI(AUTHORITY, "devices" , DEVICES);
        sURIMatcher.addURI(AUTHORITY, "features" , FEATURES);
        sURIMatcher.addURI(AUTHORITY, "contactgroups" , CONTACTGROUPS);
        sURIMatcher.addURI(AUTHORITY, "contactgroup_assignments" , CONTACTGROUP_ASSIGNMENTS);
        sURIMatcher.addURI(AUTHORITY, "codecs" , CODECS);
        sURIMatcher.addURI(AUTHORITY, "announcements" , ANNOUNCEMENTS);
        sURIMatcher.addURI(AUTHORITY, "richpresence" , RICHPRESENCE);
        sURIMatcher.addURI(AUTHORITY, "calllogs" , CALLLOGS);
        sURIMatcher.addURI(AUTHORITY, "ums" , UMS);
        sURIMatcher.addURI(AUTHORITY, "callqueues" , CALLQUEUES);
        sURIMatcher.addURI(AUTHORITY, "speeddials" , SPEEDDIALS);
        sURIMatcher.addURI(AUTHORITY, "dashboards" , DASHBOARDS);

        // create the user database
        database = new UserDatabase(getContext(), "user.db");

        ClientLog.d(LOG_TAG, "onCreate end: database=" + database);
        return false;
    }

    @Override
    public String getType(Uri uri) { return null; }

    /**
     * Resolves the URI to a table and runs the caller's projection, selection, arguments and sort
     * order against it, with no grouping or having clause. The cursor is then registered on the
     * same URI, so the notifyChange calls in insert, bulkInsert, delete and update can tell it to
     * reload.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c;

        ClientLog.d(LOG_TAG, "query start: database=" + database);

        // Returns null instead of throwing when the database helper has not been set by onCreate.
        if (database == null) {
            ClientLog.e(LOG_TAG, "query without database");
            return null;
        }
        SQLiteDatabase db = database.getWritableDatabase();

        // Using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // An unmatched URI gives NO_MATCH and reaches the default branch, which throws before any
        // cursor exists.
        switch (sURIMatcher.match(uri)) {
            case CONTACTS:
                queryBuilder.setTables("contacts");
                c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case FAVORITES:
                queryBuilder.setTables("favorites");
                c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // Limits contacts to the row whose _id is the URI's last path segment. The builder
            // ANDs this condition with the caller's selection.
            case CONTACT_ID:
                queryBuilder.setTables("contacts");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CONTACT_IMAGES:
                queryBuilder.setTables("contact_images");
                c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // This branch runs a fixed SQL string, so the caller's projection, selection,
            // arguments and sort order are not applied. Through the left outer join, each contact
            // appears once per number it has, or once with null number columns when it has none.
            // The aliases _contactid and _numberid keep the two ids apart, since * expands to
            // columns of both tables.
            case NUMBERS:
                // need to join tables to get contact_id together with number
                c = db.rawQuery("SELECT contacts._id AS _contactid, " +
                                "numbers._id AS _numberid,* " +
                                "FROM contacts" +
                                " LEFT OUTER JOIN Numbers ON " +
                                "numbers._contactid==contacts._id",
                        null);
                break;
            case MYNUMBERS:
                queryBuilder.setTables("mynumbers");
                c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case DEVICES:
                queryBuilder.setTables("devices");
                c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case FEATURES:
                queryBuilder.setTables("features");
                c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CONTACTGROUPS:
                queryBuilder.setTables("contactgroups");
                c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CONTACTGROUP_ASSIGNMENTS:
                queryBuilder.setTables("contactgroup_assignments");
                c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CODECS:
                queryBuilder.setTables("codecs");
                c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case ANNOUNCEMENTS:
                queryBuilder.setTables("announcements");
                c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case RICHPRESENCE:
                queryBuilder.setTables("richpresence");
                c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CALLLOGS:
                queryBuilder.setTables("calllogs");
                c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case UMS:
                queryBuilder.setTables("ums");
                c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CALLQUEUES:
                queryBuilder.setTables("callqueues");
                c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case SPEEDDIALS:
                queryBuilder.setTables("speeddials");
                c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case DASHBOARDS:
                queryBuilder.setTables("dashboards");
                c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                // Thrown before setNotificationUri, so the caller receives the exception and no
                // cursor.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Make sure that potential listeners are getting notified
        c.setNotificationUri(Data.getContentResolver(), uri);

        ClientLog.d(LOG_TAG, "query end: count=" + c.getCount());
        return c;
    }

    /**
     * Inserts one row into the table for the URI and returns a relative URI made of the table name
     * and row id, such as contacts/42. There is no branch for numbers, announcements or the
     * address book, so those URIs throw here; bulkInsert accepts numbers and announcements.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        SQLiteDatabase db = database.getWritableDatabase();

        long rowID = 0L;
        String table;
        // Each matched branch sets table and rowID. db.insert and insertWithOnConflict return -1
        // when the row cannot be written, which gives a result such as devices/-1 rather than an
        // exception.
        switch (sURIMatcher.match(uri)) {
            case CONTACTS:
                table = "contacts";
                rowID = db.insert(table, null, values);
                break;
            case FAVORITES:
                table = "favorites";
                rowID = db.insert(table, null, values);
                break;
            case CONTACT_IMAGES:
                table = "contact_images";
                // REPLACE deletes any existing row that conflicts on a unique or primary key and
                // then inserts, so sending the same key again overwrites the row instead of
                // failing.
                rowID = db.insertWithOnConflict(table, null, values , SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case MYNUMBERS:
                table = "mynumbers";
                rowID = db.insert(table, null, values);
                break;
            case DEVICES:
                table = "devices";
                rowID = db.insert(table, null, values);
                break;
            case CODECS:
                table = "codecs";
                rowID = db.insert(table, null, values);
                break;
            case RICHPRESENCE:
                table = "richpresence";
                // update the entry with the same activity if there is one, otherwise insert
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                queryBuilder.setTables("richpresence");
                // Looks for rows with the same activity as the new values. The activity is cast to
                // String and bound as the only selection argument, so values must carry it as a
                // string.
                Cursor c = queryBuilder.query(db,
                        null,
                        "activity=?",
                        new String[]{(String)values.get("activity")},
                        null,
                        null,
                        null);
                // Example: writing activity "away" when a row with _id 7 already has it takes the
                // else branch, updates every row with activity "away" and returns richpresence/7.
                // With no such row, the values are inserted and the new row id is returned.
                if (c.getCount() <= 0) {
                    rowID = db.insert("richpresence", null, values);
                } else {
                    // Needed before reading columns, because a freshly returned cursor sits before
                    // its first row.
                    c.moveToFirst();
                    // In this branch rowID is the id of the row that was updated.
                    db.update("richpresence",
                            values,
                            "activity=?",
                            new String[]{c.getString(c.getColumnIndexOrThrow("activity"))});
                    rowID = c.getLong(c.getColumnIndexOrThrow("_id"));
                }
                // The cursor is closed on both paths before leaving this case.
                c.close();
                break;
            case CALLLOGS:
                table = "calllogs";
                // Call logs, ums and call queues replace on key conflict, like contact images. The
                // other tables use plain insert, which returns -1 on such a conflict.
                rowID = db.insertWithOnConflict(table, null, values , SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case UMS:
                table = "ums";
                rowID = db.insertWithOnConflict(table, null, values , SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case CALLQUEUES:
                table = "callqueues";
                rowID = db.insertWithOnConflict(table, null, values , SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case SPEEDDIALS:
                table = "speeddials";
                rowID = db.insert(table, null, values);
                break;
            case DASHBOARDS:
                table = "dashboards";
                rowID = db.insert(table, null, values);
                break;
            case CONTACTGROUPS:
                table = "contactgroups";
                rowID = db.insert(table, null, values);
                break;
            case CONTACTGROUP_ASSIGNMENTS:
                table = "contactgroup_assignments";
                rowID = db.insert(table, null, values);
                break;
            case FEATURES:
                table = "features";
                rowID = db.insert(table, null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Sent for the requested URI even when rowID is -1. An unknown URI has already thrown and
        // never gets here.
        Data.getContentResolver().notifyChange(uri, null);
        // The result has no scheme or authority, only the table and the id.
        return Uri.parse(table + "/" + rowID);
    }

    /**
     * Writes a batch inside one transaction and returns how many rows reported a positive id. Any
     * exception rolls the whole batch back and returns 0. Every table branch here writes with
     * REPLACE on conflict. Numbers and announcements are accepted here although insert rejects
     * them, while richpresence has no branch and throws.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] valueSet) {
        SQLiteDatabase db = database.getWritableDatabase();
        // Counts only successful writes. A -1 from insertWithOnConflict is skipped without failing
        // the batch, so count can be lower than valueSet.length.
        int count = 0;
        switch (sURIMatcher.match(uri)) {
            case CONTACTS:
                // setTransactionSuccessful is reached only when the loop finishes without an
                // exception. endTransaction in the finally then commits, or rolls back if the
                // transaction was never marked.
                db.beginTransaction();
                try {
                    // An empty array runs no iterations, commits nothing and returns 0.
                    int n = valueSet.length;
                    // numbers are assigned to the contact inserted last before them
                    long cId = -1L;
                    // Example: [contact A, number, number, contact B, number] gives the first two
                    // numbers A's row id and the third one B's, for a count of 5 when all succeed.
                    // If A's insert returns -1, cId becomes -1, and both numbers after it are
                    // logged and skipped until B succeeds.
                    for (int i = 0; i < n; i++) {
                        ContentValues cv = valueSet[i];
                        // The __type marker picks the branch. If it is absent, getAsString returns
                        // null and equals throws, and the catch below turns that into a rollback
                        // of the whole batch.
                        String type = cv.getAsString("__type");
                        if (type.equals("contact")) {
                            // Removed so the marker is not written as a column. This and the put
                            // below change the caller's ContentValues objects in place.
                            cv.remove("__type");
                            // cId is overwritten even when the write fails, so a failed contact
                            // stops later numbers from attaching to the previous contact.
                            cId = db.insertWithOnConflict("contacts", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                            if (cId > 0) {
                                count++;
                            } else {
                                ClientLog.e(LOG_TAG, "bulkInsert failed to insert contact");
                            }
                        } else if (type.equals("number")) {
                            if (cId > 0) {
                                cv.remove("__type");
                                // Links the number to the last contact written, replacing any
                                // _contactid the value already held.
                                cv.put("_contactid", cId);
                                long nId = db.insertWithOnConflict("numbers", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                                if (nId > 0) {
                                    count++;
                                } else {
                                    ClientLog.e(LOG_TAG, "bulkInsert failed to insert number for cId=" + cId);
                                }
                            } else {
                                ClientLog.e(LOG_TAG, "bulkInsert no contact id when inserting number");
                            }
                        } else {
                            ClientLog.e(LOG_TAG, "bulkInsert value without __type");
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    // The exception is logged and swallowed, so the method still sends the change
                    // notification and returns normally, with 0, as the batch was rolled back.
                    ClientLog.e(LOG_TAG, "exception on contacts bulkInsert");
                    count = 0;
                } finally {
                    db.endTransaction();
                }
                break;
            // The remaining branches follow one pattern: each value is written unchanged with
            // REPLACE, a positive id is counted, and an exception is logged, resets count to 0 and
            // rolls the batch back.
            case FAVORITES:
                db.beginTransaction();
                try {
                    int n = valueSet.length;
                    for (int i = 0; i < n; i++) {
                        ContentValues cv = valueSet[i];
                        long nId = db.insertWithOnConflict("favorites", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        if (nId > 0) {
                            count++;
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "exception on favorites bulkInsert");
                    count = 0;
                } finally {
                    db.endTransaction();
                }
                break;
            case CONTACT_IMAGES:
                db.beginTransaction();
                try {
                    int n = valueSet.length;
                    for (int i = 0; i < n; i++) {
                        ContentValues cv = valueSet[i];
                        long cId = db.insertWithOnConflict("contact_images", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        if (cId > 0) {
                            count++;
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "exception on contact_images bulkInsert");
                    count = 0;
                } finally {
                    db.endTransaction();
                }
                break;
            // No _contactid is added here, unlike the contacts branch, so any link to a contact
            // must come in each value.
            case NUMBERS:
                db.beginTransaction();
                try {
                    int n = valueSet.length;
                    for (int i = 0; i < n; i++) {
                        ContentValues cv = valueSet[i];
                        long nId = db.insertWithOnConflict("numbers", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        if (nId > 0) {
                            count++;
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "exception on numbers bulkInsert");
                    count = 0;
                } finally {
                    db.endTransaction();
                }
                break;
            case MYNUMBERS:
                db.beginTransaction();
                try {
                    int n = valueSet.length;
                    for (int i = 0; i < n; i++) {
                        ContentValues cv = valueSet[i];
                        long cId = db.insertWithOnConflict("mynumbers", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        if (cId > 0) {
                            count++;
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "exception on mynumbers bulkInsert");
                    count = 0;
                } finally {
                    db.endTransaction();
                }
                break;
            case DEVICES:
                db.beginTransaction();
                try {
                    int n = valueSet.length;
                    for (int i = 0; i < n; i++) {
                        ContentValues cv = valueSet[i];
                        long cId = db.insertWithOnConflict("devices", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        if (cId > 0) {
                            count++;
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "exception on devices bulkInsert");
                    count = 0;
                } finally {
                    db.endTransaction();
                }
                break;
            case CODECS:
                db.beginTransaction();
                try {
                    int n = valueSet.length;
                    for (int i = 0; i < n; i++) {
                        ContentValues cv = valueSet[i];
                        long cId = db.insertWithOnConflict("codecs", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        if (cId > 0) {
                            count++;
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "exception on codecs bulkInsert");
                    count = 0;
                } finally {
                    db.endTransaction();
                }
                break;
            case ANNOUNCEMENTS:
                db.beginTransaction();
                try {
                    int n = valueSet.length;
                    for (int i = 0; i < n; i++) {
                        ContentValues cv = valueSet[i];
                        long cId = db.insertWithOnConflict("announcements", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        if (cId > 0) {
                            count++;
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "exception on numbers bulkInsert");
                    count = 0;
                } finally {
                    db.endTransaction();
                }
                break;
            case CALLLOGS:
                db.beginTransaction();
                try {
                    int n = valueSet.length;
                    for (int i = 0; i < n; i++) {
                        ContentValues cv = valueSet[i];
                        // Call logs use REPLACE here as well as in insert, so re-sent entries with
                        // an existing key overwrite rather than duplicate.
                        long cId = db.insertWithOnConflict("calllogs", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        if (cId > 0) {
                            count++;
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "exception on callogs bulkInsert");
                    count = 0;
                } finally {
                    db.endTransaction();
                }
                break;
            case UMS:
                db.beginTransaction();
                try {
                    int n = valueSet.length;
                    for (int i = 0; i < n; i++) {
                        ContentValues cv = valueSet[i];
                        long cId = db.insertWithOnConflict("ums", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        if (cId > 0) {
                            count++;
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "exception on ums bulkInsert");
                    count = 0;
                } finally {
                    db.endTransaction();
                }
                break;
            case CALLQUEUES:
                db.beginTransaction();
                try {
                    int n = valueSet.length;
                    for (int i = 0; i < n; i++) {
                        ContentValues cv = valueSet[i];
                        long cId = db.insertWithOnConflict("callqueues", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        if (cId > 0) {
                            count++;
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "exception on callqueues bulkInsert");
                    count = 0;
                } finally {
                    db.endTransaction();
                }
                break;
            case SPEEDDIALS:
                db.beginTransaction();
                try {
                    int n = valueSet.length;
                    for (int i = 0; i < n; i++) {
                        ContentValues cv = valueSet[i];
                        long cId = db.insertWithOnConflict("speeddials", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        if (cId > 0) {
                            count++;
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "exception on speeddials bulkInsert");
                    count = 0;
                } finally {
                    db.endTransaction();
                }
                break;
            case DASHBOARDS:
                db.beginTransaction();
                try {
                    int n = valueSet.length;
                    for (int i = 0; i < n; i++) {
                        ContentValues cv = valueSet[i];
                        long cId = db.insertWithOnConflict("dashboards", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        if (cId > 0) {
                            count++;
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "exception on dashboards bulkInsert");
                    count = 0;
                } finally {
                    db.endTransaction();
                }
                break;
            case CONTACTGROUPS:
                db.beginTransaction();
                try {
                    int n = valueSet.length;
                    for (int i = 0; i < n; i++) {
                        ContentValues cv = valueSet[i];
                        long cId = db.insertWithOnConflict("contactgroups", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        if (cId > 0) {
                            count++;
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "exception on contactgroups bulkInsert");
                    count = 0;
                } finally {
                    db.endTransaction();
                }
                break;
            case CONTACTGROUP_ASSIGNMENTS:
                db.beginTransaction();
                try {
                    int n = valueSet.length;
                    for (int i = 0; i < n; i++) {
                        ContentValues cv = valueSet[i];
                        long cId = db.insertWithOnConflict("contactgroup_assignments", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        if (cId > 0) {
                            count++;
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "exception on contactgroup_assignments bulkInsert");
                    count = 0;
                } finally {
                    db.endTransaction();
                }
                break;
            case FEATURES:
                db.beginTransaction();
                try {
                    int n = valueSet.length;
                    for (int i = 0; i < n; i++) {
                        ContentValues cv = valueSet[i];
                        long cId = db.insertWithOnConflict("features", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        if (cId > 0) {
                            count++;
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "exception on features bulkInsert");
                    count = 0;
                } finally {
                    db.endTransaction();
                }
                break;
            // Richpresence and the address book have no branch here, so they throw like any
            // unmatched URI, with no transaction started.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Reached after both commit and rollback, so listeners are notified even when count is 0.
        Data.getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Deletes rows matching the caller's where clause in the table for the URI and returns how
     * many were removed. A null where is passed through to SQLiteDatabase.delete, which then
     * removes every row of that table.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int match = sURIMatcher.match(uri);
        String id;
        int rowsDeleted = 0;
        SQLiteDatabase db = database.getWritableDatabase();
        // The switch is inside the try, so any exception, including the IllegalArgumentException
        // for an unknown URI, is logged and the method returns 0 instead of throwing.
        try {
            switch (match) {
                case CONTACTS:
                    rowsDeleted = db.delete("contacts", where, whereArgs);
                    break;
                case CONTACT_ID:
                    // Example: a last segment of 12 with where "starred=1" deletes using "_id=12
                    // and starred=1" and the caller's arguments. With an empty where, only
                    // "_id=12" is used and the arguments are dropped.
                    id = uri.getLastPathSegment();
                    if (TextUtils.isEmpty(where)) {
                        rowsDeleted = db.delete("contacts", "_id=" + id, null);
                    } else {
                        rowsDeleted = db.delete("contacts", "_id=" + id + " and " + where, whereArgs);
                    }
                    break;
                case FAVORITES:
                    rowsDeleted = db.delete("favorites", where, whereArgs);
                    break;
                case CONTACT_IMAGES:
                    rowsDeleted = db.delete("contact_images", where, whereArgs);
                    break;
                case NUMBERS:
                    rowsDeleted = db.delete("numbers", where, whereArgs);
                    break;
                case MYNUMBERS:
                    rowsDeleted = db.delete("mynumbers", where, whereArgs);
                    break;
                case DEVICES:
                    rowsDeleted = db.delete("devices", where, whereArgs);
                    break;
                case CODECS:
                    rowsDeleted = db.delete("codecs", where, whereArgs);
                    break;
                case ANNOUNCEMENTS:
                    rowsDeleted = db.delete("announcements", where, whereArgs);
                    break;
                case RICHPRESENCE:
                    rowsDeleted = db.delete("richpresence", where, whereArgs);
                    break;
                case CALLLOGS:
                    rowsDeleted = db.delete("calllogs", where, whereArgs);
                    break;
                case UMS:
                    rowsDeleted = db.delete("ums", where, whereArgs);
                    break;
                case CALLQUEUES:
                    rowsDeleted = db.delete("callqueues", where, whereArgs);
                    break;
                case SPEEDDIALS:
                    rowsDeleted = db.delete("speeddials", where, whereArgs);
                    break;
                case DASHBOARDS:
                    rowsDeleted = db.delete("dashboards", where, whereArgs);
                    break;
                case CONTACTGROUPS:
                    rowsDeleted = db.delete("contactgroups", where, whereArgs);
                    break;
                case CONTACTGROUP_ASSIGNMENTS:
                    rowsDeleted = db.delete("contactgroup_assignments", where, whereArgs);
                    break;
                 case FEATURES:
                    rowsDeleted = db.delete("features", where, whereArgs);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        } catch (Exception ex) {
            ClientLog.e(LOG_TAG, "delete exception " + ex.getMessage());
        }

        // Sent whether the delete removed rows, matched nothing or failed with a logged exception.
        Data.getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    /**
     * Only contacts, a single contact by id, and contact images can be updated. Every other code
     * throws IllegalArgumentException, including tables that insert accepts. Returns the number of
     * rows changed, and a null where updates every row of the table.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int match = sURIMatcher.match(uri);
        String id;
        int rowsUpdated;
        SQLiteDatabase db = database.getWritableDatabase();
        switch (match) {
            case CONTACTS:
                rowsUpdated = db.update("contacts", values, where, whereArgs);
                break;
            case CONTACT_ID:
                // The clause is built the same way as in delete: the id alone when where is empty,
                // otherwise _id=<id> followed by "and" and the caller's where.
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(where)) {
                    rowsUpdated = db.update("contacts", values, "_id=" + id, null);
                } else {
                    rowsUpdated = db.update("contacts", values, "_id=" + id + " and " + where, whereArgs);
                }
                break;
            case CONTACT_IMAGES:
                rowsUpdated = db.update("contact_images", values, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Unlike delete, no catch surrounds the switch, so a database exception propagates and
        // this notification is not sent.
        Data.getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }
}
