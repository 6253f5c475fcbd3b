/*
 * Lists the numbers kept in Data as two-line rows and lets the user add or delete them through
 * dialogs. mNumbers mirrors the adapter's rows index for index, so a long-pressed position maps
 * straight to its MyNumber, and updateList rebuilds both together after every change. The static
 * addNumber and deleteNumber do the checks and storage calls without touching any view; the
 * dialogs call them and then refresh the list.
 */
package quatezo.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.MyNumber;
import quatezo.android.util.Utilities;

/**
 * The user's own numbers ("my numbers"): named numbers the features offer as forwarding and
 * ringing targets. A number is added with the add button and removed by a long press.
 */
public class MyNumbers extends Fragment {
    private static final String LOG_TAG = "MyNumbers";

    /**
     * Set in onCreateView, so updateList must not run before the view exists.
     */
    private ListView mList;
    /**
     * Holds the MyNumber behind each row, in the same order as the adapter's strings; only
     * updateList fills it.
     */
    private final List<MyNumber> mNumbers = new ArrayList<MyNumber>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_numbers_fragment, container, false);
        mList = view.findViewById(R.id.myNumbersList);
        Button add = view.findViewById(R.id.myNumbersAdd);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes mNumbers directly, which holds because updateList fills it
                // in the same loop as the row strings.
                showDeleteDialog(mNumbers.get(position));
                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });
        updateList();
        return view;
    }

    private void updateList() {
        // Cleared first so that a refresh replaces the earlier rows instead of appending copies of
        // them.
        mNumbers.clear();
        List<String> rows = new ArrayList<String>();
        for (MyNumber myNumber : Data.getMyNumberList()) {
            mNumbers.add(myNumber);
            // Each row shows the description above the number, e.g. description "Mobile" and
            // number "0171555" give "Mobile\n0171555".
            rows.add(myNumber.getDescription() + "\n" + myNumber.getNumber());
        }
        // A new adapter is set on every refresh rather than updating the old one.
        mList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }

    private void showAddDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.my_number_add_dialog, null);
        final EditText description = view.findViewById(R.id.myNumberDescription);
        final EditText number = view.findViewById(R.id.myNumberNumber);
        new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme())
                .setTitle(R.string.mynumbers_add_title)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The number goes first and the description second, matching addNumber's
                        // parameters; both are passed raw and cleaned inside addNumber.
                        int error = addNumber(number.getText().toString(), description.getText().toString());
                        // A non-zero result is a string resource id, shown as a toast.
                        if (error != 0) {
                            Utilities.showToast(error);
                        }
                        // Also runs after a refusal, when the list comes out unchanged.
                        updateList();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Stores a new own number. Spaces are dropped from the number.
     *
     * @return 0 when stored, else the string id of the reason why not
     */
    static int addNumber(String number, String description) {
        // Only plain spaces are dropped: " 0171 555 12 " becomes "017155512", while dashes or tabs
        // stay in the number.
        String cleanNumber = number.replace(" ", "");
        // Only the ends are trimmed; inner spaces of the description stay.
        String cleanDescription = description.trim();
        // Emptiness is tested after cleaning, so a number made only of spaces or a blank
        // description counts as empty. The checks run in a fixed order, and the first one that
        // fails decides the reported reason.
        if (cleanNumber.length() == 0 || cleanDescription.length() == 0) {
            return R.string.mynumbers_fields_empty;
        }
        // The duplicate test uses the cleaned number, so "0171 555" and an existing "0171555"
        // count as the same number.
        if (Data.getMyNumberFromNumber(cleanNumber) != null) {
            return R.string.mynumbers_number_exists;
        }
        AppInterface app = ModuleManager.getModuleManager().getAppInterface();
        // A number refused by the app module's validation stores nothing.
        if (!app.validateMyNumber(cleanNumber)) {
            return R.string.mynumbers_number_invalid;
        }
        ClientLog.i(LOG_TAG, "adding my number " + cleanDescription);
        // Stores the cleaned number and description through the app module.
        app.getDescFromNumberOrAdd(cleanNumber, cleanDescription);
        return 0;
    }

    private void showDeleteDialog(final MyNumber myNumber) {
        new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme())
                .setTitle(myNumber.getDescription())
                .setMessage(R.string.mynumbers_delete_question)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteNumber(myNumber);
                        updateList();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Removes an own number, and with it the presence forwardings to it. */
    static void deleteNumber(MyNumber myNumber) {
        ClientLog.i(LOG_TAG, "deleting my number " + myNumber.getDescription());
        // The number is removed from Data first, then the presence forwardings keyed by the same
        // number string.
        Data.removeMyNumber(myNumber);
        ModuleManager.getModuleManager().getAppInterface().deleteMyNumberFromUserPresenceTable(myNumber.getNumber());
    }
}
