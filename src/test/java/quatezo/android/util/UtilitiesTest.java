package quatezo.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilitiesTest {

	@Test
	public void formatDateTimeShowsTheDateOnlyForOtherDays() {
		long now = System.currentTimeMillis();
		assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(now)), Utilities.formatDateTime(now));
		long lastWeek = now - 7L * 24 * 3600 * 1000;
		assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(lastWeek)),
				Utilities.formatDateTime(lastWeek));
	}

	@Test
	public void activityResultsReachTheirListenerOnce() {
		final ArrayList<Boolean> calls = new ArrayList<Boolean>();
		Utilities.setActivityResultListener(7, new GenericListener() {
			@Override
			public boolean invoke(boolean value) {
				calls.add(value);
				return true;
			}
		});
		Utilities.handleActivityResult(new Utilities.ActivityResult(8, Activity.RESULT_OK, null));
		assertTrue(calls.isEmpty());
		Utilities.handleActivityResult(new Utilities.ActivityResult(7, Activity.RESULT_OK, null));
		Utilities.handleActivityResult(new Utilities.ActivityResult(7, Activity.RESULT_OK, null));
		assertEquals(1, calls.size());
		assertTrue(calls.get(0));

		Utilities.setActivityResultListener(9, new GenericListener() {
			@Override
			public boolean invoke(boolean value) {
				calls.add(value);
				return true;
			}
		});
		Utilities.handleActivityResult(new Utilities.ActivityResult(9, Activity.RESULT_CANCELED, null));
		assertFalse(calls.get(1));
	}
}
