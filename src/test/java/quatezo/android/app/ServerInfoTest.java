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

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServerInfoTest {

	@Before
	public void setUp() {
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
		assertEquals(checksum, ServerInfo.calculateChecksum("0049 30-123", "abc"));
		String md5 = MD5.encrypt("004930123:abc");
		assertEquals(String.format("%04d", Long.parseLong(md5.substring(0, 8), 16) % 10000), checksum);
		try {
			ServerInfo.calculateChecksum("0049*30", "abc");
			fail("a number with * has no checksum");
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void provisionedTextValues() {
		ServerInfo.setNormalizeGreater(" 5 ");
		assertEquals(5, ServerInfo.getNormalizeGreater());
		ServerInfo.setNormalizeGreater("abc");
		assertEquals(0, ServerInfo.getNormalizeGreater());

		ServerInfo.setEmergencyNumbers("911, 112,,");
		assertEquals(Arrays.asList("911", "112"), ServerInfo.getEmergencyNumbers());
		assertFalse(ServerInfo.getEmergencyNumbers().contains("11"));

		ServerInfo.setContactsModifiedOn(5000);
		assertEquals(Long.valueOf(0), ServerInfo.getContactsModifiedOn());
		ServerInfo.sethasModifiedOnFilter(true);
		assertEquals(Long.valueOf(5000), ServerInfo.getContactsModifiedOn());

		assertTrue(ServerInfo.isFirstAttach());
		ServerInfo.setDomainName("example.com");
		assertFalse(ServerInfo.isFirstAttach());
		ServerInfo.clearServerInfo();
		assertTrue(ServerInfo.isFirstAttach());

		assertFalse(ServerInfo.hasLdap());
		ServerInfo.LdapServerInfo ldap = new ServerInfo.LdapServerInfo();
		ldap.host = "ldap.example.com";
		ServerInfo.setLdapServerInfo(ldap);
		assertTrue(ServerInfo.hasLdap());
		assertFalse(ServerInfo.hasFallbackNumber());
		ServerInfo.setFallbackNumberNotReachable("+4930");
		assertTrue(ServerInfo.hasFallbackNumber());
	}

	@Test
	public void md5AndBase64() throws IOException {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.encrypt(""));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.encrypt("abc"));
		assertEquals("Zm8=", Base64.encodeBytes("fo".getBytes("UTF-8")));
		assertEquals("päss", new String(Base64.decode(Base64.encodeBytes("päss".getBytes("UTF-8"))), "UTF-8"));
		assertEquals("fo", new String(Base64.decode("Zm8=\n"), "UTF-8"));
		try {
			Base64.decode("Zm8");
			fail("incomplete Base64 must throw");
		} catch (IOException expected) {
		}
		try {
			Base64.decode("%%%%");
			fail("bad Base64 must throw");
		} catch (IOException expected) {
		}
	}
}
