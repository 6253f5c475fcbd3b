/*
 * Checks ServerInfo's static feature switches and its dial checksum. isServerFeatureAvailable
 * combines licences with switches. VOIP and HOCIS follow the mobile communicator licence, and
 * CALL_BACK, CALL_THROUGH and TRANSFER_GSM_CALL follow the mobile office licence. Each of these
 * features can then be turned off, or on, by its own setter.
 */
package quatezo.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServerInfoTest {

	@Before
	public void setUp() {
		// ServerInfo keeps static state from one test to the next, so each test starts here with
		// no licences and default switches.
		ServerInfo.clearServerInfo();
	}

	@Test
	public void callModesFollowLicencesAndSwitches() {
		assertFalse(ServerInfo.isServerFeatureAvailable("VOIP"));
		ServerInfo.setMobileCommunicatorLicenseAvailability(true);
		assertTrue(ServerInfo.isServerFeatureAvailable("VOIP"));
		assertTrue(ServerInfo.isServerFeatureAvailable("HOCIS"));
		ServerInfo.setPureMobileCommunicator(true);
		assertFalse(ServerInfo.isServerFeatureAvailable("HOCIS"));
		ServerInfo.setShowVoIP(false);
		assertFalse(ServerInfo.isServerFeatureAvailable("VOIP"));

		assertFalse(ServerInfo.isServerFeatureAvailable("CALL_BACK"));
		ServerInfo.setMobileOfficeLicenseAvailability(true);
		assertTrue(ServerInfo.isServerFeatureAvailable("CALL_BACK"));
		assertTrue(ServerInfo.isServerFeatureAvailable("CALL_THROUGH"));
		// Transferring a GSM call needs its own switch on top of the licence.
		assertFalse(ServerInfo.isServerFeatureAvailable("TRANSFER_GSM_CALL"));
		ServerInfo.setTransferGSMCall(true);
		assertTrue(ServerInfo.isServerFeatureAvailable("TRANSFER_GSM_CALL"));
		ServerInfo.setShowCallThrough(false);
		assertFalse(ServerInfo.isServerFeatureAvailable("CALL_THROUGH"));
	}

	@Test
	public void checksumIsFourDigitsOfTheNumberAndHash() {
		String checksum = ServerInfo.calculateChecksum("004930123", "abc");
		assertTrue(checksum.matches("[0-9]{4}"));
		// Spaces and dashes are stripped before hashing, so both spellings of the number give one
		// checksum.
		assertEquals(checksum, ServerInfo.calculateChecksum("0049 30-123", "abc"));
		String md5 = MD5.encrypt("004930123:abc");
		// The checksum takes the first eight hex digits of the MD5 of "number:hash", reduces them
		// mod 10000 and pads to four digits; were those digits "00000031", 49 would give "0049".
		assertEquals(String.format("%04d", Long.parseLong(md5.substring(0, 8), 16) % 10000), checksum);
		try {
			// A * in the number makes calculateChecksum throw NumberFormatException instead of
			// returning a checksum.
			ServerInfo.calculateChecksum("0049*30", "abc");
			fail("a number with * has no checksum");
		} catch (NumberFormatException expected) {
		}
	}
}
