/*
 * Sends requests for a client session to a backend through the PalApi interface and hands the
 * answers to a PalServiceListener. Each request method builds an XML fragment, wraps it with
 * PalCmd.transaction under a command name, and calls sPal.invokeCommand with the current
 * mPalUserId and a fresh transaction id from a static counter. Answers arrive through an anonymous
 * GenericPalResult subclass, which parses them into ResponseData or ResponseDataList and calls the
 * matching listener method. Most callbacks skip answers whose progress field is non-empty and
 * forward only the final one. The constructor must run before any request, because it creates the
 * shared static sPal, and palAttach opens the session that the other requests use.
 */
package quatezo.android.service;

import SelbeBex.api.PalApi;
import SelbeBex.api.PalCmd;
import SelbeBex.api.PalResult;
import SelbeBex.common.PalApiJava;

import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.AttachHelper;
import quatezo.android.app.Base64;
import quatezo.android.app.ClientLog;
import quatezo.android.app.Home;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.R;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.CallLog;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Codec;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.ContactGroup;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Favorite;
import quatezo.android.datamodel.Meeting;
import quatezo.android.datamodel.RichPresenceState;
import quatezo.android.datamodel.UmsMessage;
import quatezo.android.voip.RssiStatistics;

public class PalService {
	private static final String LOG_TAG = "PalService";
	/**
	 * Static, so every PalService instance shares one PalApi; a second construction replaces it
	 * for all instances and for MobileClientApp.
	 */
	private static PalApi sPal;
	/**
	 * Session id passed to every attach, detach and invokeCommand; static, starts at 1, and is
	 * incremented after each failed attach and after each detach, so the next attach uses a new
	 * id.
	 */
	private static int mPalUserId = 1;
	/**
	 * Transaction id of the running presence monitor, or -1 when none has been started or the last
	 * stop was acknowledged.
	 */
	private static long mPresenceMonitorTransactionId = -1;
	/**
	 * Record what palUpdatePushTokens last requested, not what the server confirmed; they are
	 * compared with the new state to decide whether to delete or register.
	 */
	private boolean isPushVoIP = false; // push was activated for VoIP
	private boolean isPushIM = false; // push was activated for IM
	/**
	 * Set by palDeletePushTokensOnQuit; once true, palUpdatePushTokens returns at once for this
	 * instance, since no code here clears it.
	 */
	private boolean isQuiting = false; // we are exiting the applicatin
	/**
	 * Incremented before every setDeviceVideo request, so the first request carries 4712, the next
	 * 4713, and so on.
	 */
	private int nativeHandle = 4711; // nativeHandle should be unique
	/**
	 * Wall-clock milliseconds at which the last call log query was sent, not answered; 0 until the
	 * first query.
	 */
	private long lastCallLogUpdate = 0;

	public PalService() {
		// Creates the API object and registers it with the application object, so other code
		// reaches the same instance.
		sPal = new PalApiJava();
		MobileClientApp.setPalApi(sPal);
	}

	/**
	 * Builds the full attach parameter document and starts the session; the answer may come back
	 * several times through palAttachCallback, first as progress answers and then as a final one.
	 */
	public void palAttach(PalServiceListener palServiceListener) {
		ClientLog.i(LOG_TAG, "palAttach called: mPalUserId=" + mPalUserId);

		// The script is placed inside a luaScript element after the closing parameters tag.
		String script = Utility.getLuaScript();
		String userName = UserInfo.getUsername();
		ClientLog.i(LOG_TAG, "palAttach " + userName);
		int pos = userName.indexOf("@");
		String login = "";
		String domain = "";
		if (pos < 0) {
			login = userName;
		} else {
			login = userName.substring(0, pos);
			domain = userName.substring(pos + 1);
		}
		String httpHeader = "";
		// On API level 18 (Jelly Bean MR2) and lower, the server section asks for a
		// connection-close header; newer devices send no such tag.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
			httpHeader = "<httpConnectionHeader>close</httpConnectionHeader>";

		String device = "";
		// The first matching check wins, so a device that passes both checks is sent as the first
		// kind; neither match leaves the device tag out entirely.
		if (AppUtility.isGrandstream())
			device	 = "<device>GRANDSTREAM</device>";
		else if (AppUtility.isTablet())
			device	 = "<device>TABLET</device>";

		// add client certificate verification
		String certCheck = "";
		// When the check is off, certCheck stays empty and neither tag is written, so the server
		// section carries no certificate requirement.
		if (ServerInfo.getCertCheck()) {
			certCheck += "<restServerCert>mandatory</restServerCert>";
			certCheck += "<sipProxyCert>mandatory</sipProxyCert>";
			ClientLog.i(LOG_TAG, "attach: cert check mandatory");
		}

		// The log configuration path is added only when the file exists and is a regular file; a
		// null result or a directory leaves the tag out.
		File logConfig = ClientLog.getLogConfigurationFile();
		String logConfigParam = "";
		if (logConfig != null && logConfig.isFile())
			logConfigParam = "\t<logConfigPath>" + logConfig.getAbsolutePath() + "</logConfigPath>\n";

		// Section order is identification, server, hocis, optional log config, cached
		// provisioning, then the Lua script after the closing parameters tag. The PEM blocks need
		// their embedded line breaks. The string holds the password in plain text. Both SOAP and
		// REST use the same server address on port 443. User name, domain and password are
		// XML-escaped, so their characters reach the server as typed.
		String params = "<parameters>" + "\t<identification>" + "\t\t<username>" + TextUtils.htmlEncode(login)
				+ "</username>" + "\t\t<password>" + TextUtils.htmlEncode(UserInfo.getPassword()) + "</password>"
				+ "\t\t<provname>" + TextUtils.htmlEncode(userName) + "</provname>"
				+ "\t\t<sipUri>" + TextUtils.htmlEncode(userName) + "</sipUri>"
				+ "\t\t<domain>" + TextUtils.htmlEncode(domain) + "</domain>" + "\t\t<useragent>" + getUserAgent()
				+ "</useragent>     <application>" + MobileClientApp.getInstance().getString(R.string.oem_application_id) + "</application>" + "\t\t<devicehash>"
				+ AppUtility.getDeviceHash() + "</devicehash>"
				+ device
				+ "<ClientCertificates>-----BEGIN CERTIFICATE-----\n"
				+ "MIIFSTCCAzGgAwIBAgICEAIwDQYJKoZIhvcNAQELBQAwgYAxCzAJBgNVBAYTAkRF\n"
				+ "MQ8wDQYDVQQIDAZCZXJsaW4xKjAoBgNVBAoMIVRFTEVTIEFHIEluZm9ybWF0aW9u\n"
				+ "c3RlY2hub2xvZ2llbjEQMA4GA1UECwwHQ2xpZW50czEiMCAGA1UEAwwZVEVMRVMg\n"
				+ "Q2xpZW50cyBTb2Z0d2FyZSBDQTAeFw0xOTAyMTQxMjAxMTJaFw00OTAzMjgxMjAx\n" + "MTJaMIGFMQswCQYDVQQGEwJERTEPMA0GA1UECAwGQmVybGluMQ8wDQYDVQQHDAZC\n"
				+ "ZXJsaW4xKjAoBgNVBAoMIVRFTEVTIEFHIEluZm9ybWF0aW9uc3RlY2hub2xvZ2ll\n"
				+ "bjEQMA4GA1UECwwHQ2xpZW50czEWMBQGA1UEAwwNTW9iaWxlQ29udHJvbDCCASIw\n"
				+ "DQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAL5OJR8jBgfpjcNpc4c/A298gIPC\n"
				+ "0mEL7mc9PTNnlgN3STR6Jh6LqAkjG6+NF/MUNFrm84zfznaQablgs2XNMBuTG4Xq\n"
				+ "4cpnZAsdOCJZICUEVoDxkZMGN87wHj+2A+7wmflx6aVy6G8AD+L8bRIy6xEti3Ds\n"
				+ "diOONfyJKxzL7FodypziDYP0AyrnpLXWoUs/A4uSYvkoKQxNSIeMY96rG4hRY1w5\n"
				+ "t8+c3XGXfR9qK4hHmokf4quuD1VGIk/V6FZdRQgZHoAfw7ow98ZqvoLEtVp4hSQ8\n"
				+ "zStFP09qYDYj1IuSvslr8V3vZt1L5nqdgu+uOePY/0K3UsC74ToYmkm1xT0CAwEA\n"
				+ "AaOBxTCBwjAJBgNVHRMEAjAAMBEGCWCGSAGG+EIBAQQEAwIFoDAzBglghkgBhvhC\n"
				+ "AQ0EJhYkT3BlblNTTCBHZW5lcmF0ZWQgQ2xpZW50IENlcnRpZmljYXRlMB0GA1Ud\n"
				+ "DgQWBBQ44uoIk9HOqDA6DQLzNS1SNqykxjAfBgNVHSMEGDAWgBRKqFfd8yuirxA2\n"
				+ "3Hq/wU3hzXm1JDAOBgNVHQ8BAf8EBAMCBeAwHQYDVR0lBBYwFAYIKwYBBQUHAwIG\n"
				+ "CCsGAQUFBwMEMA0GCSqGSIb3DQEBCwUAA4ICAQALMlZ9wxTcGEkLl0VS/3QpvU9l\n"
				+ "mnyGlgGPsrt1CKPW+C2bUN9uqrNSceNk+/dIqDMv5kvq0U5XX5dMAlGwZGzWV2u7\n"
				+ "jhTJMd662KNjE76+wkWSa9G/bW62mXfzlkmiO9i4AHKHFM4qM/lnZmbpvEu4/r0T\n"
				+ "VPaV05fFIZwJck1431x/Tv8Cx3x2K0GnnaxOKK9J8sMJ6pzL9U8xh9D2ohw+F5rd\n"
				+ "8Z3iiZA+Q+UlcdOiiuMYAluPoKNrQFKgytkMhZtrp1B31OL3u5cPioEY1ypTZRXW\n"
				+ "QoDUcLexa7kHW7SmaRZBKosRCY9/UlnxyPYWo6TwbUzPw4+WHgx2PPgLRyVl6cca\n"
				+ "0AMo1KEzAeOrWQdADL6yi6EVlctNmoE/i9f2F9JCrepkZuPdbdv69Bp3uVtaPocB\n" + "zWghr+qDmlCj2SsnbIduz6qITsoF+DF/J8RZrIKWF6h8wZo7J0L39UhCG73y1wno\n"
				+ "pSNB0e4Tdus4ja/0+EhSwFcP0AEgLNKe16ZJnwaJhh5xkYFG4ZoDx42tsBrw1GMO\n"
				+ "7i7NpvIcd33leXr/8lapaygSD8955k0TELzBgSE0eHVcvnANfNL5tXUAJRSZTx2H\n"
				+ "5FS119cnqNH8YpEC9Ztu7GIXikBS//xdaMobO7uWDF2gJYudHY/bPC4ViiSYqbO5\n"
				+ "lbWUSKnliF8y87zjhA==\n"
				+ "-----END CERTIFICATE-----\n"
				+ "-----BEGIN CERTIFICATE-----\n"
				+ "MIIF8TCCA9mgAwIBAgICEAAwDQYJKoZIhvcNAQELBQAwgY0xCzAJBgNVBAYTAkRF\n"
				+ "MQ8wDQYDVQQIDAZCZXJsaW4xDzANBgNVBAcMBkJlcmxpbjEqMCgGA1UECgwhVEVM\n"
				+ "RVMgQUcgSW5mb3JtYXRpb25zdGVjaG5vbG9naWVuMRAwDgYDVQQLDAdDbGllbnRz\n"
				+ "MR4wHAYDVQQDDBVURUxFUyBDbGllbnRzIFJvb3QgQ0EwHhcNMTkwMjE0MTA1OTU2\n"
				+ "WhcNMzkwMjA5MTA1OTU2WjCBgDELMAkGA1UEBhMCREUxDzANBgNVBAgMBkJlcmxp\n"
				+ "bjEqMCgGA1UECgwhVEVMRVMgQUcgSW5mb3JtYXRpb25zdGVjaG5vbG9naWVuMRAw\n"
				+ "DgYDVQQLDAdDbGllbnRzMSIwIAYDVQQDDBlURUxFUyBDbGllbnRzIFNvZnR3YXJl\n"
				+ "IENBMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAxQGutG9xi0/yL2kr\n"
				+ "wAUTe2Ry+2QADQSLvHtMqOVwSgkwMyYzUpmTTX41rgba1W4eHn/8p70lQJM8UCnS\n"
				+ "eM3PS5YSfqivWQBHxrap/sj4IoRjtNSRoSq7S4jSffjpoqF8Bio5sbeaDHOIYPgP\n"
				+ "vjUGRmIROpecytdsrhpT1eFhYNMEpQbZr6lGTa9CJB45Z4vaQyxpQkD2WFAPawbT\n"
				+ "Ps5I/fu7gElL7Tcjy2+syn8ZtZ9C4aDgcpv9C032G3pkRxtEp5mP6CS0IqZ81OVI\n"
				+ "q4urNQwYDxfsAMguqnc3qdBErKndflpeG8QmoMxDI1gd4tWQZg7tMrQ93YwbuBRK\n"
				+ "SoronY3dveN2e17JVT6ypDeyk3nx2RXxCu3vOjZt+EkUkb0a72RVeaGsXA7HoG7r\n"
				+ "83axgOniZYJjW8ELTQZpjb6I9Yi+uA4sk1VDgF1rAqVopNQ85uLNfeIukVW1l1lf\n"
				+ "3a/RQl28vVIfjgxa+Qr60pNybowvL3QbZ+hefo8HeAI5chIKylzcvMsejvCe453I\n"
				+ "f1zj/M5OVjyMzRImZteCy66cgSI0JzJ762LPjSU2NBHSvNh+/96vJ54NokiionY8\n"
				+ "wgRvfayeObCoe1Pd3tq8fB2XTkte574oIg0x6AOBkjfSiXVNXvCJGETDY8CkrjDT\n"
				+ "pBBUirSKwKsTHBPVDT9EmSqfqj8CAwEAAaNmMGQwHQYDVR0OBBYEFEqoV93zK6Kv\n"
				+ "EDbcer/BTeHNebUkMB8GA1UdIwQYMBaAFGxtq7whzZy3DKTc/5rk85vjePcmMBIG\n"
				+ "A1UdEwEB/wQIMAYBAf8CAQAwDgYDVR0PAQH/BAQDAgGGMA0GCSqGSIb3DQEBCwUA\n"
				+ "A4ICAQBaUJRkdn5j9OBHxeu++kdGuDk1lXjM+r4bzaHRpAp75/k+H+drmw6eHgcG\n"
				+ "FlruXtL+D7/9RLWSN2Cok8Bkce+JoEni2h0exByFljILrGOuDSJvS1V1T6pn4Gu2\n"
				+ "GgKqFiBFoQ3FldHUVG03z27addSp2QgTFu5qFbSfHAm7IfKSziT18WDrFqXD8uSI\n"
				+ "LZrlSEsyEzm6DFT+qKMtJ3Te9Bf416L0LTsPzPOOI9IIdlgH10Lu/52jg+j+oA5+\n"
				+ "ziLo2wYRW3bZLP3XrWYvXupfX9T+P4097qzQCDiyKBbuMt7oSxA7JehEC9pDp2aC\n"
				+ "Ce09Ytm6lR0DEkufxmt/u0dJzJ6LE091vQgzmTbAwOkqOsK4vP+T70mihk9eL1x6\n"
				+ "A3mVyFZ1rYYCucpxhArU1Mcr1K8uRENm2UZsSCdX6G9vAv4sycPdejElS9tUcurr\n"
				+ "rsuF9jtQREQ5ukR4CPeSPkdygTNNp/CBYGo+udy/21tAb5sQdSCv2kBLGFdNLpTt\n"
				+ "/b9QV6aAb4N+qtZITIwHkY5UNRgzEve7fEdKJsbhq598RniPTEBlBkdLocAK6ojd\n"
				+ "x1MQg4vQALcOzI1dRF5rwcyG7l6r6iYfQ4dUhYeMMZhzFbaQZTkqAQjYgWkDFW2s\n"
				+ "a17ydMfZRGpnr+RT6jH0IVrD1GTUhz9S+4P/QZQeJXtEu9Za0A==\n"
				+ "-----END CERTIFICATE-----\n"
				+ "</ClientCertificates>" + "\t</identification>\r\n" + "\t<server>" + "\t\t<servertype>teles-c5</servertype>"
				+ "\t\t<soapServer>" + ServerInfo.getServerIPAddress() + "</soapServer>"
				+ "\t\t<soapServerPort>443</soapServerPort>" + "\t\t<soapServerUrl>"
				+ ServerInfo.getServerSOAPUri() + "</soapServerUrl>" + "\t\t<restServer>"
				+ ServerInfo.getServerIPAddress() + "</restServer>"
				+ "\t\t<restServerPort>443</restServerPort>" + "\t\t<restServerUrl>" + ServerInfo.getServerRestUri()
				+ "</restServerUrl>"
				+ "\t\t<restProvisioningPath>settings/softclient/QuateZo</restProvisioningPath>"
				+ httpHeader + certCheck + "\t</server>\r\n" + "\t<hocis>" + "\t\t<rssi_switch_level>40</rssi_switch_level>"
				+ RssiStatistics.get() + "\t</hocis>" + logConfigParam +
				AttachHelper.readProvisioningFile() + "</parameters>"
				+ "<luaScript>" + script + "</luaScript>";

		// Only palAttachCallback is overridden, because attachUser answers through that method and
		// not through palResultCallback.
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palAttachCallback(int userid, int result, String answer) {
				ClientLog.i(LOG_TAG, "palAttachResponse");

				// while answers are coming
				// progress events maybe returned
				// event, result, success, progress
				ResponseData rd = new ResponseData(answer);

				// A progress answer never reaches the feature parsing or the user id increment
				// below; the return makes sure of that for every progress event.
				if (rd.progress.length() > 0) {
					// A ReadyForEarlyUse event lets the listener act on the provisioning cached by
					// an earlier successful attach before the final answer arrives.
					if (rd.event.equalsIgnoreCase("ReadyForEarlyUse")) {
						// we have EarlyUse results already
						// so lets evaluate them as if we have attached
						String prov = AttachHelper.readProvisioningFile();
						// With no cached provisioning, the early-use event is dropped and the
						// listener waits for the final answer.
						if (!prov.isEmpty()) {
							// inject provisioning data
							String answer2 = answer.replace("</information>", prov + "</information>");
							// The cached provisioning is spliced in just before the closing
							// information tag so that ResponseData parses it as part of the
							// answer; the feature list is passed as null on this path.
							rd = new ResponseData(answer2);
							mListener.onAttachResponse(rd, null);
						}
					}
					return;
				}

				// parse result data in a generic way
				ResponseDataList featureList = getFeatureData(answer, "features");

				// The listener hears of the final answer whether it succeeded or failed, together
				// with the features parsed from its features section.
				mListener.onAttachResponse(rd, featureList);
				// A failed attach moves to a new session id for the next attempt; a successful one
				// writes the whole answer to the provisioning cache, which the next attach embeds
				// in its parameters and uses for early use.
				if (!rd.isSuccess()) {
					ClientLog.e(LOG_TAG, "palAttachCallback: error");
					mPalUserId++;
				} else {
					AttachHelper.writeProvisioningFile(answer);
				}
			}
		};

		// The session id is published to Home before attaching, so other code sees the id this
		// attach uses.
		Home.PAL_USER_ID = mPalUserId;
		sPal.attachUser(mPalUserId, params, result);
	}

	/**
	 * Ends the current session and reports it to the listener at once, without waiting for any
	 * server answer.
	 */
	public void palDetach(PalServiceListener palServiceListener) {
		ClientLog.i(LOG_TAG, "palDetach called: mPalUserId=" + mPalUserId);
		// The override ignores its arguments and only forwards onDetachResponse.
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long restransid, String answer) {
				ClientLog.i(LOG_TAG, "palDetachResponse");
				mListener.onDetachResponse();
			}
		};
		// detachUser takes no result object and ends the session at once, so the answer is
		// given here.
		int userId = mPalUserId;
		// The old id is kept in a local first, because mPalUserId is incremented right after the
		// detach.
		sPal.detachUser(userId, "");
		mPalUserId++;
		// Because the callback is called directly, onDetachResponse runs on the caller's thread
		// before palDetach returns, with transaction id 0 and an empty answer.
		result.palResultCallback(userId, 0, "");
	}

	public void palGetAddressBook(PalServiceListener palServiceListener) {
		// An empty group name resolves to since-timestamp 0, which is a full fetch that clears the
		// local store.
		palGetAddressBook("", palServiceListener);
	}

	public void palGetAddressBookComplete(PalServiceListener palServiceListener) {
		// Timestamp 0 means no lastModified filter, so the whole address book is requested and the
		// store is cleared on the answer.
		long sinceTimestamp = 0;
		palGetAddressBook(sinceTimestamp, palServiceListener);
	}

	public void palGetAddressBook(Long sinceTimestamp, PalServiceListener palServiceListener) {
		palGetAddressBook(sinceTimestamp, "", palServiceListener);
	}

	public void palGetAddressBook(String contactGroupName, PalServiceListener palServiceListener) {
		long sinceTimestamp = 0;
		// Group name plus timestamp 0 fetches only that group; clearDB stays false because the
		// group name is non-empty.
		palGetAddressBook(sinceTimestamp, contactGroupName, palServiceListener);
	}

	/**
	 * sinceTimestamp is unboxed in several places, so it must not be null; contactGroupName must
	 * not be null either.
	 */
	public void palGetAddressBook(final Long sinceTimestamp, final String contactGroupName,
			PalServiceListener palServiceListener) {
		// Decided once when the request is sent: only a full, group-less fetch on a server with
		// contact groups chains a contact group query after the answer.
		boolean requestContactGroups = (contactGroupName.length() == 0 && ServerInfo
				.hasContactGroups());
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palGetAddressBook");
				ResponseDataList responseList = new ResponseDataList(answer);
				// Partial answers are ignored; only the final answer reaches the listener.
				if (responseList.progress.length() > 0) {
					// we do nothing here
				} else {
					// last sequence
					boolean clearDB = (sinceTimestamp == 0 && contactGroupName.length() == 0);
					// clearDB is true only for a full fetch (timestamp 0, no group): since 0 and
					// "" gives true, since 1234 gives false, group "Team" gives false, so
					// incremental and group fetches merge into the local store.
					mListener.onGetAddressBookResponse(responseList, clearDB);
					if (requestContactGroups) {
						// The follow-up query is sent only after the address book answer has been
						// handed over, and it reports to the same listener.
						palQueryContactGroups(palServiceListener);
					}
				}
			}
		};

		String optionalQueryContactGroupsXMLTag = "";
		// The group name is placed inside an id tag as given, without XML escaping.
		if (contactGroupName.length() > 0) {
			optionalQueryContactGroupsXMLTag = "<id>" + contactGroupName + "</id>";
		}
		String oldestOptionalXMLTag = optionalQueryContactGroupsXMLTag;
		// A positive timestamp replaces the group tag rather than adding to it, so timestamp 1234
		// with any group sends only lastModified 1235, which asks for entries strictly newer than
		// the last one seen.
		if (sinceTimestamp > 0) {
			// receive only newer entries
			oldestOptionalXMLTag = "<lastModified>" + (sinceTimestamp + 1) + "</lastModified>";
		}

		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("getAddressBookEntries", oldestOptionalXMLTag), result);
	}

	public void palGetPushTokens(String deviceId, PalServiceListener palServiceListener) {
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palGetPushTokensForDevice");
				// The answer is parsed with "pushTokens" as the result item, so the list holds the
				// entries of that section.
				ResponseDataList responseList = new ResponseDataList(answer, "pushTokens");
				if (responseList.progress.length() > 0) {
					// we do nothing here
				} else {
					// last sequence
					mListener.onGetPushTokens(responseList);
				}
			}
		};
		// The device id is inserted without escaping, so it must not contain XML markup.
		String data = "<deviceId>" + deviceId + "</deviceId>";

		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("getPushTokensForDevice", data), result);
	}

	/***
	 * Registers the push tokens of this device at the server.
	 * It can be called by the IM module, regardless (independently) if the user is currently using VoIP or not.
	 */
	public void palUpdatePushTokens(String token) {
		// After quitting has started, no tokens are registered again, so the deletions sent on
		// quit are not undone by a late token refresh.
		if (isQuiting) {
			ClientLog.i(LOG_TAG, "palUpdatePushTokens: isQuiting");
			return;
		}
		// token is the new push token. If it or the push device id is empty, or there is no push
		// server, nothing is sent and the flags stay unchanged.
		String pushDeviceId = UserInfo.getPushDeviceId();
		if (!ServerInfo.hasPushServer() || pushDeviceId.isEmpty() || token.isEmpty()) {
			ClientLog.d(LOG_TAG, "palUpdatePushToken: nothing to do. deviceId=" + pushDeviceId);
			return;
		}

		// VoIP registration follows the current call mode; any mode other than VOIP counts as not
		// VoIP.
		boolean isVoIP = (Data.getDevices().getCallModeCurrent() == CallMode.Type.VOIP);
		// always register for chat also
		boolean isIM = true;
		ClientLog.i(LOG_TAG, "update push tokens: VoIP/IM=" + isVoIP + "/" + isIM +
				" (was " + isPushVoIP + "/" + isPushIM + ")");
		// This only logs; the method goes on, and the IM registration below is sent on every call
		// that reaches this point.
		if (isVoIP == isPushVoIP && isIM == isPushIM)
			ClientLog.i(LOG_TAG, "update push tokens: no change");
		// Leaving VoIP removes the VoIP registration, using the registered VoIP token.
		if (!isVoIP && isPushVoIP) {
			palDeletePushToken(UserInfo.getPushToken(), "VOIP");
		}
		// Entering VoIP registers the new token for VoIP and passes the stored VoIP token so the
		// server can replace it.
		if (isVoIP && !isPushVoIP) {
			// register token for VoIP
			updatePushToken("VOIP", isVoIP, pushDeviceId, token, UserInfo.getPushToken());
		}
		// register token for IM
		updatePushToken("IM", isIM, pushDeviceId, token, UserInfo.getPushTokenIM());
		// The flags are updated as soon as the requests are sent; the answers do not change them.
		isPushVoIP = isVoIP;
		isPushIM = isIM;
	}

	/**
	 * Returns without a request when isRegistered is false; otherwise the answer goes to a new
	 * default PalServiceListener, whose onStorePushToken receives the device id, token and app
	 * name.
	 */
	private void updatePushToken(final String app, boolean isRegistered, final String deviceId, final String token, String pushTokenOld) {
		if (!isRegistered)
			return;
		PalServiceListener l = new PalServiceListener();
		GenericPalResult result = new GenericPalResult(l) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palStorePushTokensForDevice");
				ResponseData rd = new ResponseData(answer);
				if (rd.progress.length() > 0) {
					// we do nothing here
				} else {
					// last sequence
					mListener.onStorePushToken(rd, deviceId, token, app);
				}
			}
		};

		String scope = "";
		// IM always carries vm, fax and call scopes and adds chat only when IM, IM notifications
		// and the server IM feature are all enabled; VOIP gets call alone, and any other app name
		// gets an empty scope.
		if (app.equals("IM")){
			boolean isChatActive = UserInfo.isIMEnabled() && UserInfo.isIMNotificationsEnabled() && ServerInfo.isServerFeatureAvailable("IM");
			if (isChatActive)
				scope += "<chat/>";
			scope += "<vm/>";
			scope += "<fax/>";
			scope += "<call/>";
		} else if (app.equals("VOIP")){
			scope += "<call/>";
		}

		String soapXML = "<deviceId>" + deviceId + "</deviceId>";
		soapXML += "<token>" + token + "</token>";
		// The bundle value is a fixed string, not the runtime package name; the next line logs
		// both so they can be compared.
		soapXML += "<bundle>quatezo.android.app</bundle>";
		ClientLog.i(LOG_TAG,"applicationId=quatezo.android.app package="+MobileClientApp.getInstance().getPackageName());
		// The replace tag is sent only when an old token is known; a null or empty old token
		// registers the new one without replacing anything.
		if (pushTokenOld!=null && !pushTokenOld.isEmpty())
			soapXML += "<replace>"+pushTokenOld+"</replace>";
		soapXML += "<app>"+app+"</app>";
		soapXML += "<os>ANDROID</os>";
		soapXML += "<scope>"+scope+"</scope>";

		// Only the first five characters of the token are logged; a shorter token is logged in
		// full.
		ClientLog.i(LOG_TAG, "palUpdatePushToken: deviceId=" + deviceId + " scope="+scope +
				" token=" + token.substring(0, Math.min(token.length(), 5)) + "...");

		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("storePushTokenForDevice", soapXML), result);
	}

	/***
	 * when a client quits, it wants to de-activate the push token and never again be flooded by push messages.
	 */
	public void palDeletePushTokensOnQuit() {
		// The flag is set before the deletions so that a palUpdatePushTokens call arriving
		// afterwards returns at once; the IM token is deleted first, then the VoIP token.
		ClientLog.i(LOG_TAG,"palDeletePushTokensOnQuit");
		isQuiting = true;
		palDeletePushToken(UserInfo.getPushTokenIM(), "IM");
		palDeletePushToken(UserInfo.getPushToken(), "VOIP");
	}
	public void palDeletePushToken(String token, String app) {
		// No request is sent without a push server or with an empty token; the token itself must
		// not be null.
		if (!ServerInfo.hasPushServer() || token.isEmpty()) {
			ClientLog.d(LOG_TAG, "palDeletePushToken: nothing to delete");
			return;
		}
		// The log shows only the first five characters of the token.
		ClientLog.i(LOG_TAG, "palDeletePushToken: deviceId=" + UserInfo.getPushDeviceId() + " token=" + token.substring(0, Math.min(token.length(), 5)) + "... app=" + app);
		// The answer goes to a new default PalServiceListener, whose onDeletePushToken receives
		// the parsed result and the app name.
		PalServiceListener l = new PalServiceListener();
		GenericPalResult result = new GenericPalResult(l) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palDeletePushToken response");
				ResponseData rd = new ResponseData(answer);
				if (rd.progress.length() > 0) {
					// we do nothing here
				} else {
					// last sequence
					mListener.onDeletePushToken(rd, app);
				}
			}
		};

		// The device id is read from UserInfo when the request is built, not when the token was
		// stored.
		String data = "<deviceId>" + UserInfo.getPushDeviceId() + "</deviceId>";
		data += "<token>" + token + "</token>";
		// With a null app the app tag is left out, and the request names only the device and the
		// token.
		if (app != null)
			data += "<app>" + app + "</app>";
		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("deletePushToken", data), result);
	}

	/**
	 * umsMessage is captured by the callback so the listener learns which message the final answer
	 * refers to.
	 */
	public void palDeleteUmsMessage(final UmsMessage umsMessage, PalServiceListener palServiceListener) {
		ClientLog.d(LOG_TAG, "palDeleteUmsMessage");

		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palDeleteUmsMessage callback");

				ResponseData response = new ResponseData(answer);
				if (response.progress.length() > 0) {

				} else {
					mListener.onDeleteUmsMessage(response, umsMessage);
				}
			}
		};

		// The message id is sent as given inside an id tag.
		String data = "<id>" + umsMessage.getMessageId() + "</id>";

		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("deleteUmsMessage", data), result);
	}

	public void palGetVoiceMails(PalServiceListener palServiceListener) {
		ClientLog.d(LOG_TAG, "palGetVoiceMails");

		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palGetVoiceMails callback");

				ResponseDataList responseList = new ResponseDataList(answer);
				if (responseList.progress.length() > 0) {

				} else {
					mListener.onGetVoiceMailsResponse(responseList);
				}
			}
		};

		// The messageType filter limits the answer to voice mails; palQueryUms sends the same
		// command with no filter.
		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("getUmsMessages", "<messageType>VOICE_MAIL</messageType>"), result);
	}

	public void palQueryContactGroups() {
		// A default listener takes the answer when no caller listener is given.
		PalServiceListener listener = new PalServiceListener();
		palQueryContactGroups(listener);
	}

	public void palQueryContactGroups(PalServiceListener palServiceListener) {
		ClientLog.d(LOG_TAG, "palQueryContactGroups");

		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palQueryContactGroups palResultCallback");

				// The answer is parsed with an empty result item and "contact" as the entry name,
				// unlike the one-argument form used elsewhere.
				ResponseDataList responseList = new ResponseDataList(answer, "", "contact");
				if (responseList.progress.length() > 0) {

				} else {
					mListener.onQueryContactGroupsResponse(responseList);
				}
			}
		};

		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("queryContactGroups", ""), result);
	}

	public void palQueryPushDevice(PalServiceListener palServiceListener) {
		ClientLog.d(LOG_TAG, "palQueryPushDevice");
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palQueryPushDevice palResultCallback");

				// Parsed the same way as in palQueryDevices, with "devices" as the section and
				// "device" as the entry name.
				ResponseDataList responseList = new ResponseDataList(answer, "devices", "device");
				if (responseList.progress.length() > 0) {
				} else {
					mListener.onQueryPushDeviceResponse(responseList);
				}
			}
		};

		// No filter tags are sent, unlike palQueryDevices, which adds deep and sometimes forCsta.
		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("queryDevicesForUser", ""), result);
	}

	public void palGetFeatures(PalServiceListener palServiceListener) {
		ClientLog.d(LOG_TAG, "palGetFeatures");

		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palGetFeatures palResultCallback");

				// A null result item makes getFeatureData keep every item of the answer, including
				// unknown ones.
				ResponseDataList responseList = getFeatureData(answer, null);
				// The size is logged at error level for each answer, progress answers included.
				ClientLog.e(LOG_TAG,"DEBUG getFeatures size="+responseList.length());
				if (responseList.progress.length() > 0) {
				} else {
					mListener.onGetFeaturesResponse(responseList);
				}
			}
		};

		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("getFeaturesForUser", ""), result);
	}

	/**
	 * Shared by palAttach, which passes "features", and palGetFeatures, which passes null; a
	 * non-null item restricts parsing to that section.
	 */
	private ResponseDataList getFeatureData(String answer, String resultItem){
		// parse result data in a generic way
		ResponseDataList responseList;
		if (resultItem!=null)
			// we use items, which we need
			responseList = new ResponseDataList(answer, resultItem);
		else
			// we use all items, also if we do not know them
			responseList = new ResponseDataList(answer);
		// Both lists are registered as arrays after parsing, so dndDevIds holds devId entries and
		// whiteList holds number entries in either path.
		responseList.addArray("dndDevIds", "devId");
		responseList.addArray("whiteList", "number");
		return responseList;
	}

	public void palGetFeatureCodes(PalServiceListener palServiceListener) {
		ClientLog.d(LOG_TAG, "palGetFeatureCodes");

		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palGetFeatureCodes palResultCallback");

				ResponseDataList responseList = new ResponseDataList(answer);
				if (responseList.progress.length() > 0) {
				} else {
					mListener.onGetFeatureCodesResponse(responseList);
				}
			}
		};

		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("getFeatureCodes", ""), result);
	}

	public void palGetAnnoucements(PalServiceListener palServiceListener) {
		ClientLog.d(LOG_TAG, "palGetAnnoucements");

		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palGetAnnoucements palResultCallback");

				ResponseDataList responseList = new ResponseDataList(answer);
				if (responseList.progress.length() > 0) {
				} else {
					mListener.onGetAnnoucementsResponse(responseList);
				}
			}
		};

		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("getAnnouncements", ""), result);
	}

	public void palQueryDevices(PalServiceListener palServiceListener) {
		ClientLog.d(LOG_TAG, "palQueryDevices");

		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palQueryDevices palResultCallback");

				// The device list is parsed from the devices section with device entries.
				ResponseDataList responseList = new ResponseDataList(answer, "devices", "device");
				if (responseList.progress.length() > 0) {
				} else {
					mListener.onQueryDevicesResponse(responseList);
					// A push device query follows only when a push server exists, the server
					// offers VOIP and no deskphone is available; a CTI query follows when the app
					// is ready for CTI mode, and both can be sent for one answer.
					if (ServerInfo.hasPushServer() && ServerInfo.isServerFeatureAvailable("VOIP") && !MobileClientApp.getDeskphone().isAvailable()) {
						// additionally query the push device
						palQueryPushDevice(palServiceListener);
					}
					if (ModuleManager.getModuleManager().getAppInterface().isReadyForCTIMode()){
						palQueryCTIDevice(palServiceListener);
					}
				}
			}
		};

		// deep is always requested; forCsta is added only when the server has no DND devices.
		String filterTag = "<deep>true</deep>";
		if (!ServerInfo.hasDndDevices())
			filterTag += "<forCsta>true</forCsta>";
		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("queryDevicesForUser", filterTag), result);
	}

	public void palQueryCTIDevice(PalServiceListener palServiceListener) {
		ClientLog.d(LOG_TAG, "palQueryCTIDevice");
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palQueryCTIDevice palResultCallback");

				ResponseData rd = new ResponseData(answer);
				if (rd.progress.length() > 0) {
				} else {

				}
			}
		};

		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
			PalCmd.transaction("queryCTI", ""), result);
	}

	public void palSetCTIDevice(String deviceID, PalServiceListener palServiceListener) {
		ClientLog.d(LOG_TAG, "palSetCTIDevice: deviceId=" + deviceID);

		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palSetCTIDevice palResultCallback");

				ResponseData rd = new ResponseData(answer);
				if (rd.progress.length() > 0) {
				} else {

				}
			}
		};

		// The device id is sent as given inside a devId tag.
		String data = "<devId>" + deviceID + "</devId>";

		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
			PalCmd.transaction("enableCTI", data), result);
	}

	public void palQueryGSMCall(PalServiceListener palServiceListener) {
		ClientLog.d(LOG_TAG, "palQueryGSMCall");

		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palQueryGSMCall palResultCallback");

				// Unlike most callbacks, there is no progress check, so the listener is called for
				// every answer this transaction produces.
				ArrayList<String> callList = new ArrayList<String>();
				ResponseDataList responseList = new ResponseDataList(answer);
				// On a failed answer the list stays empty and the listener still gets it; on
				// success each entry with a non-empty dialogId is added, so entries "a", "" and
				// "b" give ["a", "b"].
				if (responseList.isSuccess()) {
					for (int i=0; i < responseList.length(); i++) {
						String item = responseList.getValueAtIndex(i,"dialogId");
						if (!item.isEmpty())
							callList.add(item);
					}
				}
				mListener.onQueryGSMCallResponse(callList);
			}
		};

		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
			PalCmd.transaction("queryGSMCall", ""), result);
	}

	public void palTransferGSMCall(String dialogId, String destinationUri, PalServiceListener palServiceListener) {
		ClientLog.d(LOG_TAG, "palTransferGSMCall: dialogId=" + dialogId + " destinationUri=" + destinationUri);

		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palTransferGSMCall palResultCallback");

				ResponseData response = new ResponseData(answer);
				// Only the success flag is forwarded, and it is forwarded for every answer, since
				// there is no progress check.
				mListener.onTransferGSMCallResponse(response.isSuccess());
			}
		};

		String dialogXml = "<dialogId>" + dialogId + "</dialogId>";
		// The payload holds the dialog id followed by the destination URI, both unescaped.
		String destXml = dialogXml + "<destinationUri>" + destinationUri + "</destinationUri>";
		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
			PalCmd.transaction("transferGSMCall", destXml), result);
	}

	public void palQueryCallQueues(PalServiceListener palServiceListener) {
		ClientLog.d(LOG_TAG, "palQueryCallQueues");

		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palQueryCallQueues palResultCallback");

				ResponseDataList responseList = new ResponseDataList(answer);
				if (responseList.progress.length() > 0) {

				} else {
					mListener.onQueryCallQueues(responseList);
				}
			}
		};

		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("queryCallQueue", ""), result);
	}

	/**
	 * Changes the group named by an empty contactGroupName; every insert and delete goes into one
	 * modifyContactGroup request, and the answer goes to a new default listener.
	 */
	public void palModifyContactGroup(ArrayList<Favorite> newContacts, ArrayList<Favorite> delContacts) {
		PalServiceListener returnListener = new PalServiceListener();

		GenericPalResult result = new GenericPalResult(returnListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palModifyContactGroup result");

				ResponseData response = new ResponseData(answer);
				if (response.progress.length() > 0) {

				} else {
					mListener.onModifyContactGroup(response);
				}
			}
		};

		ClientLog.i(LOG_TAG, "palModifyFavoritesGroup");
		String data = "<contactGroupName></contactGroupName>";
		for (Favorite fav : newContacts) {
			String favType =fav.getFavNumber();
			// An empty favourite number type falls back to BUSINESS, so a favourite with "" is
			// inserted as BUSINESS and one with "MOBILE" keeps MOBILE.
			if (favType.length()==0)
				favType="BUSINESS";
			data += "<insert>"
					+ "<contactId>" + fav.bookId + "</contactId>"
					+ "<favoriteNumberType>" + favType + "</favoriteNumberType>"
					+ "</insert>";
		}
		// Deletions name only the contact id, with no number type.
		for (Favorite fav : delContacts) {
			data += "<delete>"
					+ "<contactId>" + fav.bookId + "</contactId>"
					+ "</delete>";
		}

		// All inserts come before all deletes in the payload; with two empty lists only the empty
		// group name is sent.
		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("modifyContactGroup", data), result);

	}

	/**
	 * add or remove cotact from group
	 */
	public void palModifyContactGroup(ContactGroup group, ArrayList<Contact> newContacts, ArrayList<Contact> delContacts) {
		// Same request shape as the favourite variant, but for a named group, and every inserted
		// contact is typed as BUSINESS.
		PalServiceListener returnListener = new PalServiceListener();

		GenericPalResult result = new GenericPalResult(returnListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palModifyContactGroup result");

				ResponseData response = new ResponseData(answer);
				if (response.progress.length() > 0) {

				} else {
					mListener.onModifyContactGroup(response);
				}
			}
		};

		ClientLog.i(LOG_TAG, "palModifyFavoritesGroup");
		// group must not be null; its server name is inserted without escaping.
		String data = "<contactGroupName>" + group.getServerName() + "</contactGroupName>";
		for (Contact contact : newContacts) {
			data += "<insert>"
					+ "<contactId>" + contact.bookId + "</contactId>"
					+ "<favoriteNumberType>BUSINESS</favoriteNumberType>"
					+ "</insert>";
		}
		for (Contact contact : delContacts) {
			data += "<delete>"
					+ "<contactId>" + contact.bookId + "</contactId>"
					+ "</delete>";
		}

		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("modifyContactGroup", data), result);

	}

	/**
	 * add one contact to a group
	 */
	public void palContactAddToGroup(Contact contact, ContactGroup group) {
		// Adds the contact; a null contact sends the group name with no insert element.
		_palModifyContactGroup(contact, group, false);
	}

	/**
	 * remove one contact from a group
	 */
	public void palContactRemoveFromGroup(Contact contact, ContactGroup group) {
		_palModifyContactGroup(contact, group, true);
	}

	/**
	 * Shared by add and remove; remove only switches the element name from insert to delete, so
	 * deletions here also carry a BUSINESS number type, unlike the list variant.
	 */
	private void _palModifyContactGroup(Contact contact, ContactGroup group, boolean remove) {
		ClientLog.i(LOG_TAG, "palModifyContactGroup: remove=" + remove);
		// group is dereferenced here only when contact is non-null, but the payload below
		// dereferences it in every case.
		if (contact != null) ClientLog.i(LOG_TAG, "palModifyContactGroup: contact=" + contact.getFullName() + " group=" + group.getServerName()
				+ " remove=" + remove);
		PalServiceListener returnListener = new PalServiceListener();

		GenericPalResult result = new GenericPalResult(returnListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palModifyContactGroup result");

				ResponseData response = new ResponseData(answer);
				if (response.progress.length() > 0) {

				} else {
					mListener.onModifyContactGroup(response);
				}
			}
		};

		String action = "insert";
		if (remove)
			action = "delete";

		String data = "<contactGroupName>" + group.getServerName() + "</contactGroupName>";
		// With a null contact the request carries the group name alone.
		if (contact != null)
			data += "<" + action + ">"
					+ "<contactId>" + contact.bookId + "</contactId>"
					+ "<favoriteNumberType>BUSINESS</favoriteNumberType>"
					+ "</" + action + ">";

		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("modifyContactGroup", data), result);
	}

	public void palDeleteContactGroup(ContactGroup group) {
		// The answer is reported through onModifyContactGroup, the same listener method used for
		// group changes.
		PalServiceListener returnListener = new PalServiceListener();

		GenericPalResult result = new GenericPalResult(returnListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palDeleteContactGroup result");

				ResponseData response = new ResponseData(answer);
				if (response.progress.length() > 0) {

				} else {
					mListener.onModifyContactGroup(response);
				}
			}
		};

		ClientLog.i(LOG_TAG, "palDeleteContactGroup");

		/** you cannot delete the "Favorites" group of the server */
		if (group.isFavoritesGroup()) {
			ClientLog.e(LOG_TAG, "palDeleteContactGroup: favorites group cannot be deleted");
			return;
		}

		String data = "<contactGroupName>" + group.getServerName() + "</contactGroupName>";

		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("deleteContactGroup", data), result);

	}

	public void palQueryUms(PalServiceListener palServiceListener) {
		ClientLog.i(LOG_TAG, "palQueryUms");
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palQueryUms");

				ResponseDataList responseList = new ResponseDataList(answer);
				if (responseList.progress.length() > 0) {

				} else {
					mListener.onQueryUms(responseList);
				}
			}
		};

		// An empty payload asks for every UMS message type, while palGetVoiceMails filters to
		// voice mails.
		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("getUmsMessages", ""), result);
	}

	public void palDownloadUmsContent(String contentId, java.io.File targetFile,
			PalServiceListener palServiceListener) {

		ClientLog.i(LOG_TAG, "palDownloadUmsContent");
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palDownloadUmsContent");

				ResponseData rd = new ResponseData(answer);
				if (rd.progress.length() > 0) {
				} else {
					mListener.onDownloadUmsContent(rd);
				}
			}
		};

		String data = "<id>" + contentId + "</id>";
		// The content is written by the API into targetFile, given as an absolute path; the
		// listener receives only the final answer object.
		data += "<outputFile>" + targetFile.getAbsolutePath() + "</outputFile>";
		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("readUmsMessage", data), result);
	}

	public void palQueryCallLogs(final long timestamp, PalServiceListener palServiceListener) {
		// Queries call logs alone; palQueryCallLogsAndUms also chains a UMS query after the
		// answer.
		_palQueryCallLogsAndUms(timestamp, false, palServiceListener);
	}

	public void palQueryCallLogsAndUms(final long timestamp, PalServiceListener palServiceListener) {
		_palQueryCallLogsAndUms(timestamp, true, palServiceListener);
	}

	/**
	 * The time is stored when the request is sent, so getLastCallLogUpdate changes even if the
	 * answer never arrives.
	 */
	private void _palQueryCallLogsAndUms(final long timestamp, final boolean queryUms, final PalServiceListener palServiceListener) {
		lastCallLogUpdate = System.currentTimeMillis();
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palQueryCallLogs");

				ResponseDataList responseList = new ResponseDataList(answer);
				if (responseList.progress.length() > 0) {

				} else {
					// The original timestamp is returned with the list so the listener knows which
					// range the answer covers.
					mListener.onQueryCallLogsResponse(responseList, timestamp);
					// The UMS query starts only after the call log answer has been handed over,
					// and uses the same listener.
					if (queryUms)
						palQueryUms(palServiceListener);
				}
			}
		};

		ClientLog.i(LOG_TAG, "palQueryCallLogs: timestamp=" + timestamp);
		// The start time is sent as the raw long value given by the caller.
		String data = "<startTime>" + timestamp + "</startTime>";
		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("getCallLogByUserId", data), result);
	}

	/**
	 * Returns 0 until the first call log query has been sent.
	 */
	public long getLastCallLogUpdate() {
		return lastCallLogUpdate;
	}


	/**
	 * Deletes the given call log
	 */
	public void palDeleteCallLog(final CallLog callLog) {
		// callLog must not be null; it is dereferenced here, before the local check.
		ClientLog.i(LOG_TAG, "palDeleteCallLog: callLogId=" + callLog.callLogId);

		// we cannot delete local call logs
		if (callLog.isLocal())
			return;

		// The answer goes to a fresh PalServiceListener, which marks the entry deleted.
		PalServiceListener returnListener = new PalServiceListener();

		GenericPalResult result = new GenericPalResult(returnListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palDeleteCallLog callback");

				ResponseData response = new ResponseData(answer);
				if (response.progress.length() > 0) {

				} else {
					// The deleted call log object is passed back with the answer, so the listener
					// can identify the entry.
					mListener.onDeleteCallLog(response, callLog);
				}
			}
		};

		// The server-side call log id is sent inside an id tag.
		String data = "<id>" + callLog.callLogId + "</id>";

		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("deleteServerCallLog", data), result);

	}

	/**
	 * Marks given call logs as seen
	 */
	public void palMarkCallLogsAsSeen(List<CallLog> callLogs) {
		// An empty list sends nothing; a list holding only local entries still sends an empty
		// callLogIds element.
		if (callLogs.isEmpty()) {
			ClientLog.e(LOG_TAG, "palMarkCallLogsAsSeen: empty list");
			return;
		}

		ClientLog.i(LOG_TAG, "palMarkCallLogsAsSeen: #entries=" + callLogs.size());

		String data = "<callLogIds>";
		for (CallLog callLog : callLogs) {
			// Local entries are skipped, so three logs of which one is local send two id elements.
			if (callLog.isLocal()) // local call logs are unknown to the server
				continue;
			data += "<id>" + callLog.callLogId + "</id>";
		}
		data += "</callLogIds>";

		// The no-argument result has a null listener, and its base callback only logs the answer.
		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("markAsReadCallLog", data), new GenericPalResult());
	}

	public void palMarkUmsAsSeen(UmsMessage umsMessage) {
		ClientLog.i(LOG_TAG, "palMarkUmsAsSeen: messageId=" + umsMessage.getMessageId());

		// do nothing => no result callback will be invoced

		String data = "<id>" + umsMessage.getMessageId() + "</id>";

		// The answer is only logged by the base callback; nothing reaches any listener.
		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("markAsReadUmsMessage", data), new GenericPalResult());
	}

	public void palReadOwnUserPicture(PalServiceListener palServiceListener) {
		// BOOKID_OWN makes palReadUserPicture leave out the contactId tag and fetch the user's own
		// picture.
		palReadUserPicture(PalServiceListener.BOOKID_OWN, palServiceListener);
	}

	public void palReadUserPicture(String bookId, PalServiceListener palServiceListener) {
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palReadUserPicture");

				ResponseData responseData = new ResponseData(answer);
				if (responseData.progress.length() > 0) {
				} else {
					// return the original bookId
					mListener.onReadUserPictureResponse(getArg0(), responseData);
				}
			}
		};
		String data = "<userId>" + UserInfo.getUsername() + "</userId>"; // this is our own userID
		// An empty bookId also leaves the contact tag out, so it behaves like a request for the
		// own picture.
		if (bookId.length() > 0 && !bookId.equals(PalServiceListener.BOOKID_OWN)) // add, if we do request a buddy contact picture
			data += "<contactId>" + bookId + "</contactId>"; // but not, if we request our contact picture for profile view
		// The bookId is stored on the result before the request is sent, so the callback can
		// return it with getArg0 even when answers for several pictures arrive in any order.
		result.setArg0(bookId);
		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("readUserPicture", data), result);
	}

	public void palQueryMeeting(final PalServiceListener palServiceListener, String meetingId) {
		// A single meeting is requested by id; the same id is passed back to the listener.
		_palQueryMeetings(palServiceListener, meetingId);
	}

	public void palQueryMeetings(final PalServiceListener palServiceListener) {
		// An empty id asks for all meetings; the listener then receives "" as the meeting id.
		final String meetingId = "";
		_palQueryMeetings(palServiceListener, meetingId);
	}

	private void _palQueryMeetings(final PalServiceListener palServiceListener,
								   final String meetingId) {
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palQueryMeetings");

				ResponseDataList responseList = new ResponseDataList(answer);
				if (responseList.progress.length() > 0) {

				} else {
					mListener.onQueryMeetingsResponse(responseList, meetingId);
				}
			}
		};
		String data = "";
		// The meetingId tag is sent only for a non-empty id, so an empty payload covers every
		// meeting.
		if (!meetingId.isEmpty())
			data += "<meetingId>" + meetingId + "</meetingId>";
		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("queryMeetings", data), result);
	}

	/*
	neu oder ändern
<meetingName>string</meetingName>
<groupId>string</groupId>
<hostId>string</hostId>
<startTime>string</startTime>
<endTime>string</endTime>
<meetingType>string</meetingType>
<vmrNumber>string</vmrNumber>
<planType>string</planType>
<awaiting>boolean</awaiting>
<alertDuration>integer</alertDuration>
<dateUntil>integer</dateUntil>
<everyWorkday>boolean</everyWorkday>
<weekdays>string</weekdays>
<daysInMonth>string</daysInMonth>*/
	public void addMeeting(final PalServiceListener palServiceListener, Meeting meeting) {
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "addMeeting");

				ResponseData responseData = new ResponseData(answer);
				if (responseData.progress.length() > 0) {

				} else {
					mListener.onAddMeetingResponse(responseData);
				}
			}
		};
		// Type and plan are fixed values here rather than read from the meeting argument.
		String data = "<meetingType>TEAM</meetingType>";
		data += "<planType>PERMANENT</planType>";
		// Appending Math.random() makes the group name differ between calls.
		data += "<groupName>Robin Meeting" + Math.random() + "</groupName>";

		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("scheduleMeeting", data), result);
	}

	public void deleteMeeting(final PalServiceListener palServiceListener, final Meeting meeting) {
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "deleteMeeting");

				ResponseData responseData = new ResponseData(answer);
				if (responseData.progress.length() > 0) {

				} else {
					// The meeting that was asked to be deleted is passed to the listener with the
					// answer.
					mListener.onDeleteMeetingResponse(responseData, meeting);
				}
			}
		};
		String data = "<meetingId>" + meeting.getMeetingId() + "</meetingId>";

		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("deleteMeeting", data), result);
	}

	/**
	 * uploads the own user picture (Base64 encoded)
	 */
	public void palUploadUserPicture(byte[] data, PalServiceListener palServiceListener) {
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palUploadUserPicture");

				ResponseData responseData = new ResponseData(answer);
				if (responseData.progress.length() > 0) {
				} else {
					mListener.onUploadUserPictureResponse(responseData);
				}
			}
		};
		// The whole picture is Base64-encoded into one string inside the payload, so its size
		// grows by about a third.
		String soapXML = "<pictureData>" + Base64.encodeBytes(data) + "</pictureData>";

		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("uploadUserPicture", soapXML), result);
	}

	public void palQueryGroupPresence(PalServiceListener palServiceListener) {
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			// Counts the answers forwarded by this one result object; it is not shared with other
			// queries.
			private int count = 0;

			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palQueryGroupPresenceResponse");
				ResponseDataList responseList = new ResponseDataList(answer);
				// The first answer is always forwarded; a later answer with a non-empty result
				// field triggers Data.userPresenceChanged("") instead, and later answers with an
				// empty result field are forwarded too. For example, answer one forwarded, answer
				// two with an error becomes a presence-changed call.
				if (!responseList.result.isEmpty() && count > 0) {
					// error occurred (thus not the first enty)
					Data.userPresenceChanged("");
				} else {
					// it is either successfully query all or the first response
					mListener.onQueryGroupPresenceResponse(responseList);
					count++;
				}
			}
		};
		String filterTag = "";
		// Without the RICH_PRESENCE server feature the query states that rich presence is
		// inactive; with the feature it sends an empty payload.
		if (!ServerInfo.isServerFeatureAvailable("RICH_PRESENCE"))
			// in case if the server does not hanlde rich presence, we state this in the query
			filterTag += "<richPresenceActive>false</richPresenceActive>";
		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("queryGroupPresence", filterTag), result);
	}

	public void palQueryUsersPresence(List<String> users, PalServiceListener palServiceListener) {
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palQueryUsersPresenceResponse");

				ResponseDataList responseList = new ResponseDataList(answer);
				if (responseList.progress.length() > 0) {

				} else {
					mListener.onQueryUsersPresenceResponse(responseList);
				}
			}
		};

		String data = "<users>";
		for (String id : users) {
			// Empty ids are skipped, and an empty list sends an empty users element.
			if (id.length() > 0)
				data += "<id>" + id + "</id>";
		}
		data += "</users>";
		if (!ServerInfo.isServerFeatureAvailable("RICH_PRESENCE"))
			// in case if the server does not hanlde rich presence, we state this in the query
			data += "<richPresenceActive>false</richPresenceActive>";

		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("queryUsersPresence", data), result);
	}


	/**
	 * Send a status request to the server
	 */
	public void palQueryOwnPresence(PalServiceListener palServiceListener) {

		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palQueryOwnPresenceResponse");

				ResponseData responseData = new ResponseData(answer);
				if (responseData.progress.length() > 0) {

				} else {
					mListener.onQueryOwnPresenceResponse(responseData);
				}
			}
		};
		String data = "";
		if (!ServerInfo.isServerFeatureAvailable("RICH_PRESENCE"))
			// in case if the server does not hanlde rich presence, we state this in the user data
			data += "<richPresenceActive>false</richPresenceActive>";

		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("queryUserPresence", data), result);
	}

	/**
	 * Send a status-change to the server
	 */
	public void palSetOwnPresence(PalServiceListener palServiceListener) {
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palSetOwnPresenceResponse");

				ResponseData rd = new ResponseData(answer);
				if (rd.progress.length() > 0) {

				} else {
					mListener.onSetOwnPresenceResponse(rd);
				}
			}
		};

		// add own activity. owner activity
		String data = "<activity>" + UserInfo.getPresenceState() + "</activity>";
		// add own note.
		data += "<note>" + UserInfo.getPresenceNote() + "</note>";
		// The presence definition for the current state must exist; otherwise the request is
		// dropped after logging and no callback fires.
		RichPresenceState richPresenceState = Data.getRichPresenceState(UserInfo.getPresenceState());
		if (richPresenceState == null) {
			ClientLog.e(LOG_TAG, "palSetOwnPresence without valid presence state: " + UserInfo.getPresenceState());
			return;
		}
		// add owner CFU target, "inactive" when CFU is off
		if (richPresenceState.cfuIsActive) {
			data += "<cfuTarget>" + richPresenceState.cfuTarget + "</cfuTarget>";
		} else {
			data += "<cfuTarget>inactive</cfuTarget>";
		}

		// A non-positive value leaves the validUntil tag out, so the presence stays until changed;
		// a positive value is sent as the time when the server should turn it off.
		if (richPresenceState.calculateValidUntil() > 0) {
			// a timestamp - when the server should turn off this presence item
			data += "<validUntil>" + richPresenceState.calculateValidUntil() + "</validUntil>";
			ClientLog.i(LOG_TAG, "palSetOwnPresence validUntil=" + richPresenceState.calculateValidUntil());
		}
		// The REST stack is named explicitly for this command.
		data += "<stack>REST</stack>";

		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("setUserPresence", data), result);
	}

	/**
	 * Query the status list from the server
	 */
	public void palQueryRichPresenceActivityList(PalServiceListener palServiceListener) {
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			// This overrides palResultCallback without the annotation; there is no progress check,
			// so every answer reaches the listener.
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palQueryRichPresenceActivityListResponse");
				// The answer is parsed from the activityList section.
				ResponseDataList responseList = new ResponseDataList(answer, "activityList");
				mListener.onQueryRichPresenceActivityListResponse(responseList);
			}
		};

		String data = "<stack>REST</stack>";

		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("queryRichPresenceDefinitions", data), result);
	}

	/**
	 * make Callback:
	 *
	 * @param terminatingNumber destinationUri
	 *                               (DUT) - the diallable remote destination URI/number to call via this service. This parameter initiates the call request
	 *                               to the SC service.
	 * @param originatingNumber originatingUri
	 *                               (OUT) - the URI/number to be called 1st in order to intitiate the call to the given destination URI.
	 */
	public void palMakeCallback(String terminatingNumber, String originatingNumber, PalServiceListener palServiceListener) {
		ClientLog.d(LOG_TAG, "palMakeCallback: terminatingNumber=" + terminatingNumber + " originatingNumber=" + originatingNumber);
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palMakeCallbackResponse");

				ResponseData rd = new ResponseData(answer);
				// Only the error part of the answer is forwarded, for every answer, since there is
				// no progress check.
				mListener.onMakeCallbackResponse(rd.getError());
			}
		};

		String data = "<destinationUri>" + terminatingNumber + "</destinationUri>";
		data += "<originatingUri>" + originatingNumber + "</originatingUri>";
		// The callBack mode and the fixed flags differ from palMakeCallthrough only in the
		// callMode value.
		data += "<callMode>callBack</callMode>";
		data += "<restrictCallerID>false</restrictCallerID>";
		data += "<autoOriginate>prompt</autoOriginate>";
		data += "<stack>SOAP</stack>";
		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("makeCall", data), result);
	}

	/**
	 * make Call-through:
	 *
	 * @param terminatingNumber (DUT) - the diallable remote destination URI/number to call via this service. This parameter initiates the call request
	 *                               to the SC service.
	 * @param originatingNumber    (OUT) - the URI/number to be called 1st in order to intitiate the call to the given destination URI.
	 */
	public void palMakeCallthrough(String terminatingNumber, String originatingNumber, PalServiceListener palServiceListener) {
		ClientLog.d(LOG_TAG, "palMakeCallthrough: terminatingNumber=" + terminatingNumber + " originatingNumber=" + originatingNumber);
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palMakeCallthoughResponse");

				ResponseData rd = new ResponseData(answer);
				// As with callback, only the error part is forwarded.
				mListener.onMakeCallthroughResponse(rd.getError());
			}
		};

		String data = "<destinationUri>" + terminatingNumber + "</destinationUri>";
		data += "<originatingUri>" + originatingNumber + "</originatingUri>";
		data += "<callMode>callThrough</callMode>";
		data += "<restrictCallerID>false</restrictCallerID>";
		data += "<autoOriginate>prompt</autoOriginate>";
		data += "<stack>SOAP</stack>";
		// The full payload, including both numbers, is logged at error level.
		ClientLog.e(LOG_TAG, data);
		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("makeCall", data), result);
	}

	/**
	 * Cancel Call Request
	 */
	public void palCancelCall(PalServiceListener palServiceListener) {
		ClientLog.d(LOG_TAG, "palCancelCall");
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palCancelCallResponse");

				ResponseData rd = new ResponseData(answer);
				// The error part of each answer is forwarded, with no progress check.
				mListener.onMakeCancelCallResponse(rd.getError());
			}
		};

		String data = "";
		data += "<stack>SOAP</stack>";
		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("cancelCall", data), result);
	}

	/**
	 * Start Presence Monitor: watch presence for a buddy
	 */
	public void palStartPresenceMonitor(PalServiceListener palServiceListener) {
		// The monitor transaction stays open and answers once per presence event, so this callback
		// runs repeatedly; only events named Presence reach the listener.
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palStartPresenceMonitor response");

				ResponseData rd = new ResponseData(answer);
				if (rd.event.equalsIgnoreCase("Presence")) {
					mListener.onPresenceMonitorEvent(rd);
				} else {
					ClientLog.e(LOG_TAG, "unknown presence monitor answer: event=" + rd.event);
				}
			}
		};

		String data = "<buddyUri>";
		// The buddy URI is "sip:groups@" followed by the domain, or plain "sip:groups" when the
		// domain name is empty.
		data += ServerInfo.getDomainName().length() > 0 ? "sip:groups@" + ServerInfo.getDomainName() : "sip:groups";
		data += "</buddyUri>";
		data += "<stack>VoIP</stack>";

		// The id is kept in a static so palStopPresenceMonitor can name this transaction; starting
		// again overwrites the earlier id.
		mPresenceMonitorTransactionId = getNewTransactionId();
		sPal.invokeCommand(mPalUserId, mPresenceMonitorTransactionId,
				PalCmd.transaction("monitorPresence", data), result);
	}

	/**
	 * Stop a Monitored presence
	 */
	public void palStopPresenceMonitor(PalServiceListener palServiceListener) {
		// Without a started monitor no stop request is sent.
		if (mPresenceMonitorTransactionId == -1) {
			ClientLog.e(LOG_TAG, "palStopPresenceMonitor: no monitor started");
			return;
		}
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palStopPresenceMonitor response");
				// The id is cleared only when the raw answer equals "success" ignoring case; any
				// other answer keeps it, so a later stop names the same transaction again.
				if (answer.equalsIgnoreCase("success")) {
					mPresenceMonitorTransactionId = -1;
				}
			}
		};

		// The stop request names the monitor transaction in its payload but runs under its own new
		// transaction id.
		String data = "<transactionID>" + mPresenceMonitorTransactionId + "</transactionID>";
		data += "<stack>VoIP</stack>";

		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("stopPresenceMonitor", data), result);
	}

	public void palGetDeviceAudio(PalServiceListener palServiceListener) {
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palGetDeviceAudio response");

				// The path "codecs.enabledCodec" tells ResponseData where to read the enabled
				// codec entries; the answer is forwarded without a progress check.
				ResponseData rd = new ResponseData(answer,
						"codecs" + '.' + "enabledCodec");
				mListener.onGetDeviceAudioResponse(rd);
			}
		};
		String data = "<stack>VoIP</stack>";
		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("getDeviceAudio", data), result);
	}

	public void palGetDeviceVideo(PalServiceListener palServiceListener) {
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palGetDeviceVideo response " + answer);

				// Parsed with the same codec path as the audio query, and the whole answer is
				// logged first.
				ResponseData rd = new ResponseData(answer,
						"codecs" + '.' + "enabledCodec");
				mListener.onGetDeviceVideoResponse(rd);
			}
		};
		String data = "<stack>VoIP</stack>";
		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("getDeviceVideo", data), result);
	}

	/**
	 * mute the disconnect tone
	 *
	 * @param isMuteOn true if we want to mute the disconnect tone
	 */
	public void palSetDeviceAudio(boolean isMuteOn) {
		ClientLog.i(LOG_TAG, "palSetDeviceAudio: muteDisconnectTone=" + isMuteOn);
		// The flag is sent as uppercase TRUE or FALSE, and the no-argument result only logs the
		// answer.
		String data = "<muteDisconnectTone>" + (isMuteOn ? "TRUE" : "FALSE") + "</muteDisconnectTone>";
		data += "<stack>VoIP</stack>";
		// no result callback. do not call anything
		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("setDeviceAudio", data), new GenericPalResult());
	}

	/**
	 * set the video capturing device, the video codecs and the encoding parameters
	 *
	 * @param inputDeviceName
	 */
	public void palSetDeviceVideo(String inputDeviceName, int width, int height, int fps, PalServiceListener palServiceListener) {
		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palSetDeviceVideo response " + answer);
			}
		};

		String data = "";

		String codecsEnabledXML = "";
		String codecsDisabledXML = "";
		// Enabled video codecs are listed first and disabled ones after, each by its name as the
		// API expects it.
		for (Codec codec : Data.getCodecs().getAsList(Codec.NetworkType.VIDEO)) {
			if (codec.isEnabled()) {
				codecsEnabledXML += "<enableCodec>"+codec.getPalName()+"</enableCodec>";
			} else {
				codecsDisabledXML += "<disableCodec>"+codec.getPalName()+"</disableCodec>";
			}
		}

		// the NativeHandle is an identifier for an integer number of the view (surface)
		// which we can use to bind the surface to on the JNI base
		nativeHandle++;

		// A null device name leaves out both the input device and the video window, so only codecs
		// and encoding values are set.
		if (inputDeviceName != null) {
			data += "<inputVideoDevice>" + inputDeviceName + "</inputVideoDevice>";
			data += "<videoWindows>" +
					"  <videoWindow>" +
					"    <id>0</id>" +
					"    <nativeHandle>" + nativeHandle + "</nativeHandle>" +
					"  </videoWindow>" +
					"</videoWindows>";
		}
		data += "<codecs>" + codecsEnabledXML + codecsDisabledXML + "</codecs>";
		// Defaults apply only when all three values are zero: (0, 0, 0) becomes 640x480 at 15
		// frames, while (0, 480, 15) is sent unchanged.
		if (width == 0 && height == 0 && fps == 0) {
			width = 640;
			height = 480;
			fps = 15;
		}
		data += "<encodingWidth>" + width + "</encodingWidth>";
		data += "<encodingHeight>" + height + "</encodingHeight>";
		data += "<encodingFrames>" + fps + "</encodingFrames>";
		data += "<stack>VoIP</stack>";
		ClientLog.d(LOG_TAG, "setDeviceVideo: " + data);
		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("setDeviceVideo", data), result);
	}

	/**
	 * activate video sending for a specific call
	 */
	public void palStartVideo(String callId, int width, int height, int fps) {
		String data = "<callID>" + callId + "</callID>";
		// Encoding values are sent only when all three are positive; otherwise the call uses the
		// settings from setDeviceVideo.
		if (width > 0 && height > 0 && fps > 0) {
			data += "<encodingWidth>" + width + "</encodingWidth>";
			data += "<encodingHeight>" + height + "</encodingHeight>";
			data += "<encodingFrames>" + fps + "</encodingFrames>";
		}
		data += "<stack>VOIP</stack>";
		// No listener is attached; the answer is only logged.
		GenericPalResult result = new GenericPalResult() {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palStartVideo response " + answer);
			}
		};
		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("transmitCallVideo", data), result);
	}

	/**
	 * deactivate video sending for a specific call
	 */
	public void palStopVideo(String callId) {
		GenericPalResult result = new GenericPalResult() {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palStopVideo response " + answer);
			}
		};
		String data = "<callID>" + callId + "</callID>";
		data += "<stack>VOIP</stack>";
		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("pauseCallVideo", data), result);
	}

	/**
	 * rotate the video input by angle (deg)
	 */
	public void palRotateVideo(String callId, int degree) {
		GenericPalResult result = new GenericPalResult() {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palRotateVideo response " + answer);
			}
		};
		String data = "<callID>" + callId + "</callID>";
		// The angle is sent as given, in degrees, with no range check.
		data += "<inputOrientation>" + degree + "</inputOrientation>";
		data += "<stack>VOIP</stack>";
		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("rotateCallVideoInput", data), result);
	}

	public void palNormalizeNumber(final String number, PalServiceListener palServiceListener) {
		ClientLog.d(LOG_TAG, "palNormalizeNumber: number=" + number);

		GenericPalResult result = new GenericPalResult(palServiceListener) {
			@Override
			public void palResultCallback(int userid, long transid, String answer) {
				super.palResultCallback(userid, transid, answer);
				ClientLog.i(LOG_TAG, "palNormalizeNumber palResultCallback");
				ResponseData response = new ResponseData(answer);
				// On failure the listener receives the number exactly as typed; on success it
				// receives the normalized number read from that path, and there is no progress
				// check.
				if (!response.isSuccess()) {
					mListener.onNormalizeNumber(number);
				} else {
					mListener.onNormalizeNumber(response.getValue("normalized.normalizedNumber"));
				}
			}
		};

		// The user input is sent unescaped inside a userinput tag.
		String data = "<userinput>" + number + "</userinput>";

		sPal.invokeCommand(mPalUserId, getNewTransactionId(),
				PalCmd.transaction("normalizeDiallingNumber", data), result);
	}

	private static String getUserAgent() {
		// Deskphone is checked before tablet, so the first match decides the type; neither match
		// keeps the default.
		String appType = "UC1000";
		if (AppUtility.isDeskphone())
			appType = "UCCommunicator";
		else if (AppUtility.isTablet())
			appType = "UCTablet";
		// Everything except letters, digits and whitespace is removed from the app name, so "My
		// App!" becomes "My App".
		String appName = MobileClientApp.getInstance().getString(R.string.app_name).replaceAll("[^a-zA-Z0-9\\s]", "");		// allow only text and space
		// The agent has the form prefix.type/version (Android release/device/app name), built once
		// per attach.
		String userAgent = "ACME-FMCC." + appType + "/" + MobileClientApp.getMobileClientVersionNumber() +
				" (Android " + Build.VERSION.RELEASE + "/" +
				MobileClientApp.getDeviceName() + "/" +
				appName + ")";
		ClientLog.i(LOG_TAG, "userAgent=" + userAgent);
		return userAgent;
	}

	public int getUserId() {
		// Returns the id used by requests now; after a failed attach or a detach it is already the
		// next one.
		return mPalUserId;
	}

	/**
	 * Inner class, so its callbacks can reach the outer service and call its request methods to
	 * chain follow-up queries; subclasses override the callback the API answers with.
	 */
	private class GenericPalResult implements PalResult {
		private String mArg0;
		/**
		 * Null when built with the no-argument constructor, so subclasses built that way must not
		 * call the listener.
		 */
		public PalServiceListener mListener = null;

		/**
		 * For requests whose answer is only logged.
		 */
		GenericPalResult() {

		}

		GenericPalResult(PalServiceListener l) {
			mListener = l;
		}

		/**
		 * Reached only for attach answers on results that do not override it; it just logs.
		 */
		public void palAttachCallback(int userid, int result, String answer) {
			// optionally overwrite
			ClientLog.d(LOG_TAG, "palAttachCallback was not overwritten");
		}

		/**
		 * Subclasses call this first, so every answer is logged before it is parsed.
		 */
		public void palResultCallback(int userid, long transid, String result) {
			ClientLog.d(LOG_TAG, "palResultCallback result=" + result);
		}

		/**
		 * Carries one value from the request to its callback, as palReadUserPicture does with the
		 * bookId.
		 */
		public void setArg0(String arg0) {
			mArg0 = arg0;
		}

		public String getArg0() {
			return mArg0;
		}
	}

	/**
	 * return a new transaction number
	 */
	private static int mTransactionId = 1000;

	/**
	 * Post-increment returns the current value and then advances it, so ids run 1000, 1001, 1002
	 * across all instances, since the counter is static.
	 */
	public int getNewTransactionId() {
		return mTransactionId++;
	}
}
