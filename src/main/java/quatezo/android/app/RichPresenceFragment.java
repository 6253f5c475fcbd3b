/*
 * Builds a single-choice list from the server's rich presence states: mActivities holds each
 * state's activity key at its row's index, and the adapter holds its display text. The current
 * state is checked and the current note filled in from UserInfo. Save reads the checked row and
 * the note, checks the connection, then hands both to setOwnPresence and closes the host.
 * setOwnPresence writes UserInfo, the cached presence entry of the user, the server and the main
 * screen, in that order.
 */
package quatezo.android.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.contacts.ContactsUtility;
import quatezo.android.contacts.PresenceInfo;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Presence;
import quatezo.android.datamodel.RichPresenceState;
import quatezo.android.navigation.MainActivity;
import quatezo.android.service.PalServiceListener;
import quatezo.android.util.Utilities;

/**
 * The user's own presence: one of the server's rich presence activities and a free note. Saving
 * sends both to the server; without a connection nothing changes. Shown in HelperActivity on
 * phones and in a PopupContainer on tablets, and closes its host when done.
 */
public class RichPresenceFragment extends Fragment {
    private static final String LOG_TAG = "RichPresenceFragment";

    private ListView mList;
    private EditText mNote;
    /**
     * Activity keys in row order; the checked position indexes it, so it is filled in the same
     * loop as the row texts.
     */
    private final List<String> mActivities = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rich_presence_fragment, container, false);
        mList = view.findViewById(R.id.richPresenceList);
        mNote = view.findViewById(R.id.richPresenceNote);
        Button save = view.findViewById(R.id.richPresenceSave);

        // Cleared because onCreateView can run again on the same instance when its view is
        // rebuilt, which would otherwise append a second set of keys.
        mActivities.clear();
        List<String> texts = new ArrayList<String>();
        for (RichPresenceState state : Data.getRichPresenceStatesList()) {
            mActivities.add(state.activity);
            texts.add(ContactsUtility.getPresenceText(inflater.getContext(), state.activity));
        }
        mList.setAdapter(new ArrayAdapter<String>(inflater.getContext(),
                android.R.layout.simple_list_item_single_choice, texts));
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // indexOf gives -1 when the stored state is not among the server's states, and then no row
        // is checked.
        int current = mActivities.indexOf(UserInfo.getPresenceState());
        if (current >= 0) {
            mList.setItemChecked(current, true);
        }
        mNote.setText(UserInfo.getPresenceNote());

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = mList.getCheckedItemPosition();
                // INVALID_POSITION means no row is checked; save then does nothing and the screen
                // stays open.
                if (position == ListView.INVALID_POSITION || position >= mActivities.size()) {
                    ClientLog.i(LOG_TAG, "save without a status");
                    return;
                }
                // Without a connection only a toast is shown, and the screen stays open so the
                // choice is not lost.
                if (!AppUtility.canSendPalRequests()) {
                    Utilities.showToast(R.string.network_unavailable);
                    return;
                }
                // The note is trimmed, so a note of only spaces is stored and sent as empty.
                setOwnPresence(mActivities.get(position), mNote.getText().toString().trim());
                close();
            }
        });
        return view;
    }

    /**
     * Makes the activity and note the user's presence: stored, shown and sent to the server.
     */
    static void setOwnPresence(String activity, String note) {
        ClientLog.i(LOG_TAG, "setOwnPresence " + activity);
        UserInfo.setPresenceState(activity);
        UserInfo.setPresenceNote(note);
        // Persisted before the server request is sent.
        UserInfo.makePersistant();

        Presence presence = Data.getPresence();
        // The user's own entry in the cached presence data, found by user id; with no presence
        // data or no entry, only UserInfo and the server are updated.
        PresenceInfo own = presence == null ? null : presence.getPresenceInfo(UserInfo.getUserId());
        if (own != null) {
            own.setActivity(activity);
            own.setNote(note);
        }
        // The PAL service must exist here; the save button ensures this with canSendPalRequests.
        MobileClientApp.sPalService.palSetOwnPresence(new PalServiceListener());

        MainActivity main = MobileClientApp.sMainActivity;
        if (main != null) {
            // Refreshes the main screen, when one exists, so it shows the new presence.
            main.updateContent();
        }
    }

    private void close() {
        // On a tablet only the popup dialog is closed; otherwise the host activity is finished.
        if (getParentFragment() instanceof PopupContainer) {
            PopupContainer.dismissPopup();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
