package quatezo.android.app;

import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Cache of typefaces loaded from the app's assets. Loading a font file is slow and each load keeps
 * its own copy in memory, so every asset path is loaded once and then shared.
 */
public class Typefaces {
	private static final String LOG_TAG = "Typefaces";
	private static final HashMap<String, Typeface> sCache = new HashMap<String, Typeface>();

	/**
	 * Returns the typeface stored at assetPath (e.g. "fonts/Roboto-Light.ttf"), or null when the
	 * asset cannot be loaded. A failed load is not cached, so it is tried again next time.
	 */
	public static Typeface get(String assetPath) {
		synchronized (sCache) {
			Typeface typeface = sCache.get(assetPath);
			if (typeface == null) {
				try {
					typeface = Typeface.createFromAsset(MobileClientApp.getInstance().getAssets(), assetPath);
					sCache.put(assetPath, typeface);
				} catch (Exception e) {
					ClientLog.e(LOG_TAG, "could not load typeface " + assetPath + ": " + e.getMessage());
					return null;
				}
			}
			return typeface;
		}
	}
}
