package SelbeBex.api;

/**
 * The PBX client SDK as the app sees it. Every call returns at once; answers come later, as XML
 * documents, through the PalResult given with the call, on a worker thread of the attached user
 * (never the caller's thread).
 */
public interface PalApi {
	/**
	 * Logs the user in. xmlParams holds a &lt;parameters&gt; element (identification, server,
	 * hocis, optional logConfigPath and cached provisioning) followed by a &lt;luaScript&gt;
	 * element. Answers arrive through result.palAttachCallback: progress answers first, then one
	 * final answer.
	 */
	void attachUser(int userId, String xmlParams, PalResult result);

	/**
	 * Ends the session of the user. A user that is not attached is ignored.
	 */
	void detachUser(int userId, String params);

	/**
	 * Sends a command for an attached user. Answers arrive through result.palResultCallback with
	 * the same transaction id; a transaction can answer more than once (progress, events), the
	 * last answer carries no progress.
	 */
	void invokeCommand(int userId, long transId, PalCmd cmd, PalResult result);
}
