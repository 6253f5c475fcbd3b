/*
 * Tests the contacts page and the group screens against StandIn's PBX. The book syncs into Data
 * and user.db, rows show presence and pictures, search filters the list, the details pane dials
 * and toggles favourites, and the group screens change groups on the PBX. Each test opens the page
 * through openContactsPage, which resets the stored contacts timestamp and waits for the rows. The
 * list helpers measure and lay out a RecyclerView so that its children exist before texts are
 * read. PhoneContacts serves the phone's own contacts from a static list, and the last test
 * registers it as the contacts provider.
 */
package quatezo.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import quatezo.android.app.DialerInterface;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.R;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.navigation.HelperActivity;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.testing.StandIn;

/**
 * The contacts page of the main screen and the group screens, attached to the stand-in PBX behind
 * the licence check; the screens send their own requests.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsPageTest {

    /**
     * The main screen opened by openContactsPage; tests use it for pages, menus and strings.
     */
    private MainPhoneActivity mActivity;

    /** Attaches, opens the main screen and enters its contacts page, which fetches the book. */
    private ContactsFragment openContactsPage(int rows) {
        assertEquals(7, StandIn.attach());
        mActivity = StandIn.openMainScreen();
        ServerInfo.setContactsModifiedOn(0);   // a fresh user.db: an earlier test's timestamp does not hold
        mActivity.showPage(UserInfo.Tab.CONTACTS);
        // If no fragment carries the tag page_CONTACTS, page is null and the wait below fails with
        // a NullPointerException.
        ContactsFragment page = (ContactsFragment) mActivity.getSupportFragmentManager().findFragmentByTag("page_CONTACTS");
        // The wait is for at least rows and not exactly rows, so a test that adds phone contacts
        // can still use it.
        StandIn.waitFor(() -> page.getAdapter().getItemCount() >= rows);
        return page;
    }

    private static List<String> shownNames(ContactsFragment page) {
        // Lays out the list first so that its visible rows exist as children.
        return texts(layout(page.getRecyclerView()), R.id.name);
    }

    /** The texts of the views with this id in the list's rows. */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Only attached children are read, so rows that fall outside the measured area are missing
        // from the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void pageShowsTheSyncedBookWithPresenceAndPictures() {
        ContactsFragment page = openContactsPage(3);
        // Rows are sorted by last name and shown as "Last, First", and the section name of row 0
        // is Bob's last initial.
        assertEquals(List.of("Baker, Bob", "Clark, Carol", "Dorn, Dan"), shownNames(page));
        assertEquals("B", ((ContactsRecyclerViewAdapter) page.getAdapter()).getSectionName(0));

        // stored in user.db: a fresh read gives the same book
        Data.getAddressBook().clear();
        Data.getAddressBook().read();
        assertEquals(3, Data.getAddressBook().getContactList().size());
        // The lookup uses the number as synced, with its spaces; the call further down sends it
        // without them.
        assertEquals("Bob", Data.getAddressBook().getContactByNumber("+49 30 123452").firstName);

        // Dan's picture comes from the stand-in through the picture cache and shows in his row
        StandIn.waitFor(() -> {
            shownNames(page);
            Drawable picture = ((ImageView) page.getRecyclerView().getChildAt(2).findViewById(R.id.contactListImage)).getDrawable();
            return picture instanceof BitmapDrawable && shadowOf(picture).getCreatedFromResId() == -1;
        });
        assertTrue(Data.getContactImageStore().isImageAvailable("c3"));
        // Bob's holder bound to Dan and back to Bob before Dan's picture task ends keeps Bob's image
        RecyclerView list = page.getRecyclerView();
        ImageView dan = list.getChildAt(2).findViewById(R.id.contactListImage);
        ContactsRecyclerViewAdapter adapter = (ContactsRecyclerViewAdapter) page.getAdapter();
        // Binding holder 0 to Dan starts his picture task, and binding it back to Bob must win.
        // When Dan's task ends, it may only fill a holder that is still bound to Dan.
        adapter.onBindViewHolder(list.getChildViewHolder(list.getChildAt(0)), 2);
        adapter.onBindViewHolder(list.getChildViewHolder(list.getChildAt(0)), 0);
        adapter.onBindViewHolder(list.getChildViewHolder(list.getChildAt(2)), 2);
        // Holder 2, rebound to Dan, gets his bitmap from the later task, while holder 0 keeps
        // Bob's default image.
        StandIn.waitFor(() -> dan.getDrawable() instanceof BitmapDrawable);   // his task came later
        assertEquals(R.drawable.user_profile_image, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.contactListImage)).getDrawable()).getCreatedFromResId());

        // entering the page again asks for the presence of the listed users
        mActivity.showPage(UserInfo.Tab.DIALER);
        mActivity.showPage(UserInfo.Tab.CONTACTS);
        StandIn.waitFor(() -> Data.getPresence().getPresenceInfo("carol") != null);
        assertEquals("meeting", Data.getPresence().getPresenceInfo("carol").getActivity());
        shownNames(page);
        assertEquals(mActivity.getString(R.string.presence_busy), texts(page.getRecyclerView(), R.id.presence_text).get(1));
    }

    @Test
    public void searchFiltersTheListAndShowsTheEmptyState() {
        ContactsFragment page = openContactsPage(3);
        Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
        // The search view exists only after the options menu is rebuilt, so the menu is
        // invalidated and the looper idled first.
        mActivity.invalidateOptionsMenu();
        StandIn.idle();
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        View empty = page.getView().findViewById(R.id.empty_layout);

        // "supplier" appears in no shown name yet matches Dan, so the filter reads more contact
        // fields than the name.
        search.setQuery("supplier", false);
        assertEquals(List.of("Dorn, Dan"), shownNames(page));
        assertEquals(View.GONE, empty.getVisibility());

        // With no match the adapter is empty and the empty layout replaces the list.
        search.setQuery("nobody here", false);
        assertEquals(0, page.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, empty.getVisibility());

        search.setQuery("", false);
        assertEquals(3, page.getAdapter().getItemCount());
    }

    @Test
    public void detailsShowNumbersAndGroupsAndOfferTheActions() throws Exception {
        ContactsFragment page = openContactsPage(3);
        // Group membership must be in Data before the details open, or the groups line would not
        // mention Team.
        StandIn.waitFor(() -> Data.getContactGroups().getByServerName("team") != null);
        shownNames(page);
        page.getRecyclerView().getChildAt(0).performClick();
        StandIn.idle();

        // Clicking Bob's row puts ContactDetailsFragment into the details_container of the main
        // screen.
        Fragment details = mActivity.getSupportFragmentManager().findFragmentById(R.id.details_container);
        assertTrue(details instanceof ContactDetailsFragment);
        View root = details.getView();
        assertEquals("Bob Baker", ((TextView) root.findViewById(R.id.name)).getText().toString());
        ViewGroup numbers = root.findViewById(R.id.number_list);
        // Row 1 of the number list is the mobile number; row 0 is the one dialled below.
        assertEquals("+491701234567", ((TextView) numbers.getChildAt(1).findViewById(R.id.number)).getText().toString());
        assertTrue(((TextView) root.findViewById(R.id.groups)).getText().toString().contains("Team"));
        assertTrue(StandIn.shows(numbers.getChildAt(0), R.string.calllog_call)); // the call button's word

        // a number's call button dials it; video needs the VIDEO feature, not there behind the licence check
        List<String> calls = new ArrayList<>();
        // The private mDialerInterface of the ModuleManager singleton is swapped for a proxy. The
        // proxy records each call's method name and first argument and returns null.
        Field dialer = ModuleManager.class.getDeclaredField("mDialerInterface");
        dialer.setAccessible(true);
        dialer.set(ModuleManager.getModuleManager(), Proxy.newProxyInstance(DialerInterface.class.getClassLoader(),
                new Class<?>[] {DialerInterface.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + " " + args[0]);
                    return null;
                }));
        try {
            numbers.getChildAt(0).findViewById(R.id.callButton).performClick();
        } finally {
            // The field is reset to null in finally, so no later test dials into this proxy, even
            // if the click throws.
            dialer.set(ModuleManager.getModuleManager(), null);
        }
        // The call goes out through placeCall, with the spaces removed from the synced number.
        assertEquals(List.of("placeCall +4930123452"), calls);
        assertEquals(View.GONE, root.findViewById(R.id.button_video).getVisibility());

        // Bob is a favourite on the PBX: the button takes him out of the favourites and puts him back
        TextView favorite = root.findViewById(R.id.button_favorite);
        String add = mActivity.getString(R.string.contact_favorite_add);
        String remove = mActivity.getString(R.string.contact_favorite_remove);
        // Bob starts as a favourite, so the button offers to remove him.
        assertEquals(remove, favorite.getText().toString());
        favorite.performClick();
        // Each wait needs both the PBX members and the button text to change, so the screen must
        // follow the server's state and not only its own click.
        StandIn.waitFor(() -> !members("").contains("c1") && favorite.getText().toString().equals(add));
        favorite.performClick();
        StandIn.waitFor(() -> members("").contains("c1") && favorite.getText().toString().equals(remove));
    }

    private static JsonObject group(String name) {
        // A linear search of alice's contactGroups on the PBX by name; it returns null when no
        // group matches.
        for (JsonElement e : StandIn.pbx().getState().user("alice").getAsJsonArray("contactGroups")) {
            if (e.getAsJsonObject().get("contactGroupName").getAsString().equals(name)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static List<String> members(String groupName) {
        List<String> ids = new ArrayList<>();
        JsonObject group = group(groupName);
        // A missing group, or one without members, gives an empty list, so callers can test
        // contains without checking for null.
        if (group != null && group.has("members")) {
            for (JsonElement m : group.getAsJsonArray("members")) {
                ids.add(m.getAsJsonObject().get("contactId").getAsString());
            }
        }
        return ids;
    }

    @Test
    public void groupScreensCreateDeleteAndChangeGroupsOnThePbx() {
        openContactsPage(3);
        StandIn.waitFor(() -> Data.getContactGroups().getByServerName("team") != null);
        // The group screen is opened directly by intent, with CONTACT_GROUPS naming the fragment
        // that HelperActivity shows.
        Intent intent = new Intent(MobileClientApp.getInstance(), HelperActivity.class);
        intent.putExtra(HelperActivity.ARG_FRAGMENT, HelperActivity.CONTACT_GROUPS);
        HelperActivity helper = Robolectric.buildActivity(HelperActivity.class, intent).setup().get();
        StandIn.idle();
        RecyclerView list = findFragment(helper, GroupManagementFragment.class).getView().findViewById(R.id.group_list);

        // the menu's dialog creates a group
        shadowOf(helper).clickMenuItem(R.id.action_add_group);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Project");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait covers both the PBX and the local list, and the new group is listed after the
        // two that exist already.
        StandIn.waitFor(() -> group("Project") != null && list.getAdapter().getItemCount() == 3);
        assertEquals(List.of("Favorites", "Team", "Project"), texts(layout(list), R.id.name));

        // the Team row opens its members: Carol taken out, Dan put in
        list.getChildAt(1).performClick();
        HelperActivity select = Robolectric.buildActivity(HelperActivity.class,
                shadowOf(helper).getNextStartedActivity()).setup().get();
        StandIn.idle();
        RecyclerView rows = layout(findFragment(select, ContactsSelectFragment.class).getRecyclerView());
        // The select screen lists every contact as "First Last" and checks the current members.
        // Carol, a member, is clicked off and Dan is clicked on.
        assertEquals(List.of("Bob Baker", "Carol Clark", "Dan Dorn"), texts(rows, R.id.name));
        assertTrue(((CheckBox) rows.getChildAt(1).findViewById(R.id.checkbox)).isChecked());
        rows.getChildAt(1).performClick();
        rows.getChildAt(2).performClick();
        shadowOf(select).clickMenuItem(R.id.action_done);
        // Done writes the new member list to the PBX, and after that the local group no longer
        // contains Carol's contact c2.
        StandIn.waitFor(() -> members("team").equals(List.of("c1", "c3")));
        StandIn.waitFor(() -> !Data.getContactGroups().getByServerName("team").containsContact(
                Data.getAddressBook().getContactByBookId("c2")));

        // a long press deletes a group once asked; the favourites group is not offered
        layout(list).getChildAt(0).performLongClick();
        // A long press on the favourites row opens no dialog, so the latest dialog is still the
        // add dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        list.getChildAt(2).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> group("Project") == null);
        // Deleting Project leaves the other groups in place on the PBX.
        assertNotNull(group(""));
    }

    private static RecyclerView layout(RecyclerView list) {
        // An exact size of 480 by 2000 gives the list room for all of its rows; without measure
        // and layout it has no children to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static <T extends Fragment> T findFragment(HelperActivity activity, Class<T> type) {
        // Returns the first fragment of the given type, and fails the test with an AssertionError
        // that names the type when there is none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    // ---------------------------------------------------------------------------------------------
    // the phone's own contacts

    /** The phone's contacts provider: contacts with one name row and one phone row each. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Shared static rows, each {id, given name, family name, number}; tests clear and fill the
         * list before the provider is queried.
         */
        static final List<String[]> CONTACTS = new ArrayList<>();   // id, given, family, number
        /**
         * Takes the digits after "contact_id =" in a selection, with or without a quote, so
         * "contact_id = '7'" gives 7.
         */
        private static final Pattern ID = Pattern.compile("contact_id\\s*=\\s*'?(\\d+)");

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String path = uri.getPath();
            // A null selection matches no id, so the data queries then return empty cursors.
            Matcher m = ID.matcher(selection == null ? "" : selection);
            String id = m.find() ? m.group(1) : null;
            MatrixCursor c;
            // The contacts query lists every id, while phone and name rows come back only for the
            // contact id in the selection.
            if (path.startsWith("/contacts")) {
                c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID});
                for (String[] row : CONTACTS) {
                    c.addRow(new Object[] {row[0]});
                }
            } else if (path.startsWith("/data/phones")) {
                c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE});
                for (String[] row : CONTACTS) {
                    if (row[0].equals(id)) {
                        // Every number is reported as TYPE_MOBILE.
                        c.addRow(new Object[] {row[3], ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE});
                    }
                }
            } else if (path.startsWith("/data")) {
                c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME});
                for (String[] row : CONTACTS) {
                    if (row[0].equals(id)) {
                        c.addRow(new Object[] {row[1], row[2]});
                    }
                }
            } else {
                // Any other path, such as raw contacts, gets an empty cursor with a CONTACT_ID
                // column.
                c = new MatrixCursor(new String[] {ContactsContract.RawContacts.CONTACT_ID});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are ignored: insert returns null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void phoneContactsJoinThePageAndFollowChanges() {
        // The list is static, so it is emptied first to drop any rows left by an earlier test.
        PhoneContacts.CONTACTS.clear();
        PhoneContacts.CONTACTS.add(new String[] {"7", "Erin", "Evans", "+491705555555"});
        // Registered under the contacts authority, so the app's reads of phone contacts reach
        // PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // Granted before the page opens, so the read at start-up is allowed.
        shadowOf(MobileClientApp.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);

        ContactsFragment page = openContactsPage(3);
        // read at start once the permission is there, and again on every change
        MobileClientApp.registerLocalContentObservers();
        MobileClientApp.getInstance().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        StandIn.waitFor(() -> page.getAdapter().getItemCount() == 4);
        assertEquals(List.of("Baker, Bob", "Clark, Carol", "Dorn, Dan", "Evans, Erin"), shownNames(page));
        Contact erin = Data.getAddressBook().getContactByNumber("+491705555555");
        assertTrue(erin.isLocal());
        // Erin is marked as local, and her number's type is stored as 200.
        assertEquals(200, erin.numberList.get(0).type);

        PhoneContacts.CONTACTS.add(new String[] {"8", "Abe", "Ames", "+491706666666"});
        MobileClientApp.getInstance().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        StandIn.waitFor(() -> page.getAdapter().getItemCount() == 5);
        // A second change adds Abe, who sorts first by last name.
        assertEquals("Ames, Abe", shownNames(page).get(0));
    }
}
