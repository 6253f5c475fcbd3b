/*
 * Tests how FeatureUtility turns numbered destinationUri parameters of a FeatureInfo into a list
 * and back. Reading collects the indexed keys in ascending order and leaves out the unnumbered
 * key. Writing renumbers the given values from 1 onward in the same object.
 */
package quatezo.android.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FeatureUtilityTest {

    private final FeatureUtility features = new FeatureUtility();

    @Test
    public void targetsAreReadInIndexOrderSkippingGapsIntoANewList() {
        FeatureInfo info = new FeatureInfo();
        // Keys are added out of order with index 2 missing, so the expected result shows that
        // reading follows index order and skips gaps, while the bare destinationUri key is not
        // picked up.
        info.putParameter("destinationUri3", "200");
        info.putParameter("destinationUri1", "mobile");
        info.putParameter("destinationUri", "ignored");

        ArrayList<String> first = features.getDestinationNumbersByFeature(info);
        assertEquals(Arrays.asList("mobile", "200"), first);

        // The returned list is changed here and then a second read still yields two entries, so
        // each call builds a new list rather than exposing stored state.
        first.add("changed");
        assertEquals(2, features.getDestinationNumbersByFeature(info).size());
    }

    @Test
    public void writingTargetsRenumbersDropsBlanksAndRemovesOldOnes() {
        FeatureInfo info = new FeatureInfo();
        info.putParameter("destinationUri1", "old1");
        info.putParameter("destinationUri4", "old4");

        // Of the four inputs, the empty and whitespace-only entries are dropped, so mobile and 300
        // become indices 1 and 2. The old index 4 must disappear even though nothing replaces it.
        FeatureInfo result = features.putDestinationNumbersByFeature(info,
                new ArrayList<String>(Arrays.asList("mobile", "", " ", "300")));

        // The object passed in is changed in place and returned, not copied.
        assertSame(info, result);
        assertEquals("mobile", info.getParameter("destinationUri1"));
        assertEquals("300", info.getParameter("destinationUri2"));
        assertNull(info.getParameter("destinationUri3"));
        assertNull(info.getParameter("destinationUri4"));
    }
}
