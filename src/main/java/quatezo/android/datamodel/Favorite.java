package quatezo.android.datamodel;

/**
 * A contact marked as favorite, with the number type ("BUSINESS", "MOBILE", "HOME") that is
 * dialed for it.
 */
public class Favorite {

  public String bookId = "";
  private String mFavNumber = "";

  public Favorite(String bookId, String favNumber) {
    this.bookId = bookId;
    mFavNumber = favNumber != null ? favNumber : "";
  }

  public String getFavNumber() {
    return mFavNumber;
  }
}
