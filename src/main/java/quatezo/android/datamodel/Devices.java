package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.app.UserInfo;

/**
 * The user's devices, with at most one of them marked as this device (the phone the app runs on)
 * and at most one as the active device (the one calls are placed with).
 */
public class Devices
{
	private static final String LOG_TAG = Devices.class.getSimpleName();

	private final List<Device> mDevices = new ArrayList<Device>();

	public Devices()
	{
	}

	/**
	 * Adds a device (e.g. one read from the database); its this/active flags are kept, a flag it
	 * brings is cleared on the device holding it so far, and UserInfo is not touched.
	 */
	public synchronized void add(Device device)
	{
		if (device == null || mDevices.contains(device))
			return;

		mDevices.add(device);
		if (device.isThisDevice())
			setThis(device);
		if (device.isActive())
		{
			for (Device d : mDevices)
				if (d != device && d.isActive())
					d.setActive(false);
		}
	}

	public synchronized void clear()
	{
		mDevices.clear();
	}

	/**
	 * A copy of all devices, in the order they were added.
	 */
	public synchronized Collection<Device> getAll()
	{
		return new ArrayList<Device>(mDevices);
	}

	public synchronized Device getThis()
	{
		for (Device device : mDevices)
			if (device.isThisDevice())
				return device;
		return null;
	}

	/**
	 * Makes device this device (adding it if needed) and clears the mark on every other.
	 */
	public synchronized void setThis(Device device)
	{
		if (device != null && !mDevices.contains(device))
			mDevices.add(device);

		for (Device d : mDevices)
			d.setThisDevice(d == device);
	}

	public synchronized Device getActive()
	{
		for (Device device : mDevices)
			if (device.isActive())
				return device;
		return null;
	}

	/**
	 * Makes device the active device (adding it if needed); its valid call mode becomes the
	 * current call mode.
	 */
	public synchronized void setActive(Device device)
	{
		if (device != null && !mDevices.contains(device))
			mDevices.add(device);

		for (Device d : mDevices)
			if (d != device && d.isActive())
				d.setActive(false);

		if (device != null)
			device.setActive(true);
	}

	/**
	 * The current call mode is the one in UserInfo: the active device hands its mode on to it, and
	 * the dialer resets it there when the server drops a mode.
	 */
	public CallMode.Type getCallModeCurrent()
	{
		return CallMode.Type.fromUserInfoCode(UserInfo.getCallMode());
	}

	public synchronized Device getByDeviceId(String deviceId)
	{
		if (deviceId == null || deviceId.isEmpty())
			return null;

		for (Device device : mDevices)
			if (deviceId.equals(device.getDeviceId()))
				return device;
		return null;
	}

	/**
	 * The first device with this number, whatever its device id (devices added on the phone have
	 * none).
	 */
	public synchronized Device getByNumberWithoutPhoneId(String number)
	{
		if (number == null || number.isEmpty())
			return null;

		for (Device device : mDevices)
			if (number.equals(device.getNumber()))
				return device;
		return null;
	}

	/**
	 * The mobile device (a mobile number of the user or a mobile app installation) with this
	 * number, or null.
	 */
	public synchronized Device getMobileByNumber(String number)
	{
		if (number == null || number.isEmpty())
			return null;

		for (Device device : mDevices)
			if (device.isMobile() && number.equals(device.getNumber()))
				return device;
		return null;
	}

	/**
	 * The devices a call mode can be chosen for: the server's user devices and mobile app
	 * devices.
	 */
	public synchronized List<Device> getForCallModeSelection()
	{
		List<Device> list = new ArrayList<Device>();
		for (Device device : mDevices)
			if (device.isUserDevice() || device.isMobileAppDevice())
				list.add(device);
		return list;
	}

	/**
	 * A copy of the devices that can be chosen for central do-not-disturb.
	 */
	public synchronized ArrayList<Device> getDnDDevices()
	{
		ArrayList<Device> list = new ArrayList<Device>();
		for (Device device : mDevices)
			if (device.isDndDevice())
				list.add(device);
		return list;
	}

	/**
	 * After an attach: makes sure each mobile number of the user (UserInfo) is a mobile device,
	 * so it can be chosen as this device.
	 */
	public synchronized void addAttachDevices()
	{
		String[] numbers = { UserInfo.getMobileNumber(), UserInfo.getMobileNumber2() };

		for (String number : numbers)
		{
			if (number == null || number.isEmpty() || getMobileByNumber(number) != null)
				continue;

			ClientLog.i(LOG_TAG, "addAttachDevices: add mobile number " + number);
			mDevices.add(new Device("", number, number, "", Device.TYPE_MOBILE, false));
		}
	}
}
