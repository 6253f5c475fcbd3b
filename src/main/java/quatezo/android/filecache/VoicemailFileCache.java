/*
 * Maps voicemail ids to WAV files in the app's Voicemail cache directory, relying on FileCache for
 * directory creation, deletion and size statistics.
 */
package quatezo.android.filecache;

import android.content.Context;

import java.io.File;

public class VoicemailFileCache extends FileCache {
	@SuppressWarnings("unused")
	private final String LOG_TAG = VoicemailFileCache.class.getSimpleName();

	public VoicemailFileCache(Context context) {
		super(context, "Voicemail");
	}

	/**
	 * Stored as voicemail_<voicemailId>.wav in the Voicemail directory.
	 */
	public File getFile(String voicemailId) {
		return super.getFile("voicemail_" + voicemailId, "wav");
	}
}
