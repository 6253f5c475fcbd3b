package quatezo.android.app;

/**
 * The dialer module as the rest of the app sees it; ModuleManager hands out its implementation,
 * quatezo.android.dialer.DialerUtility.
 */
public interface DialerInterface {

    /** The VoIP module's answer to a placed call: 3 means it failed, and the dialer falls back. */
    void voipCallStatus(int status);

    /** Places a call in the current call mode; with the flag set the number is dialled unchanged. */
    void placeCall(String terminatingNumber, boolean dialNumberWithoutModification);

    void placeVideoCall(String terminatingNumber);

    /** Dials the number natively, bypassing the PBX (emergency and test numbers). */
    void makeDirectCall(String destinationNumber);

    void cancelCall();

    /** Picks the call mode that fits the server's features and the device. */
    void setDefaultCallMode();

    void setPreviousCallStateToDefault();
}
