package quatezo.android.contacts;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import quatezo.android.app.ClientLog;
import quatezo.android.app.R;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Presence;
import quatezo.android.settings.SettingsView;

/**
 * Presence helpers shared by the contact, dialer and application bar views.
 */
public class ContactsUtility {

    private static final String LOG_TAG = "ContactsUtility";

    /**
     * The activity the own presence shows while the app has no connection.
     */
    public static final String ACTIVITY_OFFLINE = "offline";

    public static final int PRESENCE_AVAILABLE = 0;
    public static final int PRESENCE_AWAY = 1;
    public static final int PRESENCE_BUSY = 2;
    public static final int PRESENCE_OFFLINE = 3;

    private ContactsUtility() {
    }

    /**
     * Sorts a presence activity into one of the four levels that decide colour and icon.
     * An empty or unknown-to-the-server activity counts as offline; an activity the app does
     * not know (a rich presence state defined on the server) counts as away.
     */
    public static int getPresenceLevel(String activity) {
        if (activity == null) {
            return PRESENCE_OFFLINE;
        }
        switch (activity.trim().toLowerCase(Locale.ROOT)) {
            case "available":
            case "online":
            case "open":
                return PRESENCE_AVAILABLE;
            case "busy":
            case "dnd":
            case "do-not-disturb":
            case "donotdisturb":
            case "on-the-phone":
            case "onthephone":
            case "meeting":
                return PRESENCE_BUSY;
            case "":
            case "offline":
            case "closed":
            case "unknown":
                return PRESENCE_OFFLINE;
            default:
                return PRESENCE_AWAY;
        }
    }

    /**
     * @return the text to show for an activity: a known level's name, otherwise the activity
     * itself (a server-defined state is shown by its name)
     */
    public static String getPresenceText(Context context, String activity) {
        int level = getPresenceLevel(activity);
        String trimmed = activity == null ? "" : activity.trim();
        switch (level) {
            case PRESENCE_AVAILABLE:
                return context.getString(R.string.presence_available);
            case PRESENCE_BUSY:
                return context.getString(R.string.presence_busy);
            case PRESENCE_OFFLINE:
                return context.getString(R.string.presence_offline);
            default:
                if (trimmed.equalsIgnoreCase("away")) {
                    return context.getString(R.string.presence_away);
                }
                return trimmed.substring(0, 1).toUpperCase(Locale.getDefault()) + trimmed.substring(1);
        }
    }

    public static int getPresenceImageResource(int level) {
        switch (level) {
            case PRESENCE_AVAILABLE:
                return R.drawable.rp_available;
            case PRESENCE_AWAY:
                return R.drawable.rp_away;
            case PRESENCE_BUSY:
                return R.drawable.rp_busy;
            default:
                return R.drawable.rp_offline;
        }
    }

    public static int getPresenceStatusResource(int level) {
        switch (level) {
            case PRESENCE_AVAILABLE:
                return R.drawable.presence_status_available;
            case PRESENCE_AWAY:
                return R.drawable.presence_status_away;
            case PRESENCE_BUSY:
                return R.drawable.presence_status_busy;
            default:
                return R.drawable.presence_status_offline;
        }
    }

    /**
     * Fills the presence views of a row with the user's presence. Any of the views may be null.
     * Nothing is shown (the views are hidden) for a user without a user id or without known
     * presence, and, with onlyIfPresenceAvailable, while presence is off (not offered by the
     * server, or the user switched off showing presence).
     *
     * @param userId                   the user whose presence is shown
     * @param showOffline              show the views also when the user is offline
     * @param onlyIfPresenceAvailable  hide the views while presence is off
     * @param presenceText             text of the activity
     * @param presenceImage            icon of the activity
     * @param presenceStatus           a view whose background shows the activity's colour
     * @param presenceLayout           a view that holds the others: hidden or shown as a whole
     * @param presenceNote             the presence note, hidden when empty
     */
    public static void updatePresenceViews(String userId, boolean showOffline, boolean onlyIfPresenceAvailable,
                                           TextView presenceText, ImageView presenceImage, View presenceStatus,
                                           View presenceLayout, TextView presenceNote) {
        PresenceInfo info = null;
        boolean show = userId != null && !userId.isEmpty();
        if (show && onlyIfPresenceAvailable && !SettingsView.isPresenceAvailable()) {
            show = false;
        }
        if (show) {
            Presence presence = Data.getPresence();
            info = presence != null ? presence.getPresenceInfo(userId) : null;
            show = info != null;
        }
        int level = PRESENCE_OFFLINE;
        if (show) {
            level = getPresenceLevel(info.getActivity());
            if (level == PRESENCE_OFFLINE && !showOffline) {
                show = false;
            }
        }

        int visibility = show ? View.VISIBLE : View.GONE;
        if (presenceLayout != null) {
            presenceLayout.setVisibility(visibility);
        }
        if (presenceText != null) {
            presenceText.setVisibility(visibility);
            if (show) {
                presenceText.setText(getPresenceText(presenceText.getContext(), info.getActivity()));
            }
        }
        if (presenceImage != null) {
            presenceImage.setVisibility(visibility);
            if (show) {
                presenceImage.setImageResource(getPresenceImageResource(level));
            }
        }
        if (presenceStatus != null) {
            presenceStatus.setVisibility(visibility);
            if (show) {
                presenceStatus.setBackgroundResource(getPresenceStatusResource(level));
            }
        }
        if (presenceNote != null) {
            boolean hasNote = show && !info.getNote().isEmpty();
            presenceNote.setVisibility(hasNote ? View.VISIBLE : View.GONE);
            if (hasNote) {
                presenceNote.setText(info.getNote());
            }
        }
    }

    /**
     * Shows the own presence as offline, for the time the app has no connection. The chosen
     * presence state of the user stays as it is and is shown again with the next presence update.
     */
    public static void setUserRichPresenceToOffline() {
        Presence presence = Data.getPresence();
        if (presence == null) {
            return;
        }
        String userId = UserInfo.getUserId();
        PresenceInfo info = presence.getPresenceInfo(userId);
        if (info == null) {
            info = new PresenceInfo();
            info.setUserId(userId);
        }
        ClientLog.i(LOG_TAG, "setUserRichPresenceToOffline: was " + info.getActivity());
        info.setActivity(ACTIVITY_OFFLINE);
        info.setLastUpdate(System.currentTimeMillis());
        // storing it tells the listeners
        presence.addPresenceUser(info);
    }
}
