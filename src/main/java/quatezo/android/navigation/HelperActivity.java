/*
 * Hosts one full-screen fragment, chosen by an integer code in the launching intent, and gives
 * each screen its title and back or up navigation. onCreate reads that code along with a contact
 * id, jabber id, invite flag and finish animation, taken from the intent or from saved state after
 * the process was killed. It builds the matching fragment and places it in the container.
 * onSaveInstanceState writes the same five values, so recreation shows the same screen. onPause
 * and onResume stop and start network propagation depending on call state, and activity and
 * permission results are handed to shared utilities.
 */
package quatezo.android.navigation;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import quatezo.android.app.About;
import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientService;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.MyNumbers;
import quatezo.android.app.Permissions;
import quatezo.android.app.PrivacyPolicy;
import quatezo.android.app.Profile;
import quatezo.android.app.R;
import quatezo.android.app.RichPresenceFragment;
import quatezo.android.app.UserInfo;
import quatezo.android.app.VoipInterface;
import quatezo.android.contacts.ContactsSelectFragment;
import quatezo.android.contacts.GroupManagementFragment;
import quatezo.android.dialer.DeviceSelectionFragment;
import quatezo.android.dialer.DialerUtility;
import quatezo.android.im.ChatFragment;
import quatezo.android.im.ChatListFragment;
import quatezo.android.meetings.MeetingsFragment;
import quatezo.android.recents.CallLogFragment;
import quatezo.android.settings.LoggingSettings;
import quatezo.android.settings.SettingsView;
import quatezo.android.util.GenericListener;
import quatezo.android.util.Utilities;
import quatezo.android.vnc.ScreenSharingFragment;
import quatezo.android.voip.NetworkAvailability;
import quatezo.android.voip.VoipUtility;

public class HelperActivity extends AppCompatActivity {

    private static final String LOG_TAG = HelperActivity.class.getSimpleName();

    /**
     * Finish-animation codes read from ARG_FINISH_ANIMATION. Only the up button in
     * onOptionsItemSelected looks at them; the back key always uses the slide-right transition.
     */
    public static final int SLIDE_RIGHT = 1;
    public static final int SLIDE_BOTTOM = 2;
    public static final int FADE_OUT = 3;
    /**
     * Keys used both for the launching intent's extras and for the saved-state bundle, so a
     * restored bundle can be read with the same names.
     */
    public static final String ARG_FRAGMENT = "fragment";
    public static final String ARG_FINISH_ANIMATION = "finish_animation";
    public static final String ARG_CONTACT_ID = "contact_id";
    public static final String ARG_WITH_INVITE_DIALOG = "withInviteDialog";
    public static final String ARG_JABBER_ID = "jabber_id";
    /**
     * Screen codes passed under ARG_FRAGMENT. MY_NUMBERS shares the value 1 with SLIDE_RIGHT, but
     * they never clash because they are read under different keys. Codes with no case in onCreate,
     * such as FAX_MAIL, VOICE_MAIL, RECORDINGS, CONTACTS and FEATURES, reach its default branch.
     */
    public static final int MY_NUMBERS = 1;
    public static final int FAX_MAIL = 4;
    public static final int VOICE_MAIL = 2;
    public static final int RECORDINGS = 3;
    public static final int SETTINGS = 5;
    public static final int ACCOUNT = 6;
    public static final int ABOUT = 7;
    public static final int CONTACTS = 8;
    public static final int CALLLOG = 9;
    public static final int FAVORITES_ADD = 10;
    public static final int FEATURES = 11;
    public static final int RICH_PRESENCE = 12;
    public static final int LOGGING_SETTINGS = 13;
    public static final int CHAT_LIST = 14;
    public static final int CHAT_ADD = 15;
    public static final int CHAT = 16;
    public static final int DEVICE_SELECTION = 18;
    public static final int SCREEN_SHARING = 19;
    public static final int CONTACT_GROUPS = 20;
    public static final int CONTACTGROUP_CONTACTS_ADD = 21;
    public static final int MEETINGS = 30;
    public static final int PRIVACY_POLICY = 100;


    /**
     * Selected screen code. It is 0 when the intent lacks the extra, and 0 matches no case, so the
     * default branch is taken.
     */
    private int mFragment;
    private int mAnimation;
    /**
     * Null when the launching intent has no contact id. After a save and restore it becomes "",
     * because Bundle.getString with a default returns that default for a missing or null entry.
     */
    private String mContactId;
    private String mJabberId;
    private boolean mWithInviteDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientLog.v(LOG_TAG, "onCreate()");
        // The theme must be set before setContentView below inflates the layout, or the views
        // would pick up the manifest theme.
        setTheme(AppUtility.getTheme());
        Utilities.setRequestedOrientation(this);
        if (savedInstanceState != null)
        {
            // If the activity's state was preserved by Android when being killed in the background,
            // keep the restored arguments in the intent as well.
            mFragment = savedInstanceState.getInt(ARG_FRAGMENT);
            // Writing restored values back into the intent keeps getIntent().getExtras() in step
            // with the fields. This matters because CHAT_ADD and CONTACTGROUP_CONTACTS_ADD copy
            // the intent extras straight into their fragment arguments.
            getIntent().putExtra(ARG_FRAGMENT, mFragment);
            mAnimation = savedInstanceState.getInt(ARG_FINISH_ANIMATION, SLIDE_RIGHT);
            getIntent().putExtra(ARG_FINISH_ANIMATION, mAnimation);
            mContactId = savedInstanceState.getString(ARG_CONTACT_ID, "");
            getIntent().putExtra(ARG_CONTACT_ID, mContactId);
            mJabberId = savedInstanceState.getString(ARG_JABBER_ID, "");
            getIntent().putExtra(ARG_JABBER_ID, mJabberId);
            mWithInviteDialog = savedInstanceState.getBoolean(ARG_WITH_INVITE_DIALOG, false);
            ClientLog.v(LOG_TAG, "onCreate(): retrieving fragment arg from savedInstanceState: " +
                    "mFragment=" + mFragment);
            ClientLog.v(LOG_TAG, "onCreate(): retrieving fragment arg from savedInstanceState: " +
                    "mContactId=" + mContactId);
        }
        else {
            mFragment = getIntent().getIntExtra(ARG_FRAGMENT, 0);
            mAnimation = getIntent().getIntExtra(ARG_FINISH_ANIMATION, SLIDE_RIGHT);
            mContactId = getIntent().getStringExtra(ARG_CONTACT_ID);
            mJabberId = getIntent().getStringExtra(ARG_JABBER_ID);
            mWithInviteDialog = getIntent().getBooleanExtra(ARG_WITH_INVITE_DIALOG, false);
        }
        ClientLog.v(LOG_TAG, "onCreate(): mFragment=" + mFragment);
        ClientLog.v(LOG_TAG, "onCreate(): mContactId=" + mContactId);
        ClientLog.v(LOG_TAG, "onCreate(): mJabberId=" + mJabberId);

        // The container layout is inflated before the switch so that findViewById(R.id.toolbar) in
        // the CHAT_LIST case can find the toolbar. This also means the default branch returns with
        // the layout shown but no fragment placed.
        setContentView(R.layout.fragment_container_layout);

        Fragment fragment;
        // Fetched before any toolbar is installed. For CHAT this instance is handed to
        // ChatFragment.
        ActionBar actionBar = getSupportActionBar();
        int titleId = 0;

        // applying the respective fragment
        Toolbar toolbar = null;
        // Each case creates a new fragment and picks a title string resource. Only CHAT_LIST also
        // selects a custom toolbar, and only CHAT_ADD, CHAT and CONTACTGROUP_CONTACTS_ADD set
        // fragment arguments. Unknown codes log an error and return before any fragment
        // transaction.
        switch (mFragment)
        {
            case PRIVACY_POLICY:
                fragment = new PrivacyPolicy();
                titleId = R.string.about_subtitle;
                break;
            case ABOUT:
                fragment = new About();
                titleId = R.string.title_about;
                break;
            case MY_NUMBERS:
                fragment = new MyNumbers();
                titleId = R.string.title_mynumbers;
                break;
            case SETTINGS:
                fragment = new SettingsView();
                titleId = R.string.title_settings;
                break;
            case ACCOUNT:
                fragment = new Profile();
                titleId = R.string.title_account;
                break;
            case CALLLOG:
                fragment = new CallLogFragment();
                titleId = R.string.home_tab_calllog;
                break;
            case FAVORITES_ADD:
                fragment = new ContactsSelectFragment();
                titleId = R.string.title_favorites_add;
                break;
            case RICH_PRESENCE:
                fragment = new RichPresenceFragment();
                titleId = R.string.title_status;
                break;
            case LOGGING_SETTINGS:
                fragment = new LoggingSettings();
                titleId = R.string.title_logging_settings;
                // TODO: how can this be closed by back?
                break;
            case CHAT_LIST:
                fragment = new ChatListFragment();
                titleId = R.string.chats;
                toolbar = findViewById(R.id.toolbar);
                break;
            // Copies every intent extra into the fragment arguments and adds isChat=true. The
            // title depends on the isGroupChat extra; getBoolean gives false when it is absent, so
            // the single-chat title is used.
            case CHAT_ADD: {
                fragment = new ContactsSelectFragment();
                final Bundle bundle = new Bundle(this.getIntent().getExtras());
                bundle.putBoolean("isChat", true);
                fragment.setArguments(bundle);

                if (bundle.getBoolean("isGroupChat")) {
                    titleId = R.string.chat_add_group_title;
                } else {
                    titleId = R.string.chat_add_title;
                }
                break;
            }
            case MEETINGS:
                fragment = new MeetingsFragment();
                titleId = R.string.meetings;
                break;
            // Unlike CHAT_ADD, this case builds a fresh bundle holding only the three chat fields
            // under the fragment's own key names, rather than passing on the intent extras.
            case CHAT:
                fragment = new ChatFragment();
                ((ChatFragment) fragment).setActionBar(actionBar);
                Bundle bundle = new Bundle();
                bundle.putString("argContactId", mContactId);
                bundle.putString("argJabberId", mJabberId);
                bundle.putBoolean("argWithInviteDialog", mWithInviteDialog);
                fragment.setArguments(bundle);
                titleId = R.string.chat;
                break;
            case DEVICE_SELECTION:
                fragment = new DeviceSelectionFragment();
                titleId = R.string.device_selection_title;
                // TODO: close manually, how can this be closed by back? fragment resume?
                break;
            case SCREEN_SHARING:
                fragment = new ScreenSharingFragment();
                titleId = R.string.screen_sharing;
                break;
            case CONTACT_GROUPS:
                fragment = new GroupManagementFragment();
                titleId = R.string.title_manage_contact_groups;
                break;
            case CONTACTGROUP_CONTACTS_ADD:
                fragment = new ContactsSelectFragment();
                // Passes the intent extras unchanged. There is no isChat flag here, which
                // separates this use of ContactsSelectFragment from CHAT_ADD.
                fragment.setArguments(new Bundle(this.getIntent().getExtras()));
                titleId = R.string.contactgroup_add_contacts_title;
                break;
            default:
                ClientLog.e(LOG_TAG, "onCreate(): unknown fragment " + mFragment);
                return;
        }
        // Only CHAT_LIST reaches this branch. Its title is cleared and its height grows by the
        // status bar height; for example, 56 px plus 24 px gives 80 px before the toolbar becomes
        // the support action bar.
        if (toolbar != null) {
            toolbar.setTitle("");
            // Make the toolbar taller by the status bar height.
            int newHeight = toolbar.getLayoutParams().height + Utilities.getStatusBarHeight();
            toolbar.getLayoutParams().height = newHeight;

            setSupportActionBar(toolbar);
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
            }
        } else {
            // Every other screen keeps the theme's action bar with an up arrow and the chosen
            // title. The window title is set as well.
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(titleId);
            }
            setTitle(titleId);
        }
        // Runs for every screen, whether the toolbar was installed as the action bar or not.
        Utilities.addStatusBarPaddingIfRequired(findViewById(R.id.toolbar));
        // Replace rather than add. After recreation the FragmentManager has already restored the
        // old fragment into this container, and replace removes it so only the new instance shows.
        // The transaction is not added to the back stack, so its count stays 0 unless the fragment
        // pushes entries itself.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.drawerItem, fragment).commit();

    }

    @Override
    protected void onPause() {
        super.onPause();

        ClientLog.v(LOG_TAG, "onPause()");

        // Nothing is done while the activity is finishing or before the client service is
        // initialised, since the VoIP module cannot be queried then.
        if (isFinishing() || !MobileClientService.isInitialized())
            return;
        VoipInterface voip = ModuleManager.getModuleManager().getVoipInterface();
        if(voip == null)
            return;

        boolean isCallActive = voip.isCallActive();
        boolean isGsmCallPresent =  VoipUtility.isGsmCallPresent();


        // Propagation is stopped only when neither a VoIP call nor a GSM call is present, so
        // leaving the screen during a call keeps it running.
        if(!isCallActive && !isGsmCallPresent)
        {
            NetworkAvailability.stopPropagate();
            ClientLog.v(LOG_TAG, "HOME TEST: onPause stopPropagate()");

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The light navigation bar flag exists from API 26 (O) onward. setSystemUiVisibility
        // replaces all UI visibility flags with this single one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && UserInfo.getTheme() == UserInfo.THEME_LIGHT) {
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        ClientLog.v(LOG_TAG, "onResume()");




        // Restarts propagation only in VoIP call mode. This check is not the reverse of the
        // condition used in onPause.
        if(DialerUtility.isVoIPCallModeActive())
        {
            NetworkAvailability.startPropagate();
            ClientLog.v(LOG_TAG, "HOME TEST: OnResume startPropagate()");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With an empty fragment back stack, back closes the activity with the slide-right
        // transition whatever mAnimation holds. Otherwise the key goes to the superclass, which
        // pops the back stack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ClientLog.v(LOG_TAG, "onKeyDown() - Back Pressed : ");
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                ClientLog.v(LOG_TAG, "onKeyDown() - Back Pressed []: ");
                finish();
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored; whether this method returns true depends only on the
        // item id below.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:

                FragmentManager fragmentManager = getSupportFragmentManager();

                if (fragmentManager.getBackStackEntryCount() == 0) {
                    ClientLog.v(LOG_TAG, "onKeyDown() - Back Pressed []: ");
                    finish();

                    // Picks the exit transition from the launch extra. For example, SLIDE_BOTTOM
                    // (2) uses slide_in_up and slide_out_up, and any value other than 1 to 3 falls
                    // back to the slide-right pair.
                    switch (mAnimation) {
                        case HelperActivity.SLIDE_RIGHT:
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            break;
                        case HelperActivity.SLIDE_BOTTOM:
                            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                            break;
                        case HelperActivity.FADE_OUT:
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            break;
                        default:
                            // Do the default animation
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            break;
                    }
                } else {
                    // When fragments have pushed entries, up goes back one entry instead of
                    // closing the activity.
                    fragmentManager.popBackStack();
                }

                return true;
        }

        // Items other than home are reported as not handled here.
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These are the same five values read in onCreate's restore branch; dropping one would
        // reset it to its default after process death.
        super.onSaveInstanceState(outState);
        ClientLog.v(LOG_TAG, "onSaveInstanceState()");
        // Save the user's current state so we can restore it.
        outState.putInt(ARG_FRAGMENT, mFragment);
        outState.putInt(ARG_FINISH_ANIMATION, mAnimation);
        outState.putString(ARG_CONTACT_ID, mContactId);
        outState.putString(ARG_JABBER_ID, mJabberId);
        outState.putBoolean(ARG_WITH_INVITE_DIALOG, mWithInviteDialog);
    }

    /** Functionality for starting activities with listener. Currently not used.
     */
    public void startActivityWithListener(Intent startIntent, int requestCode, GenericListener listener) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ClientLog.v(LOG_TAG, "onActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        Utilities.ActivityResult result = new Utilities.ActivityResult(requestCode, resultCode, data);
        // A Handler made without a Looper binds to the calling thread's looper, here the main
        // thread. Posting defers Utilities.handleActivityResult until after this callback has
        // returned instead of running it inside the callback.
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                Utilities.handleActivityResult(result);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Logs each permission next to the grant result at the same index, relying on the platform
        // supplying arrays of equal length. The arrays are then forwarded unchanged to the shared
        // Permissions handler.
        ClientLog.i(LOG_TAG, "onRequestPermissionsResult: code=" + requestCode + " length=" + permissions.length);
        for(int i = 0; i < permissions.length; i++) {
            ClientLog.i(LOG_TAG, "onRequestPermissionsResult: permission=" + permissions[i] + " result=" + grantResults[i]);
        }
        Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
