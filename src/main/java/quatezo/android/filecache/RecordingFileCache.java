/*
 * Maps recording ids to recording_<id>.wav files in the Recording cache directory, with all other
 * behavior from FileCache.
 */
package quatezo.android.filecache;

import android.content.Context;

import java.io.File;

public class RecordingFileCache extends FileCache {
	@SuppressWarnings("unused")
	private final String LOG_TAG = RecordingFileCache.class.getSimpleName();

	public RecordingFileCache(Context context) {
		super(context, "Recording");
	}

	public File getFile(String recordingId) {
		return super.getFile("recording_" + recordingId, "wav");
	}
}
