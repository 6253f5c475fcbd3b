/*
 * Represents one address-book entry: its name, address and organisation fields plus a list of
 * phone numbers. From these it derives display strings, search ranking, the default number to
 * dial, the contact picture and chat availability. Results also depend on shared state held in
 * Data (address book, favourites, image cache, contact groups, chat peers) and on UserInfo and
 * ServerInfo settings, so the same contact can render or sort differently when those change. copy
 * merges an updated contact into this one and reports removed phone number ids to the address book
 * for deletion.
 */
package quatezo.android.datamodel;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.Permissions;
import quatezo.android.app.R;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.filecache.ContactImageCache;

public class Contact {

  static final String LOG_TAG = "CONTACT";

  /**
   * Matches runs of non-digits; replaceAll("") keeps only digits, so "+49 (30) 123" becomes
   * "4930123".
   */
  private static Pattern patternOnlyDigits = Pattern.compile("\\D+");


  /**
   * Written into the contactId of every surviving number by copy; copy itself never overwrites it.
   */
  public int id = 0;

  /**
   * The bookId prefix selects behaviour: "_L_" marks a device contact id for pictures, and
   * "_LDAP_" or "_P_LDAP_" mark LDAP entries. It is also the key for the image cache and
   * favourites.
   */
  public String bookType = "";
  public String bookId = "";
  /**
   * Used by isMe, isSameUser, buildJabberId and isChatRoom; an empty value switches those methods
   * to the jabber id.
   */
  public String userId = "";
  /**
   * Compared with ContactImage.retrievedOn, which addImage sets from System.currentTimeMillis, to
   * decide whether the cached picture is stale.
   */
  public long modifiedOn = 0L;
  public String firstName = "";

  public String lastName = "";

  public String address = "";

  public String city = "";

  public String zipCode = "";

  public String country = "";

  public String company = "";

  public String department = "";

  public String office = "";

  public String jobTitle = "";
  public String pictureId = "";
  /**
   * Set only by the two-argument constructor. buildJabberId prefers it over userId plus the IM
   * domain.
   */
  private String mJabberId = ""; // what C5 calls the jabberId
  /**
   * Empty means the server has not reported a value; "NONE" means it reported an empty one (see
   * setJabberIdServer).
   */
  private String mJabberIdServer = ""; // jabberId as determined by server/jabber client
  /**
   * Drives getImageBitmap (device provider instead of cache) and removes the contact from
   * hasC5Features.
   */
  public boolean isLocal = false; // indicates this contact comes from the device address book, not from C5 server

  public List<PhoneNumber> numberList;

  // use getCompareName() to compare contacts

  public Contact () {
    this.id = 0;
    numberList = new ArrayList<PhoneNumber>();
  }

  /**
   * Leaves userId empty, so a non-empty jabberId makes isChatRoom true for contacts built this
   * way.
   */
  public Contact(String name, String jabberId) {
    this.lastName = name;
    mJabberId = jabberId;
    numberList = new ArrayList<PhoneNumber>();
  }

  /**
   * Duplicates are decided by PhoneNumber.equals through List.contains; a duplicate is logged and
   * dropped, not replaced.
   */
  public void addNumber (PhoneNumber number) {
    if (this.numberList.contains(number)) {
      ClientLog.e(LOG_TAG, "addNumber: number is already in list. number=" + number);
    } else {
      this.numberList.add (number);
    }
  }

  /**
   * Merges in three passes: mark every existing number, merge the incoming numbers, then sweep
   * whatever is still marked. id, isLocal and both jabber fields are left untouched.
   */
  public void copy (Contact newContact) {
    this.bookType = newContact.bookType;
    this.bookId = newContact.bookId;
    this.userId = newContact.userId;
    this.modifiedOn = newContact.modifiedOn;
    this.firstName = newContact.firstName;
    this.lastName = newContact.lastName;
    this.address = newContact.address;
    this.city = newContact.city;
    this.zipCode = newContact.zipCode;
    this.country = newContact.country;
    this.company = newContact.company;
    this.department = newContact.department;
    this.office = newContact.office;
    this.jobTitle = newContact.jobTitle;
    this.pictureId = newContact.pictureId;

    // Set the contactId of phone numbers to -1 for numbers which were removed from the contact
    for (PhoneNumber pn : this.numberList) {
      // -1 means "not seen yet"; any number still holding -1 after the merge below is treated as
      // removed.
      pn.contactId = -1;
    }

    // Now check which phone numbers were added or updated
    for (PhoneNumber updateNumber : newContact.numberList) {
      // Matching needs the same number string and the same type, so "030 123" and "030123" count
      // as different numbers.
      PhoneNumber myNumber = getPhoneNumber(updateNumber.number, updateNumber.type);
      if (myNumber != null) {
        myNumber.copy(updateNumber);
      } else {
        // Adds newContact's own PhoneNumber object, so both contacts then reference it.
        this.numberList.add (updateNumber);
      }
    }

    // Remove removed phone numbers and mark these ids for delete API
    Iterator<PhoneNumber> iter = this.numberList.iterator();
    while (iter.hasNext()) {
      PhoneNumber myNumber = iter.next();
      if (myNumber.contactId == -1) {
        iter.remove();
        // The removed number's id is queued with the address book for deletion.
        Data.getAddressBook().addToDeletedNumbers(myNumber.id);
      } else {
        myNumber.contactId = this.id;
      }
    }
  }

  public boolean hasPicture () {
    return pictureId.length() > 0;
  }

  /**
   * Needs both the cached image and its ContactImage record; equal timestamps count as current.
   */
  public boolean isPictureUpToDate () {
    ContactImageCache cis = Data.getContactImageStore();
    if (!cis.isImageAvailable(this.bookId)) {
      return false;
    }
    ContactImage ci = Data.getContactImage(this.bookId);

    return ci != null && ci.retrievedOn >= this.modifiedOn;
  }

  public void addImage (byte[] image) {
    ContactImageCache cis = Data.getContactImageStore();
    // The ContactImage record is stored only after the cache write succeeds, so a failed write
    // leaves isPictureUpToDate false.
    if (!cis.addImage(this.bookId, image)) {
      ClientLog.e(LOG_TAG, "addImage: adding image failed for bookId=" + this.bookId);
    } else {
      ContactImage ci = new ContactImage();
      ci.bookId = this.bookId;
      ci.retrievedOn = System.currentTimeMillis();
      Data.addContactImage(ci);
      Data.writeContactImage(ci);
      // trigger re-rendering of contact pictures from UI thread
      Data.onAddressBookChanged();
    }
  }

  /**
   * Local contacts read the device contacts provider and need the read-contacts permission. For
   * example, bookId "_L_123" gives id 123 and the photo sub-path of that contact. Other contacts
   * load from the image cache only when a pictureId is set. Every other case returns null.
   */
  public Bitmap getImageBitmap () {
    if (isLocal()) {
      if (!Permissions.canReadContacts()) {
        ClientLog.w(LOG_TAG, "getImageBitmap: no permission to read contacts");
        return null;
      }
      if (!this.bookId.startsWith("_L_")) {
        ClientLog.e(LOG_TAG, "unknown bookId for local contact. bookId=" + this.bookId);
        return null;
      }
      // Strips the three-character "_L_" prefix checked above; a non-numeric remainder returns
      // null.
      String contactIdString = bookId.substring(3);
      int contactId;  // local contact id as used by C5
      try {
        contactId = Integer.parseInt(contactIdString);
      } catch (NumberFormatException nfe) {
        ClientLog.e(LOG_TAG, "getImageBitmap: wrong contact id=" + contactIdString);
        return null;
      }
      Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
      Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
      Cursor cursor= MobileClientApp.getInstance().getContentResolver().query(photoUri,
          new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
      if (cursor == null) {
        return null;
      }
      // The finally closes the cursor on every path, including the early return of the decoded
      // bitmap.
      try {
        if (cursor.moveToFirst()) {
          // Column 0 is PHOTO, the only column requested in the projection.
          byte[] data = cursor.getBlob(0);
          if (data != null) {
            return BitmapFactory.decodeStream(new ByteArrayInputStream(data));
          }
        }
      } finally {
        cursor.close();
      }
    } else if (hasPicture()) {
      return Data.getContactImageStore().getBitmap(this.bookId);
    }
    return null;
  }


  public boolean isLocal() {
    return this.isLocal;
  }

  /**
   * Accepts both prefixes, while isLdapTmp accepts only "_LDAP_", so a "_P_LDAP_" contact is LDAP
   * but not temporary.
   */
  public boolean isLdap() {
    return bookId.startsWith("_LDAP_") || bookId.startsWith("_P_LDAP_");
  }

  public boolean isLdapTmp() {
    return bookId.startsWith("_LDAP_");
  }

  public boolean hasC5Features() {
    return !isLocal() && !isLdap();
  }

  public boolean isFavorite () {
    return Data.getAddressBook().getFavorite(bookId) != null;
  }

  public boolean canBeFavorite() {
    return !isLdap();
  }

  public Favorite getFavorite () {
    return Data.getAddressBook().getFavorite(bookId);
  }

  public boolean isMe () {
    return UserInfo.getUserId().equals(this.userId);
  }

  /**
   * "Ann" plus "Lee" gives "Ann Lee", "Lee" alone gives "Lee", and "Ann" alone gives "Ann " with a
   * trailing space (hasSameNameAndNumber trims for this). With no names it returns company.
   */
  public String getFullName(){
    String fullName = this.firstName;
    if (fullName.length() > 0) {
      fullName = fullName + " ";
    }
    fullName = fullName + this.lastName;
    if (fullName.length() == 0) {
      fullName = company;
    }
    return fullName;
  }

  /**
   * Bolds the last name, or the company when the last name is empty: first "Ann", company "Acme"
   * gives "Ann <b>Acme</b>".
   */
  public String getFullNameHTML () {

    String fullName = this.firstName;
    if (fullName.length() > 0) {
      fullName = fullName + " ";
    }
    if (this.lastName.length() > 0) {
      fullName += "<b>" + this.lastName + "</b>";
    } else {
      fullName += "<b>" + company + "</b>";
    }
    return fullName;
  }

  /**
   * "Ann"/"Lee" gives "<b>Lee</b>, Ann"; the comma appears only when both names are set. With no
   * names it returns the bold company.
   */
  public String getFullNameLastnameFirstHTML() {
    String fullName = "";
    if (this.lastName.length() + this.firstName.length() == 0) {
      return "<b>" + company + "</b>";
    }

    fullName += "<b>" + this.lastName + "</b>";

    if (this.firstName.length() > 0) {
      if (this.lastName.length() > 0) {
        fullName += ", ";
      }
      fullName += this.firstName;
    }

    return fullName;
  }

  /**
   * Any sorting value other than SORT_LASTNAME falls back to first-name-first.
   */
  public String getFullNameWithSortingHTML() {
    if (UserInfo.getContactSorting() == UserInfo.ContactSorting.SORT_LASTNAME) {
      return getFullNameLastnameFirstHTML();
    } else {
      return getFullNameHTML();
    }
  }

  /**
   * Follows getCompareName, so the letter comes from the last name, first name or company
   * depending on the sort setting.
   */
  public String getFirstLetter() {
    if (getCompareName().length() == 0) {
      return "";
    }
    return getCompareName().substring(0, 1);
  }

  /**
   * "ann"/"lee" gives "AL". Without names it falls back to the first letter of the compare name,
   * which is then the company. If company is also empty it returns "".
   */
  public String getInitials() {
    String initials = "";

    if (!firstName.isEmpty()) {
      initials = initials + this.firstName.substring(0, 1).toUpperCase();
    }

    if (!this.lastName.isEmpty()) {
      initials = initials + this.lastName.substring(0, 1).toUpperCase();
    }

    if (initials.isEmpty() && ( ! getCompareName().isEmpty())) {
      initials = initials + this.getCompareName().substring(0, 1).toUpperCase();
    }
    return initials;

  }

  public int getInititialsBackgroundResource() {
    // Equal compare names always pick the same of the six drawables. Switching the sort setting
    // reorders the compare name, which can change the colour.
    int index = Math.abs(getCompareName().hashCode()) % 6;

    int resIds[] = {
        R.drawable.circle_contact1,
        R.drawable.circle_contact2,
        R.drawable.circle_contact3,
        R.drawable.circle_contact4,
        R.drawable.circle_contact5,
        R.drawable.circle_contact6, };

    return resIds[index];
  }

  /**
   * "Main St 1", "10115", "Berlin", "DE" gives "Main St 1, 10115 Berlin, DE". Empty parts and
   * their separators are skipped.
   */
  public String getFullAddress() {
    String fullAddress = "";
    if (this.address.length() > 0) {
      fullAddress += this.address;
    }
    if (this.zipCode.length() > 0 || this.city.length() > 0) {
      if (this.address.length() > 0) {
        fullAddress += ", ";
      }
      fullAddress += this.zipCode;
      if (this.zipCode.length() > 0) {
        fullAddress += " ";
      }
      fullAddress += this.city;
    }
    if (this.country.length() > 0) {
      if (fullAddress.length() > 0) {
        fullAddress += ", ";
      }
      fullAddress += this.country;
    }
    return fullAddress;
  }

  public String getCompanyOrJobTitle() {
    String text = "";
    // For bookType "ENTERPRISE" the company is left out; the other parts are joined by ", " in
    // this order, with city used only when all of them are empty.
    if (! this.bookType.equals("ENTERPRISE")) {
      if (!this.company.isEmpty()) {
        text += company;
      }
    }
    if (!this.department.isEmpty()) {
      if (!text.isEmpty()) {
        text += ", ";
      }
      text += this.department;
    }
    if (!this.jobTitle.isEmpty()) {
      if (!text.isEmpty()) {
        text += ", ";
      }
      text += this.jobTitle;
    }
    if (!this.office.isEmpty()) {
      if (!text.isEmpty()) {
        text += ", ";
      }
      text += this.office;
    }
    if (text.isEmpty()) {
      text += this.city;
    }

    return text;
  }

  /**
   * Joins, in group-list order, the display names of every non-favourites group containing this
   * contact; returns "-" when there are none.
   */
  public String getAssignableGroupNames () {
    String names = "";
    for (ContactGroup group : Data.getContactGroups().getGroupList()) {
      if ( ! group.isFavoritesGroup() && group.containsContact(this)) {
        if (!names.isEmpty()) {
          names += ", ";
        }
        names += group.getDisplayName();
      }
    }
    if (names.isEmpty()) {
      names = "-";
    }
    return names;
  }

  public AddressBookMatch.MatchType matches(String searchText)
  {
    ClientLog.e(LOG_TAG, "MAWI " + searchText + " matches " + this.getFullName());
    if (this.getFullName().equalsIgnoreCase("MusicFinder")) {
      ClientLog.e(LOG_TAG, "MAWI");
    }

    // Fields are lower-cased but searchText is used exactly as passed. An exact hit returns at
    // once; a partial name hit still lets an exact phone number win below.
    AddressBookMatch.MatchType matchType = AddressBookMatch.MatchType.NO_MATCH;
    // check names and phone numbers first, only then address, company, jobtitle, etc.
    if (this.firstName.toLowerCase().contains(searchText) || this.lastName.toLowerCase().contains(searchText)) {
      if (this.firstName.equalsIgnoreCase(searchText)) {
        return AddressBookMatch.MatchType.EXACT_MATCH;
      }
      if (this.lastName.equalsIgnoreCase(searchText)) {
        return AddressBookMatch.MatchType.EXACT_MATCH;
      }
      matchType = AddressBookMatch.MatchType.PARTIAL_MATCH;
    }

    // special handling for phone numbers: treat an exact match as more important than a partial match,
    // even if the name part didn't match
    for (PhoneNumber pn : this.numberList) {
      // Plain substring test on the stored number, without digit normalisation.
      if (pn.number.contains(searchText)) {
        // exact match?
        if (pn.number.equalsIgnoreCase(searchText)) {
          return AddressBookMatch.MatchType.EXACT_MATCH;
        }
        matchType = AddressBookMatch.MatchType.PARTIAL_MATCH;
      }
    }

    // Organisation and address fields are consulted only when neither names nor numbers matched.
    if (matchType != AddressBookMatch.MatchType.NO_MATCH) {
      return matchType;
    }

    if (this.jobTitle.toLowerCase().contains(searchText)
        || this.company.toLowerCase().contains(searchText)
        || this.department.toLowerCase().contains(searchText)) {
      if (this.jobTitle.equalsIgnoreCase(searchText)) {
        return AddressBookMatch.MatchType.EXACT_MATCH;
      }
      if (this.company.equalsIgnoreCase(searchText)) {
        return AddressBookMatch.MatchType.EXACT_MATCH;
      }
      if (this.department.equalsIgnoreCase(searchText)) {
        return AddressBookMatch.MatchType.EXACT_MATCH;
      }

      return AddressBookMatch.MatchType.PARTIAL_MATCH;
    }
    if (this.address.toLowerCase().contains(searchText)
        || this.city.toLowerCase().contains(searchText)
        || this.country.toLowerCase().contains(searchText)) {
      if (this.address.equalsIgnoreCase(searchText)) {
        return AddressBookMatch.MatchType.EXACT_MATCH;
      }
      if (this.city.equalsIgnoreCase(searchText)) {
        return AddressBookMatch.MatchType.EXACT_MATCH;
      }
      if (this.country.equalsIgnoreCase(searchText)) {
        return AddressBookMatch.MatchType.EXACT_MATCH;
      }

      return AddressBookMatch.MatchType.PARTIAL_MATCH;
    }

    return AddressBookMatch.MatchType.NO_MATCH;

  }

  /**
   * Acts as an AND over the sub-queries: any NO_MATCH gives NO_MATCH, any EXACT_MATCH makes the
   * result exact, otherwise PARTIAL_MATCH. An empty array yields NO_MATCH.
   */
  public AddressBookMatch.MatchType matches (String[] subQueries) {
    AddressBookMatch.MatchType matchType = AddressBookMatch.MatchType.NO_MATCH;
    for (String subQuery : subQueries) {
      AddressBookMatch.MatchType subMatchType = this.matches(subQuery);
      if (subMatchType == AddressBookMatch.MatchType.NO_MATCH) {
        return AddressBookMatch.MatchType.NO_MATCH;
      }
      if (subMatchType == AddressBookMatch.MatchType.EXACT_MATCH) {
        matchType = subMatchType;
      }
    }
    return matchType;
  }

  public String getDefaultNumber () {

    int[] numberPrios;

    // Favourites use the number type chosen for the favourite, other contacts use business
    // numbers. If that type is absent, any dialable type is accepted; the first in list order
    // wins, and "" means no number.
    if (this.isFavorite()) {
      int favNumberType = PhoneNumber.getFavoriteNumberType(this.getFavorite().getFavNumber());
      numberPrios = new int[]{favNumberType};
    } else {
      numberPrios = new int[]{PhoneNumber.TYPE_BUSINESS};
    }

    List<PhoneNumber> numberList = this.getPhoneNumbers(numberPrios);

    if (numberList.size() == 0) {
      numberList = this.getPhoneNumbers(PhoneNumber.getDialableNumberTypesArray());
    }

    return numberList.size() > 0 ? numberList.get(0).number : "";
  }


  /**
   * Searches the phone number list of this contact by valid iso numbers, ignoring any other characters within
   * both numbers.
   * @param internationalNumber number in iso format+e164 format
   * @return null if there is no such number of the contact
   */
  public PhoneNumber getPhoneNumber(String internationalNumber) {
    // A query containing no digits becomes empty and returns null without scanning the list.
    internationalNumber = patternOnlyDigits.matcher(internationalNumber).replaceAll("");

    if (internationalNumber.length() > 0) {
      for (PhoneNumber pn : this.numberList) {
        String isoNumber = patternOnlyDigits.matcher(pn.number).replaceAll("");
        if (isoNumber.equals(internationalNumber)) {
          return pn;
        }
      }
    }

    return null;
  }

  /**
   * Exact string-and-type lookup used by copy, unlike the digit-normalised public overload.
   */
  private PhoneNumber getPhoneNumber(String number, int type) {
    for (PhoneNumber existing : this.numberList) {
      if (existing.type == type && existing.number.equals(number)) {
        return existing;
      }
    }
    return null;
  }

  /**
   * Keeps numberList order, not priority order: priorities {A, B} over numbers [B, A] yield [B,
   * A]. The break adds a number only once even if its type repeats in the array.
   */
  public List<PhoneNumber> getPhoneNumbers (int[] numberPriorities) {
    List<PhoneNumber> list = new ArrayList<PhoneNumber>();

    for (PhoneNumber pn : this.numberList) {
      for (int prio : numberPriorities) {
        if (pn.type == prio) {
          list.add(pn);
          break;
        }
      }
    }

    return list;
  }

  /**
   * When this contact has no userId, jabber ids are compared; otherwise userIds, and the other
   * contact's jabber id is ignored.
   */
  public boolean isSameUser(Contact other) {
    if (this.userId.isEmpty()) {
      // contacts without user id are matched by jabber id instead
      if ( ! this.getJabberId().equals(other.getJabberId())) {
        return false;
      }
    } else {
      if ( ! this.userId.equals(other.userId)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Requires equal trimmed full names and at least one dialable number of other that matches any
   * number of this contact by digits alone.
   */
  public boolean hasSameNameAndNumber(Contact other) {
    if ( ! this.getFullName().trim().equals(other.getFullName().trim())) {
      return false;
    }

    int[] prios = PhoneNumber.getDialableNumberTypesArray();
    boolean hasSameNumber = false;
    for (PhoneNumber pn : other.getPhoneNumbers(prios)) {
      if (this.getPhoneNumber(pn.number) != null) {
        hasSameNumber = true;
        break;
      }
    }
    if (!hasSameNumber) {
      return false;
    }

    return true;
  }

  /**
   * Determines the jabberID of this contact, either as reported by the server or constructed
   * from the user ID.
   * @return empty string if the jabberID could not be determined
   */
  public String getJabberId() {
    // Falls back to the built id when the server has no jabber ids or has not reported one; the
    // "NONE" marker maps to "".
    if ( ! ServerInfo.hasJabberIds() || mJabberIdServer.isEmpty()) {
      return buildJabberId();
    }

    if (mJabberIdServer.equals("NONE")) {
      return "";
    }

    return mJabberIdServer;
  }

  /**
   * The explicit id wins; otherwise userId joined to the IM domain with "@", or "" when no IM
   * domain is configured.
   */
  private String buildJabberId() {
    if ( ! mJabberId.isEmpty()) {
      return mJabberId;
    }

    if (ServerInfo.getIMDomain().isEmpty()) {
      return "";
    }

    return this.userId + "@" + ServerInfo.getIMDomain();
  }

  String getJabberIdServer () {
    return mJabberIdServer;
  }

  /**
   * Storing "NONE" lets getJabberId tell "server reported none" apart from "not reported yet".
   */
  void setJabberIdServer (String jabberIdFromServer) {
    if (jabberIdFromServer.isEmpty()) {
      mJabberIdServer  = "NONE";
    } else {
      mJabberIdServer = jabberIdFromServer;
    }
  }

  public boolean canHaveGroups() {
    return hasC5Features();
  }

  /**
   * Never true for the user's own contact; otherwise a shared group, a subscription or being a
   * chat room is enough.
   */
  public boolean canChat() {
    String jabberId = getJabberId();
    return !isMe() &&
        (Data.getChatPeers().hasSharedGroup(jabberId)
        || Data.getChatPeers().isSubscribed(jabberId)
        || isChatRoom()
    );
  }

  public boolean isChatRoom() {
    return userId.isEmpty() && ! mJabberId.isEmpty();
  }

  public boolean canChatSubscribe() {
    String jabberId = getJabberId();
    return !isMe() && hasC5Features()
        && ! Data.getChatPeers().hasSharedGroup(jabberId);
  }

  /**
   * Maps the subscription state of the current jabber id to a label; unlisted states fall to the
   * invite text.
   */
  public int getChatSubscribeResourceId () {
    String jabberId = getJabberId();
    ChatPeers.SubscriptionState subscriptionState = Data.getChatPeers().getSubscriptionState(jabberId);
    switch (subscriptionState) {
      case SUBSCRIBE_SENT:
        return R.string.contact_chat_subscribe_sent;
      case SUBSCRIBE_RECEIVED:
        return R.string.contact_chat_subscribe_received;
      case SUBSCRIBED:
        return R.string.contact_chat_subscribed;
      case UNSUBSCRIBE_SENT:
        return R.string.contact_chat_unsubscribe_sent;
      case UNSUBSCRIBE_RECEIVED:
        return R.string.contact_chat_subscribe_received;
      default:
        return R.string.contact_chat_invite;
    }
  }

  public int getChatStatusStringId() {
    if (canChat()) {
      if (Data.getChatPeers().isOnline(getJabberId())) {
        return R.string.chat_state_online;
      } else {
        return R.string.chat_state_offline;
      }
    } else if (canChatSubscribe()) {
      String jabberId = getJabberId();
      ChatPeers.SubscriptionState subscriptionState = Data.getChatPeers().getSubscriptionState(jabberId);
      // Only the two pending states get their own text; every other state falls through to
      // invitation required.
      switch (subscriptionState) {
        case SUBSCRIBE_SENT:
        case SUBSCRIBE_RECEIVED:
          return R.string.chat_state_invitation_pending;
      }
    }
    return R.string.chat_state_invitation_required;
  }

  public int getChatStatusDrawableId() {
    if (canChat()) {
      if (Data.getChatPeers().isOnline(getJabberId())) {
        return R.drawable.chat_bubble_online;
      } else {
        return R.drawable.chat_bubble_offline;
      }
    } else {
      return R.drawable.chat_bubble_invite;
    }
  }

  /**
   * "Ann"/"Lee" gives "Lee Ann" by default and "Ann Lee" under SORT_FIRSTNAME. A single name keeps
   * a leading or trailing space, and with no names the company is used.
   */
  public String getCompareName() {
    if (this.lastName.length() + this.firstName.length() > 0) {
      if (UserInfo.getContactSorting() == UserInfo.ContactSorting.SORT_FIRSTNAME) {
        return this.firstName + " " + this.lastName;
      } else {
        return this.lastName + " " + this.firstName;
      }
    }
    return this.company;
  }
}
