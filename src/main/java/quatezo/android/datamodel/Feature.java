package quatezo.android.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import quatezo.android.app.ClientLog;
import quatezo.android.database.FeaturesTable;

/**
 * One server feature (e.g. "CENTRALDND", "MOBILE_CONTROL") with its status, its feature code and
 * the rest of its server fields. Data values are Strings, or Lists of Strings for repeated values
 * (devId, whiteList).
 */
public class Feature
{
	private static final String LOG_TAG = Feature.class.getSimpleName();

	public static final String STATUS_ACTIVE = "ACTIVE";

	private final String mFeatureName;
	private String mStatus;
	private String mFeatureCode = "";
	private HashMap mFeatureData = new HashMap();

	public Feature(String featureName, String status)
	{
		mFeatureName = featureName != null ? featureName : "";
		mStatus = status != null ? status : "";
	}

	public String getFeatureName()
	{
		return mFeatureName;
	}

	public String getStatus()
	{
		return mStatus;
	}

	public void setStatus(String status)
	{
		mStatus = status != null ? status : "";
	}

	public boolean isActive()
	{
		return STATUS_ACTIVE.equalsIgnoreCase(mStatus);
	}

	public String getFeatureCode()
	{
		return mFeatureCode;
	}

	public void setFeatureCode(String featureCode)
	{
		mFeatureCode = featureCode != null ? featureCode : "";
	}

	public HashMap getFeatureData()
	{
		return mFeatureData;
	}

	public void setFeatureData(HashMap featureData)
	{
		mFeatureData = featureData != null ? featureData : new HashMap();
	}

	/**
	 * The String value of a data field; "" if it is missing or is a list.
	 */
	public String getFeatureData(String key)
	{
		Object value = mFeatureData.get(key);
		return (value instanceof String) ? (String) value : "";
	}

	/**
	 * The values of a list field as a new list; a plain non-empty String gives a list of one, a
	 * missing field an empty list.
	 */
	public List<String> getFeatureDataList(String key)
	{
		List<String> list = new ArrayList<String>();
		Object value = mFeatureData.get(key);

		if (value instanceof List)
		{
			for (Object item : (List) value)
				list.add(String.valueOf(item));
		}
		else if (value instanceof String && !((String) value).isEmpty())
		{
			list.add((String) value);
		}
		return list;
	}

	/**
	 * The row of the features table; the data fields are stored as one JSON object.
	 */
	public ContentValues toContentValues()
	{
		JSONObject data = new JSONObject();
		try
		{
			for (Object entry : mFeatureData.entrySet())
			{
				Map.Entry e = (Map.Entry) entry;
				Object value = e.getValue();
				if (value instanceof List)
					data.put(String.valueOf(e.getKey()), new JSONArray((List) value));
				else
					data.put(String.valueOf(e.getKey()), value == null ? "" : String.valueOf(value));
			}
		}
		catch (JSONException ex)
		{
			ClientLog.e(LOG_TAG, "toContentValues: " + ex.getMessage());
		}

		ContentValues values = new ContentValues();
		values.put(FeaturesTable.COLUMN_NAME, mFeatureName);
		values.put(FeaturesTable.COLUMN_STATUS, mStatus);
		values.put(FeaturesTable.COLUMN_CODE, mFeatureCode);
		values.put(FeaturesTable.COLUMN_DATA, data.toString());
		return values;
	}

	public static Feature fromCursor(Cursor c)
	{
		Feature feature = new Feature(DbValues.getString(c, FeaturesTable.COLUMN_NAME),
				DbValues.getString(c, FeaturesTable.COLUMN_STATUS));
		feature.setFeatureCode(DbValues.getString(c, FeaturesTable.COLUMN_CODE));

		HashMap<String, Object> data = new HashMap<String, Object>();
		String json = DbValues.getString(c, FeaturesTable.COLUMN_DATA);
		if (!json.isEmpty())
		{
			try
			{
				JSONObject object = new JSONObject(json);
				Iterator<String> keys = object.keys();
				while (keys.hasNext())
				{
					String key = keys.next();
					JSONArray array = object.optJSONArray(key);
					if (array != null)
					{
						List<String> list = new ArrayList<String>();
						for (int i = 0; i < array.length(); i++)
							list.add(array.optString(i));
						data.put(key, list);
					}
					else
						data.put(key, object.optString(key));
				}
			}
			catch (JSONException ex)
			{
				ClientLog.e(LOG_TAG, "fromCursor: bad data of " + feature.getFeatureName() + ": " + ex.getMessage());
			}
		}
		feature.setFeatureData(data);
		return feature;
	}
}
