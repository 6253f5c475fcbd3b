/*
 * Hosts the account's pages as fragments under a row of tabs and switches between them by hiding
 * and showing them; it also routes the back key, the options menu and navigation items. onCreate
 * sets the theme, registers the activity in MobileClientApp.sMainActivity, builds the action bar
 * and reads the launching intent, and then setupPages builds the tabs and shows the saved or
 * default page. Each page fragment is tagged with a prefix plus its tab, so showPage,
 * getCurrentPageFragment and the menu callbacks can find it again. While resumed, the activity
 * listens to the app state machine and to presence changes and refreshes the action bar on the UI
 * thread. Subclasses supply the layout and may close their own navigation on back.
 */
package quatezo.android.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Observable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.Home;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Features;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.contacts.ContactsFragment;
import quatezo.android.dialer.DialerFragment;
import quatezo.android.features.FeaturePanel;
import quatezo.android.im.ChatListFragment;
import quatezo.android.recents.RecentsContainerFragment;
import quatezo.android.util.GenericListener;
import quatezo.android.util.Utilities;

/**
 * The main screen, common to phones and tablets: the action bar (ApplicationBar) over a row of
 * tabs, one per page (dialer, recents, chats, features), and a container for detail screens. It is
 * MobileClientApp.sMainActivity while it exists. Secondary screens open in HelperActivity.
 */
public abstract class MainActivity extends Home {
    private static final String LOG_TAG = "MainActivity";

    /** The dialing action when the dialer just places calls. */
    public static final String DIALING_ACTION_DEFAULT = "default";

    private static final String DATA_LISTENER_TAG = "MainActivity";
    /**
     * Page fragments are tagged with this prefix followed by the tab's string form.
     */
    private static final String PAGE_TAG_PREFIX = "page_";
    /**
     * Bundle key that holds the current page's value across recreation.
     */
    private static final String STATE_PAGE = "page";

    /** Values of DialerFragment's "mode" argument. */
    private static final int DIALER_MODE_GROUP = 0;
    private static final int DIALER_MODE_SLIDER = 1;
    private static final int DIALER_MODE_DESKTOP = 2;

    protected ApplicationBar mApplicationBar = null;
    private TabLayout mTabs = null;
    /**
     * The account's pages in tab order: the tab at index i shows mPages.get(i).
     */
    private final List<UserInfo.Tab> mPages = new ArrayList<UserInfo.Tab>();
    /**
     * Null until the first showPage. showPage skips a page equal to this one.
     */
    private UserInfo.Tab mCurrentPage = null;
    /**
     * Starts true and is cleared only in onResume.
     */
    private boolean mInBackground = true;
    private String mDialingAction = DIALING_ACTION_DEFAULT;

    /** Back key handlers by tag; the latest registered is asked first. */
    private final LinkedHashMap<String, GenericListener> mBackKeyListeners = new LinkedHashMap<String, GenericListener>();

    /**
     * Any property change of the app state machine refreshes the action bar, posted through
     * runOnUiThread so that the refresh runs on the UI thread.
     */
    private final Observable.OnPropertyChangedCallback mStateCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            runOnUiThread(mUpdateContent);
        }
    };

    /**
     * A single Runnable shared by the state callback and both presence callbacks.
     */
    private final Runnable mUpdateContent = new Runnable() {
        @Override
        public void run() {
            updateContent();
        }
    };

    /**
     * Only the user's own presence changes and other users' presence changes are handled, and both
     * just refresh the action bar.
     */
    private final GenericDataListener mDataListener = new GenericDataListener() {
        @Override
        public void onOwnPresenceChange() {
            runOnUiThread(mUpdateContent);
        }

        @Override
        public void onUserPresenceChange(String userId) {
            runOnUiThread(mUpdateContent);
        }
    };

    /** The layout: it holds a Toolbar toolbar, a TabLayout mainTabs, mainContent and details_container. */
    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that it applies to this
        // screen.
        setTheme(AppUtility.getTheme());
        super.onCreate(savedInstanceState);
        ClientLog.v(LOG_TAG, "onCreate");
        // onDestroy clears this field only while it still points here, so an older instance being
        // destroyed cannot unset a newer one.
        MobileClientApp.sMainActivity = this;
        // The toolbar is the action bar: the window must not bring its own.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());
        Utilities.setRequestedOrientation(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // updateContent does nothing until mApplicationBar exists.
        mApplicationBar = new ApplicationBar(toolbar, this);

        // mPages is still empty here, so this call only records the dialing action and cannot
        // force the dialer; setupPages below picks the first page.
        readIntent(getIntent());

        mTabs = findViewById(R.id.mainTabs);
        UserInfo.Tab page = UserInfo.getDefaultTab();
        if (savedInstanceState != null) {
            // After recreation the saved page overrides the account default. getInt falls back to
            // the default's value when nothing was saved, for example when mCurrentPage was null
            // at save time.
            page = UserInfo.Tab.getTab(savedInstanceState.getInt(STATE_PAGE, page.getValue()));
        }
        setupPages(page);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that getIntent returns the latest intent. By now the pages exist, so
        // readIntent can switch to the dialer.
        setIntent(intent);
        readIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCurrentPage != null) {
            outState.putInt(STATE_PAGE, mCurrentPage.getValue());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mInBackground = false;
        MobileClientApp.getAppStateMachine().addOnPropertyChangedCallback(mStateCallback);
        Data.addListener(DATA_LISTENER_TAG, mDataListener);
        // Refreshes at once, because changes made during the pause were not heard.
        updateContent();
        // VoIP is started only while the app is in front (see MobileClientApp.initVoipService).
        if (MobileClientApp.getAppStateMachine().isAttached()) {
            MobileClientApp.initVoipService();
        }
    }

    @Override
    protected void onPause() {
        // The listeners are removed before super.onPause, mirroring how they are added after
        // super.onResume.
        mInBackground = true;
        MobileClientApp.getAppStateMachine().removeOnPropertyChangedCallback(mStateCallback);
        Data.removeListener(DATA_LISTENER_TAG);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ClientLog.v(LOG_TAG, "onDestroy");
        if (MobileClientApp.sMainActivity == this) {
            MobileClientApp.sMainActivity = null;
        }
        super.onDestroy();
    }

    /** True unless the screen is in front. */
    public boolean isInBackground() {
        return mInBackground;
    }

    /**
     * What the dialer does with the next number: "default", or an action for the call in
     * progress ("transferCall", "conference", "addCall", "GSMTransfer"), taken from the intent
     * extra "action" that started or re-opened this screen. Never null.
     */
    public String getDialingAction() {
        return mDialingAction;
    }

    public void resetDialingAction() {
        mDialingAction = DIALING_ACTION_DEFAULT;
    }

    private void readIntent(Intent intent) {
        String action = intent == null ? null : intent.getStringExtra("action");
        // A missing or empty extra becomes the default action, so getDialingAction never returns
        // null.
        mDialingAction = (action == null || action.length() == 0) ? DIALING_ACTION_DEFAULT : action;
        ClientLog.i(LOG_TAG, "dialing action " + mDialingAction);
        // Any non-default action brings the dialer to the front if this account has that page.
        if (!DIALING_ACTION_DEFAULT.equals(mDialingAction) && mPages.contains(UserInfo.Tab.DIALER)) {
            showPage(UserInfo.Tab.DIALER);
        }
    }

    /** Refreshes the action bar: name, presence, registration and network state. */
    public void updateContent() {
        // Skipped until the action bar exists, because this method is reached from onResume and
        // from callbacks.
        if (mApplicationBar != null && getSupportActionBar() != null) {
            mApplicationBar.updateContent();
        }
    }

    // ----------------------------------------------------------------------------------------
    // back key

    /** Lets a fragment take the back key; listener null removes the tag's handler. */
    public void setOnBackKeyPressed(String tag, GenericListener listener) {
        if (listener == null) {
            unregisterBackKeyListener(tag);
            return;
        }
        // Removing the tag first moves a re-registered tag to the end of the insertion order, so
        // it is asked first again.
        mBackKeyListeners.remove(tag);
        mBackKeyListeners.put(tag, listener);
    }

    public void unregisterBackKeyListener(String tag) {
        mBackKeyListeners.remove(tag);
    }

    @Override
    public void onBackPressed() {
        // The handlers are copied so that one can unregister itself during the loop without
        // breaking the iteration.
        List<GenericListener> listeners = new ArrayList<GenericListener>(mBackKeyListeners.values());
        // Asks the newest handler first, and the first one that returns true consumes the key. For
        // example, with A registered before B, B is asked before A.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i).invoke(true)) {
                return;
            }
        }
        // Next, the subclass's navigation gets a chance to close; only after that does the default
        // back handling run.
        if (closeNavigation()) {
            return;
        }
        super.onBackPressed();
    }

    /** Closes the navigation if it is open; true if it was. */
    protected boolean closeNavigation() {
        // The base screen has no navigation to close.
        return false;
    }

    // ----------------------------------------------------------------------------------------
    // pages

    /** The pages this account has, in tab order. */
    static List<UserInfo.Tab> getAvailablePages() {
        // DIALER, RECENTS and CONTACTS are always present; CHAT is added only when IM is enabled
        // for the user and the server offers instant messaging; FEATURES always comes last.
        List<UserInfo.Tab> pages = new ArrayList<UserInfo.Tab>();
        pages.add(UserInfo.Tab.DIALER);
        pages.add(UserInfo.Tab.RECENTS);
        pages.add(UserInfo.Tab.CONTACTS);
        if (UserInfo.isIMEnabled() && ServerInfo.isServerFeatureAvailable(Features.FEATURE_INSTANT_MESSAGING)) {
            pages.add(UserInfo.Tab.CHAT);
        }
        pages.add(UserInfo.Tab.FEATURES);
        return pages;
    }

    private void setupPages(UserInfo.Tab first) {
        // Pages, tab listeners and tabs are cleared first, so a repeated call does not stack
        // duplicates.
        mPages.clear();
        mPages.addAll(getAvailablePages());
        mTabs.clearOnTabSelectedListeners();
        mTabs.removeAllTabs();
        for (UserInfo.Tab page : mPages) {
            // Tabs are added unselected and tagged with their page; the selection happens through
            // showPage below.
            mTabs.addTab(mTabs.newTab().setText(getPageTitle(page)).setTag(page), false);
        }
        mTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // When showPage itself selects the tab, its page is already current, so this call
                // returns early and does not loop.
                showPage((UserInfo.Tab) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // A saved or default page that this account lacks falls back to the dialer, which is
        // always present.
        showPage(mPages.contains(first) ? first : UserInfo.Tab.DIALER);
    }

    private int getPageTitle(UserInfo.Tab page) {
        switch (page) {
            case RECENTS:
                return R.string.home_tab_calllog;
            case CONTACTS:
                return R.string.home_tab_contacts;
            case CHAT:
                return R.string.chats;
            case FEATURES:
                return R.string.home_tab_features;
            // DIALER and any other tab use the dialer title.
            default:
                return R.string.home_tab_dialer;
        }
    }

    private Fragment createPage(UserInfo.Tab page) {
        switch (page) {
            case RECENTS:
                return new RecentsContainerFragment();
            case CONTACTS:
                return new ContactsFragment();
            case CHAT:
                return new ChatListFragment();
            case FEATURES:
                return new FeaturePanel();
            default:
                Bundle args = new Bundle();
                // Desk phones get the desktop mode, tablets the group mode and other devices the
                // slider mode.
                int mode = AppUtility.isDeskphone() ? DIALER_MODE_DESKTOP
                        : (AppUtility.isTablet() ? DIALER_MODE_GROUP : DIALER_MODE_SLIDER);
                args.putInt("mode", mode);
                args.putBoolean("hasOptionsMenu", true);
                DialerFragment dialer = new DialerFragment();
                dialer.setArguments(args);
                return dialer;
        }
    }

    /** Shows a page (if this account has it), hiding the one before. */
    public void showPage(UserInfo.Tab page) {
        // Showing an unavailable page or the page already current does nothing.
        if (!mPages.contains(page) || page == mCurrentPage) {
            return;
        }
        ClientLog.i(LOG_TAG, "showPage " + page);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // The current page is hidden, not removed, so its fragment and its state survive for a
        // later visit.
        Fragment previous = mCurrentPage == null ? null : fm.findFragmentByTag(PAGE_TAG_PREFIX + mCurrentPage);
        if (previous != null) {
            // The page is told it was left before it is hidden.
            pageLeft(previous);
            transaction.hide(previous);
        }
        Fragment next = fm.findFragmentByTag(PAGE_TAG_PREFIX + page);
        // The first visit creates and adds the fragment; later visits show the existing one.
        if (next == null) {
            transaction.add(R.id.mainContent, createPage(page), PAGE_TAG_PREFIX + page);
        } else {
            transaction.show(next);
        }
        // commitNow applies the change synchronously, so findFragmentByTag sees the new page
        // straight afterwards.
        transaction.commitNow();
        mCurrentPage = page;
        // Only a fragment that already existed gets pageEntered; a page created just now gets no
        // call.
        if (next != null) {
            pageEntered(next);
        }

        // The tab index equals the page's index in mPages, because setupPages adds the tabs in
        // that order.
        TabLayout.Tab tab = mTabs.getTabAt(mPages.indexOf(page));
        if (tab != null && !tab.isSelected()) {
            tab.select();
        }
        // Rebuilds the menu so that the new page can supply its items.
        invalidateOptionsMenu();
    }

    private void pageEntered(Fragment page) {
        // Only the dialer, recents and contacts pages are told they were entered.
        if (page instanceof DialerFragment) {
            ((DialerFragment) page).onPageEntered();
        } else if (page instanceof RecentsContainerFragment) {
            ((RecentsContainerFragment) page).onPageEntered();
        } else if (page instanceof ContactsFragment) {
            ((ContactsFragment) page).onPageEntered();
        }
    }

    private void pageLeft(Fragment page) {
        // Only the recents page is told it was left.
        if (page instanceof RecentsContainerFragment) {
            ((RecentsContainerFragment) page).onPageLeft();
        }
    }

    private Fragment getCurrentPageFragment() {
        if (mCurrentPage == null) {
            return null;
        }
        return getSupportFragmentManager().findFragmentByTag(PAGE_TAG_PREFIX + mCurrentPage);
    }

    // ----------------------------------------------------------------------------------------
    // menu and secondary screens

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Fragment page = getCurrentPageFragment();
        // The current page adds its items before the default handling.
        if (page instanceof OnCreateOptionsMenuListener) {
            ((OnCreateOptionsMenuListener) page).onCreateMainOptionsMenu(menu, getMenuInflater());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment page = getCurrentPageFragment();
        // The current page gets the item first, then navigation items open their screens, and only
        // then does the default handling run.
        if (page instanceof OnCreateOptionsMenuListener
                && ((OnCreateOptionsMenuListener) page).onMainOptionsItemSelected(item)) {
            return true;
        }
        if (openScreen(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The HelperActivity screen ("fragment" code) of a navigation item, or 0 if the item opens
     * none.
     */
    static int getHelperScreen(int itemId) {
        // Any item not listed here returns 0, which openScreen treats as not being a screen.
        if (itemId == R.id.nav_status) {
            return HelperActivity.RICH_PRESENCE;
        } else if (itemId == R.id.nav_my_numbers) {
            return HelperActivity.MY_NUMBERS;
        } else if (itemId == R.id.nav_devices) {
            return HelperActivity.DEVICE_SELECTION;
        } else if (itemId == R.id.nav_contact_groups) {
            return HelperActivity.CONTACT_GROUPS;
        } else if (itemId == R.id.nav_meetings) {
            return HelperActivity.MEETINGS;
        } else if (itemId == R.id.nav_settings) {
            return HelperActivity.SETTINGS;
        } else if (itemId == R.id.nav_account) {
            return HelperActivity.ACCOUNT;
        } else if (itemId == R.id.nav_about) {
            return HelperActivity.ABOUT;
        } else if (itemId == R.id.nav_privacy_policy) {
            return HelperActivity.PRIVACY_POLICY;
        }
        return 0;
    }

    /** Opens the secondary screen of a navigation item; false if the item is not one. */
    protected boolean openScreen(int itemId) {
        int screen = getHelperScreen(itemId);
        if (screen == 0) {
            return false;
        }
        Intent intent = new Intent(this, HelperActivity.class);
        intent.putExtra(HelperActivity.ARG_FRAGMENT, screen);
        // With CLEAR_TOP, a HelperActivity already in the task is brought back with the activities
        // above it closed, instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        return true;
    }
}
