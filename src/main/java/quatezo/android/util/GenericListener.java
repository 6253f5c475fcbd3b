package quatezo.android.util;

/**
 * One-method callback used across the app: a reader reports completion, a key handler reports
 * whether it consumed the key, an on-hook listener receives the hook state. The meaning of the
 * flag and of the returned value is defined by the caller that invokes it.
 */
public interface GenericListener {
	/**
	 * @param value flag passed by the invoker (e.g. success, off-hook)
	 * @return true if the listener handled the event
	 */
	boolean invoke(boolean value);
}
