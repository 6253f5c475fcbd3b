/*
 * Checks the rule that grades the connection as none, poor or good from connectivity, network
 * type, Wi-Fi signal and whether VoIP may use mobile data. Also checks the signal statistics,
 * which collect samples until read and then report them as XML and start a new period.
 */
package quatezo.android.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The network availability decision and the Wi-Fi statistics reported at attach.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkAvailabilityTest {

    @Test
    public void decide_noConnectionWifiLevelAndMobileRules() {
        // Without a connection the result is NONE even with a strong signal.
        assertEquals(NetworkAvailability.Level.NONE, NetworkAvailability.decide(false, true, 100, true));
        // Wi-Fi: the switch level itself is still good, one below is poor
        assertEquals(NetworkAvailability.Level.GOOD,
                NetworkAvailability.decide(true, true, NetworkAvailability.RSSI_SWITCH_LEVEL, false));
        assertEquals(NetworkAvailability.Level.POOR,
                NetworkAvailability.decide(true, true, NetworkAvailability.RSSI_SWITCH_LEVEL - 1, true));
        // mobile: only when VoIP is allowed on it
        assertEquals(NetworkAvailability.Level.GOOD, NetworkAvailability.decide(true, false, 0, true));
        // On mobile the signal value plays no part; only the last flag decides.
        assertEquals(NetworkAvailability.Level.NONE, NetworkAvailability.decide(true, false, 0, false));
    }

    @Test
    public void rssiStatistics_reportAndStartNewPeriod() {
        // The statistics are static and outlive a test, so one read empties them first.
        RssiStatistics.get(); // drop samples of earlier tests
        // A period without samples reports an empty string.
        assertEquals("", RssiStatistics.get());

        RssiStatistics.add(70);
        RssiStatistics.add(30);
        RssiStatistics.add(50);
        String xml = RssiStatistics.get();
        assertTrue(xml, xml.contains("<samples>3</samples>"));
        assertTrue(xml, xml.contains("<min>30</min>"));
        assertTrue(xml, xml.contains("<max>70</max>"));
        assertTrue(xml, xml.contains("<average>50</average>"));
        // Only 30 of the three samples counts as below, so the switch level lies above 30 and at
        // most 50.
        assertTrue(xml, xml.contains("<below_switch_level>1</below_switch_level>"));

        // The read before this one ended the period.
        assertEquals("", RssiStatistics.get());
        RssiStatistics.add(90);
        // Min 90 shows the earlier 30 was dropped with the old period.
        assertTrue(RssiStatistics.get().contains("<min>90</min>"));
    }
}
