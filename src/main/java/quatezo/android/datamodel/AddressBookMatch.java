package quatezo.android.datamodel;

/**
 * One hit of an address book search: the contact and the phone number that is offered for it.
 */
public class AddressBookMatch {

  public enum MatchType {
    NO_MATCH,
    PARTIAL_MATCH,
    EXACT_MATCH
  }

  public Contact mContact;
  public PhoneNumber mPhoneNumber;

  public AddressBookMatch(Contact contact, PhoneNumber phoneNumber) {
    mContact = contact;
    mPhoneNumber = phoneNumber;
  }
}
