/*
 * Keeps a list of contact groups in step with the shared Data store: onResume registers a listener
 * under LOG_TAG and rebuilds the list, onPause removes it, and every rebuild goes through
 * updateList on the UI thread. Adding and deleting both check canSendPalRequests first, then send
 * the request through sPalService, change the local group set, save it with writeContactGroups,
 * announce it with onContactGroupsChanged and rebuild. Without a connection only a toast is shown
 * and nothing changes locally.
 */
package quatezo.android.contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.ContactGroup;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.navigation.HelperActivity;
import quatezo.android.util.Utilities;

/**
 * Lists the user's contact groups with their member counts. Tapping a group edits its members,
 * a long press deletes it (not the favourites), and the menu creates a new group.
 */
public class GroupManagementFragment extends Fragment {

    private static final String LOG_TAG = "GroupManagementFragment";

    /**
     * Null until onCreateView runs; updateList returns early while it is null.
     */
    private RecyclerView mRecyclerView;
    private View mEmptyView;
    /**
     * Created once with the fragment and set on each new RecyclerView, so it outlives a recreated
     * view.
     */
    private final GroupAdapter mAdapter = new GroupAdapter();
    /**
     * One instance, added under the LOG_TAG key in onResume and removed by that key in onPause.
     */
    private final DataListener mDataListener = new LocalDataChangeListener();

    public GroupManagementFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called and the add-group action
        // never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.group_management_fragment, container, false);
        mEmptyView = root.findViewById(R.id.empty_layout);
        mRecyclerView = root.findViewById(R.id.group_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));
        mRecyclerView.setAdapter(mAdapter);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        Data.addListener(LOG_TAG, mDataListener);
        // Rebuilding right after registering also picks up changes made while paused, such as
        // edits on the members screen started by openMembers.
        updateList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removed by key, so no refresh runs while another screen is in front.
        Data.removeListener(LOG_TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.group_management, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_group) {
            askNewGroupName();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateList() {
        if (mRecyclerView == null) {
            return;
        }
        // The adapter gets its own list, so later changes to the store's list don't move rows
        // under it until the next updateList.
        List<ContactGroup> groups = new ArrayList<>(Data.getContactGroups().getGroupList());
        mAdapter.setItems(groups);
        // The empty view follows the same snapshot the adapter shows.
        mEmptyView.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * @return the number of contacts of the address book that are in the group
     */
    static int countMembers(ContactGroup group, List<Contact> contacts) {
        // Each contact is counted at most once: with three contacts of which two are in the group
        // the result is 2. It runs for every bound row, so the cost grows with groups times
        // contacts.
        int count = 0;
        for (Contact contact : contacts) {
            if (group.containsContact(contact)) {
                count++;
            }
        }
        return count;
    }

    private void openMembers(ContactGroup group) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, HelperActivity.class);
        intent.putExtra(HelperActivity.ARG_FRAGMENT, HelperActivity.CONTACTGROUP_CONTACTS_ADD);
        // The select screen is told the group by its server name, the same key getByServerName and
        // remove use.
        intent.putExtra(ContactsSelectFragment.ARG_CONTACT_GROUP, group.getServerName());
        startActivity(intent);
    }

    private void askNewGroupName() {
        final Context context = getActivity();
        if (context == null) {
            return;
        }
        // Built in code and final so the save handler can read it after the dialog closes.
        final EditText nameEdit = new EditText(context);
        nameEdit.setSingleLine(true);
        nameEdit.setHint(R.string.contact_group_name_hint);
        new AlertDialog.Builder(context, AppUtility.getDialogTheme())
                .setTitle(R.string.contact_group_add)
                .setView(nameEdit)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed here, so a name of blanks only reaches addGroup as empty and is
                        // ignored.
                        addGroup(nameEdit.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Creates the group on the server (a modification of a group not known yet) and here.
     */
    private void addGroup(String name) {
        if (name.isEmpty()) {
            return;
        }
        // The typed name is checked against server names because the new group is built with that
        // name in both of its first two arguments.
        if (Data.getContactGroups().getByServerName(name) != null) {
            Utilities.showToast(R.string.contact_group_exists);
            return;
        }
        // Checked before any local change, so no group is stored here unless the request was sent.
        if (!AppUtility.canSendPalRequests()) {
            Utilities.showToast(R.string.im_not_connected);
            return;
        }
        // The current group count goes in as the third argument; with four groups the new one gets
        // 4.
        ContactGroup group = new ContactGroup(name, name, Data.getContactGroups().size());
        // Sent with two empty contact lists, so the request carries no members.
        MobileClientApp.sPalService.palModifyContactGroup(group, new ArrayList<Contact>(), new ArrayList<Contact>());
        Data.getContactGroups().add(group);
        Data.writeContactGroups();
        Data.onContactGroupsChanged();
        updateList();
    }

    private void confirmDelete(final ContactGroup group) {
        Context context = getActivity();
        // The favourites group gets no dialog; the long press is still consumed.
        if (context == null || group.isFavoritesGroup()) {
            return;
        }
        new AlertDialog.Builder(context, AppUtility.getDialogTheme())
                .setMessage(getString(R.string.contact_group_delete_question, group.getDisplayName()))
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteGroup(group);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void deleteGroup(ContactGroup group) {
        // Checked again at confirm time, since the dialog may stay open while the connection
        // drops.
        if (!AppUtility.canSendPalRequests()) {
            Utilities.showToast(R.string.im_not_connected);
            return;
        }
        ClientLog.i(LOG_TAG, "delete group " + group.getServerName());
        MobileClientApp.sPalService.palDeleteContactGroup(group);
        // Removed by server name, the key used throughout this class.
        Data.getContactGroups().remove(group.getServerName());
        Data.writeContactGroups();
        Data.onContactGroupsChanged();
        updateList();
    }

    /**
     * Only group changes lead to a refresh here.
     */
    private class LocalDataChangeListener extends GenericDataListener implements DataListener {
        @Override
        public void onContactGroupsChange() {
            refresh();
        }

        @Override
        public void onContactGroupChange(ContactGroup group) {
            refresh();
        }

        private void refresh() {
            FragmentActivity activity = getActivity();
            // getActivity is null once the fragment is detached; the change is then skipped, and
            // the next onResume rebuilds anyway.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateList();
                    }
                });
            }
        }
    }

    private class GroupAdapter extends RecyclerView.Adapter<GroupViewHolder> {
        private List<ContactGroup> mItems = new ArrayList<>();

        void setItems(List<ContactGroup> items) {
            // The list reference is replaced and every row redrawn; no per-item change events are
            // sent.
            mItems = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @NonNull
        @Override
        public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_group_item, parent, false);
            return new GroupViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final GroupViewHolder holder, int position) {
            ContactGroup group = mItems.get(position);
            holder.name.setText(group.getDisplayName());
            // The count is worked out at bind time from the current address book, so it is only as
            // fresh as the last bind.
            holder.count.setText(String.valueOf(countMembers(group, Data.getAddressBook().getContactList())));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when tapped, not captured at bind time, since rows can
                    // move after binding; NO_POSITION means the holder no longer has a row and the
                    // tap is dropped.
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        openMembers(mItems.get(pos));
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        confirmDelete(mItems.get(pos));
                    }
                    // True in every case, so a long press never also counts as a tap.
                    return true;
                }
            });
        }
    }

    private static class GroupViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView count;

        GroupViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            count = view.findViewById(R.id.group_count);
        }
    }
}
