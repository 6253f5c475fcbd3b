/*
 * Stores contact pictures received as Base64 text in the ContactImages directory, one file per
 * book id with no extension. addPicture decodes the text into a bitmap, shrinks images wider than
 * 240 px, re-encodes them as JPEG at quality 100, writes the file and then signals an address book
 * change. getBitmap and isPictureAvailable read the same files back with no in-memory cache, so
 * each getBitmap decodes from disk.
 */
package quatezo.android.filecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import quatezo.android.app.Base64;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.datamodel.Data;

public class FileCacheOld {
	private final String LOG_TAG = FileCacheOld.class.getSimpleName();

	private File cacheDir;

	/**
	 * Uses the application singleton as the Context.
	 */
	public FileCacheOld() {
		init(MobileClientApp.getInstance());
	}

	public FileCacheOld(Context context) {
		init(context);
	}

	private void init(Context context) {
		// Find the dir to save cached images
		cacheDir = new File(context.getFilesDir().getPath() + File.separator + "ContactImages");

		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	public File getFile(String bookId) {
		return new File(cacheDir, bookId);
	}

	public String getDirectory() {
		return cacheDir.getAbsolutePath();
	}

	/**
	 * Only top-level entries are removed; File.delete fails on any non-empty subdirectory.
	 */
	public void deleteFiles() {
		File[] files = cacheDir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			f.delete();
		}
	}

	public boolean isPictureAvailable(String bookId) {
		File existingFile = getFile(bookId);
		return existingFile.exists();
	}

	/**
	 * Returns silently on bad Base64, undecodable image data or a failed write; only a successful
	 * write notifies Data.
	 */
	public void addPicture(String name, String data) {
		byte[] base64Data;
		try {
			base64Data = Base64.decode(data);
		} catch (IOException e) {
			ClientLog.e(LOG_TAG, "addPicture: IOException");
			return;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(base64Data, 0, base64Data.length);
		if (bitmap == null) {
			ClientLog.e(LOG_TAG, "addPicture: could not decode image data for image=" + name);
			return;
		}
		ClientLog.e(LOG_TAG, "got picture: size=" + bitmap.getWidth() + "x" + bitmap.getHeight());

		final int maxSize = 240;
		// Example: 600x400 becomes 240 by round(240/600*400) = 160; images at most 240 px wide
		// keep their size.
		if (bitmap.getWidth() > maxSize) {
			bitmap = getResizedBitmap(bitmap, maxSize, Math.round(((float) maxSize / bitmap.getWidth())
					* bitmap.getHeight()));
			ClientLog.e(LOG_TAG, "resizing bitmap to " + bitmap.getWidth() + "x" + bitmap.getHeight());
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream(bitmap.getWidth() * bitmap.getHeight());
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);

		if (!writeFile(name, os.toByteArray())) {
			ClientLog.e(LOG_TAG, "addPicture: writeFile failed for name=" + name);
			return;
		}

		// Reached only after the file is written, so listeners can read the new picture.
		Data.onAddressBookChanged();
	}

	public Bitmap getBitmap(String bookId) {
		File existingFile = getFile(bookId);
		if (existingFile.exists()) {
			return BitmapFactory.decodeFile(existingFile.toString());
		}
		return null;
	}

	/**
	 * Recycles the input bitmap, so only the returned one may be used afterwards.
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
	 * Writes to the bare id path, replacing any existing picture for that id.
	 */
	private boolean writeFile(String name, byte[] data) {
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(data);
			File f = getFile(name);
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

}
