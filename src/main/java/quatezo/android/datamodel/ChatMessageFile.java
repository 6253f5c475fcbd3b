package quatezo.android.datamodel;

import java.io.File;

import quatezo.android.filecache.InstantMessagingFileCache;

/**
 * A file sent in a chat. The file and its preview live in the chat's InstantMessagingFileCache
 * under the download key and file name. A file counts as downloaded once it exists with the
 * announced size.
 */
public class ChatMessageFile
{
	private final InstantMessagingFileCache mFileCache;
	private final String mKey;
	private final String mFileName;
	private final long mFileSize;
	private final String mContentType;
	private volatile boolean mDownloadPending;

	public ChatMessageFile(InstantMessagingFileCache fileCache, String key, String fileName, long fileSize,
			String contentType)
	{
		mFileCache = fileCache;
		mKey = key;
		mFileName = fileName;
		mFileSize = fileSize;
		mContentType = contentType;
		mDownloadPending = false;
	}

	public String getKey()
	{
		return mKey;
	}

	public String getFileName()
	{
		return mFileName;
	}

	public long getFileSize()
	{
		return mFileSize;
	}

	public String getContentType()
	{
		return mContentType;
	}

	public File getFile()
	{
		return mFileCache.getFile(mKey, mFileName);
	}

	public File getPreviewFile()
	{
		return mFileCache.getPreviewFile(mKey, mFileName);
	}

	public boolean isFileDownloaded()
	{
		File file = getFile();
		return file.exists() && file.length() == mFileSize;
	}

	public boolean isPreviewDownloaded()
	{
		return getPreviewFile().exists();
	}

	public boolean isDownloadPending()
	{
		return mDownloadPending;
	}

	public void setDownloadPending(boolean pending)
	{
		mDownloadPending = pending;
	}
}
