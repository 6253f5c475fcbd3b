/*
 * Holds the server's attach-time data as static state and answers questions derived from it. Every
 * String setter turns null into "", so the isEmpty() checks in hasLdap, hasFallbackNumber and
 * isFirstAttach work on provisioned values rather than null. isServerFeatureAvailable combines
 * three sources: licence flags, the show/transfer switches, and the user's feature list fetched
 * through Data. clearServerInfo, makePersistant and read each walk the same field list, including
 * the nested LdapServerInfo. A new field therefore has to be added to all three and reset to the
 * same default as its initialiser. read() lays stored keys over whatever is in memory, so its
 * result depends on whether clearServerInfo ran before it.
 */
package quatezo.android.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import quatezo.android.datamodel.Data;

/**
 * Process-wide store of what the PBX server told the client at attach time: addresses, domain,
 * dialling rules, licences, stack capabilities, IM and LDAP settings. Like UserInfo, the values
 * live in static fields; read() loads them from the "server" preferences and makePersistant()
 * writes them back. Setters only change memory.
 */
public class ServerInfo {
	/**
	 * Used by the single debug line at the end of read().
	 */
	private static final String LOG_TAG = ServerInfo.class.getSimpleName();
	/**
	 * One private preferences file holds every key. makePersistant and read must use identical key
	 * strings and value types for a value to round-trip.
	 */
	private static final String PREFS_NAME = "server";

	/**
	 * Every String field starts as "" and its setter maps null to "". Callers can therefore call
	 * isEmpty() or concatenate without a null check.
	 */
	private static String serverUri = "";
	private static String serverHostname = "";
	private static String serverIPAddress = "";
	private static String serverSOAPUri = "";
	private static String serverRestUri = "";
	private static String domainId = "";
	private static String domainDescription = "";
	private static String domainName = "";
	private static String internationalPrefix = "";
	private static String handoverNumber = "";
	private static String headNumber = "";
	private static String fallbackNumberNotReachable = "";
	private static String callthroughNumber = "";
	private static String buildNumber = "";
	private static String buildVersion = "";
	private static String sipProxyPort = "";
	private static String sipProxyHost = "";
	private static String areaCode = "";
	private static String countryCode = "";
	private static String nationalPrefix = "";
	private static String outsidePrefix = "";
	private static String codecPriorityWifi = "";
	private static String codecPriority3g = "";
	private static String codecPriorityVideo = "";
	private static String serverAboutVersion = "";
	private static String imUser = "";
	private static String imPassword = "";
	private static String imDomain = "";
	private static String imResourcePrefix = "";
	private static String ownDeviceId = "";
	/**
	 * Licence and capability flags start false, so a client that has never attached or read stored
	 * data reports no licensed call mode.
	 */
	private static boolean certCheck = false;
	private static boolean quateZoLicenseAvailability = false;
	private static boolean mobileCommunicatorLicenseAvailability = false;
	private static boolean pureMobileCommunicator = false;
	private static boolean mobileOfficeLicenseAvailability = false;
	private static boolean tabletLicenseAvailability = false;
	private static boolean hasModifiedOnFilter = false;
	/**
	 * These switches default to true. They only narrow a licence: with the defaults, VOIP still
	 * needs mobileCommunicatorLicenseAvailability, which starts false.
	 */
	private static boolean showVoIP = true;
	private static boolean showCallBack = true;
	private static boolean showCallThrough = true;
	private static boolean callThroughHandover = false;
	private static boolean transferGSMCall = false;
	private static boolean encryptionAvailability = false;
	private static boolean codecPriorityChangeable = true;
	private static boolean codecPriorityVideoChangeable = true;
	private static boolean defaultValueForVoIPvia3G = false;
	private static boolean hasContactGroups = false;
	private static boolean hasCallCenter = false;
	private static boolean hasCallLogSeenAttribute = false;
	private static boolean hasPushServer = false;
	private static boolean hasDndDevices = false;
	private static boolean isMobileUC = false;
	/**
	 * Plain provisioned integer with no range check in the setter.
	 */
	private static int postfixExtDigits = 0;
	/**
	 * 5222 is the standard XMPP client port. clearServerInfo restores the same value, so the two
	 * must stay in step.
	 */
	private static int imPort = 5222;
	private static String imHost = "";
	private static String imHost2 = "";
	private static String imFileTransferService = "";
	private static String imFileTransferService2 = "";
	/**
	 * Kept as the trimmed text from provisioning and parsed again on every getNormalizeGreater
	 * call, so a bad value is stored and persisted as is.
	 */
	private static String normalizeGreater = "";
	/**
	 * Raw comma-separated text. Splitting and trimming happen only in getEmergencyNumbers.
	 */
	private static String emergencyNumbers = "";
	/**
	 * Newest modification time (ms) of the address book entries received from the server.
	 */
	private static long contactsModifiedOn = 0;
	/**
	 * A single mutable instance. read() writes into this object in place, so a reference obtained
	 * earlier from getLdapServerInfo sees the loaded values. setLdapServerInfo and clearServerInfo
	 * replace it, and old references then keep stale data.
	 */
	private static LdapServerInfo ldapServerInfo = new LdapServerInfo();

	/**
	 * Connection and attribute mapping of the company LDAP directory, as provisioned. The trans*
	 * fields name the LDAP attribute that holds each contact field; the defaults are the standard
	 * inetOrgPerson attributes.
	 */
	public static class LdapServerInfo {
		/**
		 * Public mutable fields with no setters. makePersistant stores each one under "ldap_"
		 * followed by the field name, and read restores it from the same key.
		 */
		public String host = "";
		/**
		 * Scheme part of the directory URL, kept apart from host and port.
		 */
		public String url_scheme = "ldap";
		public String baseDN = "";
		public String userDN = "";
		public String password = "";
		public String objectClass = "inetOrgPerson";
		public String transFirstName = "givenName";
		public String transLastName = "sn";
		public String transStreet = "street";
		public String transCity = "l";
		public String transZip = "postalCode";
		public String transCountry = "co";
		public String transBusinessPhone = "telephoneNumber";
		public String transBusinessPhone2 = "";
		public String transBusinessPhone3 = "";
		public String transHomePhone = "homePhone";
		public String transHomePhone2 = "";
		public String transHomePhone3 = "";
		public String transMobilePhone = "mobile";
		public String transMobilePhone2 = "";
		public String transBusinessFax = "facsimileTelephoneNumber";
		public String transEmail = "mail";
		public String transEmail2 = "";
		public String transEmail3 = "";
		/**
		 * 389 is the standard plain LDAP port. It pairs with the "ldap" scheme default above.
		 */
		public int port = 389;
	}

	public static String getServerUri() {
		return serverUri;
	}

	public static void setServerUri(String value) {
		// Null is stored as "" so later string operations on serverUri cannot fail on null.
		serverUri = value == null ? "" : value;
	}

	public static void setServerHostname(String value) {
		serverHostname = value == null ? "" : value;
	}

	public static String getServerIPAddress() {
		return serverIPAddress;
	}

	public static void setServerIPAddress(String value) {
		serverIPAddress = value == null ? "" : value;
	}

	public static String getServerSOAPUri() {
		return serverSOAPUri;
	}

	public static void setServerSOAPUri(String value) {
		serverSOAPUri = value == null ? "" : value;
	}

	public static String getServerRestUri() {
		return serverRestUri;
	}

	public static void setServerRestUri(String value) {
		serverRestUri = value == null ? "" : value;
	}

	public static void setDomainId(String value) {
		// domainId, domainName and buildNumber together decide isFirstAttach. Setting any of them
		// to a non-empty value ends the first-attach state.
		domainId = value == null ? "" : value;
	}

	public static void setDomainDescription(String value) {
		domainDescription = value == null ? "" : value;
	}

	public static String getDomainName() {
		return domainName;
	}

	public static void setDomainName(String value) {
		domainName = value == null ? "" : value;
	}

	public static String getInternationalPrefix() {
		return internationalPrefix;
	}

	public static void setInternationalPrefix(String value) {
		internationalPrefix = value == null ? "" : value;
	}

	public static String getHandoverNumber() {
		return handoverNumber;
	}

	public static void setHandoverNumber(String value) {
		handoverNumber = value == null ? "" : value;
	}

	public static String getHeadNumber() {
		return headNumber;
	}

	public static void setHeadNumber(String value) {
		headNumber = value == null ? "" : value;
	}

	public static void setFallbackNumberNotReachable(String value) {
		// hasFallbackNumber tests this value for emptiness, so setting null or "" both count as
		// not provisioned.
		fallbackNumberNotReachable = value == null ? "" : value;
	}

	public static String getCallthroughNumber() {
		return callthroughNumber;
	}

	public static void setCallthroughNumber(String value) {
		callthroughNumber = value == null ? "" : value;
	}

	public static void setBuildNumber(String value) {
		// Has no getter here, but isFirstAttach reads it directly.
		buildNumber = value == null ? "" : value;
	}

	public static void setBuildVersion(String value) {
		buildVersion = value == null ? "" : value;
	}

	public static void setSipProxyPort(String value) {
		sipProxyPort = value == null ? "" : value;
	}

	public static void setSipProxyHost(String value) {
		sipProxyHost = value == null ? "" : value;
	}

	public static void setAreaCode(String value) {
		areaCode = value == null ? "" : value;
	}

	public static void setCountryCode(String value) {
		countryCode = value == null ? "" : value;
	}

	public static void setNationalPrefix(String value) {
		nationalPrefix = value == null ? "" : value;
	}

	public static void setOutsidePrefix(String value) {
		outsidePrefix = value == null ? "" : value;
	}

	public static String getCodecPriorityWifi() {
		return codecPriorityWifi;
	}

	public static void setCodecPriorityWifi(String value) {
		codecPriorityWifi = value == null ? "" : value;
	}

	public static String getCodecPriority3g() {
		return codecPriority3g;
	}

	public static void setCodecPriority3g(String value) {
		codecPriority3g = value == null ? "" : value;
	}

	public static String getCodecPriorityVideo() {
		return codecPriorityVideo;
	}

	public static void setCodecPriorityVideo(String value) {
		codecPriorityVideo = value == null ? "" : value;
	}

	public static String getServerAboutVersion() {
		return serverAboutVersion;
	}

	public static void setServerAboutVersion(String value) {
		serverAboutVersion = value == null ? "" : value;
	}

	public static String getIMUser() {
		return imUser;
	}

	public static void setIMUser(String value) {
		imUser = value == null ? "" : value;
	}

	public static String getIMPassword() {
		return imPassword;
	}

	public static void setIMPassword(String value) {
		imPassword = value == null ? "" : value;
	}

	public static String getIMDomain() {
		return imDomain;
	}

	public static void setIMDomain(String value) {
		imDomain = value == null ? "" : value;
	}

	public static String getIMResourcePrefix() {
		return imResourcePrefix;
	}

	public static void setIMResourcePrefix(String value) {
		imResourcePrefix = value == null ? "" : value;
	}

	public static String getOwnDeviceId() {
		return ownDeviceId;
	}

	public static void setOwnDeviceId(String value) {
		ownDeviceId = value == null ? "" : value;
	}

	public static boolean getCertCheck() {
		return certCheck;
	}

	public static void setCertCheck(boolean value) {
		// Stored and persisted as given. The shown code only returns it through getCertCheck.
		certCheck = value;
	}

	public static boolean getQuateZoLicenseAvailability() {
		return quateZoLicenseAvailability;
	}

	public static void setQuateZoLicenseAvailability(boolean value) {
		quateZoLicenseAvailability = value;
	}

	public static boolean getMobileCommunicatorLicenseAvailability() {
		return mobileCommunicatorLicenseAvailability;
	}

	public static void setMobileCommunicatorLicenseAvailability(boolean value) {
		mobileCommunicatorLicenseAvailability = value;
	}

	public static void setPureMobileCommunicator(boolean value) {
		// Only the HOCIS case of isServerFeatureAvailable reads this flag; VOIP itself ignores it.
		pureMobileCommunicator = value;
	}

	public static boolean getMobileOfficeLicenseAvailability() {
		return mobileOfficeLicenseAvailability;
	}

	public static void setMobileOfficeLicenseAvailability(boolean value) {
		mobileOfficeLicenseAvailability = value;
	}

	public static boolean getTabletLicenseAvailability() {
		return tabletLicenseAvailability;
	}

	public static void setTabletLicenseAvailability(boolean value) {
		tabletLicenseAvailability = value;
	}

	public static void sethasModifiedOnFilter(boolean value) {
		// Gates getContactsModifiedOn. While false, the stored timestamp is kept but 0 is handed
		// out.
		hasModifiedOnFilter = value;
	}

	public static void setShowVoIP(boolean value) {
		// Turning this off disables VOIP, HOCIS and, through its VOIP check, VIDEO.
		showVoIP = value;
	}

	public static void setShowCallBack(boolean value) {
		showCallBack = value;
	}

	public static void setShowCallThrough(boolean value) {
		showCallThrough = value;
	}

	public static boolean getCallThroughHandover() {
		return callThroughHandover;
	}

	public static void setCallThroughHandover(boolean value) {
		callThroughHandover = value;
	}

	public static void setTransferGSMCall(boolean value) {
		// Only TRANSFER_GSM_CALL reads this, and only together with the Mobile Office licence.
		transferGSMCall = value;
	}

	public static void setEncryptionAvailability(boolean value) {
		encryptionAvailability = value;
	}

	public static boolean getCodecPriorityChangeable() {
		return codecPriorityChangeable;
	}

	public static void setCodecPriorityChangeable(boolean value) {
		codecPriorityChangeable = value;
	}

	public static boolean getCodecPriorityVideoChangeable() {
		return codecPriorityVideoChangeable;
	}

	public static void setCodecPriorityVideoChangeable(boolean value) {
		codecPriorityVideoChangeable = value;
	}

	public static boolean getDefaultValueForVoIPvia3G() {
		return defaultValueForVoIPvia3G;
	}

	public static void setDefaultValueForVoIPvia3G(boolean value) {
		defaultValueForVoIPvia3G = value;
	}

	public static boolean hasContactGroups() {
		return hasContactGroups;
	}

	public static void setHasContactGroups(boolean value) {
		hasContactGroups = value;
	}

	public static void setHasCallCenter(boolean value) {
		hasCallCenter = value;
	}

	public static boolean hasCallLogSeenAttribute() {
		return hasCallLogSeenAttribute;
	}

	public static void setHasCallLogSeenAttribute(boolean value) {
		hasCallLogSeenAttribute = value;
	}

	public static boolean hasPushServer() {
		return hasPushServer;
	}

	public static void setHasPushServer(boolean value) {
		hasPushServer = value;
	}

	public static boolean hasDndDevices() {
		return hasDndDevices;
	}

	public static void setHasDndDevices(boolean value) {
		hasDndDevices = value;
	}

	public static boolean isMobileUC() {
		return isMobileUC;
	}

	public static void setIsMobileUC(boolean value) {
		isMobileUC = value;
	}

	public static int getPostfixExtDigits() {
		return postfixExtDigits;
	}

	public static void setPostfixExtDigits(int value) {
		postfixExtDigits = value;
	}

	public static int getIMPort() {
		return imPort;
	}

	public static void setIMPort(int value) {
		// No range check; a value of 0 or a negative value is stored and persisted as given.
		imPort = value;
	}

	public static String getIMHost() {
		return imHost;
	}

	public static String getIMHost2() {
		return imHost2;
	}

	/**
	 * Primary and secondary XMPP server host.
	 */
	public static void setIMHosts(String host, String host2) {
		// Each host is normalised on its own, so a null secondary leaves imHost2 "" while imHost
		// keeps its value.
		imHost = host == null ? "" : host;
		imHost2 = host2 == null ? "" : host2;
	}

	public static String getIMFileTransferService() {
		return imFileTransferService;
	}

	/**
	 * URLs of the primary and secondary chat file transfer service.
	 */
	public static void setIMFileTransferServices(String service, String service2) {
		// Same per-argument null handling as setIMHosts. Only the primary service has a getter
		// here.
		imFileTransferService = service == null ? "" : service;
		imFileTransferService2 = service2 == null ? "" : service2;
	}

	/**
	 * The provisioning value arrives as text. Numbers with fewer digits than this are internal
	 * extensions; 0 when the text is empty or not a number.
	 */
	public static void setNormalizeGreater(String value) {
		// Trimming matters because Integer.parseInt rejects surrounding blanks. " 6 " is stored as
		// "6" and later parses to 6 instead of falling back to 0.
		normalizeGreater = value == null ? "" : value.trim();
	}

	public static int getNormalizeGreater() {
		try {
			// Worked cases: "6" gives 6, "-3" gives -3, while "" or "6a" throw
			// NumberFormatException and are caught below.
			return Integer.parseInt(normalizeGreater);
		} catch (NumberFormatException e) {
			// Zero serves both as "not provisioned" and as the value for an unparsable entry;
			// callers cannot tell the two apart.
			return 0;
		}
	}

	/**
	 * Comma-separated list as provisioned, e.g. "911,112".
	 */
	public static void setEmergencyNumbers(String numbers) {
		emergencyNumbers = numbers == null ? "" : numbers;
	}

	/**
	 * The emergency numbers as a list, blanks around each entry removed and empty entries
	 * dropped, so contains() matches whole numbers only.
	 */
	public static ArrayList<String> getEmergencyNumbers() {
		// A new list is built on each call, so callers may modify it without affecting the stored
		// text.
		ArrayList<String> list = new ArrayList<String>();
		// String.split drops trailing empty pieces but keeps inner ones, which the check below
		// removes. Example: " 911, ,112," yields " 911", " ", "112", and the list becomes ["911",
		// "112"]. An empty stored value yields one empty piece and an empty list.
		for (String number : emergencyNumbers.split(",")) {
			if (!number.trim().isEmpty())
				list.add(number.trim());
		}
		return list;
	}

	/**
	 * Timestamp for the next address book query: the newest modification time received so far,
	 * or 0 (which asks for the whole book) when the server cannot filter by modification time.
	 */
	public static Long getContactsModifiedOn() {
		// The stored timestamp is left untouched either way. If the server later reports the
		// filter, the last received value is used again. The result is a boxed Long.
		return hasModifiedOnFilter ? contactsModifiedOn : 0L;
	}

	public static void setContactsModifiedOn(long timestamp) {
		// Stored whether or not the filter is available, so the value is ready once
		// hasModifiedOnFilter becomes true.
		contactsModifiedOn = timestamp;
	}

	public static LdapServerInfo getLdapServerInfo() {
		return ldapServerInfo;
	}

	public static void setLdapServerInfo(LdapServerInfo info) {
		// Replacing null with a default instance keeps ldapServerInfo non-null, which hasLdap,
		// makePersistant and read dereference without checks.
		ldapServerInfo = info == null ? new LdapServerInfo() : info;
	}

	/**
	 * True when an LDAP directory host has been provisioned.
	 */
	public static boolean hasLdap() {
		// Only the host is checked. A host with an empty baseDN still counts as LDAP being
		// present.
		return !ldapServerInfo.host.isEmpty();
	}

	/**
	 * True when a fallback number for "not reachable" is provisioned for the domain.
	 */
	public static boolean hasFallbackNumber() {
		return !fallbackNumberNotReachable.isEmpty();
	}

	/**
	 * Address book entries carry the users' chat (jabber) ids when the server offers chat.
	 */
	public static boolean hasJabberIds() {
		// This amounts to a lookup of the UC_INSTANT_MESSAGING feature, with no licence flag
		// involved.
		return isServerFeatureAvailable("IM");
	}

	/**
	 * True until the first successful attach has stored domain data; clearServerInfo() makes it
	 * true again.
	 */
	public static boolean isFirstAttach() {
		// All three must be empty. For example, once read() restores a stored domainName, the
		// result is false even if domainId was never set.
		return domainName.isEmpty() && domainId.isEmpty() && buildNumber.isEmpty();
	}

	/**
	 * Whether the server offers a function to this user. Call modes follow the provisioned
	 * licences and switches: VOIP (and the VoIP engine HOCIS) needs the Mobile Communicator
	 * licence and SHOW_VOIP; CALL_BACK, CALL_THROUGH and TRANSFER_GSM_CALL need the Mobile Office
	 * licence and their switch; HOCIS hands calls over to GSM, so a communicator without GSM has
	 * none. Service functions follow the user's feature list: IM (UC_INSTANT_MESSAGING), VIDEO
	 * (UC_VIDEO, only with VOIP), CTI (CSTA_THIRD_PARTY_CALL_CONTROL), VOICEMAIL_CFUTARGET
	 * (VOICE_MAIL); any other name is available when a feature of that name is in the list.
	 */
	public static boolean isServerFeatureAvailable(String feature) {
		// A switch on a String throws NullPointerException when feature is null, so callers must
		// pass a name.
		switch (feature) {
			case "VOIP":
				return mobileCommunicatorLicenseAvailability && showVoIP;
			case "HOCIS":
				// Example: licence true and showVoIP true, but pureMobileCommunicator true, gives
				// false for HOCIS while VOIP stays true.
				return mobileCommunicatorLicenseAvailability && showVoIP && !pureMobileCommunicator;
			case "CALL_BACK":
				return mobileOfficeLicenseAvailability && showCallBack;
			case "CALL_THROUGH":
				return mobileOfficeLicenseAvailability && showCallThrough;
			case "TRANSFER_GSM_CALL":
				return mobileOfficeLicenseAvailability && transferGSMCall;
			case "IM":
				return hasFeature("UC_INSTANT_MESSAGING");
			case "VIDEO":
				// The recursive VOIP check means UC_VIDEO in the feature list is not enough.
				// Without the Mobile Communicator licence or with showVoIP off, VIDEO is false.
				return hasFeature("UC_VIDEO") && isServerFeatureAvailable("VOIP");
			case "CTI":
				return hasFeature("CSTA_THIRD_PARTY_CALL_CONTROL");
			case "VOICEMAIL_CFUTARGET":
				return hasFeature("VOICE_MAIL");
			default:
				// The raw name is looked up unchanged. Asking for "UC_VIDEO" directly therefore
				// skips the VOIP condition that the "VIDEO" alias applies.
				return hasFeature(feature);
		}
	}

	private static boolean hasFeature(String featureName) {
		// Availability means only that the lookup in the current feature list returned an entry.
		// The result changes whenever Data's feature list changes, without any change here.
		return Data.getFeatures().getFeatureByName(featureName) != null;
	}

	/**
	 * Check digits appended to a number dialled as DTMF into the call-through service, so the
	 * server can tell the request comes from this user: the last four decimal digits of the first
	 * 32 bits of MD5(number + ":" + hash). Blanks, '-', '/' and brackets in the number are
	 * ignored.
	 *
	 * @throws NumberFormatException if the number holds anything else than digits
	 */
	public static String calculateChecksum(String number, String hash) {
		// The character class removes whitespace, '-', '/', '(' and ')'. Example: "(089) 12-34"
		// becomes "0891234", while "+4989" keeps its '+' and is rejected below.
		String digits = number.replaceAll("[\\s\\-/()]", "");
		// Also rejects input that strips down to nothing, such as "( )", so an empty string is
		// never hashed.
		if (digits.isEmpty() || !digits.matches("[0-9]+"))
			throw new NumberFormatException("not a diallable number: " + number);
		// The number and hash are joined with ':' before hashing, so the server must build the
		// same string to check the digits.
		String md5 = MD5.encrypt(digits + ":" + hash);
		// Eight hex characters are the first 32 bits. Parsing into a long keeps values above
		// 2147483647 positive, where an int parse would throw. substring and the radix-16 parse
		// need encrypt to return at least eight hex characters.
		long value = Long.parseLong(md5.substring(0, 8), 16);
		// Example: a prefix "ffffffff" gives 4294967295, and % 10000 gives "7295". A prefix
		// "0000000a" gives 10, padded to "0010". Locale.US keeps the digits ASCII on any device
		// locale.
		return String.format(java.util.Locale.US, "%04d", value % 10000);
	}

	/**
	 * Resets every value to its default, in memory only.
	 */
	public static void clearServerInfo() {
		// Each assignment must equal the field's initialiser, so that cleared state matches a
		// freshly loaded class.
		serverUri = "";
		serverHostname = "";
		serverIPAddress = "";
		serverSOAPUri = "";
		serverRestUri = "";
		domainId = "";
		domainDescription = "";
		domainName = "";
		internationalPrefix = "";
		handoverNumber = "";
		headNumber = "";
		fallbackNumberNotReachable = "";
		callthroughNumber = "";
		buildNumber = "";
		buildVersion = "";
		sipProxyPort = "";
		sipProxyHost = "";
		areaCode = "";
		countryCode = "";
		nationalPrefix = "";
		outsidePrefix = "";
		codecPriorityWifi = "";
		codecPriority3g = "";
		codecPriorityVideo = "";
		serverAboutVersion = "";
		imUser = "";
		imPassword = "";
		imDomain = "";
		imResourcePrefix = "";
		ownDeviceId = "";
		certCheck = false;
		quateZoLicenseAvailability = false;
		mobileCommunicatorLicenseAvailability = false;
		pureMobileCommunicator = false;
		mobileOfficeLicenseAvailability = false;
		tabletLicenseAvailability = false;
		hasModifiedOnFilter = false;
		// The show switches go back to true like their initialisers, not to false like the licence
		// flags.
		showVoIP = true;
		showCallBack = true;
		showCallThrough = true;
		callThroughHandover = false;
		transferGSMCall = false;
		encryptionAvailability = false;
		codecPriorityChangeable = true;
		codecPriorityVideoChangeable = true;
		defaultValueForVoIPvia3G = false;
		hasContactGroups = false;
		hasCallCenter = false;
		hasCallLogSeenAttribute = false;
		hasPushServer = false;
		hasDndDevices = false;
		isMobileUC = false;
		postfixExtDigits = 0;
		// Restores the XMPP default port rather than 0.
		imPort = 5222;
		imHost = "";
		imHost2 = "";
		imFileTransferService = "";
		imFileTransferService2 = "";
		normalizeGreater = "";
		emergencyNumbers = "";
		// Zero makes getContactsModifiedOn return 0 even if the filter flag is set again later
		// without a new timestamp.
		contactsModifiedOn = 0;
		// A new instance rather than resetting fields, so LdapServerInfo objects handed out
		// earlier keep their old values.
		ldapServerInfo = new LdapServerInfo();
	}

	public static void makePersistant() {
		// Every key is written on each call, so a value cleared in memory overwrites the stored
		// one instead of leaving it behind.
		SharedPreferences prefs = MobileClientApp.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("serverUri", serverUri);
		editor.putString("serverHostname", serverHostname);
		editor.putString("serverIPAddress", serverIPAddress);
		editor.putString("serverSOAPUri", serverSOAPUri);
		editor.putString("serverRestUri", serverRestUri);
		editor.putString("domainId", domainId);
		editor.putString("domainDescription", domainDescription);
		editor.putString("domainName", domainName);
		editor.putString("internationalPrefix", internationalPrefix);
		editor.putString("handoverNumber", handoverNumber);
		editor.putString("headNumber", headNumber);
		editor.putString("fallbackNumberNotReachable", fallbackNumberNotReachable);
		editor.putString("callthroughNumber", callthroughNumber);
		editor.putString("buildNumber", buildNumber);
		editor.putString("buildVersion", buildVersion);
		editor.putString("sipProxyPort", sipProxyPort);
		editor.putString("sipProxyHost", sipProxyHost);
		editor.putString("areaCode", areaCode);
		editor.putString("countryCode", countryCode);
		editor.putString("nationalPrefix", nationalPrefix);
		editor.putString("outsidePrefix", outsidePrefix);
		editor.putString("codecPriorityWifi", codecPriorityWifi);
		editor.putString("codecPriority3g", codecPriority3g);
		editor.putString("codecPriorityVideo", codecPriorityVideo);
		editor.putString("serverAboutVersion", serverAboutVersion);
		editor.putString("imUser", imUser);
		// The chat password is stored in the same preference file as the other values, under its
		// field name.
		editor.putString("imPassword", imPassword);
		editor.putString("imDomain", imDomain);
		editor.putString("imResourcePrefix", imResourcePrefix);
		editor.putString("ownDeviceId", ownDeviceId);
		editor.putBoolean("certCheck", certCheck);
		editor.putBoolean("quateZoLicenseAvailability", quateZoLicenseAvailability);
		editor.putBoolean("mobileCommunicatorLicenseAvailability", mobileCommunicatorLicenseAvailability);
		editor.putBoolean("pureMobileCommunicator", pureMobileCommunicator);
		editor.putBoolean("mobileOfficeLicenseAvailability", mobileOfficeLicenseAvailability);
		editor.putBoolean("tabletLicenseAvailability", tabletLicenseAvailability);
		editor.putBoolean("hasModifiedOnFilter", hasModifiedOnFilter);
		editor.putBoolean("showVoIP", showVoIP);
		editor.putBoolean("showCallBack", showCallBack);
		editor.putBoolean("showCallThrough", showCallThrough);
		editor.putBoolean("callThroughHandover", callThroughHandover);
		editor.putBoolean("transferGSMCall", transferGSMCall);
		editor.putBoolean("encryptionAvailability", encryptionAvailability);
		editor.putBoolean("codecPriorityChangeable", codecPriorityChangeable);
		editor.putBoolean("codecPriorityVideoChangeable", codecPriorityVideoChangeable);
		editor.putBoolean("defaultValueForVoIPvia3G", defaultValueForVoIPvia3G);
		editor.putBoolean("hasContactGroups", hasContactGroups);
		editor.putBoolean("hasCallCenter", hasCallCenter);
		editor.putBoolean("hasCallLogSeenAttribute", hasCallLogSeenAttribute);
		editor.putBoolean("hasPushServer", hasPushServer);
		editor.putBoolean("hasDndDevices", hasDndDevices);
		editor.putBoolean("isMobileUC", isMobileUC);
		editor.putInt("postfixExtDigits", postfixExtDigits);
		editor.putInt("imPort", imPort);
		editor.putString("imHost", imHost);
		editor.putString("imHost2", imHost2);
		editor.putString("imFileTransferService", imFileTransferService);
		editor.putString("imFileTransferService2", imFileTransferService2);
		// The trimmed text is stored, not the parsed number, so read restores the text and
		// getNormalizeGreater parses it again.
		editor.putString("normalizeGreater", normalizeGreater);
		editor.putString("emergencyNumbers", emergencyNumbers);
		// Each key is written with the same type that read() asks for. SharedPreferences getters
		// throw ClassCastException when a key holds another type.
		editor.putLong("contactsModifiedOn", contactsModifiedOn);
		// Local alias so the LDAP block reads the same instance throughout, even if
		// setLdapServerInfo replaces the field meanwhile.
		LdapServerInfo ldap = ldapServerInfo;
		editor.putString("ldap_host", ldap.host);
		editor.putString("ldap_url_scheme", ldap.url_scheme);
		editor.putString("ldap_baseDN", ldap.baseDN);
		editor.putString("ldap_userDN", ldap.userDN);
		editor.putString("ldap_password", ldap.password);
		editor.putString("ldap_objectClass", ldap.objectClass);
		editor.putString("ldap_transFirstName", ldap.transFirstName);
		editor.putString("ldap_transLastName", ldap.transLastName);
		editor.putString("ldap_transStreet", ldap.transStreet);
		editor.putString("ldap_transCity", ldap.transCity);
		editor.putString("ldap_transZip", ldap.transZip);
		editor.putString("ldap_transCountry", ldap.transCountry);
		editor.putString("ldap_transBusinessPhone", ldap.transBusinessPhone);
		editor.putString("ldap_transBusinessPhone2", ldap.transBusinessPhone2);
		editor.putString("ldap_transBusinessPhone3", ldap.transBusinessPhone3);
		editor.putString("ldap_transHomePhone", ldap.transHomePhone);
		editor.putString("ldap_transHomePhone2", ldap.transHomePhone2);
		editor.putString("ldap_transHomePhone3", ldap.transHomePhone3);
		editor.putString("ldap_transMobilePhone", ldap.transMobilePhone);
		editor.putString("ldap_transMobilePhone2", ldap.transMobilePhone2);
		editor.putString("ldap_transBusinessFax", ldap.transBusinessFax);
		editor.putString("ldap_transEmail", ldap.transEmail);
		editor.putString("ldap_transEmail2", ldap.transEmail2);
		editor.putString("ldap_transEmail3", ldap.transEmail3);
		// Port is an int key, matching the getInt in read.
		editor.putInt("ldap_port", ldap.port);
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so this method does not wait for storage.
		editor.apply();
	}

	/**
	 * Loads the stored values; a missing key keeps the value in memory.
	 */
	public static void read() {
		SharedPreferences prefs = MobileClientApp.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The current memory value is the fallback for a missing key. On a fresh install nothing
		// is stored and every field keeps its initialiser; after clearServerInfo, missing keys
		// also give defaults.
		serverUri = prefs.getString("serverUri", serverUri);
		serverHostname = prefs.getString("serverHostname", serverHostname);
		serverIPAddress = prefs.getString("serverIPAddress", serverIPAddress);
		serverSOAPUri = prefs.getString("serverSOAPUri", serverSOAPUri);
		serverRestUri = prefs.getString("serverRestUri", serverRestUri);
		domainId = prefs.getString("domainId", domainId);
		domainDescription = prefs.getString("domainDescription", domainDescription);
		domainName = prefs.getString("domainName", domainName);
		internationalPrefix = prefs.getString("internationalPrefix", internationalPrefix);
		handoverNumber = prefs.getString("handoverNumber", handoverNumber);
		headNumber = prefs.getString("headNumber", headNumber);
		fallbackNumberNotReachable = prefs.getString("fallbackNumberNotReachable", fallbackNumberNotReachable);
		callthroughNumber = prefs.getString("callthroughNumber", callthroughNumber);
		buildNumber = prefs.getString("buildNumber", buildNumber);
		buildVersion = prefs.getString("buildVersion", buildVersion);
		sipProxyPort = prefs.getString("sipProxyPort", sipProxyPort);
		sipProxyHost = prefs.getString("sipProxyHost", sipProxyHost);
		areaCode = prefs.getString("areaCode", areaCode);
		countryCode = prefs.getString("countryCode", countryCode);
		nationalPrefix = prefs.getString("nationalPrefix", nationalPrefix);
		outsidePrefix = prefs.getString("outsidePrefix", outsidePrefix);
		codecPriorityWifi = prefs.getString("codecPriorityWifi", codecPriorityWifi);
		codecPriority3g = prefs.getString("codecPriority3g", codecPriority3g);
		codecPriorityVideo = prefs.getString("codecPriorityVideo", codecPriorityVideo);
		serverAboutVersion = prefs.getString("serverAboutVersion", serverAboutVersion);
		imUser = prefs.getString("imUser", imUser);
		imPassword = prefs.getString("imPassword", imPassword);
		imDomain = prefs.getString("imDomain", imDomain);
		imResourcePrefix = prefs.getString("imResourcePrefix", imResourcePrefix);
		ownDeviceId = prefs.getString("ownDeviceId", ownDeviceId);
		// Boolean keys fall back the same way as strings, so a flag absent from storage keeps its
		// in-memory value.
		certCheck = prefs.getBoolean("certCheck", certCheck);
		quateZoLicenseAvailability = prefs.getBoolean("quateZoLicenseAvailability", quateZoLicenseAvailability);
		mobileCommunicatorLicenseAvailability = prefs.getBoolean("mobileCommunicatorLicenseAvailability", mobileCommunicatorLicenseAvailability);
		pureMobileCommunicator = prefs.getBoolean("pureMobileCommunicator", pureMobileCommunicator);
		mobileOfficeLicenseAvailability = prefs.getBoolean("mobileOfficeLicenseAvailability", mobileOfficeLicenseAvailability);
		tabletLicenseAvailability = prefs.getBoolean("tabletLicenseAvailability", tabletLicenseAvailability);
		hasModifiedOnFilter = prefs.getBoolean("hasModifiedOnFilter", hasModifiedOnFilter);
		showVoIP = prefs.getBoolean("showVoIP", showVoIP);
		showCallBack = prefs.getBoolean("showCallBack", showCallBack);
		showCallThrough = prefs.getBoolean("showCallThrough", showCallThrough);
		callThroughHandover = prefs.getBoolean("callThroughHandover", callThroughHandover);
		transferGSMCall = prefs.getBoolean("transferGSMCall", transferGSMCall);
		encryptionAvailability = prefs.getBoolean("encryptionAvailability", encryptionAvailability);
		codecPriorityChangeable = prefs.getBoolean("codecPriorityChangeable", codecPriorityChangeable);
		codecPriorityVideoChangeable = prefs.getBoolean("codecPriorityVideoChangeable", codecPriorityVideoChangeable);
		defaultValueForVoIPvia3G = prefs.getBoolean("defaultValueForVoIPvia3G", defaultValueForVoIPvia3G);
		hasContactGroups = prefs.getBoolean("hasContactGroups", hasContactGroups);
		hasCallCenter = prefs.getBoolean("hasCallCenter", hasCallCenter);
		hasCallLogSeenAttribute = prefs.getBoolean("hasCallLogSeenAttribute", hasCallLogSeenAttribute);
		hasPushServer = prefs.getBoolean("hasPushServer", hasPushServer);
		hasDndDevices = prefs.getBoolean("hasDndDevices", hasDndDevices);
		isMobileUC = prefs.getBoolean("isMobileUC", isMobileUC);
		postfixExtDigits = prefs.getInt("postfixExtDigits", postfixExtDigits);
		imPort = prefs.getInt("imPort", imPort);
		imHost = prefs.getString("imHost", imHost);
		imHost2 = prefs.getString("imHost2", imHost2);
		imFileTransferService = prefs.getString("imFileTransferService", imFileTransferService);
		imFileTransferService2 = prefs.getString("imFileTransferService2", imFileTransferService2);
		normalizeGreater = prefs.getString("normalizeGreater", normalizeGreater);
		emergencyNumbers = prefs.getString("emergencyNumbers", emergencyNumbers);
		// Read as a long to match putLong in makePersistant.
		contactsModifiedOn = prefs.getLong("contactsModifiedOn", contactsModifiedOn);
		// Loads into the existing instance rather than creating one, so earlier holders of
		// getLdapServerInfo see the stored mapping.
		LdapServerInfo ldap = ldapServerInfo;
		ldap.host = prefs.getString("ldap_host", ldap.host);
		ldap.url_scheme = prefs.getString("ldap_url_scheme", ldap.url_scheme);
		ldap.baseDN = prefs.getString("ldap_baseDN", ldap.baseDN);
		ldap.userDN = prefs.getString("ldap_userDN", ldap.userDN);
		ldap.password = prefs.getString("ldap_password", ldap.password);
		ldap.objectClass = prefs.getString("ldap_objectClass", ldap.objectClass);
		ldap.transFirstName = prefs.getString("ldap_transFirstName", ldap.transFirstName);
		ldap.transLastName = prefs.getString("ldap_transLastName", ldap.transLastName);
		ldap.transStreet = prefs.getString("ldap_transStreet", ldap.transStreet);
		ldap.transCity = prefs.getString("ldap_transCity", ldap.transCity);
		ldap.transZip = prefs.getString("ldap_transZip", ldap.transZip);
		ldap.transCountry = prefs.getString("ldap_transCountry", ldap.transCountry);
		ldap.transBusinessPhone = prefs.getString("ldap_transBusinessPhone", ldap.transBusinessPhone);
		ldap.transBusinessPhone2 = prefs.getString("ldap_transBusinessPhone2", ldap.transBusinessPhone2);
		ldap.transBusinessPhone3 = prefs.getString("ldap_transBusinessPhone3", ldap.transBusinessPhone3);
		ldap.transHomePhone = prefs.getString("ldap_transHomePhone", ldap.transHomePhone);
		ldap.transHomePhone2 = prefs.getString("ldap_transHomePhone2", ldap.transHomePhone2);
		ldap.transHomePhone3 = prefs.getString("ldap_transHomePhone3", ldap.transHomePhone3);
		ldap.transMobilePhone = prefs.getString("ldap_transMobilePhone", ldap.transMobilePhone);
		ldap.transMobilePhone2 = prefs.getString("ldap_transMobilePhone2", ldap.transMobilePhone2);
		ldap.transBusinessFax = prefs.getString("ldap_transBusinessFax", ldap.transBusinessFax);
		ldap.transEmail = prefs.getString("ldap_transEmail", ldap.transEmail);
		ldap.transEmail2 = prefs.getString("ldap_transEmail2", ldap.transEmail2);
		ldap.transEmail3 = prefs.getString("ldap_transEmail3", ldap.transEmail3);
		ldap.port = prefs.getInt("ldap_port", ldap.port);
		// Logs only the server URI and domain name from the loaded values.
		ClientLog.d(LOG_TAG, "read: serverUri=" + serverUri + " domain=" + domainName);
	}
}
