/*
 * Shows a scrolling list of grouped call logs for one filter, rebuilt from Data by updateList, and
 * keeps at most one row expanded through mExpandedPosition. Tapping a row expands it, registers a
 * back-key listener with the main activity that collapses it again, marks the group seen locally
 * and on the server, and opens any attached message from its local file or after downloading it.
 * The data listener is added in onResume and removed in onPause; call log and message changes
 * rebuild the list, while seen and address book changes only rebind rows, both posted to the UI
 * thread. The filter comes from this fragment's own options menu when it has a toolbar, or from
 * setFilter, and is persisted in UserInfo.
 */
package quatezo.android.recents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.AddressBook;
import quatezo.android.datamodel.CallLog;
import quatezo.android.datamodel.CallLogs;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.datamodel.GroupedCallLog;
import quatezo.android.datamodel.UmsMessage;
import quatezo.android.navigation.MainActivity;
import quatezo.android.navigation.OnCreateOptionsMenuListener;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseData;
import quatezo.android.service.ResponseDataList;
import quatezo.android.util.GenericListener;
import quatezo.android.util.Utilities;

/**
 * The list of grouped call logs and voice, fax and recording messages for one filter (the
 * CallLogs.FILTER_ codes). Tapping a row opens its actions (RecentsItem) and marks it as seen; an
 * opened message is downloaded and shown. A long press deletes the row's call logs and messages. Pulling down
 * queries the server for new call logs.
 */
public class CallLogFragment extends Fragment implements OnCreateOptionsMenuListener,
        SwipeRefreshLayout.OnRefreshListener {

    private static final String LOG_TAG = "CallLogFragment";
    /**
     * Key under which the back-key listener of an expanded row is registered and unregistered with
     * the main activity.
     */
    private static final String BACK_KEY_TAG = "RecentsItem";
    /**
     * Boolean argument read in onCreate; when it is absent the fragment keeps its own toolbar.
     */
    private static final String ARG_HAS_TOOLBAR = "hasToolbar";

    private boolean mHasToolbar = true;
    /**
     * One of the CallLogs.FILTER_ codes; setFilter compares against it so choosing the current
     * filter again does nothing.
     */
    private int mFilter;
    private RecyclerView mRecyclerView;
    private View mEmptyView;
    private SwipeRefreshLayout mSwipeContainer;
    /**
     * Created once with the fragment, so each view built in onCreateView gets the same adapter.
     */
    private final CallLogAdapter mAdapter = new CallLogAdapter();
    /**
     * Adapter position of the single expanded row, or NO_POSITION; onBindViewHolder reads it to
     * decide which row shows its header and buttons.
     */
    private int mExpandedPosition = RecyclerView.NO_POSITION;
    /**
     * Stays null until this fragment's own options menu is built, so updateFilterIcon does nothing
     * while the fragment sits in the recents tabs.
     */
    private MenuItem mFilterGroup;
    /**
     * A single instance, so the listener added in onResume under LOG_TAG is the one removed in
     * onPause.
     */
    private final DataListener mDataListener = new LocalDataChangeListener();

    public CallLogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the toolbar default of true is kept.
        if (args != null) {
            mHasToolbar = args.getBoolean(ARG_HAS_TOOLBAR, true);
        }
        // the container selects its tab before it can tell this fragment, so the stored filter
        // is the starting one
        mFilter = UserInfo.getCallLogFilter();
        // with its own toolbar the filter goes into the options menu; in the recents tabs the tabs
        // are the filter
        setHasOptionsMenu(mHasToolbar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.calllog_fragment, container, false);
        mEmptyView = root.findViewById(R.id.empty_layout);
        mRecyclerView = root.findViewById(R.id.calllog_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));
        mRecyclerView.setAdapter(mAdapter);
        mSwipeContainer = root.findViewById(R.id.swipe_container);
        mSwipeContainer.setOnRefreshListener(this);
        mSwipeContainer.setColorSchemeResources(R.color.app_blue);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added before the list is read, so a change arriving after registration
        // still leads to another refresh.
        Data.addListener(LOG_TAG, mDataListener);
        updateList();
    }

    @Override
    public void onPause() {
        super.onPause();
        Data.removeListener(LOG_TAG);
        // Collapsing also unregisters the back-key listener, so Back is not held by a row of a
        // paused page.
        collapse();
        // A spinner started by a pull is stopped here so it is not still showing when the page
        // returns.
        if (mSwipeContainer != null) {
            mSwipeContainer.setRefreshing(false);
        }
    }

    /**
     * Shows the call logs of another filter and stores it as the user's choice.
     */
    public void setFilter(int filter) {
        // Returning early skips persisting, collapsing and the scroll reset. For example,
        // switching from FILTER_ALL to FILTER_MISSED stores and persists the choice, swaps to the
        // selected-filter icon, rereads the list and scrolls to the top.
        if (filter == mFilter) {
            return;
        }
        ClientLog.i(LOG_TAG, "setFilter " + filter);
        mFilter = filter;
        UserInfo.setCallLogFilter(filter);
        UserInfo.makePersistant();
        collapse();
        updateFilterIcon();
        updateList();
        // Before onCreateView the view is null; updateList is then a no-op too, and onResume
        // builds the list later.
        if (mRecyclerView != null) {
            mRecyclerView.scrollToPosition(0);
        }
    }

    int getFilter() {
        return mFilter;
    }

    public void onPageEntered() {
        ClientLog.d(LOG_TAG, "onPageEntered");
        // Rereads the list each time the page comes into view.
        updateList();
    }

    public void onPageLeft() {
        ClientLog.d(LOG_TAG, "onPageLeft");
        collapse();
    }

    @Override
    public void onCreateMainOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the recents menu goes into the main screen's menu; of its items only mark-all-read
        // is handled below.
        inflater.inflate(R.menu.recents, menu);
    }

    @Override
    public boolean onMainOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_mark_all_read) {
            markAllAsSeen();
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Both menus are inflated: the filter items and the shared recents items.
        inflater.inflate(R.menu.calllogs, menu);
        inflater.inflate(R.menu.recents, menu);
        mFilterGroup = menu.findItem(R.id.calllog_filter);
        // The item for the current filter is checked; findItem returns null when the menu holds no
        // item with that id.
        MenuItem checked = menu.findItem(getFilterMenuId(mFilter));
        if (checked != null) {
            checked.setChecked(true);
        }
        updateFilterIcon();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Filter items are tried first; this relies on every FILTER_ code being non-negative,
        // since -1 marks all other items.
        int filter = getFilterForMenuId(item.getItemId());
        if (filter >= 0) {
            item.setChecked(true);
            setFilter(filter);
            return true;
        }
        if (onMainOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @return the filter of a filter menu item, or -1 for another item
     */
    static int getFilterForMenuId(int itemId) {
        if (itemId == R.id.calllog_filter_all) {
            return CallLogs.FILTER_ALL;
        } else if (itemId == R.id.calllog_filter_incoming) {
            return CallLogs.FILTER_INCOMING;
        } else if (itemId == R.id.calllog_filter_outgoing) {
            return CallLogs.FILTER_OUTGOING;
        } else if (itemId == R.id.calllog_filter_missed) {
            return CallLogs.FILTER_MISSED;
        }
        return -1;
    }

    private static int getFilterMenuId(int filter) {
        // The reverse of getFilterForMenuId; an unknown code falls back to the all item, e.g.
        // FILTER_MISSED maps to calllog_filter_missed and any unlisted value to
        // calllog_filter_all.
        switch (filter) {
            case CallLogs.FILTER_INCOMING:
                return R.id.calllog_filter_incoming;
            case CallLogs.FILTER_OUTGOING:
                return R.id.calllog_filter_outgoing;
            case CallLogs.FILTER_MISSED:
                return R.id.calllog_filter_missed;
            default:
                return R.id.calllog_filter_all;
        }
    }

    private void updateFilterIcon() {
        if (mFilterGroup != null) {
            // The plain filter icon shows only for FILTER_ALL; any narrower filter shows the
            // selected icon.
            mFilterGroup.setIcon(mFilter == CallLogs.FILTER_ALL ? R.drawable.ic_menu_filter : R.drawable.ic_menu_filter_selected);
        }
    }

    @Override
    public void onRefresh() {
        // Offline no request is made, so no response would ever stop the spinner; it is stopped
        // here instead.
        if (!AppUtility.canSendPalRequests()) {
            Utilities.showToast(R.string.network_unavailable);
            mSwipeContainer.setRefreshing(false);
            return;
        }
        // The query starts from the timestamp the call logs give as the next one to ask for.
        MobileClientApp.sPalService.palQueryCallLogsAndUms(Data.getCallLogs().nextQueryTimestamp(), new PalServiceListener() {
            @Override
            public void onQueryCallLogsResponse(ResponseDataList responseDataList, long timestamp) {
                super.onQueryCallLogsResponse(responseDataList, timestamp);
                // The response may arrive off the UI thread, so the spinner is stopped through
                // runOnUiThread; a detached fragment has no activity and does nothing.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mSwipeContainer != null) {
                                mSwipeContainer.setRefreshing(false);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the grouped call logs of the filter again and shows them.
     */
    void updateList() {
        if (mRecyclerView == null) {
            return;
        }
        // The adapter gets its own copy rather than the list Data returns.
        List<GroupedCallLog> list = new ArrayList<>(Data.getCallLogs().getGroupedCallLogList(mFilter));
        // Positions of the new list need not match the old ones, so no row stays expanded.
        mExpandedPosition = RecyclerView.NO_POSITION;
        mAdapter.setItems(list);
        mEmptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void markAllAsSeen() {
        List<CallLog> list = Data.markCallLogsAsSeen();
        // When the returned list is empty nothing is sent, no toast shows and no row is redrawn.
        if (list.isEmpty()) {
            return;
        }
        sendSeen(list);
        Utilities.showToast(R.string.marked_all_seen);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Tells the server which call logs (and their messages) were seen.
     */
    private static void sendSeen(List<CallLog> list) {
        // An empty list or no network returns before any request, so the seen flags then stay
        // local.
        if (list.isEmpty() || !UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
            return;
        }
        // Call logs are marked on the server only when it has the seen attribute, but their
        // messages are marked in either case. For example, three logs of which one has an unseen
        // message give one palMarkCallLogsAsSeen call, if supported, and one palMarkUmsAsSeen
        // call.
        if (ServerInfo.hasCallLogSeenAttribute()) {
            MobileClientApp.sPalService.palMarkCallLogsAsSeen(list);
        }
        for (CallLog c : list) {
            UmsMessage ums = c.getUmsMessage();
            // Messages already seen are skipped, so no request is repeated for them.
            if (ums != null && !ums.isSeen()) {
                ums.setIsSeen();
                MobileClientApp.sPalService.palMarkUmsAsSeen(ums);
            }
        }
    }

    private void collapse() {
        // The position is cleared before notifyItemChanged, so the rebind of the old row sees it
        // collapsed.
        if (mExpandedPosition != RecyclerView.NO_POSITION) {
            int old = mExpandedPosition;
            mExpandedPosition = RecyclerView.NO_POSITION;
            mAdapter.notifyItemChanged(old);
        }
        // The back-key listener is unregistered even when no row was expanded.
        if (MobileClientApp.sMainActivity != null) {
            MobileClientApp.sMainActivity.unregisterBackKeyListener(BACK_KEY_TAG);
        }
    }

    private void onItemClicked(int position, RecentsItem item) {
        // Tapping the expanded row closes it; tapping another row first closes the old one, then
        // expands the new one.
        if (position == mExpandedPosition) {
            collapse();
            return;
        }
        collapse();
        mExpandedPosition = position;
        item.expanded();

        MainActivity mainActivity = MobileClientApp.sMainActivity;
        if (mainActivity != null) {
            // Back closes the opened row first
            mainActivity.setOnBackKeyPressed(BACK_KEY_TAG, new GenericListener() {
                @Override
                public boolean invoke(boolean value) {
                    collapse();
                    return true;
                }
            });
        }

        // A group already seen leaves this list empty, so sendSeen returns at once.
        List<CallLog> changed = new ArrayList<>();
        if (!item.mGroupedCallLog.isSeen()) {
            changed = item.mGroupedCallLog.markAsSeenWithNotify();
        }
        sendSeen(changed);
        // Only rows with a message open it; other rows just expand.
        if (item.mUmsMessage != null) {
            openMessage(item);
        }
    }

    /**
     * Shows the content of a voice, fax or recording message, downloading it first if needed.
     */
    private void openMessage(final RecentsItem item) {
        final UmsMessage ums = item.mUmsMessage;
        final File file = getMessageFile(ums);
        // A cached file is reused only when it is non-empty; a zero-length file counts as missing
        // and is downloaded again.
        if (file.exists() && file.length() > 0) {
            viewFile(file, ums);
            return;
        }
        // Offline with no usable file the row shows its error layout instead.
        if (!AppUtility.canSendPalRequests()) {
            item.errorLayout.setVisibility(View.VISIBLE);
            return;
        }
        item.downloadLayout.setVisibility(View.VISIBLE);
        // The download writes into the same file; success is judged afterwards by the file's
        // existence and length, not by the response.
        MobileClientApp.sPalService.palDownloadUmsContent(ums.getMessageId(), file, new PalServiceListener() {
            @Override
            public void onDownloadUmsContent(ResponseData responseData) {
                super.onDownloadUmsContent(responseData);
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        item.downloadLayout.setVisibility(View.GONE);
                        if (file.exists() && file.length() > 0) {
                            viewFile(file, ums);
                        } else {
                            ClientLog.e(LOG_TAG, "download of message failed: " + ums.getMessageId());
                            item.errorLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    private static File getMessageFile(UmsMessage ums) {
        // Faxes and recordings have their own stores; every other message is treated as voicemail.
        if (ums.isFax()) {
            return Data.getFaxStore().getFile(ums.getMessageId());
        } else if (ums.isRecording()) {
            return Data.getRecordingStore().getFile(ums.getMessageId());
        }
        return Data.getVoicemailStore().getFile(ums.getMessageId());
    }

    private void viewFile(File file, UmsMessage ums) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        try {
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured paths, and startActivity throws ActivityNotFoundException when no app can
            // view the type; both end in the toast below.
            Uri uri = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider), file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Faxes open as PDF, every other message as WAV audio.
            intent.setDataAndType(uri, ums.isFax() ? "application/pdf" : "audio/wav");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            ClientLog.e(LOG_TAG, "viewFile: " + e.getMessage());
            Utilities.showToast(R.string.calllog_no_viewer);
        }
    }

    private void confirmDelete(final GroupedCallLog group) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The negative button has no listener, so Cancel only dismisses the dialog.
        new AlertDialog.Builder(activity, AppUtility.getDialogTheme())
                .setMessage(R.string.calllog_delete_question)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete(group);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Deletes the group's call logs and their messages here and on the server; without network
     * nothing is deleted.
     */
    private void delete(GroupedCallLog group) {
        // The network check comes first, so offline nothing is deleted locally or on the server.
        if (!UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
            Utilities.showToast(R.string.not_deleted_on_server);
            return;
        }
        // Rows are collapsed before the list changes, since the expanded position would no longer
        // fit.
        collapse();
        // Iterating a copy keeps the loop independent of any change made to the group's own list
        // while deleting.
        for (CallLog c : new ArrayList<>(group.getList())) {
            MobileClientApp.sPalService.palDeleteCallLog(c);
            if (c.getUmsMessage() != null) {
                MobileClientApp.sPalService.palDeleteUmsMessage(c.getUmsMessage(), new PalServiceListener());
            }
            Data.getCallLogs().delete(c);
        }
        // The call logs are written and the deleted ones consolidated before the list is reread.
        Data.writeCallLogs();
        Data.getCallLogs().consolidateDeleted();
        Utilities.showToast(R.string.deleted);
        updateList();
    }

    /**
     * List changes rebuild the whole list through refresh; seen and address book changes keep the
     * rows and only rebind them through redraw, which updates bold names and contact names.
     */
    private class LocalDataChangeListener extends GenericDataListener implements DataListener {
        @Override
        public void onCallLogsChange() {
            refresh();
        }

        @Override
        public void onCallLogsSeenChange() {
            redraw();
        }

        @Override
        public void onUmsChange() {
            refresh();
        }

        @Override
        public void onAddressBookChange(AddressBook addressBook) {
            redraw();
        }

        private void refresh() {
            Activity activity = getActivity();
            if (activity != null) {
                // Both helpers post to the UI thread and do nothing once the fragment has no
                // activity.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateList();
                    }
                });
            }
        }

        private void redraw() {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Rows of grouped call logs; the opened row shows the actions of its RecentsItem.
     */
    private class CallLogAdapter extends RecyclerView.Adapter<CallLogViewHolder> {
        private List<GroupedCallLog> mItems = new ArrayList<>();

        void setItems(List<GroupedCallLog> items) {
            // The list is used as given, not copied; updateList already hands in a fresh copy.
            mItems = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @NonNull
        @Override
        public CallLogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recents_item, parent, false);
            return new CallLogViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final CallLogViewHolder holder, int position) {
            GroupedCallLog group = mItems.get(position);
            final CallLog first = group.getFirstCallLog();
            // A group without a first call log is left as the row was.
            if (first == null) {
                return;
            }
            // RecentsItem hides these buttons when they don't apply; a recycled row shows them again
            ((View) holder.videoButton.getParent()).setVisibility(View.VISIBLE);
            ((View) holder.chatButton.getParent()).setVisibility(View.VISIBLE);

            // A new RecentsItem is made on each bind; the click listener below captures this
            // instance.
            final RecentsItem item = new RecentsItem(group);
            item.bindView(holder.itemView);
            item.update();

            holder.nameView.setText(getDisplayName(group, first));
            // Unseen groups show in bold.
            holder.nameView.setTypeface(null, group.isSeen() ? Typeface.NORMAL : Typeface.BOLD);
            // The count shows only for grouped entries, e.g. a group of three gives "(3)" and a
            // single log gives an empty text.
            holder.countView.setText(group.isGrouped() ? "(" + group.size() + ")" : "");
            holder.timeView.setText(Utilities.formatDateTime(first.callStart));
            holder.iconView.setImageDrawable(first.getDrawable());

            boolean expanded = position == mExpandedPosition;
            holder.headerLayout.setVisibility(expanded ? View.VISIBLE : View.GONE);
            holder.headerLayout.setAlpha(1f);
            // Buttons stay hidden for anonymous calls even when the row is expanded.
            holder.buttonLayout.setVisibility(expanded && !first.isAnonymous() ? View.VISIBLE : View.GONE);
            holder.buttonLayout.setAlpha(1f);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, since rows may have moved since binding;
                    // NO_POSITION during a pending update ignores the click.
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        onItemClicked(pos, item);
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
                    // The long press is always consumed, even when the position is unknown.
                    return true;
                }
            });
        }
    }

    /**
     * The name shown for a group: its contact's name, the name the call log carries, or the
     * number.
     */
    private String getDisplayName(GroupedCallLog group, CallLog first) {
        // A blank contact name falls through; an anonymous call then shows the unknown-contact
        // text even if the log carries a name, and otherwise the log's name is used before the
        // bare number.
        if (group.contact != null && !group.contact.getFullName().trim().isEmpty()) {
            return group.contact.getFullName().trim();
        }
        if (first.isAnonymous()) {
            return getString(R.string.contact_unknown);
        }
        String name = first.getContactName();
        if (name != null && !name.isEmpty()) {
            return name;
        }
        return first.callPartyNumber;
    }

    /**
     * Holds the row's views, looked up once when the row is inflated.
     */
    private static class CallLogViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView countView;
        final TextView timeView;
        final ImageView iconView;
        final View headerLayout;
        final View buttonLayout;
        final FloatingActionButton videoButton;
        final FloatingActionButton chatButton;

        CallLogViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.name);
            countView = view.findViewById(R.id.calllog_count);
            timeView = view.findViewById(R.id.calllog_time);
            iconView = view.findViewById(R.id.calllog_icon);
            headerLayout = view.findViewById(R.id.header_layout);
            buttonLayout = view.findViewById(R.id.button_layout);
            videoButton = view.findViewById(R.id.button_video);
            chatButton = view.findViewById(R.id.button_chat);
        }
    }
}
