package quatezo.android.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.database.DevicesTable;

/**
 * A phone of the user that calls can be placed with: a device registered at the server (desk
 * phone, SIP device, mobile app), or one of the user's mobile numbers. Each device keeps the call
 * mode chosen for it. While it is the active device, its call mode is also the app's current call
 * mode in UserInfo.
 */
public class Device
{
	/** a device of the user registered at the server, e.g. a desk phone */
	public static final String TYPE_USER = "USER";
	/** an installation of the mobile app registered at the server */
	public static final String TYPE_MOBILE_APP = "MOBILE_APP";
	/** a mobile number of the user, or a phone added on this device */
	public static final String TYPE_MOBILE = "MOBILE";

	private String mDeviceId = "";
	private String mName = "";
	private String mNumber = "";
	private String mSipUri = "";
	private String mType = TYPE_MOBILE;
	private CallMode.Type mCallMode = CallMode.Type.INVALID;
	private boolean mIsThis = false;
	private boolean mIsActive = false;
	private boolean mDnd = false;

	public Device()
	{
	}

	/**
	 * @param dnd the device can be chosen for central do-not-disturb
	 */
	public Device(String deviceId, String name, String number, String sipUri, String type, boolean dnd)
	{
		mDeviceId = deviceId != null ? deviceId : "";
		mName = name != null ? name : "";
		mNumber = number != null ? number : "";
		mSipUri = sipUri != null ? sipUri : "";
		mType = type != null ? type : TYPE_MOBILE;
		mDnd = dnd;
	}

	public String getDeviceId()
	{
		return mDeviceId;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name != null ? name : "";
	}

	public String getNumber()
	{
		return mNumber;
	}

	public void setNumber(String number)
	{
		mNumber = number != null ? number : "";
	}

	public String getSipUri()
	{
		return mSipUri;
	}

	String getType()
	{
		return mType;
	}

	public boolean isUserDevice()
	{
		return TYPE_USER.equals(mType);
	}

	public boolean isMobileAppDevice()
	{
		return TYPE_MOBILE_APP.equals(mType);
	}

	boolean isMobile()
	{
		return TYPE_MOBILE.equals(mType) || TYPE_MOBILE_APP.equals(mType);
	}

	public boolean isThisDevice()
	{
		return mIsThis;
	}

	void setThisDevice(boolean isThis)
	{
		mIsThis = isThis;
	}

	boolean isActive()
	{
		return mIsActive;
	}

	/**
	 * Marks the device active or not; a device that becomes active hands a valid call mode on to
	 * UserInfo.
	 */
	void setActive(boolean active)
	{
		mIsActive = active;
		if (active)
			publishCallMode();
	}

	boolean isDndDevice()
	{
		return mDnd;
	}

	public CallMode.Type getCallMode()
	{
		return mCallMode;
	}

	/**
	 * Sets the device's call mode; for the active device it also becomes the current call mode.
	 */
	public void setCallMode(CallMode.Type callMode)
	{
		mCallMode = callMode != null ? callMode : CallMode.Type.INVALID;
		if (mIsActive)
			publishCallMode();
	}

	/**
	 * Picks the first call mode this device can use: on this phone VoIP, call through, callback,
	 * then direct call; on a desk phone CTI, then callback. INVALID if none can be used.
	 */
	public void setDefaultCallMode()
	{
		CallMode.Type[] order = isUserDevice()
				? new CallMode.Type[] { CallMode.Type.CTI, CallMode.Type.CALLBACK }
				: new CallMode.Type[] { CallMode.Type.VOIP, CallMode.Type.CALLTHROUGH, CallMode.Type.CALLBACK,
						CallMode.Type.DIRECTCALL };

		CallMode.Type callMode = CallMode.Type.INVALID;
		for (CallMode.Type candidate : order)
		{
			if (isCallModeAvailable(candidate))
			{
				callMode = candidate;
				break;
			}
		}
		setCallMode(callMode);
	}

	/**
	 * The next mode after current in the user's fallback list (UserInfo.getFallbackModes) that
	 * this device can use. If current is not in the list, the search starts at its top and skips
	 * current. INVALID if there is none.
	 */
	public CallMode.Type getNextAvailableFallBackCallMode(CallMode.Type current)
	{
		int currentCode = current != null ? current.toUserInfoCode() : UserInfo.CALLMODE_INVALID;
		java.util.List<Integer> fallbackModes = UserInfo.getFallbackModes();

		int start = fallbackModes.indexOf(currentCode) + 1;  // 0 when current is not listed

		for (int i = start; i < fallbackModes.size(); i++)
		{
			CallMode.Type candidate = CallMode.Type.fromUserInfoCode(fallbackModes.get(i));
			if (candidate != current && isCallModeAvailable(candidate))
				return candidate;
		}
		return CallMode.Type.INVALID;
	}

	/**
	 * Whether the server offers the mode and it fits the device: VoIP, call through and direct
	 * call only dial from this phone, CTI only controls a desk phone, callback needs a number or
	 * SIP URI to ring.
	 */
	boolean isCallModeAvailable(CallMode.Type callMode)
	{
		switch (callMode)
		{
			case VOIP:
				return mIsThis && ServerInfo.isServerFeatureAvailable("VOIP");
			case CTI:
				return isUserDevice() && ServerInfo.isServerFeatureAvailable("CTI");
			case CALLBACK:
			case CALLBACK_DTMF:
				return (!mNumber.isEmpty() || !mSipUri.isEmpty()) && ServerInfo.isServerFeatureAvailable("CALL_BACK");
			case CALLTHROUGH:
			case CALLTHROUGH_DTMF:
				return mIsThis && ServerInfo.isServerFeatureAvailable("CALL_THROUGH");
			case DIRECTCALL:
				return mIsThis;
			default:
				return false;
		}
	}

	private void publishCallMode()
	{
		if (mCallMode.isValid() && UserInfo.getCallMode() != mCallMode.toUserInfoCode())
		{
			UserInfo.setCallMode(mCallMode.toUserInfoCode());
			UserInfo.makePersistant();
		}
	}

	public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();
		values.put(DevicesTable.COLUMN_DEVICEID, mDeviceId);
		values.put(DevicesTable.COLUMN_NAME, mName);
		values.put(DevicesTable.COLUMN_NUMBER, mNumber);
		values.put(DevicesTable.COLUMN_SIPURI, mSipUri);
		values.put(DevicesTable.COLUMN_TYPE, mType);
		values.put(DevicesTable.COLUMN_CALLMODE, mCallMode.name());
		values.put(DevicesTable.COLUMN_ISTHIS, mIsThis ? 1 : 0);
		values.put(DevicesTable.COLUMN_ISACTIVE, mIsActive ? 1 : 0);
		values.put(DevicesTable.COLUMN_DND, mDnd ? 1 : 0);
		return values;
	}

	/**
	 * The device of a devices row. The stored flags are taken as they are; UserInfo is not
	 * touched.
	 */
	public static Device fromCursor(Cursor c)
	{
		Device device = new Device(DbValues.getString(c, DevicesTable.COLUMN_DEVICEID),
				DbValues.getString(c, DevicesTable.COLUMN_NAME),
				DbValues.getString(c, DevicesTable.COLUMN_NUMBER),
				DbValues.getString(c, DevicesTable.COLUMN_SIPURI),
				DbValues.getString(c, DevicesTable.COLUMN_TYPE),
				DbValues.getBoolean(c, DevicesTable.COLUMN_DND));
		if (device.mType.isEmpty())
			device.mType = TYPE_MOBILE;
		device.mCallMode = CallMode.Type.fromString(DbValues.getString(c, DevicesTable.COLUMN_CALLMODE));
		device.mIsThis = DbValues.getBoolean(c, DevicesTable.COLUMN_ISTHIS);
		device.mIsActive = DbValues.getBoolean(c, DevicesTable.COLUMN_ISACTIVE);
		return device;
	}
}
