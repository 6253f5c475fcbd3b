/*
 * Maps fax ids to fax_<id>.pdf files in the app's Fax cache directory.
 */
package quatezo.android.filecache;

import android.content.Context;

import java.io.File;

public class FaxFileCache extends FileCache {
	private final String LOG_TAG = FaxFileCache.class.getSimpleName();

	public FaxFileCache(Context context) {
		super(context, "Fax");
	}

	public File getFile(String faxId) {
		return super.getFile("fax_" + faxId, "pdf");
	}
}
