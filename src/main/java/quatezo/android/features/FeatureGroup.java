package quatezo.android.features;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.datamodel.Feature;
import quatezo.android.datamodel.Features;

/**
 * The features the feature panel lists, in two sections: call forwarding first, then the
 * miscellaneous features, each in a fixed order. Only features the user can set are listed.
 * The single instance (featureGroup) also passes updates on to the details screen that is open.
 */
public class FeatureGroup {

    private static final String LOG_TAG = "FeatureGroup";

    /** The group the panel shows; set by FeaturePanel. */
    public static FeatureGroup featureGroup = null;

    /** True while the panel reloads the feature list from the server. */
    public boolean bUpdateInProgress = false;

    static final List<String> CALL_FORWARDING_FEATURES = Arrays.asList(
            "CALL_FORWARD_UNCONDITIONAL",
            "CALL_FORWARD_BUSY",
            "CALL_FORWARD_NOT_REACHABLE",
            "CALL_FORWARD_SELECTIVE",
            "CALL_FORWARD_BUSINESS_NUMBER");

    static final List<String> MISCELLANEOUS_FEATURES = Arrays.asList(
            "PARALLEL_RINGING",
            "CALL_QUEUE",
            "CENTRALDND",
            "CALL_BACK_NUMBER",
            "SERVICE_NUMBER",
            "CALLING_LINE_IDENTIFICATION_RESTRICTION",
            "CALL_COMPLETION_NOT_REACHABLE",
            "CALL_COMPLETION_BUSY_SUBSCRIBER",
            "NIGHT_MODE");

    private ArrayList<FeatureInfo> mCallForwarding = new ArrayList<FeatureInfo>();
    private ArrayList<FeatureInfo> mMiscellaneous = new ArrayList<FeatureInfo>();

    /**
     * Rebuilds both sections from the given features. Features that the panel does not list are
     * skipped.
     */
    public synchronized void update(Features features) {
        mCallForwarding = collect(features, CALL_FORWARDING_FEATURES);
        mMiscellaneous = collect(features, MISCELLANEOUS_FEATURES);
        ClientLog.d(LOG_TAG, "update: " + mCallForwarding.size() + " call forwarding, "
                + mMiscellaneous.size() + " miscellaneous");
    }

    private static ArrayList<FeatureInfo> collect(Features features, List<String> names) {
        ArrayList<FeatureInfo> list = new ArrayList<FeatureInfo>();
        for (String name : names) {
            Feature feature = features.getFeatureByName(name);
            if (feature != null) {
                list.add(new FeatureInfo(feature));
            }
        }
        return list;
    }

    public synchronized ArrayList<FeatureInfo> getCallForwardingFeatures() {
        return new ArrayList<FeatureInfo>(mCallForwarding);
    }

    public synchronized ArrayList<FeatureInfo> getMiscellaneousFeatures() {
        return new ArrayList<FeatureInfo>(mMiscellaneous);
    }

    /**
     * Stops the refresh indicator of the open details screen.
     */
    public void updateFeatureDetailsUI() {
        FeatureDetailsFragment details = FeatureDetailsFragment.getInstance();
        if (details != null && details.isAdded()) {
            details.updateUI();
        }
    }

    /**
     * Shows the latest settings on the open details screen.
     */
    public void updateFeatureDetailsList() {
        FeatureDetailsFragment details = FeatureDetailsFragment.getInstance();
        if (details != null && details.isAdded()) {
            details.updateList();
        }
    }
}
