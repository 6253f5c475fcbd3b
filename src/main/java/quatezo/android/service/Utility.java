package quatezo.android.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;

/**
 * Helpers of the service layer.
 */
class Utility {
	private static final String LOG_TAG = "Utility";

	/**
	 * Asset holding the server script handed to the PAL library at attach (script library
	 * "teles_c5").
	 */
	static final String LUA_SCRIPT_ASSET = "pal/teles_c5.lua";

	/**
	 * The script text, read once from the app's assets and then kept; "" when the app ships no
	 * script, in which case the library uses its built-in handling.
	 */
	private static String sLuaScript = null;

	static synchronized String getLuaScript() {
		if (sLuaScript != null)
			return sLuaScript;
		sLuaScript = "";
		InputStream in = null;
		try {
			in = MobileClientApp.getInstance().getAssets().open(LUA_SCRIPT_ASSET);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			sLuaScript = out.toString("UTF-8");
		} catch (IOException e) {
			ClientLog.i(LOG_TAG, "getLuaScript: no script asset " + LUA_SCRIPT_ASSET);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					ClientLog.e(LOG_TAG, "getLuaScript: close failed");
				}
			}
		}
		return sLuaScript;
	}
}
