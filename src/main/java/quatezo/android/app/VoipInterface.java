package quatezo.android.app;

/**
 * The VoIP module as the rest of the app sees it; ModuleManager hands out its implementation,
 * quatezo.android.voip.VoipUtility.
 */
public interface VoipInterface {

    /** Starts the SIP registration and call monitoring. */
    void startVoipMonitor();

    void stopVoipMonitor();

    boolean isVOIPMonitorStarted();

    /** Tells the engine whether the network is usable. */
    void setNetworkStatus(boolean available);

    /** Switches the handover between GSM and VoIP on; automatic or on request only. */
    void initHOCIS(boolean automatic);

    void putHocisEvent(int event);

    void setManualHOPerformed(boolean performed);

    void audioOnhandoverToVoip();

    boolean isCallActive();

    /** Text for the account line of the action bar, e.g. "registered". */
    String getVoIPRegistrationStatusString();

    /** Places a call; voip false places it as a CTI call from the office phone. */
    void placeCall(String number, String name, boolean voip);

    void placeVideoCall(String number, String name);

    void placeTransferCall(String number);

    void placeConferenceCall(String number);
}
