package SelbeBex.api;

/**
 * Receives the answers of the SDK. Both methods are called on the attached user's worker thread,
 * in the order the answers were produced.
 */
public interface PalResult {
	/**
	 * An answer to attachUser. result is 0 for the final successful answer, 1 for a progress
	 * answer (more answers follow) and -1 for a final failed answer; answer is the XML answer,
	 * whose data is inside &lt;information&gt;.
	 */
	void palAttachCallback(int userId, int result, String answer);

	/**
	 * An answer to invokeCommand for transaction transId; the data is inside &lt;answer&gt;.
	 */
	void palResultCallback(int userId, long transId, String result);
}
