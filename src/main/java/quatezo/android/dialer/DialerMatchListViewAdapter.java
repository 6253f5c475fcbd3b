/*
 * Fills a RecyclerView for the dialer with address-book matches. An optional header row at
 * position 0 holds the typed number in an editable field. Binding reads the shared mFilter to bold
 * the matching characters in names and numbers, and puts back the header selection that the
 * header's listeners save as the cursor moves. Header edits that differ from mFilter go to the
 * paste listener, and a click on the header or on an entry calls the number it shows. A counter
 * raised during binding and clicks lets callers ask whether a layout is running.
 */
package quatezo.android.dialer;

import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.app.UserInfo;
import quatezo.android.contacts.ContactsRecyclerViewAdapter;
import quatezo.android.contacts.ContactsUtility;
import quatezo.android.datamodel.AddressBookMatch;
import quatezo.android.ui.EditTextSelectable;

/**
 * Shows the list of matches from the dialer.
 */
public class DialerMatchListViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String LOG_TAG = DialerMatchListViewAdapter.class.getSimpleName();

    /**
     * There is a header view type only when mUseHeader is set, and then only at position 0; every
     * other position is an entry.
     */
    private static final int VIEWTYPE_HEADER = 1;
    private static final int VIEWTYPE_ENTRY = 2;

    /**
     * The caller's list is kept by reference, so clearListItems empties that same list object.
     */
    private List<AddressBookMatch> mListItems;
    private String mFilter;

    // members to to save cursor position in EditText textview
    private int mSelectionStart = 0;
    /**
     * The header's selection listener writes these, and onBindViewHolder restores them when the
     * header is bound again.
     */
    private int mSelectionEnd = 0;
    /**
     * Written by the header's focus listener; onBindViewHolder only logs it.
     */
    private boolean mFocus = false;

    private boolean mUseHeader;

    // count if layout process is running to avoid side effects on onListItemClick events
    private int mIsLayouting = 0;


    // Listener for EditText changes
    private DialerMatchListPasteListener mPasteListener = null;

    DialerMatchListViewAdapter(boolean useHeader, List<AddressBookMatch> items) {
        mUseHeader = useHeader;
        mListItems = items;
        mFilter = "";
    }

    @Override
    public int getItemCount() {
        // The header adds one row, so 3 matches with a header give 4 items.
        return mUseHeader ? mListItems.size() + 1 : mListItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 && mUseHeader)
            return VIEWTYPE_HEADER;

        return VIEWTYPE_ENTRY;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ClientLog.v(LOG_TAG, "onCreateViewHolder: type=" + viewType);
        View view;

        if (viewType == VIEWTYPE_HEADER) {
            // Bind header view...
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialermatchlist_header, parent, false);
            return new HeaderViewHolder(view);
        }

        // Item view...
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialermatchlist_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ClientLog.v(LOG_TAG, "onBindViewHolder: position=" + position);

        // Each path out of this method lowers the counter again: the early return for a missing
        // item and the end of the method.
        mIsLayouting++;

        if (holder.getItemViewType() == VIEWTYPE_HEADER) {
            final HeaderViewHolder header = (HeaderViewHolder) holder;

            ClientLog.v(LOG_TAG, "onBindViewHolder: mFilter=" + mFilter);
            header.mFilterTextView.setText(mFilter);
            // The font shrinks as the number gets longer, so long numbers still fit.
            header.mFilterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSizeFromString(mFilter));

            ClientLog.e(LOG_TAG, "header setSelection: start=" + mSelectionStart + " end=" + mSelectionEnd + " focus=" + mFocus);
            int length = header.mFilterTextView.getEditableText().length();
            // The saved selection can be past the end of the text after the filter gets shorter.
            // EditText.setSelection throws on an out-of-range index, so the old selection is
            // skipped then.
            if (mSelectionStart <= length && mSelectionEnd <= length) {
                header.mFilterTextView.setSelection(mSelectionStart, mSelectionEnd);
            }

            // to call immediately call number by click on header

            header.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // increment layouting as onClick is called asynchronously by android user interface control
                    mIsLayouting++;
                    // This dials what the field shows at click time, which the user may have
                    // edited since binding.
                    String number = header.mFilterTextView.getText().toString();
                    ClientLog.v(LOG_TAG, "dial entered number: "+ number);
                    DialerUtility.call(number);
                    // decrement layouting as onClick is called asynchronously by android user interface control
                    mIsLayouting--;
                }
            });


        } else { // set content of list entries:

            final ItemViewHolder item = (ItemViewHolder) holder;

            // The position is turned into a list index by subtracting the header offset. With a
            // header and 2 matches, position 3 gives index 2, which is past the end, so the row is
            // left unbound.
            if (position - (mUseHeader ? 1 : 0) >= mListItems.size()) {  // no items available
                mIsLayouting--;
                return;
            }

            AddressBookMatch match;
            // get item
            if (mUseHeader)
                match = mListItems.get(position - 1);
            else
                match = mListItems.get(position);

            // get name and show it and highlight matching characters:
            String name = match.mContact.firstName + " " + match.mContact.lastName;
            // getBoldDisplay returns HTML, and Html.fromHtml turns its bold tags into spans.
            item.mNameTextView.setText(Html.fromHtml(getBoldDisplay(name, mFilter)));

            // get number and type of number, highlight the matches:
            item.mNumberTypeTextView.setText(match.mPhoneNumber.getLanguageString() + ": ");
            // The bold spans on the number are only for display; the click handler reads the text
            // back as plain characters.
            item.mNumberTextView.setText(Html.fromHtml(getBoldDisplay(match.mPhoneNumber.number, mFilter)));

            // show contact type icons:
            item.mLocalImageView.setVisibility(match.mContact.isLocal() ? View.VISIBLE : View.INVISIBLE);
            item.mLdapImageView.setVisibility(match.mContact.isLdap() ? View.VISIBLE : View.INVISIBLE);
            item.mFavoriteImageView.setVisibility(match.mContact.isFavorite() ? View.VISIBLE : View.INVISIBLE);

            // set default image and the initials:
            item.mImageView.setImageResource(R.drawable.user_profile_image);
            // A recycled holder still carries the previous contact's picture and tag, so both are
            // reset before deciding on this contact's image.
            item.mImageView.setTag(null);
            item.mInitialsTextView.setVisibility(View.VISIBLE);
            item.mInitialsTextView.setText(match.mContact.getInitials());
            item.mInitialsTextView.setBackgroundResource(match.mContact.getInititialsBackgroundResource());

            // show the picture of non-local contacts that have one:
            if (!match.mContact.isLocal() && match.mContact.hasPicture()) {
                // get and show image:
                item.mInitialsTextView.setVisibility(View.GONE);

                // start loading the image in a separate thread:
                if (UserInfo.isNetworkAvailable(MobileClientApp.sMainActivity)) {
                    // start async task to load pictures only if wanted:
                    if (UserInfo.showUserPictures()) {
                        // The picture is loaded only for non-local contacts that have one, when
                        // the network is up and user pictures are enabled. Otherwise the initials
                        // stay visible over the default image.
                        ContactsRecyclerViewAdapter.UpdateImageAsyncTask updateTask =
                                new ContactsRecyclerViewAdapter.UpdateImageAsyncTask(match.mContact, item.mImageView);
                        updateTask.execute();
                    }
                }
            }

            // update and show presence:
            ContactsUtility.updatePresenceViews(match.mContact.userId, true, true, null,
                    item.mPresenceImageView, item.mPresenceStatusView,
                    null, null);

            item.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // increment layouting as onClick is called asynchronously by android user interface control
                    mIsLayouting++;

                    // Calling toString on the spanned text drops the bold styling and leaves only
                    // the digits that were shown.
                    String number = item.mNumberTextView.getText().toString();
                    ClientLog.v(LOG_TAG, "dial entered number/contact: "+ number);
                    DialerUtility.call(number);
                    // decrement layouting as onClick is called asynchronously by android user interface control
                    mIsLayouting--;

                }
            });

            // do not show divider line for last entry
            if (position - (mUseHeader ? 1 : 0) == mListItems.size() - 1) {
                // The last entry has list index size - 1, after removing the header offset.
                item.mDividerLine.setVisibility(View.INVISIBLE);
            } else {
                item.mDividerLine.setVisibility(View.VISIBLE);
            }
        }

                mIsLayouting--; // not layouting in progress anymore
    }

    /**
     * No change notification is sent here, so the RecyclerView shows the new rows only after a
     * notify call.
     */
    void setListItems(List<AddressBookMatch> list) {
        ClientLog.d(LOG_TAG, "setListItem size="+list.size());
        mListItems = list;
    }

    void clearListItems() {
        mListItems.clear();
    }

    int getListItemNumber() {
        return mListItems.size();
    }

    /**
     * True while any bind or click handler is between its increment and its decrement.
     */
    boolean isLayouting() { return mIsLayouting > 0; }


    public void setFilter(String filter) { mFilter = filter; }
    public String getFilter() { return mFilter; }

    public int getSelectionStart() { return this.mSelectionStart; }
    public int getSelectionEnd() { return this.mSelectionEnd; }

    void setPasteListener(DialerMatchListPasteListener listener) {
        this.mPasteListener = listener;
    }

    /**
     * Callback for text changes to notify on paste action.
     */
    static class DialerMatchListPasteListener {
        /**
         * The base version does nothing; a listener passed to setPasteListener overrides this to
         * react to new header text.
         */
        void onTextChanged(String text) {

        }
    }

    /**
     * Returned display with bold style for characters match in input filter
     * @return diasplay HTML with styles
     */
    private String getBoldDisplay(String display, String filter) {
        // Each filter character becomes a regex character class. Digits 2–9 add their keypad
        // letters in both cases; other characters stand alone. Each class is followed by \s*, so
        // spaces between matched characters are allowed. Example: filter "23" gives
        // "[2aAbBcC]\s*[3dDeEfF]\s*", and "Bea" becomes "<b>Be</b>a". With an empty filter the
        // pattern is "()", which matches empty text at every position and inserts empty bold tags
        // that show nothing.
        String[] matches = filter.split("");
        String expr = "";
        //bold char 2 = a b c A B C
        for (String item : matches) {
            // On some Java versions split("") returns an empty first element; skipping empty
            // pieces keeps the pattern the same either way.
            if (!item.equals("")) {
                if (item.equals("2"))
                    item = item + "aAbBcC";
                else if (item.equals("3"))
                    item = item + "dDeEfF";
                else if (item.equals("4"))
                    item = item + "gGhHiI";
                else if (item.equals("5"))
                    item = item + "jJkKlL";
                else if (item.equals("6"))
                    item = item + "mMnNoO";
                else if (item.equals("7"))
                    item = item + "pPqQrRsS";
                else if (item.equals("8"))
                    item = item + "tTuUvV";
                else if (item.equals("9"))
                    item = item + "wWxXyYzZ";

                expr = expr + "[" + item + "]\\s*";
            }
        }

        // replaceAll wraps every non-overlapping match; $1 is the whole matched run, including any
        // spaces inside it.
        return display.replaceAll("("+expr+")", "<b>$1</b>");
    }

    private float getTextSizeFromString(String num) {
        int length = num.length();

        // Examples: 13 characters give 40sp, 15 give 35sp, 17 give 30sp, and 18 or more give 25sp.
        if (length < 14)
            return 40;
        else if (length < 16)
            return 35;
        else if (length < 18)
            return 30;

        return 25;
    }

    /**
     * This is a non-static inner class, so its listeners write the adapter's selection, focus and
     * filter fields directly.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        final EditTextSelectable mFilterTextView;

        HeaderViewHolder(View view) {
            super(view);

            mFilterTextView = (EditTextSelectable) view.findViewById(R.id.filter);

            // disable android keyboard:
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mFilterTextView.setShowSoftInputOnFocus(false);

            // save new position on selection changed to rememeber for next layouting:
            mFilterTextView.setOnSelectionChangedListener(new EditTextSelectable.OnSelectionChangedListener() {
                @Override
                public void onSelectionChanged(int selStart, int selEnd) {
                    ClientLog.i(LOG_TAG, "onSelectionChanged: start=" + selStart + " end=" + selEnd);
                    // A 0/0 selection is treated as the cursor at the end of the text: "123" gives
                    // 3/3. This means a cursor placed at the very start is saved as the end.
                    if (selStart == 0 && selEnd == 0) {
                        selStart = selEnd = mFilterTextView.getText().length();
                    }
                    mSelectionStart = selStart;
                    mSelectionEnd = selEnd;
                }
            });

            // save focus value for reconstruction of focus:
            mFilterTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    ClientLog.i(LOG_TAG, "onFocusChanged: b=" + b);
                    mFocus = b;
                }
            });

            // Listener for EditText changes
            mFilterTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    ClientLog.d(LOG_TAG, "Text changed to " + s.toString());

                    // ignore text that equals the current filter:
                    if (s.toString().equals(mFilter)) {
                        return;
                    }
                    // new input for filter => start filtering:
                    if (mPasteListener != null)
                        mPasteListener.onTextChanged(s.toString());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }
        @Override
        public String toString() {
            return super.toString() + " '" + mFilterTextView.getText();
        }
    }


    /**
     * Holds each entry's child views, found once so that binding doesn't search the layout again.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {

        final ImageView mImageView;
        final TextView mNameTextView;
        final TextView mInitialsTextView;
        final TextView mNumberTextView;
        final TextView mNumberTypeTextView;
        final ImageView mPresenceImageView;
        final View mPresenceStatusView;
        final ImageView mFavoriteImageView;
        final ImageView mLocalImageView;
        final ImageView mLdapImageView;
        final View mDividerLine;

        ItemViewHolder(View view) {
            super(view);
            mImageView = (ImageView) view.findViewById(R.id.contactListImage);
            mNameTextView = (TextView) view.findViewById(R.id.name);
            mInitialsTextView = (TextView) view.findViewById(R.id.contactInitials);
            mNumberTextView = (TextView) view.findViewById(R.id.number);
            mNumberTypeTextView = (TextView) view.findViewById(R.id.number_type);
            mPresenceImageView = (ImageView) view.findViewById(R.id.presence_image);
            mPresenceStatusView = view.findViewById(R.id.presence_status);
            mFavoriteImageView = (ImageView) view.findViewById(R.id.favorite_image);
            mLocalImageView = (ImageView) view.findViewById(R.id.local_contact_image);
            mLdapImageView = (ImageView) view.findViewById(R.id.ldap_contact_image);
            mDividerLine = view.findViewById(R.id.divider_line);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mNameTextView.getText();
        }
    }

}
