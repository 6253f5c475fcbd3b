package quatezo.android.app;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lowercase hex text.
 */
public class MD5 {
	private static final String LOG_TAG = "MD5";
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Returns the MD5 digest of the UTF-8 bytes of text as 32 lowercase hex characters, for
	 * example "d41d8cd98f00b204e9800998ecf8427e" for "". A null text is treated as "". Returns ""
	 * only if the platform lacks MD5 or UTF-8.
	 */
	public static String encrypt(String text) {
		if (text == null)
			text = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			return toHex(digest);
		} catch (NoSuchAlgorithmException e) {
			ClientLog.e(LOG_TAG, "encrypt: MD5 not available");
		} catch (UnsupportedEncodingException e) {
			ClientLog.e(LOG_TAG, "encrypt: UTF-8 not available");
		}
		return "";
	}

	/**
	 * Two lowercase hex characters per byte, high nibble first.
	 */
	static String toHex(byte[] data) {
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[2 * i] = HEX[(data[i] >> 4) & 0x0F];
			out[2 * i + 1] = HEX[data[i] & 0x0F];
		}
		return new String(out);
	}
}
