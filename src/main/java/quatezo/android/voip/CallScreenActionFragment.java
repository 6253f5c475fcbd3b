/*
 * Builds the in-call button panel and keeps it in step with the engine's active call. onCreateView
 * wires every button and keypad key to one onClick, then onCallStateChanged enables and marks the
 * buttons from the call's state. Keypad keys send one DTMF digit each; the other buttons act on
 * the active call or open the dialer for add, transfer or conference. The engine and the call
 * screen are looked up on each use, and both refresh methods return early while the views are not
 * yet inflated.
 */
package quatezo.android.voip;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.app.ServerInfo;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.navigation.MainTabletActivity;

/**
 * The in-call action buttons below the caller: mute, speaker, hold, record, keypad (DTMF), add
 * call, transfer, conference and video. Shown by CallScreenMainFragment while a call is dialing or
 * connected.
 */
public class CallScreenActionFragment extends Fragment implements View.OnClickListener {

    private static final String LOG_TAG = "CallScreenActionFragment";

    // children of the actionPanel flipper
    private static final int PANEL_BUTTONS = 0;
    /**
     * Indices into the actionPanel ViewFlipper, so they must match the order of its children in
     * the layout.
     */
    private static final int PANEL_KEYPAD = 1;

    /**
     * Parallel to KEYPAD_DIGITS: the view at index i sends the character at index i, so keypadStar
     * at index 10 sends '*' and keypadHash at index 11 sends '#'.
     */
    private static final int[] KEYPAD_IDS = {
            R.id.keypad0, R.id.keypad1, R.id.keypad2, R.id.keypad3, R.id.keypad4, R.id.keypad5,
            R.id.keypad6, R.id.keypad7, R.id.keypad8, R.id.keypad9, R.id.keypadStar, R.id.keypadHash};
    private static final String KEYPAD_DIGITS = "0123456789*#";

    private ViewFlipper mPanel;
    private Button mMute;
    private Button mSpeaker;
    private Button mHold;
    private Button mRecord;
    private Button mKeypad;
    private Button mAddCall;
    private Button mTransfer;
    private Button mConference;
    private Button mVideo;
    private TextView mDtmfDigits;

    public CallScreenActionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.callscreen_actionfragment, container, false);
        mPanel = (ViewFlipper) view.findViewById(R.id.actionPanel);
        mMute = (Button) view.findViewById(R.id.actionMute);
        mSpeaker = (Button) view.findViewById(R.id.actionSpeaker);
        mHold = (Button) view.findViewById(R.id.actionHold);
        mRecord = (Button) view.findViewById(R.id.actionRecord);
        mKeypad = (Button) view.findViewById(R.id.actionKeypad);
        mAddCall = (Button) view.findViewById(R.id.actionAddCall);
        mTransfer = (Button) view.findViewById(R.id.actionTransfer);
        mConference = (Button) view.findViewById(R.id.actionConference);
        mVideo = (Button) view.findViewById(R.id.actionVideo);
        mDtmfDigits = (TextView) view.findViewById(R.id.dtmfDigits);

        // All buttons and keys share this fragment as their listener; onClick tells them apart by
        // view id.
        for (Button button : new Button[]{mMute, mSpeaker, mHold, mRecord, mKeypad, mAddCall, mTransfer, mConference, mVideo}) {
            button.setOnClickListener(this);
        }
        for (int id : KEYPAD_IDS) {
            view.findViewById(id).setOnClickListener(this);
        }
        // Sets the speaker label and the button states once at creation, before any later change
        // is pushed in.
        VoipEngine engine = VoipEngine.getInstance();
        onBluetoothStateChanged(engine != null && engine.isbtOn());
        onCallStateChanged();
        return view;
    }

    private CallConnection activeCall() {
        VoipEngine engine = VoipEngine.getInstance();
        return engine != null ? engine.getActiveCall() : null;
    }

    /**
     * Enables and marks the buttons for the state of the active call.
     */
    void onCallStateChanged() {
        // Until onCreateView has run the buttons are null, so an early call does nothing.
        if (mMute == null) {
            return;
        }
        CallConnection call = activeCall();
        // A held call counts as connected, so hold, keypad, add, transfer and conference stay
        // usable while holding. Record and video also need the CONNECTED state.
        boolean connected = call != null && (call.mcallState == CallConnection.State.CONNECTED
                || call.mcallState == CallConnection.State.HOLDING);
        boolean dialing = call != null && call.mcallState == CallConnection.State.DIALING;
        boolean voip = call != null && call.mCallType == CallConnection.CallType.VOIP;

        mMute.setEnabled(connected || dialing);
        mSpeaker.setEnabled(connected || dialing);
        mHold.setEnabled(connected);
        // The call dereferences here and below are reached only when connected is true, and
        // connected already implies that call is not null.
        mRecord.setEnabled(connected && call.mcallState == CallConnection.State.CONNECTED);
        mKeypad.setEnabled(connected);
        mAddCall.setEnabled(connected);
        mTransfer.setEnabled(connected);
        // A call that is already in a conference cannot start another one.
        mConference.setEnabled(connected && !call.isInConference);
        // The video button is shown only for a VoIP call when the server offers the VIDEO feature,
        // and is hidden otherwise.
        mVideo.setVisibility(voip && ServerInfo.isServerFeatureAvailable("VIDEO") ? View.VISIBLE : View.GONE);
        mVideo.setEnabled(connected && call.mcallState == CallConnection.State.CONNECTED);

        // Without a call the selection marks and the DTMF text keep their last values; only the
        // enabled states are reset.
        if (call != null) {
            mMute.setSelected(call.isMute());
            mSpeaker.setSelected(call.getspeakerMode());
            mHold.setSelected(call.isCallHold());
            mRecord.setSelected(call.isRecording());
            mVideo.setSelected(VideoControl.getInstance().isSendingVideo());
            mDtmfDigits.setText(call.dtmfDigits);
        }
    }

    /**
     * With a bluetooth headset the speaker button switches between speaker and headset.
     */
    void onBluetoothStateChanged(boolean on) {
        if (mSpeaker != null) {
            mSpeaker.setText(on ? R.string.incall_action_bluetooth : R.string.incall_action_speaker);
        }
    }

    void closeKeypad() {
        if (mPanel != null) {
            mPanel.setDisplayedChild(PANEL_BUTTONS);
        }
    }

    @Override
    public void onClick(View v) {
        CallConnection call = activeCall();
        VoipEngine engine = VoipEngine.getInstance();
        if (call == null || engine == null) {
            ClientLog.e(LOG_TAG, "onClick without call");
            return;
        }
        int id = v.getId();
        // A keypad key sends its digit and refreshes the digit line from call.dtmfDigits, which
        // sendDtmf has just extended. It then returns before the state refresh at the end.
        for (int i = 0; i < KEYPAD_IDS.length; i++) {
            if (KEYPAD_IDS[i] == id) {
                engine.sendDtmf(call.CID, KEYPAD_DIGITS.substring(i, i + 1));
                mDtmfDigits.setText(call.dtmfDigits);
                return;
            }
        }
        if (id == R.id.actionMute) {
            call.setMuteUnMute();
        } else if (id == R.id.actionSpeaker) {
            // The speaker is toggled through the call manager, starting from the call's current
            // speaker mode.
            engine.getCallManager().setSpeaker(call.CID, !call.getspeakerMode());
        } else if (id == R.id.actionHold) {
            call.holdUnHoldbyUI();
        } else if (id == R.id.actionRecord) {
            call.recordSwitch();
        } else if (id == R.id.actionKeypad) {
            // closeKeypad switches the flipper back to the buttons.
            mPanel.setDisplayedChild(PANEL_KEYPAD);
            CallScreenActivity screen = CallScreenActivity.getCallScreenInstance();
            if (screen != null) {
                screen.onKeypadOpened();
            }
        } else if (id == R.id.actionAddCall) {
            openDialer("addCall");
        } else if (id == R.id.actionTransfer) {
            openDialer("transferCall");
        } else if (id == R.id.actionConference) {
            openDialer("conference");
        } else if (id == R.id.actionVideo) {
            CallScreenActivity screen = CallScreenActivity.getCallScreenInstance();
            if (screen != null) {
                screen.showVideoFragment(0);
            }
        }
        // Every click that is not a keypad key ends with a refresh, so the buttons show the call
        // state right after the action.
        onCallStateChanged();
    }

    /**
     * Brings the main screen's dialer forward; the dialing action tells it what the dialed number
     * is for ("addCall", "transferCall", "conference").
     */
    private void openDialer(String action) {
        // The main activity is chosen by device type; REORDER_TO_FRONT brings an existing instance
        // of it forward rather than creating another.
        Intent intent = new Intent(MobileClientApp.getInstance(),
                AppUtility.isTablet() ? MainTabletActivity.class : MainPhoneActivity.class);
        // The extras tell the main screen that it was opened from the call screen and which
        // dialing action to perform.
        intent.putExtra("parent", "CallScreen");
        intent.putExtra("action", action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }
}
