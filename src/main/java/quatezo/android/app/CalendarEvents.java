package quatezo.android.app;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

/**
 * Reads the device's calendar to learn whether the user is in a meeting now. The result is the
 * user's calendar presence (UserInfo.getCalendarEventPresenceActivity): "meeting" during an event
 * that shows the user as busy, else "UNKNOWN".
 */
public class CalendarEvents {
    private static final String LOG_TAG = "CalendarEvents";

    /** The presence activity while a busy calendar event runs. */
    public static final String ACTIVITY_MEETING = "meeting";
    /** The presence activity when no event says anything. */
    public static final String ACTIVITY_UNKNOWN = "UNKNOWN";

    private static final String[] PROJECTION = {
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.AVAILABILITY
    };

    /** Updates the calendar presence from the events running now; needs READ_CALENDAR. */
    public static void readCalendarEvent(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            ClientLog.i(LOG_TAG, "no permission to read the calendar");
            return;
        }
        long now = System.currentTimeMillis();
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, now);
        ContentUris.appendId(builder, now);

        String activity = ACTIVITY_UNKNOWN;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(builder.build(), PROJECTION, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (isMeeting(cursor.getInt(1) != 0, cursor.getInt(2))) {
                        activity = ACTIVITY_MEETING;
                        break;
                    }
                }
            }
        } catch (RuntimeException e) {
            ClientLog.e(LOG_TAG, "cannot read the calendar: " + e.getMessage());
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        ClientLog.i(LOG_TAG, "calendar presence " + activity);
        if (!activity.equals(UserInfo.getCalendarEventPresenceActivity())) {
            UserInfo.setCalendarEventPresenceActivity(activity);
            UserInfo.makePersistant();
        }
    }

    /** A running event makes a meeting unless it lasts all day or leaves the user free. */
    static boolean isMeeting(boolean allDay, int availability) {
        return !allDay && availability == CalendarContract.Events.AVAILABILITY_BUSY;
    }
}
