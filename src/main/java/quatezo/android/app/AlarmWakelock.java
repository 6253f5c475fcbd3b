package quatezo.android.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

/**
 * This class manages a wake lock with the option to release it for a time
 * period by setting an alarm.<br>
 * <br>
 * The wake lock gets acquired by calling the system API, but there is the
 * possibility to release the lock while an alarm is set. As soon as the alarm
 * is triggered, an intent is broadcasted and thus captured by this class.<br>
 * Within the sub-class "IntentReceiver" the wake lock is only acquired if the
 * alarm is not too early. This is the reason why the wake lock isn't always
 * acquired immediately.<br>
 * <br>
 * The used phone has to have the "WAKE_LOCK" permission.
 */
public class AlarmWakelock {
	private static final String LOG_TAG = "WL";
	private static Context context;
	private static PendingIntent alarmIntent;
	private static PowerManager.WakeLock wakeLock;
	private static boolean locked;
	private static long nextWakeup = Long.MAX_VALUE;
	private static boolean timerActive;

	/**
	 * Callers hold the wakeLock monitor. A watchdog releases the lock after 60000 ms if unlock()
	 * has not run first, so the lock is never held longer than that.
	 */
	private static void lock() {
		wakeLock.acquire();
		locked = true;

		handleTimeout = new Thread() {
			public void run() {
				try {
					sleep(60000);
					synchronized (wakeLock) {
						if (locked) {
							locked = false;
							ClientLog.w(LOG_TAG,
									"wakelock released in timeout handling");
							wakeLock.release();
						}
					}
				} catch (InterruptedException e) {
					// unlock() interrupts the watchdog, so it does not release the lock a second
					// time.
					ClientLog.i(LOG_TAG, "wakelock timeout canceled");
				} catch (NullPointerException e) {
				}
			};
		};
		handleTimeout.start();
	}

	private static Thread handleTimeout;

	/**
	 * Requires a prior lock(), because handleTimeout is dereferenced; callers check locked first.
	 */
	public static void unlock() {
		locked = false;

		handleTimeout.interrupt();
		handleTimeout = null;

		wakeLock.release();
	}

	/**
	 * All state is static, so each new instance replaces the context, alarm intent and wake lock
	 * used by every caller.
	 */
	public AlarmWakelock (Context context) {
		AlarmWakelock.context = context;
		alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(
				context, IntentReceiver.class), 0);
		wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
		ClientLog.d(LOG_TAG, "wakelock created");
	}

	public static class IntentReceiver extends BroadcastReceiver {
		/**
		 * Triggered when we are woken up by an alarm.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Before any instance exists wakeLock is null; the NullPointerException is
				// swallowed and the broadcast is ignored.
				synchronized (wakeLock) {
					if (!locked) {
						long now = SystemClock.elapsedRealtime();
						long lateness = now - nextWakeup;

						// Deliveries before nextWakeup are ignored and nothing is re-armed. After
						// release(), nextWakeup is Long.MAX_VALUE, so lateness is always negative.
						if (lateness >= 0) {
							lock();

							timerActive = false;
							ClientLog.i(LOG_TAG, "wakelock acquired after "
									+ lateness + "ms");
						} else {
							ClientLog.w(LOG_TAG,
									"AlarmWakelock broadcast "
											+ (-lateness)
											+ "ms too early");
						}
					} else {
						ClientLog.w(LOG_TAG, "AlarmWakelock: already locked");
					}
				}
			} catch (NullPointerException e) {
			}
		}
	};

	public void release() {
		synchronized (wakeLock) {
			ClientLog.i(LOG_TAG, ((locked) ? "going to release wakelock, "
					: "wakelock already released, ")
					+ ((timerActive) ? "timer canceled" : "timer not running")
					);
			if (timerActive) {
				AlarmManager mgr = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				mgr.cancel(alarmIntent);
				timerActive = false;
			}

			nextWakeup = Long.MAX_VALUE;

			if (locked) {
				unlock();
			}
		}
	}

	/**
	 * Releases the wake lock. If a timeout is given, an alarm is set after this
	 * timeout occurred to force the CPU to be woken up.
	 *
	 * @param timeout
	 *            the timeout in milliseconds from now
	 */
	public void release(int timeout) {
		synchronized (wakeLock) {
			if (timeout > 0) {
				AlarmManager mgr = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				nextWakeup = SystemClock.elapsedRealtime() + timeout;
				// From API 19, set() may be deferred, so setWindow caps delivery: timeout 5000 at
				// elapsed 100000 gives a window of 105000–108000.
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextWakeup,
                        alarmIntent);
                } else {
                    mgr.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextWakeup, 3*1000,
                        alarmIntent);
                }

				timerActive = true;

				if (locked) {
					ClientLog.i(LOG_TAG, "going to release wakelock for "
							+ timeout + "ms");
					unlock();
				} else {
					ClientLog.i(LOG_TAG, "wakelock already released, new wakeup in "
							+ timeout + "ms");
				}
			} else {
				// A timeout of zero or less means wake now: cancel any pending alarm and hold the
				// lock.
				if (timerActive) {
					AlarmManager mgr = (AlarmManager) context
							.getSystemService(Context.ALARM_SERVICE);
					mgr.cancel(alarmIntent);
					timerActive = false;

					ClientLog.i(LOG_TAG, "time " + timeout
							+ "ms already expired, active timer canceled");
				} else {
					ClientLog.i(LOG_TAG, "time " + timeout
							+ "ms already expired");
				}

				if (!locked) {
					lock();
					ClientLog.i(LOG_TAG, "wakelock was released, now acquired");
				}
			}
		}
	}
}
