/*
 * Shows the recents screen as a tab bar of call-log filters above one child CallLogFragment, with
 * unseen badges on some tabs. onCreate builds the map from tab tag to filter value. onCreateView
 * adds the tabs and their badges, selects the tab for the user's saved filter, and embeds the
 * child fragment. From then on a tab selection passes its filter to the child, and data-change
 * callbacks refresh the badges on the UI thread. Page, menu and option-item calls are forwarded to
 * the child once it exists.
 */
package quatezo.android.recents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.R;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.CallLogs;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.navigation.OnCreateOptionsMenuListener;

/**
 * Implements OnCreateOptionsMenuListener so the host can pass main-menu events through to the
 * embedded call log list.
 */
public class RecentsContainerFragment extends Fragment implements OnCreateOptionsMenuListener
{
    public static final String                LOG_TAG    = "RecentsContainerFragment";
    private TabLayout                         mTabLayout;
    private CallLogFragment                   mCallLogFragment;
    private static final String               TAB_ALL       = "ALL";
    private static final String               TAB_MISSED    = "MISSED";
    private static final String               TAB_VOICEMAIL = "VOICEMAIL";
    private static final String               TAB_FAX       = "FAX";
    private static final String               TAB_RECORDING = "RECORDING";
    /**
     * Maps each tab tag to its filter and badge view. Tabs are found through their string tag, and
     * the tag is the key here.
     */
    private HashMap<String, TabData>          mFilterMap;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The fragment adds no menu of its own; menu items come only through
        // onCreateMainOptionsMenu.
        setHasOptionsMenu(false);

        // Entries for all five tags are created even if their tab is never shown, so later lookups
        // by tag never return null.
        mFilterMap = new HashMap<String, TabData>();
        mFilterMap.put(TAB_ALL, new TabData(CallLogs.FILTER_ALL));
        mFilterMap.put(TAB_MISSED, new TabData(CallLogs.FILTER_MISSED));
        mFilterMap.put(TAB_VOICEMAIL, new TabData(CallLogs.FILTER_VOICEMAIL));
        mFilterMap.put(TAB_FAX, new TabData(CallLogs.FILTER_FAX));
        mFilterMap.put(TAB_RECORDING, new TabData(CallLogs.FILTER_RECORDING));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Counts only the tabs actually added, so it matches each tab's view index in the strip.
        // With voicemail off and fax on, the fax tab gets position 2.
        int tabPos = 0;
        View rootView = inflater.inflate(R.layout.recents_container_fragment, container, false);

        if (null == rootView)
        {
            ClientLog.e(LOG_TAG, "onCreateView: super returned no view");
            return container;
        }

        // The title bar is made visible only on tablets.
        if (AppUtility.isTablet())
        {
            View titleBar = rootView.findViewById(R.id.titleBar);
            titleBar.setVisibility(View.VISIBLE);
        }

        mTabLayout = rootView.findViewById(R.id.recents_tab);

        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.calllog_all).setTag(TAB_ALL));
        mFilterMap.get(TAB_ALL).unseenView = inflateUnseenView(mTabLayout, tabPos++);
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.calllog_missed).setTag(TAB_MISSED));
        mFilterMap.get(TAB_MISSED).unseenView = inflateUnseenView(mTabLayout, tabPos++);
        if (ServerInfo.isServerFeatureAvailable("VOICE_MAIL"))
        {
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.home_tab_voicemail).setTag(TAB_VOICEMAIL));
            mFilterMap.get(TAB_VOICEMAIL).unseenView = inflateUnseenView(mTabLayout, tabPos++);
        }
        if (ServerInfo.isServerFeatureAvailable("FAX_MAIL"))
        {
            mTabLayout.addTab(mTabLayout.newTab().setText(R.string.home_tab_fax).setTag(TAB_FAX));
            mFilterMap.get(TAB_FAX).unseenView = inflateUnseenView(mTabLayout, tabPos++);
        }
        if (ServerInfo.isServerFeatureAvailable("VOICE_RECORDING"))
        {
            // The recording tab gets no badge, so its unseenView stays null and
            // updateUnseenIndicator skips it.
            mTabLayout.addTab(mTabLayout.newTab().setText("Rec").setTag(TAB_RECORDING));
        }

        // Runs before the selection listener is attached and before mCallLogFragment is assigned.
        // Selecting the saved tab therefore does not call setFilter here.
        selectTabByFilter();
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // Looks up the selected tab's filter through its tag and applies it to the child
                // list.
                mCallLogFragment.setFilter(mFilterMap.get(tab.getTag()).filter);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
            }
        });

        mCallLogFragment = null;
        mCallLogFragment = new CallLogFragment();
        Bundle bundle = new Bundle();
        // The embedded list is told not to show its own toolbar.
        bundle.putBoolean("hasToolbar", false);
        mCallLogFragment.setArguments(bundle);
        if (null != getActivity())
        {
            // The child fragment is shown only when attached to an activity. Otherwise
            // mCallLogFragment is created but never shown. It is this fragment's child, so it
            // lives and goes with this fragment and its frame.
            getChildFragmentManager().beginTransaction().replace(R.id.frame, mCallLogFragment).commit();
        }
        // The listener is registered under LOG_TAG, and onDestroy removes it with the same key.
        Data.addListener(LOG_TAG, new LocalDataChangeListener());
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Data.removeListener(LOG_TAG);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Forwards to the child list. Before the first onCreateView there is no child, and the call
     * does nothing.
     */
    public void onPageEntered()
    {
        if (null != mCallLogFragment)
        {
            mCallLogFragment.onPageEntered();
        }
    }

    public void onPageLeft()
    {
        if (null != mCallLogFragment)
        {
            mCallLogFragment.onPageLeft();
        }
    }

    @Override
    public void onCreateMainOptionsMenu(Menu menu, MenuInflater inflater)
    {
        ClientLog.d(LOG_TAG, "onCreateMainOptionsMenu");
        if (mCallLogFragment != null)
        {
            mCallLogFragment.onCreateMainOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onMainOptionsItemSelected(MenuItem item)
    {
        if (mCallLogFragment != null)
        {
            return mCallLogFragment.onMainOptionsItemSelected(item);
        }
        return false;
    }

    /**
     * Selects the first tab whose filter equals the filter stored in UserInfo. If no shown tab
     * matches, for example a saved fax filter while the fax feature is off, nothing is selected
     * here and the current selection stays.
     */
    public void selectTabByFilter()
    {
        if (null == mTabLayout)
        {
            ClientLog.e(LOG_TAG, "selectTabByFilter: no tab layout");
            return;
        }

        int filterToSearch = UserInfo.getCallLogFilter();

        for (int tabPos = 0; tabPos < mTabLayout.getTabCount(); tabPos++)
        {
            TabLayout.Tab tab = mTabLayout.getTabAt(tabPos);
            if (null != tab)
            {
                Object tag = tab.getTag();
                // Skips tabs without a string tag or with a tag the map does not know.
                if (tag instanceof String)
                {
                    String tabTag = (String)tag;
                    if (mFilterMap.containsKey(tabTag))
                    {
                        TabData tabData = mFilterMap.get(tabTag);
                        if (tabData.filter == filterToSearch)
                        {
                            tab.select();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the tab's view as a child of the tab strip, which is the TabLayout's first child, and
     * inflates the unseen_indicator layout into it. The badge starts hidden. Any failure is logged
     * and yields null, so that tab shows no badge.
     */
    private View inflateUnseenView(TabLayout tabLayout, int tabPos)
    {
        View unseenView = null;
        try
        {
            View view = ((ViewGroup)mTabLayout.getChildAt(0)).getChildAt(tabPos);
            if (null != view)
            {
                // add alert icon
                LayoutInflater inflater = getLayoutInflater();
                View badge = inflater.inflate(R.layout.unseen_indicator, (ViewGroup)view);
                unseenView = badge.findViewById(R.id.unseen);
                unseenView.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            ClientLog.e(LOG_TAG, "inflateUnseenView: pos=" + tabPos + " exception " + e.getMessage());
        }
        return unseenView;
    }

    /**
     * Reads the unseen counts from Data.getCallLogs() and shows or hides each badge. The work is
     * posted to the activity's UI thread because it changes views. Nothing happens while the
     * fragment has no activity.
     */
    private void updateUnseenIndicator()
    {
        if (null != getActivity())
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    int unseen = Data.getCallLogs().getUnseenCount();
                    int unseenUms = Data.getCallLogs().getUnseenVoicemailCount();
                    int unseenFax = Data.getCallLogs().getUnseenFaxCount();

                    // The ALL and MISSED badges both use the overall unseen count. Voicemail and
                    // fax use their own counts.
                    TabData tabData = mFilterMap.get(TAB_ALL);
                    if (tabData != null && tabData.unseenView != null)
                    {
                        tabData.unseenView.setVisibility(unseen > 0 ? View.VISIBLE : View.GONE);
                    }
                    tabData = mFilterMap.get(TAB_MISSED);
                    if (tabData != null && tabData.unseenView != null)
                    {
                        tabData.unseenView.setVisibility(unseen > 0 ? View.VISIBLE : View.GONE);
                    }

                    tabData = mFilterMap.get(TAB_VOICEMAIL);
                    if (tabData != null && tabData.unseenView != null)
                    {
                        tabData.unseenView.setVisibility(unseenUms > 0 ? View.VISIBLE : View.GONE);
                    }

                    tabData = mFilterMap.get(TAB_FAX);
                    if (tabData != null && tabData.unseenView != null)
                    {
                        tabData.unseenView.setVisibility(unseenFax > 0 ? View.VISIBLE : View.GONE);
                    }

                }
            });
        }
    }

    /**
     * Holds the filter value for one tab and that tab's badge view, which is null until inflated
     * or if inflation failed.
     */
    private class TabData
    {
        int  filter;
        View unseenView;

        TabData(int filter)
        {
            this.filter = filter;
            unseenView = null;
        }
    }

    /**
     * Each of the three callbacks handled here refreshes the badges.
     */
    private class LocalDataChangeListener extends GenericDataListener implements DataListener
    {

        @Override
        public void onCallLogsChange()
        {
            ClientLog.v(LOG_TAG, "onCallLogsChange");
            updateUnseenIndicator();
        }

        @Override
        public void onCallLogsSeenChange()
        {
            ClientLog.v(LOG_TAG, "onCallLogsSeenChange");
            updateUnseenIndicator();
        }

        @Override
        public void onUmsChange()
        {
            ClientLog.v(LOG_TAG, "onUmsChange");
            updateUnseenIndicator();
        }

    }

}
