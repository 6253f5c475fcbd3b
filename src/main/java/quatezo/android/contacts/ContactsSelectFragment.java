/*
 * onCreate settles the mode, resolves the group, builds the sorted candidate list and preselects
 * current members, all before any view exists. Selection lives in mSelected, keyed by book id,
 * apart from the list shown: a search replaces mShown, but contacts checked and then filtered out
 * stay selected, and done walks all candidates rather than the visible ones. SelectAdapter reads
 * the mShown field on every call, so a replaced list is picked up after notifyDataSetChanged. A
 * tap either opens a chat and closes the activity or toggles a check; done then returns jabber ids
 * or sends the group differences.
 */
package quatezo.android.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.datamodel.AddressBook;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.ContactGroup;
import quatezo.android.datamodel.Data;
import quatezo.android.ui.RecyclerViewFastScroller;
import quatezo.android.ui.RecyclerViewFragment;
import quatezo.android.util.Utilities;

/**
 * Picks contacts, in one of three modes given by the arguments:
 * - "isChat": a contact to chat with, which opens the chat; with "isGroupChat" several contacts,
 *   whose jabber ids are handed back to the caller as the result (EXTRA_JABBER_IDS);
 * - "contactGroup" (a group's server name): the members of that contact group;
 * - no argument: the favourites.
 * For groups and favourites the members are preselected and "done" sends the changes to the
 * server.
 */
public class ContactsSelectFragment extends RecyclerViewFragment {

    private static final String LOG_TAG = "ContactsSelectFragment";

    public static final String ARG_IS_CHAT = "isChat";
    /**
     * Matters only together with isChat: isSingleChoice is true only for a chat without this flag.
     */
    public static final String ARG_IS_GROUP_CHAT = "isGroupChat";
    public static final String ARG_CONTACT_GROUP = "contactGroup";
    /**
     * Result of a group chat selection: the chosen contacts' jabber ids (String array).
     */
    public static final String EXTRA_JABBER_IDS = "jabberIds";

    private boolean mIsChat;
    private boolean mIsGroupChat;
    /**
     * Stays null in chat mode; in the other modes it is always set, from the stored groups or
     * newly made.
     */
    private ContactGroup mGroup;
    private List<Contact> mCandidates = new ArrayList<>();
    private List<Contact> mShown = new ArrayList<>();
    /**
     * Book ids of the checked contacts, including any hidden by the current search.
     */
    private final Set<String> mSelected = new HashSet<>();
    private SearchHelper mSearchHelper;
    private SelectAdapter mAdapter;
    private View mEmptyView;

    public ContactsSelectFragment() {
        init(R.layout.contacts_select_fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mIsChat = args.getBoolean(ARG_IS_CHAT, false);
            mIsGroupChat = args.getBoolean(ARG_IS_GROUP_CHAT, false);
        }
        // With no arguments at all mIsChat is false, so this branch looks up a group by the empty
        // name.
        if (!mIsChat) {
            String groupName = args != null ? args.getString(ARG_CONTACT_GROUP, "") : "";
            mGroup = Data.getContactGroups().getByServerName(groupName);
            if (mGroup == null) {
                // the favourites group is addressed by the empty name
                mGroup = new ContactGroup(groupName, "", 0);
            }
        }
        // Only the server's address book is offered; the phone's own contacts are not candidates.
        mCandidates = getCandidates(Data.getAddressBook().getContactList(), mIsChat, mGroup);
        // Group and favourite modes start with the current members checked; chat mode starts with
        // none.
        if (mGroup != null) {
            for (Contact contact : mCandidates) {
                if (mGroup.containsContact(contact)) {
                    mSelected.add(contact.bookId);
                }
            }
        }
        // A copy, so that filtering and replacing mShown never changes mCandidates.
        mShown = new ArrayList<>(mCandidates);
        setHasOptionsMenu(true);
    }

    /**
     * The contacts that can be picked, sorted by name: for chats those one can chat with, for
     * favourites those that can be favourites, for other groups those that can be in groups. The
     * user's own entry is never offered.
     */
    static List<Contact> getCandidates(List<Contact> contacts, boolean isChat, ContactGroup group) {
        List<Contact> list = new ArrayList<>();
        for (Contact contact : contacts) {
            // The user's own entry is dropped before any mode check.
            if (contact.isMe()) {
                continue;
            }
            boolean ok;
            if (isChat) {
                ok = contact.canChat();
            } else if (group != null && group.isFavoritesGroup()) {
                ok = contact.canBeFavorite();
            } else {
                ok = contact.canHaveGroups();
            }
            if (ok) {
                list.add(contact);
            }
        }
        Collections.sort(list, new AddressBook.NameComparator());
        return list;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        if (root == null) {
            return null;
        }
        mEmptyView = root.findViewById(R.id.empty_layout);
        mSearchHelper = new SearchHelper(getActivity(), root, new SearchHelper.SearchHelperListener() {
            @Override
            public void onQueryTextChanged(String query) {
                // filterContacts returns a new list; mShown is replaced and updateModels hands it
                // to the base class, while the adapter reads the field directly.
                mShown = SearchHelper.filterContacts(mCandidates, query);
                updateModels(mShown);
                mAdapter.notifyDataSetChanged();
                updateEmptyView();
            }
        });
        // Sets the empty state before any search, for an empty candidate list.
        updateEmptyView();
        return root;
    }

    @Override
    public void setupModelAdapter() {
        mAdapter = new SelectAdapter();
        setModels(mShown);
        setAdapter(mAdapter);
    }

    private void updateEmptyView() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(mShown.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (mSearchHelper != null) {
            mSearchHelper.inflateMenu(menu, inflater);
            mSearchHelper.setQueryHint(getString(R.string.menu_search_hint) + "...");
        }
        // The done action only in multiple choice modes; single choice closes on the first tap.
        if (!isSingleChoice()) {
            inflater.inflate(R.menu.contacts_select, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            done();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isSingleChoice() {
        return mIsChat && !mIsGroupChat;
    }

    /**
     * Single choice opens the chat and closes the activity. Otherwise the tap toggles: remove
     * returns false when the id was not checked, so it is added. Example: book id "7" unchecked
     * gets checked, a second tap unchecks it; notifyItemChanged redraws only that row's box.
     */
    private void onContactClicked(Contact contact, int position) {
        if (isSingleChoice()) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            MobileClientApp.openChat(contact, requireActivity().getSupportFragmentManager());
            activity.finish();
            return;
        }
        if (!mSelected.remove(contact.bookId)) {
            mSelected.add(contact.bookId);
        }
        mAdapter.notifyItemChanged(position);
    }

    private void done() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (mIsChat) {
            // Ids are collected in candidate order, sorted by name, not in tap order, and include
            // checked contacts the current search hides.
            ArrayList<String> jabberIds = new ArrayList<>();
            for (Contact contact : mCandidates) {
                if (mSelected.contains(contact.bookId)) {
                    jabberIds.add(contact.getJabberId());
                }
            }
            Intent result = new Intent();
            result.putExtra(EXTRA_JABBER_IDS, jabberIds.toArray(new String[0]));
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
            return;
        }

        // Only differences are sent. Example: members A and B, checked B and C, give added C and
        // removed A; B stays untouched.
        ArrayList<Contact> added = new ArrayList<>();
        ArrayList<Contact> removed = new ArrayList<>();
        for (Contact contact : mCandidates) {
            boolean member = mGroup.containsContact(contact);
            boolean selected = mSelected.contains(contact.bookId);
            if (selected && !member) {
                added.add(contact);
            } else if (!selected && member) {
                removed.add(contact);
            }
        }
        // With nothing changed the activity just closes, with no request and no connection needed.
        // Without a connection a toast is shown and the screen stays open with the selection kept.
        if (!added.isEmpty() || !removed.isEmpty()) {
            if (!AppUtility.canSendPalRequests()) {
                Utilities.showToast(R.string.im_not_connected);
                return;
            }
            ClientLog.i(LOG_TAG, "group " + mGroup.getServerName() + ": add " + added.size() + ", remove " + removed.size());
            // The local group is changed right after the request is sent, without waiting for the
            // server's answer.
            MobileClientApp.sPalService.palModifyContactGroup(mGroup, added, removed);
            for (Contact contact : added) {
                // Every member added here gets "BUSINESS" as its second value.
                mGroup.addMember(contact.bookId, "BUSINESS");
            }
            for (Contact contact : removed) {
                mGroup.removeMember(contact.bookId);
            }
            // The local copy is written out and then the change is announced through Data.
            Data.writeContactGroups();
            Data.onContactGroupChanged(mGroup);
        }
        activity.finish();
    }

    private class SelectAdapter extends RecyclerView.Adapter<SelectViewHolder>
            implements RecyclerViewFastScroller.SectionedAdapter {

        /**
         * Reads the field each time, so the list that replaced mShown after a search is counted.
         */
        @Override
        public int getItemCount() {
            return mShown.size();
        }

        @Override
        public String getSectionName(int position) {
            // The fast scroller labels a position with the contact's first letter in upper case.
            return mShown.get(position).getFirstLetter().toUpperCase();
        }

        @NonNull
        @Override
        public SelectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_select_item, parent, false);
            return new SelectViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final SelectViewHolder holder, int position) {
            final Contact contact = mShown.get(position);
            holder.name.setText(contact.getFullName());
            holder.initials.setText(contact.getInitials());
            holder.initials.setBackgroundResource(contact.getInititialsBackgroundResource());
            // Checkboxes are hidden in single choice mode, where a tap opens the chat instead.
            holder.checkBox.setVisibility(isSingleChoice() ? View.GONE : View.VISIBLE);
            holder.checkBox.setChecked(mSelected.contains(contact.bookId));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, not at bind time, because a search can
                    // move rows; NO_POSITION means the row is being removed, and the tap is
                    // ignored.
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        onContactClicked(mShown.get(pos), pos);
                    }
                }
            });
        }
    }

    private static class SelectViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView initials;
        final CheckBox checkBox;

        /**
         * The views are looked up once per holder, not on each bind.
         */
        SelectViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            initials = view.findViewById(R.id.contactInitials);
            checkBox = view.findViewById(R.id.checkbox);
        }
    }
}
