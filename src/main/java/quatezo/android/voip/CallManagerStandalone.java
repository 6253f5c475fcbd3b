/*
 * Handles calls without Telecom. An outgoing call goes straight to VoipEngine.__placeCall, an
 * incoming call opens the in-call screen with the display name, and setSpeaker is passed to the
 * engine. All other events keep only the base class's logging.
 */
package quatezo.android.voip;

import android.content.Context;

import quatezo.android.app.ClientLog;

class CallManagerStandalone extends CallManager {

    private static final String LOG_TAG = CallManagerStandalone.class.getSimpleName();

    CallManagerStandalone(Context context) {
        super(context);
    }

    @Override
    boolean isGsmAware() {
        return false;
    }

    ////////////////////////////////////////////////////////////////////////
    // API
    ////////////////////////////////////////////////////////////////////////

    @Override
    void newOutgoingCall(final String number, final String display, final boolean isVideo) {
        super.newOutgoingCall(number, display, isVideo);

        // With no engine instance the event is logged and dropped, so nothing is dialed.
        if (VoipEngine.getInstance() == null) {
            ClientLog.e(LOG_TAG, "newOutgoingCall without voip engine");
            return;
        }

        // make the call now!
        VoipEngine.getInstance().__placeCall(number, display, true, isVideo);
    }

    @Override
    void newIncomingCall(String cid, String display, String number) {
        super.newIncomingCall(cid, display, number);

        if (VoipEngine.getInstance() == null) {
            ClientLog.e(LOG_TAG, "newIncomingCall without voip engine");
            return;
        }

        // show incoming call screen
        VoipEngine.getInstance().creatIncallScreen(display);
    }

    @Override
    void setSpeaker(String cid, boolean speakerOn) {
        super.setSpeaker(cid, speakerOn);

        // set speaker mode
        VoipEngine.getInstance().setSpeakerOn(cid, speakerOn);
    }

}
