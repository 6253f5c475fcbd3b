package quatezo.android.datamodel;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.R;

/**
 * One phone number of a contact. The type is a number type code: 100 business, 200 mobile,
 * 300 home, 400 other fax, 401 business fax, 402 home fax and 999 other.
 */
public class PhoneNumber {

  public static final int TYPE_BUSINESS = 100;
  public static final int TYPE_MOBILE = 200;
  public static final int TYPE_HOME = 300;
  public static final int TYPE_FAX_OTHER = 400;
  public static final int TYPE_FAX_BUSINESS = 401;
  public static final int TYPE_FAX_HOME = 402;
  public static final int TYPE_OTHER = 999;

  /**
   * Number types a call can be placed to, in the order they are offered. Faxes are left out.
   */
  private static final int[] DIALABLE_TYPES = {TYPE_BUSINESS, TYPE_MOBILE, TYPE_HOME, TYPE_OTHER};

  public int id = 0;          // id of the number on the server
  public int contactId = 0;   // id of the contact the number belongs to
  public String number = "";
  public int type = TYPE_OTHER;

  public PhoneNumber() {
  }

  public PhoneNumber(String number, int type) {
    this.number = number;
    this.type = type;
  }

  public void copy(PhoneNumber other) {
    this.id = other.id;
    this.contactId = other.contactId;
    this.number = other.number;
    this.type = other.type;
  }

  /**
   * Two numbers are the same when number text and type are the same.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof PhoneNumber)) {
      return false;
    }
    PhoneNumber other = (PhoneNumber) o;
    return type == other.type && number.equals(other.number);
  }

  @Override
  public int hashCode() {
    return 31 * number.hashCode() + type;
  }

  @Override
  public String toString() {
    return number + "(" + type + ")";
  }

  /**
   * Localized name of the number type, "" for an unknown type.
   */
  public String getLanguageString() {
    int resId;
    switch (type) {
      case TYPE_BUSINESS:
        resId = R.string.number_type_business;
        break;
      case TYPE_MOBILE:
        resId = R.string.number_type_mobile;
        break;
      case TYPE_HOME:
        resId = R.string.number_type_home;
        break;
      case TYPE_FAX_OTHER:
        resId = R.string.number_type_fax;
        break;
      case TYPE_FAX_BUSINESS:
        resId = R.string.number_type_fax_business;
        break;
      case TYPE_FAX_HOME:
        resId = R.string.number_type_fax_home;
        break;
      case TYPE_OTHER:
        resId = R.string.number_type_other;
        break;
      default:
        return "";
    }
    Context context = Data.getContext();
    return context != null ? context.getString(resId) : "";
  }

  /**
   * Converts the number type name of a favorite ("BUSINESS", "MOBILE", "HOME") into a type code.
   * An empty or unknown name means BUSINESS, as the server treats it.
   */
  public static int getFavoriteNumberType(String favNumberType) {
    if ("MOBILE".equals(favNumberType)) {
      return TYPE_MOBILE;
    }
    if ("HOME".equals(favNumberType)) {
      return TYPE_HOME;
    }
    return TYPE_BUSINESS;
  }

  public static int[] getDialableNumberTypesArray() {
    return DIALABLE_TYPES.clone();
  }

  public static List<Integer> getDialableNumberTypes() {
    List<Integer> list = new ArrayList<>();
    for (int t : DIALABLE_TYPES) {
      list.add(t);
    }
    return list;
  }
}
