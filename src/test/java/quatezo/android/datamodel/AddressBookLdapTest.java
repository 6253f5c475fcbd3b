/*
 * Before each test, StandIn.directory starts the in-memory server. StandIn.attach applies the
 * provisioning, and the test expects it to return 7 and to set ServerInfo's LDAP port to that
 * server's port. The server is shut down after each test. One test checks a synchronous number
 * look-up and keypad searches whose results replace the previous search, reported through a
 * GenericDataListener registered on Data. The other checks that a refused bind or empty server
 * info finds nothing, and that a search past SIZE_LIMIT keeps entries up to the limit.
 */
package quatezo.android.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quatezo.android.app.ServerInfo;
import quatezo.android.testing.StandIn;

/**
 * Directory look-ups of the address book against an in-memory LDAP directory on loopback, named
 * by the stand-in PBX's provisioning (LDAP_*) at the attach.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookLdapTest {

    private InMemoryDirectoryServer mDirectory;

    @Before
    public void startDirectory() throws Exception {
        mDirectory = StandIn.directory();
        // the login-time provisioning names the directory
        assertEquals(7, StandIn.attach(mDirectory));
        assertEquals(mDirectory.getListenPort(), ServerInfo.getLdapServerInfo().port);
    }

    /**
     * Builds server info for the loopback directory with a fixed base DN and bind DN, varying only
     * the password so a wrong one can be tried.
     */
    private ServerInfo.LdapServerInfo info(String password) {
        ServerInfo.LdapServerInfo info = new ServerInfo.LdapServerInfo();
        info.host = InetAddress.getLoopbackAddress().getHostAddress();
        info.port = mDirectory.getListenPort();
        info.baseDN = "ou=people,dc=pbx,dc=example";
        info.userDN = "cn=reader";
        info.password = password;
        return info;
    }

    @After
    public void stopDirectory() {
        mDirectory.shutDown(true);
    }

    @Test
    public void numberAndKeypadLookupsFindDirectoryEntries() {
        AddressBookLdap ldap = Data.getAddressBook().getAddressBookLdap();
        final List<AddressBookLdap> changes = new ArrayList<>();
        // Registered under "ldapTest" and removed by the same key; each change callback is
        // recorded so the test can wait for the asynchronous queryT9.
        Data.addListener("ldapTest", new GenericDataListener() {
            @Override
            public void onAddressBookLdapChange(AddressBookLdap book) {
                changes.add(book);
            }
        });

        // a call log's unknown number, looked up and kept
        Contact fay = ldap.queryNumberSync("+49 (40) 765-4321", new Object());
        // The number is given with spaces, parentheses and dashes and still finds the entry. The
        // contact is kept with a bookId under LDAP_PERSISTENT_PREFIX.
        assertNotNull(fay);
        assertEquals("Fay Fisher", fay.getFullName());
        assertEquals("Hamburg", fay.city);
        assertTrue(fay.bookId.startsWith(AddressBook.LDAP_PERSISTENT_PREFIX));
        assertEquals(2, fay.numberList.size());
        // The person's second number finds the same contact directly; its type field holds 200.
        assertEquals(200, ldap.getContactByNumber("+491712223334").numberList.get(1).type);

        // the dialer's typed digits: all entries whose number holds them, replacing the last search
        ldap.queryT9("7659");
        StandIn.waitFor(() -> !changes.isEmpty());
        Contact gil = ldap.getContactByNumber("+49407659999");
        assertEquals("Gil Grant", gil.getFullName());
        assertTrue(gil.isLdapTmp());
        // Clearing the list first means the next wait sees only the second search's callback. The
        // temporary entry for Gil is then gone, because the new results replace the last search's.
        changes.clear();
        ldap.queryT9("2223334");
        StandIn.waitFor(() -> !changes.isEmpty());
        assertNull(ldap.getContactByNumber("+49407659999"));
        Data.removeListener("ldapTest");
    }

    @Test
    public void refusedBindOrNoDirectoryFindsNothing() throws Exception {
        AddressBookLdap ldap = Data.getAddressBook().getAddressBookLdap();
        // A bind with a wrong password, and server info with no fields set, both return null
        // rather than throwing.
        ServerInfo.setLdapServerInfo(info("wrong"));
        assertNull(ldap.queryNumberSync("+49407654321", new Object()));

        ServerInfo.setLdapServerInfo(new ServerInfo.LdapServerInfo());
        assertNull(ldap.queryNumberSync("+49407654321", new Object()));

        // past the size limit the entries up to the limit still count
        ServerInfo.setLdapServerInfo(info("reader-secret"));
        // Adds SIZE_LIMIT entries whose numbers contain 40765. Together with the existing entries
        // holding those digits, more entries match than the limit allows.
        for (int i = 0; i < AddressBookLdap.SIZE_LIMIT; i++) {
            mDirectory.add("dn: cn=P" + i + ",ou=people,dc=pbx,dc=example", "objectClass: inetOrgPerson",
                    "cn: P" + i, "sn: P" + i, "telephoneNumber: +4940765" + (1000 + i));
        }
        final List<AddressBookLdap> changes = new ArrayList<>();
        Data.addListener("ldapTest", new GenericDataListener() {
            @Override
            public void onAddressBookLdapChange(AddressBookLdap book) {
                changes.add(book);
            }
        });
        ldap.queryT9("40765");
        StandIn.waitFor(() -> !changes.isEmpty());
        Data.removeListener("ldapTest");
        int found = 0;
        // Counts only temporary LDAP contacts, so a contact kept from an earlier number look-up is
        // left out.
        for (Contact contact : ldap.getContactList()) {
            found += contact.isLdapTmp() ? 1 : 0;
        }
        assertEquals(AddressBookLdap.SIZE_LIMIT, found);
    }
}
