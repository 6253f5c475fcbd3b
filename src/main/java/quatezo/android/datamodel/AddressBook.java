package quatezo.android.datamodel;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import quatezo.android.app.ClientLog;
import quatezo.android.database.ContactsTable;
import quatezo.android.database.FavoritesTable;
import quatezo.android.database.NumbersTable;
import quatezo.android.util.GenericListener;

/**
 * The address book of the server, with the phone's own contacts (AddressBookLocal) and the LDAP
 * directory (AddressBookLdap) attached. Contacts are kept by bookId; numbers are indexed by their
 * digits only, so "+49 89 123-4" and "+49891234" are the same number. Lookups ask the server
 * contacts first and then the local ones. Server contacts and favorites are stored in the
 * contacts, numbers and favorites tables.
 */
public class AddressBook {

  private static final String LOG_TAG = AddressBook.class.getSimpleName();

  /**
   * bookId prefix of LDAP contacts that are kept across restarts.
   */
  static final String LDAP_PERSISTENT_PREFIX = "_P_LDAP_";

  private static final Pattern patternOnlyDigits = Pattern.compile("\\D+");

  /**
   * Keypad digit of each letter a..z.
   */
  private static final String T9_DIGITS = "22233344455566677778889999";

  protected HashMap<String, Contact> numberSet;   // digits of a number -> contact
  protected HashSet<String> pictureList;          // bookIds of contacts with a picture

  private final LinkedHashMap<String, Contact> mContacts = new LinkedHashMap<>();  // bookId -> contact
  private final HashMap<String, Favorite> mFavorites = new HashMap<>();             // bookId -> favorite
  private AddressBookLocal mAddressBookLocal;
  private AddressBookLdap mAddressBookLdap;

  public AddressBook() {
    numberSet = new HashMap<>();
    pictureList = new HashSet<>();
  }

  /**
   * Orders contacts by their compare name, ignoring case.
   */
  public static class NameComparator implements Comparator<Contact> {
    @Override
    public int compare(Contact first, Contact second) {
      return first.getCompareName().compareToIgnoreCase(second.getCompareName());
    }
  }

  static String onlyDigits(String number) {
    if (number == null) {
      return "";
    }
    return patternOnlyDigits.matcher(number).replaceAll("");
  }

  /**
   * Adds a contact. A contact whose bookId is already known is updated in place (Contact.copy),
   * so references held elsewhere stay valid.
   */
  public synchronized void addContact(Contact contact) {
    Contact existing = mContacts.get(contact.bookId);
    if (existing != null) {
      unindex(existing);
      existing.copy(contact);
      contact = existing;
    } else {
      mContacts.put(contact.bookId, contact);
    }
    for (PhoneNumber pn : contact.numberList) {
      String key = onlyDigits(pn.number);
      if (key.length() > 0 && !numberSet.containsKey(key)) {
        numberSet.put(key, contact);
      }
    }
    if (contact.hasPicture()) {
      pictureList.add(contact.bookId);
    }
  }

  public synchronized void removeContact(String bookId) {
    Contact contact = mContacts.remove(bookId);
    if (contact != null) {
      unindex(contact);
    }
  }

  private void unindex(Contact contact) {
    for (PhoneNumber pn : contact.numberList) {
      String key = onlyDigits(pn.number);
      if (numberSet.get(key) == contact) {
        numberSet.remove(key);
      }
    }
    pictureList.remove(contact.bookId);
  }

  public synchronized List<Contact> getContactList() {
    return new ArrayList<>(mContacts.values());
  }

  /**
   * The phone's own contacts, as far as read; empty when they are not read.
   */
  public List<Contact> getLocalContactList() {
    AddressBookLocal local = mAddressBookLocal;
    return local != null ? local.getContactList() : new ArrayList<Contact>();
  }

  public synchronized int size() {
    return mContacts.size();
  }

  /**
   * The contact owning the number (compared by digits only), null if none or if the number has
   * no digits.
   */
  public Contact getContactByNumber(String number) {
    String key = onlyDigits(number);
    if (key.length() == 0) {
      return null;
    }
    Contact contact;
    synchronized (this) {
      contact = numberSet.get(key);
    }
    if (contact == null && mAddressBookLocal != null) {
      contact = mAddressBookLocal.getContactByNumber(number);
    }
    return contact;
  }

  public Contact getContactByBookId(String bookId) {
    Contact contact;
    synchronized (this) {
      contact = mContacts.get(bookId);
    }
    if (contact == null && mAddressBookLocal != null) {
      contact = mAddressBookLocal.getContactByBookId(bookId);
    }
    if (contact == null && mAddressBookLdap != null) {
      contact = mAddressBookLdap.getContactByBookId(bookId);
    }
    return contact;
  }

  public synchronized Contact getContactByJabberId(String jabberId) {
    if (jabberId == null || jabberId.isEmpty()) {
      return null;
    }
    for (Contact contact : mContacts.values()) {
      if (jabberId.equals(contact.getJabberId())) {
        return contact;
      }
    }
    return null;
  }

  public synchronized Contact getContactByUserId(String userId) {
    if (userId == null || userId.isEmpty()) {
      return null;
    }
    for (Contact contact : mContacts.values()) {
      if (userId.equals(contact.userId)) {
        return contact;
      }
    }
    return null;
  }

  /**
   * The favorite entry of a contact, null if the contact is no favorite.
   */
  public synchronized Favorite getFavorite(String bookId) {
    return mFavorites.get(bookId);
  }

  public synchronized void addFavorite(Favorite favorite) {
    mFavorites.put(favorite.bookId, favorite);
  }

  public synchronized void removeFavorite(String bookId) {
    mFavorites.remove(bookId);
  }

  public synchronized List<Favorite> getFavoriteList() {
    return new ArrayList<>(mFavorites.values());
  }

  /**
   * A number removed from a contact; nothing asks for these ids, so none is kept.
   */
  public synchronized void addToDeletedNumbers(int numberId) {
  }

  public AddressBookLdap getAddressBookLdap() {
    synchronized (this) {
      if (mAddressBookLdap == null) {
        mAddressBookLdap = new AddressBookLdap();
      }
      return mAddressBookLdap;
    }
  }

  /**
   * Dialer search. The filter is what was typed on the keypad: a contact matches when the digits
   * start the keypad form of its first name, last name or whole name, or when they occur in one of
   * its numbers. Each match offers the contact's numbers of the given types; for a contact found
   * by number only the matching numbers. Name matches come first, each part sorted by name. A
   * new list is returned on every call.
   */
  public ArrayList<AddressBookMatch> getAddressBookMatches(String filter, List<Integer> dialableTypes) {
    ArrayList<AddressBookMatch> nameMatches = new ArrayList<>();
    ArrayList<AddressBookMatch> numberMatches = new ArrayList<>();
    String digits = onlyDigits(filter);
    if (digits.length() == 0) {
      return nameMatches;
    }
    boolean onlyDigitsTyped = digits.equals(filter);

    List<Contact> contacts = getContactList();
    if (mAddressBookLocal != null) {
      contacts.addAll(mAddressBookLocal.getContactList());
    }
    if (mAddressBookLdap != null) {
      for (Contact contact : mAddressBookLdap.getContactList()) {
        if (contact.isLdapTmp()) {
          contacts.add(contact);
        }
      }
    }
    Collections.sort(contacts, new NameComparator());

    for (Contact contact : contacts) {
      boolean nameMatch = onlyDigitsTyped && nameMatchesKeypad(contact, digits);
      for (PhoneNumber pn : contact.numberList) {
        if (!dialableTypes.contains(pn.type)) {
          continue;
        }
        if (nameMatch) {
          nameMatches.add(new AddressBookMatch(contact, pn));
        } else if (onlyDigits(pn.number).contains(digits)) {
          numberMatches.add(new AddressBookMatch(contact, pn));
        }
      }
    }
    nameMatches.addAll(numberMatches);
    return nameMatches;
  }

  private static boolean nameMatchesKeypad(Contact contact, String digits) {
    for (String word : (contact.firstName + " " + contact.lastName).trim().split("\\s+")) {
      if (toKeypad(word).startsWith(digits)) {
        return true;
      }
    }
    return toKeypad(contact.firstName + contact.lastName).startsWith(digits);
  }

  /**
   * Keypad form of a text: letters become their key digit, digits stay, everything else is
   * dropped.
   */
  static String toKeypad(String text) {
    StringBuilder sb = new StringBuilder();
    for (char c : text.toLowerCase().toCharArray()) {
      if (c >= 'a' && c <= 'z') {
        sb.append(T9_DIGITS.charAt(c - 'a'));
      } else if (c >= '0' && c <= '9') {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Reads the phone's own contacts anew in the background into a fresh local address book, which
   * replaces the previous one at once (a read still pending on that one is stopped). Listeners
   * learn of the contacts through onAddressBookChange.
   */
  public void readLocal() {
    AddressBookLocal local = new AddressBookLocal();
    AddressBookLocal previous;
    synchronized (this) {
      previous = mAddressBookLocal;
      mAddressBookLocal = local;
    }
    if (previous != null) {
      previous.stopPendingOperations();
    }
    local.readAll(new GenericListener() {
      @Override
      public boolean invoke(boolean value) {
        ClientLog.i(LOG_TAG, "readLocal done: result=" + value);
        return value;
      }
    });
  }

  private void clearLocal() {
    AddressBookLocal previous;
    synchronized (this) {
      previous = mAddressBookLocal;
      mAddressBookLocal = null;
    }
    if (previous != null) {
      previous.stopPendingOperations();
    }
  }

  public void stopPendingOperations() {
    AddressBookLocal local = mAddressBookLocal;
    if (local != null) {
      local.stopPendingOperations();
    }
  }

  /**
   * Forgets all contacts, favorites and numbers, including the attached local and LDAP books.
   */
  public void clear() {
    synchronized (this) {
      mContacts.clear();
      numberSet.clear();
      pictureList.clear();
      mFavorites.clear();
      if (mAddressBookLdap != null) {
        mAddressBookLdap.clear();
      }
    }
    clearLocal();
  }

  // ---------------------------------------------------------------------------------------------
  // persistence

  /**
   * Whether a stored contact row belongs to this book: the server book stores everything except
   * the kept LDAP contacts.
   */
  boolean isStoredHere(String bookId) {
    return !bookId.startsWith(LDAP_PERSISTENT_PREFIX);
  }

  String getStoreSelection() {
    return "substr(" + ContactsTable.COLUMN_BOOKID + ",1," + LDAP_PERSISTENT_PREFIX.length() + ")<>?";
  }

  boolean storesFavorites() {
    return true;
  }

  /**
   * Loads the stored contacts (with their numbers) and favorites of this book, then tells the
   * listeners.
   */
  public void read() {
    ContentResolver resolver = Data.getContentResolver();
    HashMap<Long, Contact> byRowId = new LinkedHashMap<>();
    Cursor c = resolver.query(Data.getContentUri(NumbersTable.TABLE_NAME), null, null, null, null);
    if (c != null) {
      try {
        // columns 0 and 1 are the aliases contacts._id and numbers._id; the joined tables repeat
        // both names later in the row
        while (c.moveToNext()) {
          String bookId = getString(c, ContactsTable.COLUMN_BOOKID);
          if (!isStoredHere(bookId)) {
            continue;
          }
          long rowId = c.getLong(0);
          Contact contact = byRowId.get(rowId);
          if (contact == null) {
            contact = contactFromCursor(c);
            contact.id = (int) rowId;
            byRowId.put(rowId, contact);
          }
          if (!c.isNull(1)) {
            PhoneNumber pn = new PhoneNumber(getString(c, NumbersTable.COLUMN_NUMBER),
                c.getInt(c.getColumnIndexOrThrow(NumbersTable.COLUMN_TYPE)));
            pn.contactId = contact.id;
            contact.addNumber(pn);
          }
        }
      } finally {
        c.close();
      }
    }
    synchronized (this) {
      for (Contact contact : byRowId.values()) {
        addContact(contact);
      }
    }

    if (storesFavorites()) {
      c = resolver.query(Data.getContentUri(FavoritesTable.TABLE_NAME), null, null, null, null);
      if (c != null) {
        try {
          while (c.moveToNext()) {
            addFavorite(new Favorite(getString(c, FavoritesTable.COLUMN_BOOKID),
                getString(c, FavoritesTable.COLUMN_FAVNUMBER)));
          }
        } finally {
          c.close();
        }
      }
    }
    ClientLog.i(LOG_TAG, "read: contacts=" + byRowId.size());
    Data.onAddressBookChanged();
  }

  /**
   * Replaces the stored contacts of this book (and, for the server book, the favorites) by the
   * ones in memory.
   */
  public void write() {
    ContentResolver resolver = Data.getContentResolver();
    Uri contactsUri = Data.getContentUri(ContactsTable.TABLE_NAME);
    String[] args = {LDAP_PERSISTENT_PREFIX};

    resolver.delete(Data.getContentUri(NumbersTable.TABLE_NAME),
        NumbersTable.COLUMN_CONTACTID + " IN (SELECT " + ContactsTable.COLUMN_ID + " FROM "
            + ContactsTable.TABLE_NAME + " WHERE " + getStoreSelection() + ")", args);
    resolver.delete(contactsUri, getStoreSelection(), args);

    ArrayList<ContentValues> rows = new ArrayList<>();
    for (Contact contact : getContactList()) {
      if (!isStoredHere(contact.bookId)) {
        continue;
      }
      ContentValues cv = contactToValues(contact);
      cv.put("__type", "contact");
      rows.add(cv);
      for (PhoneNumber pn : contact.numberList) {
        ContentValues nv = new ContentValues();
        nv.put("__type", "number");
        nv.put(NumbersTable.COLUMN_NUMBER, pn.number);
        nv.put(NumbersTable.COLUMN_TYPE, pn.type);
        rows.add(nv);
      }
    }
    resolver.bulkInsert(contactsUri, rows.toArray(new ContentValues[0]));

    if (storesFavorites()) {
      Uri favoritesUri = Data.getContentUri(FavoritesTable.TABLE_NAME);
      resolver.delete(favoritesUri, null, null);
      List<Favorite> favorites = getFavoriteList();
      ContentValues[] favRows = new ContentValues[favorites.size()];
      for (int i = 0; i < favRows.length; i++) {
        favRows[i] = new ContentValues();
        favRows[i].put(FavoritesTable.COLUMN_BOOKID, favorites.get(i).bookId);
        favRows[i].put(FavoritesTable.COLUMN_FAVNUMBER, favorites.get(i).getFavNumber());
      }
      resolver.bulkInsert(favoritesUri, favRows);
    }
  }

  private static String getString(Cursor c, String column) {
    int index = c.getColumnIndex(column);
    if (index < 0 || c.isNull(index)) {
      return "";
    }
    return c.getString(index);
  }

  private static Contact contactFromCursor(Cursor c) {
    Contact contact = new Contact();
    contact.bookType = getString(c, ContactsTable.COLUMN_BOOKTYPE);
    contact.bookId = getString(c, ContactsTable.COLUMN_BOOKID);
    contact.userId = getString(c, ContactsTable.COLUMN_USERID);
    int index = c.getColumnIndex(ContactsTable.COLUMN_MODIFIEDON);
    contact.modifiedOn = (index >= 0 && !c.isNull(index)) ? c.getLong(index) : 0L;
    contact.firstName = getString(c, ContactsTable.COLUMN_FIRSTNAME);
    contact.lastName = getString(c, ContactsTable.COLUMN_LASTNAME);
    contact.address = getString(c, ContactsTable.COLUMN_ADDRESS);
    contact.city = getString(c, ContactsTable.COLUMN_CITY);
    contact.zipCode = getString(c, ContactsTable.COLUMN_ZIPCODE);
    contact.country = getString(c, ContactsTable.COLUMN_COUNTRY);
    contact.company = getString(c, ContactsTable.COLUMN_COMPANY);
    contact.department = getString(c, ContactsTable.COLUMN_DEPARTMENT);
    contact.office = getString(c, ContactsTable.COLUMN_OFFICE);
    contact.jobTitle = getString(c, ContactsTable.COLUMN_JOBTITLE);
    contact.pictureId = getString(c, ContactsTable.COLUMN_PICTUREID);
    String jabberId = getString(c, ContactsTable.COLUMN_JABBERID);
    if (!jabberId.isEmpty()) {
      contact.setJabberIdServer(jabberId);
    }
    return contact;
  }

  private static ContentValues contactToValues(Contact contact) {
    ContentValues cv = new ContentValues();
    cv.put(ContactsTable.COLUMN_BOOKTYPE, contact.bookType);
    cv.put(ContactsTable.COLUMN_BOOKID, contact.bookId);
    cv.put(ContactsTable.COLUMN_USERID, contact.userId);
    cv.put(ContactsTable.COLUMN_MODIFIEDON, contact.modifiedOn);
    cv.put(ContactsTable.COLUMN_FIRSTNAME, contact.firstName);
    cv.put(ContactsTable.COLUMN_LASTNAME, contact.lastName);
    cv.put(ContactsTable.COLUMN_ADDRESS, contact.address);
    cv.put(ContactsTable.COLUMN_CITY, contact.city);
    cv.put(ContactsTable.COLUMN_ZIPCODE, contact.zipCode);
    cv.put(ContactsTable.COLUMN_COUNTRY, contact.country);
    cv.put(ContactsTable.COLUMN_COMPANY, contact.company);
    cv.put(ContactsTable.COLUMN_DEPARTMENT, contact.department);
    cv.put(ContactsTable.COLUMN_OFFICE, contact.office);
    cv.put(ContactsTable.COLUMN_JOBTITLE, contact.jobTitle);
    cv.put(ContactsTable.COLUMN_PICTUREID, contact.pictureId);
    cv.put(ContactsTable.COLUMN_JABBERID, contact.getJabberIdServer());
    return cv;
  }
}
