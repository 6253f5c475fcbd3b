package quatezo.android.datamodel;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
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
    List<String> searchAttributes = new ArrayList<>();
    for (String[] pa : phoneAttributes) {
      if (!pa[0].isEmpty()) {
        attributes.add(pa[0]);
        if (!pa[1].equals("401")) {
          searchAttributes.add(pa[0]);
        }
      }
    }
    for (String a : new String[]{info.transFirstName, info.transLastName, info.transStreet, info.transCity,
        info.transZip, info.transCountry}) {
      if (!a.isEmpty()) {
        attributes.add(a);
      }
    }

    List<LdapEntry> entries;
    try {
      entries = LdapClient.search(info, LdapClient.phoneFilter(info.objectClass, searchAttributes, digits),
          attributes);
    } catch (IOException e) {
      ClientLog.e(LOG_TAG, "search failed: " + e.getMessage());
      return null;
    }

    List<Contact> contacts = new ArrayList<>();
    for (LdapEntry entry : entries) {
      Contact contact = new Contact();
      contact.bookId = bookIdPrefix + entry.dn;
      contact.firstName = entry.first(info.transFirstName);
      contact.lastName = entry.first(info.transLastName);
      contact.address = entry.first(info.transStreet);
      contact.city = entry.first(info.transCity);
      contact.zipCode = entry.first(info.transZip);
      contact.country = entry.first(info.transCountry);
      for (String[] pa : phoneAttributes) {
        for (String value : entry.all(pa[0])) {
          contact.addNumber(new PhoneNumber(value, Integer.parseInt(pa[1])));
        }
      }
      contacts.add(contact);
    }
    ClientLog.i(LOG_TAG, "search: found " + contacts.size() + " entries");
    return contacts;
  }

  static class LdapEntry {
    final String dn;
    final HashMap<String, List<String>> attributes = new HashMap<>();

    LdapEntry(String dn) {
      this.dn = dn;
    }

    List<String> all(String attribute) {
      if (attribute.isEmpty()) {
        return new ArrayList<>();
      }
      List<String> values = attributes.get(attribute.toLowerCase());
      return values != null ? values : new ArrayList<String>();
    }

    String first(String attribute) {
      List<String> values = all(attribute);
      return values.isEmpty() ? "" : values.get(0);
    }
  }

  /**
   * The few LDAPv3 operations the address book needs (simple bind, one search, unbind), BER
   * encoded over a plain or TLS socket.
   */
  static class LdapClient {

    private static final int TAG_SEQUENCE = 0x30;
    private static final int TAG_SET = 0x31;
    private static final int TAG_INTEGER = 0x02;
    private static final int TAG_OCTET_STRING = 0x04;
    private static final int TAG_ENUMERATED = 0x0a;
    private static final int TAG_BOOLEAN = 0x01;
    private static final int TAG_BIND_REQUEST = 0x60;
    private static final int TAG_BIND_RESPONSE = 0x61;
    private static final int TAG_SEARCH_REQUEST = 0x63;
    private static final int TAG_SEARCH_ENTRY = 0x64;
    private static final int TAG_SEARCH_DONE = 0x65;
    private static final int TAG_AUTH_SIMPLE = 0x80;
    private static final int TAG_FILTER_AND = 0xa0;
    private static final int TAG_FILTER_OR = 0xa1;
    private static final int TAG_FILTER_EQUALITY = 0xa3;
    private static final int TAG_FILTER_SUBSTRINGS = 0xa4;
    private static final int TAG_SUBSTRING_ANY = 0x81;

    /**
     * (&(objectClass=oc)(|(a1=*digits*)(a2=*digits*)...)) in BER.
     */
    static byte[] phoneFilter(String objectClass, List<String> phoneAttributes, String digits) {
      ByteArrayOutputStream or = new ByteArrayOutputStream();
      for (String attribute : phoneAttributes) {
        byte[] any = tlv(TAG_SUBSTRING_ANY, utf8(digits));
        write(or, tlv(TAG_FILTER_SUBSTRINGS, concat(octets(attribute), tlv(TAG_SEQUENCE, any))));
      }
      byte[] equality = tlv(TAG_FILTER_EQUALITY, concat(octets("objectClass"), octets(objectClass)));
      return tlv(TAG_FILTER_AND, concat(equality, tlv(TAG_FILTER_OR, or.toByteArray())));
    }

    static List<LdapEntry> search(ServerInfo.LdapServerInfo info, byte[] filter, List<String> attributes)
        throws IOException {
      Socket socket = info.url_scheme.equalsIgnoreCase("ldaps")
          ? SSLSocketFactory.getDefault().createSocket() : new Socket();
      try {
        socket.connect(new InetSocketAddress(info.host, info.port), TIMEOUT_MS);
        socket.setSoTimeout(TIMEOUT_MS);
        return search(socket.getInputStream(), socket.getOutputStream(), info.baseDN, info.userDN,
            info.password, filter, attributes);
      } finally {
        socket.close();
      }
    }

    static List<LdapEntry> search(InputStream in, OutputStream out, String baseDN, String userDN, String password,
        byte[] filter, List<String> attributes) throws IOException {
      byte[] bind = tlv(TAG_BIND_REQUEST, concat(integer(3), octets(userDN), tlv(TAG_AUTH_SIMPLE, utf8(password))));
      out.write(message(1, bind));
      out.flush();
      Reader response = new Reader(readTlv(in, TAG_SEQUENCE));
      response.integer();
      Reader bindResponse = new Reader(response.next(TAG_BIND_RESPONSE));
      int bindResult = bindResponse.integer();
      if (bindResult != 0) {
        throw new IOException("bind failed: resultCode=" + bindResult);
      }

      ByteArrayOutputStream attributeList = new ByteArrayOutputStream();
      for (String attribute : attributes) {
        write(attributeList, octets(attribute));
      }
      byte[] search = tlv(TAG_SEARCH_REQUEST, concat(
          octets(baseDN),
          tlv(TAG_ENUMERATED, new byte[]{2}),   // whole subtree
          tlv(TAG_ENUMERATED, new byte[]{0}),   // never dereference aliases
          integer(SIZE_LIMIT),
          integer(TIMEOUT_MS / 1000),
          tlv(TAG_BOOLEAN, new byte[]{0}),
          filter,
          tlv(TAG_SEQUENCE, attributeList.toByteArray())));
      out.write(message(2, search));
      out.flush();

      List<LdapEntry> entries = new ArrayList<>();
      while (true) {
        Reader msg = new Reader(readTlv(in, TAG_SEQUENCE));
        msg.integer();
        int tag = msg.peekTag();
        byte[] op = msg.next(tag);
        if (tag == TAG_SEARCH_ENTRY) {
          Reader entryReader = new Reader(op);
          LdapEntry entry = new LdapEntry(entryReader.string());
          Reader attrs = new Reader(entryReader.next(TAG_SEQUENCE));
          while (attrs.hasMore()) {
            Reader attr = new Reader(attrs.next(TAG_SEQUENCE));
            String type = attr.string().toLowerCase();
            Reader values = new Reader(attr.next(TAG_SET));
            List<String> list = new ArrayList<>();
            while (values.hasMore()) {
              list.add(values.string());
            }
            entry.attributes.put(type, list);
          }
          entries.add(entry);
        } else if (tag == TAG_SEARCH_DONE) {
          int result = new Reader(op).integer();
          // 4 = size limit exceeded: the entries up to the limit are still good
          if (result != 0 && result != 4) {
            throw new IOException("search failed: resultCode=" + result);
          }
          break;
        }
      }
      out.write(message(3, new byte[]{0x42, 0x00}));   // unbind
      out.flush();
      return entries;
    }

    private static byte[] message(int id, byte[] op) {
      return tlv(TAG_SEQUENCE, concat(integer(id), op));
    }

    private static byte[] utf8(String s) {
      return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] octets(String s) {
      return tlv(TAG_OCTET_STRING, utf8(s));
    }

    private static byte[] integer(int value) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      int shift = 24;
      while (shift > 0 && ((value >> shift) & 0xff) == 0 && ((value >> (shift - 8)) & 0x80) == 0) {
        shift -= 8;
      }
      for (; shift >= 0; shift -= 8) {
        bytes.write((value >> shift) & 0xff);
      }
      return tlv(TAG_INTEGER, bytes.toByteArray());
    }

    static byte[] tlv(int tag, byte[] content) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(tag);
      int length = content.length;
      if (length < 0x80) {
        out.write(length);
      } else if (length < 0x100) {
        out.write(0x81);
        out.write(length);
      } else if (length < 0x10000) {
        out.write(0x82);
        out.write(length >> 8);
        out.write(length & 0xff);
      } else {
        out.write(0x84);
        out.write(length >>> 24);
        out.write((length >> 16) & 0xff);
        out.write((length >> 8) & 0xff);
        out.write(length & 0xff);
      }
      write(out, content);
      return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (byte[] part : parts) {
        write(out, part);
      }
      return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
      out.write(bytes, 0, bytes.length);
    }

    private static int readByte(InputStream in) throws IOException {
      int b = in.read();
      if (b < 0) {
        throw new EOFException("connection closed");
      }
      return b;
    }

    /**
     * Reads one element of the expected tag from the stream and returns its content.
     */
    private static byte[] readTlv(InputStream in, int expectedTag) throws IOException {
      int tag = readByte(in);
      if (tag != expectedTag) {
        throw new IOException("unexpected tag " + tag);
      }
      int length = readByte(in);
      if ((length & 0x80) != 0) {
        int n = length & 0x7f;
        length = 0;
        for (int i = 0; i < n; i++) {
          length = (length << 8) | readByte(in);
        }
      }
      byte[] content = new byte[length];
      int read = 0;
      while (read < length) {
        int r = in.read(content, read, length - read);
        if (r < 0) {
          throw new EOFException("connection closed");
        }
        read += r;
      }
      return content;
    }

    /**
     * Walks the elements inside one BER content.
     */
    private static class Reader {
      private final byte[] mData;
      private int mPos;

      Reader(byte[] data) {
        mData = data;
        mPos = 0;
      }

      boolean hasMore() {
        return mPos < mData.length;
      }

      int peekTag() throws IOException {
        if (!hasMore()) {
          throw new IOException("element missing");
        }
        return mData[mPos] & 0xff;
      }

      byte[] next(int expectedTag) throws IOException {
        int tag = peekTag();
        if (tag != expectedTag) {
          throw new IOException("unexpected tag " + tag);
        }
        mPos++;
        if (mPos >= mData.length) {
          throw new IOException("truncated element");
        }
        int length = mData[mPos++] & 0xff;
        if ((length & 0x80) != 0) {
          int n = length & 0x7f;
          length = 0;
          for (int i = 0; i < n; i++) {
            length = (length << 8) | (mData[mPos++] & 0xff);
          }
        }
        if (length < 0 || mPos + length > mData.length) {
          throw new IOException("truncated element");
        }
        byte[] content = new byte[length];
        System.arraycopy(mData, mPos, content, 0, length);
        mPos += length;
        return content;
      }

      /**
       * INTEGER or ENUMERATED.
       */
      int integer() throws IOException {
        int tag = peekTag();
        byte[] content = next(tag == TAG_ENUMERATED ? TAG_ENUMERATED : TAG_INTEGER);
        int value = content.length > 0 && content[0] < 0 ? -1 : 0;
        for (byte b : content) {
          value = (value << 8) | (b & 0xff);
        }
        return value;
      }

      String string() throws IOException {
        return new String(next(TAG_OCTET_STRING), StandardCharsets.UTF_8);
      }
    }
  }
}
