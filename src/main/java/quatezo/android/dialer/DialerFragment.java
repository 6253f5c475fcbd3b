/*
 * Shows a dialer with a list of matching contacts in one of three layouts, chosen by the "mode"
 * argument, and embeds a child Dialer fragment that holds a reference back to this fragment.
 * updateContactList stores the entered filter and updates the adapter's first row. It starts at
 * most one background LookupAsyncTask at a time. That task re-reads mFilter until no newer change
 * has been flagged, may refresh presence or query LDAP, and then pushes the match list, the count
 * and the slider and add-contact states to the views. The fields mFilter, mFilterChanged and
 * mUpdateIsPending are shared between the UI thread and the task. A data listener, registered in
 * onResume and removed in onPause, re-runs the lookup when LDAP contacts arrive, refreshes the
 * list on presence changes and updates the device menu on device changes.
 */
package quatezo.android.dialer;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.AddressBookLdap;
import quatezo.android.datamodel.AddressBookMatch;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.datamodel.PhoneNumber;
import quatezo.android.navigation.MainActivity;
import quatezo.android.service.PalServiceListener;
import quatezo.android.settings.SettingsView;
import quatezo.android.ui.CustomSlidingPanelLayout;
import quatezo.android.util.Utilities;

public class DialerFragment extends Fragment
{
    private static final String LOG_TAG = DialerFragment.class.getSimpleName();

    /**
     * Argument keys read in onCreateView and onActivityCreated; the same bundle is also handed to
     * the child Dialer.
     */
    private static final String ARG_MODE = "mode";
    private static final String ARG_HAS_OPTIONS_MENU = "hasOptionsMenu";

    /**
     * Modes pick the layout and child frame. Only SLIDER and DESKTOP create the recycler list,
     * adapter and count view; GROUP inflates just its layout.
     */
    private static final int DIALERMODE_GROUP = 0;
    private static final int DIALERMODE_SLIDER = 1;
    private static final int DIALERMODE_DESKTOP = 2;

    private int mMode = DIALERMODE_GROUP;
    private boolean mHasOptionsMenu = true;

    /**
     * Created only in SLIDER and DESKTOP modes and stays null in GROUP mode.
     */
    public DialerMatchListViewAdapter mAdapter;

    /**
     * Latest filter text, read by the background task on its worker thread.
     */
    private String mFilter;
    /**
     * Set while a lookup is pending so the task's query loop runs again with the newest mFilter.
     */
    private boolean mFilterChanged = false;
    /**
     * True from the moment a LookupAsyncTask is started until its query loop finishes; it blocks a
     * second task and suppresses notifyViewAdapter refreshes meanwhile.
     */
    private boolean mUpdateIsPending = false;
    private View mRoot;
    private RecyclerView mRecyclerView;
    private Dialer mDialer;
    private CustomSlidingPanelLayout mSliderLayout;
    private TextView mCountView;
    private TextView mGSMTransferView;
    private ExtendedFloatingActionButton mPasteButton;
    /**
     * Receives pasted text from the paste chip and from the adapter; set through setPasteListener.
     */
    private DialerMatchListViewAdapter.DialerMatchListPasteListener mPasteListener;
    private View mDescriptionView;
    private View mDragView;

    /**
     * Non-null while a refresh is queued, so repeated notifyViewAdapter calls collapse into one
     * notifyDataSetChanged.
     */
    private Runnable mRunnable = null;

    private final GenericDataListener mDataListener = new DialerDataListener();

    private DeviceMenu mDeviceMenu;

    @Override
    public View onCreateView (LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        ClientLog.d(LOG_TAG, "onCreateView(): ");

        Bundle args = getArguments();

        if (args != null)
        {
            // Missing keys keep the field values already held, initially GROUP and true.
            mMode = args.getInt(ARG_MODE, mMode);
            mHasOptionsMenu = args.getBoolean(ARG_HAS_OPTIONS_MENU, mHasOptionsMenu);
        }

        // A listener from an earlier view is dropped; pasted text is forwarded nowhere until
        // setPasteListener is called again.
        mPasteListener = null;

        setHasOptionsMenu(mHasOptionsMenu);

    	switch (mMode)
        {
	        case DIALERMODE_GROUP:
	            mRoot = inflater.inflate(R.layout.dialergroupfragment,container, false);
	            break;

	        case DIALERMODE_SLIDER:
	    		mRoot = inflater.inflate(R.layout.dialerslider_fragment, container, false);

                mRecyclerView = mRoot.findViewById(R.id.contactRecyclerView);
                mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));

                mRecyclerView.setOnTouchListener(new View.OnTouchListener()
                {
                    // One shared instance, so removeCallbacks can cancel the exact auto-hide that
                    // postDelayed queued.
                    private Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run() {
                            Utilities.setVisibilityWithAnimation(mPasteButton, false);
                        }
                    };

                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // Each touch-down on the list while no number is typed toggles a chip
                        // offering the clipboard text. If the chip is hidden it is shown; if it is
                        // visible it is hidden.
                        if (mPasteButton != null && event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            // Once a filter is typed, no paste suggestion is offered.
                            if (!mAdapter.getFilter().isEmpty())
                            {
                                return false;
                            }

                            ClipboardManager clipboard = (ClipboardManager)MobileClientApp.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                            CharSequence filter;

                            // Reading the clipboard can fail at platform level; any exception is
                            // logged and treated as having no text.
                            try
                            {
                                ClipData clip = clipboard.getPrimaryClip();
                                filter = (clip != null) ? clip.getItemAt(0).getText() : null;
                            }
                            catch (Exception e)
                            {
                                filter = null;
                                ClientLog.e(LOG_TAG, "exception reading from clipboard: " + e.getMessage());
                            }

                            if (filter != null && filter.length() != 0)
                            {
                                // Keeps only ASCII letters, digits and '+', e.g. "+49 (30) 123-45"
                                // becomes "+493012345"; text with none of these offers no chip.
                                String text = filter.toString().replaceAll("[^A-Za-z0-9+]", "");
                                if (text.isEmpty())
                                {
                                    return false;
                                }
                                // Caps the chip text at 20 characters; a 25-character result keeps
                                // its first 20.
                                final String filterPasteBox = text.substring(0, Math.min(text.length(), 20));

                                // The chip is shown only when it is fully GONE; otherwise this
                                // touch hides it.
                                boolean show = mPasteButton.getVisibility() == View.GONE;

                                if (show)
                                {
                                    mPasteButton.setText(filterPasteBox);
                                    mPasteButton.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            if (mPasteListener != null)
                                            {
                                                mPasteListener.onTextChanged(filterPasteBox);
                                            }
                                        }
                                    });

                                    // hide the paste button again after 3 seconds
                                    mPasteButton.postDelayed(runnable, 3000);
                                }
                                else
                                {
                                    // The chip was showing: cancel its pending auto-hide, since it
                                    // is hidden right below with show false.
                                    mPasteButton.removeCallbacks(runnable);
                                }
                                Utilities.setVisibilityWithAlphaAnimation(mPasteButton, show);
                            }
                        }

                        // Always false, so the RecyclerView still gets the event for scrolling and
                        // item clicks.
                        return false;
                    }
                });

                // The list starts empty; the true flag marks the slider variant, while DESKTOP
                // passes false.
                mAdapter = new DialerMatchListViewAdapter(true, new ArrayList<AddressBookMatch>());
                mAdapter.setPasteListener(new DialerMatchListViewAdapter.DialerMatchListPasteListener()
                {
                    @Override
                    void onTextChanged(String string)
                    {
                        // Empty strings are dropped; only non-empty text is forwarded to
                        // mPasteListener.
                        if(string.length() > 0)
                        {
                            if (mPasteListener != null)
                            {
                                mPasteListener.onTextChanged(string);
                            }
                        }
                    }
                });

                mRecyclerView.setAdapter(mAdapter);

                mGSMTransferView = mRoot.findViewById(R.id.gsmTransfer);
                mCountView = mRoot.findViewById(R.id.count);
                mDragView  = mRoot.findViewById(R.id.dragView);

                mSliderLayout = mRoot.findViewById(R.id.sliding_layout);
                mSliderLayout.setPanelSlideListener(new CustomSlidingPanelLayout.PanelSlideListener()
                {
                    @Override
                    public void onPanelSlide(View panel, float slideOffset)
                    {
                        ClientLog.i(LOG_TAG, "onPanelSlide, offset " + slideOffset);
                    }

                    @Override
                    public void onPanelExpanded(View panel)
                    {
                        ClientLog.i(LOG_TAG, "onPanelExpanded");

                        // Scroll slider list to top
                        mRecyclerView.scrollToPosition(0);
                    }

                    @Override
                    public void onPanelCollapsed(View panel)
                    {
                        ClientLog.i(LOG_TAG, "onPanelCollapsed");
                    }

                    @Override
                    public void onPanelAnchored(View panel)
                    {
                        ClientLog.i(LOG_TAG, "onPanelAnchored");
                    }

                    @Override
                    public void onPanelHidden(View panel)
                    {
                        ClientLog.i(LOG_TAG, "onPanelHidden");
                    }
                });
	            break;

	        case DIALERMODE_DESKTOP:
	    		mRoot = inflater.inflate(R.layout.dialerdesktop_fragment, container, false);

                mRecyclerView = mRoot.findViewById(R.id.contactRecyclerView);
                mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));

                mAdapter = new DialerMatchListViewAdapter(false, new ArrayList<AddressBookMatch>());
                mAdapter.setPasteListener(new DialerMatchListViewAdapter.DialerMatchListPasteListener()
                {
                    @Override
                    void onTextChanged(String string)
                    {
                        if(string.length() > 0)
                        {
                            if (mPasteListener != null)
                            {
                               mPasteListener.onTextChanged(string);
                            }
                        }
                    }
                });
                mRecyclerView.setAdapter(mAdapter);

                mCountView = mRoot.findViewById(R.id.count);
                mDescriptionView = mRoot.findViewById(R.id.description);

	            break;
        }

        // Looked up in every mode; in a layout without the button it stays null, and every paste
        // path checks for that.
        mPasteButton = mRoot.findViewById(R.id.pasteButton);
        if (mPasteButton != null)
        {
            mPasteButton.setVisibility(View.GONE);
        }

        return mRoot;
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
        super.onActivityCreated(savedInstanceState);

        ClientLog.d(LOG_TAG, "onActivityCreated(): 1");

        Dialer dialer;
        // Default frame, replaced below by the frame that belongs to the inflated layout.
        int frameId = R.id.dialerfragment;

        Bundle args = getArguments();

        if (args != null)
        {
            // Unlike onCreateView, a missing key falls back to GROUP here rather than the current
            // field value.
            mMode = args.getInt(ARG_MODE, DIALERMODE_GROUP);
        }

        switch (mMode)
        {
            case DIALERMODE_GROUP:
                frameId = R.id.dialerfragment;
                break;

            case DIALERMODE_SLIDER:
                frameId = R.id.dialer3fragment;
                break;

            case DIALERMODE_DESKTOP:
                frameId = R.id.dialer4fragment;
                break;
        }

        // The child receives the same arguments, so it sees the same mode, plus a reference to
        // this fragment.
        dialer = new Dialer();
        dialer.setArguments(args);
	    dialer.setDialerFragment(this);

        // Add the dialer sub fragment to the dialer fragment
	    getChildFragmentManager().beginTransaction().replace(frameId, dialer).commit();

	    // Reset here; onCreateOptionsMenu builds a new one.
	    mDeviceMenu = null;

		mDialer = dialer;
	}

	@Override
	public void onResume()
	{
		super.onResume();

        // An empty slider list opens with the panel expanded.
        if (mMode == DIALERMODE_SLIDER && mAdapter.getListItemNumber() == 0)
        {
            expandSlider();
        }
        // The main screen brought back to the front (e.g. by the GSM transfer notification)
        // enters the page again.
        onPageEntered();

        // The listener is keyed by this class's simple name; onPause removes it by the same key,
        // so each resume registers exactly one listener.
        Data.addListener(this.getClass().getSimpleName(), mDataListener);
	}

	@Override
	public void onPause()
	{
	    super.onPause();

        Data.removeListener(this.getClass().getSimpleName());

		Activity activity = getActivity();
		if( activity != null)
		{
			// Forces the options menu to be rebuilt when it is next shown.
			activity.invalidateOptionsMenu();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        ClientLog.d(LOG_TAG, "onCreateOptionsMenu called " + isMenuVisible());

        // Not attached to an activity: leave the menu untouched.
        if(!isAdded())
        {
            return;
        }

        // Clearing first keeps repeated calls from stacking duplicate items.
        menu.clear();
        inflater.inflate(R.menu.dialermenu, menu);

        // Kept so onDevicesChange can refresh the device views inside this menu.
        mDeviceMenu = new DeviceMenu(menu, LayoutInflater.from(getActivity()));
    }

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
	    super.onPrepareOptionsMenu(menu);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        super.onOptionsItemSelected(item);
        // Reports every item as handled, whatever the superclass returned.
        return true;
    }

    @Override
    public void onDestroyOptionsMenu()
    {
    	super.onDestroyOptionsMenu();
    }

    /**
     * Only SLIDER mode has the GSM transfer view. It is shown only when the main activity exists
     * and its dialing action equals "GSMTransfer"; otherwise it is GONE.
     */
    public void onPageEntered()
    {
    	ClientLog.i(LOG_TAG, "onPageEntered");

    	if (mGSMTransferView != null)
    	{
		    boolean gsmTransfer = false;
		    MainActivity ma = MobileClientApp.sMainActivity;

		    if (ma != null)
		    {
			    String actionString = MobileClientApp.sMainActivity.getDialingAction();

			    if (actionString != null && actionString.equals("GSMTransfer"))
			    {
				    gsmTransfer = true;
			    }
		    }

		    ClientLog.i(LOG_TAG, "onPageEntered gsmTransfer="+gsmTransfer);

		    mGSMTransferView.setVisibility(gsmTransfer ? View.VISIBLE : View.GONE);
	    }
    }


    /**
     * Slider helpers act only in SLIDER mode. INVISIBLE keeps the drag handle's space in the
     * layout, whereas GONE would shift it.
     */
    private void enableSlider()
    {
        if (mMode == DIALERMODE_SLIDER)
        {
            mSliderLayout.setTouchEnabled(true);
            mDragView.setVisibility(View.VISIBLE);
        }
    }

    private void disableSlider()
    {
        if (mMode == DIALERMODE_SLIDER)
        {
            mSliderLayout.setTouchEnabled(false);
            mDragView.setVisibility(View.INVISIBLE);
        }
    }

    private void expandSlider()
    {
        if (mMode == DIALERMODE_SLIDER)
        {
            mSliderLayout.setPanelState(CustomSlidingPanelLayout.PanelState.EXPANDED);
        }
    }

    /**
     * An empty or null filter clears the count and the list and enables the add-contact button. A
     * non-empty filter updates the adapter's first row and starts a lookup, or marks the running
     * one as outdated. In both cases a list refresh is queued.
     */
    void updateContactList(final String filter, final boolean queryLdap)
    {
        ClientLog.v(LOG_TAG, "updateContactList number="+filter);

        mFilter = filter;

        // Typing replaces any paste suggestion, so the chip is hidden on every update.
        if (mPasteButton != null)
        {
            Utilities.setVisibilityWithAlphaAnimation(mPasteButton, false);
        }

        // A task is running: it will see this flag and query again with the mFilter just stored.
        if (mUpdateIsPending)
        {
            mFilterChanged = true;
        }

        if (filter == null || filter.length() == 0)
        {
	        mCountView.setText("");

            if (mMode == DIALERMODE_DESKTOP)
            {
                mDescriptionView.setVisibility(View.VISIBLE);
            }

            mDialer.enableAddContactButton(true);

            disableSlider();

            mAdapter.setFilter("");
            mAdapter.clearListItems();
        }
        else
        {
            if (mMode == DIALERMODE_DESKTOP)
            {
                mDescriptionView.setVisibility(View.GONE);
            }

            /* Update view to display directly entered number. */
            mRecyclerView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mAdapter.setFilter(filter);

                    if(!mRecyclerView.isComputingLayout())
                    {
                        mAdapter.notifyItemChanged(0);
                    }
                }
            });

            // Only one lookup at a time; later filters reach it through mFilter and
            // mFilterChanged.
            if (!mUpdateIsPending)
            {
                mUpdateIsPending = true;
                new LookupAsyncTask(this, queryLdap).execute();
            }
        }

        // While a lookup is pending, the queued refresh does nothing; onPostExecute refreshes
        // instead.
        notifyViewAdapter();
    }

    void setPasteListener(DialerMatchListViewAdapter.DialerMatchListPasteListener listener)
    {
        mPasteListener = listener;
    }

    /**
     * Two posts delay the refresh: first to the RecyclerView, then through a Handler made on the
     * UI thread to its next message. mRunnable is cleared before the check, so a later call can
     * queue again.
     */
    private void notifyViewAdapter()
    {
        if (mRunnable == null)
        {
            mRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    Handler handler = new Handler();
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mRunnable = null;

                            // Skipped during a pending lookup because onPostExecute sets the new
                            // items and notifies itself.
                            if (mAdapter != null && !mUpdateIsPending)
                            {
                                try
                                {
                                    mAdapter.notifyDataSetChanged();
                                }
                                catch (IllegalStateException e)
                                {
                                    // Logged rather than rethrown; the list keeps its old display
                                    // until the next refresh.
                                    ClientLog.e(LOG_TAG, "IllegalStateException: Cannot call this method while RecyclerView is computing a layout or scrolling "+ mRecyclerView.isComputingLayout());
                                }
                            }
                        }
                    });
                }
            };

            mRecyclerView.post(mRunnable);
        }
    }

    private class DialerDataListener extends GenericDataListener implements DataListener
    {
        @Override
        public void onUserPresenceChange (String id)
        {
            // Presence shows only in list rows, and GROUP mode has no list.
            if (mMode == DIALERMODE_SLIDER || mMode == DIALERMODE_DESKTOP)
            {
                notifyViewAdapter();
            }
        }

        @Override
        public void onAddressBookLdapChange (AddressBookLdap ldap)
        {
            ClientLog.d(LOG_TAG, "onAddressBookChange");

            // An empty LDAP result leaves the list unchanged; GROUP mode has no list.
            if (ldap.getContactList().size() > 0 && mMode != DIALERMODE_GROUP)
            {
                // With no activity the fragment is detached, and the LDAP update is dropped.
                if (getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ClientLog.d(LOG_TAG, "onAddressBookChange: updateContactList");

                            // Passing false means this re-run does not call queryT9 again, so an
                            // LDAP result never starts another LDAP query.
                            updateContactList(mFilter, false);
                        }
                    });
                }
            }
        }

        @Override
        public void onDevicesChange()
        {
            // Posted to the main activity's UI thread because the menu views must be touched
            // there; before onCreateOptionsMenu has run, mDeviceMenu is null and nothing happens.
            MobileClientApp.sMainActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(mDeviceMenu != null)
                    {
                        mDeviceMenu.updateViews();
                    }
                }
            });
        }
    }

    /**
     * Static, holding an explicit fragment reference; it reads and writes the fragment's fields
     * from its worker thread.
     */
    private static class LookupAsyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        ArrayList<AddressBookMatch> list;
        DialerFragment mDialerFragment;
        boolean mQueryLdap;

        LookupAsyncTask (DialerFragment dialerFragment, boolean queryLdap)
        {
            mDialerFragment = dialerFragment;
            mQueryLdap = queryLdap;
        }

        protected synchronized Boolean doInBackground(Void... params)
        {
            ClientLog.v(LOG_TAG, "doInBackground");

            // Example: the user types "12", and during that query "123" arrives. updateContactList
            // sets mFilterChanged, so the loop queries again with "123". Only the last result is
            // kept in list.
            do
            {
                ClientLog.v(LOG_TAG, "doInBackground filter=" + mDialerFragment.mFilter);

                // Cleared before reading mFilter, so a change made during the query is noticed.
                mDialerFragment.mFilterChanged = false;

                if (mDialerFragment.mFilter.length() > 0)
                {
                    list = Data.getAddressBook().getAddressBookMatches(mDialerFragment.mFilter, PhoneNumber.getDialableNumberTypes());
                }
                else
                {
                    list = new ArrayList<>();
                }

                ClientLog.v(LOG_TAG, "doInBackground matches=" + list.size());
            } while(mDialerFragment.mFilterChanged);

            // From here on, a new updateContactList call starts a fresh task instead of flagging
            // this one.
            mDialerFragment.mUpdateIsPending = false;

            // Refresh outdated presence only for a small number of matches.
            if (list.size() > 0 && list.size() <= 10 && SettingsView.isPresenceAvailable()
                    && UserInfo.isNetworkAvailable(MobileClientApp.getInstance()) && !AppUtility.usePresenceMonitor())
            {
                // A set removes duplicate user ids when several matches belong to one contact;
                // matches without a contact are skipped.
                Set<String> userIdsSet = new HashSet<>();

                for (AddressBookMatch item : list)
                {
                    if (item.mContact != null)
                    {
                        userIdsSet.add(item.mContact.userId);
                    }
                }

                List<String> userIds = Arrays.asList(userIdsSet.toArray(new String[0]));
                // Narrows the ids to users whose presence is outdated, so fresh entries are not
                // queried again.
                userIds = Data.getPresence().getOutdatedPresenceUsers(userIds);

                // Query users presence only if the number of users is manageable
                if (userIds.size() > 0 && userIds.size() <= 10)
                {
                    MobileClientApp.sPalService.palQueryUsersPresence(userIds, new PalServiceListener());
                }
            }

            // Query LDAP for the current filter
            if (mQueryLdap && ServerInfo.hasLdap() && UserInfo.isLdapEnabled())
            {
                // Sent with the final filter of the loop, not the one the task was started with.
                Data.getAddressBook().getAddressBookLdap().queryT9(mDialerFragment.mFilter);
            }

            ClientLog.v(LOG_TAG, "doInBackground done");

            return true;
        }

        protected void onPostExecute(Boolean result)
        {
            ClientLog.v(LOG_TAG, "onPostExecute start");

            int count = list.size();
            // Zero matches show an empty count instead of "0".
            String textCount = (count == 0) ? "" : Integer.toString(count);

            mDialerFragment.mCountView.setText(textCount);

            // With matches the slider opens and the add-contact button is disabled; with none the
            // slider is locked and the button is enabled.
            if (count > 0)
            {
                mDialerFragment.enableSlider();
                mDialerFragment.mDialer.enableAddContactButton(false);
            }
            else
            {
                mDialerFragment.disableSlider();
                mDialerFragment.mDialer.enableAddContactButton(true);
            }

            // The new items are applied only when no layout is being computed; otherwise the
            // adapter keeps its previous list.
            if (!mDialerFragment.mRecyclerView.isComputingLayout())
            {
                mDialerFragment.mAdapter.setListItems(list);
                mDialerFragment.mAdapter.notifyDataSetChanged();
            }

            // A change flagged after the query loop ended but before mUpdateIsPending was cleared
            // started no task: look up the latest filter now.
            if (mDialerFragment.mFilterChanged)
            {
                mDialerFragment.updateContactList(mDialerFragment.mFilter, mQueryLdap);
            }

            ClientLog.v(LOG_TAG, "onPostExecute done");
        }
    }
}
