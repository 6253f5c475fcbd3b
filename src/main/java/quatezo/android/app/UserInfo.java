/*
 * Keeps the signed-in user's profile, call settings, list filters, presence, push tokens and app
 * preferences in static fields shared across the whole process, reached only through static
 * setters and getters. makePersistant writes most of these fields to the "user" SharedPreferences
 * file and then calls every registered UserInfoListener. read loads them back and keeps the
 * current in-memory value for any key that is missing. clearUserInfo resets fields in memory only,
 * so the stored copy changes only on the next makePersistant. Several accessors convert between
 * stored strings and int codes, and getHostIPAddress caches resolved host addresses in a separate
 * "DNSCache" preferences file.
 */
package quatezo.android.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Device;
import quatezo.android.util.Utilities;

/**
 * There is no instance state: every field and method is static, so all callers read and write the
 * same values.
 */
public class UserInfo {
    // Notes: Remember to sync all local variables to real ones
    /* 
        IMPORTANT: if you add new variables with changeable values, make sure that makePersistant() and read() 
        write/read the correct values
    */
    private static final String LOG_TAG = UserInfo.class.getSimpleName();
    /**
     * makePersistant calls these listeners in the order they were added. Adding the same listener
     * twice makes it run twice. removeListener drops one occurrence per call, as
     * ArrayList.remove(Object) does.
     */
    private static ArrayList<UserInfoListener> sListenerList = new ArrayList<>();
    /**
     * getJabberId uses this id as the local part, for example id "42" with IM domain "im" gives
     * "42@im".
     */
    private static String id = "";
    private static String username = "";
    /**
     * Held as plain text in memory. makePersistant stores it through encodePassword, and read
     * turns it back through decodePassword.
     */
    private static String password = "";
    private static String firstName = "";
    private static String lastName = "";
    private static String email = "";
    private static String faxNumber = "";
    private static String mobileNumber = "";
    private static String mobileNumber2 = "";
    private static String businessPhone = "";
    private static String hash = ""; // token hash
    /**
     * An empty value makes getBookId return the fixed string "_BOOKID_OWN_DUMMY". makePersistant,
     * read and clearUserInfo do not touch this field.
     */
    private static String bookId = ""; // bookId for actual filter
    private static boolean isFirstLogin = false;
    /**
     * This is only one of three conditions checked by needsBatteryWarning(). The stored flag alone
     * does not decide the result.
     */
    private static boolean needsBatteryWarning = true;
    /**
     * Persisted and restored, but getRunInBackground derives its result from the device type and
     * does not read this field.
     */
    private static boolean runInBackground = false;
    private static boolean useCallManager = true;
    // sipUri e.g. SIP:username
    private static String sipUri = "";
    /**
     * Kept apart from sipUri. It is persisted, read and cleared together with sipUri, but
     * getSipUserFromSipUri does not read it.
     */
    private static String provisioningSipUri = "";
    // default call log filter (All, missed, incoming, outgoing, voicemail, fax, recording)
    private static String callLogFilter = "ALL";
    // default contact filter (All, private, enterprise) enterprise = 1, private = 2, otherwise all
    private static String contactFilter = "ALL";
    // default contact sorting
    private static ContactSorting contactSorting = ContactSorting.SORT_LASTNAME;
    // how name should be shown: either FullName (firstName + lastName) or businessPhone
    private static String displayNameAs = "";
    /**
     * Both favorites flags default to true and return to true in clearUserInfo.
     */
    private static boolean showFavoritesAsGroupedView = true;
    private static boolean showFavoritesInContactView = true;
    // tab to open at start up
    private static Tab defaultTab = Tab.DIALER;
    private static String presenceState = "";
    private static String presenceNote = "";
    /**
     * Stored as a long by makePersistant. It is reset to 0 by clearUserInfo.
     */
    private static long presenceValidUntil = 0;
    /**
     * Not written by makePersistant and not reset by clearUserInfo, so it stays in memory only
     * until it is set again.
     */
    private static String cfuTarget = "";
    // is VoIPClient connected to UCServer
    private static boolean clientIsRegistered = false;
    // version of the VoIPClient
    private static String clientVersion = "";
    // registred licences (types) long string since multiple licenses
    private static String clientRegisteredLicenses = "";
    // call mode
    public static final int CALLMODE_INVALID = 0;
    /**
     * Codes 1 to 5 are the modes that getCallModeLocalizedString and getFallbackModesAsCallModes
     * recognise. The DTMF codes 900 and 901 fall into their default branches.
     */
    public static final int CALLMODE_VOIP = 1;
    public static final int CALLMODE_CALLBACK = 2;
    public static final int CALLMODE_CALLTHROUGH = 3;
    public static final int CALLMODE_DIRECTCALL = 4;
    public static final int CALLMODE_CTI = 5;
    public static final int CALLMODE_CALLTHROUGH_DTMF = 900;
    public static final int CALLMODE_CALLBACK_DTMF = 901;
    /**
     * Starts at CALLMODE_INVALID (0) and returns to it in clearUserInfo. setCallMode stores any
     * int without checking it against the constants.
     */
    private static int callMode = CALLMODE_INVALID;
    /**
     * The callback targets are spaced by ten. Only the int is stored, and setCallbackType accepts
     * any value.
     */
    public static final int CALLBACK_OFFICEPHONE = 10;
    public static final int CALLBACK_MOBILEPHONE = 20;
    public static final int CALLBACK_MOBILEPHONE2 = 30;
    public static final int CALLBACK_CUSTOM = 40;
    /**
     * clearUserInfo leaves this field, callbackCustomNumber and lastDialedNumber unchanged. After
     * a clear they keep their last values in memory and in preferences.
     */
    private static int callbackType = CALLBACK_OFFICEPHONE;
    private static String callbackCustomNumber = "";
    private static String lastDialedNumber = "";

    /**
     * makePersistant stores the sorting by its toString text, and read restores it with
     * fromString.
     */
    public enum ContactSorting {
        SORT_FIRSTNAME,
        SORT_LASTNAME;

        @Override
        public String toString() {
            // Returns the literal constant names, which are the exact strings written to
            // preferences. The default branch cannot be reached with only two constants.
            switch (this) {
                case SORT_FIRSTNAME:
                    return "SORT_FIRSTNAME";
                case SORT_LASTNAME:
                    return "SORT_LASTNAME";
                default:
                    throw new IllegalArgumentException();
            }
        }

        /**
         * Compares ignoring case. Any text other than "SORT_FIRSTNAME", including an empty string,
         * yields SORT_LASTNAME. A null argument throws NullPointerException because
         * equalsIgnoreCase is called on it.
         */
        public static ContactSorting fromString(String value) {
            if (value.equalsIgnoreCase(SORT_FIRSTNAME.toString())) {
                return SORT_FIRSTNAME;
            } else {
                return SORT_LASTNAME;
            }
        }
    }

    /**
     * makePersistant stores each tab as its int value (1 to 6) rather than its name, so these
     * numbers must stay stable for stored preferences to map back.
     */
    public enum Tab {
        CHAT(1),
        RECENTS(2),
        CONTACTS(3),
        DIALER(4),
        FEATURES(5),
        FAVORITES(6);

        private final int mValue;

        private Tab(final int pValue) {
            mValue = pValue;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Reverses getValue. Any number outside 1 to 6, for example 0 or 7, falls back to DIALER,
         * so a corrupt stored value still gives a usable tab.
         */
        static public Tab getTab(int value) {
            switch (value) {
                case 1:
                    return CHAT;
                case 2:
                    return RECENTS;
                case 3:
                    return CONTACTS;
                case 4:
                    return DIALER;
                case 5:
                    return FEATURES;
                case 6:
                    return FAVORITES;
                default:
                    return DIALER;
            }
        }
    }

    // times
    private static long lastMissedCallDismissed = 0; // last missed call entry that was dismissed via the frontend
    /**
     * The dismissal timestamps are persisted as longs. clearUserInfo does not reset them.
     */
    private static long lastVoiceMailDismissed = 0;
    private static long lastFaxDismissed = 0;
    // modes
    // Do not disturb mode. Can be either USER or CLIENT
    // USER mode is configured by the server
    // CLIENT mode is configured by the app locally
    private static String dndMode = "USER";
    /**
     * Being a HashSet, adding an id twice keeps one entry, and iteration order is unspecified.
     * makePersistant and read do not store it, and neither does dndMode, so both live in memory
     * only.
     */
    private static HashSet<String> dndDevices = new HashSet<>();
    /**
     * Holds call-mode codes in order. On disk it is a comma-separated string built by
     * getFallbackModesString and parsed by getFallbackModesList.
     */
    private static ArrayList<Integer> fallbackModes = new ArrayList<>();
    /**
     * Persisted and restored, but isIntegratedWithAndroidDialer returns false without reading it.
     */
    private static boolean integratedWithAndroidDialer = false;
    private static boolean screenLockDisabled = false;
    // Name of the activity a user is in according to his Meeting in Calendar App
    private static String calendarEventPresenceActivity = "UNKNOWN";
    // Used for detecting changes in the Android contact database
    private static long lastContactImport = 0;
    // TRUE when the last rebuild of the Android Contacts Database was because of a contact import
    private static boolean isContactImport = false;
    // true when the user wants to show the user pictures
    private static boolean showUserPictures = true;
    /**
     * showUserPictures() and showUserPresence() return true without reading these flags. The flags
     * are only stored, restored and reset.
     */
    private static boolean showUserPresence = true;
    // Telephony category - VoIP
    private static boolean hasCustomizedCodecs = false;
    /**
     * Both codec flags are persisted and reset to false by clearUserInfo. videoQuality is
     * persisted but not cleared.
     */
    private static boolean hasCustomizedVideoCodecs = false;
    private static String videoQuality = "";
    // Telephony category - Instant Messaging
    private static boolean imEnabled = true;
    /**
     * imNotificationsEnabled alone decides isIMPush, because isIMEnabled always returns true.
     */
    private static boolean imNotificationsEnabled = true;
    private static boolean ldapEnabled = true;
    private static long lastGroupPresenceQuery = 0;
    // Themes
    public static final int THEME_LIGHT = 0;
    public static final int THEME_DARK = 1;
    /**
     * Holds THEME_LIGHT or THEME_DARK, but setTheme accepts any int. clearUserInfo leaves it
     * unchanged.
     */
    private static int theme = THEME_LIGHT;
    /**
     * Not persisted by makePersistant and not reset by clearUserInfo.
     */
    private static boolean needsThisDevice = false;
    // Push Tokens
    private static String pushToken = "";
    private static String pushTokenIM = "";
    /**
     * Stored on disk as one comma-joined string. read splits it back, so an id containing a comma
     * would come back as two ids.
     */
    private static ArrayList<String> pushTokenIds = new ArrayList<>();
    private static String pushDeviceId = "";

    public static void setUsername(String usernameLocal) {
        username = usernameLocal;
    }

    public static void setEmail(String emailLocal) {
        email = emailLocal;
    }

    public static void setFaxNumber(String faxNumberLocal) {
        faxNumber = faxNumberLocal;
    }

    public static void setFirstName(String firstNameLocal) {
        firstName = firstNameLocal;
    }

    public static void setUserId(String idLocal) {
        id = idLocal;
    }

    public static void setLastName(String lastNameLocal) {
        lastName = lastNameLocal;
    }

    public static void setMobileNumber(String mobileNumberLocal) {
        mobileNumber = mobileNumberLocal;
    }

    public static void setMobileNumber2(String mobileNumberLocal) {
        mobileNumber2 = mobileNumberLocal;
    }

    public static void setPassword(String passwordLocal) {
        password = passwordLocal;
    }

    public static void setHash(String hashLocal) {
        hash = hashLocal;
    }

    public static void setSipUri(String sipUriLocal) {
        sipUri = sipUriLocal;
    }

    public static void setIsFirstLogin(boolean isFirstLogin_new){
        isFirstLogin = isFirstLogin_new;
    }

    public static boolean isFirstLogin(){
        return isFirstLogin;
    }

    public static void setNeedsBatteryWarning(boolean needsBatteryWarning_new){
        needsBatteryWarning = needsBatteryWarning_new;
    }

    public static boolean needsBatteryWarning(){
        // True only when the user has not turned the warning off, the server offers the "VOIP"
        // feature, and battery optimisation is on. The last two checks are made on every call.
        return needsBatteryWarning && ServerInfo.isServerFeatureAvailable("VOIP") && Utilities.isBatteryOptimizationOn();
    }

    public static void setUseCallManager(boolean useCallManager_new){
        useCallManager = useCallManager_new;
    }

    public static boolean useCallManager(){
        return useCallManager;
    }

    public static void setRunInBackground(boolean runInBackground_new){
        runInBackground = runInBackground_new;
    }
    /**
     * Returns true only on a deskphone and false everywhere else. setRunInBackground and the
     * stored flag do not change the result.
     */
    public static boolean getRunInBackground(){
        if(AppUtility.isDeskphone()){
            return true;
        }else{
            return false;
        }
    }

    public static void setProvisioningSipUri(String sipUriLocal) {
        provisioningSipUri = sipUriLocal;
    }

    public static void setBusinessPhone(String businessPhoneLocal) {
        businessPhone = businessPhoneLocal;
    }

    public static void setDisplayNameAs(String nameAs) {
        displayNameAs = nameAs;
    }

    public static void setNeedsThisDevice(boolean value) {
        needsThisDevice = value;
    }

    /**
     * Maps the int codes used by the UI to the stored names: 1 MISSED, 2 INCOMING, 3 OUTGOING, 4
     * VOICEMAIL, 5 FAX, 6 RECORDING. Any other value, for example 0 or 7, becomes "ALL", which
     * getCallLogFilter reads back as 0.
     */
    public static void setCallLogFilter(int filter) {
        if (filter == 1) callLogFilter = "MISSED";
        else if (filter == 2) callLogFilter = "INCOMING";
        else if (filter == 3) callLogFilter = "OUTGOING";
        else if (filter == 4) callLogFilter = "VOICEMAIL";
        else if (filter == 5) callLogFilter = "FAX";
        else if (filter == 6) callLogFilter = "RECORDING";
        else callLogFilter = "ALL";
    }

    /**
     * Stores the text unchanged. A value that is not one of the six names makes getCallLogFilter
     * return 0, the same as "ALL".
     */
    public static void setCallLogFilterDeprecated(String filter_new) {
        callLogFilter = filter_new;
    }

    /**
     * Code 1 stores "ENTERPRISE", code 2 stores "PRIVATE", and anything else stores "ALL". For
     * "ALL", getContactFilter returns -1, so setContactFilter(0) reads back as -1, not 0.
     */
    public static void setContactFilter(int filter_new) {
        if (filter_new == 1) contactFilter = "ENTERPRISE";
        else if (filter_new == 2) contactFilter = "PRIVATE";
        else contactFilter = "ALL";
    }

    /**
     * Stores the text as given. Only the exact uppercase "ENTERPRISE" and "PRIVATE" map back to 1
     * and 2 in getContactFilter.
     */
    public static void setContactFilterDeprecated(String filter_new) {
        contactFilter = filter_new;
    }

    public static void setShowFavoritesAsGroupedView(boolean showFavoritesAsGroupedView_new) {
        showFavoritesAsGroupedView = showFavoritesAsGroupedView_new;
    }

    public static void setShowFavoritesInContactView(boolean showFavoritesInContactView_new) {
        showFavoritesInContactView = showFavoritesInContactView_new;
    }

    public static void setDefaultTab(Tab defaultTab_new) {
        defaultTab = defaultTab_new;
    }

    public static void setContactSorting(ContactSorting sorting) {
        contactSorting = sorting;
    }

    public static void setPresenceState(String presenceState_new) {
        presenceState = presenceState_new;
    }

    public static void setCFUTarget(String cfuTarget_new) {
        cfuTarget = cfuTarget_new;
    }

    public static void setPresenceNote(String presenceNote_new) {
        presenceNote = presenceNote_new;
    }

    public static void setPresenceValidUntil(long presenceValidUntil_new) {
        presenceValidUntil = presenceValidUntil_new;
    }

    public static void setClientVersion(String clientVersion_new) {
        clientVersion = clientVersion_new;
    }

    public static void setClientIsRegistered(boolean clientIsRegistered_new) {
        clientIsRegistered = clientIsRegistered_new;
    }

    public static void setClientRegisteredLicenses(String clientRegisteredLicenses_new) {
        clientRegisteredLicenses = clientRegisteredLicenses_new;
    }

    public static void setBookId(String id) {
        bookId = id;
    }

    public static void setCallMode(int callmode) {
        callMode = callmode;
    }

    public static void setCallbackType(int type) {
        callbackType = type;
    }

    public static void setCallbackCustomNumber(String number) {
        callbackCustomNumber = number;
    }

    public static void setLastDialedNumber(String number) {
        lastDialedNumber = number;
    }

    public static void setLastMissedCallDismissed(long timestamp) {
        lastMissedCallDismissed = timestamp;
    }

    public static void setLastVoiceMailDismissed(long timestamp) {
        lastVoiceMailDismissed = timestamp;
    }

    public static void setLastFaxDismissed(long timestamp) {
        lastFaxDismissed = timestamp;
    }

    /**
     * Keeps the caller's list object itself, not a copy, so later changes the caller makes to that
     * list also change the stored fallback modes.
     */
    public static void setFallbackModes(ArrayList<Integer> fallbacks) {
        fallbackModes = fallbacks;
    }

    public static void setIntegratedWithAndroidDialer(boolean status) {
        integratedWithAndroidDialer = status;
    }

    public static void setContactImport(boolean value) {
        isContactImport = value;
    }

    /**
     * Accepts "USER" or "CLIENT" in any case and stores the text in the casing given. The
     * isDndMode checks also ignore case. Any other value, or an empty one, is logged and leaves
     * the previous mode in place.
     */
    public static void setDndMode(String mode) {
        if (mode.equalsIgnoreCase("USER") || mode.equalsIgnoreCase("CLIENT")) {
            dndMode = mode;
        } else {
            ClientLog.e(LOG_TAG, "setDndMode: unknown mode=" + mode);
        }
    }

    /**
     * Null and empty ids are rejected with a log entry. A duplicate id is silently kept once by
     * the set.
     */
    public static void addDndDevice(String deviceId) {
        if (deviceId != null && !deviceId.isEmpty()) {
            dndDevices.add(deviceId);
        } else {
            ClientLog.e(LOG_TAG, "addDndDevice for empty deviceId");
        }
    }

    /**
     * Removes the id only when it is present. A null, empty or unknown id is logged as an error
     * and changes nothing.
     */
    public static void removeDndDevice(String deviceId) {
        if (deviceId != null && !deviceId.isEmpty() && dndDevices.contains(deviceId)) {
            dndDevices.remove(deviceId);
        } else {
            ClientLog.e(LOG_TAG, "removeDndDevice for not set deviceId=" + deviceId);
        }
    }

    public static void clearDndDevices() {
        dndDevices.clear();
    }

    public static void setScreenLockDisabled(boolean status) {
        screenLockDisabled = status;
    }

    public static void setCalendarEventPresenceActivity(String activity) {
        calendarEventPresenceActivity = activity;
    }

    public static void setLastContactImport(long timestamp) {
        lastContactImport = timestamp;
    }

    public static void setHasCustomizedCodecs(boolean value) {
        hasCustomizedCodecs = value;
    }

    public static void setHasCustomizedVideoCodecs(boolean value) {
        hasCustomizedVideoCodecs = value;
    }

    public static void setVideoQuality(String value) {
        videoQuality = value;
    }

    public static String getVideoQuality(){
        return videoQuality;
    }

    public static void setTheme(int new_theme) {
        theme = new_theme;
    }

    public static void setPushToken (String token) {
        pushToken = token;
    }

    public static void setPushTokenIM(String token) {
        pushTokenIM = token;
    }

    /**
     * Like setFallbackModes, this stores the given list reference, and getPushTokenIds later
     * returns that same object.
     */
    public static void setPushTokenIds(ArrayList<String> idList) { pushTokenIds = idList; }

    public static void setPushDeviceId(String deviceId) { pushDeviceId = deviceId; }

    public static String getUsername() {
        return username;
    }

    public static String getEmail() {
        return email;
    }

    public static String getFaxNumber() {
        return faxNumber;
    }

    public static String getFirstName() {
        return firstName;
    }

    public static String getUserId(){
        return id;
    }

    /**
     * Returns an empty string when the server has no IM domain, so callers can test for IM support
     * by checking for an empty result.
     */
    public static String getJabberId() {
        if (ServerInfo.getIMDomain().isEmpty()) return "";
        return id + "@" + ServerInfo.getIMDomain();
    }

    public static String getIMResource() {
        return ServerInfo.getIMResourcePrefix() + AppUtility.getDeviceHash();
    }

    /**
     * The result is the bare id, "/" and the resource. When getJabberId is empty the result still
     * holds "/" followed by the resource.
     */
    public static String getFullJabberId() {
        return getJabberId() + "/" + getIMResource();
    }

    public static String getLastName() {
        return lastName;
    }

    public static String getMobileNumber() {
        return mobileNumber;
    }

    public static String getMobileNumber2() {
        return mobileNumber2;
    }

    public static String getPassword() {
        return password;
    }

    public static String getHash() {
        return hash;
    }

    public static String getSipUri() {
        return sipUri;
    }

    public static String getProvisioningSipUri() {
        return provisioningSipUri;
    }

    public static String getBusinessPhone() {
        return businessPhone;
    }

    /**
     * The trim removes the joining space when one part is empty, for example first "Ann" and last
     * "" gives "Ann", and both empty gives "".
     */
    public static String getFullName() {
        return (firstName + " " + lastName).trim();
    }

    /**
     * Picks the name form from displayNameAs: "userName" gives first plus last name,
     * "businessPhone" gives that number, and "businessPhone@domain" gives, for example, "200@"
     * followed by the server domain. Any other value, including the empty default, keeps the
     * full-name fallback. The result is trimmed, so an empty name yields "".
     */
    public static String getDisplayName() {
        String displayName = firstName + " " + lastName; // fallback name
        if (displayNameAs.equals("userName")) {
            displayName = firstName + " " + lastName;
        } else if (displayNameAs.equals("businessPhone")) {
            displayName = getBusinessPhone();
        } else if (displayNameAs.equals("businessPhone@domain")) {
            displayName = getBusinessPhone() + "@" + ServerInfo.getDomainName();
        }
        return displayName.trim();
    }

    public static String getDisplayNameAs() { return displayNameAs; }

    public static String getCFUTarget() {
        return cfuTarget;
    }

    public static boolean hasCustomizedCodecs() {
        return hasCustomizedCodecs;
    }

    public static boolean hasCustomizedVideoCodecs() {
        return hasCustomizedVideoCodecs;
    }

    public static boolean getNeedsThisDevice() {
        return needsThisDevice;
    }

    /**
     * The inverse of setCallLogFilter. Values 1 to 6 come from the matching stored names, and
     * anything else, including text set through the deprecated setter, gives 0.
     */
    public static int getCallLogFilter() {
        if (callLogFilter.equals("MISSED")) return 1;
        else if (callLogFilter.equals("INCOMING")) return 2;
        else if (callLogFilter.equals("OUTGOING")) return 3;
        else if (callLogFilter.equals("VOICEMAIL")) return 4;
        else if (callLogFilter.equals("FAX")) return 5;
        else if (callLogFilter.equals("RECORDING")) return 6;
        else return 0; // all
    }

    /**
     * Returns 1 for "ENTERPRISE", 2 for "PRIVATE" and -1 for everything else, which covers "ALL".
     * This differs from the 0 that getCallLogFilter uses for its catch-all.
     */
    public static int getContactFilter() {
        if (contactFilter.equals("ENTERPRISE")) return 1;
        else if (contactFilter.equals("PRIVATE")) return 2;
        return -1; // all
    }

    public static ContactSorting getContactSorting() {
        return contactSorting;
    }

    public static boolean showFavoritesAsGroupedView() {
        return showFavoritesAsGroupedView;
    }

    public static boolean showFavoritesInContactView() {
        return showFavoritesInContactView;
    }

    public static Tab getDefaultTab() {
        return defaultTab;
    }

    public static String getContactFilterDeprecated() {
        return contactFilter;
    }

    public static String getPresenceState() {
        return presenceState;
    }

    public static String getPresenceNote() {
        return presenceNote;
    }

    public static long getPresenceValidUntil() {
        return presenceValidUntil;
    }

    public static String getClientVersion() {
        return clientVersion;
    }

    public static boolean getClientIsRegistered() {
        return clientIsRegistered;
    }

    public static String getClientRegisteredLicenses() {
        return clientRegisteredLicenses;
    }

    /**
     * An empty bookId, which is the start value and is never cleared by clearUserInfo, is reported
     * as the fixed string "_BOOKID_OWN_DUMMY". Any other value is returned unchanged.
     */
    public static String getBookId() {
        if (bookId.isEmpty())
            return "_BOOKID_OWN_DUMMY";
        return bookId;
    }

    public static int getCallMode() {
        return callMode;
    }

    /**
     * Looks up a localized label through the app instance, so MobileClientApp must already be
     * initialised. CALLMODE_INVALID, the DTMF codes and any unknown value return an empty string.
     */
    public static String getCallModeLocalizedString(int value) {
        switch (value) {
            case CALLMODE_VOIP:
                return MobileClientApp.getInstance().getString(R.string.voip);
            case CALLMODE_CALLBACK:
                return MobileClientApp.getInstance().getString(R.string.callback);
            case CALLMODE_CALLTHROUGH:
                return MobileClientApp.getInstance().getString(R.string.call_through);
            case CALLMODE_DIRECTCALL:
                return MobileClientApp.getInstance().getString(R.string.direct_call);
            case CALLMODE_CTI:
                return MobileClientApp.getInstance().getString(R.string.callmode_cti);
            default:
                return "";
        }
    }

    public static int getCallbackType() {
        return callbackType;
    }

    public static String getCallbackCustomNumber() {
        return callbackCustomNumber;
    }

    public static String getLastDialedNumber() {
        return lastDialedNumber;
    }

    public static long getLastMissedCallDismissed() {
        return lastMissedCallDismissed;
    }

    public static long getLastVoiceMailDismissed() {
        return lastVoiceMailDismissed;
    }

    public static long getLastFaxDismissed() {
        return lastFaxDismissed;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller change the stored fallback
     * modes.
     */
    public static ArrayList<Integer> getFallbackModes() {
        return fallbackModes;
    }

    /**
     * Converts the int codes in order and skips codes that have no case. For example, [1, 900, 5]
     * gives [VOIP, CTI], and an empty list gives an empty result.
     */
    public static ArrayList<CallMode.Type> getFallbackModesAsCallModes() {
        ArrayList<CallMode.Type> callModes = new ArrayList<CallMode.Type>();
        for (int fallback : fallbackModes) {
            switch (fallback) {
                case UserInfo.CALLMODE_VOIP:
                    callModes.add(CallMode.Type.VOIP);
                    break;
                case UserInfo.CALLMODE_CTI:
                    callModes.add(CallMode.Type.CTI);
                    break;
                case UserInfo.CALLMODE_CALLBACK:
                    callModes.add(CallMode.Type.CALLBACK);
                    break;
                case UserInfo.CALLMODE_CALLTHROUGH:
                    callModes.add(CallMode.Type.CALLTHROUGH);
                    break;
                case UserInfo.CALLMODE_DIRECTCALL:
                    callModes.add(CallMode.Type.DIRECTCALL);
                    break;
            }
        }
        return callModes;
    }

    /**
     * The int is boxed to an Integer, so contains matches by value. For example, with modes [1,
     * 3], isFallbackActive(3) is true.
     */
    public static boolean isFallbackActive(int callMode) {
        return fallbackModes.contains(callMode);
    }

    public static long getLastContactImport() {
        return lastContactImport;
    }

    /**
     * Joins the codes with commas and no spaces, for example [1, 3] becomes "1,3" and an empty
     * list becomes "". getFallbackModesList reverses this.
     */
    private static String getFallbackModesString() {
        String sFallback = "";
        for (int fallback : fallbackModes) {
            if (sFallback.length() > 0) sFallback += ",";
            sFallback += Integer.toString(fallback);
        }
        return sFallback;
    }

    /**
     * Splits on commas and parses each piece. An entry that does not parse is logged and skipped,
     * so "1,x,3" gives [1, 3]. An empty string splits into one empty piece, which is logged and
     * skipped, leaving an empty list.
     */
    private static ArrayList<Integer> getFallbackModesList(String fallbackModesString) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (String sFallback : fallbackModesString.split(",")) {
            try {
                list.add(Integer.parseInt(sFallback));
            } catch (NumberFormatException e) {
                ClientLog.e(LOG_TAG, "getFallbackModesList: unknown call mode " + sFallback);
            }
        }
        return list;
    }

    /**
     * Returns the part before the first "@", for example "1234@pbx" gives "1234". Because the test
     * is greater than zero, a string with no "@" or with "@" as its first character is returned
     * whole.
     */
    public static String getSipUserFromSipUri(){
        String user;
        if(sipUri.indexOf("@") > 0) {
            user = sipUri.substring(0, sipUri.indexOf("@"));
        } else {
            user = sipUri;
        }
        return user;
    }

    public static boolean isDndModeUser() {
        return dndMode.equalsIgnoreCase("USER");
    }

    public static boolean isDndModeClient() {
        return dndMode.equalsIgnoreCase("CLIENT");
    }

    /**
     * Builds a ", "-separated text, using the device name when the device list knows the id and
     * the raw id otherwise. The order follows the HashSet and is not stable. No devices gives "".
     */
    public static String getDndDevicesString() {
        String value = "";
        for (String dndDeviceId : dndDevices) {
            Device device = Data.getDevices().getByDeviceId(dndDeviceId);
            if (value.isEmpty()) {
                value += device != null ? device.getName() : dndDeviceId;
            } else {
                value += ", " + (device != null ? device.getName() : dndDeviceId);
            }
        }
        return value;
    }

    /**
     * Returns a new list copied from the set, so changes made by the caller do not affect the
     * stored devices.
     */
    public static ArrayList<String> getDndDevices() {
        return new ArrayList<String>(dndDevices);
    }

    public static boolean isDndDevice(String deviceId) {
        return dndDevices.contains(deviceId);
    }

    public static int getTheme() {
        return theme;
    }

    public static boolean isContactImport() {
        return isContactImport;
    }

    /**
     * Returns true regardless of setShowUserPictures and the stored flag.
     */
    public static boolean showUserPictures() {
        return true;
    }

    public static void setShowUserPictures(boolean value) {
        showUserPictures = value;
    }

    /**
     * Returns true regardless of setShowUserPresence and the stored flag.
     */
    public static boolean showUserPresence() {
        return true;
    }

    public static void setShowUserPresence(boolean value){
        showUserPresence = value;
    }

    public static boolean isScreenLockDisabled() {
        return screenLockDisabled;
    }

    public static boolean isCalendarEventPresence() {
        // Any activity text other than the exact default "UNKNOWN" counts as an active calendar
        // presence, including an empty string.
        return calendarEventPresenceActivity.equals("UNKNOWN") ? false : true;
    }

    public static String getCalendarEventPresenceActivity() {
        return calendarEventPresenceActivity;
    }

    public static String getPushToken () {
        return pushToken;
    }

    public static String getPushTokenIM () {
        return pushTokenIM;
    }

    public static ArrayList getPushTokenIds () {
        return pushTokenIds;
    }

    /**
     * Joins the ids with commas, for example ["a", "b"] becomes "a,b". An empty list gives "",
     * which read turns back into an empty list.
     */
    public static String getPushTokenIdsAsString() {
        return TextUtils.join(",", pushTokenIds);
    }

    public static String getPushDeviceId () {
        return pushDeviceId;
    }

    /**
     * A null context gives false without querying the system. Otherwise the result is true only
     * when there is an active network that reports itself as connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) return false;
        final ConnectivityManager connectivityManager = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Always returns true. setIMEnabled only changes the value that is stored.
     */
    public static boolean isIMEnabled() {
        return true;
    }

    public static void setIMEnabled(boolean value) {
        imEnabled = value;
    }

    public static void setLdapEnabled(boolean value) {
        ldapEnabled = value;
    }

    public static boolean isLdapEnabled() {
        return ldapEnabled;
    }

    /**
     * Because isIMEnabled always returns true, this currently equals isIMNotificationsEnabled.
     */
    public static boolean isIMPush() {
        return isIMEnabled() && isIMNotificationsEnabled();
    }

    public static void setIMNotificationsEnabled(boolean value) {
        imNotificationsEnabled = value;
    }

    public static boolean isIMNotificationsEnabled() {
        return imNotificationsEnabled;
    }

    /**
     * Attaching needs a non-empty username, a non-empty password and a non-empty server URI. If
     * any of them is empty the answer is false.
     */
    public static boolean canAttach() {
        if (UserInfo.getUsername().length() == 0 || UserInfo.getPassword().length() == 0 || ServerInfo.getServerUri().length() == 0)
            return false;
        else
            return true;
    }

    /**
     * Resets the profile and most settings in memory only, without writing preferences, so the
     * values on disk remain until makePersistant runs. It leaves some fields unchanged:
     * callbackType, callbackCustomNumber, lastDialedNumber, the dismissed timestamps, theme,
     * videoQuality, cfuTarget, bookId, the DND mode and devices, needsThisDevice and
     * calendarEventPresenceActivity.
     */
    public static void clearUserInfo() {
        username = "";
        email = "";
        firstName = "";
        id = "";
        lastName = "";
        mobileNumber = "";
        mobileNumber2 = "";
        password = "";
        hash = "";
        sipUri = "";
        provisioningSipUri = "";
        businessPhone = "";
        faxNumber = "";
        displayNameAs = "";
        callLogFilter = "ALL";
        contactFilter = "ALL";
        contactSorting = ContactSorting.SORT_LASTNAME;
        showFavoritesAsGroupedView = true;
        showFavoritesInContactView = true;
        defaultTab = Tab.DIALER;
        showUserPictures = true;
        showUserPresence = true;
        presenceState = "";
        clientVersion = "";
        clientIsRegistered = false;
        clientRegisteredLicenses = "";
        presenceNote = "";
        presenceState = "";
        presenceValidUntil = 0;
        fallbackModes = new ArrayList<>();
        callMode = CALLMODE_INVALID;
        integratedWithAndroidDialer = false;
        isContactImport = false;
        hasCustomizedCodecs = false;
        hasCustomizedVideoCodecs = false;
        screenLockDisabled = false;
        lastContactImport = 0;
        imEnabled = true;
        imNotificationsEnabled = true;
        ldapEnabled = true;
        pushToken = "";
        pushTokenIM = "";
        pushTokenIds = new ArrayList<>();
        pushDeviceId = "";
        runInBackground = false;
        isFirstLogin = false;
        useCallManager= true;
        needsBatteryWarning = true;
    }

    /* Returns IP Address of a Host and caches it.
     * This function takes a host name, resolves it on a separate thread
     * and stores the result in the shared prefs.
     * If resolution fails, the previously cached value is returned.
     * */
    public static String getHostIPAddress(final String hostName) {
        // Stays empty if thread creation or the join throws. In that case the method returns "".
        String hostIpAddr = "";
        // The cache is a separate preferences file keyed by host name. It keeps the last resolved
        // address for each host across restarts.
        final SharedPreferences settings = MobileClientApp.getInstance().getSharedPreferences("DNSCache", Context.MODE_PRIVATE);
        try {
            // The lookup runs on a worker thread so the DNS query stays off the calling thread; on
            // Android's main thread a network call would throw NetworkOnMainThreadException. The
            // join below still blocks the caller until the lookup ends.
            Thread childThreadForServerAddr = new Thread() {
                public void run() {
                    try {
                        InetAddress address = InetAddress.getByName(hostName);
                        String ServerAddress = address.getHostAddress();
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(hostName, ServerAddress);
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so the read after join already sees the new address.
                        editor.apply();
                    } catch (Exception e) {
                        // On a failed lookup nothing is written, and this cached value is only
                        // logged. The caller still receives the previous cached address, or "" if
                        // the host was never resolved.
                        String val = settings.getString(hostName, "");
                        ClientLog.e(LOG_TAG, "Exception childThreadForServerAddr:" + hostName + ":" + val);
                        ClientLog.e(LOG_TAG, e.getMessage() + ": " + Log.getStackTraceString(e));
                    }
                }
            };
            childThreadForServerAddr.start();
            // Without this wait the read below could run before the lookup finished and return an
            // older cached value.
            childThreadForServerAddr.join(); // Wait for the thread to terminate
            // Reads from the cache rather than from the thread, which returns a fresh address on
            // success and the older cached one on failure.
            hostIpAddr = settings.getString(hostName, "");
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "Exception getHostIPAddress(), Host:" + hostName + ":" + e.getMessage());
        }
        ClientLog.d(LOG_TAG, "IP Address of Host," + hostName + ":" + hostIpAddr);
        return hostIpAddr;
    }

    /**
     * Stores the password as Base64 of its UTF-8 bytes. If UTF-8 were not supported, the text
     * would be returned unencoded after a log entry.
     */
    private static String encodePassword(String password_new) {
        try {
            password_new = Base64.encodeBytes(password_new.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            ClientLog.e(LOG_TAG, "encoding exception for charset utf-8");
        }
        return password_new;
    }

    /**
     * Reverses encodePassword. If decoding throws an IOException, the stored text is returned
     * unchanged after a log entry.
     */
    private static String decodePassword(String password_new) {
        try {
            password_new = new String(Base64.decode(password_new), "utf-8");
        } catch (IOException e) {
            ClientLog.e(LOG_TAG, "decoding exception for charset utf-8");
        }
        return password_new;
    }

    /* store the local variables to real ones
     don't forget to add new values */
    public static void makePersistant() {
        // This file name and these keys must match those used by read. A field added here without
        // a matching line in read, or the other way round, will not survive a restart.
        SharedPreferences prefs = MobileClientApp.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("username", username);
        // The only field transformed before storage. read decodes it only when the "password" key
        // exists.
        editor.putString("password", encodePassword(password));
        editor.putString("email", email);
        editor.putString("faxNumber", faxNumber);
        editor.putString("firstName", firstName);
        editor.putString("id", id);
        editor.putString("lastName", lastName);
        editor.putString("mobileNumber", mobileNumber);
        editor.putString("mobileNumber2", mobileNumber2);
        editor.putString("hash", hash);
        editor.putString("sipUri", sipUri);
        editor.putString("provisioningSipUri", provisioningSipUri);
        editor.putString("businessPhone", businessPhone);
        editor.putString("displayNameAs", displayNameAs);
        editor.putString("callLogFilter", callLogFilter);
        editor.putString("contactFilter", contactFilter);
        // Stored by name ("SORT_FIRSTNAME" or "SORT_LASTNAME"), which ContactSorting.fromString
        // parses back.
        editor.putString("contactSorting", contactSorting.toString());
        editor.putBoolean("showFavoritesAsGroupedView", showFavoritesAsGroupedView);
        editor.putBoolean("showFavoritesInContactView", showFavoritesInContactView);
        editor.putBoolean("showUserPictures", showUserPictures);
        editor.putBoolean("showUserPresence", showUserPresence);
        // Stored as the tab's int value, for example 4 for DIALER. read maps it back with
        // Tab.getTab.
        editor.putInt("defaultTab", defaultTab.getValue());
        editor.putString("clientVersion", clientVersion);
        editor.putBoolean("clientIsRegistered", clientIsRegistered);
        editor.putString("clientRegisteredLicenses", clientRegisteredLicenses);
        editor.putInt("theme", theme);
        editor.putString("presenceState", presenceState);
        editor.putString("presenceNote", presenceNote);
        editor.putLong("presenceValidUntil", presenceValidUntil);
        editor.putInt("callMode", callMode);
        editor.putInt("callbackType", callbackType);
        editor.putString("callbackCustomNumber", callbackCustomNumber);
        editor.putString("lastDialedNumber", lastDialedNumber);
        editor.putLong("lastMissedCallDismissed", lastMissedCallDismissed);
        editor.putLong("lastVoiceMailDismissed", lastVoiceMailDismissed);
        editor.putLong("lastFaxDismissed", lastFaxDismissed);
        // The list becomes a string such as "1,3", because SharedPreferences has no type for a
        // list of integers.
        editor.putString("fallbackModes", getFallbackModesString());
        editor.putBoolean("integratedWithAndroidDialer", integratedWithAndroidDialer);
        editor.putBoolean("isContactImport", isContactImport);
        editor.putBoolean("screenLockDisabled", screenLockDisabled);
        editor.putString("calendarEventPresenceActivity", calendarEventPresenceActivity);
        editor.putLong("lastContactImport", lastContactImport);
        editor.putBoolean("hasCustomizedCodecs", hasCustomizedCodecs);
        editor.putBoolean("hasCustomizedVideoCodecs", hasCustomizedVideoCodecs);
        editor.putString("videoQuality", videoQuality);
        editor.putBoolean("imEnabled", imEnabled);
        editor.putBoolean("imNotificationsEnabled", imNotificationsEnabled);
        editor.putBoolean("ldapEnabled", ldapEnabled);
        editor.putString("pushToken", pushToken);
        editor.putString("pushTokenIM", pushTokenIM);
        // The push id list is stored comma-joined, for example "a,b", and read splits it again.
        editor.putString("pushTokenIds", getPushTokenIdsAsString());
        editor.putString("pushDeviceId", pushDeviceId);
        editor.putBoolean("runInBackground", runInBackground);
        editor.putBoolean("isFirstLogin", isFirstLogin);
        editor.putBoolean("needsBatteryWarning", needsBatteryWarning);
        editor.putBoolean("useCallManager", useCallManager);
        // apply returns before the disk write completes. Listeners are called right after, while
        // the write may still be pending.
        editor.apply();

        // notify listeners, which data should be persisted as well (outside from UserInfo)
        for (UserInfoListener listener : sListenerList) {
            // Each listener persists its own data outside UserInfo. The base UserInfoListener does
            // nothing here.
            listener.onMakePersistant();
        }

    }

    /* read and set the local variables
     don't forget to add new values */
    public static void read() {
        // Every lookup uses the field's current value as its default, so a key that was never
        // written leaves that field as it is. On a fresh install the field initialisers therefore
        // remain in effect.
        SharedPreferences prefs = MobileClientApp.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE);
        username = prefs.getString("username", username);
        // When the key is missing, the in-memory password is kept as is. When it is present, the
        // stored Base64 text is decoded with decodePassword.
        password = prefs.contains("password") ? decodePassword(prefs.getString("password", "")) : password;
        email = prefs.getString("email", email);
        firstName = prefs.getString("firstName", firstName);
        lastName = prefs.getString("lastName", lastName);
        id = prefs.getString("id", id);
        mobileNumber = prefs.getString("mobileNumber", mobileNumber);
        mobileNumber2 = prefs.getString("mobileNumber2", mobileNumber2);
        businessPhone = prefs.getString("businessPhone", businessPhone);
        faxNumber = prefs.getString("faxNumber", faxNumber);
        hash = prefs.getString("hash", hash);
        sipUri = prefs.getString("sipUri", sipUri);
        provisioningSipUri = prefs.getString("provisioningSipUri", provisioningSipUri);
        displayNameAs = prefs.getString("displayNameAs", displayNameAs);
        callLogFilter = prefs.getString("callLogFilter", callLogFilter);
        contactFilter = prefs.getString("contactFilter", contactFilter);
        // Unlike the other lines, this uses SORT_LASTNAME as the default rather than the current
        // value, so a missing key always gives SORT_LASTNAME.
        contactSorting = ContactSorting.fromString(prefs.getString("contactSorting", ContactSorting.SORT_LASTNAME.toString()));
        showFavoritesAsGroupedView = prefs.getBoolean("showFavoritesAsGroupedView", showFavoritesAsGroupedView);
        showFavoritesInContactView = prefs.getBoolean("showFavoritesInContactView", showFavoritesInContactView);
        showUserPictures = prefs.getBoolean("showUserPictures", showUserPictures);
        showUserPresence = prefs.getBoolean("showUserPresence", showUserPresence);
        clientVersion = prefs.getString("clientVersion", clientVersion);
        clientIsRegistered = prefs.getBoolean("clientIsRegistered", clientIsRegistered);
        clientRegisteredLicenses = prefs.getString("clientRegisteredLicenses", clientRegisteredLicenses);
        theme = prefs.getInt("theme", theme);
        // A stored number outside 1 to 6 becomes DIALER through Tab.getTab.
        defaultTab = Tab.getTab(prefs.getInt("defaultTab", defaultTab.getValue()));
        presenceState = prefs.getString("presenceState", presenceState);
        presenceNote = prefs.getString("presenceNote", presenceNote);
        presenceValidUntil = prefs.getLong("presenceValidUntil", presenceValidUntil);
        callMode = prefs.getInt("callMode", callMode);
        callbackType = prefs.getInt("callbackType", callbackType);
        callbackCustomNumber = prefs.getString("callbackCustomNumber", callbackCustomNumber);
        lastDialedNumber = prefs.getString("lastDialedNumber", lastDialedNumber);
        lastMissedCallDismissed = prefs.getLong("lastMissedCallDismissed", lastMissedCallDismissed);
        lastVoiceMailDismissed = prefs.getLong("lastVoiceMailDismissed", lastVoiceMailDismissed);
        lastFaxDismissed = prefs.getLong("lastFaxDismissed", lastFaxDismissed);
        // A stored "1,3" becomes [1, 3]. A stored empty string becomes an empty list after
        // getFallbackModesList logs the one empty piece.
        fallbackModes = getFallbackModesList(prefs.getString("fallbackModes", getFallbackModesString()));
        integratedWithAndroidDialer = prefs.getBoolean("integratedWithAndroidDialer", integratedWithAndroidDialer);
        screenLockDisabled = prefs.getBoolean("screenLockDisabled", screenLockDisabled);
        calendarEventPresenceActivity = prefs.getString("calendarEventPresenceActivity", calendarEventPresenceActivity);
        lastContactImport = prefs.getLong("lastContactImport", lastContactImport);
        isContactImport = prefs.getBoolean("isContactImport", isContactImport);
        hasCustomizedCodecs = prefs.getBoolean("hasCustomizedCodecs", hasCustomizedCodecs);
        hasCustomizedVideoCodecs = prefs.getBoolean("hasCustomizedVideoCodecs", hasCustomizedVideoCodecs);
        videoQuality = prefs.getString("videoQuality", videoQuality);
        imEnabled = prefs.getBoolean("imEnabled", imEnabled);
        imNotificationsEnabled = prefs.getBoolean("imNotificationsEnabled", imNotificationsEnabled);
        ldapEnabled = prefs.getBoolean("ldapEnabled", ldapEnabled);
        pushToken = prefs.getString("pushToken", pushToken);
        pushTokenIM = prefs.getString("pushTokenIM", pushTokenIM);
        String pushIds = prefs.getString("pushTokenIds", getPushTokenIdsAsString());
        // The empty case is handled apart because "".split(",") yields one empty string. Without
        // the check, an empty stored value would restore as a list holding one "" id. The result
        // is a new modifiable ArrayList, not the fixed-size list view from Arrays.asList.
        ArrayList<String> pushIdList = pushIds.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(pushIds.split(",")));
        pushTokenIds = pushIdList;
        pushDeviceId = prefs.getString("pushDeviceId", pushDeviceId);
        runInBackground = prefs.getBoolean("runInBackground", runInBackground);
        isFirstLogin = prefs.getBoolean("isFirstLogin", isFirstLogin);
        needsBatteryWarning = prefs.getBoolean("needsBatteryWarning", needsBatteryWarning);
        useCallManager = prefs.getBoolean("useCallManager", useCallManager);
    }

    /**
     * The list is static and holds strong references, so a listener stays registered, and
     * reachable, until removeListener is called.
     */
    public static void addListener(UserInfoListener listener) {
        sListenerList.add(listener);
    }

    public static void removeListener(UserInfoListener listener) {
        sListenerList.remove(listener);
    }

    public static boolean isIntegratedWithAndroidDialer() {
        return false;
    }

    /**
     * A class with an empty default method rather than an interface, so listeners override only
     * what they need.
     */
    static public class UserInfoListener {
        public void onMakePersistant() {}
    }
}
