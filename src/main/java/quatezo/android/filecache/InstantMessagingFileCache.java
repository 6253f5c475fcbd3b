/*
 * Builds file paths for instant-messaging transfers in the IM directory, or in a per-jabberId
 * subdirectory. Every name goes through singleName so that path separators become underscores and
 * each file sits directly in the cache directory; downloads, previews, uploads and local files
 * differ only by their name infix.
 */
package quatezo.android.filecache;

import android.content.Context;

import java.io.File;
import java.util.Date;

public class InstantMessagingFileCache extends FileCache {
	@SuppressWarnings("unused")
	private final String LOG_TAG = InstantMessagingFileCache.class.getSimpleName();

	public InstantMessagingFileCache(Context context) {
		super(context, "IM");
	}

	/**
	 * A null jabberId passes through singleName as null, and string concatenation then names the
	 * subdirectory "null".
	 */
	public InstantMessagingFileCache(Context context, String jabberId) {
		super(context, "IM", singleName(jabberId));
	}

	/**
	 * Here the second parameter is a file name, not an extension: key "k1" and name "a/b.txt" give
	 * k1_a_b.txt.
	 */
	@Override
	public File getFile(String downloadKey, String fileName) {
		return new File(getDirectory(), singleName(downloadKey + "_" + fileName));
	}

	private static String singleName(String name) {
		return name == null ? null : name.replace(File.separatorChar, '_').replace('/', '_');
	}

	public void deleteUploadFiles() {
	}

	public File getPreviewFile(String downloadKey, String fileName) {
		return new File(getDirectory(), singleName(downloadKey + "_preview_" + fileName + ".jpeg"));
	}

	public File getUploadFile(String streamId, String fileName) {
		return new File(getDirectory(), singleName(streamId + "_upload_" + fileName));
	}

	/**
	 * The millisecond timestamp prefix keeps repeated names distinct unless two calls fall in the
	 * same millisecond.
	 */
	public File createLocalFile(String fileName) {
		return new File(getDirectory(), singleName(Long.toString(new Date().getTime()) + "_local_" + fileName));
	}
}
