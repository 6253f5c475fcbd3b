package quatezo.android.datamodel;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import quatezo.android.app.R;

/**
 * A contact group of the server. The group with the empty server name is the favorites group;
 * the server addresses it by an empty group name. Members are kept by bookId in their order, each
 * with the number type ("BUSINESS", ...) the group dials for it.
 */
public class ContactGroup {

  private String mServerName;
  private String mDisplayName;
  private int mPosition;
  private final LinkedHashMap<String, String> mMembers = new LinkedHashMap<>();  // bookId -> number type

  public ContactGroup(String serverName, String displayName, int position) {
    mServerName = serverName != null ? serverName : "";
    mDisplayName = displayName != null ? displayName : "";
    mPosition = position;
  }

  public String getServerName() {
    return mServerName;
  }

  public boolean isFavoritesGroup() {
    return mServerName.isEmpty();
  }

  /**
   * The favorites group shows a localized name; other groups their display name, or the server
   * name when they have none.
   */
  public String getDisplayName() {
    if (isFavoritesGroup()) {
      Context context = Data.getContext();
      return context != null ? context.getString(R.string.contact_group_favorites) : "";
    }
    return mDisplayName.isEmpty() ? mServerName : mDisplayName;
  }

  public void setDisplayName(String displayName) {
    mDisplayName = displayName != null ? displayName : "";
  }

  public int getPosition() {
    return mPosition;
  }

  public synchronized boolean containsContact(Contact contact) {
    return contact != null && mMembers.containsKey(contact.bookId);
  }

  public synchronized void addMember(String bookId, String numberType) {
    mMembers.put(bookId, numberType != null ? numberType : "");
  }

  public synchronized void removeMember(String bookId) {
    mMembers.remove(bookId);
  }

  public synchronized List<String> getBookIds() {
    return new ArrayList<>(mMembers.keySet());
  }

  public synchronized String getNumberType(String bookId) {
    String type = mMembers.get(bookId);
    return type != null ? type : "";
  }
}
