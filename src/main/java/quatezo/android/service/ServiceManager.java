package quatezo.android.service;

import java.util.ArrayList;
import java.util.HashMap;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;

/**
 * Creates and holds the app's in-process services (PalService, ChatService), at most one of each
 * class. A started service is published through MobileClientApp, where the rest of the app finds
 * it; stopping a service withdraws it there again. Registered listeners hear about every start
 * and stop.
 */
public class ServiceManager {
	private static final String LOG_TAG = ServiceManager.class.getSimpleName();

	private final HashMap<Class<?>, Object> mServices = new HashMap<Class<?>, Object>();
	private final ArrayList<ServiceManagerListener> mListeners = new ArrayList<ServiceManagerListener>();

	/**
	 * Told about started and stopped services by class name. The default callbacks only log.
	 */
	public static class ServiceManagerListener {
		public void onServiceStarted(String className) {
			ClientLog.d(LOG_TAG, "service started: " + className);
		}

		public void onServiceStopped(String className) {
			ClientLog.d(LOG_TAG, "service stopped: " + className);
		}
	}

	public ServiceManager() {
	}

	public synchronized void addListener(ServiceManagerListener listener) {
		if (!mListeners.contains(listener))
			mListeners.add(listener);
	}

	public synchronized void removeListener(ServiceManagerListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Creates the service through its no-argument constructor and publishes it. A service that
	 * is already running is left as it is. Returns false when the service could not be created.
	 */
	public boolean startService(Class<?> serviceClass) {
		Object service;
		synchronized (this) {
			if (mServices.containsKey(serviceClass)) {
				ClientLog.i(LOG_TAG, "startService: already running " + serviceClass.getName());
				return true;
			}
			try {
				service = serviceClass.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				ClientLog.e(LOG_TAG, "startService: cannot create " + serviceClass.getName() + ": " + e);
				return false;
			}
			mServices.put(serviceClass, service);
		}
		publish(service, true);
		ClientLog.i(LOG_TAG, "startService: " + serviceClass.getName());
		for (ServiceManagerListener listener : getListeners())
			listener.onServiceStarted(serviceClass.getName());
		return true;
	}

	/**
	 * Drops the service and withdraws it from MobileClientApp. Stopping a service that is not
	 * running does nothing.
	 */
	public void stopService(Class<?> serviceClass) {
		Object service;
		synchronized (this) {
			service = mServices.remove(serviceClass);
		}
		if (service == null) {
			ClientLog.d(LOG_TAG, "stopService: not running " + serviceClass.getName());
			return;
		}
		publish(service, false);
		ClientLog.i(LOG_TAG, "stopService: " + serviceClass.getName());
		for (ServiceManagerListener listener : getListeners())
			listener.onServiceStopped(serviceClass.getName());
	}

	private void publish(Object service, boolean started) {
		if (service instanceof PalService)
			MobileClientApp.setPalService(started ? (PalService) service : null);
		else if (service instanceof ChatService)
			MobileClientApp.setChatService(started ? (ChatService) service : null);
	}

	private synchronized ArrayList<ServiceManagerListener> getListeners() {
		return new ArrayList<ServiceManagerListener>(mListeners);
	}
}
