package quatezo.android.contacts;

/**
 * How a contact list shows its rows (read by ContactsRecyclerViewAdapter).
 */
public class GenericListViewOptions {

    public static final int LAYOUT_LIST = 0;
    public static final int LAYOUT_GRID_LARGE = 1;
    public static final int LAYOUT_GRID_SMALL = 2;
    public static final int LAYOUT_GRID_XXL = 3;

    /**
     * One of the LAYOUT_ values; any other value shows the list row.
     */
    public int layoutType = LAYOUT_LIST;

    /**
     * Show names in the sort order of the settings, with the sort name in bold.
     */
    public boolean useSortedNames = true;

    public boolean showLocalImage = true;
    public boolean showLdapImage = true;
    public boolean showFavoritesImage = true;

    /**
     * Show a call button on each row that dials the contact's default number.
     */
    public boolean hasCallButton = false;
}
