/*
 * mAll holds the merged, sorted server and phone contacts, and mShown the subset matching the
 * current query. mShown is one list object shared by the base RecyclerViewFragment and the
 * adapter, so showList refills it in place and never replaces it. updateList rebuilds mAll from
 * the data model on resume and after address book changes, then calls showList; a new search query
 * only calls showList. Presence changes just redraw the rows, without a reload, and onPageEntered
 * sends the PAL requests when the page is entered.
 */
package quatezo.android.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.app.ServerInfo;
import quatezo.android.datamodel.AddressBook;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.navigation.OnCreateOptionsMenuListener;
import quatezo.android.service.PalServiceListener;
import quatezo.android.ui.RecyclerViewFragment;

/**
 * The contacts page of the main screen: the address book of the server with the phone's own
 * contacts, sorted by name, with the letter bar, search, presence and pictures. A row opens the
 * contact's details. Entering the page fetches what changed in the address book since the last
 * fetch and asks for the presence of the listed users.
 */
public class ContactsFragment extends RecyclerViewFragment implements OnCreateOptionsMenuListener {

    private static final String LOG_TAG = "ContactsFragment";

    /**
     * Replaced as a whole by updateList, never changed in place.
     */
    private List<Contact> mAll = new ArrayList<>();
    /**
     * Must remain this same instance: the adapter and the base class keep it, and showList refills
     * it.
     */
    private final List<Contact> mShown = new ArrayList<>();   // shared with the adapter
    private ContactsRecyclerViewAdapter mAdapter;
    private SearchHelper mSearchHelper;
    /**
     * Kept so that showList can apply the current search again after a reload.
     */
    private String mQuery = "";
    private View mEmptyView;
    private final DataListener mDataListener = new LocalDataChangeListener();

    public ContactsFragment() {
        init(R.layout.contacts_select_fragment);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a root view none of the search or empty view setup is done.
        View root = super.onCreateView(inflater, container, savedInstanceState);
        if (root == null) {
            return null;
        }
        mEmptyView = root.findViewById(R.id.empty_layout);
        mSearchHelper = new SearchHelper(getActivity(), root, new SearchHelper.SearchHelperListener() {
            @Override
            public void onQueryTextChanged(String query) {
                mQuery = query;
                showList();
            }
        });
        // the page is made when it is first shown: its first entry
        onPageEntered();
        return root;
    }

    @Override
    public void setupModelAdapter() {
        // The adapter gets mShown itself, so refilling it and calling notifyDataSetChanged shows
        // the new contents.
        mAdapter = new ContactsRecyclerViewAdapter(getContext(), mShown, new GenericListViewOptions(), this);
        setModels(mShown);
        setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        Data.addListener(LOG_TAG, mDataListener);
        // Reloads on every resume, which picks up changes made while paused.
        updateList();
    }

    @Override
    public void onPause() {
        super.onPause();
        Data.removeListener(LOG_TAG);
    }

    /**
     * Called by the main screen when the page is shown.
     */
    public void onPageEntered() {
        // Without a PAL connection neither the address book fetch nor the presence query is sent.
        if (!AppUtility.canSendPalRequests()) {
            return;
        }
        MobileClientApp.sPalService.palGetAddressBook(ServerInfo.getContactsModifiedOn(), new PalServiceListener());
        // Contacts with an empty user id are skipped; if none remain, no presence query is
        // started.
        List<String> userIds = new ArrayList<>();
        for (Contact contact : mAll) {
            if (!contact.userId.isEmpty()) {
                userIds.add(contact.userId);
            }
        }
        if (!userIds.isEmpty()) {
            new ContactsRecyclerViewAdapter.QueryPresenceAsyncTask(userIds).execute();
        }
    }

    private void updateList() {
        // Server contacts first, then the phone's, and one sort by name mixes both kinds into a
        // single order.
        List<Contact> all = Data.getAddressBook().getContactList();
        all.addAll(Data.getAddressBook().getLocalContactList());
        Collections.sort(all, new AddressBook.NameComparator());
        mAll = all;
        showList();
    }

    private void showList() {
        // Refilled in place: a new list would not reach the adapter, which keeps this instance.
        mShown.clear();
        mShown.addAll(SearchHelper.filterContacts(mAll, mQuery));
        updateModels(mShown);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // The empty layout is shown whenever the filter leaves nothing, for an empty address book
        // as well as for a search without match.
        if (mEmptyView != null) {
            mEmptyView.setVisibility(mShown.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreateMainOptionsMenu(Menu menu, MenuInflater inflater) {
        // Before onCreateView there is no search helper and the menu gets no search entry.
        if (mSearchHelper != null) {
            mSearchHelper.inflateMenu(menu, inflater);
            mSearchHelper.setQueryHint(getString(R.string.menu_search_hint) + "...");
        }
    }

    @Override
    public boolean onMainOptionsItemSelected(MenuItem item) {
        // No item of this page is handled here, so the selection is left to others.
        return false;
    }

    private class LocalDataChangeListener extends GenericDataListener implements DataListener {
        @Override
        public void onAddressBookChange(AddressBook addressBook) {
            // An address book change rebuilds the list; a presence change only redraws the
            // existing rows.
            post(true);
        }

        @Override
        public void onUserPresenceChange(String userId) {
            post(false);
        }

        private void post(final boolean reload) {
            View view = getView();
            // Without a view the change is dropped; the next onResume reloads the list anyway.
            if (view == null) {
                return;
            }
            // Posting moves the work onto the view's UI thread, since the callbacks may come from
            // other threads.
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (reload) {
                        updateList();
                    } else if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }
}
