package quatezo.android.navigation;

import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import quatezo.android.app.PopupContainer;
import quatezo.android.app.R;
import quatezo.android.app.UserInfo;

/**
 * The main screen on tablets: the page on the left, the detail pane on the right, the secondary
 * screens in the options menu and the presence choice in a popup.
 */
public class MainTabletActivity extends MainActivity {

    private static final String PRESENCE_POPUP_TAG = "presencePopup";

    @Override
    protected int getLayoutId() {
        return R.layout.main_tablet_activity;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_navigation, menu);
        return true;
    }

    /** Shows a fragment in the detail pane, in place of the one there. */
    public void showDetailFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.details_container, fragment)
                .commit();
    }

    /** Switches to the chats page, where a chat just opened in the detail pane belongs. */
    public void openChat() {
        showPage(UserInfo.Tab.CHAT);
    }

    /**
     * The call forwarding shown in the action bar follows the presence status, so it is changed
     * by choosing another status.
     */
    public void openCFU() {
        if (getSupportFragmentManager().findFragmentByTag(PRESENCE_POPUP_TAG) != null) {
            return;
        }
        Bundle arguments = new Bundle();
        arguments.putInt(PopupContainer.ARG_POPUP_TYPE, PopupContainer.POPUP_RICH_PRESENCE);
        PopupContainer popup = new PopupContainer();
        popup.setArguments(arguments);
        popup.show(getSupportFragmentManager(), PRESENCE_POPUP_TAG);
    }
}
