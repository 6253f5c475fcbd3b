/*
 * Exercises MainContentProvider through the application's ContentResolver against user.db. It
 * covers batch insertion of contacts with their numbers, upserts on tables with a natural key,
 * update and delete by selection, and rejection of operations a path does not support. setUp must
 * attach a MobileClientApp to the application context before the provider is created, clear
 * user.db and build Data. It then registers the provider under the content_provider string, and
 * uri builds every request from that same authority. The path after the authority selects the
 * provider's table, such as contacts, numbers or richpresence.
 */
package quatezo.android.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.datamodel.Data;

/**
 * MainContentProvider on user.db through a ContentResolver. The provider reads its authority from
 * MobileClientApp.getInstance(), so a MobileClientApp is built (without running its onCreate) and
 * attached to the test application's context.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MainContentProviderTest {

    private ContentResolver resolver;
    private String base;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MobileClientApp mobileClientApp = new MobileClientApp();
        // attachBaseContext is protected on ContextWrapper, so setAccessible is needed before
        // invoke can call it.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(mobileClientApp, app);
        // Deleting user.db first keeps rows from an earlier test out of the counts below.
        app.deleteDatabase("user.db");

        new Data(app);
        String authority = app.getString(R.string.content_provider);
        // The provider is created under the same authority that base is built from, so resolver
        // calls on these URIs reach it.
        Robolectric.buildContentProvider(MainContentProvider.class).create(authority);
        resolver = app.getContentResolver();
        base = "content://" + authority + "/";
    }

    private Uri uri(String path) {
        return Uri.parse(base + path);
    }

    /**
     * Expects key and value strings in alternating order; an odd count would make keyValues[i + 1]
     * run past the end.
     */
    private static ContentValues row(String... keyValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put(keyValues[i], keyValues[i + 1]);
        }
        return values;
    }

    /**
     * Queries a whole path with no projection or selection and returns its row count;
     * try-with-resources closes the cursor.
     */
    private int count(String path) {
        try (Cursor c = resolver.query(uri(path), null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Numbers attach to the contact inserted last before them; the numbers query joins them. */
    @Test
    public void contactsBulkInsertLinksNumbersAndNumbersQueryJoins() {
        // "__type" tells the provider whether a row is a contact or a number. Order matters
        // because each number goes to the contact inserted just before it: 1 and 2 belong to A, 3
        // to B, and C gets none.
        ContentValues[] batch = {
                row("__type", "contact", "bookid", "A"),
                row("__type", "number", "number", "1"),
                row("__type", "number", "number", "2"),
                row("__type", "contact", "bookid", "B"),
                row("__type", "number", "number", "3"),
                row("__type", "contact", "bookid", "C"),
        };
        // All six rows count toward the result, contacts and numbers alike.
        assertEquals(6, resolver.bulkInsert(uri("contacts"), batch));

        Map<String, String> bookIdOfNumber = new HashMap<>();
        int contactsWithoutNumber = 0;
        try (Cursor c = resolver.query(uri("numbers"), null, null, null, null)) {
            // One row per number plus one for the contact without numbers: three numbers plus C
            // give 4. C's row has a null number column.
            assertEquals(4, c.getCount());
            while (c.moveToNext()) {
                String number = c.getString(c.getColumnIndexOrThrow("number"));
                String bookId = c.getString(c.getColumnIndexOrThrow("bookid"));
                if (number == null) {
                    contactsWithoutNumber++;
                    assertEquals("C", bookId);
                } else {
                    bookIdOfNumber.put(number, bookId);
                }
            }
        }
        assertEquals(1, contactsWithoutNumber);
        assertEquals("A", bookIdOfNumber.get("1"));
        assertEquals("A", bookIdOfNumber.get("2"));
        assertEquals("B", bookIdOfNumber.get("3"));
    }

    /** A row without "__type" fails the batch: nothing of it is stored, and 0 is returned. */
    @Test
    public void contactsBulkInsertWithoutTypeRollsBack() {
        // The second row lacks "__type", so even the valid first row is not kept.
        ContentValues[] batch = {row("__type", "contact", "bookid", "A"), row("bookid", "B")};
        assertEquals(0, resolver.bulkInsert(uri("contacts"), batch));
        assertEquals(0, count("contacts"));
    }

    /** Rich presence insert updates the row of the same activity. */
    @Test
    public void richPresenceInsertIsAnUpsertOnActivity() {
        // Two inserts with activity "away" leave a single row holding the later cfutarget, 200.
        // "busy" adds a second row, so the table ends with 2.
        resolver.insert(uri("richpresence"), row("activity", "away", "cfutarget", "100"));
        resolver.insert(uri("richpresence"), row("activity", "away", "cfutarget", "200"));
        resolver.insert(uri("richpresence"), row("activity", "busy", "cfutarget", "300"));

        try (Cursor c = resolver.query(uri("richpresence"), null, "activity=?", new String[]{"away"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("200", c.getString(c.getColumnIndexOrThrow("cfutarget")));
        }
        assertEquals(2, count("richpresence"));
    }

    @Test
    public void updateDeleteAndReplaceByTable() {
        ContentValues image = row("bookid", "A");
        image.put("retrievedon", 1L);
        // Inserting the same bookid twice replaces the row instead of adding one, so
        // contact_images still holds one row.
        resolver.insert(uri("contact_images"), image);
        image.put("retrievedon", 2L);
        resolver.insert(uri("contact_images"), image);
        assertEquals(1, count("contact_images"));

        ContentValues newer = new ContentValues();
        newer.put("retrievedon", 3L);
        // update returns how many rows its selection matched, here the single row for bookid A.
        assertEquals(1, resolver.update(uri("contact_images"), newer, "bookid=?", new String[]{"A"}));

        // mynumbers accepts both rows; deleting number 1 leaves one.
        resolver.bulkInsert(uri("mynumbers"), new ContentValues[]{row("number", "1"), row("number", "2")});
        assertEquals(1, resolver.delete(uri("mynumbers"), "number=?", new String[]{"1"}));
        assertEquals(1, count("mynumbers"));
        // replacing the announcements deletes the old ones first
        resolver.bulkInsert(uri("announcements"), new ContentValues[]{row("filename", "a.wav")});
        // A null selection deletes every announcement and returns the count removed.
        assertEquals(1, resolver.delete(uri("announcements"), null, null));
        assertEquals(0, count("announcements"));

        try {
            // numbers rows arrive only through contacts bulk inserts, and devices has no update
            // route. Both calls are expected to throw IllegalArgumentException with "Unknown URI"
            // in the message.
            resolver.insert(uri("numbers"), row("number", "1"));
            fail("numbers cannot be inserted one by one");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("Unknown URI"));
        }
        try {
            resolver.update(uri("devices"), row("name", "x"), null, null);
            fail("devices cannot be updated");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("Unknown URI"));
        }
    }
}
