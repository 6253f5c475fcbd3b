package quatezo.android.voip;

/**
 * Wi-Fi signal statistics gathered while network availability is propagated (NetworkAvailability).
 * They are reported to the server inside the hocis part of the attach parameters; each report
 * covers the samples since the previous one.
 */
public class RssiStatistics {

    private static int sSamples = 0;
    private static int sSum = 0;
    private static int sMin = 0;
    private static int sMax = 0;
    private static int sBelowSwitchLevel = 0;

    /**
     * @param level signal level in percent (0..100)
     */
    static synchronized void add(int level) {
        if (sSamples == 0) {
            sMin = level;
            sMax = level;
        } else {
            sMin = Math.min(sMin, level);
            sMax = Math.max(sMax, level);
        }
        sSamples++;
        sSum += level;
        if (level < NetworkAvailability.RSSI_SWITCH_LEVEL) {
            sBelowSwitchLevel++;
        }
    }

    /**
     * The XML fragment for the hocis parameters, empty when no sample was taken. Starts a new
     * period.
     */
    public static synchronized String get() {
        if (sSamples == 0) {
            return "";
        }
        String xml = "<rssi_statistics>"
                + "<samples>" + sSamples + "</samples>"
                + "<min>" + sMin + "</min>"
                + "<max>" + sMax + "</max>"
                + "<average>" + (sSum / sSamples) + "</average>"
                + "<below_switch_level>" + sBelowSwitchLevel + "</below_switch_level>"
                + "</rssi_statistics>";
        sSamples = 0;
        sSum = 0;
        sBelowSwitchLevel = 0;
        return xml;
    }
}
