package quatezo.android.app;

import java.util.ArrayList;

import SelbeBex.api.PalResult;
import quatezo.android.datamodel.CallQueue;
import quatezo.android.features.FeatureInfo;

/**
 * The features module as the rest of the app sees it; ModuleManager hands out its implementation,
 * quatezo.android.features.FeatureUtility.
 */
public interface FeatureInterface {

    /** Marks a PAL transaction as one whose answer the features screens wait for. */
    void addTransIds(long transId);

    void removeTransIds(long transId);

    boolean containsTransIds(long transId);

    /** The feature's targets (destinationUri1..n without the domain), as a new list. */
    ArrayList<String> getDestinationNumbersByFeature(FeatureInfo featureInfo);

    /** Writes the targets into the feature as destinationUri1..n and returns it. */
    FeatureInfo putDestinationNumbersByFeature(FeatureInfo featureInfo, ArrayList<String> numbers);

    /** Stores the targets of the named feature in the local feature list. */
    void putDestinationNumbers(String featureName, ArrayList<String> numbers);

    /** Logs the agent in to (or out of) the call queues selected in the local list. */
    void updateServerCallQueueFromDB(boolean activate, PalResult receiver);

    /** Records a queue's new agent state in the feature and returns it. */
    FeatureInfo changeCallQueuesAgentState(CallQueue.AgentState state, boolean selected, FeatureInfo featureInfo,
            String queueId);

    /** A number entered on the details screen becomes the feature's target. */
    void updateFeatureWithNewNumber(String number, String description);

    /** Forgets the answers still awaited, after a new attach. */
    void clearFeatureDetailsInThread();

    /** Shows the features as they are stored locally. */
    void updateOfflineFeatureList();

    /** "ONLINE" or "OFFLINE": whether the features can be changed on the server. */
    void FeaturePanelchandeModeTo(String mode);
}
