/*
 * Runs the client's attach to the management server through the PAL service and reports the
 * outcome to waiting listeners. A caller asks for a full or a minimal attach, and its listener is
 * queued. A worker thread then resolves the server address (full attach only), waits for the PAL
 * service and calls palAttach with an AttachListener. That listener's onAttachResponse reports a
 * failure code, answers a minimal attach at once, or stores user, domain and provisioning values
 * in UserInfo and ServerInfo and moves on to afterAttach. afterAttach checks licenses, reports
 * success and starts follow-up queries. Each outcome passes through notifyListener, which calls
 * the queued listeners and then empties the queue.
 */
package quatezo.android.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.CountDownTimer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import quatezo.android.datamodel.Codec;
import quatezo.android.datamodel.Codecs;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Feature;
import quatezo.android.datamodel.Features;
import quatezo.android.dialer.NewLicenseDialog;
import quatezo.android.dialer.ThisDeviceDialog;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseData;
import quatezo.android.service.ResponseDataList;
import quatezo.android.settings.SettingsView;

import org.w3c.dom.Document;

/**
 * One shared instance, reached through getInstance, holds the listener queue and the attach flags;
 * the server host, IP and path fields are static.
 */
public class AttachHelper extends PalServiceListener {

	private final static String LOG_TAG = AttachHelper.class.getSimpleName();

	/**
	 * Result codes handed to AttachHelperListener.onAttachComplete; only ATTACH_SUCCESS is public,
	 * the others are visible inside the package.
	 */
	public static final int ATTACH_SUCCESS = 0;
	static final int ATTACH_ERROR = 1;
	static final int ATTACH_ERROR_SERVER_URI = 2;
	static final int ATTACH_ERROR_TIMEOUT = 3;
	static final int ATTACH_ERROR_ACCOUNT_LOCKED = 4;
	static final int ATTACH_ERROR_AUTHENTICATION = 5;
	static final int ATTACH_ERROR_CONNECTION = 6;
	static final int ATTACH_ERROR_LICENSE = 7;
	static final int ATTACH_ERROR_TABLET_LICENSE = 8;
	static final int ATTACH_ERROR_TOO_MANY_DEVICES = 9;

	static final String CALLER_ACTIVITY_BOOTUP_RECEIVER = "bootupReceiver";

	static final String CALLER_ACTIVITY_LOGIN = "login";

	static final String CALLER_ACTIVITY_CONN_BR = "connectionBR";

	/**
	 * LOGIN_REQUEST_FAILED and LOGIN_RESPONSE_FAILED hold the same string, so the two cannot be
	 * told apart by value.
	 */
	static final String LOGIN_REQUEST_FAILED = "failed";
	static final String LOGIN_REQUEST_FAILED_RETRY = "failedAndRetry";

	static final String LOGIN_RESPONSE_FAILED = "failed";
	static final String LOGIN_RESPONSE_FAILED_AUTH = "failedAuthentication";
	static final String LOGIN_RESPONSE_FAILED_ACCOUNT_LOCKED = "failedAccountLocked";
	static final String LOGIN_RESPONSE_FAILED_TRY_OFFLINE = "failedResponseTryOffline";
	static final String LOGIN_RESPONSE_FAILED_CONN_ERROR = "failedConnectionError";

	static final String LOGIN_RESPONSE_MC_FEATURE_FAILED = "failedMCLicense";

	/**
	 * Given in seconds; startAttachTimer multiplies it by 1000 for CountDownTimer, so 30 becomes
	 * 30000 ms.
	 */
	static final int TIMOUT_FOR_ATTACH_RESPONSE = 30;

	static final String LOGIN_RESPONSE_SUCCESS = "success";

	/**
	 * Selectors for getAbsoluteUrl: SOAP picks soapServerPath, and any other value picks
	 * restServerPath.
	 */
	static final int REST = 0;
	static final int SOAP = 1;
	
	 private static final String STR_CONNECTION_ERROR = "ConnectionError";

	/**
	 * Listeners waiting for the current attach; doAttach and doMinimalAttach add to it, and
	 * notifyListener calls each one once and then clears it.
	 */
	private ArrayList<AttachHelperListener> listenerList;
	/**
	 * Assigned inside the constructor itself, which is why getInstance can discard the result of
	 * new.
	 */
	private static AttachHelper attachHelper;

	/**
	 * Set by doMinimalAttach and reset in both the failure and success branches of
	 * onAttachResponse; while true, a successful response skips storing provisioning data and
	 * skips afterAttach.
	 */
	private boolean isMinimal = false;

	private FeatureInterface mIFeatures = null;
	private AppInterface mIApp = null;
	private String globalErrorForLogin = "";
	Document document = null;
	CountDownTimer countDownTimer;
	private String loginResult = "";
	/**
	 * Computed in onAttachResponse before the mobile communicator license flag is overwritten,
	 * then read in onQueryDevicesResponse to decide whether to show NewLicenseDialog.
	 */
	private boolean mShowNewLicense = false;

	private static String restServerPath = "/SIPManagement/rest/v1";

	/**
	 * Written by the doAttach worker thread after the server URL is parsed and resolved, then
	 * copied into ServerInfo.
	 */
	private static String serverHostname = "";
	private static String serverIPAddress = "";

	private static String soapServerPath = "/SIPManagement/C5Provisioning";

	private static final String PROVISIONING_CACHE_FILE = "provisioning.xml";

	/**
	 * initializeModules runs here, so mIFeatures and mIApp are set before any attach can start.
	 */
	private AttachHelper() {
		listenerList = new ArrayList<>();
		attachHelper = this;
		initializeModules();
	}

	/**
	 * Creates the instance lazily on first use; every later call returns the stored one.
	 */
	public static AttachHelper getInstance() {
		if (attachHelper == null) {
			new AttachHelper();
		}
		return attachHelper;
	}

	/**
	 * The minimal path resolves no URL and writes nothing to ServerInfo; it goes straight to
	 * palAttach. If already attached, the listener is answered with success at once and is not
	 * queued. If an attach is pending, the listener is queued and gets the result of the attach
	 * already running.
	 */
	public synchronized void doMinimalAttach(AttachHelperListener l) {
		ClientLog.i(LOG_TAG, "doMinimalAttach");
		if (MobileClientApp.getAppStateMachine().isAttached()) {
			ClientLog.d(LOG_TAG, "doMinialAttach: already attached");
			if (l != null) {
				l.onAttachComplete(ATTACH_SUCCESS);
			}
			return;
		}
		if (l != null) {
			listenerList.add(l);
		}
		if (MobileClientApp.getAppStateMachine().isAttachPending()) {
			ClientLog.v(LOG_TAG, "doMinimalAttach: previous attach in progress");
			return;
		}

		isMinimal = true;
		// Polls every 50 ms until MobileClientApp.sPalService is set, because palAttach needs it;
		// an interrupt is only logged and the loop keeps waiting.
		Thread attachThread = new Thread("attach-minimal") {
			@Override
			public void run() {
				while (MobileClientApp.sPalService == null) {
					try {
						sleep(50);
					} catch (InterruptedException e) {
						ClientLog.e(LOG_TAG, "interruption while waiting for PAL service");
					}
				}
				MobileClientApp.sPalService.palAttach(new AttachListener());
			}
		};
		attachThread.start();
	}

	public synchronized void doAttach(AttachHelperListener l) {
		ClientLog.d(LOG_TAG, "AttachHelper doAttach");

		if (MobileClientApp.getAppStateMachine().isAttached()) {
			ClientLog.d(LOG_TAG, "doAttach: already attached");
			if (l != null) {
				l.onAttachComplete(ATTACH_SUCCESS);
			}
			return;
		}

		if (l != null) {
			listenerList.add(l);
		}
		// Clears the login state of any earlier attempt before this one starts.
		loginResult = "";
		globalErrorForLogin = "";

		final String serverURI = ServerInfo.getServerUri();
		final String serverSOAPUri = getAbsoluteUrl(serverURI, SOAP);
		ClientLog.v(LOG_TAG, "getAbsoluteUrl:" + serverSOAPUri);

		try {
			Thread attachThread = new Thread("attach") {
				@Override
				public void run() {
					ClientLog.i(LOG_TAG, "doAttach attach thread running");

					URL url;
					try {
						// getAbsoluteUrl returns its https-prefixed input when it cannot parse it,
						// so an unparsable server URI surfaces here as ATTACH_ERROR_SERVER_URI.
						url = new URL(serverSOAPUri);
					} catch (MalformedURLException eUrl) {
						ClientLog.e(LOG_TAG, "Malformed URL Exception:" + eUrl);
						notifyListener(ATTACH_ERROR_SERVER_URI);
						return;
					}
					serverHostname = url.getHost();

					ClientLog.v(LOG_TAG, "serverHostname:" + serverHostname);
					serverIPAddress = UserInfo.getHostIPAddress(serverHostname);
					ClientLog.v(LOG_TAG, "serverHostname ipAdrress:" + serverIPAddress);
					// An empty address from getHostIPAddress counts as a failed lookup; listeners
					// get ATTACH_ERROR_SERVER_URI and ServerInfo keeps its previous host and URLs.
					if (serverIPAddress.isEmpty()) {
						ClientLog.e(LOG_TAG, "doAttach: cannot get IP for " + serverHostname);
						notifyListener(ATTACH_ERROR_SERVER_URI);
						return;
					}
					// server hostname is available, get the rest uri
					final String serverRestUri = getAbsoluteUrl(serverURI, REST);
					ClientLog.v(LOG_TAG, "getAbsoluteUrl for rest:" + serverRestUri);
					// ServerInfo is updated only after both the URL and the address checks have
					// passed.
					ServerInfo.setServerHostname(serverHostname);
					ServerInfo.setServerIPAddress(serverIPAddress);
					ServerInfo.setServerSOAPUri(serverSOAPUri);
					ServerInfo.setServerRestUri(serverRestUri);

					// wait until the PAL service is available
					while (MobileClientApp.sPalService == null) {
						try {
							sleep(50);
							ClientLog.d(LOG_TAG, "wait for Pal service to show up");
						} catch (InterruptedException e) {
							ClientLog.e(LOG_TAG, "interruption while waiting for PAL service");
						}
					}
					ClientLog.i(LOG_TAG, "doAttach attach to PAL");
					// Uses the same callback class as the minimal path; the response handler is
					// what tells the two apart, through isMinimal.
					MobileClientApp.sPalService.palAttach(new AttachListener());
					ClientLog.i(LOG_TAG, "doAttach attach thread done");
				}
			};
			attachThread.start();

		} catch (Exception e) {
			// Reached only if building or starting the thread throws on the caller's thread;
			// exceptions raised inside run() happen on the worker and never reach these handlers.
			if (e.getMessage() == null) {
				ClientLog.e(LOG_TAG, "Error in startProcessing2");
			} else {
				ClientLog.e(LOG_TAG, "Error in startProcessing3:" + e);
			}
			notifyListener(ATTACH_ERROR);
		} catch (Throwable t) {
			if (t.getMessage() == null) {
				ClientLog.e(LOG_TAG, "Error in startProcessing4");
			} else {
				ClientLog.e(LOG_TAG, "Error in startProcessing5:" + t);
			}
			notifyListener(ATTACH_ERROR);
		}

		ClientLog.d(LOG_TAG, "doAttach done");
	}

	/**
	 * Runs once the features of the attach response have been merged into Data. MOBILE_CONTROL
	 * must exist and be active, otherwise listeners get ATTACH_ERROR_LICENSE. That flag is stored
	 * as the QuateZo license, which getCompleteLicense reads.
	 */
	private void afterAttach() {
		// check license(s) used for this server/client
		Feature quateZoFeature = Data.getFeatures().getFeatureByName("MOBILE_CONTROL");
		boolean mcActive = (quateZoFeature != null && quateZoFeature.isActive());
		ServerInfo.setQuateZoLicenseAvailability(mcActive);

		if (!mcActive) {
			notifyListener(ATTACH_ERROR_LICENSE);
			return;
		}
		// A tablet also needs the tablet license stored from provisioning.MOBILE_TABLET in
		// onAttachResponse, with one exception decided by AppUtility; without it, listeners get
		// ATTACH_ERROR_TABLET_LICENSE.
		if (AppUtility.isTablet() && !ServerInfo.getTabletLicenseAvailability() && !AppUtility.isGrandstream()) {
			notifyListener(ATTACH_ERROR_TABLET_LICENSE);
			return;
		}

		// A default call mode is set only when none is valid, so a mode chosen earlier is kept.
		if (UserInfo.getCallMode() == UserInfo.CALLMODE_INVALID) {
			ModuleManager.getModuleManager().getDialerInterface().setDefaultCallMode();
		}

		mIFeatures.clearFeatureDetailsInThread();
		mIFeatures.updateOfflineFeatureList();
		Data.getDevices().addAttachDevices();

		// Listeners get success here, before the init thread starts, so they do not wait for the
		// follow-up queries; those report through their own callbacks.
		notifyListener(ATTACH_SUCCESS);

		// Fires a series of PAL requests without waiting for their results. Most use a plain
		// PalServiceListener; the device query uses AttachListener, so onQueryDevicesResponse
		// below can show the device and license dialogs.
		Thread initThread = new Thread() {
			@Override
			public void run() {
				ClientLog.i(LOG_TAG, "init thread started");
				// read feature codes
				MobileClientApp.sPalService.palGetFeatureCodes(new PalServiceListener());

				// read address book asynchronous if modified
				MobileClientApp.sPalService.palGetAddressBook(ServerInfo.getContactsModifiedOn(),
						new PalServiceListener());

				// read rich presence activity list
				if (ServerInfo.isServerFeatureAvailable("RICH_PRESENCE")) {
					MobileClientApp.sPalService.palQueryRichPresenceActivityList(new PalServiceListener());
				}

				// read device list asynchronous
				MobileClientApp.sPalService.palQueryDevices(new AttachListener());

				// read call logs
				if (ServerInfo.isServerFeatureAvailable("VOICE_MAIL") ||
						ServerInfo.isServerFeatureAvailable("FAX_MAIL") ||
						ServerInfo.isServerFeatureAvailable("VOICE_RECORDING")) {
					// If any of voice mail, fax mail or voice recording is available, call logs
					// are fetched together with UMS data; otherwise plain call logs are fetched.
					MobileClientApp.sPalService.palQueryCallLogsAndUms(0, new PalServiceListener());
				} else {
					MobileClientApp.sPalService.palQueryCallLogs(0, new PalServiceListener());
				}


				// reading groups asynchronous
				if (ServerInfo.isServerFeatureAvailable("RICH_PRESENCE")) {
					MobileClientApp.sPalService.palQueryGroupPresence(new PalServiceListener());
				}
				// The presence monitor starts only while a main activity exists.
				if (AppUtility.usePresenceMonitor() && MobileClientApp.sMainActivity != null) {
					ClientLog.e(LOG_TAG, "starting presence monitor after attach");
					MobileClientApp.sPalService.palStartPresenceMonitor(new PalServiceListener());
				}

				// start chat service if feature available
				if (ServerInfo.isServerFeatureAvailable("IM") && UserInfo.isIMEnabled()) {
					// Starts the chat service if none exists, otherwise re-attaches the existing
					// one; both need the server IM feature and IM enabled for the user.
					if (MobileClientApp.getChatService() == null) {
						MobileClientApp.startChatService();
					} else {
						MobileClientApp.getChatService().chatAttach();
					}
				}

				CalendarEvents.readCalendarEvent(MobileClientApp.getInstance());
				ClientLog.i(LOG_TAG, "init thread finished");
			}
		};
		initThread.start();
	}


	/**
	 * Cancels any running timer so only one is active, then starts a new one of
	 * TIMOUT_FOR_ATTACH_RESPONSE seconds that ticks each second; when it expires it only logs and
	 * clears countDownTimer.
	 */
	private void startAttachTimer() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		countDownTimer = new CountDownTimer(TIMOUT_FOR_ATTACH_RESPONSE * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// receives intermediate ticks every sec
			}

			@Override
			public void onFinish() {
				ClientLog.e(LOG_TAG, "todo: handle timeout");
				countDownTimer = null;
			}
		}.start();
	}

	/**
	 * notifyListener calls this so a finished attach cancels its timer; it does nothing when no
	 * timer is running.
	 */
	private void stopAttachTimer() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
	}

	/**
	 * get url for given path. url may begin with http, https or nothing
	 *
	 * @param urlPath    url to be appended by existing rest or soap path
	 * @param serverType path depends on rest or soap
	 * @return url with rest or soap path added
	 */
	private static String getAbsoluteUrl(String urlPath, int serverType) {
		String url = urlPath.trim();
		ClientLog.v(LOG_TAG, "URL1  :" + url);

		if ((!url.contains("http://")) && (!url.contains("https://"))) {
			url = "https://" + url;
			urlPath = url;
		}

		ClientLog.v(LOG_TAG, "URL2  :" + url);

		try {
			URL urlTemp = new URL(url);
			String path = urlTemp.getPath();
			String authority = urlTemp.getAuthority();
			String protocol = urlTemp.getProtocol();
			ClientLog.v(LOG_TAG, "protocol=" + protocol + " path=" + path + " authority=" + authority);
			if (serverType == SOAP) {
				url = protocol + "://" + authority + soapServerPath;
			} else {
				url = protocol + "://" + authority + restServerPath;
			}

			ClientLog.v(LOG_TAG, "extendedServerUrl:" + url);
		} catch (MalformedURLException eUrl) {
			ClientLog.e(LOG_TAG, "malformed URL Exception");
			url = urlPath;
		}
		return url;
	}

	/**
	 * Caches the feature and app interfaces from ModuleManager for afterAttach and
	 * onAttachResponse.
	 */
	private void initializeModules() {
		ModuleManager manager = ModuleManager.getModuleManager();
		mIFeatures = manager.getFeatureInterface();
		mIApp = manager.getAppInterface();
	}

	/**
	 * Comma-separated license names. QuateZo comes first with no leading comma, so without
	 * it the result starts with a comma, for example ",MobileOffice". The result is "" when no
	 * license is set and the OEM name does not end in "_tablet".
	 */
	private String getCompleteLicense() {
		String result = "";
		if (ServerInfo.getQuateZoLicenseAvailability()) {
			result += "QuateZo";
		}
		if (ServerInfo.getMobileOfficeLicenseAvailability()) {
			result += ",MobileOffice";
		}
		if (ServerInfo.getMobileCommunicatorLicenseAvailability()) {
			result += ",MobileCommunicator";
		}
		// The Tablet entry depends on the OEM resource name, not on the tablet license from the
		// server.
		String oemString = MobileClientApp.getInstance().getString(R.string.oem_name);
		if (oemString.endsWith("_tablet")) {
			result += ",Tablet";
		}
		return result;
	}

	/*
	 * (white_label* => "UC")
	 */
	private String getLicenseLayout() {
		// The two white-label names must match exactly; the remaining names are tested as prefixes
		// in the order written, and the first match wins. Any name that matches nothing gives
		// "unknown".
		String result;
		String oemString = MobileClientApp.getInstance().getString(R.string.oem_name);

		if (oemString.equals("white_label") || oemString.equals("white_label_tablet")) {
			result = "UC";
		} else if (oemString.startsWith("gcm")) {
			result = "Alpha Mobile";
		} else if (oemString.startsWith("netvoip")) {
			result = "Beta";
		} else if (oemString.startsWith("t3")) {
			result = "Alpha Three";
		} else if (oemString.startsWith("telesag")) {
			result = "Vendor";
		} else if (oemString.startsWith("telesag_beta")) {
			result = "Vendor Lab";
		} else if (oemString.startsWith("tma")) {
			result = "Delta Mobile";
		} else if (oemString.startsWith("commplus")) {
			result = "Epsilon";
		} else if (oemString.startsWith("vodacom")) {
			result = "Zeta";
		} else if (oemString.startsWith("itctec")) {
			result = "Eta";
		} else if (oemString.startsWith("voip")) {
			result = "UC";
		} else {
			result = "unknown";
		}
		return result;
	}


	/**
	 * Called from worker threads and PAL callbacks. Each listener queued while the attach ran is
	 * called once with the same code, and the list is then cleared so the next attach starts
	 * empty.
	 */
	private void notifyListener(int result) {
		stopAttachTimer();
		for (AttachHelperListener l : listenerList) {
			l.onAttachComplete(result);
		}
		listenerList.clear();
	}

	/**
	 * The warning flag is cleared and persisted before the dialog is posted, so the dialog appears
	 * at most once per flag set. Posting to the UI thread is needed because callers run on PAL
	 * callback threads.
	 */
	private void checkBatteryDialogShowing() {
		final Activity activity = MobileClientApp.sMainActivity;
		if (activity != null && UserInfo.needsBatteryWarning()) {
			UserInfo.setNeedsBatteryWarning(false);
			UserInfo.makePersistant();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SettingsView.showBatteryDialog(MobileClientApp.sMainActivity);
				}
			});
		}
	}

	/**
	 * Keeps the text from the first "<provisioning>" through the end of the first
	 * "</provisioning>", so "x<provisioning>a</provisioning>y" becomes
	 * "<provisioning>a</provisioning>". If either tag is missing, an empty string overwrites the
	 * cache file. Only IOException is caught.
	 */
	public static void writeProvisioningFile(String response) {
		try (FileOutputStream fos = new FileOutputStream(MobileClientApp.getInstance().getFilesDir() + ("/" + PROVISIONING_CACHE_FILE))) {
			int provisioningBegin = response.indexOf("<provisioning>");
			int provisioningEnd = response.indexOf("</provisioning>");
			String sRet = "";
			if (provisioningBegin >= 0 && provisioningEnd >= 0) {
				sRet = response.substring(provisioningBegin, provisioningEnd + "</provisioning>".length());
			}
			// Closing the writer flushes its buffer into fos; without this, the buffered text
			// would not reach the file.
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
			outputStreamWriter.write(sRet);
			outputStreamWriter.close();
		} catch (IOException e) {
			ClientLog.e(LOG_TAG, "Exception File write failed: " + e.toString());
		}
	}

	/**
	 * Concatenates lines without separators, so a file "a\nb" reads back as "ab". A missing or
	 * unreadable file is logged and yields "".
	 */
	public static String readProvisioningFile() {
		String sRet = "";
		try (InputStream inputStream = new FileInputStream(new File(MobileClientApp.getInstance().getFilesDir() + ("/" + PROVISIONING_CACHE_FILE)));
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
			StringBuilder builder = new StringBuilder();
			boolean readAll = false;
			while (!readAll) {
				String line = reader.readLine();
				readAll = (line == null);
				if (line != null) {
					builder.append(line);
				}
			}
			sRet = builder.toString();
		} catch (IOException e) {
			ClientLog.e(LOG_TAG, "readProvisioningFile exception " + e.getMessage());
		}

		return sRet;
	}


	/**
	 * An inner class, so the PAL callbacks can reach the helper's isMinimal, mShowNewLicense and
	 * notifyListener.
	 */
	public class AttachListener extends PalServiceListener {
		public AttachListener() {
			super();
		}

		@Override
		public void onAttachResponse(ResponseData response, ResponseDataList featureData) {
			ClientLog.i(LOG_TAG, "onAttachResponse");
			// A non-final "ReadyForEarlyUse" event only moves the state machine to
			// ATTACH_EARLY_DONE; listeners wait for the final response. This test comes before the
			// success test, so such an event is never treated as a failure.
			if (!response.isFinal() && (response.event.equalsIgnoreCase("ReadyForEarlyUse"))) {
				ClientLog.i(LOG_TAG, "onAttachResponse: ready for early use");
				MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.ATTACH_EARLY_DONE);
			} else if (!response.isSuccess()) {
				// attach failed
				int errorCode = ATTACH_ERROR;
				// Three result strings map to ATTACH_ERROR_AUTHENTICATION, and any result not
				// matched stays ATTACH_ERROR. The state machine hears ATTACH_FAILED before
				// listeners are told, and a detach follows.
				isMinimal = false;
				if (response.result.equals("USER_AUTHENTICATION_ERROR") ||
						response.result.equals("USER_AUTHENTICATION_FAILED") ||
						response.result.equalsIgnoreCase("401 Unauthorized")) {
					ClientLog.v(LOG_TAG, "palAttachCallback AUTHENTICATION : USER_AUTHENTICATION_ERROR");
					errorCode = ATTACH_ERROR_AUTHENTICATION;

				} else if (response.result.equals("WEB_ACCOUNT_LOCKED")) {
					ClientLog.v(LOG_TAG, "palAttachCallback AUTHENTICATION : WEB_ACCOUNT_LOCKED");
					errorCode = ATTACH_ERROR_ACCOUNT_LOCKED;
				} else if (response.result.equals(STR_CONNECTION_ERROR)) {
					errorCode = ATTACH_ERROR_CONNECTION;
				} else if (response.result.equals("TOO_MANY_DEVICES")) {
					errorCode = ATTACH_ERROR_TOO_MANY_DEVICES;
				}
				ClientLog.i(LOG_TAG, "onAttachResponse: attach failed with result=" + errorCode);
				MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.ATTACH_FAILED);
				notifyListener(errorCode);
				MobileClientApp.sPalService.palDetach(new PalServiceListener());
			} else {
				ClientLog.i(LOG_TAG, "onAttachResponse: isMinimal=" + isMinimal);
				// A successful minimal attach stores no user or server data and never reaches
				// afterAttach, so the license checks and the init thread are skipped; the queued
				// listeners are answered with success.
				if (isMinimal) {
					// minimal attach: the provisioning data is not processed
					isMinimal = false;
					notifyListener(ATTACH_SUCCESS);
					return;
				}
				// Values from getValue are passed straight to the setters with no defaults.
				UserInfo.setUserId(response.getValue("user.id"));
				UserInfo.setFirstName(response.getValue("user.firstName"));
				UserInfo.setLastName(response.getValue("user.lastName"));
				UserInfo.setSipUri(response.getValue("user.sipUri"));
				UserInfo.setMobileNumber(response.getValue("user.mobileNumber"));
				UserInfo.setMobileNumber2(response.getValue("user.mobileNumber2"));
				UserInfo.setFaxNumber(response.getValue("user.fax1"));
				UserInfo.setEmail(response.getValue("user.email"));
				UserInfo.setHash(response.getValue("user.hash"));
				UserInfo.setBusinessPhone(response.getValue("user.businessPhone"));
				UserInfo.setProvisioningSipUri(response.getValue("provisioning.SIPURI"));

				// Read while ServerInfo still holds the previous attach's license: true means this
				// is not the first attach and mobile communicator was not licensed before. The
				// flag is overwritten from provisioning.MOBILE_COMMUNICATOR further down.
				mShowNewLicense = (!ServerInfo.isFirstAttach() && !ServerInfo.getMobileCommunicatorLicenseAvailability());

				ServerInfo.setDomainId(response.getValue("user.domainId"));
				ServerInfo.setDomainDescription(response.getValue("domain.description"));
				ServerInfo.setDomainName(response.getValue("domain.domainName"));
				// The international prefix is set again from provisioning.NORMALIZE_PLUS_REPLACE
				// further down, and that later call decides the stored value.
				ServerInfo.setInternationalPrefix(response.getValue("domain.internationalPrefix"));
				ServerInfo.setHandoverNumber(response.getValue("domain.handoverNumber"));
				ServerInfo.setHeadNumber(response.getValue("domain.mobileOfficeHeadNumber"));
				ServerInfo.setPostfixExtDigits(response.getIntValueOrDefault("domain.mobileOfficePostfixExtDigits", 0));
				ServerInfo.setFallbackNumberNotReachable(response.getValue("domain.fallbackNumberNotReachable"));

				ServerInfo.setCallthroughNumber(response.getValue("provisioning.CallThroughNumber"));

				ServerInfo.LdapServerInfo ldapServerInfo = new ServerInfo.LdapServerInfo();
				ldapServerInfo.host = response.getValue("provisioning.LDAP_HOST");
				// Passing the LdapServerInfo field's own value as the default keeps the class
				// defaults for keys the provisioning lacks.
				ldapServerInfo.url_scheme = response.getValueOrDefault("provisioning.LDAP_URL_SCHEME", ldapServerInfo.url_scheme);
				// The scheme is read first because the port default depends on it: "ldap" gives
				// 389, any other scheme gives 636, the standard LDAP and LDAPS ports.
				ldapServerInfo.port = response.getIntValueOrDefault("provisioning.LDAP_PORT",
						ldapServerInfo.url_scheme.equals("ldap") ? 389 : 636);
				ldapServerInfo.baseDN = response.getValue("provisioning.LDAP_BASEDN");
				ldapServerInfo.userDN = response.getValue("provisioning.LDAP_USER");
				ldapServerInfo.password = response.getValue("provisioning.LDAP_PW");
				ldapServerInfo.objectClass = response.getValueOrDefault("provisioning.LDAP_OBJECT_CLASS", ldapServerInfo.objectClass);

				ldapServerInfo.transFirstName = response.getValueOrDefault("provisioning.LDAP_TRANS_FIRSTNAME", ldapServerInfo.transFirstName);
				ldapServerInfo.transLastName = response.getValueOrDefault("provisioning.LDAP_TRANS_LASTNAME", ldapServerInfo.transLastName);
				ldapServerInfo.transStreet = response.getValueOrDefault("provisioning.LDAP_TRANS_STREET", ldapServerInfo.transStreet);
				ldapServerInfo.transCity = response.getValueOrDefault("provisioning.LDAP_TRANS_CITY", ldapServerInfo.transCity);
				ldapServerInfo.transZip = response.getValueOrDefault("provisioning.LDAP_TRANS_ZIP", ldapServerInfo.transZip);
				ldapServerInfo.transCountry = response.getValueOrDefault("provisioning.LDAP_TRANS_COUNTRY", ldapServerInfo.transCountry);

				ldapServerInfo.transBusinessPhone = response.getValueOrDefault("provisioning.LDAP_TRANS_BUSINESS_PHONE", ldapServerInfo.transBusinessPhone);
				ldapServerInfo.transBusinessPhone2 = response.getValueOrDefault("provisioning.LDAP_TRANS_BUSINESS_PHONE2", ldapServerInfo.transBusinessPhone2);
				ldapServerInfo.transBusinessPhone3 = response.getValueOrDefault("provisioning.LDAP_TRANS_BUSINESS_PHONE3", ldapServerInfo.transBusinessPhone3);

				ldapServerInfo.transHomePhone = response.getValueOrDefault("provisioning.LDAP_TRANS_HOME_PHONE", ldapServerInfo.transHomePhone);
				ldapServerInfo.transHomePhone2 = response.getValueOrDefault("provisioning.LDAP_TRANS_HOME_PHONE2", ldapServerInfo.transHomePhone2);
				ldapServerInfo.transHomePhone3 = response.getValueOrDefault("provisioning.LDAP_TRANS_HOME_PHONE3", ldapServerInfo.transHomePhone3);

				ldapServerInfo.transMobilePhone = response.getValueOrDefault("provisioning.LDAP_TRANS_MOBILE_PHONE", ldapServerInfo.transMobilePhone);
				ldapServerInfo.transMobilePhone2 = response.getValueOrDefault("provisioning.LDAP_TRANS_MOBILE_PHONE2", ldapServerInfo.transMobilePhone2);

				ldapServerInfo.transBusinessFax = response.getValueOrDefault("provisioning.LDAP_TRANS_BUSINESS_FAX", ldapServerInfo.transBusinessFax);

				ldapServerInfo.transEmail = response.getValueOrDefault("provisioning.LDAP_TRANS_EMAIL", ldapServerInfo.transEmail);
				ldapServerInfo.transEmail2 = response.getValueOrDefault("provisioning.LDAP_TRANS_EMAIL2", ldapServerInfo.transEmail2);
				ldapServerInfo.transEmail3 = response.getValueOrDefault("provisioning.LDAP_TRANS_EMAIL3", ldapServerInfo.transEmail3);

				ServerInfo.setLdapServerInfo(ldapServerInfo);

				// if callThroughNumber is empty, generate it from the head number and
				// domain.mobileOfficeCallThroughNumber
				if (ServerInfo.getCallthroughNumber().length() == 0) {
					String callBackNumber = response.getValue("domain.mobileOfficeCallThroughNumber");
					if (callBackNumber.length() > 0) {
						String headNumber = ServerInfo.getHeadNumber();
						headNumber = headNumber.replaceAll("[^\\.0123456789]", "");
						callBackNumber = callBackNumber.replaceAll("[^\\.0123456789]", "");
						String internationalPrefix = "+";
						if (headNumber.equals(callBackNumber)) {
							internationalPrefix = internationalPrefix + callBackNumber;
						} else {
							int overLap = ServerInfo.getPostfixExtDigits();
							ClientLog.i(LOG_TAG, "overlapNumbers=" + overLap);
							headNumber = headNumber.replace("/", "");
							// Math.max keeps the end index at least 0, so an overlap larger than
							// the head number, for example 5 against "12", leaves an empty head
							// part.
							headNumber = headNumber.substring(0, Math.max(0, headNumber.length() - overLap));
							internationalPrefix = internationalPrefix + headNumber + callBackNumber;
						}
						ServerInfo.setCallthroughNumber(internationalPrefix);
						ClientLog.i(LOG_TAG, "calculated callthroughNumber=" + internationalPrefix);
					}
				}

				ServerInfo.setBuildNumber(response.getValue("serverInfo.buildNumber"));
				ServerInfo.setBuildVersion(response.getValue("serverInfo.buildVersion"));
				ServerInfo.sethasModifiedOnFilter(response.getBoolValueOrDefault("serverInfo.hasModifiedOnFilter",
						false));
				ServerInfo.setSipProxyPort(response.getValue("provisioning.OUTBOUND_PROXY_PORT"));
				ServerInfo.setSipProxyHost(response.getValue("provisioning.OUTBOUND_PROXY_HOST"));

				ServerInfo.setMobileCommunicatorLicenseAvailability(response.getBoolValueOrDefault(
						"provisioning.MOBILE_COMMUNICATOR", false));
				ServerInfo.setPureMobileCommunicator(response.getBoolValueOrDefault(
						"provisioning.MOBILE_COMMUNICATOR_WITHOUT_GSM", false));
				ServerInfo.setMobileOfficeLicenseAvailability(response.getBoolValueOrDefault(
						"provisioning.MOBILE_OFFICE", false));
				ServerInfo.setTabletLicenseAvailability(response.getBoolValueOrDefault(
						"provisioning.MOBILE_TABLET", false));

				ServerInfo.setAreaCode(response.getValue("provisioning.NORMALIZE_AC"));
				ServerInfo.setCountryCode(response.getValue("provisioning.NORMALIZE_CC"));
				ServerInfo.setInternationalPrefix(response.getValue("provisioning.NORMALIZE_PLUS_REPLACE"));
				ServerInfo.setNationalPrefix(response.getValue("provisioning.NORMALIZE_NATIONAL"));
				ServerInfo.setNormalizeGreater(response.getValue("provisioning.NORMALIZE_GREATER"));
				ServerInfo.setOutsidePrefix(response.getValue("provisioning.NORMALIZE_EXTERNAL_CALL_PREFIX"));
				ServerInfo.setShowVoIP(response.getBoolValueOrDefault("provisioning.SHOW_VOIP", true));
				ServerInfo.setShowCallBack(response.getBoolValueOrDefault("provisioning.SHOW_CALLBACK", true));
				ServerInfo.setShowCallThrough(response.getBoolValueOrDefault("provisioning.SHOW_CALLTHROUGH", true));
				ServerInfo.setCallThroughHandover(response.getBoolValueOrDefault(
						"provisioning.CALLTHROUGH_HANDOVER", false));
				ServerInfo.setTransferGSMCall(response.getBoolValueOrDefault("provisioning.GSM_CALL_TRANSFER", false));
				ServerInfo.setEncryptionAvailability(response.getBoolValueOrDefault("provisioning.SIPS_SRTP_MODE", false));
				ServerInfo.setCodecPriorityWifi(response.getValue("provisioning.CODEC_PRIORITY_WIFI"));
				ServerInfo.setCodecPriority3g(response.getValue("provisioning.CODEC_PRIORITY_3G"));
				ServerInfo.setCodecPriorityVideo(response.getValue("provisioning.VIDEO_CODEC_PRIORITY"));
				ServerInfo.setCodecPriorityChangeable(response.getBoolValueOrDefault(
						"provisioning.CODEC_PRIORITY_CHANGEABLE", true));
				ServerInfo.setCodecPriorityVideoChangeable(response.getBoolValueOrDefault(
						"provisioning.VIDEO_CODEC_PRIORITY_CHANGEABLE", true));

				ServerInfo.setEmergencyNumbers(response.getValueOrDefault("provisioning.EMERGENCY_NUMBERS", "911,112"));
				ServerInfo.setServerAboutVersion(response.getValueOrDefault("provisioning.AboutBoxVersion", ""));
				ServerInfo.setDefaultValueForVoIPvia3G(response.getBoolValueOrDefault(
						"provisioning.VOIP_OVER_GSM_DATA_NETWORK", AppUtility.isTurkcell()));

				ServerInfo.setIMHosts(response.getValue("provisioning.IM_HOST"),
						response.getValue("provisioning.IM_HOST_2"));
				ServerInfo.setIMPort(response.getIntValueOrDefault("provisioning.IM_PORT", 5222));
				// Defaults to the user id stored above, so setUserId must run before this line.
				ServerInfo.setIMUser(response.getValueOrDefault("provisioning.IM_USER", UserInfo.getUserId()));
				ServerInfo.setIMPassword(response.getValueOrDefault("provisioning.IM_TOKEN", ""));
				ServerInfo.setIMDomain(response.getValueOrDefault("provisioning.IM_XMPP_DOMAIN", "im.example"));
				ServerInfo.setIMResourcePrefix(response.getValueOrDefault("provisioning.IM_RESOURCE_PREFIX", "c5-"));
				// Built from the IM hosts just stored by setIMHosts, so that call must come first;
				// these URLs are used only when the file-transfer keys are absent.
				String defaultFileTransfer = "https://" + ServerInfo.getIMHost() + ":9091/plugins/c5-filetransfer";
				String defaultFileTransfer2 = "https://" + ServerInfo.getIMHost2() + ":9091/plugins/c5-filetransfer";
				ServerInfo.setIMFileTransferServices(
						response.getValueOrDefault("provisioning.IM_FILE_TRANSFER_SERVICE", defaultFileTransfer),
						response.getValueOrDefault("provisioning.IM_FILE_TRANSFER_SERVICE_2", defaultFileTransfer2));
				// Keeps the current certificate-check setting when the key is absent.
				ServerInfo.setCertCheck(response.getBoolValueOrDefault("provisioning.CERT_CHECK", ServerInfo.getCertCheck()));
				ServerInfo.setOwnDeviceId(response.getValueOrDefault("provisioning.DEV_ID", ""));

				ServerInfo.setHasContactGroups(response.getBoolValueOrDefault("availableStackFeatures.REST.contactGroups", false));
				ServerInfo.setHasCallCenter(response.getBoolValueOrDefault(
						"availableStackFeatures.REST.callCenter", false));
				ServerInfo.setHasCallLogSeenAttribute(response.getBoolValueOrDefault("availableStackFeatures.REST.markAsReadCallLog", false));
				ServerInfo.setHasPushServer(response.getBoolValueOrDefault("availableStackFeatures.REST.pushServer", false));
				ServerInfo.setHasDndDevices(response.getBoolValueOrDefault("availableStackFeatures.REST.centralDndDevIds", false));
				ServerInfo.setIsMobileUC(response.getBoolValueOrDefault("availableStackFeatures.REST.mobileUC", false));

				/*
				* if the server does not allow changing the codec priorities, reset the
				* customized flags so the server codecs are used
				*/
				if (!ServerInfo.getCodecPriorityChangeable()) {
					UserInfo.setHasCustomizedCodecs(false);
				}
				if (!ServerInfo.getCodecPriorityVideoChangeable()) {
					UserInfo.setHasCustomizedVideoCodecs(false);
				}

				// Persisted after every setter above has run and before the log configuration is
				// applied.
				UserInfo.makePersistant();
				ServerInfo.makePersistant();
				mIApp.applyLogConfiguration();

				// Server codecs are skipped only when changes are allowed and the user has
				// customized them. Otherwise each priority string is split on commas, for example
				// "a,b" gives "a" and "b" (trailing empty entries are dropped), and tagged with
				// its network type. addAllMissing runs before the set is stored and written.
				if (ServerInfo.getCodecPriorityChangeable() && UserInfo.hasCustomizedCodecs()) {
					ClientLog.i(LOG_TAG, "onAttachResponse: ignore server codec configuration");
				} else {
					ClientLog.i(LOG_TAG, "onAttachResponse: use server provided codecs");
					Codecs codecs = new Codecs();
					codecs.add(Codecs.getFromServerList(ServerInfo.getCodecPriority3g().split("\\,", 0), Codec.NetworkType.MOBILE));
					codecs.add(Codecs.getFromServerList(ServerInfo.getCodecPriorityWifi().split("\\,", 0), Codec.NetworkType.WIFI));
					codecs.add(Codecs.getFromServerList(ServerInfo.getCodecPriorityVideo().split("\\,", 0), Codec.NetworkType.VIDEO));
					codecs.addAllMissing();
					Data.setCodecs(codecs);
					Data.writeCodecs();
				}

				// multi SIM slave numbers are collected in the hidden number list
				ArrayList<String> hiddenNumberList = Data.getHiddenNumberList();
				// Cleared on every successful full attach, then filled with up to two non-empty
				// multi-SIM slave numbers.
				hiddenNumberList.clear();

				if (!response.getValue("user.features.feature.multiSimData.slaveNumber1").isEmpty()) {
					hiddenNumberList.add(response.getValue("user.features.feature.multiSimData.slaveNumber1"));
				}
				if (!response.getValue("user.features.feature.multiSimData.slaveNumber2").isEmpty()) {
					hiddenNumberList.add(response.getValue("user.features.feature.multiSimData.slaveNumber2"));
				}

				// If the attach response carries features, they are merged, written and followed
				// directly by afterAttach. Otherwise they are fetched, and afterAttach runs from
				// that callback after the base handling.
				if (featureData != null) {
					ClientLog.i(LOG_TAG, "onAttachResponse: read features " + featureData.length());
					Features features = new Features(featureData);
					Data.getFeatures().mergeFeatures(features);
					Data.writeFeatures();
					afterAttach();
				} else {
					// features were not part of the attach response, fetch them separately
					MobileClientApp.sPalService.palGetFeatures(new PalServiceListener() {
						@Override
						public void onGetFeaturesResponse(ResponseDataList featureData) {
							super.onGetFeaturesResponse(featureData);
							afterAttach();
						}
					});
				}
			}
		}

		@Override
		public void onQueryPushDeviceResponse(ResponseDataList list) {
			// The old id is read before the base handling so the log shows both values; the push
			// token is uploaded whether or not the id changed.
			String oldPushDeviceId = UserInfo.getPushDeviceId();
			super.onQueryPushDeviceResponse(list);
			ClientLog.i(LOG_TAG, "onQueryPushDeviceResponse: push deviceId has changed: old=" + oldPushDeviceId + " new=" + UserInfo.getPushDeviceId());
			AppUtility.getAndUploadPushToken();
		}

		@Override
		public void onQueryDevicesResponse(ResponseDataList responseDataList) {
			// Dialogs need a main activity, so without one nothing is shown. ThisDeviceDialog is
			// shown once, with its flag cleared and persisted first, and the battery check runs
			// when it is dismissed; otherwise the battery check runs at once. The new-license
			// dialog is decided separately, and mShowNewLicense is not reset here.
			super.onQueryDevicesResponse(responseDataList);
			final Activity activity = MobileClientApp.sMainActivity;
			if (activity == null) {
				ClientLog.i(LOG_TAG, "onQueryDeviceResponse without activity");
				return;
			}
			if (UserInfo.getNeedsThisDevice()) {
				UserInfo.setNeedsThisDevice(false);
				UserInfo.makePersistant();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new ThisDeviceDialog().setDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								checkBatteryDialogShowing();
							}
						}).show(activity);
					}
				});
			} else {
				checkBatteryDialogShowing();
			}
			if (mShowNewLicense && ServerInfo.getMobileCommunicatorLicenseAvailability()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new NewLicenseDialog().show(activity);
					}
				});
			}
		}
	}
}
