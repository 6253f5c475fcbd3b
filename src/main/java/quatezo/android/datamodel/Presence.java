package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import quatezo.android.contacts.PresenceInfo;

/**
 * Presence of users by user id. A user whose presence is unknown or older than MAX_AGE_MS counts
 * as outdated and is queried again by the UI.
 */
public class Presence {

  static final long MAX_AGE_MS = 60 * 1000L;

  private final ConcurrentHashMap<String, PresenceInfo> mPresenceMap = new ConcurrentHashMap<>();

  public PresenceInfo getPresenceInfo(String userId) {
    if (userId == null) {
      return null;
    }
    return mPresenceMap.get(userId);
  }

  /**
   * Stores (or replaces) the presence of its user and tells the listeners.
   */
  public void addPresenceUser(PresenceInfo presenceInfo) {
    String userId = presenceInfo.getUserId();
    if (userId.isEmpty()) {
      return;
    }
    mPresenceMap.put(userId, presenceInfo);
    Data.userPresenceChanged(userId);
  }

  /**
   * Returns the user ids of the list whose presence is unknown or older than MAX_AGE_MS, in list
   * order. Empty ids are skipped.
   */
  public List<String> getOutdatedPresenceUsers(List<String> userIds) {
    List<String> outdated = new ArrayList<>();
    for (String userId : userIds) {
      if (userId == null || userId.isEmpty()) {
        continue;
      }
      PresenceInfo info = mPresenceMap.get(userId);
      if (info == null || info.isOutdated(MAX_AGE_MS)) {
        outdated.add(userId);
      }
    }
    return outdated;
  }

  public void clear() {
    mPresenceMap.clear();
  }
}
