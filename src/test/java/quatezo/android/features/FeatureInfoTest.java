package quatezo.android.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import quatezo.android.datamodel.Feature;
import quatezo.android.datamodel.Features;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeatureInfoTest {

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
    public void builtFromFeatureWithWhiteListAsNumbersAndAbsentKeysNull() {
        FeatureInfo info = new FeatureInfo(feature("CALL_FORWARD_BUSINESS_NUMBER", "ACTIVE",
                "destinationUri", "voicemail",
                "whiteList", Arrays.asList("100", "200"),
                "devId", Arrays.asList("d1")));

        assertEquals("CALL_FORWARD_BUSINESS_NUMBER", info.getParameter("featureName"));
        assertEquals("ACTIVE", info.getParameter("status"));
        assertEquals("voicemail", info.getParameter("destinationUri"));
        assertEquals("100", info.getParameter("number1"));
        assertEquals("200", info.getParameter("number2"));
        assertNull(info.getParameter("number3"));
        assertNull(info.getParameter("devId"));
        assertNull(info.getParameter("timeout"));
        assertTrue(info.isActive());

        // the map is live: FeatureDetailsFragment writes cacheLocalValues through it
        info.getParametersAll().put("cacheLocalValues", "true");
        assertEquals("true", info.getParameter("cacheLocalValues"));
        info.removeParameter("destinationUri");
        assertNull(info.getParameter("destinationUri"));
    }

    @Test
    public void featureDataRoundTripAndParallelRingingTargetsReplaced() {
        FeatureInfo info = new FeatureInfo(feature("PARALLEL_RINGING", "INACTIVE",
                "destinationUri1", "old1", "destinationUri2", "old2", "whiteList", Arrays.asList("7")));

        HashMap<String, Object> kept = info.toFeatureData(null);
        assertEquals("old1", kept.get("destinationUri1"));
        assertEquals(Arrays.asList("7"), kept.get("whiteList"));
        assertFalse(kept.containsKey("featureName"));
        assertFalse(kept.containsKey("status"));
        assertFalse(kept.containsKey("number1"));

        HashMap<String, Object> replaced = info.toFeatureData(new ArrayList<>(Arrays.asList("mobile", " ", "123")));
        assertEquals("mobile", replaced.get("destinationUri1"));
        assertEquals("123", replaced.get("destinationUri2"));
        assertFalse(replaced.containsKey("destinationUri3"));

        Feature back = feature("PARALLEL_RINGING", "INACTIVE");
        back.setFeatureData(replaced);
        assertEquals("123", new FeatureInfo(back).getParameter("destinationUri2"));
        assertEquals("7", new FeatureInfo(back).getParameter("number1"));
    }

    @Test
    public void survivesParcelledBundle() {
        FeatureInfo info = new FeatureInfo(feature("CALL_FORWARD_NOT_REACHABLE", "ACTIVE", "timeout", "20000"));
        Bundle bundle = new Bundle();
        bundle.putSerializable("featureInfo", info);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        FeatureInfo copy = (FeatureInfo) restored.getSerializable("featureInfo");
        assertEquals("20000", copy.getParameter("timeout"));
        assertEquals("CALL_FORWARD_NOT_REACHABLE", copy.getParameter("featureName"));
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

        ArrayList<FeatureInfo> cf = group.getCallForwardingFeatures();
        assertEquals(2, cf.size());
        assertEquals("CALL_FORWARD_UNCONDITIONAL", cf.get(0).getParameter("featureName"));
        assertEquals("CALL_FORWARD_BUSY", cf.get(1).getParameter("featureName"));
        ArrayList<FeatureInfo> misc = group.getMiscellaneousFeatures();
        assertEquals(2, misc.size());
        assertEquals("PARALLEL_RINGING", misc.get(0).getParameter("featureName"));
        assertEquals("NIGHT_MODE", misc.get(1).getParameter("featureName"));

        assertNull(group.getFeatureInfo("MOBILE_CONTROL"));
        assertEquals("ACTIVE", group.getFeatureInfo("CALL_FORWARD_BUSY").getParameter("status"));
        assertTrue(FeatureGroup.isCallForwarding("CALL_FORWARD_SELECTIVE"));
        assertFalse(FeatureGroup.isCallForwarding("PARALLEL_RINGING"));
    }
}
