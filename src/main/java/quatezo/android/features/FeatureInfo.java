package quatezo.android.features;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quatezo.android.datamodel.Feature;

/**
 * The settings of one PBX feature as the feature screens show and change them: a bag of string
 * parameters ("featureName", "status", "destinationUri", ...). It is handed to
 * FeatureDetailsFragment as the Serializable argument "featureInfo".
 */
public class FeatureInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private HashMap<String, String> mParameters = new HashMap<String, String>();

    public FeatureInfo() {
    }

    /**
     * Builds the parameters from a stored feature: its name, its status and every data entry
     * with a string value. The business-number white list (a list under "whiteList") becomes
     * number1..n, the keys FeatureDetailsFragment reads; other lists (the DND device ids) are
     * left out, as the DND devices are kept in UserInfo. The targets destinationUri and
     * destinationUri1..n lose their "@domain", as in the details screen's query answers, since
     * the domain is appended again when a change is sent.
     */
    public FeatureInfo(Feature feature) {
        HashMap data = feature.getFeatureData();
        if (data != null) {
            for (Object key : data.keySet()) {
                Object value = data.get(key);
                if (value instanceof String) {
                    String text = (String) value;
                    if (key.toString().matches("destinationUri\\d*") && text.lastIndexOf('@') > 0) {
                        text = text.substring(0, text.lastIndexOf('@'));
                    }
                    mParameters.put(key.toString(), text);
                } else if ("whiteList".equals(key) && value instanceof List) {
                    int i = 1;
                    for (Object number : (List) value) {
                        mParameters.put("number" + i, String.valueOf(number));
                        i++;
                    }
                }
            }
        }
        mParameters.put("featureName", feature.getFeatureName());
        mParameters.put("status", feature.getStatus());
    }

    /**
     * @return a copy holding the same parameters, to be changed without changing this one
     */
    public FeatureInfo copy() {
        FeatureInfo copy = new FeatureInfo();
        copy.mParameters.putAll(mParameters);
        return copy;
    }

    /**
     * @return the value, or null when the parameter is not set
     */
    public String getParameter(String key) {
        return mParameters.get(key);
    }

    public void putParameter(String key, String value) {
        mParameters.put(key, value);
    }

    public void removeParameter(String key) {
        mParameters.remove(key);
    }

    /**
     * @return the live map of all parameters; changes to it change this object
     */
    public Map<String, String> getParametersAll() {
        return mParameters;
    }

    /**
     * The inverse of FeatureInfo(Feature): the data to store in a Feature. featureName and status
     * are left out (the Feature holds them itself), number1..n become the "whiteList" list, and
     * when destinationNumbers is given the targets destinationUri1..n are replaced by it, in its
     * order, blank entries skipped.
     */
    public HashMap<String, Object> toFeatureData(ArrayList<String> destinationNumbers) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        ArrayList<String> whiteList = new ArrayList<String>();
        for (Map.Entry<String, String> entry : mParameters.entrySet()) {
            String key = entry.getKey();
            if (key.equals("featureName") || key.equals("status"))
                continue;
            if (key.matches("number\\d+"))
                continue;
            if (destinationNumbers != null && key.matches("destinationUri\\d+"))
                continue;
            data.put(key, entry.getValue());
        }
        for (int i = 1; mParameters.containsKey("number" + i); i++) {
            whiteList.add(mParameters.get("number" + i));
        }
        if (!whiteList.isEmpty()) {
            data.put("whiteList", whiteList);
        }
        if (destinationNumbers != null) {
            int k = 1;
            for (String number : destinationNumbers) {
                if (number == null || number.trim().isEmpty())
                    continue;
                data.put("destinationUri" + k, number);
                k++;
            }
        }
        return data;
    }

    /**
     * @return true if the status parameter is ACTIVE
     */
    public boolean isActive() {
        return "ACTIVE".equals(mParameters.get("status"));
    }
}
