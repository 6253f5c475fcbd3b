package quatezo.android.contacts;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;

/**
 * The presence of one user as the server reports it: the activity (the presence state, for
 * example "available" or a rich presence state), a note, the target of an unconditional call
 * forwarding, and when it was last updated.
 */
public class PresenceInfo {

    private String mUserId = "";
    private String mActivity = "";
    private String mNote = "";
    private String mCFUTarget = "";
    private long mLastUpdate;

    public PresenceInfo() {
        mLastUpdate = System.currentTimeMillis();
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId != null ? userId : "";
    }

    public String getActivity() {
        return mActivity;
    }

    public void setActivity(String activity) {
        mActivity = activity != null ? activity : "";
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String note) {
        mNote = note != null ? note : "";
    }

    /**
     * @return the number or address calls are forwarded to, "" without forwarding
     */
    public String getCFUTarget() {
        return mCFUTarget;
    }

    public void setCFUTarget(String cfuTarget) {
        mCFUTarget = cfuTarget != null ? cfuTarget : "";
    }

    public void setLastUpdate(long lastUpdate) {
        mLastUpdate = lastUpdate;
    }

    /**
     * @return true if the last update is older than maxAgeMs
     */
    public boolean isOutdated(long maxAgeMs) {
        return System.currentTimeMillis() - mLastUpdate > maxAgeMs;
    }

    /**
     * The forwarding target as a reader knows it: "sip:" or "tel:" and the domain are dropped,
     * and a number of a known contact is shown with the contact's name.
     */
    public CharSequence getCFUTargetDescription() {
        String target = getCFUTargetNumber(mCFUTarget);
        if (target.isEmpty()) {
            return "";
        }
        String display = target;
        Contact contact = Data.getAddressBook().getContactByNumber(target);
        if (contact != null && !contact.getFullName().trim().isEmpty()) {
            display = contact.getFullName().trim() + " (" + target + ")";
        }
        return MobileClientApp.getInstance().getString(R.string.presence_cfu_target, display);
    }

    /**
     * "sip:200@pbx.example" gives "200"; a plain number stays as it is.
     */
    static String getCFUTargetNumber(String cfuTarget) {
        if (cfuTarget == null) {
            return "";
        }
        String target = cfuTarget.trim();
        if (target.startsWith("sips:")) {
            target = target.substring(5);
        } else if (target.startsWith("sip:") || target.startsWith("tel:")) {
            target = target.substring(4);
        }
        int at = target.indexOf('@');
        if (at >= 0) {
            target = target.substring(0, at);
        }
        return target;
    }

    @Override
    public String toString() {
        return "PresenceInfo{" + mUserId + " activity=" + mActivity + " note=" + mNote + " cfu=" + mCFUTarget + "}";
    }
}
