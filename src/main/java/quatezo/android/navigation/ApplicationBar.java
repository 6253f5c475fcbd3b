/*
 * Makes the activity's toolbar its support action bar and fills it with a custom view showing the
 * user's name, registration status, presence, call-forward target, picture and a no-network error.
 * The constructor picks the layout by device kind, finds the child views once and then calls
 * updateContent. updateContent can be called again to refresh all of them from UserInfo, Data,
 * ServerInfo and the VoIP interface. When the rich presence feature is available, tapping the bar
 * opens a presence popup on tablets or a HelperActivity on other devices.
 */
package quatezo.android.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.PopupContainer;
import quatezo.android.app.R;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.contacts.ContactsUtility;
import quatezo.android.contacts.PresenceInfo;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Presence;

/**
 * customizing of action bar
 */
public class ApplicationBar {

    private static final String LOG_TAG = ApplicationBar.class.getSimpleName();
    /**
     * Used to start the helper activity and, cast to MainTabletActivity, to open the call-forward
     * screen.
     */
    private Activity mMainActivity;

    private TextView mDisplayName;
    private TextView mAccountStatus;
    private TextView mPresenceStatus;
    private TextView mErrorText;
    private TextView mPresenceNote;
    private ImageView mPresenceImage;
    private View mCFUView;
    private TextView mCFUTarget;
    private ImageView mUserImage;
    private View mCustomView;

    public ApplicationBar(Toolbar toolbar, AppCompatActivity main) {

        mMainActivity = main;
        main.setSupportActionBar(toolbar);
        ActionBar actionBar = main.getSupportActionBar();
        // On this early return the view fields stay unset and updateContent is not run, so
        // updateContent relies on the constructor having got past this check.
        if (actionBar == null) {
            ClientLog.e(LOG_TAG, "no actionBar in constructor");
            return;
        }

        // Only non-tablet devices get the menu icon on the home button.
        if (!AppUtility.isTablet()) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // inflate the custom view for the ActionBar
        int resource;
        if (AppUtility.isDeskphone()) {
            resource = R.layout.actionbar_desktop;
        } else {
            resource = R.layout.actionbar;
        }

        LayoutInflater inflater = LayoutInflater.from(main);
        // No parent is given because setCustomView below places the view in the action bar.
        mCustomView = inflater.inflate(resource, null);
        mDisplayName = mCustomView.findViewById(R.id.actionbarAccountTextView);
        mAccountStatus = mCustomView.findViewById(R.id.actionbarAccountTextStatus);
        mPresenceStatus = mCustomView.findViewById(R.id.actionbarRPTextView);
        mErrorText = mCustomView.findViewById(R.id.actionbarErrorText);  // can be null
        // The note and call-forward views are checked for null in updateContent, so a layout need
        // not contain them.
        mPresenceNote = mCustomView.findViewById(R.id.actionbarRPCustomNoteTextView);
        mPresenceImage = mCustomView.findViewById(R.id.actionbarRPImage);
        mCFUView = mCustomView.findViewById(R.id.actionbarCFULayout);
        mCFUTarget = mCustomView.findViewById(R.id.actionbarCFUTarget);
        mUserImage = mCustomView.findViewById(R.id.actionbarUserImage);
        // Lets the whole bar take the presence click listener that updateContent may set.
        mCustomView.setClickable(true);
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);
        // The title is shown only on devices that are neither tablets nor deskphones.
        actionBar.setDisplayShowTitleEnabled(!AppUtility.isTablet() && !AppUtility.isDeskphone());
        updateContent();
    }

    /**
     * set the correct custom user name and presence image / status.
     */
    public void updateContent() {
        mDisplayName.setText(UserInfo.getDisplayName());
        Presence presence = Data.getPresence();
        // pi stays null when there is no presence data, which hides the call-forward row below.
        PresenceInfo pi = null;
        if (presence != null) {
            pi = presence.getPresenceInfo(UserInfo.getUserId());
        }
        // Fills the status text and image first; the branches below only decide visibility and
        // extra text.
        ContactsUtility.updatePresenceViews(UserInfo.getUserId(), true, false, mPresenceStatus, mPresenceImage, null, null, null);
        if (ServerInfo.isServerFeatureAvailable("RICH_PRESENCE")) {
            mPresenceStatus.setVisibility(View.VISIBLE);
            mPresenceImage.setVisibility(View.VISIBLE);
            mCustomView.setOnClickListener(new LocalOnClickListener());
            if (mPresenceNote != null) {
                if (UserInfo.getPresenceNote().length() > 0) {
                    mPresenceNote.setText(UserInfo.getPresenceNote());
                    mPresenceNote.setVisibility(View.VISIBLE);
                } else {
                    mPresenceNote.setVisibility(View.GONE);
                }
            }
            // When the layout has no note view, a non-empty note is appended to the status text,
            // e.g. "Away", a separator character, then the note.
            if ((mPresenceNote == null) & (UserInfo.getPresenceNote().length() > 0)) {
                mPresenceStatus.setText(
                        mPresenceStatus.getText() + " " + (char) 8226 + " " + UserInfo.getPresenceNote());
            }
            if (mCFUView != null) {
                // The call-forward row is shown only when the user's presence has a non-empty
                // target, and it then takes the place of the account status.
                if (pi != null && pi.getCFUTarget().length() > 0) {
                    ClientLog.d(LOG_TAG, "updateContent: CFU=" + pi.getCFUTarget());
                    mCFUTarget.setText(pi.getCFUTargetDescription());
                    mCFUView.setVisibility(View.VISIBLE);
                    mCFUView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((MainTabletActivity) mMainActivity).openCFU();
                        }
                    });
                    mAccountStatus.setVisibility(View.GONE);
                } else {
                    ClientLog.d(LOG_TAG, "updateContent: no CFU");
                    mCFUView.setVisibility(View.GONE);
                    // Clearing the listener keeps the hidden row from opening the call-forward
                    // screen.
                    mCFUView.setOnClickListener(null);
                    mAccountStatus.setVisibility(View.VISIBLE);
                }
            }
        } else {
            mPresenceStatus.setVisibility(View.GONE);
            if (mPresenceNote != null) {
                mPresenceNote.setVisibility(View.GONE);
            }
            mPresenceImage.setVisibility(View.GONE);
            // Without the feature, taps on the bar do nothing.
            mCustomView.setOnClickListener(null);
        }

        if (AppUtility.isTablet()) {
            String bookId = UserInfo.getBookId();
            // With an empty book id the picture is not changed but is still made visible.
            if (bookId.length() > 0) {
                Bitmap bm = Data.getContactImageStore().getBitmap(UserInfo.getBookId());
                if (bm != null) {
                    ClientLog.d(LOG_TAG, "updateContent: set picture for bookId=" + bookId);
                    mUserImage.setImageBitmap(bm);
                } else {
                    // Falls back to the default profile image when the store has no bitmap for
                    // this user.
                    mUserImage.setImageResource(R.drawable.user_profile_image);
                }
            }
            mUserImage.setVisibility(View.VISIBLE);
        } else {
            mUserImage.setVisibility(View.GONE);
        }

        if (mAccountStatus != null) {
            mAccountStatus.setText(ModuleManager.getModuleManager().getVoipInterface().getVoIPRegistrationStatusString());
        }
        if (mErrorText != null) {
            Context context = MobileClientApp.getInstance();
            // Runs after the presence branch, so when offline it overrides what that branch set:
            // status hidden, error shown and the presence image forced to the offline icon.
            if (!UserInfo.isNetworkAvailable(context)) {
                mPresenceStatus.setVisibility(View.GONE);
                mErrorText.setVisibility(View.VISIBLE);
                mErrorText.setText(context.getString(R.string.voip_account_error_no_internet));
                mPresenceImage.setImageResource(R.drawable.rp_offline);
            } else {
                mErrorText.setVisibility(View.GONE);
            }
        }
    }

    private class LocalOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (AppUtility.isTablet()) {
                FragmentManager fm = MobileClientApp.sMainActivity.getSupportFragmentManager();
                // The tag check keeps a second tap from stacking another popup over one already
                // showing.
                if (fm.findFragmentByTag("presencePopup") == null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("popupType", 3);
                    PopupContainer pc = new PopupContainer();
                    pc.setArguments(bundle);
                    pc.show(MobileClientApp.sMainActivity.getSupportFragmentManager(), "presencePopup");
                }
            } else {
                Intent intent = new Intent(mMainActivity, HelperActivity.class);
                intent.putExtra("fragment", 12);
                intent.putExtra("finish_animation", 3);
                // With CLEAR_TOP, activities above an existing HelperActivity in the task are
                // closed rather than another instance being stacked on top of them.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mMainActivity.startActivity(intent);
                mMainActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    }
}
