package quatezo.android.app;

import java.io.IOException;

/**
 * Standard Base64 (RFC 4648 alphabet with '+' and '/', '=' padding) for the text the app
 * exchanges with the server and stores in its preferences. Encoded text has no line breaks.
 */
public class Base64 {

	/**
	 * Encodes all bytes of source, e.g. {0x66, 0x6F} becomes "Zm8=". An empty array gives "".
	 */
	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * Decodes Base64 text. Line breaks and other whitespace in the text are ignored; the rest
	 * must be complete groups of four alphabet characters, the last one possibly padded with '='.
	 *
	 * @throws IOException if the text is null or not valid Base64
	 */
	public static byte[] decode(String s) throws IOException {
		if (s == null)
			throw new IOException("decode: no data");
		String clean = s.replaceAll("\\s", "");
		if (clean.length() % 4 != 0 || !clean.matches("[A-Za-z0-9+/]*={0,2}"))
			throw new IOException("decode: bad Base64 data");
		try {
			return android.util.Base64.decode(clean, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException("decode: bad Base64 data: " + e.getMessage());
		}
	}
}
