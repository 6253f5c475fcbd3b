package quatezo.android.navigation;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * A page of the main screen that adds its items to the main screen's options menu. The main
 * activity builds the menu of the page shown and passes item clicks to it first.
 */
public interface OnCreateOptionsMenuListener {

    void onCreateMainOptionsMenu(Menu menu, MenuInflater inflater);

    /** @return true when the page handled the item */
    boolean onMainOptionsItemSelected(MenuItem item);
}
