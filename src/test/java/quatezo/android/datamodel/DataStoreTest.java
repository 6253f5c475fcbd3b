/*
 * Writes contacts, a favorite and an LDAP contact through a content provider registered with
 * Robolectric. It then builds a new Data and reads everything back, checking contacts, numbers,
 * favorites and the separate LDAP book. setUp registers the provider before constructing Data,
 * under the authority string from resources.
 */
package quatezo.android.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quatezo.android.app.R;
import quatezo.android.contentprovider.MainContentProvider;

/**
 * Stores through the app's content provider into user.db and reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

  @Before
  public void setUp() {
    // The authority comes from R.string.content_provider. Registering under any other name would
    // leave the provider unreachable from Data.
    Robolectric.setupContentProvider(MainContentProvider.class,
        RuntimeEnvironment.getApplication().getString(R.string.content_provider));
    new Data(RuntimeEnvironment.getApplication());
  }

  @Test
  public void addressBookSurvivesWriteAndRead() {
    Contact ann = new Contact();
    ann.bookId = "b1";
    ann.firstName = "Ann";
    ann.lastName = "Bell";
    ann.addNumber(new PhoneNumber("+49 89 700", PhoneNumber.TYPE_BUSINESS));
    ann.addNumber(new PhoneNumber("+49 170 1", PhoneNumber.TYPE_MOBILE));
    Contact noNumber = new Contact();
    noNumber.bookId = "b2";
    noNumber.company = "Corp";
    Contact ldap = new Contact();
    // The "_P_LDAP_" id goes into the separate LDAP book, which is written and read on its own.
    ldap.bookId = "_P_LDAP_cn=x";
    ldap.lastName = "Xu";
    ldap.addNumber(new PhoneNumber("555", PhoneNumber.TYPE_HOME));
    Data.getAddressBook().addContact(ann);
    Data.getAddressBook().addContact(noNumber);
    Data.getAddressBook().addFavorite(new Favorite("b1", "MOBILE"));
    Data.getAddressBook().getAddressBookLdap().addContact(ldap);
    Data.getAddressBook().write();
    Data.getAddressBook().getAddressBookLdap().write();
    // a second write replaces, it does not add
    Data.getAddressBook().write();

    // A fresh Data drops the in-memory books, so what the checks see can only come from read.
    new Data(RuntimeEnvironment.getApplication());
    Data.getAddressBook().read();
    Data.getAddressBook().getAddressBookLdap().read();

    // "+4917 01" has the same digits as ann's "+49 170 1", so it finds ann by its normalised
    // number.
    Contact read = Data.getAddressBook().getContactByNumber("+4917 01");
    assertNotNull(read);
    assertEquals("b1", read.bookId);
    assertEquals(2, read.numberList.size());
    assertEquals("Corp", Data.getAddressBook().getContactByBookId("b2").company);
    // A size of 2 shows that the repeated write did not duplicate contacts and that the LDAP
    // contact is not counted here.
    assertEquals(2, Data.getAddressBook().size());
    assertEquals("MOBILE", Data.getAddressBook().getFavorite("b1").getFavNumber());
    // LDAP contacts are kept apart
    assertNull(Data.getAddressBook().getContactByNumber("555"));
    assertEquals("Xu", Data.getAddressBook().getAddressBookLdap().getContactByNumber("555").lastName);
  }
}
