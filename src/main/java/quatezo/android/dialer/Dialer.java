package quatezo.android.dialer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import quatezo.android.app.ClientLog;
import quatezo.android.app.R;
import quatezo.android.app.UserInfo;
import quatezo.android.util.Utilities;

/**
 * The keypad. It keeps the typed number, hands every change to its DialerFragment (which looks up
 * matching contacts), dials with the call button and offers to save the number as a contact.
 * In slider mode the number is shown in the header of the match list; in the other modes the
 * keypad shows it itself.
 */
public class Dialer extends Fragment {

    private static final String LOG_TAG = Dialer.class.getSimpleName();

    private static final String ARG_MODE = "mode";
    private static final int DIALERMODE_GROUP = 0;
    private static final int DIALERMODE_SLIDER = 1;

    /**
     * The keypad currently shown, or null.
     */
    static Dialer mDialer;

    private static final int[] DIGIT_KEYS = {
            R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5,
            R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9, R.id.key_star, R.id.key_hash};
    private static final String DIGITS = "0123456789*#";

    private DialerFragment mDialerFragment;
    private int mMode = DIALERMODE_GROUP;
    private String mNumber = "";
    private TextView mNumberView;
    private ImageButton mAddContactButton;
    private boolean mAddContactEnabled = true;

    public Dialer() {
    }

    void setDialerFragment(DialerFragment dialerFragment) {
        mDialerFragment = dialerFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            mMode = args.getInt(ARG_MODE, DIALERMODE_GROUP);
        }
        View root = inflater.inflate(R.layout.dialer, container, false);

        for (int i = 0; i < DIGIT_KEYS.length; i++) {
            final char digit = DIGITS.charAt(i);
            View key = root.findViewById(DIGIT_KEYS[i]);
            key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    typeText(String.valueOf(digit));
                }
            });
        }
        // a long press on 0 types the international prefix
        root.findViewById(R.id.key_0).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                typeText("+");
                return true;
            }
        });

        View delete = root.findViewById(R.id.button_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteText();
            }
        });
        delete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setNumber("");
                return true;
            }
        });

        root.findViewById(R.id.button_dial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dial();
            }
        });

        mAddContactButton = root.findViewById(R.id.button_add_contact);
        mAddContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addContact();
            }
        });

        mNumberView = root.findViewById(R.id.dialer_number);
        // in slider mode the match list's header shows the number
        mNumberView.setVisibility(mMode == DIALERMODE_SLIDER ? View.GONE : View.VISIBLE);
        mNumberView.setText(mNumber);

        enableAddContactButton(mMode == DIALERMODE_GROUP ? !mNumber.isEmpty() : mAddContactEnabled);
        mDialer = this;
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // the host resets its paste listener when it creates its view, so it is set from here
        if (mDialerFragment != null) {
            mDialerFragment.setPasteListener(new DialerMatchListViewAdapter.DialerMatchListPasteListener() {
                @Override
                void onTextChanged(String text) {
                    setNumber(text);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mDialer = this;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mDialer == this) {
            mDialer = null;
        }
    }

    /**
     * @return the typed number
     */
    String getNumber() {
        return mNumber;
    }

    /**
     * Inserts text at the cursor or over the selection of the number shown in the match list's
     * header, or appends it when there is no header or it is being laid out.
     */
    void typeText(String text) {
        int start = mNumber.length();
        int end = mNumber.length();
        DialerMatchListViewAdapter adapter = mDialerFragment != null ? mDialerFragment.mAdapter : null;
        if (mMode == DIALERMODE_SLIDER && adapter != null && !adapter.isLayouting()) {
            int selStart = Math.min(adapter.getSelectionStart(), adapter.getSelectionEnd());
            int selEnd = Math.max(adapter.getSelectionStart(), adapter.getSelectionEnd());
            if (selStart >= 0 && selEnd <= mNumber.length()) {
                start = selStart;
                end = selEnd;
            }
        }
        setNumber(insert(mNumber, text, start, end));
    }

    /**
     * Removes the last character.
     */
    void deleteText() {
        if (!mNumber.isEmpty()) {
            setNumber(mNumber.substring(0, mNumber.length() - 1));
        }
    }

    /**
     * Replaces the range [start, end) of number by text.
     */
    static String insert(String number, String text, int start, int end) {
        return number.substring(0, start) + text + number.substring(end);
    }

    /**
     * Takes a new number and starts the lookup of matching contacts.
     */
    void setNumber(String number) {
        mNumber = number != null ? number : "";
        if (mNumberView != null) {
            mNumberView.setText(mNumber);
        }
        if (mMode == DIALERMODE_GROUP) {
            // no match list in this mode: the button is offered for any number
            enableAddContactButton(!mNumber.isEmpty());
        } else if (mDialerFragment != null && mDialerFragment.getView() != null) {
            mDialerFragment.updateContactList(mNumber, true);
        }
    }

    /**
     * Dials the typed number. Without a number, the last dialed number is typed instead, so a
     * second press redials it.
     */
    private void dial() {
        if (mNumber.isEmpty()) {
            String last = UserInfo.getLastDialedNumber();
            if (last != null && !last.isEmpty()) {
                setNumber(last);
            }
            return;
        }
        ClientLog.i(LOG_TAG, "dial " + mNumber);
        DialerUtility.call(mNumber);
    }

    /**
     * Opens the phone's contact editor with the typed number.
     */
    private void addContact() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        if (!mNumber.isEmpty()) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, mNumber);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ClientLog.e(LOG_TAG, "addContact: no contact editor: " + e.getMessage());
            Utilities.showToast(R.string.dialer_no_contact_editor);
        }
    }

    /**
     * Shows or hides the add-contact button.
     */
    void enableAddContactButton(boolean enable) {
        mAddContactEnabled = enable;
        if (mAddContactButton != null) {
            ((View) mAddContactButton.getParent()).setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Gives the add-contact button another image and enables or disables it.
     */
    void setContactAddButtonAttr(int res, boolean enable) {
        if (mAddContactButton != null) {
            mAddContactButton.setImageResource(res);
            mAddContactButton.setEnabled(enable);
        }
    }

    /**
     * Empties the number, e.g. after a call was placed. May be called from any thread.
     */
    void clearDialerText() {
        Activity activity = getActivity();
        if (activity == null) {
            mNumber = "";
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setNumber("");
            }
        });
    }
}
