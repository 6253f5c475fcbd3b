/*
 * Declares the app-level operations the rest of the client calls through one object, such as
 * copying assets, login and logout, device and network checks, native calls, time formatting and
 * edits to the user's own numbers. AppStateMachine reaches it through MobileClientApp's
 * appInterface field, for example to copy assets during start-up.
 */
package quatezo.android.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public interface AppInterface {

    void applyLogConfiguration();

    void setFirstLogin(boolean isFirstLogin);

    String getRestProvisioningPath();

    boolean getSimSlotAvailability();

    void handleVoipFor3GSettingChange();

    boolean isWiFiConnected();

    boolean isFirstLogin();

    String getDeviceType();

    boolean getGSMCapability();

    void enableEncription(boolean enableEncryption);

    void uninitialize();

    String getTransactionParams(HashMap<String, String> params);

    boolean isReadyForCTIMode();

    void copyAssets();

    void copy(InputStream in, OutputStream out) throws IOException;

    public void resetFeatureOfflineStates();

    void placeNativeCall(String number);

    boolean isRichPresenceAffected(String number);

    String rfc822tz(String value);

    /**
     * removeTransIds, addTransIds, containsTransIds and clearTransIds together manage a set of
     * transaction ids held as long values.
     */
    void removeTransIds(long transId);

    void addTransIds(long transId);

    boolean containsTransIds(long transId);

    void clearTransIds();

    boolean logout(String simSerialNo);

    String getDescFromNumberOrAdd(String number, String desc);

    void editMyNumberFromUserPresenceTable(String oldNumber, String newNumber);

    long getMiliSecsOnly(String microSecnow);

    String getVoicemailDurationDisplayText(long secs);

    int[] splitToComponentTimes(long ulongTime);

    boolean validateMyNumber(String newMyNumberName);

    void deleteMyNumberFromUserPresenceTable(String myNumberToDelete);
}
