package quatezo.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;

/**
 * Small UI and formatting helpers shared by activities and fragments.
 */
public class Utilities {
	private static final String LOG_TAG = "Utilities";

	/** Duration of the show/hide animations in milliseconds. */
	static final int ANIMATION_DURATION = 200;

	/**
	 * The result an activity received in onActivityResult, handed on by handleActivityResult.
	 */
	public static class ActivityResult {
		public final int requestCode;
		public final int resultCode;
		public final Intent data;

		public ActivityResult(int requestCode, int resultCode, Intent data) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
		}
	}

	/**
	 * Nothing waits for an activity result, so results are only logged.
	 */
	public static void handleActivityResult(ActivityResult result) {
		ClientLog.d(LOG_TAG, "handleActivityResult: no listener for requestCode=" + result.requestCode);
	}

	/**
	 * Shows a short toast. May be called from any thread; the toast is posted to the main thread.
	 */
	public static void showToast(final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MobileClientApp.getInstance(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showToast(int resId) {
		showToast(MobileClientApp.getInstance().getString(resId));
	}

	/**
	 * Phones are held in portrait; tablets follow the device orientation.
	 */
	public static void setRequestedOrientation(Activity activity) {
		if (AppUtility.isTablet())
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Lets the activity show above the lock screen and switch the screen on (used for incoming
	 * calls), or withdraws that again when show is false.
	 */
	public static void showActivityWhenLocked(Activity activity, boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			activity.setShowWhenLocked(show);
			activity.setTurnScreenOn(show);
		} else {
			int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
			if (show)
				activity.getWindow().addFlags(flags);
			else
				activity.getWindow().clearFlags(flags);
		}
	}

	/**
	 * Height of the system status bar in pixels, 0 if the platform does not tell.
	 */
	public static int getStatusBarHeight() {
		return getSystemDimension("status_bar_height");
	}

	/**
	 * Height of the system navigation bar in pixels, 0 if the platform does not tell.
	 */
	static int getNavigationBarHeight() {
		return getSystemDimension("navigation_bar_height");
	}

	private static int getSystemDimension(String name) {
		Resources res = MobileClientApp.getInstance().getResources();
		int id = res.getIdentifier(name, "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}

	/**
	 * Adds the status bar height to the top padding of view when its window draws behind a
	 * translucent status bar; otherwise the view is left as it is.
	 */
	public static void addStatusBarPaddingIfRequired(View view) {
		if (view == null)
			return;
		Window window = getWindow(view);
		if (window == null || (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) == 0)
			return;
		view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + getStatusBarHeight(),
				view.getPaddingRight(), view.getPaddingBottom());
	}

	/**
	 * Adds the navigation bar height to the bottom padding of view when its window draws behind a
	 * translucent navigation bar.
	 */
	public static void addNavigationBarPaddingIfRequired(View view) {
		if (view == null)
			return;
		Window window = getWindow(view);
		if (window == null || (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) == 0)
			return;
		addNavigationBarPadding(view);
	}

	/**
	 * Adds the navigation bar height to the bottom padding of view.
	 */
	public static void addNavigationBarPadding(View view) {
		if (view == null)
			return;
		view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
				view.getPaddingBottom() + getNavigationBarHeight());
	}

	private static Window getWindow(View view) {
		Context context = view.getContext();
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity)
				return ((Activity) context).getWindow();
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	public static float convertDpToPixel(float dp) {
		return dp * MobileClientApp.getInstance().getResources().getDisplayMetrics().density;
	}

	/**
	 * Shows or hides view by scaling it from or to nothing. A view already in the requested state
	 * is not animated.
	 */
	public static void setVisibilityWithAnimation(final View view, final boolean show) {
		if (view == null || (view.getVisibility() == View.VISIBLE) == show)
			return;
		view.animate().cancel();
		if (show) {
			view.setScaleX(0f);
			view.setScaleY(0f);
			view.setVisibility(View.VISIBLE);
			view.animate().scaleX(1f).scaleY(1f).setDuration(ANIMATION_DURATION);
		} else {
			view.animate().scaleX(0f).scaleY(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
				@Override
				public void run() {
					view.setVisibility(View.GONE);
					view.setScaleX(1f);
					view.setScaleY(1f);
				}
			});
		}
	}

	/**
	 * Shows or hides view by fading it in or out. A view already in the requested state is not
	 * animated.
	 */
	public static void setVisibilityWithAlphaAnimation(final View view, final boolean show) {
		if (view == null || (view.getVisibility() == View.VISIBLE) == show)
			return;
		view.animate().cancel();
		if (show) {
			view.setAlpha(0f);
			view.setVisibility(View.VISIBLE);
			view.animate().alpha(1f).setDuration(ANIMATION_DURATION);
		} else {
			view.animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
				@Override
				public void run() {
					view.setVisibility(View.GONE);
					view.setAlpha(1f);
				}
			});
		}
	}

	/**
	 * Time only (e.g. "14:05") for a moment of the current day, date and time (e.g.
	 * "3/14/21 14:05") otherwise, both in the device locale's short style.
	 */
	public static String formatDateTime(long timestamp) {
		Date date = new Date(timestamp);
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(timestamp);
		Calendar now = Calendar.getInstance();
		boolean today = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
		if (today)
			return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
	}

	/**
	 * True when Android may restrict the app in the background (Doze, app standby), i.e. the app
	 * is not on the battery optimization whitelist.
	 */
	public static boolean isBatteryOptimizationOn() {
		Context context = MobileClientApp.getInstance();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (pm == null)
			return false;
		return !pm.isIgnoringBatteryOptimizations(context.getPackageName());
	}
}
