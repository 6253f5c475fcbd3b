/*
 * Lists the stored PBX features in two sections and reloads them from the server on a pull.
 * updateList rebuilds FeatureGroup.featureGroup from Data.getFeatures() and hands copies of its
 * two lists to FeatureAdapter. A reload goes through sPalService.palGetFeatures; its response is
 * merged into the stored features, written, and shown through updateList. The static
 * featurePanelInstance and the two bForce flags are shared with other screens, and onResume
 * consumes the flags. updateFeatureWithNewSettings stores accepted settings back into the matching
 * Feature. updateUI and updateList post their work to the UI thread, so server callbacks can call
 * them.
 */
package quatezo.android.features;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Feature;
import quatezo.android.datamodel.Features;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import quatezo.android.util.Utilities;

/**
 * The features screen: the user's PBX features in two sections (call forwarding and
 * miscellaneous) with their state. A tap opens FeatureDetailsFragment for the feature; pull to
 * refresh reloads the feature list from the server.
 */
public class FeaturePanel extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String LOG_TAG = "FeaturePanel";

    /** The panel on screen, or null. */
    public static FeaturePanel featurePanelInstance = null;
    /** Set by the details screen when the panel must reload the features on its next resume. */
    public static boolean bForceStartRefresh = false;
    /** Set by the details screen when the panel must stop its refresh indicator on resume. */
    public static boolean bForceStopRefresh = false;

    /** Call forwarding targets that are keywords of the server, not numbers. */
    public static Collection<String> predefinedDestinationUris = Arrays.asList(
            "mobile", "mobile_2", "voicemail", "vm", "fallback",
            "announcement", "announcement_voicemail", "im", "im_vm");

    /**
     * Null until onCreateView, which is why updateUI and onRefreshFeaturePanel check it before
     * use.
     */
    private SwipeRefreshLayout mSwipeContainer;
    /**
     * Created in onActivityCreated; until then updateList rebuilds FeatureGroup but returns before
     * touching any rows.
     */
    private FeatureAdapter mAdapter;

    /**
     * The callback number as shown: the number as entered, followed by its normalized form when
     * that differs. Empty when neither is known.
     */
    public static String getCallbackNumberString(String destinationNumber, String normalizedNumber) {
        // Both numbers are trimmed before comparing. For example, " 123 " and "+49123" give "123
        // (+49123)", "123" and "123" give "123", and null and "+49123" give "+49123".
        String destination = destinationNumber == null ? "" : destinationNumber.trim();
        String normalized = normalizedNumber == null ? "" : normalizedNumber.trim();
        if (destination.isEmpty())
            return normalized;
        if (normalized.isEmpty() || normalized.equals(destination))
            return destination;
        return destination + " (" + normalized + ")";
    }

    /**
     * The service number as shown: its normalized form, empty when unknown.
     */
    public static String getServiceNumberString(String normalizedNumber) {
        return normalizedNumber == null ? "" : normalizedNumber.trim();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A group that already exists is kept; updateList refills it from stored data in any case.
        if (FeatureGroup.featureGroup == null) {
            FeatureGroup.featureGroup = new FeatureGroup();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ClientLog.v(LOG_TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.featurepanel, container, false);
        mSwipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // The panel itself is the listener, so a pull calls onRefresh.
        mSwipeContainer.setOnRefreshListener(this);
        mSwipeContainer.setColorSchemeResources(R.color.app_blue);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Also set again in onResume. onDestroy clears it only while it still points to this
        // panel, so an older panel being destroyed cannot wipe out a newer one.
        featurePanelInstance = this;
        mAdapter = new FeatureAdapter(getActivity());
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The section titles are drawn inside ordinary rows rather than as separate items,
                // so position n is exactly the nth FeatureInfo in mRows.
                openFeatureDetails((FeatureInfo) mAdapter.getItem(position));
            }
        });
        // Shows the stored features at once, before any server reload.
        updateList();
    }

    @Override
    public void onResume() {
        super.onResume();
        ClientLog.v(LOG_TAG, "onResume()");
        featurePanelInstance = this;
        // Rebuilt on every resume so that settings stored while the panel was hidden appear.
        updateList();
        // The stop flag is handled before the start flag. When both are set, the indicator is
        // turned off first and then turned back on by the reload below, which stops it again when
        // its response arrives.
        if (bForceStopRefresh) {
            bForceStopRefresh = false;
            mSwipeContainer.setRefreshing(false);
        }
        if (bForceStartRefresh) {
            bForceStartRefresh = false;
            onRefreshFeaturePanel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (featurePanelInstance == this) {
            featurePanelInstance = null;
        }
    }

    @Override
    public void onRefresh() {
        ClientLog.v(LOG_TAG, "onRefresh");
        onRefreshFeaturePanel();
    }

    /**
     * Reloads the feature list from the server, then shows it.
     */
    public void onRefreshFeaturePanel() {
        // With no connection, no request is sent and the stored list stays as it is. updateUI
        // still stops the indicator that the pull turned on.
        if (!AppUtility.canSendPalRequests()) {
            Utilities.showToast(R.string.network_unavailable);
            updateUI();
            return;
        }
        // Set to true here and cleared only in the features response, so it stays true until an
        // answer arrives.
        FeatureGroup.featureGroup.bUpdateInProgress = true;
        if (mSwipeContainer != null) {
            mSwipeContainer.setRefreshing(true);
        }
        MobileClientApp.sPalService.palGetFeatures(new PalServiceListener() {
            @Override
            public void onGetFeaturesResponse(ResponseDataList featureData) {
                ClientLog.d(LOG_TAG, "onGetFeaturesResponse " + featureData.length());
                // The response is wrapped as Features, merged into the stored Features, and
                // written so the stored copy matches what is shown.
                Data.getFeatures().mergeFeatures(new Features(featureData));
                Data.writeFeatures();
                FeatureGroup.featureGroup.bUpdateInProgress = false;
                // Both calls post to the UI thread, so it does not matter which thread delivers
                // the response.
                updateUI();
                updateList();
            }
        });
        // the announcements the details screen offers as call forwarding targets
        MobileClientApp.sPalService.palGetAnnoucements(new PalServiceListener());
    }

    /**
     * Stops the refresh indicator. May be called from any thread.
     */
    public void updateUI() {
        // While the panel is detached, getActivity returns null and nothing is posted.
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSwipeContainer != null) {
                    mSwipeContainer.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Shows the stored features again. May be called from any thread.
     */
    public void updateList() {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The group is rebuilt even when there is no view, so FeatureGroup still reflects
                // the stored features.
                FeatureGroup.featureGroup.update(Data.getFeatures());
                if (mAdapter == null || getView() == null)
                    return;
                // The getters return copies, so a later rebuild of the group does not change the
                // adapter's rows.
                mAdapter.setFeatures(FeatureGroup.featureGroup.getCallForwardingFeatures(),
                        FeatureGroup.featureGroup.getMiscellaneousFeatures());
                // When no feature can be listed, the empty text takes the list's place.
                boolean empty = mAdapter.getCount() == 0;
                getView().findViewById(R.id.emptyTextView).setVisibility(empty ? View.VISIBLE : View.GONE);
                getListView().setVisibility(empty ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Stores settings the server has accepted for a feature and shows them.
     *
     * @param featureInfo        the feature's settings
     * @param destinationNumbers the parallel ringing targets, written as destinationUri1..n
     */
    public void updateFeatureWithNewSettings(FeatureInfo featureInfo, ArrayList<String> destinationNumbers) {
        // featureName selects the stored Feature; for an unknown name, nothing is stored and the
        // list is not rebuilt.
        String featureName = featureInfo.getParameter("featureName");
        Feature feature = Data.getFeatures().getFeatureByName(featureName);
        if (feature == null) {
            ClientLog.e(LOG_TAG, "updateFeatureWithNewSettings: unknown feature " + featureName);
            return;
        }
        // Only PARALLEL_RINGING passes the targets; other features pass null, which keeps their
        // destinationUri1..n parameters as they are. For example, targets ["a", " ", "b"] become
        // destinationUri1=a and destinationUri2=b.
        HashMap<String, Object> data = featureInfo.toFeatureData(
                "PARALLEL_RINGING".equals(featureName) ? destinationNumbers : null);
        // The status is set separately because toFeatureData leaves out featureName and status.
        feature.setStatus(featureInfo.getParameter("status"));
        feature.setFeatureData(data);
        Data.writeFeatures();
        updateList();
    }

    private void openFeatureDetails(FeatureInfo featureInfo) {
        ClientLog.d(LOG_TAG, "openFeatureDetails " + featureInfo.getParameter("featureName"));
        Bundle arguments = new Bundle();
        // FeatureInfo is Serializable, so it travels in the arguments under "featureInfo", the key
        // the details screen reads.
        arguments.putSerializable("featureInfo", featureInfo);
        if (getActivity() instanceof MainTabletActivity) {
            // tablets: the details go to the detail pane, with the section title
            arguments.putBoolean("hasTitleBar", true);
            ((MainTabletActivity) getActivity()).showDetailFragment(FeatureDetailsFragment.newInstance(arguments));
        } else {
            // handsets: the details take the panel's place until Back
            getFragmentManager().beginTransaction()
                    .replace(getId(), FeatureDetailsFragment.newInstance(arguments))
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * @return the title of the feature's row
     */
    static int getTitleId(String featureName) {
        // featureName must not be null, because a switch on a null String throws
        // NullPointerException. Any name not listed, NIGHT_MODE included, gets the night mode
        // title.
        switch (featureName) {
            case "CALL_FORWARD_UNCONDITIONAL": return R.string.feature_call_forward_unconditional;
            case "CALL_FORWARD_BUSY": return R.string.feature_call_forward_busy;
            case "CALL_FORWARD_NOT_REACHABLE": return R.string.feature_call_forward_not_reachable;
            case "CALL_FORWARD_SELECTIVE": return R.string.feature_call_forward_selective;
            case "CALL_FORWARD_BUSINESS_NUMBER": return R.string.feature_call_forward_business_number;
            case "PARALLEL_RINGING": return R.string.feature_parallel_ringing;
            case "CALL_QUEUE": return R.string.feature_call_queuing;
            // The title is chosen again from UserInfo.isDndModeClient each time the row is drawn.
            case "CENTRALDND": return UserInfo.isDndModeClient() ? R.string.feature_client_dnd : R.string.feature_centraldnd;
            case "CALL_BACK_NUMBER": return R.string.feature_callback_number;
            case "SERVICE_NUMBER": return R.string.feature_service_number;
            case "CALLING_LINE_IDENTIFICATION_RESTRICTION": return R.string.feature_calling_line_identification_restriction;
            case "CALL_COMPLETION_NOT_REACHABLE": return R.string.feature_call_completion_not_reachable;
            case "CALL_COMPLETION_BUSY_SUBSCRIBER": return R.string.feature_call_completion_busy_subscriber;
            default: return R.string.feature_night_mode;
        }
    }

    /**
     * Rows: each feature with its title and state; the first row of a section also shows the
     * section title.
     */
    private static class FeatureAdapter extends BaseAdapter {
        private final Context mContext;
        private final ArrayList<FeatureInfo> mRows = new ArrayList<FeatureInfo>();
        /**
         * The index of the first miscellaneous row; all rows before it are call forwarding.
         */
        private int mCallForwardingCount = 0;

        FeatureAdapter(Context context) {
            mContext = context;
        }

        void setFeatures(ArrayList<FeatureInfo> callForwarding, ArrayList<FeatureInfo> miscellaneous) {
            mRows.clear();
            mRows.addAll(callForwarding);
            mRows.addAll(miscellaneous);
            // For example, two call forwarding and three miscellaneous features give a count of 2,
            // so rows 0 and 2 carry the section titles.
            mCallForwardingCount = callForwarding.size();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public Object getItem(int position) {
            return mRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row keeps its old section title and texts, so every field is set again
            // below.
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.featurepanel_row, parent, false);
            }
            FeatureInfo info = mRows.get(position);
            TextView section = (TextView) view.findViewById(R.id.featureSectionTextView);
            // With no call forwarding features the count is 0, so row 0 matches both tests;
            // position < 0 is false there, and it shows the miscellaneous title.
            if (position == 0 || position == mCallForwardingCount) {
                section.setVisibility(View.VISIBLE);
                section.setText(position < mCallForwardingCount
                        ? R.string.feature_section_call_forwarding : R.string.feature_section_miscellaneous);
            } else {
                section.setVisibility(View.GONE);
            }
            ((TextView) view.findViewById(R.id.featureNameTextView))
                    .setText(getTitleId(info.getParameter("featureName")));
            ((TextView) view.findViewById(R.id.featureStatusTextView))
                    .setText(info.isActive() ? R.string.feature_state_on : R.string.feature_state_off);
            return view;
        }
    }
}
