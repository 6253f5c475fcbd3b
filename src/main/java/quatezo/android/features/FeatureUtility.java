/*
 * Serves the features screens. It stores a feature's parallel-ringing targets under the numbered
 * keys destinationUri1 to destinationUri20, either in a FeatureInfo or in the persisted feature.
 * It logs the agent into or out of call queues through the PAL and hands every transaction id to
 * the app module. The mode set by FeaturePanelchandeModeTo is kept in a static flag that isOnline
 * reads. Changes meant for the details screen or the panel go to their current instances and are
 * dropped when those are not open.
 */
package quatezo.android.features;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import SelbeBex.api.PalApi;
import SelbeBex.api.PalCmd;
import SelbeBex.api.PalResult;
import quatezo.android.app.ClientLog;
import quatezo.android.app.FeatureInterface;
import quatezo.android.app.Home;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ModuleManager;
import quatezo.android.datamodel.CallQueue;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Feature;

/**
 * The features module behind FeatureInterface. Parallel-ringing targets are kept in a feature as
 * destinationUri1..20, numbers without the domain, as the details screen reads them from the
 * server's answers. The awaited transaction ids are AppUtility's, so the app and the features
 * screens share one set.
 */
public class FeatureUtility implements FeatureInterface {
    private static final String LOG_TAG = "FeatureUtility";

    /** Highest destinationUri index a feature holds. */
    static final int MAX_DESTINATIONS = 20;

    private static final String DESTINATION_URI = "destinationUri";

    /**
     * Written by FeaturePanelchandeModeTo and read by isOnline. It is volatile so that a read on
     * another thread sees the latest mode. It is false until the first mode change.
     */
    private static volatile boolean sOnline = false;

    /** Whether the features can be changed on the server, as last set by FeaturePanelchandeModeTo. */
    public static boolean isOnline() {
        return sOnline;
    }

    @Override
    public void addTransIds(long transId) {
        // The module keeps no id set of its own, so these three methods all forward to the app
        // interface and share its state.
        ModuleManager.getModuleManager().getAppInterface().addTransIds(transId);
    }

    @Override
    public void removeTransIds(long transId) {
        ModuleManager.getModuleManager().getAppInterface().removeTransIds(transId);
    }

    @Override
    public boolean containsTransIds(long transId) {
        return ModuleManager.getModuleManager().getAppInterface().containsTransIds(transId);
    }

    @Override
    public ArrayList<String> getDestinationNumbersByFeature(FeatureInfo featureInfo) {
        ArrayList<String> numbers = new ArrayList<String>();
        // Scans every index from 1 to 20 and keeps only non-blank values, in index order, so gaps
        // are skipped. For example, destinationUri1="100" and destinationUri3="300" give ["100",
        // "300"].
        for (int i = 1; i <= MAX_DESTINATIONS; i++) {
            String number = featureInfo.getParameter(DESTINATION_URI + i);
            if (number != null && number.trim().length() > 0) {
                numbers.add(number);
            }
        }
        return numbers;
    }

    @Override
    public FeatureInfo putDestinationNumbersByFeature(FeatureInfo featureInfo, ArrayList<String> numbers) {
        // All old slots are removed first so a shorter list leaves no stale higher index.
        // Replacing five targets with two leaves no destinationUri3 to destinationUri5 behind.
        for (int i = 1; i <= MAX_DESTINATIONS; i++) {
            if (featureInfo.getParameter(DESTINATION_URI + i) != null) {
                featureInfo.removeParameter(DESTINATION_URI + i);
            }
        }
        // Blank or null entries do not use up an index, so the stored keys always run without gaps
        // from 1. The 21st non-blank number is logged as an error, and it and every later one are
        // dropped.
        int index = 1;
        for (String number : numbers) {
            if (number == null || number.trim().length() == 0) {
                continue;
            }
            if (index > MAX_DESTINATIONS) {
                ClientLog.e(LOG_TAG, "putDestinationNumbersByFeature: more than " + MAX_DESTINATIONS + " targets");
                break;
            }
            featureInfo.putParameter(DESTINATION_URI + index, number);
            index++;
        }
        return featureInfo;
    }

    @Override
    public void putDestinationNumbers(String featureName, ArrayList<String> numbers) {
        // Applies the same renumbering to the stored feature data instead of a FeatureInfo.
        // Numbers past the 20th are skipped without a log entry. An unknown feature name changes
        // nothing.
        Feature feature = Data.getFeatures().getFeatureByName(featureName);
        if (feature == null) {
            ClientLog.e(LOG_TAG, "putDestinationNumbers: no feature " + featureName);
            return;
        }
        HashMap data = feature.getFeatureData();
        for (int i = 1; i <= MAX_DESTINATIONS; i++) {
            data.remove(DESTINATION_URI + i);
        }
        int index = 1;
        for (String number : numbers) {
            if (number != null && number.trim().length() > 0 && index <= MAX_DESTINATIONS) {
                data.put(DESTINATION_URI + index, number);
                index++;
            }
        }
        // Persists the whole feature list so that the rewritten targets are kept.
        Data.writeFeatures();
    }

    @Override
    public void updateServerCallQueueFromDB(boolean activate, PalResult receiver) {
        PalApi pbx = MobileClientApp.getPalApi();
        if (pbx == null) {
            ClientLog.e(LOG_TAG, "updateServerCallQueueFromDB: no PAL");
            return;
        }
        List<String> queueIds = Data.getCallQueues().getCallQueueLoggedInQueueIds(true);
        // The id is registered before the command is sent, so containsTransIds already recognises
        // the answer when it arrives.
        long transId = Home.getTransactionId();
        addTransIds(transId);
        // Logs in only when activating with at least one queue; activating with none sends a
        // logout instead. With queues "7" and "9" the parameter is
        // <queueIds><queueId>7</queueId><queueId>9</queueId></queueIds>.
        if (activate && !queueIds.isEmpty()) {
            StringBuilder params = new StringBuilder("<queueIds>");
            for (String queueId : queueIds) {
                params.append("<queueId>").append(queueId).append("</queueId>");
            }
            params.append("</queueIds>");
            ClientLog.d(LOG_TAG, "agentLogin to " + queueIds.size() + " queues");
            pbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction("agentLogin", params.toString()), receiver);
        } else {
            ClientLog.d(LOG_TAG, "agentLogout");
            pbx.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction("agentLogout"), receiver);
        }
    }

    @Override
    public FeatureInfo changeCallQueuesAgentState(CallQueue.AgentState state, boolean selected, FeatureInfo featureInfo,
            String queueId) {
        // The feature keeps each queue's state under its queue id; an unselected queue is out.
        CallQueue.AgentState newState = selected ? state : CallQueue.AgentState.LOGGED_OUT;
        // The value is the enum constant's string form, for example LOGGED_OUT for an unselected
        // queue.
        featureInfo.putParameter(queueId, newState.toString());
        return featureInfo;
    }

    @Override
    public void updateFeatureWithNewNumber(String number, String description) {
        FeatureDetailsFragment details = FeatureDetailsFragment.getInstance();
        // Without an open details screen the number is logged and lost.
        if (details == null) {
            ClientLog.e(LOG_TAG, "updateFeatureWithNewNumber: no details screen");
            return;
        }
        details.updateFeatureWithNewNumber(number, description);
    }

    @Override
    public void clearFeatureDetailsInThread() {
        // Answers to transactions of the former session are not awaited any more.
        ModuleManager.getModuleManager().getAppInterface().clearTransIds();
    }

    @Override
    public void updateOfflineFeatureList() {
        if (FeaturePanel.featurePanelInstance != null) {
            FeaturePanel.featurePanelInstance.updateList();
        }
    }

    @Override
    public void FeaturePanelchandeModeTo(String mode) {
        ClientLog.i(LOG_TAG, "feature panel mode " + mode);
        // Only the exact, case-sensitive string "ONLINE" makes the features changeable; any other
        // mode, including null, sets offline.
        sOnline = "ONLINE".equals(mode);
        if (FeaturePanel.featurePanelInstance != null) {
            FeaturePanel.featurePanelInstance.updateUI();
        }
    }
}
