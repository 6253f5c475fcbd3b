package quatezo.android.datamodel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import quatezo.android.datamodel.AddressBookLdap.LdapClient;
import quatezo.android.datamodel.AddressBookLdap.LdapEntry;

public class AddressBookLdapTest {

  private static byte[] cat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] p : parts) {
      out.write(p, 0, p.length);
    }
    return out.toByteArray();
  }

  private static byte[] str(String s) {
    return LdapClient.tlv(0x04, s.getBytes(StandardCharsets.UTF_8));
  }

  private static byte[] result(int appTag, int code) {
    return LdapClient.tlv(appTag, cat(LdapClient.tlv(0x0a, new byte[]{(byte) code}), str(""), str("")));
  }

  private static byte[] message(int id, byte[] op) {
    return LdapClient.tlv(0x30, cat(LdapClient.tlv(0x02, new byte[]{(byte) id}), op));
  }

  private static byte[] attribute(String type, String... values) {
    byte[][] vals = new byte[values.length][];
    for (int i = 0; i < values.length; i++) {
      vals[i] = str(values[i]);
    }
    return LdapClient.tlv(0x30, cat(str(type), LdapClient.tlv(0x31, cat(vals))));
  }

  @Test
  public void phoneFilterIsObjectClassAndAnyPhoneAttributeContainingTheDigits() {
    byte[] filter = LdapClient.phoneFilter("person", Collections.singletonList("mobile"), "12");
    byte[] expected = LdapClient.tlv(0xa0, cat(
        LdapClient.tlv(0xa3, cat(str("objectClass"), str("person"))),
        LdapClient.tlv(0xa1, LdapClient.tlv(0xa4, cat(str("mobile"),
            LdapClient.tlv(0x30, LdapClient.tlv(0x81, "12".getBytes(StandardCharsets.UTF_8))))))));
    assertArrayEquals(expected, filter);
  }

  @Test
  public void searchBindsThenCollectsEntriesUntilDone() throws IOException {
    byte[] entry = LdapClient.tlv(0x64, cat(str("cn=Ann Bell,o=corp"), LdapClient.tlv(0x30, cat(
        attribute("givenName", "Ann"),
        attribute("telephoneNumber", "+49 89 700", "+49 89 701")))));
    ByteArrayInputStream in = new ByteArrayInputStream(cat(
        message(1, result(0x61, 0)),
        message(2, entry),
        message(2, result(0x65, 4))));   // size limit reached still counts
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    List<LdapEntry> entries = LdapClient.search(in, out, "o=corp", "cn=reader", "pw",
        LdapClient.phoneFilter("person", Arrays.asList("telephoneNumber"), "700"), Arrays.asList("givenName"));

    assertEquals(1, entries.size());
    assertEquals("cn=Ann Bell,o=corp", entries.get(0).dn);
    assertEquals("Ann", entries.get(0).first("GivenName"));
    assertEquals(Arrays.asList("+49 89 700", "+49 89 701"), entries.get(0).all("telephoneNumber"));
    assertEquals("", entries.get(0).first("sn"));

    // the first request is a version 3 simple bind with the reader's name and password
    byte[] sent = out.toByteArray();
    byte[] bind = message(1, LdapClient.tlv(0x60, cat(LdapClient.tlv(0x02, new byte[]{3}), str("cn=reader"),
        LdapClient.tlv(0x80, "pw".getBytes(StandardCharsets.UTF_8)))));
    assertArrayEquals(bind, Arrays.copyOf(sent, bind.length));
    // and the last one the unbind
    assertArrayEquals(message(3, new byte[]{0x42, 0x00}), Arrays.copyOfRange(sent, sent.length - 7, sent.length));
  }

  @Test
  public void failedBindOrSearchIsAnError() {
    for (byte[] answer : new byte[][]{
        message(1, result(0x61, 49)),                                    // invalid credentials
        cat(message(1, result(0x61, 0)), message(2, result(0x65, 32))),  // no such object
        message(1, result(0x61, 0))}) {                                  // connection closed
      try {
        LdapClient.search(new ByteArrayInputStream(answer), new ByteArrayOutputStream(), "o=corp", "", "",
            LdapClient.phoneFilter("person", Arrays.asList("mobile"), "1"), Arrays.asList("sn"));
        fail("no error");
      } catch (IOException e) {
        assertTrue(e.getMessage() != null);
      }
    }
  }
}
