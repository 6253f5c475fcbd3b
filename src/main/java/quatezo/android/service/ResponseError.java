package quatezo.android.service;

/**
 * The outcome of a server request as a number. The values are the ones the dialer uses for its
 * own messages: 0 success, 1 the user could not be authenticated, 2 the web account is locked;
 * the other values name further failures.
 */
public class ResponseError {
	public static final int SUCCESS = 0;
	public static final int USER_AUTHENTICATION_ERROR = 1;
	public static final int WEB_ACCOUNT_LOCKED = 2;
	public static final int CONNECTION_ERROR = 5;
	public static final int INVALID_DESTINATION_SIP_URI = 6;
	public static final int INVALID_ORIGINATING_SIP_URI = 7;
	public static final int UNKNOWN_ERROR = 10;

	public int value;
	/** The result text of the answer, e.g. "WEB_ACCOUNT_LOCKED". */
	public String text;

	/**
	 * Maps the result text of an answer to its value. Matching ignores case; "401 Unauthorized"
	 * and USER_AUTHENTICATION_FAILED count as authentication errors, and any text not known here
	 * (including an empty one) is an UNKNOWN_ERROR.
	 */
	public ResponseError(String result) {
		text = result == null ? "" : result.trim();
		value = fromResult(text);
	}

	static int fromResult(String result) {
		if (result.equalsIgnoreCase("SUCCESS"))
			return SUCCESS;
		if (result.equalsIgnoreCase("USER_AUTHENTICATION_ERROR")
				|| result.equalsIgnoreCase("USER_AUTHENTICATION_FAILED")
				|| result.equalsIgnoreCase("401 Unauthorized"))
			return USER_AUTHENTICATION_ERROR;
		if (result.equalsIgnoreCase("WEB_ACCOUNT_LOCKED"))
			return WEB_ACCOUNT_LOCKED;
		if (result.equalsIgnoreCase("ConnectionError"))
			return CONNECTION_ERROR;
		if (result.equalsIgnoreCase("INVALID_DESTINATION_SIP_URI_FOR_MAKE_CALL"))
			return INVALID_DESTINATION_SIP_URI;
		if (result.equalsIgnoreCase("INVALID_ORIGINATING_SIP_URI_FOR_MAKE_CALL"))
			return INVALID_ORIGINATING_SIP_URI;
		return UNKNOWN_ERROR;
	}

	public boolean isSuccess() {
		return value == SUCCESS;
	}
}
