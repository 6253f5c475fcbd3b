package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import quatezo.android.app.ClientLog;
import quatezo.android.app.UserInfo;
import quatezo.android.service.ResponseDataList;

/**
 * Holds one Feature per feature name. Adding a feature whose name is already present replaces the
 * old entry.
 */
public class Features
{
	final static String LOG_TAG = Features.class.getSimpleName();

	public final static String FEATURE_VIDEO = "UC_VIDEO";
	public final static String FEATURE_PRESENCE = "PRESENCE";

	public final static String FEATURE_RICH_PRESENCE = "RICH_PRESENCE";
	public final static String FEATURE_COLLABORATION = "UC_COLLABORATION";
	public final static String FEATURE_INSTANT_MESSAGING = "UC_INSTANT_MESSAGING";
	public final static String FEATURE_PARALLEL_RINGING = "PARALLEL_RINGING";
	public final static String FEATURE_CENTRALDND = "CENTRALDND";
	public final static String FEATURE_CALL_FORWARD_UNCONDITIONAL = "CALL_FORWARD_UNCONDITIONAL";
	public final static String FEATURE_RECORDING = "VOICE_RECORDING";
	public final static String FEATURE_THIRD_PARTY_CALL_CONTROL = "CSTA_THIRD_PARTY_CALL_CONTROL";
	public final static String FEATURE_VOICE_MAIL = "VOICE_MAIL";
	public final static String FEATURE_FAX_MAIL = "FAX_MAIL";
	public final static String FEATURE_CALL_FORWARD_NOT_REACHABLE = "CALL_FORWARD_NOT_REACHABLE";
	public final static String FEATURE_CALL_FORWARD_BUSY = "CALL_FORWARD_BUSY";
	public final static String FEATURE_CALL_FORWARD_SELECTIVE = "CALL_FORWARD_SELECTIVE";
	public final static String FEATURE_NIGHT_MODE = "NIGHT_MODE";
	public final static String FEATURE_CALL_QUEUE = "CALL_QUEUE";
	public final static String FEATURE_CALLING_LINE_IDENTIFICATION_RESTRICTION = "CALLING_LINE_IDENTIFICATION_RESTRICTION";
	public final static String FEATURE_CALL_COMPLETION_NOT_REACHABLE = "CALL_COMPLETION_NOT_REACHABLE";
	public final static String FEATURE_CALL_COMPLETION_BUSY_SUBSCRIBER = "CALL_COMPLETION_BUSY_SUBSCRIBER";
	public final static String FEATURE_CALL_FORWARD_BUSINESS_NUMBER = "CALL_FORWARD_BUSINESS_NUMBER";
	public final static String FEATURE_SERVICE_NUMBER = "SERVICE_NUMBER";
	public final static String FEATURE_CALLBACK_NUMBER = "CALL_BACK_NUMBER";
	public final static String FEATURE_MOBILE_OFFICE = "MOBILE_OFFICE";
	public final static String FEATURE_MOBILE_CONTROL = "MOBILE_CONTROL";

	/**
	 * A ConcurrentHashMap accepts no null keys or values, so every stored feature needs a non-null
	 * name.
	 */
	private ConcurrentHashMap<String, Feature> mFeatureMap = new ConcurrentHashMap<String, Feature>();

	/**
	 * Constructor with list of features.
	 * 
	 * @param featureData list of features
	 */
	public Features(ResponseDataList featureData)
	{
		for (int i = 0; i < featureData.length(); i++)
		{
			// Each row's name and status become Feature fields. The remaining row fields become
			// the feature data.
			String featureName = featureData.getValueAtIndex(i, "featureName");
			String featureStatus = featureData.getValueAtIndex(i, "status");

			// get all fields 
			HashMap fields = new HashMap<>(featureData.getHashMapAtIndex(i));

			// convert devIds list
			if (featureName.equals(FEATURE_CENTRALDND))
			{
				// check if devIds are available 
				List<String> devIds = featureData.getArray("dndDevIds.devId");
				// The list is only put when it is non-empty. Otherwise the copied row fields stay
				// as they were.
				if (devIds.size() > 0)
					fields.put("devId", devIds);
			}

			// convert whitelist list
			if (featureName.equals(FEATURE_CALL_FORWARD_BUSINESS_NUMBER))
			{
				// check if whitelist numbers are available 
				List<String> numbers = featureData.getArray("whiteList.number");
				if (numbers.size() > 0)
					fields.put("whiteList", numbers);
			}

			// delete featureName and status from list of fields
			fields.remove("featureName");
			// These two keys are dropped because they already live in the Feature itself, not in
			// its data.
			fields.remove("status");

			// create the feature item, add to list of features
			if (!featureName.isEmpty())
			{
				// Rows with an empty name are skipped entirely, including the DND handling below.
				Feature feature = new Feature(featureName, featureStatus);
				feature.setFeatureData(fields);
				add(feature);

				ClientLog.i(LOG_TAG, "feature " + featureName + " status=" + featureStatus);

				// special case: set DND mode and devices
				if (featureName.equals(FEATURE_CENTRALDND))
				{
					ClientLog.i(LOG_TAG, "read DND mode and devices");

					// set mode
					String mode = feature.getFeatureData("mode");
					// An empty mode leaves the DND mode currently in UserInfo unchanged.
					if (!mode.isEmpty())
						UserInfo.setDndMode(mode);

					// set list of devices
					UserInfo.clearDndDevices();
					// The device list is cleared first, so a feature without "devId" data leaves
					// no DND devices.
					List<String> devices = feature.getFeatureDataList("devId");
					for (String device : devices)
						UserInfo.addDndDevice(device);

					// Persisted only after both the mode and the devices have been updated.
					UserInfo.makePersistant();
				}
			}
		}
	}

	/**
	 * Empty constructor.
	 */
	public Features()
	{
	}

	/**
	 * Adds a feature to the list.
	 * 
	 * @param feature feature to add
	 */
	public void add(Feature feature)
	{
		ClientLog.d(LOG_TAG, "add feature=" + feature.getFeatureName() + "/" + feature.getFeatureCode());

		// Listeners are notified on every add, including once per row in the list constructor.
		mFeatureMap.put(feature.getFeatureName(), feature);
		Data.onFeaturesChanged();
	}

	/**
	 * Merges one feature to the feature list.
	 * 
	 * @param feature feature to merge
	 */
	public void merge(Feature feature)
	{
		ClientLog.d(LOG_TAG, "merge feature " + feature.getFeatureName() + "/" + feature.getFeatureCode());

		// On an existing feature, merge only updates the code. Status and data are kept, and an
		// empty code never overwrites.
		Feature existingFeature = mFeatureMap.get(feature.getFeatureName());

		// add feature if it is not yet in the list
		if (existingFeature == null)
		{
			add(feature);
			return;
		}

		// feature already in the list - merge the feature
		if (!feature.getFeatureCode().isEmpty())
			existingFeature.setFeatureCode(feature.getFeatureCode());
	}

	/**
	 * Removes a feature from the list.
	 * 
	 * @param featureName name of the feature to remove
	 */
	public void remove(String featureName)
	{
		// Unlike add, removal does not call Data.onFeaturesChanged.
		if (mFeatureMap.containsKey(featureName))
			mFeatureMap.remove(featureName);
	}

	/**
	 * Gets the list of all features.
	 * 
	 * @return array list of all features
	 */
	public ArrayList<Feature> getAll()
	{
		// Returns a copy of the map values, in no defined order.
		return new ArrayList<Feature>(mFeatureMap.values());
	}

	/**
	 * Merges a new feature list to the current list.
	 * 
	 * @param newFeatures feature list to merge
	 */
	public void mergeFeatures(Features newFeatures)
	{
		// remove non-existing features
		for (String featureName : getFeatureNameList())
		{
			// do not remove CALL_QUEUE
			if (featureName.equals(FEATURE_CALL_QUEUE))
				continue;

			// remove if not included in new features
			if (newFeatures.getFeatureByName(featureName) == null)
				mFeatureMap.remove(featureName);
		}

		// add new features
		for (Feature feature : newFeatures.getAll())
		{
			// The existing Feature object is updated in place, so holders of it see the new status
			// and data while its code is kept. Features missing from the new list were removed
			// above, except CALL_QUEUE. Neither removals nor in-place updates notify listeners;
			// only new features do, through add.
			if (mFeatureMap.containsKey(feature.getFeatureName()))
			{
				// use status and feature data from new feature
				Feature f = mFeatureMap.get(feature.getFeatureName());
				f.setStatus(feature.getStatus());
				f.setFeatureData(feature.getFeatureData());
			}
			else
			{
				// add to list
				add(feature);
			}
		}
	}

	/**
	 * Gets a feature by its name.
	 * 
	 * @param featureName feature name
	 * @return feature object or null
	 */
	public Feature getFeatureByName(String featureName)
	{
		// Returns null when no feature has this name.
		return mFeatureMap.get(featureName);
	}

	/**
	 * Gets a list of all feature names.
	 * 
	 * @return list of feature names
	 */
	public List<String> getFeatureNameList()
	{
		// Returns a snapshot of the keys, so mergeFeatures can remove map entries while looping
		// over it.
		return Collections.list(mFeatureMap.keys());
	}
}
