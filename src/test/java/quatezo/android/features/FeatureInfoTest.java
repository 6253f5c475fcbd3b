/*
 * Checks that FeatureGroup.update sorts a Features list into sections. The call forwards go into
 * one list and parallel ringing and night mode into a miscellaneous list. The expected order
 * differs from the insertion order, so the order is set by the group. MOBILE_CONTROL is in neither
 * of the two lists checked.
 */
package quatezo.android.features;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;

import quatezo.android.datamodel.Feature;
import quatezo.android.datamodel.Features;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeatureInfoTest {

    /**
     * Reads keyValues as key, value pairs, so ("a", 1) puts a mapped to 1. An odd count throws on
     * the last key. The calls here pass none, so every feature gets an empty data map.
     */
    private static Feature feature(String name, String status, Object... keyValues) {
        Feature f = new Feature(name, status);
        HashMap data = new HashMap();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        f.setFeatureData(data);
        return f;
    }

    @Test
    public void groupListsSettableFeaturesInSectionOrder() {
        Features features = new Features();
        features.add(feature("NIGHT_MODE", "INACTIVE"));
        features.add(feature("MOBILE_CONTROL", "ACTIVE"));
        features.add(feature("CALL_FORWARD_BUSY", "ACTIVE"));
        features.add(feature("PARALLEL_RINGING", "ACTIVE"));
        features.add(feature("CALL_FORWARD_UNCONDITIONAL", "INACTIVE"));

        FeatureGroup group = new FeatureGroup();
        group.update(features);

        // BUSY was added before UNCONDITIONAL, yet UNCONDITIONAL is expected first.
        ArrayList<FeatureInfo> cf = group.getCallForwardingFeatures();
        assertEquals(2, cf.size());
        assertEquals("CALL_FORWARD_UNCONDITIONAL", cf.get(0).getParameter("featureName"));
        assertEquals("CALL_FORWARD_BUSY", cf.get(1).getParameter("featureName"));
        ArrayList<FeatureInfo> misc = group.getMiscellaneousFeatures();
        assertEquals(2, misc.size());
        // PARALLEL_RINGING was added after NIGHT_MODE but is listed before it.
        assertEquals("PARALLEL_RINGING", misc.get(0).getParameter("featureName"));
        assertEquals("NIGHT_MODE", misc.get(1).getParameter("featureName"));
    }
}
