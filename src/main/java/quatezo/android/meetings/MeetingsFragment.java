/*
 * Shows the meetings in a swipe-to-refresh RecyclerView and lets the user add meetings, delete
 * them by swipe or multi-select, and mark call logs as seen. onResume registers a data listener
 * and asks the server for meetings. When the shared Data store reports a meetings change,
 * updateViews copies the meeting list into mList and hands that same copy to the models and the
 * adapter on the UI thread. Swipe deletes send the delete through sPalService and remove the row
 * from mList at once. A long click starts an action mode whose selection lives in the adapter. The
 * filter state uses the call-log filter constants and menu, and is persisted through UserInfo.
 */
package quatezo.android.meetings;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.Permissions;
import quatezo.android.app.R;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.contacts.ContactsRecyclerViewAdapter;
import quatezo.android.contacts.SearchHelper;
import quatezo.android.datamodel.CallLog;
import quatezo.android.datamodel.CallLogs;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.datamodel.Meeting;
import quatezo.android.datamodel.UmsMessage;
import quatezo.android.navigation.OnCreateOptionsMenuListener;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import quatezo.android.settings.SettingsView;
import quatezo.android.ui.RecyclerViewFragment;
import quatezo.android.ui.SwipeButtonsHelper;
import quatezo.android.util.Utilities;

/**
 * A Fragment that lists the meetings.
 */
public class MeetingsFragment extends RecyclerViewFragment implements SwipeRefreshLayout.OnRefreshListener,
		MeetingsRecyclerViewAdapter.ItemViewHolder.ClickListener, OnCreateOptionsMenuListener {
    public final static String LOG_TAG = "MeetingsFragment";
	/**
	 * Menu item id derived from mFilter by updateFilterItems; onCreateOptionsMenu checks the item
	 * with this id.
	 */
	private int mFilterId;
    /**
     * Null until onCreateOptionsMenu finds the filter item, so updateFilterItems sets the icon
     * only after the menu exists.
     */
    private MenuItem mFilterGroup;

    /**
     * Copy of the Data meeting list. Swipe and action-mode positions index into it, so it must be
     * the same list the adapter shows.
     */
    private List<Meeting> mList;
    private boolean mShowLocalCalls;
    private MeetingsRecyclerViewAdapter mAdapter;
	/**
	 * Listener object whose onMakePersistant reacts to a change of the show-local-call-history
	 * setting.
	 */
	private final LocalUserInfoListener mUserInfoListener;

    private RecyclerView mRecyclerView;
	private View mEmptyView;

	private SwipeButtonsHelper swipeButtonsHelper;

	private SwipeRefreshLayout mSwipeContainer;

	private Runnable mRunnable;
    private Runnable mReadRunnable;
    /**
     * Created when the fragment is constructed; onUserPresenceChange posts delayed work on it.
     */
    private final Handler mHandler;
	private final Handler mReadHandler;

	private boolean mIsUpdatePending;

    private SearchHelper mSearchHelper;
	/**
	 * Holds the latest search text from the SearchHelper callback; starts empty.
	 */
	private String mSearchQuery;

    public final static String FILTER_ALL = "ALL";
    public final static String FILTER_FAX = "FAX";
    public final static String FILTER_INCOMING = "INCOMING";
    public final static String FILTER_OUTGOING = "OUTGOING";
    public final static String FILTER_MISSED = "MISSED";

    public final static String FILTER_RECORDING = "RECORDING";
    public final static String FILTER_VOICEMAIL = "VOICEMAIL";

    /**
     * Integer filter code loaded from UserInfo and compared with the CallLogs.FILTER_* constants,
     * not with the String constants above.
     */
    private int mFilter;
    /**
     * Non-null only while selection mode is active; item taps then toggle selection instead of
     * acting on the row.
     */
    private ActionMode mActionMode;

    /**
     * Runs before any view exists, so updateFilterItems here only sets mFilterId, because
     * mFilterGroup is still null.
     */
    public MeetingsFragment() {
        init(R.layout.meetinglist_fragment);
        mDetailsFragmentId = R.id.details_container;
        mFilterGroup = null;
        mShowLocalCalls = SettingsView.getShowLocalCallHistoryStatus();
        mAdapter = null;
        mUserInfoListener = new LocalUserInfoListener();
        mFilter = UserInfo.getCallLogFilter();
        mHandler = new Handler();
        mReadHandler = new Handler();
        mIsUpdatePending = false;
        mSearchHelper = null;
        mSearchQuery = "";

        SettingsView.getShowLocalCallHistoryStatus();
        updateFilterItems();
    }

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ClientLog.d(LOG_TAG, "onCreate");

		// With this false the framework does not call this fragment's onCreateOptionsMenu on its
		// own; the main menu is built through onCreateMainOptionsMenu.
		setHasOptionsMenu(false);
		setAnimation(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		ClientLog.d(LOG_TAG, "onCreateView");

		// When the base class gives no view, the container is returned and no child views or
		// listeners are wired, so mEmptyView, mRecyclerView and mSwipeContainer stay null.
		if (rootView == null) {
			ClientLog.e(LOG_TAG, "onCreateView: super returned no view");
			rootView = container;
		} else {

			mEmptyView = rootView.findViewById(R.id.empty_layout);

			mRecyclerView = rootView.findViewById(R.id.contactRecyclerView);

			mRecyclerView.addOnScrollListener(new LocalOnScrollListener());

			// The search callback only records the query text in mSearchQuery.
			mSearchHelper = new SearchHelper(getActivity(), rootView, new SearchHelper.SearchHelperListener() {
				@Override
				public void onQueryTextChanged(String query) {
					ClientLog.d(LOG_TAG, "onQueryTextChanged listener called: query=" + query);
					mSearchQuery = query;
				}
			});

			mSwipeContainer = rootView.findViewById(R.id.swipe_container);

			mSwipeContainer.setOnRefreshListener(this);
			mSwipeContainer.setColorSchemeResources(R.color.app_blue);

			// Wires a full-swipe listener (LocalSwipeListener) and one red Delete underlay button
			// for each row.
			swipeButtonsHelper = new SwipeButtonsHelper(getContext(), mRecyclerView, new LocalSwipeListener()) {

				@Override
				public void instantiateUnderlayButton(final RecyclerView.ViewHolder viewHolder,
													  final List<UnderlayButton> underlayButtons) {

					underlayButtons.add(new UnderlayButton(
							getString(R.string.delete),
							0,
							Color.parseColor("#CC0000"),
							new UnderlayButtonClickListener() {
								@Override
								public void onClick(final int pos) {

									// pos + 1 <= size is the same as pos < size; for a list of 3
									// rows, positions 0 to 2 pass.
									if (pos >= 0 && pos + 1 <= mList.size()) {
										if (AppUtility.canSendPalRequests()) {
											Meeting meeting = mList.get(pos);
											MobileClientApp.sPalService.deleteMeeting(new PalServiceListener(), meeting);
											ClientLog.i(LOG_TAG, "delete clicked for pos=" + pos);
											// The row is removed locally right after the delete
											// request is sent. Removal, updateModels and
											// notifyItemRemoved must run in this order so that
											// later rows shift down by one in mList, the models
											// and the adapter together.
											mList.remove(pos);
											updateModels(mList);
											mAdapter.notifyItemRemoved(pos);
										} else {
											Utilities.showToast(R.string.im_not_connected);
										}
									} else {
										ClientLog.e(LOG_TAG, "swipe delete for invalid pos=" + pos);
									}
								}
							}));
				}
			};

			// The button sends an empty Meeting to the server; nothing is added to mList here, so
			// the list changes only through onMeetingsChange.
			FloatingActionButton fab = rootView.findViewById(R.id.add_button);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					if (AppUtility.canSendPalRequests()) {
						Meeting meeting = new Meeting();
						MobileClientApp.sPalService.addMeeting(new PalServiceListener(), meeting);
					} else {
						Utilities.showToast(R.string.feature_please_try_again);
					}

				}
			});
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		ClientLog.d(LOG_TAG, "onResume");

		// The listener is keyed by LOG_TAG, and onPause and onDestroy remove it by the same key. A
		// new instance is added on every resume.
		Data.addListener(LOG_TAG, new MeetingsFragment.LocalDataChangeListener());
		// The query is sent after the listener is registered, so a meetings change that follows
		// its response can reach this fragment.
		queryMeetings();
	}

	@Override
	public void onPause() {
		super.onPause();
		ClientLog.d(LOG_TAG, "onPause");

		// Drops pending callbacks so they do not run while the fragment is paused.
		if (mRunnable != null) {
			mHandler.removeCallbacks(mRunnable);
		}
		if (mReadHandler != null) {
			mReadHandler.removeCallbacks(mReadRunnable);
		}
        if (mSwipeContainer != null) {
            // Stops the refresh spinner, because the query started by a pull may still be
            // outstanding.
            mSwipeContainer.setRefreshing(false);
        }

		Data.removeListener(LOG_TAG);
    }

	/**
	 * refresh the list
	 */
	@Override
	public void onRefresh() {
		ClientLog.d(LOG_TAG, "onRefresh");
		// cancel the Visual indication of a refresh
		if (!AppUtility.canSendPalRequests()) {
			Utilities.showToast(R.string.network_unavailable);
			mSwipeContainer.setRefreshing(false);
			return;
		}

		// The spinner started by the pull is cleared in the response callback inside
		// queryMeetings.
		queryMeetings();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Data.removeListener(LOG_TAG);

		// With this null, a late query response skips setRefreshing, since the callback checks for
		// null.
		mSwipeContainer = null;
	}

	@Override
	public void setupModelAdapter() {
		ClientLog.i(LOG_TAG, "setupModelAdapter");
		// A copy, so removing rows from mList never changes the list held by Data.
		mList = new ArrayList<>(Data.getMeetings().getMeetingList());
		setModels(mList);
		// The adapter receives the same list instance as the models, keeping positions in step.
		mAdapter = new MeetingsRecyclerViewAdapter(mList, this);
		setAdapter(mAdapter);
		ClientLog.i(LOG_TAG, "setupModelAdapter done");
	}

	@Override
    public void onCreateMainOptionsMenu(final Menu menu, final MenuInflater inflater) {
		ClientLog.d(LOG_TAG, "onCreateMainOptionsMenu");

		// The menu is rebuilt from scratch: search items first, then the recents menu, which fixes
		// their order.
		menu.clear();

		if (mSearchHelper != null) {
				mSearchHelper.inflateMenu(menu, inflater);
			mSearchHelper.setQueryHint(getString(R.string.menu_search_hint) + "...");
		} else {
			ClientLog.e(LOG_TAG, "onCreateMainOptionsMenu: cannot inflate search query");
		}

		inflater.inflate(R.menu.recents, menu);
	}

    @Override
    public boolean onMainOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_mark_all_read:
				markAllAsSeen();
				return true;
			default:
				break;
		}
        return false;
	}

	@Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
		ClientLog.d(LOG_TAG, "onCreateOptionsMenu() called");

		final Activity activity = getActivity();
        if (isAdded() && activity != null) {
            // Replaces the menu with the call-log menu, then checks the item matching mFilterId.
            // Calling updateFilterItems after findItem lets it set the icon now that mFilterGroup
            // exists.
            menu.clear();

            activity.getMenuInflater().inflate(R.menu.calllogs, menu);
            mFilterGroup = menu.findItem(R.id.calllog_filter);
            final MenuItem checkedId = menu.findItem(mFilterId);
            if (checkedId != null) {
                checkedId.setChecked(true);
            }
            updateFilterItems();
        } else {
            ClientLog.e(LOG_TAG, "onCreateOptionsMenu() called: not added");
        }
    }

    /**
     * Does nothing when the filter is unchanged. Otherwise it remaps the menu id, rebuilds the
     * adapter from Data, scrolls to the top and saves the filter through UserInfo.
     */
    public void setFilter(final int filter) {
        if (filter != mFilter) {
            ClientLog.i(LOG_TAG, "setFilter " + filter);
            mFilter = filter;

            updateFilterItems();
			setupModelAdapter();
			scrollToPosition(0);
            
            UserInfo.setCallLogFilter(mFilter);
            UserInfo.makePersistant();
        }
    }
    
    @Override
	public void onItemClicked(final int position) {
		// In selection mode a tap only toggles the row.
		if (mActionMode != null) {
			toggleSelection(position);
			return;
		}
		if (position >= 0 && position < mList.size()) {
			Meeting meeting = mList.get(position);
			return;
		}
	}

	@Override
	public boolean onItemLongClicked(final int position) {

		// Only the first long click hides the action bar and starts the action mode; later long
		// clicks only toggle the row.
		if (mActionMode == null) {

			ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (bar != null) {
				bar.hide();
			}
			mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
		}
		toggleSelection(position);

		return true;
	}

	/**
	 * When the count drops to 0, finish() ends the mode and onDestroyActionMode clears the
	 * selection and shows the bar. Otherwise the title becomes, for example, "2 " followed by the
	 * delete-selected text.
	 */
	private void toggleSelection(final int position) {
		mAdapter.toggleSelection(position);
		final int count = mAdapter.getSelectedItemCount();
		if (count == 0) {
			mActionMode.finish();
		} else {
			mActionMode.setTitle(
					count + " " + MobileClientApp.getInstance().getString(R.string.menu_calllog_delete_selected));
			mActionMode.invalidate();
		}
	}

	/**
	 * Data.markCallLogsAsSeen returns the logs it marked; for an empty list nothing is sent and no
	 * toast is shown.
	 */
	private void markAllAsSeen() {

		final List<CallLog> list = Data.markCallLogsAsSeen();

        if (!list.isEmpty()) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

            // The server is told only when it supports the seen attribute and the network is
            // available.
            if (ServerInfo.hasCallLogSeenAttribute()) {
                if (UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
                    MobileClientApp.sPalService.palMarkCallLogsAsSeen(list);
                }
            }

            // Each linked UMS message not yet seen is marked locally and sent, without the network
            // check used above.
            for (final CallLog c : list) {
                UmsMessage ums = c.getUmsMessage();
                if (ums != null && !ums.isSeen()) {
                    ums.setIsSeen();
                    MobileClientApp.sPalService.palMarkUmsAsSeen(ums);
                }
            }

			Utilities.showToast(R.string.marked_all_seen);
		}
	}

    private class ActionModeCallback implements ActionMode.Callback {
        @Override
		public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            mode.getMenuInflater().inflate(R.menu.calllogmenu, menu);
            return true;
        }

        @Override
		public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            // Returning false tells the action mode that the menu was not changed.
            return false;
		}

        @Override
		public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            switch (item.getItemId()) {
                case R.id.calllog_menu_delete:

                    // Meetings are collected by selected position before any delete is sent; mList
                    // itself is not changed here, unlike a swipe delete.
                    final List<Meeting> meetings = new ArrayList<>();
                    for (final int pos : mAdapter.getSelectedItems()) {
                        meetings.add(mList.get(pos));
                    }
					ClientLog.i(LOG_TAG, "remove " + meetings.size() + " meetings");

                    // When offline no request is sent, but the mode is still finished, so the
                    // selection is cleared.
                    if (UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
                        for (final Meeting meeting : meetings) {
                            MobileClientApp.sPalService.deleteMeeting(new PalServiceListener(), meeting);
                        }
						Utilities.showToast(R.string.deleted);
                    } else {
						Utilities.showToast(R.string.not_deleted_on_server);
                    }
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
		public void onDestroyActionMode(final ActionMode mode) {
			// Clearing mActionMode lets taps act normally again; the action bar hidden at the long
			// click is shown again.
			mAdapter.clearSelection();
			mActionMode = null;
            ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (bar != null) {
                bar.show();
            }
		}
    }

	/**
	 * Each callback moves its work to the UI thread, so the adapter and views are touched only
	 * there.
	 */
	private class LocalDataChangeListener extends GenericDataListener implements DataListener {

		// Refresh the list shortly after a presence change
		@Override
		public void onUserPresenceChange(final String userId) {
			ClientLog.d(LOG_TAG, "onUserPresenceChange");
			// Refreshes the rows 500 ms after a presence change. getActivity is checked when the
			// delayed code runs, because the fragment may have been detached by then.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					final Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ClientLog.d(LOG_TAG, "onUserPresenceChange");
								mAdapter.notifyDataSetChanged();
							}
						});
					}
				}
                }, 500);
            }

		@Override
		public void onMeetingsChange() {
			// Rebuilds the list from Data on the UI thread; skipped when the fragment has no
			// activity.
			final Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ClientLog.d(LOG_TAG, "onMeetingsChange");
						updateViews();
					}
				});
			}
		}
	}
		/**
		 * Sends nothing when requests cannot be sent, so the spinner is not cleared here;
		 * onRefresh handles that case itself.
		 */
		private void queryMeetings() {
			ClientLog.i(LOG_TAG, "queryMeetings");

			if (AppUtility.canSendPalRequests()) {
				MobileClientApp.sPalService.palQueryMeetings(new PalServiceListener() {
					@Override
					public void onQueryMeetingsResponse(final ResponseDataList responseDataList, final String text) {
						// The base handler runs first, then the spinner is stopped.
						super.onQueryMeetingsResponse(responseDataList, text);
						if (mSwipeContainer != null) {
							mSwipeContainer.setRefreshing(false);
						}
					}
				});
			}
        }


    private void updateViews() {
		// Empty state is decided from Data's meeting count, not from mList.
		final boolean noData = Data.getMeetings().size() == 0;
		mEmptyView.setVisibility(noData ? View.VISIBLE : View.GONE);
		// A copy of the list is taken on every change, so the data thread never changes the rows
		// under the adapter; the models and adapter are given the same copy.
		// Swipe positions index into mList, so all three must stay in step.
		mList = new ArrayList<>(Data.getMeetings().getMeetingList());
		setModels(mList);
		mAdapter.setListItems(mList);
	}

	private void updateVisiblePresence() {
		if (mRecyclerView == null) {
			return;
		}

		final LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
		int first = layoutManager.findFirstVisibleItemPosition();
		int last = layoutManager.findLastVisibleItemPosition();
		// findFirstVisibleItemPosition returns -1 when no row is visible, for example on an empty
		// list, which this check rejects.
		if (first < 0 || last >= mList.size()) {
			ClientLog.e(LOG_TAG, "onScrollStateChanged: visible items not in list. first=" + first + last +
					" size=" + mList.size());
			return;
		}

		if (AppUtility.canSendPalRequests()) {
			if (SettingsView.isPresenceAvailable()) {
				Set<String> userIds = new HashSet<>();
				for (int i = first; i <= last; i++) {
				}
				final List<String> items = Arrays.asList(userIds.toArray(new String[userIds.size()]));
				// Only users whose presence Data reports as outdated are queried, in an async
				// task.
				final List<String> outdated = Data.getPresence().getOutdatedPresenceUsers(items);
				if (outdated.size() > 0) {
					new ContactsRecyclerViewAdapter.QueryPresenceAsyncTask(outdated).execute();
				}
			}
		}
	}

	/**
	 * Updates the presence of the visible items when scrolling stops.
	 */
	private class LocalOnScrollListener extends RecyclerView.OnScrollListener {
			@Override
		public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
			// only when scrolling stops

			 if (newState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				 // AbsListView's SCROLL_STATE_IDLE has the value 0, the same as RecyclerView's
				 // idle state.
				 updateVisiblePresence();
             }
         }
	}

	/**
	 * item swipe helper interface, receiver.
	 */
	private class LocalSwipeListener implements SwipeButtonsHelper.SwipeHelperListener {
		/**
		 * A full swipe follows the same order as the Delete button: send the delete, remove from
		 * mList, update the models, then notify the adapter.
		 */
		@Override
		public void onSwiped(final int pos) {
			ClientLog.e(LOG_TAG, "SwipeButtonsHelper listener called: swiped pos=" + pos);
			MobileClientApp.sPalService.deleteMeeting(new PalServiceListener(), mList.get(pos));
			mList.remove(pos);
			updateModels(mList);
			mAdapter.notifyItemRemoved(pos);
        }
	}

    /**
     * Maps mFilter to a menu id; any other value, including FILTER_ALL, selects the "all" item.
     * The icon shows the plain filter only for FILTER_ALL.
     */
    private void updateFilterItems() {
        switch (mFilter) {
            case CallLogs.FILTER_INCOMING:
                mFilterId = R.id.calllog_filter_incoming;
                break;
            case CallLogs.FILTER_OUTGOING:
                mFilterId = R.id.calllog_filter_outgoing;
                break;
            case CallLogs.FILTER_MISSED:
                mFilterId = R.id.calllog_filter_missed;
                break;
            default:
                mFilterId = R.id.calllog_filter_all;
        }

        if (mFilterGroup != null) {
            mFilterGroup.setIcon(mFilter == CallLogs.FILTER_ALL ?
                    R.drawable.ic_menu_filter : R.drawable.ic_menu_filter_selected);
        }
    }

    /**
     * Acts only when the show-local-call-history setting differs from the last value seen. It
     * requests call-log permission and starts an async read of the call logs right away, without
     * waiting for the permission result.
     */
    private class LocalUserInfoListener extends UserInfo.UserInfoListener {
        @Override
        public void onMakePersistant() {
            final boolean showLocal = SettingsView.getShowLocalCallHistoryStatus();
            ClientLog.d(LOG_TAG, "onMakePersistant: show=" + showLocal);
            if (showLocal != mShowLocalCalls) {
                Permissions.requestCallLogs(getActivity(), new Permissions.ResultListener());
                mShowLocalCalls = showLocal;

                Data.readCallLogsAsync(mShowLocalCalls);
            }
        }
    }
}
