/*
 * Exercises the address book held by Data. Each test builds contacts with the contact helper, adds
 * them to the book fetched in setUp, and checks lookup by number, by book id and by keypad digits,
 * and what clearing does. Every test starts from a freshly constructed Data.
 */
package quatezo.android.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AddressBookTest {

  /**
   * Fetched again before each test, right after Data is constructed, so the assertions read the
   * book that belongs to that Data.
   */
  private AddressBook book;

  @Before
  public void setUp() {
    // The new Data object itself is discarded; the test relies on its construction alone setting
    // up what Data.getAddressBook returns next.
    new Data(RuntimeEnvironment.getApplication());
    book = Data.getAddressBook();
  }

  /**
   * numbers is read in pairs of a number string and an Integer type. An odd count throws
   * ArrayIndexOutOfBoundsException, and a wrong element type throws ClassCastException. The ids
   * come from i + 1, so the pairs get ids 1, 3, 5 and so on.
   */
  private static Contact contact(String bookId, String first, String last, Object... numbers) {
    Contact c = new Contact();
    c.bookId = bookId;
    c.firstName = first;
    c.lastName = last;
    for (int i = 0; i < numbers.length; i += 2) {
      PhoneNumber pn = new PhoneNumber((String) numbers[i], (Integer) numbers[i + 1]);
      pn.id = i + 1;
      c.addNumber(pn);
    }
    return c;
  }

  @Test
  public void numberLookupIgnoresFormattingAndNeedsDigits() {
    // The stored number's digits are 498912345. Both lookups below have those same digits and are
    // expected to match. An extra digit, a missing country prefix, letters only or an empty string
    // are expected to match nothing.
    Contact ann = contact("1", "Ann", "Bell", "+49 89 1234-5", 100);
    book.addContact(ann);

    // as the dialer, the call screen and the call logs look numbers up
    assertSame(ann, book.getContactByNumber("+498912345"));
    assertSame(ann, book.getContactByNumber("(49) 89/12345"));
    assertNull(book.getContactByNumber("+4989123456"));
    assertNull(book.getContactByNumber("8912345"));
    assertNull(book.getContactByNumber("anonymous"));
    assertNull(book.getContactByNumber(""));
  }

  @Test
  public void sameNumberKeepsFirstContactUntilItIsRemoved() {
    Contact first = contact("1", "Ann", "Bell", "100", 100);
    Contact second = contact("2", "Bob", "Cole", "100", 200);
    book.addContact(first);
    book.addContact(second);
    // Both contacts carry "100", and the one added first is expected to win. After it is removed
    // the number resolves to nothing, so the second contact does not take its place.
    assertSame(first, book.getContactByNumber("100"));

    book.removeContact("1");
    assertNull(book.getContactByNumber("100"));
    assertNull(book.getContactByBookId("1"));
  }

  @Test
  public void readdingABookIdUpdatesTheContactAndItsNumbers() {
    Contact ann = contact("1", "Ann", "Bell", "111", 100, "222", 200);
    book.addContact(ann);

    // This has the same bookId "1". The existing object is expected to be updated in place: the
    // new 333 is indexed, the kept 111 still resolves, and 222, absent from the update, is
    // dropped.
    Contact update = contact("1", "Ann", "Bell-Smith", "111", 100, "333", 200);
    book.addContact(update);

    // the first object stays the one handed out, with the new data
    assertSame(ann, book.getContactByBookId("1"));
    assertEquals("Bell-Smith", ann.lastName);
    assertSame(ann, book.getContactByNumber("333"));
    assertSame(ann, book.getContactByNumber("111"));
    assertNull(book.getContactByNumber("222"));
  }

  @Test
  public void dialerMatchesKeypadNamesAndNumberDigits() {
    Contact bell = contact("1", "Ann", "Bell", "+49 89 700", 100, "+49 89 701", 401);
    Contact cole = contact("2", "Bob", "Cole", "0235 99", 200);
    Contact dora = contact("3", "Dora", "Ernst", "555", 300);
    // The contacts are added in the order dora, cole, bell, so the result order checked below does
    // not follow insertion.
    book.addContact(dora);
    book.addContact(cole);
    book.addContact(bell);

    // "235" is B-E-L on the keypad: Bell by name with its dialable number only (no fax);
    // Cole by the digits of its number; name matches first
    ArrayList<AddressBookMatch> matches = book.getAddressBookMatches("235", PhoneNumber.getDialableNumberTypes());
    assertEquals(2, matches.size());
    assertSame(bell, matches.get(0).mContact);
    assertEquals("+49 89 700", matches.get(0).mPhoneNumber.number);
    assertSame(cole, matches.get(1).mContact);

    // the keypad form of the whole name: "AnnB" = 2662
    matches = book.getAddressBookMatches("2662", PhoneNumber.getDialableNumberTypes());
    assertEquals(1, matches.size());
    assertSame(bell, matches.get(0).mContact);

    // a fax number is never offered, even when its digits match
    assertTrue(book.getAddressBookMatches("701", PhoneNumber.getDialableNumberTypes()).isEmpty());

    // each call gives a new list (the dialer clears the old one)
    assertNotSame(book.getAddressBookMatches("555", PhoneNumber.getDialableNumberTypes()),
        book.getAddressBookMatches("555", PhoneNumber.getDialableNumberTypes()));
  }

  @Test
  public void clearForgetsContactsAndFavorites() {
    book.addContact(contact("1", "Ann", "Bell", "111", 100));
    book.addFavorite(new Favorite("1", "MOBILE"));
    assertEquals(PhoneNumber.TYPE_MOBILE, PhoneNumber.getFavoriteNumberType(book.getFavorite("1").getFavNumber()));

    // Clearing goes through the static Data.deleteAddressBook, yet the checks use the book
    // reference captured in setUp. They therefore expect that same object to be emptied, favorites
    // included.
    Data.deleteAddressBook();
    assertNull(book.getContactByNumber("111"));
    assertNull(book.getFavorite("1"));
    assertEquals(0, book.size());
  }
}
