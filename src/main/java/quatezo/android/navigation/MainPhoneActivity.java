/*
 * Adds a start-side navigation drawer to the main screen. The action bar's home button opens the
 * drawer. Choosing an item closes it and opens that item's secondary screen, and the back key
 * closes it once the fragments' back handlers have declined.
 */
package quatezo.android.navigation;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import quatezo.android.app.R;

/**
 * The main screen on phones: pages one at a time, detail screens over the page, and the
 * secondary screens in a drawer opened by the action bar's menu button.
 */
public class MainPhoneActivity extends MainActivity {

    private DrawerLayout mDrawer = null;

    @Override
    protected int getLayoutId() {
        return R.layout.main_phone_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up after super.onCreate has set the content view from getLayoutId.
        mDrawer = findViewById(R.id.mainDrawer);
        NavigationView navigation = findViewById(R.id.mainNavigation);
        navigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The drawer closes whatever item was chosen. The value returned by openScreen is
                // false for an item with no screen, which leaves that item unselected.
                mDrawer.closeDrawer(GravityCompat.START);
                return openScreen(item.getItemId());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens the drawer before the current page or the base class see the item.
        if (item.getItemId() == android.R.id.home) {
            mDrawer.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean closeNavigation() {
        // mDrawer is null only before onCreate has finished; back then falls through to the
        // default handling.
        if (mDrawer != null && mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
            return true;
        }
        return false;
    }
}
