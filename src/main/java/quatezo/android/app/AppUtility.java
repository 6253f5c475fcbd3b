/*
 * Gathers app-wide helpers that all reach the running application through MobileClientApp: OEM and
 * build checks read from string resources, device, SIM and network queries, logout cleanup, log
 * configuration, asset copying, date and duration formatting, and push token upload. Outgoing PAL
 * transactions are tracked in the static transIds list: enableEncription registers each id before
 * invoking its command, and palResultCallback handles a result only while its id is still listed,
 * removing it as it goes. Calling uninitialize or clearTransIds empties that list, so results for
 * earlier transactions are logged and dropped. Static fields such as the first-login flag and the
 * cached device type are shared by every instance. The cached module interfaces belong to one
 * instance and must be filled before placeNativeCall reads them.
 */
package quatezo.android.app;

import SelbeBex.api.PalApi;
import SelbeBex.api.PalCmd;
import SelbeBex.api.PalResult;
import SelbeBex.logging.PalLog;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.MyNumber;
import quatezo.android.datamodel.RichPresenceState;
import quatezo.android.dialer.DialerUtility;
import quatezo.android.im.ChatEngine;
import quatezo.android.notifications.LocalNotificationManager;
import quatezo.android.service.ChatService;
import quatezo.android.settings.LoggingSettings;
import quatezo.android.settings.SettingsView;
import quatezo.android.util.AndroidContacts;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AppUtility implements AppInterface, PalResult {
	/**
	 * Ids of PAL transactions still waiting for a result. The synchronized wrapper makes each
	 * single call atomic. palResultCallback accepts a result only for an id found here and removes
	 * it, so a second result with the same id is dropped.
	 */
	public static List<Long> transIds = Collections.synchronizedList(new ArrayList<Long>());
	private final static String LOG_TAG = "AppUtility";
	/**
	 * Static, so every AppUtility instance shares one flag. setFirstLogin writes it and
	 * uninitialize resets it to false.
	 */
	private static boolean bFirstLogin = false;
	/**
	 * Set by resetFeatureOfflineStates and handleVoipFor3GSettingChange. placeNativeCall
	 * dereferences it, so one of those must run on this instance first.
	 */
	private   ModuleManager mModuleManager = null;
	private   FeatureInterface mIFeatures = null;
	private   DialerInterface mIDialer = null;
	public boolean bGSMHandoverNotificationVisible = false;
	Uri imageUriSaved = null;

	/** For Layout */
	private static boolean isTablet = MobileClientApp.getInstance().getResources().getBoolean(R.bool.isMultiPaneSupported);
	/**
	 * Cache for getDeviceType. It stays empty until a computation succeeds, so a call that threw
	 * is retried on the next call.
	 */
	private static String DEVICE_TYPE = "";
	private static final String DEVICE_TYPE_MOBILE = "mobile";
	private static final String DEVICE_TYPE_TABLET = "tablet";


	public static final String OEM_SLC = "slc";
	public static final String OEM_ONENUMBER = "onenumber";
	public static final String OEM_WHITE_LABEL = "white_label";
	public static final String OEM_COMMPLUS = "commplus";
	public static final String OEM_TELESAG = "telesag";
	public static final String OEM_TELESAG_BETA = "telesag_beta";
	public static final String OEM_TELESAG_TABLET = "telesag_tablet";
	public static final String OEM_TELESAG_BETA_TABLET = "telesag_beta_tablet";
	public static final String OEM_GRANDSTREAM = "grandstream";
	public static final String OEM_NETVOIP = "netvoip";
	public static final String OEM_ITCTEC = "itctec";
	public static final String OEM_TURKCELL = "turkcell";
	public static final String OEM_VTX_PHONE = "vtx_phone";
	public static final String OEM_VTX_MYSWISSPHONE = "vtx_myswissphone";
	public static final String OEM_TMA = "tma";
	public static final String OEM_YUUTEL = "yuutel";
	public static final String OEM_JETNET = "jetnet";
	public static final String OEM_ORAKOM = "orakom";
	public static final String OEM_VODACOM = "vodacom";
	public static final String OEM_VOIP = "voip";
	public static final String OEM_T3 = "t3";
	public static final String OEM_GCM = "gcm";
	
	public static final String OEM_NETVOIP_TABLET = "netvoip_tablet";
	public static final String OEM_VOIP_TABLET = "voip_tablet";
	public static final String OEM_T3_TABLET = "t3_tablet";
	public static final String OEM_GCM_TABLET = "gcm_tablet";
	public static final String OEM_COMMPLUS_TABLET = "commplus_tablet";
	public static final String OEM_TURKCELL_TABLET = "turkcell_tablet";
	public static final String OEM_WHITE_LABEL_TABLET = "white_label_tablet";
	public static final String OEM_TMA_TABLET = "tma_tablet";
	public static final String OEM_VODACOM_TABLET = "vodacom_tablet";

	/**
	 * Each OEM check compares the oem_name resource with one exact constant. Phone and tablet
	 * builds use different names, so isUC1000 is false on a white_label_tablet build, which
	 * isUC1000_Tablet covers instead.
	 */
	public static boolean isGrandstream() {
		return getOEM().equals(OEM_GRANDSTREAM);
	}

	public static boolean isUC1000() { return getOEM().equals(OEM_WHITE_LABEL); }

	public static boolean isUC1000_Tablet() { return getOEM().equals(OEM_WHITE_LABEL_TABLET); }

	public static boolean isTurkcell() { return getOEM().equals(OEM_TURKCELL); }

	public static boolean isVTX() { return getOEM().equals(OEM_VTX_MYSWISSPHONE); }

	public static boolean isVTXPhone() { return getOEM().equals(OEM_VTX_PHONE); }

	public static boolean isTma() { return getOEM().equals(OEM_TMA); }

	public static boolean isYuutel() { return getOEM().equals(OEM_YUUTEL); }

	public static boolean isOrakom() { return getOEM().equals(OEM_ORAKOM); }

	public static boolean isJetnet() { return getOEM().equals(OEM_JETNET); }
	
	public static boolean isOneNumber() { return getOEM().equals(OEM_ONENUMBER); }

	/**
	 * Reads the string resource on every call rather than caching it, so the application instance
	 * must exist whenever any OEM check runs.
	 */
	public static String getOEM() {
		Context context = MobileClientApp.getInstance();
		return context.getString(R.string.oem_name);
	}

	/**
	 * @return true for the beta OEM builds
	 */
	public static boolean isLab() {
		// Only the two beta names count as lab builds; the plain telesag names do not.
		String oem = getOEM();
		return ((oem.equals(OEM_TELESAG_BETA)) || (oem.equals(OEM_TELESAG_BETA_TABLET))) ? true : false;
	}

	/**
	 * True for the two beta names and the two non-beta telesag names. hasH264 is its negation, so
	 * a "telesag_tablet" build reports no H264 while a "netvoip" build reports it.
	 */
	public static boolean isCommuni5() {
		String oem = getOEM();
		return isLab() || oem.equals(OEM_TELESAG) || oem.equals(OEM_TELESAG_TABLET);
	}

	/**
	 * @return true if a h264 codec is available for the OEM
	 */
	public static boolean hasH264() {
		return !isCommuni5();
	}

	public static boolean isDeskphone() {
		return MobileClientApp.getDeskphone().isAvailable();
	}

	public static boolean isTablet() {
		return isTablet;
	}

	public static String getPrivacyPolicyLink() {
		return MobileClientApp.getInstance().getString(R.string.oem_privacy_policy_link);
	}

	public static boolean getOemCertCheck() {
		// Only the text "true", in any letter case, turns the check on; every other value of the
		// resource gives false.
		return MobileClientApp.getInstance().getString(R.string.oem_cert_check).equalsIgnoreCase("true");
	}

	public static boolean usePresenceMonitor() {
		return isDeskphone();
	}

	public static int getTheme() {
		// A deskphone gets the dark style whatever theme the user has chosen; otherwise the stored
		// user theme decides.
		if (isDeskphone()) return R.style.darkStyle;
		if (UserInfo.getTheme() == UserInfo.THEME_DARK) {
			return R.style.darkStyle;
		} else {
			return R.style.brightStyle;
		}
	}

	/**
	 * Neither builder has any detection or penalty option added, so installing the built policies
	 * replaces any earlier thread and VM policies with ones that report nothing, including file
	 * URI exposure.
	 */
	public static void strictMode() {
		StrictMode.ThreadPolicy.Builder threadPolicyBuilder = new StrictMode.ThreadPolicy.Builder();
		StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder();

		ClientLog.w(LOG_TAG, "prevent detectFileUriExposure exceptions when getting pics from camera");

		StrictMode.setThreadPolicy(threadPolicyBuilder.build());
		StrictMode.setVmPolicy(vmPolicyBuilder.build());
	}

	/**
	 * @return true if pal requests can be sent
	 */
	public static boolean canSendPalRequests() {

		// All three conditions must hold: the PAL service is bound, the state machine is attached,
		// and a network is available. Failing any one of them gives false.
		if ((MobileClientApp.sPalService == null) ||
				(!MobileClientApp.getAppStateMachine().isAttached()) ||
				(!UserInfo.isNetworkAvailable(MobileClientApp.getInstance()))) {
			return false;
		}
		return true;
	}

	@Override
	public void resetFeatureOfflineStates() {
		// Only refreshes the cached module manager and feature interface; no feature state is
		// changed here.
		mModuleManager = ModuleManager.getModuleManager();
		mIFeatures = mModuleManager.getFeatureInterface();
	}

	@Override
	public String getTransactionParams(HashMap<String, String> map) {
		// Builds an XML fragment with one element per map entry, in HashMap iteration order. Keys
		// and values are inserted as they are. Example: {UseSrtp=MANDATORY} gives
		// "<UseSrtp>MANDATORY</UseSrtp>", and an empty map gives an empty string.
		String parameters = "";
		for (Map.Entry<String, String> entry : map.entrySet()) {
			parameters += "<" + entry.getKey() + ">" + entry.getValue() + "</" + entry.getKey() + ">";
		}
		return parameters;
	}

	@Override
	public boolean logout(String errorMessage) {

		// The push tokens are read from UserInfo, so both deletions must be requested before
		// clearUserInfo below wipes them.
		MobileClientApp.sPalService.palDeletePushToken(UserInfo.getPushTokenIM(), "IM");
		MobileClientApp.sPalService.palDeletePushToken(UserInfo.getPushToken(), "VOIP");

		/** delete provisioning file in any case */
		String serverUri = ServerInfo.getServerUri();

		// The server URI saved above is put back after the clear, so the next login starts with
		// the same server address while every other user and server setting is reset.
		UserInfo.clearUserInfo();
		ServerInfo.clearServerInfo();
		ServerInfo.setServerUri(serverUri);
		// Persisting right after the reset writes the cleared state to storage, so a restart does
		// not bring the old account back.
		UserInfo.makePersistant();
		ServerInfo.makePersistant();

		// The provisioning file is overwritten with empty content instead of being deleted.
		AttachHelper.writeProvisioningFile("");

		ClientLog.v(LOG_TAG, "Logout" + " cleared password");
		ClientLog.v(LOG_TAG, "Logout" + " reset CallLogDeprecated & Contacts category to default.");
		ClientLog.v(LOG_TAG, "Logout" + " cleared user data 4");

		// Stored collections are emptied one by one. Where a write follows a delete, the empty
		// collection replaces the copy on storage.
		Data.stopPendingOperations();
		Data.deleteAddressBook();
		Data.getAddressBook().write();
		Data.getAddressBook().getAddressBookLdap().write();
		Data.deleteContactGroups();
		Data.deleteCallLogs();
		Data.writeCallLogs();
		Data.getUmsMessages().clear().write();
		Data.deleteMyNumbers();

		/** removing signalling server features of the user */
		Data.deleteFeatures();

		/** removing devices list of the user */
		Data.deleteDevices();

		Data.writeDevices();

		/** removing contacts images */
		Data.deleteContactImages();
		Data.writeContactImages();

		/** removing rich presences states list */
		Data.deleteRichPresenceStates();
		Data.writeRichPresenceStates();

		/** removing user presence latest as well */
		Data.deletePresence();

		Data.getCallQueues().clear().write();

		Data.deleteChats();
		// The chat database is deleted and then set up again empty, so chat code that runs
		// afterwards still finds a database.
		Data.initChatDatabase();
		LocalNotificationManager.getInstance().cancelAll();

		// The service may not be running; unInitialize is called only on a live instance.
		if (MobileClientService.getInstance() != null) {
			MobileClientService.getInstance().unInitialize();
		}

		MobileClientApp.getInstance().deleteUserFiles();

		AndroidContacts androidContacts = new AndroidContacts("com.teles.c5");
		androidContacts.removeAll();
		AndroidContacts.deleteAccount(MobileClientApp.getInstance().getApplicationContext());

		// The LOGOUT event is sent only after local data, service state and Android contacts have
		// been cleared.
		MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.LOGOUT);

		UserInfo.setNeedsThisDevice(true);

		MobileClientApp.stopChatService();

		ClientLog.v(LOG_TAG, "Logout" + " exit");
		return true;
	}

	/**
	 * After 100 ms this sets an RTC alarm that opens WelcomeScreen ms milliseconds from then,
	 * finishes the main activity, and ends the process 500 ms later, so the alarm starts the app
	 * again. Example: with ms = 2000 the process ends about 600 ms after the call and the restart
	 * is due about 2100 ms after it. new Handler() binds to the calling thread's Looper, so the
	 * caller needs one, and sMainActivity must be set.
	 */
	public static void restartAppWithDelay(final int ms) {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Context context = MobileClientApp.sMainActivity;
				// FLAG_CANCEL_CURRENT cancels an existing pending intent with the same request
				// code and target before this one is created, so repeated restarts leave one alarm
				// intent.
				PendingIntent mPendingIntent = PendingIntent.getActivity(context, 123456, new Intent(context, WelcomeScreen.class), PendingIntent
						.FLAG_CANCEL_CURRENT);
				AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + ms, mPendingIntent);
				MobileClientApp.sMainActivity.finish();

				new Handler().postDelayed(new Runnable() {
				    @Override
				    public void run() {
						System.exit(0);
					}
				}, 500);
			}
		}, 100);
	}

	@Override
	public synchronized void palResultCallback(int userid, long transid, String result) {
		String resultValue = "";
		String method_name = "";
		if (!containsTransIds(transid)) {
			ClientLog.i(LOG_TAG, "Got palResultCallback after unInit of App Module. : " + result);
			return;
		}
		else {
			// The id is removed before the attach check, so a result that arrives while detached
			// is used up and not handled later.
			removeTransIds(transid);
			if (!MobileClientApp.getAppStateMachine().isAttached()) {
				ClientLog.i(LOG_TAG, "Got palResultCallback after detach.");
				return;
			}
		}

		try {
			ClientLog.i(LOG_TAG, "================================================================= ");
			ClientLog.i(LOG_TAG, "palResultCallback Result TransId = " + transid + ", Result: " + result);
			ClientLog.i(LOG_TAG, "================================================================= ");

			DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = dBuilder.parse(new InputSource(new StringReader(result)));

			NodeList nlResultValue = doc.getElementsByTagName("result");
			if (nlResultValue != null && (nlResultValue.getLength() > 0)) {
				if (nlResultValue.item(0).hasChildNodes()) {
					// Only the first child node of the first result element is read. For
					// "<result>WEB_ACCOUNT_LOCKED</result>" the value is "WEB_ACCOUNT_LOCKED";
					// with no such element it stays empty, and nothing below matches.
					resultValue += nlResultValue.item(0).getFirstChild().getNodeValue();
				}
			}

			NodeList nlMethodName = doc.getElementsByTagName("method");
			if (nlMethodName != null && (nlMethodName.getLength() > 0)) {
				if (nlMethodName.item(0).hasChildNodes()) {
					method_name += nlMethodName.item(0).getFirstChild().getNodeValue();
				}
			}

			/**
			 * log out if the server rejects the user or the account is locked
			 */
			final Home home = Home.getInstance();
			if (home != null) {
				final String resultValueFinal = resultValue;
				// The checks run inside a Runnable on Home's UI thread, so home.logout is called
				// on that thread. "401 Unauthorized" is compared ignoring case; the other error
				// strings must match exactly.
				home.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (resultValueFinal.equals("USER_AUTHENTICATION_ERROR") ||
								resultValueFinal.equals("USER_AUTHENTICATION_FAILED") ||
								resultValueFinal.equalsIgnoreCase("401 Unauthorized")) {
							ClientLog.v(LOG_TAG, "Calling logout from AppUtility : USER_AUTHENTICATION_ERROR ");
							home.logout("USER_AUTHENTICATION_ERROR");
						} else if (resultValueFinal.equals("WEB_ACCOUNT_LOCKED")) {
							ClientLog.v(LOG_TAG, "Calling logout from AppUtility : WEB_ACCOUNT_LOCKED ");
							home.logout("WEB_ACCOUNT_LOCKED");
						}
					}
				});
			}

			if (method_name.equals("enableTLS")) {

			} else if (method_name.equals("setSRTP")) {

			}
		} catch (Exception e) {
			if (e.getMessage() == null) {
				ClientLog.e(LOG_TAG, "palResultCallback() Exception Trans ID : " + transid);
				ClientLog.e(LOG_TAG, "palResultCallback() Exception Method Name : " + method_name);
			}
			else {
				ClientLog.e(LOG_TAG, "palResultCallback() Exception Trans ID : " + transid);
				ClientLog.e(LOG_TAG, "palResultCallback() Exception : " + e.getMessage());
			}
		}
	}

	@Override
	public void palAttachCallback(int userid, int result, String answer) {}

	@Override
	public void placeNativeCall(String autoDialNumber) {
		// Fetches the dialer from the cached module manager, which resetFeatureOfflineStates or
		// handleVoipFor3GSettingChange must already have set.
		mIDialer = mModuleManager.getDialerInterface();
		/** dial using native Android dialer */
		mIDialer.placeCall(autoDialNumber, false);
		/** empty autoDialNumber */
		Home.autoDialNumber = "";
	}

	/**
	 * Builds the value as the app name with every non-alphanumeric character removed, then eight
	 * digits, each the length of one Build field modulo 10, then the first four hex characters of
	 * the MD5 of the SIP URI, or of a fixed fallback when there is no URI. Because the expression
	 * starts with a String, each + appends a digit instead of summing. Example: app name "My App",
	 * BOARD length 7 and BRAND length 12 give "MyApp72…".
	 */
	public static String getDeviceHash() {
		String sipUri = UserInfo.getSipUri();
		String hash = "12345";

		if (sipUri != null) {
			hash = getMD5Hash(sipUri);
		}

		Pattern p = Pattern.compile("[^a-zA-Z0-9]");
		String appName = p.matcher(MobileClientApp.getInstance().getString(R.string.app_name)).replaceAll("");

		return appName +
				Build.BOARD.length() % 10 +
				Build.BRAND.length() % 10 +
				Build.CPU_ABI.length() % 10 +
				Build.DEVICE.length() % 10 +
				Build.MANUFACTURER.length() % 10 +
				Build.MODEL.length() % 10 +
				Build.PRODUCT.length() % 10 +
				Build.TYPE.length() % 10 +
				hash.substring(0, 4);
	}

	/**
	 * Returns the MD5 digest as 32 upper-case hex characters, two per byte. Masking before
	 * shifting keeps the sign of the byte out: byte 0xA7 (-89) gives (0xA7 & 0xF0) >> 4 = 10,
	 * which is 'A', and 0xA7 & 0x0F = 7, so "A7". getBytes uses the platform default charset. Any
	 * exception yields an empty string.
	 */
	public static String getMD5Hash(String s) {
		final String HEX = "0123456789ABCDEF";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(s.getBytes());
			byte[] rawData = md.digest();
			StringBuilder hash = new StringBuilder(rawData.length * 2);
			for (byte b : rawData) {
				int i = (b & 0xF0) >> 4;
				hash.append(HEX.charAt(i));
				i = b & 0x0F;
				hash.append(HEX.charAt(i));
			}
			return hash.toString();
		} catch (Exception ex) {
		}
		return "";
	}

	/**
	 * @return true if Wi-Fi connection is available
	 */
	@Override
	public boolean isWiFiConnected() {
		Context context = MobileClientApp.getInstance();
		ConnectivityManager connMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wiFiInfo = connMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		ClientLog.v(LOG_TAG, "isWiFiConnected()()  : " + wiFiInfo.isConnected());
		return wiFiInfo.isConnected();
	}

	/**
	 * @return true if it is ready for use of Cti features.
	 */
	@Override
	public boolean isReadyForCTIMode() {
		// Both must hold: the server offers the CTI feature and the user has CTI turned on in
		// settings.
		mIFeatures = ModuleManager.getModuleManager().getFeatureInterface();
		if (ServerInfo.isServerFeatureAvailable("CTI") &&
				SettingsView.isCTIActive()) {
			return true;
		}
		return false;
	}

	@Override
	public void uninitialize() {

		ClientLog.i(LOG_TAG, "uninitialize start");
		try {
			// Clearing the ids here means results for transactions sent before uninitialize take
			// the early-return path in palResultCallback. The receiver's cached network state is
			// also reset to empty values.
			transIds.clear();
			bFirstLogin = false;
			ConnectionStatusBroadcastReceiver.previousState = "";
			ConnectionStatusBroadcastReceiver.netWorkType = "";
			ConnectionStatusBroadcastReceiver.ipaddrsMC = 0;
		} catch (Exception ne) {
			if (ne.getMessage() == null) {
				ClientLog.e(LOG_TAG, "Error in uninitialize");
			} else {
				ClientLog.e(LOG_TAG, "Error in uninitialize" + ": " + ne.getMessage());
			}
		}
		ClientLog.i(LOG_TAG, "uninitialize end");
	}

	@Override
	public void addTransIds(long transId) {
		transIds.add(transId);
	}

	@Override
	public void removeTransIds(long transId) {
		// Removes by index, which drops only the first occurrence. Example: [5, 7, 5] with id 5
		// becomes [7, 5], so a duplicated id stays registered once more.
		int idx = transIds.indexOf(transId);
		if (idx >= 0) {
			transIds.remove(idx);
		}
	}

	@Override
	public boolean containsTransIds(long transId) {
		if (transIds.contains(transId)) {
			return true;
		} else {
			return false;
		}

	}

	@Override
	public void clearTransIds() {
		transIds.clear();
	}

	@Override
	public void setFirstLogin(boolean bVal) {
		bFirstLogin = bVal;
	}

	@Override
	public boolean isFirstLogin() {
		return bFirstLogin;
	}

	@Override
	public void enableEncription(boolean bVal) {
		// Sends two transactions: enableTLS or disableTLS with no parameters, then setSRTP with
		// UseSrtp set to MANDATORY or DISABLED. Example: bVal false sends disableTLS, then setSRTP
		// with "<UseSrtp>DISABLED</UseSrtp>". With no PAL API nothing is sent.
		String parameters = "";
		HashMap<String, String> map = new HashMap<String, String>();
		String useSRTPValue = "DISABLED";
		String methodName = "disableTLS";
		PalApi palApi = MobileClientApp.getPalApi();

		if (palApi == null) {
			ClientLog.e(LOG_TAG, "enableEncription with sPbx=null");
			return;
		}

		if (bVal == true) {
			methodName = "enableTLS";
			useSRTPValue = "MANDATORY";
		}

		//-----------------------------------------------------------
		//	Set the parameters for disable/enable TLS
		//-----------------------------------------------------------
		map.put("UseSrtp", useSRTPValue);
		parameters = getTransactionParams(map);

		//-----------------------------------------------------------
		//	Sending Transaction for disableTLS/enableTLS
		//-----------------------------------------------------------
		ClientLog.i(LOG_TAG, "------------------------------------------------------------------" + "\n"
				+ "Sending " + methodName + "\n"
				+ "------------------------------------------------------------------");
		long transID = Home.getTransactionId();
		// The id is registered before the command is invoked, so a result that comes back quickly
		// still finds it in transIds and is not dropped as unknown.
		addTransIds(transID);
		palApi.invokeCommand(
				Home.PAL_USER_ID,
				transID,
				PalCmd.transaction(
						methodName
				),
				this);

		//-----------------------------------------------------------
		//	Sending Transaction for setSRTP
		//-----------------------------------------------------------
		ClientLog.i(LOG_TAG, "------------------------------------------------------------------" + "\n"
				+ "Sending setSRTP" + "\n"
				+ "------------------------------------------------------------------");

		ClientLog.v(LOG_TAG, "parameters :" + parameters);
		transID = Home.getTransactionId();
		addTransIds(transID);
		palApi.invokeCommand(
				Home.PAL_USER_ID,
				transID,
				PalCmd.transaction(
						"setSRTP",
						parameters
				),
				this);
	}

	@Override
    public void applyLogConfiguration() {
        // Turns the logging settings into a properties file: it picks a template (logging off, a
        // custom file for level 5, or a console or file preset for levels 2, 3 and 4), replaces
        // the "/sdcard/fmcc/" folder path with the real log directory, writes the file, and points
        // both the PAL and PalLog at it.
        InputStream configStream = null;

        int targetProperty = SettingsView.getLoggingTarget();
		int levelProperty = SettingsView.getLoggingLevel();
		boolean loggingStatus = SettingsView.getLoggingStatus();

        File logConfigurationFile = ClientLog.getLogConfigurationFile();
		File parent = logConfigurationFile.getParentFile();
		// mkdir creates only the last directory level. If it fails, the level is forced to 5, so
		// the block below uses the custom properties file if one exists and otherwise drops to
		// level 3.
		if (!parent.exists()) {
            ClientLog.i(LOG_TAG, "creating logs directory " + parent.getAbsolutePath());
            if (!parent.mkdir()) {
                ClientLog.e(LOG_TAG, "could not create log directory " + parent.getAbsolutePath());
                levelProperty = 5;
            }
        }

        if (levelProperty == 5) {
            // Level 5 is kept only when storage can be accessed and the custom properties file
            // exists in the fmcc directory. In that case level 5 and logging on are also stored in
            // the MCVoIPSettings preferences, and logging is forced on for this run.
            if (Permissions.canAccessStorage() && new File(MobileClientApp.getInstance()
                    .getFmccDirectory(), LoggingSettings.LOG_PROPERTY_FILENAME).exists()) {

                SharedPreferences sp = MobileClientApp.getInstance().getSharedPreferences(
                        "MCVoIPSettings", 0);
                SharedPreferences.Editor mEdit = sp.edit();
                mEdit.putInt("loggingLevel", 5);
                mEdit.putBoolean("logging", true);
                mEdit.apply();

                loggingStatus = true;
            } else {
                levelProperty = 3;
            }
        }


		// With logging off, the logginoff resource is used whatever the level and target.
		if (!loggingStatus) {
			configStream = MobileClientApp.getInstance().getResources().openRawResource(R.raw.logginoff);
		} else {
            if ((levelProperty == 5) && (Permissions.canAccessStorage())) {
                File customFile = new File(MobileClientApp.getInstance().getFmccDirectory(), LoggingSettings.LOG_PROPERTY_FILENAME);
                try {
                    configStream = new FileInputStream(customFile);
                } catch (FileNotFoundException e) {
                    ClientLog.e(LOG_TAG, "applyLogConfiguration: custom logging configuration file missing");
                    levelProperty = 3;
                    configStream = MobileClientApp.getInstance().getResources().openRawResource(
                            (targetProperty == 1) ? R.raw.consoleerror : R.raw.fileerror);
                }
            } else {
                int fileId = R.raw.fileerror;
                // Target 1 selects the console variants and any other target the file variants.
                // Levels map as 2 to debug, 4 to info and 3 to error. Example: level 4 with target
                // 1 gives consoleinfo, and level 3 with target 0 keeps fileerror. An unknown level
                // is logged and keeps fileerror.
                switch (levelProperty) {
                    case 2:
                        fileId = (targetProperty == 1) ? R.raw.consoledebug : R.raw.filedebug;
                        break;
                    case 4:
                        fileId = (targetProperty == 1) ? R.raw.consoleinfo : R.raw.fileinfo;
                        break;
                    case 3:
                        fileId = (targetProperty == 1) ? R.raw.consoleerror : fileId;
                        break;
                    default:
                        ClientLog.e(LOG_TAG, "applyLogConfiguration: unknown level=" + levelProperty);
                        break;
                }

                configStream = MobileClientApp.getInstance().getResources().openRawResource(fileId);
            }
        }


        // Reads the whole template into memory, ending every line with '\n'. A read error is
        // logged and whatever was read so far is still written out.
        BufferedReader br = new BufferedReader(new InputStreamReader(configStream));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
        }
        catch (IOException e) {
            ClientLog.e(LOG_TAG, "applyLogConfiguration: exception while reading asset file " + e.getMessage());
        }

        Pattern logFolderMacroPattern = Pattern.compile("/sdcard/fmcc/");
        Matcher logFolderMacroMatcher = logFolderMacroPattern.matcher(sb.toString());

        StringBuffer sb2 = new StringBuffer();

        String toAppend = "";
        if (logConfigurationFile.getParent() != null) {
            toAppend = logConfigurationFile.getParent() + "/";
        }

        // At level 5 find is never called, so appendTail alone copies the custom file unchanged.
        // At other levels each "/sdcard/fmcc/" becomes the log file's parent directory plus "/".
        if (levelProperty != 5) {
            while (logFolderMacroMatcher.find()) {
                logFolderMacroMatcher.appendReplacement(sb2, toAppend);
            }
        }
        logFolderMacroMatcher.appendTail(sb2);

        OutputStream outputStream = null;
        try {
            // Overwrites the configuration file. Closing the writer also closes outputStream, so
            // the close in the finally block acts on a stream that is already closed.
            outputStream = new FileOutputStream(logConfigurationFile);
            OutputStreamWriter outputWriter = new OutputStreamWriter(outputStream);
            outputWriter.write(sb2.toString());
            outputWriter.close();
        }
        catch (IOException ex) {
            ClientLog.e(LOG_TAG, "Error in changing level: " + ex.getMessage());
        }
        finally {
            try {
                configStream.close();
                if (outputStream != null) {
                    outputStream.close();
                }
            }
            catch (Exception e) {
                ClientLog.e(LOG_TAG, "Error in changing level: " + e.getMessage());
            }
        }

		// Both receivers are given the same absolute path, and only after the file has been
		// written, so each reads the new configuration.
		reconfigureLog(logConfigurationFile.getAbsolutePath());

        try {
            PalLog.changeLogLevelOrTarget(logConfigurationFile.getAbsolutePath());
        }
        catch (Exception ex) {
            ClientLog.e(LOG_TAG, "exception on changeLogLevelOrTarget");
        }
    }

    private void reconfigureLog(String logFile) {
        PalApi palApi = MobileClientApp.getPalApi();
        if (palApi != null) {
            // The transaction id used here is never added to transIds, so palResultCallback logs
            // its result as arriving after unInit and drops it.
            String parameters = "<propertiesFile>" + logFile + "</propertiesFile>";
            MobileClientApp.getPalApi().invokeCommand(
                    Home.PAL_USER_ID,
                    Home.getTransactionId(),
                    PalCmd.transaction("configureLogging", parameters),
                    this);
        }
    }

	/**
	 * Copy the HOCIS audio asset files into the HOCIS audio directory
	 * and mark that directory with a .nomedia file
	 */
	@Override
	public void copyAssets() {
		// Runs once per client version: it returns early when the stored version equals the
		// current one. It copies every top-level .wav asset not already in the HOCIS directory and
		// stores the new version last, so a missing directory leaves the version unchanged and the
		// copy is tried again on the next call.
		ClientLog.v(LOG_TAG, "copyAssets() Entry");
		String previousClientVersion = UserInfo.getClientVersion();
		ClientLog.v(LOG_TAG, "Previous ClientVersion :" + previousClientVersion);
		ClientLog.v(LOG_TAG, "Current version :" + MobileClientApp.getMobileClientVersionName());

		if (previousClientVersion.equals(MobileClientApp.getMobileClientVersionName()))
			return;

		AssetManager assetManager = MobileClientApp.getInstance().getAssets();
		File dir = MobileClientApp.getInstance().getHOCISAudioDirectory();

		if (dir == null) {
			ClientLog.e(LOG_TAG, "HOCIS Audio directory creation error");
			return;
		}

		String[] assetList = null;
		try {
			assetList = assetManager.list("");
		} catch (IOException e) {
			ClientLog.e(LOG_TAG, "Failed to get asset file list.");
		}

		if (assetList != null) {
			for (String filename : assetList) {
				if (filename.endsWith(".wav")) {
					File file = new File(dir.getAbsolutePath(), filename);
					// Files already present are skipped even on a new version, so a changed asset
					// with an existing name is not replaced.
					if (!file.exists()) {
						try (InputStream in = assetManager.open(filename);
								OutputStream out = new FileOutputStream(file)) {
							ClientLog.v(LOG_TAG, "HOCIS Audio copying : " + filename);
							// copy closes both streams itself on success; on an error they are
							// closed on leaving this block.
							copy(in, out);
						} catch (IOException e) {
							ClientLog.e(LOG_TAG, "Failed to copy asset file: " + filename);
						}
					}
				}
			}
		}

		/* Create a nomedia file so that media scanner does not scan these files */
		ClientLog.v(LOG_TAG, "creating nomedia");
		File files = new File(dir.getAbsolutePath(), ".nomedia");
		try {
			// createNewFile returns false without error when the file already exists, so repeated
			// runs are harmless.
			files.createNewFile();
		} catch (IOException e) {
			ClientLog.v(LOG_TAG, "creating nomedia failed");
		}

		// The version is stored even if some copies failed, so those files are not tried again
		// until the version changes.
		UserInfo.setClientVersion(MobileClientApp.getMobileClientVersionName());
		ClientLog.v(LOG_TAG, "copyAssets() done");
	}

	@Override
	public void copy(InputStream in, OutputStream out) throws IOException {
		// Copies in 1024-byte chunks until read returns 0 or -1, then closes both streams, so
		// callers must not use either stream afterwards.
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		in.close();
		out.close();
	}

	/**
	 * @return true if SIM slot is available and working
	 */
	@Override
	public boolean getGSMCapability() {
		boolean value = false;
		TelephonyManager telemgr = (TelephonyManager) MobileClientApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		// The five listed states (unknown, absent, PIN or PUK required, network locked) give
		// false. Any other state, such as READY, gives true.
		switch (telemgr.getSimState()) {
			case TelephonyManager.SIM_STATE_UNKNOWN:
			case TelephonyManager.SIM_STATE_ABSENT:
			case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				value = false;
				break;
			default:
				value = true;
		}
		return value;
	}

	@Override
    public String getDescFromNumberOrAdd(String number, String description) {
        // A known number returns its stored description. An unknown number that passes
        // validateMyNumber is stored with the given description and written out, but the number
        // itself is returned. An invalid number is returned without being stored.
        MyNumber myNumber = Data.getMyNumberFromNumber(number);
        if (myNumber != null) {
            return myNumber.getDescription();
        }
        else {
            if (validateMyNumber(number)) {
                Data.addMyNumber(new MyNumber(number, description));
                Data.writeMyNumberList();
                return number;
            }
            else {
                return number;
            }
        }
    }

	@Override
	public boolean validateMyNumber(String number) {
		// The number is trimmed first; it is accepted if it starts with "+" or is no longer than
		// the server's normalize limit. Example with a limit of 5: "1234" and " +4930…" pass,
		// "0301234567" fails. A null number throws.
		String test = number.trim();
		if (test.startsWith("+") || (test.length() <= ServerInfo.getNormalizeGreater())) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * @return milli seconds for given date string
	 */
	@Override
	public long getMiliSecsOnly(String stringDate) {
		// Tries three formats in turn. First the ISO text with its offset rewritten by rfc822tz
		// and parsed with pattern Z, then the raw text with pattern XXX, then the text as a plain
		// number of milliseconds. Example: "1500" fails both date patterns and gives 1500. If all
		// three fail, the result is 0.
		DateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		Date convertedDate = null;
		long milisec = 0;
		try {
			convertedDate = dateFormat1.parse(rfc822tz(stringDate));
			milisec = (convertedDate.getTime() + 0);
		}
		catch (Exception e) {
			try {
				DateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
				convertedDate = dateFormat2.parse(stringDate);
				milisec = (convertedDate.getTime() + 0);
			} catch (Exception e1) {
				try {
					milisec = (Long.valueOf(stringDate) + 0);
				}
				catch (Exception ee) {
					milisec = 0;
				}
			}
		}
		return milisec;
	}

	@Override
	public String rfc822tz(String isodate) {
		// find first + or - after year
		int pos = isodate.indexOf('+', 10); // skip yyyy-mm-dd
		if (pos < 10) {
			pos = isodate.indexOf('-', 10);
			if (pos < 10) {
				pos = isodate.indexOf('Z', 10);
				if (pos < 10) {
					pos = isodate.indexOf('z', 10);
					if (pos < 10) {
						return isodate;
					}
				}
				// A 'Z' or 'z' zone is replaced by "+0000", and anything after it is dropped.
				// Example: "yyyy-MM-ddT10:15:30Z" becomes "yyyy-MM-ddT10:15:30+0000".
				return isodate.substring(0, pos) + "+0000";
			}
		}

		// check for something like +01:00
		int pos1 = isodate.indexOf(':', pos);
		// Removes the first colon after the sign so the pattern Z can parse the offset. Example:
		// "…T10:15:30+01:00" becomes "…T10:15:30+0100". Text with no sign or Z after index 10 is
		// returned unchanged.
		if (pos1 > 10) {
			String before = isodate.substring(0, pos1);
			isodate = before + isodate.substring(pos1 + 1);
		}
		return isodate;
	}

	@Override
    public boolean getSimSlotAvailability() {
        boolean isAvailable = false;
        // A deskphone counts as having a slot without asking the telephony service.
        if (MobileClientApp.getDeskphone().isAvailable()) {
            isAvailable = true;
        } else {
            // isAvailable is set to true unless the device has no phone radio
            TelephonyManager telemgr = (TelephonyManager)
                    MobileClientApp.getInstance().getSystemService(
                            Context.TELEPHONY_SERVICE);
            if (telemgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                isAvailable = false;
            else
                isAvailable = true;
        }
        return isAvailable;
    }

	@Override
	public boolean isRichPresenceAffected(String cfuTarget) {
		// True as soon as any stored state forwards to exactly this target; an empty list gives
		// false.
		ArrayList<RichPresenceState> richPresenceStates = Data.getRichPresenceStatesList();
		for (RichPresenceState richPresenceState : richPresenceStates) {
			if (richPresenceState.cfuTarget.equals(cfuTarget)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 *  It will be called when a particular mynumber is deleted from mynumbers list 
	 *  then check with userpresence if it is there,then make it as be empty.
	 */
	@Override
	public void deleteMyNumberFromUserPresenceTable(String myNumber) {
		ClientLog.v(LOG_TAG, "deleteMyNumberFromUserPresenceTable()");
		String cfuTargetString;
		String cfuTargetValue;
		
		cfuTargetString = myNumber;

		ArrayList<RichPresenceState> richPresenceStates = Data.getRichPresenceStatesList();
		// Every matching state gets an empty target and inactive forwarding and is handed back to
		// addRichPresenceState. The list is written once at the end, even when nothing matched.
		for (RichPresenceState richPresenceState : richPresenceStates) {
			if (richPresenceState.cfuTarget.equals(cfuTargetString)) {
				cfuTargetValue = "";
				richPresenceState.cfuTarget = cfuTargetValue;
				richPresenceState.cfuIsActive = false;
				Data.addRichPresenceState(richPresenceState);
			}
		}
		Data.writeRichPresenceStates();
	}
	
	/**
	 *  It will be called when a particular mynumber is edited from mynumbers list 
	 *  then check with userpresence if it is there,then update it.
	 */
	@Override
	public void editMyNumberFromUserPresenceTable(String previousMyNumber,String editedMyNumber) {
		ClientLog.v(LOG_TAG, "editMyNumberFromUserPresenceTable()");
		String cfuTargetString;
		String cfuTargetValue;
		
		cfuTargetString = previousMyNumber;
		cfuTargetValue = editedMyNumber;

		ArrayList<RichPresenceState> richPresenceStates = Data.getRichPresenceStatesList();
		// Only the forwarding target is replaced; whether forwarding is active stays as it was.
		for (RichPresenceState richPresenceState : richPresenceStates) {
			if (richPresenceState.cfuTarget.equals(cfuTargetString)) {
				richPresenceState.cfuTarget = cfuTargetValue;
				Data.addRichPresenceState(richPresenceState);
			}
		}
		Data.writeRichPresenceStates();
	}
	
	@Override
	public int[] splitToComponentTimes(long totalSecs)
	{
		// The cast binds before the division, so totalSecs is narrowed to int first; values beyond
		// the int range wrap. Minutes and seconds are taken from the long remainder and then cast.
		// Example: 3725 gives {1, 2, 5}.
		int hours = (int) totalSecs / 3600;
		int minutes = (int) (totalSecs % 3600) / 60;
		int seconds = (int) (totalSecs % 3600) % 60;
		
		int time[] = {hours,minutes,seconds};
		return time;
	}
	
	
	/**
	 * The duration of the respective voicemail message.
	 * @return CompositeString
	 */
	@Override
	public String getVoicemailDurationDisplayText(long durationInSec) {
		// Hours give "H:MM:SS" plus the hours label, for example 3725 gives "1:02:05 <hours>".
		// Minutes give "M:SS", for example 125 gives "2:05 <minutes>". With seconds only, times[1]
		// is 0, so 45 gives "0:45 <seconds>". Zero, or an exception, gives an empty string.
		String durationString = "";
		try {
			int[] times =  splitToComponentTimes(durationInSec);
			if (times[0] > 0) {
					durationString = "" + times[0];
					durationString += AppUtility.DURATION_SEPARATOR
									+ String.format("%02d", times[1]) + AppUtility.DURATION_SEPARATOR
									+ String.format("%02d", times[2])
									+ " "
									+ MobileClientApp.getInstance().getResources().getString(
									R.string.calllog_duration_hours);
			}
			else if (times[1] > 0){
					durationString = "" + times[1];
					durationString += AppUtility.DURATION_SEPARATOR
									+ String.format("%02d", times[2])
									+ " "
									+ MobileClientApp.getInstance().getResources().getString(
									R.string.calllog_duration_minutes);
			}
			else if (times[2] > 0){
					durationString = "" + times[1];
					durationString += AppUtility.DURATION_SEPARATOR
									+ String.format("%02d", times[2])
									+ " "
									+ MobileClientApp.getInstance().getResources().getString(
											R.string.calllog_duration_seconds);
			}
		} catch (Exception ex) {
		}
		
		return durationString;		
	}
	
	@Override
	public void handleVoipFor3GSettingChange() {

		mModuleManager = ModuleManager.getModuleManager();
		mIDialer = mModuleManager.getDialerInterface();
		VoipInterface mVoipInterface = mModuleManager.getVoipInterface();

		// Acts only when a network is available and the active network is mobile; Wi-Fi and other
		// types leave the VoIP monitor untouched. On 3G with the setting on and VoIP call mode
		// active, the monitor is started. With the setting off, or on a mobile network that is not
		// 3G, network status is set to false and a running monitor is stopped.
		if (UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
			ClientLog.v(LOG_TAG, "Voip For 3G Status Changed.");
			ConnectivityManager cm = (ConnectivityManager) MobileClientApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();

			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				if (MobileClientApp.is3Gnetwork()) {
					if (SettingsView.isVoipfor3gActive()) {
						ClientLog.v(LOG_TAG, "In 3g.");

						if (DialerUtility.isVoIPCallModeActive()) {
							ClientLog.v(LOG_TAG, "QuateZoService:: registering");
							ClientLog.v(LOG_TAG, "Calling startVoipMonitor");
							mVoipInterface.startVoipMonitor();
							mVoipInterface.setNetworkStatus(true);
						}
					} else {
						ClientLog.v(LOG_TAG, "Voip for 3g is disabled");
						if (DialerUtility.isVoIPCallModeActive()) {
							mVoipInterface.setNetworkStatus(false);
							if (mVoipInterface.isVOIPMonitorStarted()) {
								ClientLog.v(LOG_TAG, "Calling stopVoipMonitor");
								mVoipInterface.stopVoipMonitor();
							}
						}
					}
				} else {
					ClientLog.v(LOG_TAG, "in non 3g mobile networks");
					mVoipInterface.setNetworkStatus(false);
					if (mVoipInterface.isVOIPMonitorStarted()) {
						ClientLog.v(LOG_TAG, "Calling stopVoipMonitor");
						mVoipInterface.stopVoipMonitor();
					}
				}
			}
		}

		// HOCIS is set up whenever the server offers it, whatever the network checks above
		// decided.
		if (ServerInfo.isServerFeatureAvailable("HOCIS")) {
			mVoipInterface.initHOCIS(SettingsView.isAutomaticHocisActive());
		}
	}

    static final String DURATION_SEPARATOR = ":";

	@Override
	public String getDeviceType(){

		// Computes the screen diagonal in inches from pixels and dpi and caches the result in a
		// static field for the life of the process. Example: 1080×1920 px at 420 dpi gives
		// sqrt(2.571² + 4.571²) ≈ 5.25 inches, so the device is "mobile"; 7 inches or more counts
		// as "tablet".
		if (DEVICE_TYPE.isEmpty()) {
			try {
					DisplayMetrics dm = MobileClientApp.getInstance().getResources().getDisplayMetrics();
					double x = 0, y = 0;
					double mScreenInches = 0;

					y = Math.pow(dm.heightPixels / dm.ydpi, 2);
					x = Math.pow(dm.widthPixels / dm.xdpi, 2);
					mScreenInches = Math.sqrt(x + y);

					//For above 7-inch devices, consider them as Tablets
					if (mScreenInches >= 7) {
						DEVICE_TYPE = DEVICE_TYPE_TABLET;
					} else {
						DEVICE_TYPE = DEVICE_TYPE_MOBILE;
					}

					ClientLog.d(LOG_TAG, "findDeviceType() Device : " + DEVICE_TYPE);
				} catch (Exception EDev) {
				ClientLog.e(LOG_TAG, "findDeviceType() Exception : " + EDev.getMessage());
				}
		}
		return DEVICE_TYPE;
	}

	public static void getAndUploadPushToken() {
		// Each guard (no push server, no push device id, no Firebase instance, no token yet) logs
		// and returns. A token is passed on only if the PAL service is bound; otherwise it is not
		// sent.
		if (!ServerInfo.hasPushServer()) {
			ClientLog.i(LOG_TAG, "server does not support push notifications");
			return;
		}
		if (UserInfo.getPushDeviceId().isEmpty()) {
			ClientLog.i(LOG_TAG, "no mobile device for push available");
			return;
		}

		FirebaseInstanceId firebaseInstance = FirebaseInstanceId.getInstance();
		if (firebaseInstance == null) {
			ClientLog.e(LOG_TAG, "could not get Firebase instance, push notifications might be unavailable");
			return;
		}

		String token = firebaseInstance.getToken();

		if (token == null) {
			ClientLog.e(LOG_TAG, "could not get Firebase token, push notifications might be unavailable");
			return;
		}

		ClientLog.i(LOG_TAG, "new Firebase token received, send to server");
		if (MobileClientApp.sPalService != null) {
			MobileClientApp.sPalService.palUpdatePushTokens(token);
		}
	}



	private static boolean appIsInForeground() {
		// True only if a running process named exactly like the package has foreground importance.
		// A null process list counts as not in the foreground, which makes appIsInBackground
		// return true.
		Context applicationContext = MobileClientApp.getInstance().getApplicationContext();
		ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
		if(runningAppProcesses == null) {
			return false;
		}
		final String packageName = applicationContext.getPackageName();
		for(ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
			if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	public static boolean appIsInBackground() {
		return !appIsInForeground();
	}

	public static String getChatStatusDescription() {
		// Examples: service running and engine connected gives "<im_chatservice> started,
		// <im_server> connected". A running service with no engine reports "not connected", and no
		// service gives "<im_chatservice> stopped".
		ChatService chatService = MobileClientApp.getChatService();
		boolean chatServiceIsRunning = chatService != null;

		boolean chatServerIsConnected = false;
		if(chatServiceIsRunning) {
			ChatEngine chatEngine = MobileClientApp.getChatEngine();
			if (chatEngine != null) {
				chatServerIsConnected = chatEngine.isConnected();
			}
		}

		String description = MobileClientApp.getInstance().getString(R.string.im_chatservice) + " ";

		if(chatServiceIsRunning) {
			description += "started, ";
			description += MobileClientApp.getInstance().getString(R.string.im_server) + " ";
			description += chatServerIsConnected ? "connected" : "not connected";
		}
		else {
			description += "stopped";
		}
		return description;
	}

	public static int getDialogTheme() {
		return R.style.myDialog;
	}

	@Override
	public String getRestProvisioningPath() {
		return "settings/softclient/QuateZo";
	}

}
