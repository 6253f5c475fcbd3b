/*
 * Checks Codecs built per network type from comma-separated server lists and filled up with the
 * remaining codecs. Also checks the expiry time RichPresenceState derives from validFor minutes.
 */
package quatezo.android.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValueTypesTest {

    @Test
    public void codecsKeepServerOrderAndAppendMissingDisabled() {
        Codecs codecs = new Codecs();
        // The list holds an empty entry and a repeated PCMA. G722 and PCMA are expected first, in
        // server order and enabled, with every later codec disabled.
        codecs.add(Codecs.getFromServerList("G722,PCMA,,PCMA".split("\\,", 0), Codec.NetworkType.WIFI));
        // "".split yields one empty string, so the mobile list starts with no codec. addAllMissing
        // is expected to fill it with disabled codecs up to the WIFI list's length.
        codecs.add(Codecs.getFromServerList("".split("\\,", 0), Codec.NetworkType.MOBILE));
        codecs.addAllMissing();

        List<Codec> wifi = codecs.getAsList(Codec.NetworkType.WIFI);
        assertEquals("G722", wifi.get(0).getPalName());
        assertEquals("PCMA", wifi.get(1).getPalName());
        assertTrue(wifi.get(0).isEnabled() && wifi.get(1).isEnabled());
        for (Codec codec : wifi.subList(2, wifi.size())) {
            assertFalse(codec.isEnabled());
        }
        assertEquals(wifi.size(), codecs.getAsList(Codec.NetworkType.MOBILE).size());
        assertFalse(codecs.getAsList(Codec.NetworkType.MOBILE).get(0).isEnabled());
        // "g.722" is expected to find G722, so get does not need the exact pal name. H264 exists
        // only for VIDEO, where it is shown as "H.264".
        assertEquals("G722", codecs.get("g.722", Codec.NetworkType.WIFI).getPalName());
        assertNull(codecs.get("H264", Codec.NetworkType.WIFI));
        assertEquals("H.264", codecs.get("H264", Codec.NetworkType.VIDEO).getDisplayName());
    }

    @Test
    public void richPresenceValidUntilOnlyWithALimit() {
        RichPresenceState state = new RichPresenceState("away");
        // With no validFor the result is 0. With 30, it must be the current time plus 1,800,000
        // ms, bounded by times read before and after the call.
        assertEquals(0L, state.calculateValidUntil());
        state.validFor = 30;
        long before = System.currentTimeMillis();
        long until = state.calculateValidUntil();
        assertTrue(until >= before + 30 * 60000L && until <= System.currentTimeMillis() + 30 * 60000L);
    }
}
