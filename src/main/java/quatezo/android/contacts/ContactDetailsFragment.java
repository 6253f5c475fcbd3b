/*
 * Reads its three arguments once in onCreate and then rebuilds every view from scratch in
 * updateViews, which runs on each resume and whenever the data model reports an address book
 * change or a presence change of the shown user. Each updateViews looks the contact up again, so a
 * changed or removed entry in the address book is followed; without a contact it falls back to the
 * passed name and number and hides everything that needs one. The data listener is added in
 * onResume and removed in onPause under the log tag as its key, and its callbacks move onto the UI
 * thread before touching views. Number rows and buttons hand calls, video calls, chats and
 * favourite changes to ModuleManager, MobileClientApp and the PAL service.
 */
package quatezo.android.contacts;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.R;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.AddressBook;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.Favorite;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.datamodel.PhoneNumber;
import quatezo.android.util.Utilities;

/**
 * Shows one contact: picture or initials, name, company or job title, presence, address, groups
 * and the phone numbers, each of which dials when tapped. The contact is given by the argument
 * "bookId"; without a known contact the arguments "name" and "number" are shown. The number of
 * the argument "number" is set in bold.
 */
public class ContactDetailsFragment extends Fragment {

    private static final String LOG_TAG = "ContactDetailsFragment";

    public static final String ARG_BOOK_ID = "bookId";
    public static final String ARG_NUMBER = "number";
    public static final String ARG_NAME = "name";

    /**
     * Empty strings rather than null as defaults, so the isEmpty checks below need no null guard
     * when an argument is absent.
     */
    private String mBookId = "";
    private String mNumber = "";
    private String mName = "";
    /**
     * Replaced on each updateViews; the listener reads it to match presence changes against the
     * shown user.
     */
    private Contact mContact;
    /**
     * Null until onCreateView; updateViews returns early while it is null, so a data callback
     * before the view exists does nothing.
     */
    private View mRoot;
    /**
     * One instance for the fragment's life, so the listener removed in onPause is the same one
     * added in onResume.
     */
    private final DataListener mDataListener = new LocalDataChangeListener();

    public ContactDetailsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getString with a default yields "" both for a missing key and for a key
            // mapped to null.
            mBookId = args.getString(ARG_BOOK_ID, "");
            mNumber = args.getString(ARG_NUMBER, "");
            mName = args.getString(ARG_NAME, "");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here: the fragment manager puts the returned view into the container
        // itself.
        mRoot = inflater.inflate(R.layout.contact_details_fragment, container, false);
        // the details cover the list below them: touches must not fall through
        mRoot.setClickable(true);
        return mRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        // updateViews runs right after registering, so changes made while the fragment was paused
        // are shown on return.
        Data.addListener(LOG_TAG, mDataListener);
        updateViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused no refresh happens; onResume catches up.
        Data.removeListener(LOG_TAG);
    }

    /**
     * The contact of the arguments: by bookId, else by the number; null if unknown.
     */
    static Contact findContact(AddressBook addressBook, String bookId, String number) {
        // The book id wins; the number is only tried when the id is null, empty or unknown.
        // Example: bookId "" and number "100" skip the first lookup and search by "100"; with both
        // empty the result is null.
        Contact contact = null;
        if (bookId != null && !bookId.isEmpty()) {
            contact = addressBook.getContactByBookId(bookId);
        }
        if (contact == null && number != null && !number.isEmpty()) {
            contact = addressBook.getContactByNumber(number);
        }
        return contact;
    }

    void updateViews() {
        if (mRoot == null) {
            return;
        }
        // Looked up each time rather than kept, so a contact deleted from the address book
        // switches the screen to the fallback display on the next refresh.
        mContact = findContact(Data.getAddressBook(), mBookId, mNumber);

        TextView nameView = mRoot.findViewById(R.id.name);
        TextView titleView = mRoot.findViewById(R.id.name_title);
        TextView initialsView = mRoot.findViewById(R.id.contactInitials);
        ImageView imageView = mRoot.findViewById(R.id.contactListImage);
        TextView addressView = mRoot.findViewById(R.id.address);
        TextView groupsView = mRoot.findViewById(R.id.groups);
        LinearLayout numberList = mRoot.findViewById(R.id.number_list);
        View chatButton = mRoot.findViewById(R.id.button_chat);
        View videoButton = mRoot.findViewById(R.id.button_video);
        Button favoriteButton = mRoot.findViewById(R.id.button_favorite);

        // Rows are rebuilt on every call; without clearing, each refresh would append a second
        // set. The picture is reset so an earlier contact's image cannot remain; the async task
        // below may replace it.
        numberList.removeAllViews();
        imageView.setImageResource(R.drawable.user_profile_image);

        if (mContact == null) {
            nameView.setText(mName.isEmpty() ? getString(R.string.contact_unknown) : mName);
            titleView.setVisibility(View.GONE);
            initialsView.setVisibility(View.GONE);
            addressView.setVisibility(View.GONE);
            groupsView.setVisibility(View.GONE);
            chatButton.setVisibility(View.GONE);
            videoButton.setVisibility(View.GONE);
            favoriteButton.setVisibility(View.GONE);
            ContactsUtility.updatePresenceViews(null, true, true,
                    (TextView) mRoot.findViewById(R.id.presence_text), (ImageView) mRoot.findViewById(R.id.presence_image),
                    mRoot.findViewById(R.id.presence_status), mRoot.findViewById(R.id.presence_layout),
                    (TextView) mRoot.findViewById(R.id.presence_note));
            // A row only for a non-empty number; with neither contact nor number the list stays
            // empty.
            if (!mNumber.isEmpty()) {
                addNumberRow(numberList, "", mNumber);
            }
            return;
        }

        nameView.setText(mContact.getFullName());
        String title = mContact.getCompanyOrJobTitle();
        titleView.setVisibility(title.isEmpty() ? View.GONE : View.VISIBLE);
        titleView.setText(title);

        // Initials are the default; they are hidden only when a picture will be loaded, which
        // needs a server contact (not local) that has one and the user setting for pictures
        // switched on.
        initialsView.setVisibility(View.VISIBLE);
        initialsView.setText(mContact.getInitials());
        initialsView.setBackgroundResource(mContact.getInititialsBackgroundResource());
        if (!mContact.isLocal() && mContact.hasPicture() && UserInfo.showUserPictures()) {
            initialsView.setVisibility(View.GONE);
            new ContactsRecyclerViewAdapter.UpdateImageAsyncTask(mContact, imageView).execute();
        }

        ContactsUtility.updatePresenceViews(mContact.userId, true, true,
                (TextView) mRoot.findViewById(R.id.presence_text), (ImageView) mRoot.findViewById(R.id.presence_image),
                mRoot.findViewById(R.id.presence_status), mRoot.findViewById(R.id.presence_layout),
                (TextView) mRoot.findViewById(R.id.presence_note));

        String address = mContact.getFullAddress();
        addressView.setVisibility(address.isEmpty() ? View.GONE : View.VISIBLE);
        addressView.setText(address);

        // The group line is only shown for contacts that can belong to groups; others hide it.
        if (mContact.canHaveGroups()) {
            groupsView.setVisibility(View.VISIBLE);
            groupsView.setText(getString(R.string.contact_groups, mContact.getAssignableGroupNames()));
        } else {
            groupsView.setVisibility(View.GONE);
        }

        // Every number of the contact gets a row; addNumberRow sets the one equal to the argument
        // number in bold.
        for (PhoneNumber phoneNumber : mContact.numberList) {
            addNumberRow(numberList, phoneNumber.getLanguageString(), phoneNumber.number);
        }

        // A final copy for the listeners: mContact is replaced by the next updateViews, while each
        // listener keeps the contact it was built for.
        final Contact contact = mContact;
        if (contact.canChat()) {
            chatButton.setVisibility(View.VISIBLE);
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check keeps a tap after the fragment has left its activity from reaching
                    // requireActivity, which would throw.
                    Activity activity = getActivity();
                    if (activity != null) {
                        MobileClientApp.openChat(contact, requireActivity().getSupportFragmentManager());
                    }
                }
            });
        } else {
            chatButton.setVisibility(View.GONE);
        }

        // video as the recents offer it: not for phone contacts, and only with the server's VIDEO
        final String videoNumber = mNumber.isEmpty() ? contact.getDefaultNumber() : mNumber;
        // The argument number wins, else the contact's default. Example: opened with number "" for
        // a server contact whose default is "200", with VIDEO available, shows the button and
        // calls "200"; an empty default hides it.
        boolean video = !contact.isLocal() && ServerInfo.isServerFeatureAvailable("VIDEO") && !videoNumber.isEmpty();
        videoButton.setVisibility(video ? View.VISIBLE : View.GONE);
        videoButton.setOnClickListener(v -> ModuleManager.getModuleManager().getDialerInterface().placeVideoCall(videoNumber));

        // the favourites group of the server; its answer reads the groups and favourites again
        final boolean favorite = contact.isFavorite();
        // The button's text and its click action both use the favourite state captured when the
        // views were built.
        favoriteButton.setVisibility(contact.canBeFavorite() ? View.VISIBLE : View.GONE);
        favoriteButton.setText(favorite ? R.string.contact_favorite_remove : R.string.contact_favorite_add);
        favoriteButton.setOnClickListener(v -> {
            // Not connected: only a toast, nothing is sent and the button keeps its text.
            if (!AppUtility.canSendPalRequests()) {
                Utilities.showToast(R.string.im_not_connected);
                return;
            }
            ArrayList<Favorite> change = new ArrayList<>();
            // Removing sends the contact's existing Favorite entry, adding a new one made from its
            // book id; the one-element list goes into the second argument to remove or the first
            // to add, the other being empty. Example: favourite true sends ([], [entry]).
            change.add(favorite ? contact.getFavorite() : new Favorite(contact.bookId, ""));
            MobileClientApp.sPalService.palModifyContactGroup(favorite ? new ArrayList<Favorite>() : change,
                    favorite ? change : new ArrayList<Favorite>());
        });
    }

    /**
     * type is shown as the row's label; the fallback display passes "".
     */
    private void addNumberRow(LinearLayout numberList, String type, final String number) {
        View row = getLayoutInflater().inflate(R.layout.contact_number_item, numberList, false);
        TextView typeView = row.findViewById(R.id.number_type);
        TextView numberView = row.findViewById(R.id.number);
        typeView.setText(type);
        numberView.setText(number);
        // A null typeface with a style picks the default family in that style; with mNumber empty,
        // only an empty number would match.
        numberView.setTypeface(null, number.equals(mNumber) ? Typeface.BOLD : Typeface.NORMAL);
        View.OnClickListener dial = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClientLog.i(LOG_TAG, "call " + number);
                ModuleManager.getModuleManager().getDialerInterface().placeCall(number, false);
            }
        };
        // Row and call button share one listener, so a tap on either dials the same number.
        row.setOnClickListener(dial);
        row.findViewById(R.id.callButton).setOnClickListener(dial);
        numberList.addView(row);
    }

    /**
     * Only these two callbacks are overridden; the others keep GenericDataListener's behaviour.
     */
    private class LocalDataChangeListener extends GenericDataListener implements DataListener {
        @Override
        public void onUserPresenceChange(String userId) {
            // Presence of other users is ignored; only the shown contact's user id triggers a
            // refresh.
            if (mContact != null && mContact.userId.equals(userId)) {
                refresh();
            }
        }

        @Override
        public void onAddressBookChange(AddressBook addressBook) {
            refresh();
        }

        /**
         * Callbacks are handed to the UI thread before updateViews touches views; when the
         * fragment has no activity the change is dropped, and the next onResume reloads anyway.
         */
        private void refresh() {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateViews();
                    }
                });
            }
        }
    }
}
