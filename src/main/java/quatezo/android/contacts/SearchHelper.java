package quatezo.android.contacts;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import quatezo.android.app.ClientLog;
import quatezo.android.app.R;
import quatezo.android.datamodel.AddressBookMatch;
import quatezo.android.datamodel.Contact;

/**
 * The search field of a list screen: puts a search item into the options menu, reports each new
 * query to the listener and filters contact lists by the query.
 */
public class SearchHelper {

    private static final String LOG_TAG = "SearchHelper";

    /**
     * Told when the query changed; the query is trimmed and in lower case.
     */
    public interface SearchHelperListener {
        void onQueryTextChanged(String query);
    }

    private final Activity mActivity;
    private final View mRoot;
    private final SearchHelperListener mListener;
    private String mQuery = "";
    private String mQueryHint = null;
    private SearchView mSearchView;

    public SearchHelper(Activity activity, View root, SearchHelperListener listener) {
        mActivity = activity;
        mRoot = root;
        mListener = listener;
    }

    /**
     * Adds the search item to the menu. A query typed before the menu was built again is kept.
     */
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        View actionView = item != null ? item.getActionView() : null;
        if (!(actionView instanceof SearchView)) {
            ClientLog.e(LOG_TAG, "inflateMenu: no search view");
            mSearchView = null;
            return;
        }
        mSearchView = (SearchView) actionView;
        if (mQueryHint != null) {
            mSearchView.setQueryHint(mQueryHint);
        }
        if (!mQuery.isEmpty()) {
            item.expandActionView();
            mSearchView.setQuery(mQuery, false);
        }
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                setQuery(query);
                hideKeyboard();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                setQuery(newText);
                return true;
            }
        });
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // closing the field ends the search
                setQuery("");
                return true;
            }
        });
    }

    public void setQueryHint(String hint) {
        mQueryHint = hint;
        if (mSearchView != null) {
            mSearchView.setQueryHint(hint);
        }
    }

    /**
     * Takes a new query text; the listener hears of it only when the normalised query differs
     * from the current one.
     */
    public void setQuery(String text) {
        String query = normalize(text);
        if (query.equals(mQuery)) {
            return;
        }
        mQuery = query;
        ClientLog.d(LOG_TAG, "query=" + query);
        if (mListener != null) {
            mListener.onQueryTextChanged(query);
        }
    }

    private void hideKeyboard() {
        if (mActivity == null || mRoot == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mRoot.getWindowToken(), 0);
        }
        mRoot.requestFocus();
    }

    /**
     * Trims the text, folds runs of white space into one blank and lowers the case; null gives "".
     */
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        return text.trim().replaceAll("\\s+", " ").toLowerCase(Locale.getDefault());
    }

    /**
     * @return the words of the query, each of which a contact must match
     */
    public static String[] getSubQueries(String query) {
        String normalized = normalize(query);
        if (normalized.isEmpty()) {
            return new String[0];
        }
        return normalized.split(" ");
    }

    /**
     * Keeps the contacts that match every word of the query (in a name, a number, the company,
     * the job title or the address). Contacts that match a word exactly come first; otherwise the
     * order of the list is kept. An empty query keeps all contacts.
     */
    public static List<Contact> filterContacts(List<Contact> contacts, String query) {
        String[] subQueries = getSubQueries(query);
        if (subQueries.length == 0) {
            return new ArrayList<>(contacts);
        }
        List<Contact> exact = new ArrayList<>();
        List<Contact> partial = new ArrayList<>();
        for (Contact contact : contacts) {
            AddressBookMatch.MatchType match = matches(contact, subQueries);
            if (match == AddressBookMatch.MatchType.EXACT_MATCH) {
                exact.add(contact);
            } else if (match == AddressBookMatch.MatchType.PARTIAL_MATCH) {
                partial.add(contact);
            }
        }
        exact.addAll(partial);
        return exact;
    }

    /**
     * NO_MATCH if a word matches nothing; otherwise EXACT_MATCH if a word matches a field
     * exactly, else PARTIAL_MATCH. (Contact.matches(String[]) reports words that all match only
     * partly as NO_MATCH, so the words are matched one by one here.)
     */
    static AddressBookMatch.MatchType matches(Contact contact, String[] subQueries) {
        AddressBookMatch.MatchType result = AddressBookMatch.MatchType.PARTIAL_MATCH;
        for (String subQuery : subQueries) {
            AddressBookMatch.MatchType match = contact.matches(subQuery);
            if (match == AddressBookMatch.MatchType.NO_MATCH) {
                return AddressBookMatch.MatchType.NO_MATCH;
            }
            if (match == AddressBookMatch.MatchType.EXACT_MATCH) {
                result = match;
            }
        }
        return result;
    }
}
