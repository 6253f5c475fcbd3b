package quatezo.android.datamodel;

import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import quatezo.android.app.ClientLog;
import quatezo.android.app.ServerInfo;

/**
 * Contacts found in the company LDAP directory (ServerInfo.getLdapServerInfo()). Dialer searches
 * (queryT9) give temporary contacts ("_LDAP_" bookIds) that replace the previous search; number
 * lookups (queryNumber, queryNumberSync) give contacts that are kept ("_P_LDAP_" bookIds) and are
 * stored with write(). Listeners learn of new results through onAddressBookLdapChange.
 */
public class AddressBookLdap extends AddressBook {

  private static final String LOG_TAG = AddressBookLdap.class.getSimpleName();

  static final String LDAP_TMP_PREFIX = "_LDAP_";
  static final int SIZE_LIMIT = 50;
  static final int TIMEOUT_MS = 10000;

  public AddressBookLdap() {
    super();
  }

  /**
   * Searches, in the background, for entries with a phone number containing the typed digits.
   * The results replace the previous search results.
   */
  public void queryT9(final String digits) {
    final String filterDigits = onlyDigits(digits);
    if (filterDigits.isEmpty()) {
      return;
    }
    new Thread() {
      @Override
      public void run() {
        List<Contact> found = search(filterDigits, LDAP_TMP_PREFIX);
        if (found == null) {
          return;
        }
        synchronized (AddressBookLdap.this) {
          for (Contact contact : getContactList()) {
            if (contact.isLdapTmp()) {
              removeContact(contact.bookId);
            }
          }
          for (Contact contact : found) {
            addContact(contact);
          }
        }
        Data.onAddressBookLdapChanged(AddressBookLdap.this);
      }
    }.start();
  }

  /**
   * Looks up a number in the background and keeps the entries found.
   */
  public void queryNumber(final String number) {
    final String filterDigits = onlyDigits(number);
    if (filterDigits.isEmpty()) {
      return;
    }
    new Thread() {
      @Override
      public void run() {
        if (lookupNumber(filterDigits) != null) {
          Data.onAddressBookLdapChanged(AddressBookLdap.this);
        }
      }
    }.start();
  }

  /**
   * Looks up a number and waits on the monitor until the answer is there or TIMEOUT_MS passed.
   * Returns the contact owning the number, null if none was found in time.
   */
  public Contact queryNumberSync(final String number, final Object monitor) {
    final String filterDigits = onlyDigits(number);
    if (filterDigits.isEmpty()) {
      return null;
    }
    final Contact[] result = new Contact[1];
    final boolean[] done = new boolean[1];
    Thread thread = new Thread() {
      @Override
      public void run() {
        Contact contact = lookupNumber(filterDigits);
        synchronized (monitor) {
          result[0] = contact;
          done[0] = true;
          monitor.notifyAll();
        }
      }
    };
    synchronized (monitor) {
      thread.start();
      long end = System.currentTimeMillis() + TIMEOUT_MS;
      long remaining = TIMEOUT_MS;
      while (!done[0] && remaining > 0) {
        try {
          monitor.wait(remaining);
        } catch (InterruptedException e) {
          ClientLog.w(LOG_TAG, "queryNumberSync interrupted");
          return null;
        }
        remaining = end - System.currentTimeMillis();
      }
      return result[0];
    }
  }

  private Contact lookupNumber(String digits) {
    List<Contact> found = search(digits, LDAP_PERSISTENT_PREFIX);
    if (found == null) {
      return null;
    }
    for (Contact contact : found) {
      addContact(contact);
    }
    return getContactByNumber(digits);
  }

  @Override
  boolean isStoredHere(String bookId) {
    return bookId.startsWith(LDAP_PERSISTENT_PREFIX);
  }

  @Override
  String getStoreSelection() {
    return "substr(" + quatezo.android.database.ContactsTable.COLUMN_BOOKID + ",1," + LDAP_PERSISTENT_PREFIX.length()
        + ")=?";
  }

  @Override
  boolean storesFavorites() {
    return false;
  }

  /**
   * The LDAP book has no LDAP book of its own.
   */
  @Override
  public AddressBookLdap getAddressBookLdap() {
    return this;
  }

  @Override
  public void read() {
    super.read();
    Data.onAddressBookLdapChanged(this);
  }

  // ---------------------------------------------------------------------------------------------

  /**
   * Runs one directory search for entries of the configured object class with a phone attribute
   * containing the digits. Returns null when the directory could not be asked.
   */
  private List<Contact> search(String digits, String bookIdPrefix) {
    ServerInfo.LdapServerInfo info = ServerInfo.getLdapServerInfo();
    if (info.host.isEmpty()) {
      return null;
    }
    String[][] phoneAttributes = {
        {info.transBusinessPhone, "100"}, {info.transBusinessPhone2, "100"}, {info.transBusinessPhone3, "100"},
        {info.transMobilePhone, "200"}, {info.transMobilePhone2, "200"},
        {info.transHomePhone, "300"}, {info.transHomePhone2, "300"}, {info.transHomePhone3, "300"},
        {info.transBusinessFax, "401"}};
    List<String> attributes = new ArrayList<>();
    List<Filter> phoneFilters = new ArrayList<>();
    for (String[] pa : phoneAttributes) {
      if (!pa[0].isEmpty()) {
        attributes.add(pa[0]);
        if (!pa[1].equals("401")) {
          phoneFilters.add(Filter.createSubstringFilter(pa[0], null, new String[]{digits}, null));
        }
      }
    }
    for (String a : new String[]{info.transFirstName, info.transLastName, info.transStreet, info.transCity,
        info.transZip, info.transCountry}) {
      if (!a.isEmpty()) {
        attributes.add(a);
      }
    }

    Filter filter = Filter.createANDFilter(Filter.createEqualityFilter("objectClass", info.objectClass),
        Filter.createORFilter(phoneFilters));
    LDAPConnectionOptions options = new LDAPConnectionOptions();
    options.setConnectTimeoutMillis(TIMEOUT_MS);
    options.setResponseTimeoutMillis(TIMEOUT_MS);
    List<SearchResultEntry> entries;
    try (LDAPConnection connection = info.url_scheme.equalsIgnoreCase("ldaps")
        ? new LDAPConnection(SSLSocketFactory.getDefault(), options, info.host, info.port)
        : new LDAPConnection(options, info.host, info.port)) {
      connection.bind(info.userDN, info.password);
      SearchRequest request = new SearchRequest(info.baseDN, SearchScope.SUB, filter,
          attributes.toArray(new String[0]));
      request.setSizeLimit(SIZE_LIMIT);
      request.setTimeLimitSeconds(TIMEOUT_MS / 1000);
      entries = searchEntries(connection, request);
    } catch (LDAPException e) {
      ClientLog.e(LOG_TAG, "search failed: " + e.getMessage());
      return null;
    }

    List<Contact> contacts = new ArrayList<>();
    for (SearchResultEntry entry : entries) {
      Contact contact = new Contact();
      contact.bookId = bookIdPrefix + entry.getDN();
      contact.firstName = first(entry, info.transFirstName);
      contact.lastName = first(entry, info.transLastName);
      contact.address = first(entry, info.transStreet);
      contact.city = first(entry, info.transCity);
      contact.zipCode = first(entry, info.transZip);
      contact.country = first(entry, info.transCountry);
      for (String[] pa : phoneAttributes) {
        String[] values = pa[0].isEmpty() ? null : entry.getAttributeValues(pa[0]);
        for (String value : values != null ? values : new String[0]) {
          contact.addNumber(new PhoneNumber(value, Integer.parseInt(pa[1])));
        }
      }
      contacts.add(contact);
    }
    ClientLog.i(LOG_TAG, "search: found " + contacts.size() + " entries");
    return contacts;
  }

  /**
   * The entries of one search; past the size limit the entries up to the limit are still good.
   */
  private static List<SearchResultEntry> searchEntries(LDAPConnection connection, SearchRequest request)
      throws LDAPException {
    try {
      return connection.search(request).getSearchEntries();
    } catch (LDAPSearchException e) {
      if (e.getResultCode() == ResultCode.SIZE_LIMIT_EXCEEDED) {
        return e.getSearchEntries();
      }
      throw e;
    }
  }

  private static String first(SearchResultEntry entry, String attribute) {
    String value = attribute.isEmpty() ? null : entry.getAttributeValue(attribute);
    return value != null ? value : "";
  }
}
