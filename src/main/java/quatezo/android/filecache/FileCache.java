/*
 * Base class for the app's file caches: each instance owns one directory under the app's private
 * files directory, named by a type and optionally a subdirectory, and names files id.extension
 * inside it. Subclasses pick the type in their constructor, then use getFile, writeFile and
 * deleteFile for single files, deleteFiles to empty the tree, and getFileStorageSize or
 * getFileCount for totals over every nested regular file.
 */
package quatezo.android.filecache;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import quatezo.android.app.ClientLog;

public class FileCache {
	private final String LOG_TAG = FileCache.class.getSimpleName();

	private File mCacheDirectory;
	private File mBaseDirectory;

	/**
	 * A failed mkdirs is only logged; the object is still built, but later writes into the
	 * directory fail and return false.
	 */
	FileCache(Context context, String type) {
		mCacheDirectory = new File(context.getFilesDir().getPath() + File.separator + type);
		if (!mCacheDirectory.exists()) {
			if (!mCacheDirectory.mkdirs()) {
				ClientLog.e(LOG_TAG, "constructor: mkdir failed for " + mCacheDirectory.toString());
			}
		}
	}

	/**
	 * Only this constructor sets mBaseDirectory; with the other one it stays null and
	 * getBaseDirectory falls back to the cache directory.
	 */
	FileCache(Context context, String type, String directory) {
		mBaseDirectory = new File(context.getFilesDir().getPath() + File.separator + type);

		if (!mBaseDirectory.exists()) {
			if (!mBaseDirectory.mkdirs()) {
				ClientLog.e(LOG_TAG, "constructor: mkdir failed for " + mBaseDirectory.toString());
			}
		}
		mCacheDirectory = new File(context.getFilesDir().getPath() + File.separator + type + File.separator + directory);
		if (!mCacheDirectory.exists()) {
			if (!mCacheDirectory.mkdirs()) {
				ClientLog.e(LOG_TAG, "constructor: mkdir failed for " + mCacheDirectory.toString());
			}
		}
	}

	public File getFile(String id, String extension) {
		return new File(mCacheDirectory, id + "." + extension);
	}

	public String getDirectory() {
		return mCacheDirectory.getAbsolutePath();
	}

	public String getBaseDirectory() {
		if (mBaseDirectory!=null)
		{
			return mBaseDirectory.getAbsolutePath();
		}
		else
		{
			return getDirectory();
		}
	}

	public void deleteFiles() {
		deleteRecursiveFiles(mCacheDirectory);
	}

	/**
	 * Recurses before deleting so each subdirectory is empty when its own delete runs; the top
	 * directory itself is kept.
	 */
	private void deleteRecursiveFiles(final File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				deleteRecursiveFiles(f);
			}
			if (!f.delete()) {
				ClientLog.e(LOG_TAG, "deleteFiles failed for " + f.toString());
			}
		}
	}

	void deleteFile(File f) {
		if ((f != null) && (!f.delete())) {
			ClientLog.e(LOG_TAG, "deleteFile failed for " + f.toString());
		}
	}

	/**
	 * Overwrites any existing file of that name; any exception is logged and turns into false, and
	 * the try-with-resources closes the output stream on every path.
	 */
	boolean writeFile(String name, String extension, byte[] data) {
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(data);
			File f = getFile(name, extension);
			try (OutputStream os = new FileOutputStream(f)) {
				byte buffer[] = new byte[1024];
				int bytesRead = 0;
				while ((bytesRead = is.read(buffer)) != -1) {
					os.write(buffer, 0, bytesRead);
				}
				is.close();
				os.flush();
			}
			return true;
		} catch (FileNotFoundException e) {
			ClientLog.e(LOG_TAG, e.getMessage());
			return false;
		} catch (Exception e) {
			ClientLog.e(LOG_TAG, e.getMessage());
			return false;
		}
	}

	/**
	 * Walks the whole tree on every call; getFileCount repeats the same walk.
	 */
	public long getFileStorageSize() {
		Statistics statistics = new Statistics();
		getRecursiveStorageSize(mCacheDirectory, statistics);
		return statistics.size;
	}

	public long getFileCount() {
		Statistics statistics = new Statistics();
		getRecursiveStorageSize(mCacheDirectory, statistics);
		return statistics.count;
	}

	private class Statistics {
		long size;
		int count;
	}

	/**
	 * Only regular files are counted: a.jpeg of 100 bytes plus sub/b.jpeg of 50 bytes gives size
	 * 150 and count 2.
	 */
	private void getRecursiveStorageSize(final File dir, Statistics statistics) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				getRecursiveStorageSize(f, statistics);
			} else {
				statistics.size += f.length();
				statistics.count++;
			}
		}
	}
}
