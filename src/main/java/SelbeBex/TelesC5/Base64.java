package SelbeBex.TelesC5;

import java.util.Arrays;

/**
 * Base64 decoding of a slice of bytes, as the response stream needs it for blocks of a base64
 * field. Line breaks are skipped and the trailing '=' padding may be left out.
 */
public class Base64 {
	/** The standard alphabet (+ and /); the only flag value there is. */
	public static final int DEFAULT = 0;

	/**
	 * Decodes input[offset, offset+len). Bytes outside the alphabet (line breaks) are skipped;
	 * padding in the middle throws IllegalArgumentException.
	 */
	public static byte[] decode(byte[] input, int offset, int len, int flags) {
		if(flags != DEFAULT)
			throw new IllegalArgumentException("unknown flags " + flags);
		byte[] slice = Arrays.copyOfRange(input, offset, offset + len);
		return java.util.Base64.getMimeDecoder().decode(slice);
	}
}
