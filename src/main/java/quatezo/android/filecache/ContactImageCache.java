/*
 * Stores contact pictures as JPEG files in the ContactImages directory and keeps their decoded
 * bitmaps in an in-memory LRU cache sized from the VM heap. addImage decodes incoming bytes,
 * shrinks wide images to 240 px, re-encodes them as JPEG, writes the file and replaces the memory
 * entry. getBitmap checks memory first, then decodes the file and caches the result.
 * queueImageRequest throttles picture downloads through the PAL service: up to
 * MAX_PENDING_REQUESTS ids are sent and tracked in mPendingRequests, the rest wait in
 * mQueuedRequests, and each response frees its slot and sends one queued id.
 */
package quatezo.android.filecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseData;

public class ContactImageCache extends FileCache {
	private final String LOG_TAG = ContactImageCache.class.getSimpleName();

	/**
	 * Keyed by image id and sized in kilobytes via sizeOf, so eviction follows bitmap memory
	 * rather than entry count.
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	private static final int MAX_PENDING_REQUESTS = 4;
	/**
	 * Ids already sent and awaiting a response; the Boolean value is unused, so the map serves as
	 * a concurrent set.
	 */
	private ConcurrentHashMap<String, Boolean> mPendingRequests = new ConcurrentHashMap<String, Boolean>();
	/**
	 * Ids waiting for a free pending slot; they are only sent when a response arrives for a
	 * pending id.
	 */
	private ConcurrentHashMap<String, Boolean> mQueuedRequests = new ConcurrentHashMap<String, Boolean>();

	/*
	 * constructor initialize memory cache, which holds decoded bitmaps for the
	 * active entities. Bitmap decoding takes more time and this memory cache
	 * improves app responsiveness since we do not need to decode images on each
	 * access
	 */
	public ContactImageCache(Context context) {
		super(context, "ContactImages");

		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;
		ClientLog.i(LOG_TAG, "creating memory cache with size=" + cacheSize + "KB");

		// A 240x180 bitmap at 4 bytes per pixel is 172800 bytes, which counts as 168 KB against
		// cacheSize.
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	public boolean addImage(String id, byte[] data) {
		// Returns null for bytes that are not a decodable image; a null array throws on
		// data.length.
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			ClientLog.e(LOG_TAG, "addPicture: could not decode image data for image=" + id);
			return false;
		}
		ClientLog.i(LOG_TAG, "got picture: size=" + bitmap.getWidth() + "x" + bitmap.getHeight());

		final int maxSize = 240;
		// Only width is limited and the aspect ratio is kept: 480x360 becomes 240 by
		// round(240/480*360) = 180, while 200x900 stays unchanged.
		if (bitmap.getWidth() > maxSize) {
			bitmap = getResizedBitmap(bitmap, maxSize, Math.round(((float) maxSize / bitmap.getWidth())
					* bitmap.getHeight()));
			ClientLog.i(LOG_TAG, "resizing bitmap to " + bitmap.getWidth() + "x" + bitmap.getHeight());
		}

		// The capacity is only an initial guess; the stream grows as compress writes.
		ByteArrayOutputStream os = new ByteArrayOutputStream(bitmap.getWidth() * bitmap.getHeight());
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);

		if (!writeFile(id, "jpeg", os.toByteArray())) {
			ClientLog.e(LOG_TAG, "addPicture: writeFile failed for name=" + id);
			return false;
		}

		// addBitmapToMemoryCache skips ids already present, so the old bitmap must be removed
		// first or the new one would not replace it.
		delBitmapFromMemoryCache(id);
		addBitmapToMemoryCache(id, bitmap);
		return true;
	}

	public void removeImage(String id) {
		File f = getFile(id, "jpeg");
		deleteFile(f);
		delBitmapFromMemoryCache(id);
	}

	public boolean isImageAvailable(String bookId) {
		File existingFile = getFile(bookId, "jpeg");
		return existingFile.exists();
	}

	/**
	 * Returns null when neither memory nor disk has the image or the file fails to decode; it
	 * never starts a download.
	 */
	public Bitmap getBitmap(String bookId) {
		Bitmap bitmap = getBitmapFromMemoryCache(bookId);
		if (bitmap == null) {
			if (isImageAvailable(bookId)) {
				ClientLog.v(LOG_TAG, "read image from store for bookId=" + bookId);
				File file = getFile(bookId, "jpeg");
				bitmap = BitmapFactory.decodeFile(file.toString());
				ClientLog.v(LOG_TAG, "read image done");
				if (bitmap != null) {
					addBitmapToMemoryCache(bookId, bitmap);
				}
			}
		}
		return bitmap;
	}

	private class ReadUserPictureListener extends PalServiceListener {
		@Override
		public void onReadUserPictureResponse(String bookId, ResponseData response) {
			super.onReadUserPictureResponse(bookId, response);

			// A response for an id that is not pending frees no slot and promotes nothing.
			if (!mPendingRequests.containsKey(bookId)) {
				ClientLog.e(LOG_TAG, "got user picture for non-pending id " + bookId);
				return;
			}
			mPendingRequests.remove(bookId);

			// promote the next queued request into the free pending slot and send it
			Set<String> queuedKeys = mQueuedRequests.keySet();
			if (queuedKeys.size() > 0) {
				// ConcurrentHashMap key order is not insertion order, so the promoted id is not
				// necessarily the oldest queued one.
				String nextKey = (String) queuedKeys.toArray()[0];
				// Without a service the id stays queued until a later response tries again.
				if (MobileClientApp.sPalService != null) {
					mQueuedRequests.remove(nextKey);
					mPendingRequests.put(nextKey, true);
					ClientLog.d(LOG_TAG, "send pending request for id=" + nextKey);
					MobileClientApp.sPalService.palReadUserPicture(nextKey, new ReadUserPictureListener());
				}
			}
		}
	};

	public void queueImageRequest(String id) {
		// Duplicate requests for an id already in flight or waiting are dropped.
		if (mPendingRequests.containsKey(id) || mQueuedRequests.containsKey(id)) {
			ClientLog.d(LOG_TAG, "queueImageRequest ignored for id=" + id);
			return;
		}

		ClientLog.d(LOG_TAG, "queueImageRequest " + mPendingRequests.size() + " pending, " + mQueuedRequests.size()
				+ " queued");

		// When sPalService is null the id is neither sent nor queued, so a later call can request
		// it again.
		if (mPendingRequests.size() < MAX_PENDING_REQUESTS) {
			if (MobileClientApp.sPalService != null) {
				mPendingRequests.put(id, true);
				ClientLog.d(LOG_TAG, "send request for id=" + id);
				MobileClientApp.sPalService.palReadUserPicture(id, new ReadUserPictureListener());
			}
		} else {
			ClientLog.d(LOG_TAG, "queue request for id=" + id);
			mQueuedRequests.put(id, true);
		}
	}

	/**
	 * Scales with a Matrix and recycles the input bitmap, so callers must use only the returned
	 * bitmap afterwards.
	 */
	private Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		bm.recycle();

		return resizedBitmap;
	}

	/**
	 * Keeps an existing entry rather than overwriting it.
	 */
	private void addBitmapToMemoryCache(String bookId, Bitmap bitmap) {
		if (getBitmapFromMemoryCache(bookId) == null) {
			mMemoryCache.put(bookId, bitmap);
		}
	}

	private void delBitmapFromMemoryCache(String bookId) {
		mMemoryCache.remove(bookId);
	}

	private Bitmap getBitmapFromMemoryCache(String bookId) {
		return mMemoryCache.get(bookId);
	}

	@Override
	public void deleteFiles() {
		super.deleteFiles();
		mMemoryCache.evictAll();
	}

	/**
	 * Only drops decoded bitmaps; files remain and are decoded again on the next getBitmap.
	 */
	public void clearCache() {
		mMemoryCache.evictAll();
	}

}
